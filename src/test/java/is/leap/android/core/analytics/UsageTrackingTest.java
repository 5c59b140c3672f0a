/*
 * Checks that calls on the UIListener and the SDK's context detection become event maps for the
 * app's callback, and that pausing an activity posts those events to the server's /events
 * endpoint. setUp writes a config for key K into a temporary folder, starts a StandInServer on
 * that folder, then initialises and starts LeapCore, and only then does a test launch activities.
 * Events reach a synchronized list through the callback. The recorded listener calls give access
 * to the exact Instruction the SDK showed, so events can be matched against it.
 */
package is.leap.android.core.analytics;

import static is.leap.android.TestHost.await;
import static is.leap.android.TestHost.idle;
import static is.leap.android.TestHost.launch;
import static is.leap.android.TestHost.writeConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Pair;

import is.leap.android.TestHost;
import is.leap.android.core.LeapCore;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.contract.UIContextContract;
import is.leap.android.core.contextdetection.LeapDisableHandler;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.WebContentAction;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.StandInServer;

/**
 * UIListener calls and context events become events for the app's callback and, on pause, the
 * stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class UsageTrackingTest {
    /**
     * Prefix of the nested activities' binary names, so the config names Home and Step exactly as
     * the SDK sees their classes at runtime.
     */
    private static final String P = UsageTrackingTest.class.getName() + "$";
    /**
     * Written with single quotes for readability and turned into valid JSON by the replace. Home
     * carries assist 1 and the only step of flow 2. Step carries discovery 3, which points at flow
     * 2, so flow events there can report the flow name "Buy".
     */
    private static final String CONFIG = ("{'contexts':[{'id':'home','activity':'" + P + "Home'},{'id':'step','activity':'" + P + "Step'}],"
            + "'assists':[{'id':1,'name':'Hi','contextId':'home','instruction':{'assistInfo':{'type':'BOTTOMUP'}}}],"
            + "'flows':[{'id':2,'name':'Buy','steps':[{'contextId':'home','instruction':{'assistInfo':{'type':'BOTTOMUP'}}}]}],"
            + "'discoveries':[{'id':3,'name':'Help','contextId':'step','flowIds':[2],'instruction':{'assistInfo':{'type':'NOTIFICATION'}}}]}")
            .replace('\'', '"');

    /**
     * Empty on purpose: matching a context depends only on the activity's class name, and these
     * contexts name no anchor.
     */
    public static class Home extends Activity {
    }

    public static class Step extends Activity {
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInServer server;
    private UIContextContract.UIListener ui;
    /**
     * Names of the listener callbacks in the order they came; the entry in callArgs at the same
     * index holds that call's arguments.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private final List<Object[]> callArgs = Collections.synchronizedList(new ArrayList<Object[]>());
    /**
     * Synchronized because the test thread reads these lists while SDK callbacks add to them,
     * which setUp has to wait for.
     */
    private final List<Map<String, String>> events = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    @Before
    public void setUp() throws Exception {
        writeConfig(folder, "K", CONFIG);
        server = TestHost.startServer(folder);
        // Reset before init so every test starts from an SDK that is not yet active, whatever
        // earlier tests left in this static flag.
        LeapCoreCache.isLeapActive = false;
        LeapCore.init(RuntimeEnvironment.getApplication());
        // Registered before start so that the events from the first context detection are already
        // captured.
        LeapCoreInternal.setLeapEventCallbacks(events::add);
        ui = TestHost.record(calls, callArgs);
        LeapCore.start("K");
        // The config fetch completes asynchronously. After it, idling lets the work it queued run
        // before a test launches anything.
        await(() -> calls.contains("onConfigFetched"));
        idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Searches from the newest event backwards, so the latest match wins; a null action matches
     * any action. For example, after two assistAction events it returns the second. If nothing
     * matches, the error lists every event received.
     */
    private Map<String, String> event(String name, String action) {
        for (int i = events.size() - 1; i >= 0; i--) {
            Map<String, String> event = events.get(i);
            if (name.equals(event.get("eventName")) && (action == null || action.equals(event.get("action")))) return event;
        }
        throw new AssertionError("no " + name + " " + action + " in " + events);
    }

    /**
     * Wraps the fragment as {"assistInfo": fragment}, so instruction("{\"type\":\"BEACON\"}")
     * parses {"assistInfo":{"type":"BEACON"}}.
     */
    private static Instruction instruction(String assistInfo) throws Exception {
        return Instruction.fromJson(new JSONObject("{\"assistInfo\":" + assistInfo + "}"), null);
    }

    /** Waits for the flushes queued so far. */
    private static void awaitFlush() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The countdown is queued behind whatever the background executor already holds; if it has
        // not run within 20 seconds, the test fails.
        LeapCoreInternal.getAppExecutors().bgThread().execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    private JSONArray stored() throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + server.port() + "/events").openStream()) {
            // The "\\A" delimiter makes the whole response one token. The server joins every
            // stored batch into a single JSON array.
            return new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    @Test
    public void assistCallsReachTheAppCallbackWithTheirValues() throws Exception {
        // A plain Activity matches no context, so the first context event is a not-detected one.
        launch(Activity.class);
        assertEquals("onLeapContextNotDetected", event("contextEvent", null).get("contextEvent"));
        launch(Home.class);
        // Reuses the Instruction the SDK passed as argument 1 of its last onInstruction, so the
        // event's instructionId can be compared with its uniqueId.
        Instruction shown = (Instruction) callArgs.get(calls.lastIndexOf("onInstruction"))[1];
        ui.onInstructionVisible("assist", shown);
        assertEquals(shown.uniqueId, event("assistInstructionVisible", null).get("instructionId"));
        assertEquals("Hi", event("assistInstructionVisible", null).get("flowName"));
        ui.onActionTaken("assist", new Pair<>("cta", "buy"));
        assertEquals("buy", event("assistAction", "cta").get("value"));
        // Each of these four keys must add exactly one event, with action close.
        for (String key : new String[]{"crossClick", "outsideAnchorClick", "outsideClick", "swipeToDismiss"}) {
            int before = events.size();
            ui.onAssistActionTaken("assist", shown, key);
            assertEquals(key, before + 1, events.size());
            assertEquals("close", events.get(before).get("action"));
        }
        int before = events.size();
        // A beacon clicked on its anchor adds no event unless its layout lists anchorClick as a
        // dismiss action; highlightAnchor alone is not enough for a beacon.
        ui.onAssistActionTaken("assist", instruction("{\"type\":\"BEACON\"}"), "anchorClick");
        ui.onAssistActionTaken("assist", instruction("{\"type\":\"BEACON\",\"highlightAnchor\":true}"), "anchorClick");
        assertEquals("policy says no", before, events.size());
        // These two calls add one event each: the beacon now lists anchorClick as a dismiss
        // action, and a highlighted SPOT counts on its own.
        ui.onAssistActionTaken("assist", instruction("{\"type\":\"BEACON\",\"layoutInfo\":{\"dismissAction\":{\"anchorClick\":true}}}"), "anchorClick");
        ui.onAssistActionTaken("assist", instruction("{\"type\":\"SPOT\",\"highlightAnchor\":true}"), "anchorClick");
        assertEquals(before + 2, events.size());
        assertEquals("anchor_click", event("assistAction", null).get("action"));
        ui.onLanguageSelected("Hindi", "hin");
        assertEquals("hin", event("languageSelected", null).get("locale"));
        assertEquals("Hindi", event("languageSelected", null).get("languageName"));
    }

    @Test
    public void flowAndDiscoveryCallsReachTheAppCallbackWithTheirValues() throws Exception {
        // Step shows discovery 3, whose flowIds point to flow 2, so the events below can name
        // "Buy".
        launch(Step.class);
        ui.onAutoFlowStart();
        assertEquals("Buy", event("discoveryFlowStarted", null).get("flowName"));
        // Choosing flow 2 from the menu reports the discovery's own name "Help" and also starts a
        // sub-flow whose parent is "Buy".
        ui.onFlowSelectedFromMenu("2");
        assertEquals("2", event("flowSelectedFromMenu", null).get("entryId"));
        assertEquals("Help", event("flowSelectedFromMenu", null).get("selectedFlowName"));
        assertEquals("Buy", event("subFlowStarted", null).get("parentFlowName"));
        ui.onFlowStarted(2);
        assertEquals("2", event("flowStarted", null).get("flowId"));
        ui.onStopClicked();
        // Stop must be the newest event, not just one somewhere in the list.
        assertEquals("flowStopped", events.get(events.size() - 1).get("eventName"));
        ui.onEndFlowFromAUI("flow", new WebContentAction("done", "yes"));
        assertEquals("yes", event("flowAction", "done").get("value"));
        ui.onLeapDisabled(LeapDisableHandler.DISABLE_FLOW);
        assertEquals("2", event("leapDisabled", null).get("flowId"));
        ui.onDiscoveryOptOut();
        assertEquals("Buy", event("discoveryOptOut", null).get("flowName"));
    }

    @Test
    public void pauseFlushesToTheServerAndAFailedPostKeepsThem() throws Exception {
        ActivityController<Home> home = launch(Home.class);
        // Queues one event with action cta. Whether it is kept after a failed send decides the
        // counts below.
        ui.onActionTaken("assist", new Pair<>("cta", "buy"));
        String baseUrl = LeapCoreCache.baseUrl;
        // Points the events POST at a path the server does not handle, so the first flush fails.
        LeapCoreCache.baseUrl = baseUrl + "/missing";
        home.pause();
        awaitFlush();
        assertEquals(0, stored().length());
        LeapCoreCache.baseUrl = baseUrl;
        // Two more pause cycles with the right URL: the held events are sent, and a further flush
        // shows nothing is posted twice.
        home.resume().pause();
        awaitFlush();
        home.resume().pause();
        awaitFlush();
        JSONArray stored = stored();
        // Every event the app callback saw is stored exactly once. The single cta event below
        // shows the failed batch was kept and sent again only once.
        assertEquals(events.size(), stored.length());
        int cta = 0;
        for (int i = 0; i < stored.length(); i++) {
            if ("cta".equals(stored.getJSONObject(i).optString("action"))) cta++;
        }
        assertEquals(1, cta);
    }
}
