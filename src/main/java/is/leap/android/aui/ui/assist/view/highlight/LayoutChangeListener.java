package is.leap.android.aui.ui.assist.view.highlight;

import android.graphics.Rect;

/**
 * Told when a highlight is laid out: the rect it covers, the anchor it frames (both in its own
 * coordinates) and the text describing it.
 */
public interface LayoutChangeListener {
    void onLayoutChanged(Rect container, Rect highlightBounds, String descriptionText);
}
