package is.leap.android.core.analytics;

import is.leap.android.core.Constants;

/**
 * Decides whether a click on an assist's anchor dismisses the assist.
 */
public class AnchorPolicy {

    /**
     * True when the assist is set to dismiss on anchor click, or when it is a highlight that
     * highlights its anchor (the click then reaches the highlighted element and the highlight goes).
     */
    public static boolean shouldDismissOnAnchorClick(String type, boolean highlightAnchor, boolean dismissibleOnAnchorClick) {
        if (dismissibleOnAnchorClick) {
            return true;
        }
        return highlightAnchor && (Constants.Visual.VISUAL_TYPE_HIGHLIGHT_WITH_DESC.equals(type)
                || Constants.Visual.VISUAL_TYPE_TOOLTIP.equals(type)
                || Constants.Visual.VISUAL_TYPE_SPOT.equals(type));
    }
}
