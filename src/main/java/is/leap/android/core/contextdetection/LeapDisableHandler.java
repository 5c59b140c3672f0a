package is.leap.android.core.contextdetection;

/**
 * Turns discoveries off when the user disables Leap from its UI; a running flow runs on.
 */
public class LeapDisableHandler {
    /**
     * Only the discoveries offering the given flow; any other value turns off every discovery.
     */
    public static final int DISABLE_FLOW = 0;

    private final AssistTracker flowManager;

    public LeapDisableHandler(AssistTracker flowManager) {
        this.flowManager = flowManager;
    }

    public void disable(int flowId, int scope) {
        flowManager.disable(flowId, scope != DISABLE_FLOW);
    }
}
