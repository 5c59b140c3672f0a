/*
 * Full-screen overlay assist: a match-parent FrameLayout root holds one ContentView layer, which
 * serves as the content layer for the inherited content logic. Touches arriving at the root, or
 * forwarded by the layer, are passed to every other child of the parent, so the views beneath
 * still receive them. The overlay is alignable, starts hidden, and does nothing on showAnimated or
 * on dismiss.
 */
package is.leap.android.aui.engine.assist.views;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import is.leap.android.aui.engine.assist.listeners.AnimationEndListener;
import is.leap.android.aui.assist.content.ContentView;
import is.leap.android.aui.utils.DensityUtils;
import is.leap.android.core.data.model.AssistInfo;
import is.leap.android.core.data.model.DismissAction;

public class OverlayAssistView extends ContentAssistView {
    ContentView interceptLayer;
    FrameLayout rootLayout;

    public OverlayAssistView(Activity activity, View anchor, String tag) {
        super(activity, anchor);
        init(activity, tag);
        this.interceptLayer.setScrollEnabled(false);
        this.interceptLayer.setOverScrollEnabled(false);
    }

    @Override
    public View getContentView() {
        return this.rootLayout;
    }

    public void setupTouchForwarding() {
        // Hands every touch on the overlay on to the sibling views beneath it.
        View.OnTouchListener touchForwarder = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The parent of the view the event arrives at. When it is detached there is no
                // parent, and the touch is left unconsumed.
                ViewGroup parent = (ViewGroup) view.getParent();
                if (parent == null) {
                    return false;
                }
                for (int i = 0; i < parent.getChildCount(); i++) {
                    View child = parent.getChildAt(i);
                    // The root is skipped so the event is not dispatched back into the overlay
                    // itself.
                    if (child != OverlayAssistView.this.rootLayout) {
                        child.dispatchTouchEvent(motionEvent);
                    }
                }
                // The touch is reported as consumed even when no sibling handled it.
                return true;
            }
        };
        this.rootLayout.setOnTouchListener(touchForwarder);
        this.interceptLayer.setTouchForwardListener(touchForwarder);
    }

    public void init(Activity activity, String tag) {
        this.rootLayout = new FrameLayout(activity);
        this.interceptLayer = new ContentView(activity);
        // The root and the layer share this single params object.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        this.rootLayout.setLayoutParams(layoutParams);
        this.interceptLayer.setLayoutParams(layoutParams);
        this.rootLayout.addView(this.interceptLayer);
        DensityUtils.applyTag(this.rootLayout, tag);
        // The layer must be registered as the content layer before setupLayout and initOverlay
        // run. applyStyle(null) runs before any assist info exists, and touch forwarding is wired
        // last.
        setContentLayer(this.interceptLayer);
        setupLayout();
        setVisible(false);
        initOverlay();
        applyStyle(null);
        setupTouchForwarding();
    }

    @Override
    void resizeHeight(int width, int height) {
        AssistInfo info = this.assistInfo;
        // The hardware layer is set before the content size changes, and only when the info asks
        // for it.
        if (info != null && info.enableHardwareAcceleration) {
            this.interceptLayer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        this.interceptLayer.setContentSize(width, height);
    }

    @Override
    public boolean isAlignable() {
        // Being alignable makes setAssistInfo call onAlignmentChanged, and makes canShowBubble
        // return false.
        return true;
    }

    @Override
    public void showAnimated(AnimationEndListener animationEndListener) {
    }

    @Override
    public void onDismiss(DismissAction dismissAction) {
    }
}
