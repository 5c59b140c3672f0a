/*
 * Draws a dim layer over its whole area with a rounded hole cut at the anchor rect, and hosts the
 * content page as a child sized through its layout params. setHighlight stores the hole as the
 * anchor bounds, so touches there pass through, then redraws and hands the rects on to the
 * listener; clear empties the bounds and stops drawing.
 */
package is.leap.android.aui.ui.assist.view.highlight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import is.leap.android.aui.assist.content.ContentView;
import is.leap.android.aui.engine.widgets.AnchorContainer;

/**
 * Dims the screen but for a hole over the anchor, and holds the page describing it. A touch in the
 * hole reaches the anchor (see AnchorContainer).
 */
public class HighlightView extends AnchorContainer {
    private static final int DIM_COLOR = Color.parseColor("#99000000");
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final ContentView leapWebView;
    private LayoutChangeListener layoutChangeListener;
    private boolean highlighting;

    public HighlightView(Context context) {
        super(context);
        // A ViewGroup skips onDraw by default; without this the dim layer is never painted.
        setWillNotDraw(false);
        paint.setColor(DIM_COLOR);
        leapWebView = new ContentView(context);
        // The page starts at zero size until its layout params are set.
        addView(leapWebView, new LayoutParams(0, 0));
    }

    public ContentView getLeapWebView() {
        return leapWebView;
    }

    public void setLayoutChangeListener(LayoutChangeListener listener) {
        this.layoutChangeListener = listener;
    }

    /**
     * Frames the anchor within the container rect and tells the listener.
     */
    public void setHighlight(Rect container, Rect highlightBounds, String descriptionText) {
        highlighting = true;
        setAnchorBounds(highlightBounds);
        invalidate();
        if (layoutChangeListener != null) {
            layoutChangeListener.onLayoutChanged(container, highlightBounds, descriptionText);
        }
    }

    public void prepare() {
        setAlpha(1f);
        setVisibility(VISIBLE);
    }

    public float getBgAlpha() {
        return getAlpha();
    }

    public void clear() {
        highlighting = false;
        // An empty rect contains no point, so no touch is passed through once cleared.
        setAnchorBounds(new Rect());
        setVisibility(GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!highlighting) return;
        path.reset();
        // Even-odd fill leaves the hole, the area both shapes cover, unpainted.
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        Rect hole = getAnchorBounds();
        // Corners round to a quarter of the shorter side: a 200 x 80 hole gets a radius of 20.
        float radius = Math.min(hole.width(), hole.height()) / 4f;
        path.addRoundRect(new RectF(hole), radius, radius, Path.Direction.CW);
        canvas.drawPath(path, paint);
    }
}
