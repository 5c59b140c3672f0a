/*
 * Draws concentric rings that grow and fade, driven by one repeating ValueAnimator that counts
 * milliseconds through a cycle. startRipple builds the animator, each tick invalidates, and onDraw
 * works out from the current time how far each ring has got, with each ring staggered by the
 * delay. stopRipple, also run on detach, drops the animator so nothing more is drawn.
 */
package is.leap.android.aui.ui.assist.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Rings that grow from the centre to the view's width and fade out, one after another, until
 * stopped or taken off the window.
 */
public class RippleView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<Integer> colors = new ArrayList<>();
    private int rippleCount = 1;
    private int width;
    private int animationTime = 2500;
    private int delayTime = 350;
    private ValueAnimator animator;

    public RippleView(Context context) {
        super(context);
    }

    public void setRippleCount(int rippleCount) {
        this.rippleCount = rippleCount;
    }

    /**
     * One colour a ring, used in turn.
     */
    public void setRippleColors(List<Integer> colors) {
        this.colors = colors;
        invalidate();
    }

    /**
     * The widest a ring grows, in px.
     */
    public void setWidth(int width) {
        this.width = width;
    }

    public void setAnimationTime(int animationTime) {
        this.animationTime = animationTime;
    }

    /**
     * The gap between one ring and the next, in ms.
     */
    public void setDelayTime(int delayTime) {
        this.delayTime = delayTime;
    }

    public void startRipple() {
        stopRipple();
        // One cycle lets the last ring finish: with 3 rings, 2500 ms and a 350 ms delay it is 2500
        // + 700 = 3200 ms. It is fixed here, so later setter calls change its length only on the
        // next start.
        int cycle = animationTime + delayTime * (rippleCount - 1);
        animator = ValueAnimator.ofInt(0, cycle);
        animator.setDuration(cycle);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                invalidate();
            }
        });
        animator.start();
    }

    public void stopRipple() {
        // Nulling the animator makes onDraw draw nothing, and the invalidate clears rings already
        // on screen.
        if (animator != null) animator.cancel();
        animator = null;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopRipple();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (animator == null || colors.isEmpty()) return;
        int time = (Integer) animator.getAnimatedValue();
        float maxRadius = (width > 0 ? width : Math.min(getWidth(), getHeight())) / 2f;
        for (int i = 0; i < rippleCount; i++) {
            // Ring i starts i delays late: at 1000 ms with the default times, ring 1 is at (1000 -
            // 350) / 2500 = 0.26, growing in radius and losing alpha as it goes.
            float progress = (time - i * delayTime) / (float) animationTime;
            if (progress < 0 || progress > 1) continue;
            paint.setColor(colors.get(i % colors.size()));
            paint.setAlpha((int) (255 * (1 - progress)));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, maxRadius * progress, paint);
        }
    }
}
