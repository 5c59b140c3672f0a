package is.leap.android.aui.engine.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import is.leap.android.aui.engine.listeners.AnchorClickListener;

/**
 * A frame laid over an anchor. A touch on the anchor is reported and left to the views beneath,
 * so the anchor still gets it; other touches go to the frame's children as usual.
 */
public class AnchorContainer extends FrameLayout {
    private final Rect anchorBounds = new Rect();
    private AnchorClickListener anchorClickListener;

    public AnchorContainer(Context context) {
        super(context);
    }

    /**
     * The anchor's rect in this frame's coordinates.
     */
    public void setAnchorBounds(Rect bounds) {
        anchorBounds.set(bounds);
    }

    public Rect getAnchorBounds() {
        return anchorBounds;
    }

    public void setOnAnchorClickListener(AnchorClickListener listener) {
        this.anchorClickListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (!anchorBounds.contains((int) event.getX(), (int) event.getY())) {
            return super.dispatchTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && anchorClickListener != null) {
            anchorClickListener.onAnchorClick();
        }
        return false;
    }
}
