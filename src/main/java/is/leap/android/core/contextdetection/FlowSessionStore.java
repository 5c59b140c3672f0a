package is.leap.android.core.contextdetection;

import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.FlowDefinition;
import is.leap.android.core.data.model.FlowSession;
import is.leap.android.core.util.StringUtils;

/**
 * The running flow: its definition, its session and the step it is at.
 */
public class FlowSessionStore {
    private FlowDefinition definition;
    private FlowSession session;
    private String utteranceId;
    private int step = -1;

    /**
     * Starts the flow at its first step; its config session gets a new session id.
     */
    public void start(FlowDefinition definition) {
        startFromMenu(definition, definition.name, String.valueOf(definition.id));
    }

    /**
     * The entry id is the key of the flow's definition and session in the config.
     */
    public void startFromMenu(FlowDefinition definition, String flowName, String entryId) {
        this.definition = definition;
        this.utteranceId = entryId;
        this.step = 0;
        session = LeapCoreCache.getFlowSession(entryId);
        if (session != null) {
            session.sessionId = StringUtils.getRandomUUID();
        }
    }

    public FlowSession getSession() {
        return session;
    }

    public String getUtteranceId() {
        return utteranceId;
    }

    public String getStepId() {
        return getStep() == null ? null : String.valueOf(step);
    }

    /**
     * The current step, or null when no flow runs.
     */
    public FlowDefinition.Step getStep() {
        return definition == null || step < 0 || step >= definition.steps.size() ? null : definition.steps.get(step);
    }

    /**
     * Moves to the next step; false when the step left was the last.
     */
    public boolean next() {
        step++;
        return getStep() != null;
    }

    public void clear() {
        definition = null;
        session = null;
        utteranceId = null;
        step = -1;
    }
}
