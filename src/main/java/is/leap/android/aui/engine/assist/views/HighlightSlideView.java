package is.leap.android.aui.engine.assist.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import is.leap.android.aui.config.DimensionConstants;
import is.leap.android.aui.assist.content.ContentView;
import is.leap.android.aui.engine.assist.listeners.AnimationEndListener;
import is.leap.android.aui.ui.assist.view.highlight.LayoutChangeListener;
import is.leap.android.aui.utils.AnimatorUtils;
import is.leap.android.aui.utils.DensityUtils;

public class HighlightSlideView extends BaseHighlightView implements LayoutChangeListener {

    /**
     * Constructor for HighlightSlideView.
     *
     * @param activity The activity context.
     * @param anchor The anchor view for the view.
     * @param tag The tag for the view.
     */
    public HighlightSlideView(Activity activity, View anchor, String tag) {
        super(activity, anchor, tag);
        init(activity, tag);
    }

    /**
     * Update the position of the highlight slide button.
     *
     * @param highlightLayout A {@link Rect} representing the layout of the highlight view.
     */
    @Override
    protected void onRectChanged(Rect highlightLayout) {
        // Nothing is shown or moved when there is no highlight rect or the icon is disabled.
        if (highlightLayout == null) return;
        if (!isIconEnabled()) return;
        showViews();
        updateButtonLayout(highlightLayout);
    }

    /**
     * Update the layout of the button.
     *
     * @param highlightLayout A {@link Rect} representing the layout of the highlight view.
     */
    private void updateButtonLayout(Rect highlightLayout) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) iconView.getLayoutParams();
        float gap = DensityUtils.dpToPx(getContext(), 12);

        // The icon is a 36 dp square, e.g. 108 px at 3x density.
        layoutParams.width = layoutParams.height = DensityUtils.dpToPxInt(getContext(), 36);
        float iconSize = DensityUtils.dpToPx(getContext(), 36);

        if (isIconLeftAligned()) {
            layoutParams.leftMargin = highlightLayout.left;
        } else {
            // Aligns the icon's right edge with the highlight's right edge, e.g. 900 - 108 = 792
            // at 3x.
            layoutParams.leftMargin = (int) (highlightLayout.right - iconSize);
        }

        // At BOTTOM the icon is anchored from the bottom, with its bottom edge 12 dp below
        // the highlight's bottom. Gravity has to match the margin that is set for that margin to
        // take effect.
        if (BOTTOM == this.alignment) {
            layoutParams.bottomMargin = (int) (DimensionConstants.SCREEN_HEIGHT - highlightLayout.bottom - gap);
            layoutParams.gravity = Gravity.BOTTOM | Gravity.START;
            iconView.setLayoutParams(layoutParams);
        } else {
            // Top margin is 42 dp (12 × 3.5) above the highlight, so the 36 dp icon ends 6 dp
            // above it, e.g. 600 - 126 = 474 at 3x.
            layoutParams.topMargin = (int) (highlightLayout.top - (gap * 3.5));
            layoutParams.gravity = Gravity.TOP | Gravity.START;
            iconView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Animates the view in with a fade-in animation.
     *
     * @param listener The {@link AnimationEndListener} to notify the caller when the animation ends.
     */
    @Override
    public void showAnimated(final AnimationEndListener listener) {
        if (isIconEnabled()) {
            showViews();
        }
        highlightView.prepare();
        final ContentView contentView = highlightView.getLeapWebView();
        // Starts transparent so the content does not flash before the fade begins.
        contentView.setAlpha(0f);
        ObjectAnimator fadeInAnimator = AnimatorUtils.alphaAnimator(contentView, 0f, 1f, 80, new LinearInterpolator(), 200, new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                contentView.setAlpha(1f);
            }
        });

        // If no animator is returned, nothing fades and the caller's listener is never notified.
        if (fadeInAnimator == null) return;

        if (!isIconEnabled()) {
            AnimatorUtils.playAnimators(80 + 200, new Animator[]{fadeInAnimator}, null, listener);
            return;
        }

        iconView.setAlpha(0f);
        ObjectAnimator iconFadeInAnimator = AnimatorUtils.alphaAnimator(iconView, 0f, 1f, 80, new LinearInterpolator(), 200, new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                iconView.setAlpha(1.0f);
            }
        });

        Animator[] animators = new Animator[]{fadeInAnimator, iconFadeInAnimator};

        // Both fades run together. 280 is the sum of the 80 and 200 passed to each fade, and the
        // listener is notified once after both.
        AnimatorUtils.playAnimators(80 + 200, animators, null, listener);
    }

    /**
     * Animates the view out with a fade-out animation.
     *
     * @param listener The {@link AnimationEndListener} to notify the caller when the animation ends.
     */
    @Override
    public void hideAnimated(final AnimationEndListener listener) {
        // The action is reported before the fade starts, and only when getAlignment() is true.
        if (actionListener != null && getAlignment()) {
            actionListener.onAction("HIGHLIGHT_WITH_DESC");
        }
        float highlightViewAlpha = highlightView.getBgAlpha();
        // Fades from the current background alpha to avoid a jump. The highlight is cleared before
        // the caller is notified.
        ObjectAnimator fadeOutAnimator = AnimatorUtils.alphaAnimator(highlightView, highlightViewAlpha, 0f, 120, new LinearInterpolator(), 0, new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                highlightView.clear();
                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
            }
        });
        fadeOutAnimator.start();
    }

    /**
     * Handle changes in the layout of the highlight view.
     *
     * @param container        A {@link Rect} representing the container layout.
     * @param highlightBounds  A {@link Rect} representing the highlight layout.
     * @param descriptionText  The description text for the highlight view.
     */
    @Override
    public void onLayoutChanged(Rect container, Rect highlightBounds, String descriptionText) {
        super.onLayoutChanged(container, highlightBounds, descriptionText);
        // The offset is reapplied only when the base layout pass flagged a refresh.
        if (!needsRefresh) {
            return;
        }
        setOffset(offset);
    }
}
