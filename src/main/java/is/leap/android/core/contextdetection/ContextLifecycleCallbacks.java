package is.leap.android.core.contextdetection;

import is.leap.android.core.data.model.FlowSession;

/**
 * Session status changes ("start", "end") of the assists and flows the trackers run.
 */
public interface ContextLifecycleCallbacks {
    void onSessionEvent(String sessionStatus, FlowSession session);
}
