/*
 * Modal variant for carousels, with square corners and no scrolling or overscroll. The
 * "carouselType" extra prop decides how far it follows the inherited modal behaviour: only
 * "overlay" carousels take a style and a new height. showAnimated fades the dim, the container,
 * the content and the close icon in, and ends with them all fully opaque. hideAnimated fades the
 * dim out and separately reports "FULLSCREEN" as hidden after 120 ms on the main thread. The close
 * icon sits 12 dp from the top and from the left or right edge.
 */
package is.leap.android.aui.engine.assist.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Rect;
import android.view.Gravity;
import android.widget.FrameLayout;

import is.leap.android.aui.engine.assist.listeners.AnimationEndListener;
import is.leap.android.aui.utils.AnimatorUtils;
import is.leap.android.aui.utils.DensityUtils;
import is.leap.android.core.data.model.ExtraProps;
import is.leap.android.core.data.model.Style;

public class CarouselAssistView extends ModalAssistView {
    public CarouselAssistView(Activity activity, String tag) {
        super(activity, tag);
        this.contentView.setScrollEnabled(false);
        this.contentView.setOverScrollEnabled(false);
        this.cornerView.setCornerRadius(0.0f);
    }

    @Override
    public void applyStyle(Style style) {
        ExtraProps extraProps = getExtraProps();
        // Without extra props, no style is applied at all, not even the base modal styling.
        if (extraProps == null) {
            return;
        }
        // Only the overlay carousel takes the style; the fullscreen one keeps its own look.
        String carouselType = extraProps.getStringProp("carouselType");
        if ("overlay".equals(carouselType)) {
            super.applyStyle(style);
        }
    }

    @Override
    public void hideAnimated(final AnimationEndListener animationEndListener) {
        // This animator is started directly, and the caller's listener is chained from its end.
        AnimatorUtils.alphaAnimator(this.dimView, 1.0f, 0.0f, 1, null, 0, new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                if (animationEndListener != null) {
                    animationEndListener.onAnimationEnd(animator);
                }
            }
        }).start();
        // The hidden report runs on its own timer, not after the fade. It is skipped entirely when
        // executors were never set.
        if (this.executors != null) {
            this.executors.mainThread().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (actionListener != null) {
                        actionListener.onAssistHidden("FULLSCREEN");
                    }
                }
            }, 120L);
        }
    }

    @Override
    void resizeHeight(int width, int height) {
        ExtraProps extraProps = getExtraProps();
        if (extraProps != null && "overlay".equals(extraProps.getStringProp("carouselType"))) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.cornerView.getLayoutParams();
            // A non-positive height keeps the previous height, but the params are still reapplied.
            if (height > 0) {
                layoutParams.height = height;
            }
            this.cornerView.setLayoutParams(layoutParams);
        }
        // The icon is repositioned for every carousel type, even when the height was left alone.
        refreshIconPosition();
    }

    @Override
    protected void positionIcon(Rect rect) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.closeView.getLayoutParams();
        int margin = DensityUtils.dpToPxInt(getContext(), 12.0f);
        layoutParams.topMargin = margin;
        if (isIconLeftAligned()) {
            layoutParams.leftMargin = margin;
            layoutParams.gravity = Gravity.START | Gravity.TOP;
        } else {
            layoutParams.rightMargin = margin;
            layoutParams.gravity = Gravity.END | Gravity.TOP;
        }
        this.closeView.setLayoutParams(layoutParams);
    }

    @Override
    public void showAnimated(final AnimationEndListener animationEndListener) {
        prepareViews();
        // Content is made visible first; the alpha reset below keeps it hidden until its own fade
        // begins.
        showContent();
        ObjectAnimator dimAnimator = AnimatorUtils.alphaAnimator(this.dimView, 0.0f, 1.0f, 150, null, 0, null);
        // Each view is set to alpha 0 before its animator is built, so nothing shows at full
        // opacity before the animation starts.
        this.cornerView.setAlpha(0.0f);
        ObjectAnimator cornerAnimator = AnimatorUtils.alphaAnimator(this.cornerView, 0.0f, 1.0f, 150, null, 0, new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                CarouselAssistView.this.cornerView.setAlpha(1.0f);
                if (CarouselAssistView.this.isIconEnabled()) {
                    CarouselAssistView.this.showIcon();
                }
            }
        });
        this.contentView.setAlpha(0.0f);
        ObjectAnimator contentAnimator = AnimatorUtils.alphaAnimator(this.contentView, 0.0f, 1.0f, 100, null, 100, null);
        this.closeView.setAlpha(0.0f);
        ObjectAnimator closeAnimator = AnimatorUtils.alphaAnimator(this.closeView, 0.0f, 1.0f, 50, null, 150, null);
        AnimatorUtils.playAnimators(200, new Animator[]{cornerAnimator, dimAnimator, contentAnimator}, new Animator[]{cornerAnimator, closeAnimator}, new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                // Final alphas are forced to 1 in case the animation ended early.
                CarouselAssistView.this.contentView.setAlpha(1.0f);
                CarouselAssistView.this.closeView.setAlpha(1.0f);
                if (animationEndListener != null) {
                    animationEndListener.onAnimationEnd(animator);
                }
            }
        });
    }
}
