package is.leap.android.aui.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.view.View;

import is.leap.android.aui.engine.assist.listeners.AnimationEndListener;

/**
 * Builds the assists' animators. A null interpolator keeps the default, a null listener hears
 * nothing. The animators are returned unstarted.
 */
public class AnimatorUtils {

    /**
     * Null for a null view.
     */
    public static ObjectAnimator alphaAnimator(View view, float from, float to, long duration,
                                               TimeInterpolator interpolator, long startDelay, AnimationEndListener listener) {
        if (view == null) return null;
        return build(ObjectAnimator.ofFloat(view, View.ALPHA, from, to), duration, interpolator, startDelay, listener);
    }

    public static ObjectAnimator translateYAnimator(View view, long duration, TimeInterpolator interpolator,
                                                    long startDelay, AnimationEndListener listener, float from, float to) {
        return build(ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, from, to), duration, interpolator, startDelay, listener);
    }

    /**
     * Moves the view's left edge (View.X, in its parent) from one x to another.
     */
    public static ObjectAnimator xAnimator(View view, long duration, TimeInterpolator interpolator,
                                           long startDelay, AnimationEndListener listener, float from, float to) {
        return build(ObjectAnimator.ofFloat(view, View.X, from, to), duration, interpolator, startDelay, listener);
    }

    public static ObjectAnimator scale(View view, float fromX, float toX, float fromY, float toY, long duration,
                                       TimeInterpolator interpolator, long startDelay, AnimationEndListener listener) {
        return build(ObjectAnimator.ofPropertyValuesHolder(view, PropertyValuesHolder.ofFloat(View.SCALE_X, fromX, toX),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, fromY, toY)), duration, interpolator, startDelay, listener);
    }

    /**
     * Moves the view down by distance px from its place.
     */
    public static ObjectAnimator slideDownAnimator(View view, long duration, TimeInterpolator interpolator,
                                                   long startDelay, AnimationEndListener listener, float distance) {
        return translateYAnimator(view, duration, interpolator, startDelay, listener, 0, distance);
    }

    /**
     * Starts together and with as one set, each animator on its own duration and delay; the
     * listener hears the set end. totalDuration is when the last of them ends, as the callers
     * worked it out.
     */
    public static void playAnimators(long totalDuration, Animator[] together, Animator[] with, AnimationEndListener listener) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(together);
        if (with != null && with.length > 0) {
            AnimatorSet.Builder builder = set.play(with[0]);
            for (int i = 1; i < with.length; i++) builder.with(with[i]);
        }
        if (listener != null) set.addListener(endListener(listener));
        set.start();
    }

    private static ObjectAnimator build(ObjectAnimator animator, long duration, TimeInterpolator interpolator,
                                        long startDelay, AnimationEndListener listener) {
        animator.setDuration(duration);
        animator.setStartDelay(startDelay);
        if (interpolator != null) animator.setInterpolator(interpolator);
        if (listener != null) animator.addListener(endListener(listener));
        return animator;
    }

    private static Animator.AnimatorListener endListener(final AnimationEndListener listener) {
        return new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                listener.onAnimationEnd(animation);
            }
        };
    }
}
