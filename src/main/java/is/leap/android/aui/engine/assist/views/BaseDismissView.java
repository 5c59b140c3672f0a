package is.leap.android.aui.engine.assist.views;

import android.app.Activity;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import is.leap.android.aui.engine.assist.listeners.AnimationEndListener;
import is.leap.android.core.data.model.DismissAction;

/**
 * An assist the user dismisses: the notification, the label and the slide-in. Its alignment is
 * its position. It enters with its own animation once its page has given its size (which places
 * it), and leaves with its own.
 */
public abstract class BaseDismissView extends ContentAssistView {
    private boolean showPending;
    private AnimationEndListener showListener;
    private View outsideWatcher;

    BaseDismissView(Activity activity, View anchor) {
        super(activity, anchor);
    }

    public abstract void onDismissAction(DismissAction action);

    public abstract void animateIn(AnimationEndListener listener);

    public abstract void animateOut(AnimationEndListener listener);

    void setPosition(String position) {
    }

    @Override
    public boolean isAlignable() {
        return true;
    }

    @Override
    void onAlignmentChanged(String alignment) {
        setPosition(alignment);
    }

    @Override
    public void onDismiss(DismissAction dismissAction) {
        onDismissAction(dismissAction);
    }

    /**
     * Also watches where touches begin, through a see-through view over the activity that takes
     * none: one begun outside the assist is its outside click.
     */
    @Override
    public void show() {
        super.show();
        View root = getContentView();
        if (outsideWatcher != null || !(root.getParent() instanceof ViewGroup)) return;
        outsideWatcher = new View(root.getContext());
        outsideWatcher.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Rect bounds = new Rect();
                getContentView().getHitRect(bounds);
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                        && !bounds.contains((int) event.getX(), (int) event.getY())) onOutsideClick();
                return false;
            }
        });
        ((ViewGroup) root.getParent()).addView(outsideWatcher, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void showAnimated(AnimationEndListener listener) {
        getContentView().setVisibility(View.INVISIBLE);
        showPending = true;
        showListener = listener;
    }

    @Override
    public void hideAnimated(AnimationEndListener listener) {
        animateOut(listener);
    }

    @Override
    public void onPageResized(int width, int height) {
        super.onPageResized(width, height);
        placeAtAnchor();
        if (!showPending) return;
        showPending = false;
        getContentView().setVisibility(View.VISIBLE);
        animateIn(showListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (outsideWatcher != null && outsideWatcher.getParent() instanceof ViewGroup) {
            ((ViewGroup) outsideWatcher.getParent()).removeView(outsideWatcher);
        }
    }
}
