/*
 * Bottom-sheet variant of the modal view: the corner container is pinned to the bottom with only
 * its top corners rounded, and scrolling is off. showAnimated fades the dim layer in while the
 * sheet slides up from a distance equal to its layout height, then shows content, the icon if
 * enabled, and the close view. hideAnimated fades the dim, slides the sheet down and reports
 * "BOTTOMUP" as hidden to the action listener. applyStyle sets the sheet height as a share of
 * screen height, and resizeHeight sets it directly and moves the close icon to match.
 */
package is.leap.android.aui.engine.assist.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import is.leap.android.aui.config.DimensionConstants;
import is.leap.android.aui.engine.assist.listeners.AnimationEndListener;
import is.leap.android.aui.utils.AnimatorUtils;
import is.leap.android.aui.utils.DensityUtils;
import is.leap.android.core.data.model.Style;

public class BottomUpAssistView extends ModalAssistView {
    public BottomUpAssistView(Activity activity, String tag) {
        super(activity, tag);
        // Only the top corners stay rounded; the sheet is pinned to the bottom.
        this.cornerView.setEnableBottomLeftCorner(false);
        this.cornerView.setEnableBottomRightCorner(false);
        // Relies on the superclass constructor having already given cornerView FrameLayout params.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.cornerView.getLayoutParams();
        layoutParams.gravity = Gravity.BOTTOM;
        this.cornerView.setLayoutParams(layoutParams);
        this.contentView.setScrollEnabled(false);
    }

    @Override
    public void showAnimated(final AnimationEndListener animationEndListener) {
        prepareViews();
        // The dim layer starts fully transparent so the fade-in does not flash.
        this.dimView.setAlpha(0.0f);
        ObjectAnimator dimAnimator = AnimatorUtils.alphaAnimator(this.dimView, 0.0f, 1.0f, 180, null, 0, new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                BottomUpAssistView.this.showContent();
                if (BottomUpAssistView.this.isIconEnabled()) {
                    BottomUpAssistView.this.showIcon();
                }
                BottomUpAssistView.this.closeView.setAlpha(0.0f);
            }
        });
        // The translation starts at the sheet's layout height, so the sheet begins just below its
        // resting place and slides to offset 0.
        ObjectAnimator slideAnimator = AnimatorUtils.translateYAnimator(this.cornerView, 180, new LinearInterpolator(), 0, null, this.cornerView.getLayoutParams().height, 0.0f);
        ObjectAnimator closeAnimator = AnimatorUtils.alphaAnimator(this.closeView, 0.0f, 1.0f, 40, null, 180, null);
        AnimatorUtils.playAnimators(220, new Animator[]{slideAnimator, closeAnimator}, new Animator[]{dimAnimator, slideAnimator}, new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                // Final alphas are pinned to 1 before the caller's listener runs.
                BottomUpAssistView.this.dimView.setAlpha(1.0f);
                BottomUpAssistView.this.closeView.setAlpha(1.0f);
                if (animationEndListener != null) {
                    animationEndListener.onAnimationEnd(animator);
                }
            }
        });
    }

    @Override
    public void hideAnimated(AnimationEndListener animationEndListener) {
        ObjectAnimator dimAnimator = AnimatorUtils.alphaAnimator(this.dimView, 1.0f, 0.0f, 80, null, 180, null);
        ObjectAnimator slideAnimator = AnimatorUtils.slideDownAnimator(this.cornerView, 180, null, 0, new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                // The hidden report comes from the end of the slide, not from the end of the whole
                // set.
                if (actionListener != null) {
                    actionListener.onAssistHidden("BOTTOMUP");
                }
            }
        }, this.cornerView.getHeight());
        // The close icon disappears at once rather than fading with the sheet.
        this.closeView.setVisibility(View.GONE);
        AnimatorUtils.playAnimators(260, new Animator[]{dimAnimator, slideAnimator}, null, animationEndListener);
    }

    @Override
    public void resizeHeight(int width, int height) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.cornerView.getLayoutParams();
        layoutParams.height = height;
        this.cornerView.setLayoutParams(layoutParams);
        // The icon follows the new sheet height, because positionIcon places it from the sheet's
        // height.
        refreshIconPosition();
    }

    @Override
    protected void positionIcon(Rect rect) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.closeView.getLayoutParams();
        // For example, at 3x density the 12 dp margin is 36 px, so a 600 px sheet gives a
        // bottomMargin of 636, putting the icon just above the sheet's top.
        float margin = DensityUtils.dpToPx(getContext(), 12.0f);
        layoutParams.bottomMargin = (int) (rect.height() + margin);
        if (isIconLeftAligned()) {
            layoutParams.leftMargin = (int) (rect.left + margin);
        } else {
            // Right alignment subtracts the icon width. For example, 1080 - 36 - 96 gives a
            // leftMargin of 948.
            layoutParams.leftMargin = (int) (rect.right - margin - layoutParams.width);
        }
        layoutParams.gravity = Gravity.START | Gravity.BOTTOM;
        this.closeView.setLayoutParams(layoutParams);
    }

    @Override
    public void applyStyle(Style style) {
        super.applyStyle(style);
        if (style != null) {
            float maxHeight = style.maxHeight;
            ViewGroup.LayoutParams layoutParams = this.cornerView.getLayoutParams();
            // Height is a fraction of the screen height, capped at 0.8.
            if (maxHeight > 0.0f && maxHeight <= 0.8f) {
                layoutParams.height = (int) (DimensionConstants.SCREEN_HEIGHT * maxHeight);
            } else if (maxHeight > 0.0f && maxHeight > 0.8f) {
                layoutParams.height = (int) (DimensionConstants.SCREEN_HEIGHT * 0.8f);
            }
        }
    }
}
