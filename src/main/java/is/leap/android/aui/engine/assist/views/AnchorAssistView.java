package is.leap.android.aui.engine.assist.views;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import is.leap.android.aui.engine.assist.listeners.AnimationEndListener;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * An assist with one root view laid over the activity, placed at the app's view it points to (its
 * anchor, null for none).
 */
public abstract class AnchorAssistView extends BaseAssistView {
    private WeakReference<View> anchorRef;
    private View.OnLayoutChangeListener anchorWatcher;
    boolean visible;

    AnchorAssistView(Activity activity, View anchor) {
        super(activity);
        this.anchorRef = new WeakReference<>(anchor);
    }

    /**
     * The root view, the one UiManager lays over the activity.
     */
    public abstract View getContentView();

    public View getAnchor() {
        return anchorRef.get();
    }

    /**
     * Moves the assist to a new anchor, following it if the old one was followed.
     */
    public void setAnchor(View anchor) {
        View old = getAnchor();
        if (old != null && anchorWatcher != null) old.removeOnLayoutChangeListener(anchorWatcher);
        anchorRef = new WeakReference<>(anchor);
        if (anchorWatcher != null) initAnchor();
        placeAtAnchor();
    }

    /**
     * Follows the anchor: each time it is laid out the assist is placed again.
     */
    void initAnchor() {
        View anchor = getAnchor();
        if (anchor == null) return;
        anchorWatcher = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                placeAtAnchor();
            }
        };
        anchor.addOnLayoutChangeListener(anchorWatcher);
    }

    /**
     * Positions the assist with its parent's rect and the anchor's rect, both in the parent's
     * coordinates. Does nothing without an anchor or before the root is attached.
     */
    public void placeAtAnchor() {
        View root = getContentView();
        if (getAnchor() == null || !(root.getParent() instanceof View)) return;
        View parent = (View) root.getParent();
        position(new Rect(0, 0, parent.getWidth(), parent.getHeight()), anchorRectIn(parent));
    }

    /**
     * The anchor's rect relative to bounds, a rect in the coordinates of view's parent: the
     * anchor's place within a view laid out at bounds. Empty without an anchor.
     */
    Rect toRelativeBounds(Rect bounds, View view) {
        if (getAnchor() == null) return new Rect();
        Rect rect = anchorRectIn(view.getParent() instanceof View ? (View) view.getParent() : null);
        rect.offset(-bounds.left, -bounds.top);
        return rect;
    }

    private Rect anchorRectIn(View parent) {
        View anchor = getAnchor();
        int[] anchorLocation = new int[2];
        int[] parentLocation = new int[2];
        anchor.getLocationOnScreen(anchorLocation);
        if (parent != null) parent.getLocationOnScreen(parentLocation);
        int left = anchorLocation[0] - parentLocation[0];
        int top = anchorLocation[1] - parentLocation[1];
        return new Rect(left, top, left + anchor.getWidth(), top + anchor.getHeight());
    }

    void report(String event) {
        if (eventListener != null) eventListener.onEvent(event);
    }

    @Override
    public void setVisible(boolean state) {
        visible = state;
        getContentView().setVisibility(state ? View.VISIBLE : View.GONE);
    }

    @Override
    public void show() {
        setVisible(true);
    }

    /**
     * Hides at once; the listener hears it with no animator.
     */
    @Override
    public void hideAnimated(AnimationEndListener animationEndListener) {
        hide();
        if (animationEndListener != null) animationEndListener.onAnimationEnd(null);
    }

    /**
     * Stops following the anchor and takes the root off its parent.
     */
    @Override
    public void onDetach() {
        cancelPendingHide();
        View anchor = getAnchor();
        if (anchor != null && anchorWatcher != null) anchor.removeOnLayoutChangeListener(anchorWatcher);
        View root = getContentView();
        if (root.getParent() instanceof ViewGroup) ((ViewGroup) root.getParent()).removeView(root);
    }

    @Override
    public void trackEvent(String event, Map<String, String> properties) {
        report(event);
    }

    @Override
    protected void positionIcon(Rect rect) {
    }

    @Override
    public boolean isAlignable() {
        return false;
    }
}
