package is.leap.android.core.contextdetection;

/**
 * Turns discoveries off when the user disables Leap from its UI, and stops the flow it ends.
 */
public class LeapDisableHandler {
    /**
     * Only the discoveries offering the given flow; any other value turns off every discovery.
     */
    public static final int DISABLE_FLOW = 0;

    private final AssistTracker flowManager;
    private final FlowSessionStore flowSession;

    public LeapDisableHandler(AssistTracker flowManager, FlowSessionStore flowSession) {
        this.flowManager = flowManager;
        this.flowSession = flowSession;
    }

    public void disable(int flowId, int what) {
        boolean all = what != DISABLE_FLOW;
        flowManager.disable(flowId, all);
        if (all || flowSession.getFlowId() == flowId) {
            flowSession.clear();
        }
    }
}
