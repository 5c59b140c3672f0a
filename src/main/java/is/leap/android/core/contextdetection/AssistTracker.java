package is.leap.android.core.contextdetection;

import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.FlowSession;
import is.leap.android.core.data.model.LeapFlowDiscovery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The flow manager: the configured discoveries, the one in play and its flow session (the session
 * of the first flow it offers). A discovery opted out of, auto-started, completed or disabled is
 * not offered again in this session.
 */
public class AssistTracker {
    private final ContextLifecycleCallbacks callbacks;
    private List<LeapFlowDiscovery> discoveries = new ArrayList<>();
    private final Set<Integer> closed = new HashSet<>();
    private final Set<Integer> seen = new HashSet<>();
    private boolean allDisabled;
    private LeapFlowDiscovery current;
    private FlowSession session;

    public AssistTracker(ContextLifecycleCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public boolean isInSubFlow() {
        return LeapCoreCache.isSubFlowMode && session != null;
    }

    public FlowSession getFlowSession() {
        return session;
    }

    public Set<String> getFlowNames() {
        Set<String> names = new HashSet<>();
        for (LeapFlowDiscovery discovery : discoveries) {
            names.add(discovery.getName());
        }
        return names;
    }

    public void setDiscoveries(List<LeapFlowDiscovery> discoveries) {
        this.discoveries = discoveries;
    }

    /**
     * The first discovery still offered whose context is one of the given ones.
     */
    public LeapFlowDiscovery find(Collection<String> contextIds) {
        for (LeapFlowDiscovery discovery : discoveries) {
            if (!allDisabled && !closed.contains(discovery.id) && contextIds.contains(discovery.contextId)) {
                return discovery;
            }
        }
        return null;
    }

    /**
     * The given discovery comes into play (offered on its screen, or a flow project's).
     */
    public void setFlowDiscovery(LeapFlowDiscovery flowDiscovery) {
        if (flowDiscovery == current && session != null) {
            return;
        }
        current = flowDiscovery;
        session = null;
        if (flowDiscovery == null) {
            return;
        }
        if (!flowDiscovery.flowIds.isEmpty()) {
            session = LeapCoreCache.getFlowSession(String.valueOf(flowDiscovery.flowIds.get(0)));
        }
        if (session == null) {
            session = new FlowSession(flowDiscovery.id, flowDiscovery.name, "DISCOVERY", null, false, true);
        }
    }

    public LeapFlowDiscovery getCurrentDiscovery() {
        return current;
    }

    /**
     * The first time in this session a discovery is seen starts its session.
     */
    public void markDiscoverySeen() {
        if (current != null && seen.add(current.id)) {
            callbacks.onSessionEvent("start", session);
        }
    }

    public void startAutoFlow() {
        close();
    }

    public void optOut() {
        close();
        current = null;
        session = null;
    }

    public void onFlowCompleted() {
        if (session != null) {
            callbacks.onSessionEvent("complete", session);
        }
        close();
        // A flow project keeps its discovery for its other sub-flows.
        if (!LeapCoreCache.isSubFlowMode) {
            current = null;
            session = null;
        }
    }

    /**
     * The discoveries that offer the flow, or with all, every discovery, are offered no more.
     */
    public void disable(int flowId, boolean all) {
        allDisabled |= all;
        for (LeapFlowDiscovery discovery : discoveries) {
            if (discovery.id == flowId || discovery.flowIds.contains(flowId)) closed.add(discovery.id);
        }
    }

    /**
     * The project's discoveries are offered again, as if never seen.
     */
    public void resetForProject(int projectId) {
        for (LeapFlowDiscovery discovery : discoveries) {
            if (discovery.id == projectId || discovery.projectId == projectId) {
                closed.remove(discovery.id);
                seen.remove(discovery.id);
            }
        }
    }

    private void close() {
        if (current != null) {
            closed.add(current.id);
        }
    }
}
