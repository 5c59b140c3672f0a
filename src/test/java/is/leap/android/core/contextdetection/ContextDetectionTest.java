/*
 * Drives the SDK's context detection with Robolectric activities and checks which UIListener
 * callbacks it makes: assists at their anchors, flow steps in order, discoveries, previews, holds
 * on detection and web anchors. A StandInServer serves the same config for key K and for
 * deployment dep from a temporary folder. Each test calls start, optionally with ProjectProps,
 * waits for the config, then launches activities. The recorded listener puts each callback's name
 * in calls and its arguments in callArgs at the same index, and the helpers read both lists by
 * that index.
 */
package is.leap.android.core.contextdetection;

import static is.leap.android.TestHost.await;
import static is.leap.android.TestHost.idle;
import static is.leap.android.TestHost.launch;
import static is.leap.android.TestHost.writeConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.util.Pair;
import android.widget.Button;
import android.widget.FrameLayout;
import android.webkit.WebView;

import is.leap.android.TestHost;
import is.leap.android.core.Constants;
import is.leap.android.core.LeapCore;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.contextdetection.webview.AnchorTouchHandler;
import is.leap.android.core.contract.UIContextContract;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.data.model.ProjectProps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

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
 * Detection through the lifecycle and the UIListener, with config from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ContextDetectionTest {
    private static final String P = ContextDetectionTest.class.getName() + "$";
    /**
     * Home is anchored to view id button1, which Home creates. The late context for Other is
     * anchored to button2, which exists only once a test adds it. The web context is a web anchor,
     * "buy". Flow 2 runs a TOOLTIP on Home and then a BOTTOMUP on Step, and discovery 3 on Step
     * offers flow 2.
     */
    private static final String CONFIG = ("{'contexts':[{'id':'home','name':'Home','activity':'" + P + "Home','anchor':'button1'},"
            + "{'id':'step','activity':'" + P + "Step'},{'id':'late','activity':'" + P + "Other','anchor':'button2'},"
            + "{'id':'web','activity':'" + P + "Web','anchor':'buy','isWeb':true}],"
            + "'assists':[{'id':1,'contextId':'home','instruction':{'assistInfo':{'type':'BEACON'}}},"
            + "{'id':4,'contextId':'web','instruction':{'assistInfo':{'type':'TOOLTIP','highlightClickable':true}}},"
            + "{'id':5,'contextId':'late','instruction':{'assistInfo':{'type':'LABEL'}}}],"
            + "'flows':[{'id':2,'name':'Buy','steps':[{'contextId':'home','instruction':{'assistInfo':{'type':'TOOLTIP'}}},"
            + "{'contextId':'step','instruction':{'assistInfo':{'type':'BOTTOMUP'}}}]}],"
            + "'discoveries':[{'id':3,'name':'Help','contextId':'step','flowIds':[2],'instruction':{'assistInfo':{'type':'NOTIFICATION'}}}]}")
            .replace('\'', '"');

    /**
     * The content is a single Button with id button1, the anchor the home context names and the
     * view assertSame expects as pointer.
     */
    public static class Home extends Activity {
        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            Button button = new Button(this);
            button.setId(android.R.id.button1);
            setContentView(button);
        }
    }

    public static class Step extends Activity {
    }

    /**
     * Has no content, so the late context's anchor button2 is missing until a test adds it.
     */
    public static class Other extends Activity {
    }

    /**
     * Holds a WebView, so the web context can only be found once that view is enabled for web
     * detection.
     */
    public static class Web extends Activity {
        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            setContentView(new WebView(this));
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInServer server;
    private UIContextContract.UIListener ui;
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private final List<Object[]> callArgs = Collections.synchronizedList(new ArrayList<Object[]>());

    @Before
    public void setUp() throws Exception {
        writeConfig(folder, "K", CONFIG);
        // Served when the config request names deployment dep, as ProjectProps("dep#3", ...) does.
        // It holds the same config as K.
        writeConfig(folder, "K.dep", CONFIG);
        server = TestHost.startServer(folder);
        LeapCoreCache.isLeapActive = false;
        LeapCore.init(RuntimeEnvironment.getApplication());
        ui = TestHost.record(calls, callArgs);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * A null project is a plain start. As in setUp elsewhere, idling after the fetch lets queued
     * detection work finish.
     */
    private void start(ProjectProps project) throws Exception {
        LeapCore.start("K", null, project);
        await(() -> calls.contains("onConfigFetched"));
        idle();
    }

    private int count(String call) {
        return Collections.frequency(calls, call);
    }

    /**
     * Arguments of the newest call with that name. If the call never happened, lastIndexOf gives
     * -1 and get throws.
     */
    private Object[] last(String call) {
        return callArgs.get(calls.lastIndexOf(call));
    }

    /**
     * First argument of every onLeapContextEvent, in the order they arrived.
     */
    private List<Object> contextEvents() {
        List<Object> events = new ArrayList<>();
        for (int i = 0; i < calls.size(); i++) {
            if (calls.get(i).equals("onLeapContextEvent")) events.add(callArgs.get(i)[0]);
        }
        return events;
    }

    private String lastType() {
        // Argument 1 of onInstruction is the Instruction shown; this reads its assist type.
        return ((Instruction) last("onInstruction")[1]).assistInfo.type;
    }

    @Test
    public void resumeShowsTheAssistAtItsAnchorUntilCompleted() throws Exception {
        start(null);
        ActivityController<Home> controller = launch(Home.class);
        Home home = controller.get();
        Object[] args = last("onInstruction");
        assertFalse(contextEvents().contains(Constants.LeapContextEvent.ON_LEAP_CONTEXT_NOT_DETECTED));
        assertEquals("assist", args[0]);
        assertEquals("BEACON", lastType());
        assertSame(home.findViewById(android.R.id.button1), ((Instruction) args[1]).getPointerView());
        // Argument 3 carries the context's name from the config.
        assertEquals("Home", args[3]);
        // the beacon names no page, so none is loaded
        assertNull(args[2]);
        // Once completed, the assist is not shown again: the pause and resume below still leave a
        // single onInstruction.
        ui.onInstructionComplete("assist", (Instruction) args[1]);
        controller.pause().resume();
        idle();
        assertEquals(1, count("onInstruction"));
    }

    @Test
    public void unmatchedActivityIsNotDetectedAndPauseStopsDetection() throws Exception {
        start(null);
        ActivityController<Other> other = launch(Other.class);
        assertEquals(Constants.LeapContextEvent.ON_LEAP_CONTEXT_NOT_DETECTED, last("onLeapContextEvent")[0]);
        assertEquals(0, count("onInstruction"));
        // Paused before the anchor exists: adding button2 while paused must not lead to detection.
        other.pause();
        Button button = new Button(other.get());
        button.setId(android.R.id.button2);
        // Replaces the content so the button goes into the activity's content frame, where
        // detection looks for the anchor.
        other.get().setContentView(new FrameLayout(other.get()));
        ((FrameLayout) other.get().findViewById(android.R.id.content)).addView(button);
        idle();
        assertEquals(0, count("onInstruction"));
        // Detection runs again on resume, now finds button2, and shows assist 5 pointing at that
        // same button.
        other.resume();
        idle();
        assertEquals("LABEL", lastType());
        assertSame(button, ((Instruction) last("onInstruction")[1]).getPointerView());
    }

    @Test
    public void startedFlowShowsItsStepsInOrderThenCompletes() throws Exception {
        start(null);
        // The flow is started before Home opens, so Home shows the flow's TOOLTIP step instead of
        // assist 1's BEACON.
        ui.onFlowStarted(2);
        ActivityController<Home> home = launch(Home.class);
        assertEquals("flow", last("onInstruction")[0]);
        assertEquals("TOOLTIP", lastType());
        // the step acted on completes when its screen is left
        ui.onActionTaken("flow", new Pair<>("click", null));
        home.pause();
        launch(Step.class);
        assertEquals("flow", last("onInstruction")[0]);
        assertEquals("BOTTOMUP", lastType());
        ui.onInstructionComplete("flow", (Instruction) last("onInstruction")[1]);
        // Completing the last step ends the flow with a SUCCESS context event.
        assertTrue(contextEvents().contains(Constants.LeapContextEvent.SUCCESS));
        home.resume();
        idle();
        // With the flow over, Home falls back to its assist.
        assertEquals("assist", last("onInstruction")[0]);
    }

    @Test
    public void discoveryArrivesUntilOptedOut() throws Exception {
        start(null);
        // Opening Step offers discovery 3; the pause leaves the screen before the opt-out.
        launch(Step.class).pause();
        assertEquals(3, ((LeapFlowDiscovery) last("onLeapFlowDiscovery")[0]).id);
        ui.onDiscoveryOptOut();
        launch(Step.class);
        // After opting out, the second Step launch offers nothing, and with no assist on Step the
        // context counts as not detected.
        assertEquals(1, count("onLeapFlowDiscovery"));
        assertEquals(Constants.LeapContextEvent.ON_LEAP_CONTEXT_NOT_DETECTED, last("onLeapContextEvent")[0]);
    }

    @Test
    public void disableLeavesTheFlowRunningAndStopEndsIt() throws Exception {
        start(null);
        ActivityController<Step> step = launch(Step.class);
        ui.onFlowSelectedFromMenu("2");
        // DISABLE_FLOW does not end the selected flow: Home still shows a flow step.
        ui.onLeapDisabled(LeapDisableHandler.DISABLE_FLOW);
        step.pause();
        ActivityController<Home> home = launch(Home.class);
        assertEquals("flow", last("onInstruction")[0]);
        ui.onStopClicked();
        // Stop ends the flow with a RESET event, and Home then shows its assist again.
        assertEquals(Constants.LeapContextEvent.RESET, last("onLeapContextEvent")[0]);
        home.pause().resume();
        idle();
        assertEquals("assist", last("onInstruction")[0]);
        launch(Step.class);
        // The discovery offered on the first Step launch is not offered on this one.
        assertEquals(1, count("onLeapFlowDiscovery"));
    }

    @Test
    public void previewOfTheAssistOnScreenReplacesItAtOnce() throws Exception {
        start(null);
        launch(Home.class);
        // The preview is an array holding one config in which assist 1 is now a SPOT. The assist
        // already on screen is shown again as SPOT without relaunching Home.
        ui.onPreviewConfigReceived(new JSONArray().put(new JSONObject(CONFIG)
                .put("assists", new JSONArray().put(new JSONObject("{\"id\":1,\"contextId\":\"home\",\"instruction\":{\"assistInfo\":{\"type\":\"SPOT\"}}}")))));
        idle();
        assertEquals("SPOT", lastType());
    }

    @Test
    public void disableAssistantVisibleHoldsDetectionUntilHidden() throws Exception {
        start(null);
        Home home = launch(Home.class).get();
        // While this flag is true, the layout request below does not lead to a second
        // onInstruction; clearing it lets detection run and show the assist again.
        ui.onAction("disableAssistantVisible", true);
        home.findViewById(android.R.id.button1).requestLayout();
        idle();
        assertEquals(1, count("onInstruction"));
        ui.onAction("disableAssistantVisible", false);
        idle();
        assertEquals(2, count("onInstruction"));
    }

    @Test
    public void flowProjectAutoStartsItsSubFlowAndMenuStartShowsIt() throws Exception {
        // With this project, discovery 3 is auto-started as soon as the config is fetched, before
        // any activity opens.
        start(new ProjectProps("dep#3", false, false));
        assertEquals(3, ((LeapFlowDiscovery) last("onSubFlowAutoStart")[0]).id);
        launch(Home.class);
        ui.onFlowSelectedFromMenu("2");
        idle();
        assertEquals("flow", last("onInstruction")[0]);
        // A flow chosen from the menu on a screen it covers is reported with its own context
        // event.
        assertEquals(Constants.LeapContextEvent.ON_FLOW_MENU_START_SCREEN_DETECTED, last("onLeapContextEvent")[0]);
    }

    @Test
    public void webAnchorTouchReachesItsListener() throws Exception {
        start(null);
        Web web = launch(Web.class).get();
        WebView webView = (WebView) ((FrameLayout) web.findViewById(android.R.id.content)).getChildAt(0);
        List<Map<String, String>> events = Collections.synchronizedList(new ArrayList<Map<String, String>>());
        // Registered only here, after start, so the list holds only events caused by the web
        // anchor.
        LeapCoreInternal.setLeapEventCallbacks(events::add);
        LeapCore.enableWeb(webView);
        idle();
        assertSame(webView, last("onWebViewDetected")[0]);
        // The TOOLTIP points at the WebView itself, since the anchor lives inside the page.
        assertSame(webView, ((Instruction) last("onInstruction")[1]).getPointerView());
        // Touching anchor 0 must reach the listener and produce an anchor_click event.
        AnchorTouchHandler.getInstance().onAnchorTouched(0);
        idle();
        assertEquals("anchor_click", events.get(events.size() - 1).get("action"));
    }
}
