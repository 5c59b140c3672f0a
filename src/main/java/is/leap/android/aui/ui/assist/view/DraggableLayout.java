package is.leap.android.aui.ui.assist.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;

/**
 * Frame that follows a drag towards the edge its params name. Released more than a third of its
 * size towards that edge, it slides away and reports the dismissal; a shorter drag springs back.
 */
public class DraggableLayout extends FrameLayout {

    public interface CompletionListener {
        void onSwipeDismissed();
    }

    public interface SwipeActionListener {
        boolean isSwipeable();

        /**
         * Called as the drag moves, with its distance towards the edge in px.
         */
        void setSwipeDistance(int distance);
    }

    /**
     * edge is the edge swiped towards: 0 top, 1 bottom, 2 left, 3 right. A touch that starts
     * within a side inset (px) does not drag.
     */
    public static class Params {
        public int startInset;
        public int endInset;
        public int edge;
    }

    private final int touchSlop;
    private Params params = new Params();
    private CompletionListener completionListener;
    private SwipeActionListener swipeActionListener;
    private float downX;
    private float downY;
    private float baseTranslation;
    private boolean tracking;
    private boolean dragging;

    public DraggableLayout(Context context) {
        this(context, null);
    }

    public DraggableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setParams(Params params) {
        this.params = params;
    }

    public void setCompletionListener(CompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    public void setSwipeActionListener(SwipeActionListener swipeActionListener) {
        this.swipeActionListener = swipeActionListener;
    }

    private boolean isVertical() {
        return params.edge < 2;
    }

    /**
     * 1 when the edge lies towards growing coordinates (bottom, right), else -1.
     */
    private int sign() {
        return params.edge % 2 == 1 ? 1 : -1;
    }

    private int size() {
        return isVertical() ? getHeight() : getWidth();
    }

    /**
     * Moves the layout the distance towards its edge from where the drag began, fading it out over
     * its own size.
     */
    public void applySwipeDistance(int distance) {
        float translation = baseTranslation + sign() * distance;
        if (isVertical()) setTranslationY(translation);
        else setTranslationX(translation);
        setAlpha(size() == 0 ? 1 : Math.max(0, 1 - (float) distance / size()));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        track(event);
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        track(event);
        return tracking || super.onTouchEvent(event);
    }

    private void track(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = event.getRawX();
            downY = event.getRawY();
            baseTranslation = isVertical() ? getTranslationY() : getTranslationX();
            dragging = false;
            tracking = swipeActionListener != null && swipeActionListener.isSwipeable()
                    && event.getX() >= params.startInset && event.getX() <= getWidth() - params.endInset;
            return;
        }
        if (!tracking) return;
        float delta = isVertical() ? event.getRawY() - downY : event.getRawX() - downX;
        int distance = (int) Math.max(0, sign() * delta);
        if (action == MotionEvent.ACTION_MOVE) {
            if (distance > touchSlop) dragging = true;
            if (dragging) swipeActionListener.setSwipeDistance(distance);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (dragging) settle(distance > size() / 3);
            tracking = dragging = false;
        }
    }

    private void settle(final boolean dismiss) {
        float target = dismiss ? baseTranslation + sign() * size() : baseTranslation;
        ViewPropertyAnimator animator = animate().alpha(dismiss ? 0 : 1).setDuration(150);
        if (isVertical()) animator.translationY(target);
        else animator.translationX(target);
        animator.setListener(!dismiss ? null : new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (completionListener != null) completionListener.onSwipeDismissed();
            }
        });
    }
}
