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
import is.leap.android.core.data.model.Style;

/**
 * Full-screen layer that passes touches through to the views beneath it. Being alignable, it never
 * shows a bubble.
 */
public class OverlayAssistView extends ContentAssistView {
    ContentView interceptLayer;
    FrameLayout rootLayout;

    public OverlayAssistView(Activity activity, View view, String tag) {
        super(activity, view);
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
                // Dispatches the same event to every child of the touched view's parent except
                // rootLayout, in child order. It returns true, so the overlay itself consumes the
                // touch. The parent is assumed to be a ViewGroup.
                View parent = (View) view.getParent();
                if (parent == null) {
                    return false;
                }
                ViewGroup viewGroup = (ViewGroup) parent;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    View childAt = viewGroup.getChildAt(i);
                    if (childAt != OverlayAssistView.this.rootLayout) {
                        childAt.dispatchTouchEvent(motionEvent);
                    }
                }
                return true;
            }
        };
        this.rootLayout.setOnTouchListener(touchForwarder);
        this.interceptLayer.setTouchForwardListener(touchForwarder);
    }

    /**
     * Both layers share one MATCH_PARENT params object. The content layer must be set before
     * setupLayout. applyStyle(null) applies the defaults before any assist info arrives.
     */
    public void init(Activity activity, String tag) {
        this.rootLayout = new FrameLayout(activity);
        this.interceptLayer = new ContentView(activity);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -1);
        this.rootLayout.setLayoutParams(layoutParams);
        this.interceptLayer.setLayoutParams(layoutParams);
        this.rootLayout.addView(this.interceptLayer);
        DensityUtils.applyTag(this.rootLayout, tag);
        setContentLayer(this.interceptLayer);
        setupLayout();
        setVisible(false);
        initOverlay();
        applyStyle((Style) null);
        setupTouchForwarding();
    }

    @Override
    void resizeHeight(int width, int height) {
        AssistInfo info = this.assistInfo;
        // 2 is View.LAYER_TYPE_HARDWARE. It is set before the content size changes, and only when
        // the info asks for it.
        if (info != null && info.enableHardwareAcceleration) {
            this.interceptLayer.setLayerType(2, null);
        }
        this.interceptLayer.setContentSize(width, height);
    }

    @Override
    public boolean isAlignable() {
        return true;
    }

    @Override
    public void showAnimated(AnimationEndListener animationEndListener) {
    }

    @Override
    public void onDismiss(DismissAction dismissAction) {
    }
}
