/*
 * Declares every analytics call the context layer makes. UsageTracker implements it: each call
 * becomes one string map, handed to the app's event callback and queued for flushEvents. Most
 * calls take the FlowSession, whose id, name, session id, type and source are copied into the
 * event, along with a locale.
 */
package is.leap.android.core.contextdetection;

import is.leap.android.core.data.model.FlowSession;

/**
 * Where LeapContextManager reports what happened: each track call makes one analytics event,
 * flushEvents sends the queued ones.
 */
public interface AnalyticsEventSink {

    void trackAssistInstructionVisible(FlowSession session, String locale, String triggerInfo, String instructionId);

    void trackAssistAction(FlowSession session, String locale, String action, String value);

    /**
     * Takes apiKey and clientId in place of a locale, because UsageTracker flushes right after
     * tracking the stop.
     */
    void trackAssistStopped(FlowSession session, String apiKey, String clientId);

    /**
     * The first three values belong to the parent flow when this is a sub-flow; the step and
     * utterance ids locate the step acted on.
     */
    void trackFlowAction(String flowName, String sessionId, String configSource, FlowSession session, String contextInfo,
                         String stepInfo, String locale, String action, String value, String stepId, String flowUtteranceId);

    void trackFlowInstructionVisible(String flowName, String sessionId, String configSource, FlowSession session, String locale,
                                     String contextInfo, String stepInfo, String instructionId, String stepId, String flowUtteranceId);

    void trackFlowCompleted(String flowName, String sessionId, String configSource, FlowSession session, String locale,
                            String stepId, String flowUtteranceId);

    void trackFlowStarted(FlowSession session, String locale);

    void trackFlowStopped(FlowSession session, String locale, String contextInfo, String stepInfo);

    void trackFlowSelectedFromMenu(FlowSession session, String locale, String flowName, String entryId);

    void trackSubFlowStarted(FlowSession session, String locale, String parentFlowName, String parentSessionId);

    void trackSubFlowSessionStarted(FlowSession session, String locale, String parentFlowName, String parentSessionId);

    /**
     * UsageTracker tracks each instruction id once and ignores repeats until resetDiscoveryState
     * is called.
     */
    void trackDiscoveryInstructionVisible(FlowSession session, String locale, String instructionId);

    void trackDiscoveryFlowStarted(FlowSession session, String locale);

    void trackDiscoveryOptOut(FlowSession session, String locale);

    /** Forgets which discovery instructions were already tracked as visible. */
    void resetDiscoveryState();

    /**
     * In UsageTracker the clientId is stored in the event and kept when the events are posted.
     */
    void trackContextEvent(FlowSession session, String event, String apiKey, String clientId, String sessionId,
                           String sdkVersion, String auiSdkVersion, String deviceInfo);

    void trackSessionEvent(FlowSession session, String locale, String status);

    void trackDeepLinkStatus(String status);

    void trackDeepLink(String sessionId, String configurationId);

    /**
     * The code is the locale that UsageTracker records, and the name goes in as the language name.
     */
    void trackLanguageSelected(FlowSession session, String code, String name);

    void trackLeapDisabled(FlowSession session, String locale);

    /** Posts the queued events off the main thread; they stay queued until a post is taken. */
    void flushEvents(String apiKey, String clientId);
}
