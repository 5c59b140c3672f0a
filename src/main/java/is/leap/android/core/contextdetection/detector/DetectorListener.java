package is.leap.android.core.contextdetection.detector;

/**
 * What the context detector reports back: the last step of a flow was completed, and an anchor
 * was clicked in the instruction shown for the given source ("assist" or "flow").
 */
public interface DetectorListener {
    void onFlowCompleted();

    void onAnchorClick(String from);
}
