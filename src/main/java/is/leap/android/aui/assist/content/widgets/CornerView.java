/*
 * A FrameLayout whose background is a single GradientDrawable that it keeps and edits. Colour,
 * stroke and corners all change on that one shape instead of replacing the background. Clipping to
 * the outline keeps the children inside the rounded shape.
 */
package is.leap.android.aui.assist.content.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A frame drawn as a card: its colour, a stroke and one radius on the corners left enabled. The
 * children are clipped to it.
 */
public class CornerView extends FrameLayout {
    private final GradientDrawable shape = new GradientDrawable();
    /**
     * Zero until set, so the corners start square even though all four are enabled.
     */
    private float radius;
    private boolean topLeft = true;
    private boolean topRight = true;
    private boolean bottomRight = true;
    private boolean bottomLeft = true;

    public CornerView(Context context) {
        this(context, null);
    }

    public CornerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shape.setColor(Color.WHITE);
        setBackground(shape);
        setClipToOutline(true);
    }

    @Override
    public void setBackgroundColor(int color) {
        // Overridden so the shape keeps its corners and stroke; View's own method would put a
        // plain colour drawable in its place.
        shape.setColor(color);
    }

    public void setStroke(int width, int color) {
        shape.setStroke(width, color);
    }

    public void setCornerRadius(float radius) {
        this.radius = radius;
        applyCorners();
    }

    public void setEnableTopLeftCorner(boolean enable) {
        topLeft = enable;
        applyCorners();
    }

    public void setEnableTopRightCorner(boolean enable) {
        topRight = enable;
        applyCorners();
    }

    public void setEnableBottomRightCorner(boolean enable) {
        bottomRight = enable;
        applyCorners();
    }

    public void setEnableBottomLeftCorner(boolean enable) {
        bottomLeft = enable;
        applyCorners();
    }

    private void applyCorners() {
        // The radii go in x,y pairs clockwise from the top left. A radius of 12 with topLeft off
        // gives {0,0,12,12,12,12,12,12}.
        float tl = topLeft ? radius : 0, tr = topRight ? radius : 0, br = bottomRight ? radius : 0, bl = bottomLeft ? radius : 0;
        shape.setCornerRadii(new float[]{tl, tl, tr, tr, br, br, bl, bl});
    }
}
