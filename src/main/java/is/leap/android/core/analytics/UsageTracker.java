/*
 * Records SDK analytics. Each track method builds a flat map of string fields with event(), and
 * track() hands a copy to the app's LeapEventCallbacks and appends the map to an in-memory queue.
 * flushEvents later copies the queue on the injected executor, posts that copy as a JSON array to
 * the events URL, and trims the posted prefix only on a 2xx reply, so events from a failed post go
 * out again with the next flush. The queue and the discovery set each have their own lock, so
 * track calls on the caller's thread and the flush on the executor do not race.
 */
package is.leap.android.core.analytics;

import is.leap.android.LeapEventCallbacks;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.LeapLogger;
import is.leap.android.core.contextdetection.AnalyticsEventSink;
import is.leap.android.core.data.model.FlowSession;
import is.leap.android.core.networking.BaseNetworkTask;
import is.leap.android.core.networking.Http;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns each tracked call into one event: a map of its name and the values given. The event goes
 * to the app's LeapEventCallbacks and into a queue that flushEvents posts on the given executor.
 */
public class UsageTracker implements AnalyticsEventSink {

    /**
     * Where every flush runs; the removal in flushEvents depends on flushes running one after
     * another, as a single-thread executor does.
     */
    private final Executor executor;
    /**
     * Events in tracking order, oldest first: appended by track and trimmed from the head by a
     * successful flush. Guarded by synchronizing on the list itself.
     */
    private final List<Map<String, String>> queue = new ArrayList<>();
    /**
     * Instruction ids already tracked as visible, stored through String.valueOf, so a null id is
     * kept as "null" and deduplicated like any other.
     */
    private final Set<String> seenDiscoveryInstructions = new HashSet<>();

    public UsageTracker(Executor executor) {
        this.executor = executor;
    }

    /** The event's name, the session's values and the given key and value pairs; nulls left out. */
    private static Map<String, String> event(String name, FlowSession session, String locale, String... pairs) {
        Map<String, String> event = new HashMap<>();
        // Put first; no pair passed in this class uses the key eventName, so it is never
        // overwritten.
        event.put("eventName", name);
        if (session != null) {
            // Added whenever a session is given, as the String.valueOf text of its flowId.
            event.put("flowId", String.valueOf(session.flowId));
            // Session fields go after the caller's pairs; the loop below puts in order, so a
            // repeated key would take its later value.
            pairs = concat(pairs, "flowName", session.flowName, "flowSessionId", session.sessionId,
                    "flowType", session.type, "configSource", session.configSource);
        }
        // Locale is appended last; a null locale, as in trackAssistStopped, just leaves the locale
        // key out.
        pairs = concat(pairs, "locale", locale);
        // Keys sit at even indexes and values at odd ones; every caller passes an even count. For
        // example, ("status", s) plus ("locale", l) gives i = 0 and i = 2.
        for (int i = 0; i < pairs.length; i += 2) {
            // Null values are skipped rather than stored, so the posted JSON never has null
            // fields.
            if (pairs[i + 1] != null) {
                event.put(pairs[i], pairs[i + 1]);
            }
        }
        return event;
    }

    /**
     * Returns a new array holding first's elements and then second's, leaving both inputs
     * unchanged; [a, b] with c, d gives [a, b, c, d].
     */
    private static String[] concat(String[] first, String... second) {
        String[] all = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }

    /** Hands the event to the app's callback and queues it for the next flush. */
    private void track(Map<String, String> event) {
        // The lock is held only for the add, so the app's callback below runs without it.
        synchronized (queue) {
            queue.add(event);
        }
        LeapEventCallbacks callbacks = LeapCoreInternal.getEventCallbacks();
        if (callbacks != null) {
            // The app gets a copy, so changes it makes to the map never reach the queued event.
            callbacks.onEvent(new HashMap<>(event));
        }
    }

    /** In a sub-flow the first three are the parent flow's name, session id and source. */
    private void trackFlow(String name, String flowName, String sessionId, String configSource, FlowSession session, String locale,
                           String stepId, String flowUtteranceId, String... pairs) {
        // Parent fields and step ids follow the caller's pairs; any that are null are dropped by
        // event, so missing parent values just leave their keys out.
        track(event(name, session, locale, concat(pairs, "parentFlowName", flowName, "parentSessionId", sessionId,
                "parentConfigSource", configSource, "stepId", stepId, "flowUtteranceId", flowUtteranceId)));
    }

    @Override
    public void trackAssistInstructionVisible(FlowSession session, String locale, String triggerInfo, String instructionId) {
        track(event("assistInstructionVisible", session, locale, "triggerInfo", triggerInfo, "instructionId", instructionId));
    }

    @Override
    public void trackAssistAction(FlowSession session, String locale, String action, String value) {
        track(event("assistAction", session, locale, "action", action, "value", value));
    }

    /** Tracked and flushed at once, as the SDK's data is cleared right after. */
    @Override
    public void trackAssistStopped(FlowSession session, String apiKey, String clientId) {
        // With a null locale the event has no locale key. track queues synchronously, so the flush
        // below already finds this event in its copy of the queue.
        track(event("assistStopped", session, null));
        flushEvents(apiKey, clientId);
    }

    @Override
    public void trackFlowAction(String flowName, String sessionId, String configSource, FlowSession session, String contextInfo,
                                String stepInfo, String locale, String action, String value, String stepId, String flowUtteranceId) {
        trackFlow("flowAction", flowName, sessionId, configSource, session, locale, stepId, flowUtteranceId,
                "contextInfo", contextInfo, "stepInfo", stepInfo, "action", action, "value", value);
    }

    @Override
    public void trackFlowInstructionVisible(String flowName, String sessionId, String configSource, FlowSession session, String locale,
                                            String contextInfo, String stepInfo, String instructionId, String stepId, String flowUtteranceId) {
        trackFlow("flowInstructionVisible", flowName, sessionId, configSource, session, locale, stepId, flowUtteranceId,
                "contextInfo", contextInfo, "stepInfo", stepInfo, "instructionId", instructionId);
    }

    @Override
    public void trackFlowCompleted(String flowName, String sessionId, String configSource, FlowSession session, String locale,
                                   String stepId, String flowUtteranceId) {
        trackFlow("flowCompleted", flowName, sessionId, configSource, session, locale, stepId, flowUtteranceId);
    }

    @Override
    public void trackFlowStarted(FlowSession session, String locale) {
        track(event("flowStarted", session, locale));
    }

    @Override
    public void trackFlowStopped(FlowSession session, String locale, String contextInfo, String stepInfo) {
        track(event("flowStopped", session, locale, "contextInfo", contextInfo, "stepInfo", stepInfo));
    }

    @Override
    public void trackFlowSelectedFromMenu(FlowSession session, String locale, String flowName, String entryId) {
        track(event("flowSelectedFromMenu", session, locale, "selectedFlowName", flowName, "entryId", entryId));
    }

    @Override
    public void trackSubFlowStarted(FlowSession session, String locale, String parentFlowName, String parentSessionId) {
        track(event("subFlowStarted", session, locale, "parentFlowName", parentFlowName, "parentSessionId", parentSessionId));
    }

    @Override
    public void trackSubFlowSessionStarted(FlowSession session, String locale, String parentFlowName, String parentSessionId) {
        track(event("subFlowSessionStarted", session, locale, "parentFlowName", parentFlowName, "parentSessionId", parentSessionId));
    }

    /** Each discovery instruction is tracked as visible once, until resetDiscoveryState. */
    @Override
    public void trackDiscoveryInstructionVisible(FlowSession session, String locale, String instructionId) {
        synchronized (seenDiscoveryInstructions) {
            // add returns false for an id already present, and the repeat then returns untracked.
            // The lock is released before track, so this lock and the queue's are never held
            // together.
            if (!seenDiscoveryInstructions.add(String.valueOf(instructionId))) {
                return;
            }
        }
        track(event("discoveryInstructionVisible", session, locale, "instructionId", instructionId));
    }

    @Override
    public void trackDiscoveryFlowStarted(FlowSession session, String locale) {
        track(event("discoveryFlowStarted", session, locale));
    }

    @Override
    public void trackDiscoveryOptOut(FlowSession session, String locale) {
        track(event("discoveryOptOut", session, locale));
    }

    @Override
    public void resetDiscoveryState() {
        synchronized (seenDiscoveryInstructions) {
            seenDiscoveryInstructions.clear();
        }
    }

    @Override
    public void trackContextEvent(FlowSession session, String contextEvent, String apiKey, String clientId, String sessionId,
                                  String sdkVersion, String auiSdkVersion, String deviceInfo) {
        // The event carries its own clientId, which flushEvents keeps, because it only adds one
        // where absent.
        track(event("contextEvent", session, null, "contextEvent", contextEvent, "clientId", clientId, "sessionId", sessionId,
                "sdkVersion", sdkVersion, "auiSdkVersion", auiSdkVersion, "deviceInfo", deviceInfo));
    }

    @Override
    public void trackSessionEvent(FlowSession session, String locale, String status) {
        track(event("sessionEvent", session, locale, "status", status));
    }

    @Override
    public void trackDeepLinkStatus(String status) {
        // No session and no locale, so the event holds just eventName and, if non-null, status.
        track(event("deepLinkStatus", null, null, "status", status));
    }

    @Override
    public void trackDeepLink(String sessionId, String configurationId) {
        track(event("deepLink", null, null, "sessionId", sessionId, "configurationId", configurationId));
    }

    @Override
    public void trackLanguageSelected(FlowSession session, String code, String name) {
        // The selected language code fills the locale key.
        track(event("languageSelected", session, code, "languageName", name));
    }

    @Override
    public void trackLeapDisabled(FlowSession session, String locale) {
        track(event("leapDisabled", session, locale));
    }

    /**
     * Runs on the executor, one flush after another, so only a flush removes events and only from
     * the head of the queue: the ones it posted, once the server took them.
     */
    @Override
    public void flushEvents(final String apiKey, final String clientId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Copied under the lock, so tracking can go on during the network call; events
                // added after this copy wait for the next flush.
                final List<Map<String, String>> events;
                synchronized (queue) {
                    events = new ArrayList<>(queue);
                }
                // An empty queue sends no request.
                if (events.isEmpty()) {
                    return;
                }
                JSONArray body = new JSONArray();
                for (Map<String, String> event : events) {
                    // A per-post copy, so adding clientId here does not change the queued map,
                    // which stays as tracked if this post fails.
                    Map<String, String> posted = new HashMap<>(event);
                    if (clientId != null) {
                        posted.putIfAbsent("clientId", clientId);
                    }
                    body.put(new JSONObject(posted));
                }
                // true: an events request carries no config version
                new Http.Request("POST").url(BaseNetworkTask.getEventsUrl())
                        .header(BaseNetworkTask.getRequestHeaders(Collections.singletonMap(BaseNetworkTask.API_KEY_HEADER, apiKey), true))
                        .body(body)
                        .execute(SAME_THREAD, new Http.HttpCb() {
                            @Override
                            public void onResponse(Http.Request request, Http.Response response) {
                                // Integer division keeps the hundreds digit: 200 and 204 give 2
                                // and count as taken, while 304 gives 3 and 500 gives 5, and the
                                // queue stays as it was.
                                if (response.status / 100 != 2) {
                                    LeapLogger.warn("events not taken: " + response.status);
                                    return;
                                }
                                synchronized (queue) {
                                    // Removes exactly the copied count from the head. Example: 5
                                    // events copied and 2 more tracked during the post; on success
                                    // the first 5 go and the 2 newer ones stay for the next flush.
                                    queue.subList(0, events.size()).clear();
                                }
                            }

                            // A failed request removes nothing, so the same events are posted
                            // again, together with any newer ones, by the next flush.
                            @Override
                            public void onFailure(Http.Request request, Http.Response response, Exception error) {
                            }
                        });
            }
        });
    }

    /**
     * Runs each command at once, on the thread that calls execute; it is the executor passed to
     * Http.Request.execute in flushEvents.
     */
    private static final Executor SAME_THREAD = new Executor() {
        @Override
        public void execute(Runnable command) {
            command.run();
        }
    };
}
