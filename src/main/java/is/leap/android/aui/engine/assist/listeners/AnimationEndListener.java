package is.leap.android.aui.engine.assist.listeners;

import android.animation.Animator;

/**
 * Told when an assist animation ends. The animator is null when the view changed without one.
 */
public interface AnimationEndListener {
    void onAnimationEnd(Animator animator);
}
