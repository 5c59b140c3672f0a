package is.leap.android.core.contextdetection;

import is.leap.android.core.data.model.FlowDefinition;
import is.leap.android.core.data.model.FlowSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The configured assists, the one shown last and those completed in this session: an assist acted
 * on, dismissed or completed is not shown again.
 */
public class AssistActionTracker {
    private final ContextLifecycleCallbacks callbacks;
    private List<FlowDefinition> assists = new ArrayList<>();
    private final Set<Integer> completed = new HashSet<>();
    private FlowDefinition current;
    private FlowSession session;

    public AssistActionTracker(ContextLifecycleCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public String getTriggerInfo() {
        return current == null ? null : current.contextIds.get(0);
    }

    public FlowSession getSession() {
        return session;
    }

    /**
     * An embedded project's assists (its group) show again, whatever was completed before.
     */
    public void setProjectId(int projectId) {
        for (FlowDefinition assist : assists) {
            if (assist.projectId == projectId) completed.remove(assist.id);
        }
    }

    public void setAssists(List<FlowDefinition> assists) {
        this.assists = assists;
    }

    /**
     * The first assist not completed in this session whose context is one of the given ones.
     */
    public FlowDefinition find(Collection<String> contextIds) {
        for (FlowDefinition assist : assists) {
            if (!completed.contains(assist.id) && !assist.contextIds.isEmpty() && contextIds.contains(assist.contextIds.get(0))) {
                return assist;
            }
        }
        return null;
    }

    public void onShown(FlowDefinition assist) {
        if (assist == current) {
            return;
        }
        current = assist;
        session = new FlowSession(assist.id, assist.name, assist.type, null, false, true);
        callbacks.onSessionEvent("start", session);
    }

    public void onActionTaken() {
        complete();
    }

    public void onInstructionComplete() {
        complete();
    }

    private void complete() {
        if (current == null) {
            return;
        }
        completed.add(current.id);
        current = null;
        callbacks.onSessionEvent("complete", session);
    }
}
