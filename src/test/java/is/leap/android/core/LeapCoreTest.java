/*
 * Exercises LeapCore directly, without the aui layer. setUp writes CONFIG under key "K", starts
 * the server, calls LeapCore.init and installs a recording ContextListener, so calls and callArgs
 * log each listener call in order. Most tests start through startAndAwait, which waits until
 * onConfigFetched has been called once more. They then read the results from LeapSharedPref,
 * LeapCoreCache and server.configRequests, the request bodies the server received. Several tests
 * also write LeapCoreCache's static fields directly to set up a case.
 */
package is.leap.android.core;

import static is.leap.android.TestHost.await;
import static is.leap.android.TestHost.writeConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;

import is.leap.android.LeapSharedPref;
import is.leap.android.TestHost;
import is.leap.android.core.contract.UIContextContract;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.ConfigGroup;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.data.model.ProjectProps;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import stubs.StandInServer;

/**
 * The core's start and config jobs through LeapCore, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class LeapCoreTest {
    /**
     * One context for android.app.Activity, one BOTTOMUP assist, and one language whose code "eng"
     * also keys the sounds map; startSavesAndAppliesTheConfig expects that code as audioLocale.
     */
    private static final String CONFIG = "{\"contexts\":[{\"id\":\"home\",\"activity\":\"android.app.Activity\"}],"
            + "\"assists\":[{\"id\":1,\"contextId\":\"home\",\"instruction\":{\"assistInfo\":{\"type\":\"BOTTOMUP\"}}}],"
            + "\"languages\":[{\"name\":\"English\",\"code\":\"eng\"}],\"sounds\":{\"eng\":[{\"name\":\"s\",\"url\":\"u\"}]}}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInServer server;
    private Application app;
    /**
     * Synchronized, because count iterates them under their lock while the listener may still be
     * adding. Entries with the same index in calls and callArgs belong to the same call, so an
     * index found in calls selects its arguments in callArgs.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private final List<Object[]> callArgs = Collections.synchronizedList(new ArrayList<Object[]>());

    /**
     * The order matters: startServer clears the singletons and sets BASE_URL in the meta-data,
     * LeapCore.init then reads it (initTracksActivitiesAndSetsUpPrefsAndCache checks baseUrl), and
     * only after that is the listener handed to the core.
     */
    @Before
    public void setUp() throws Exception {
        writeConfig(folder, "K", CONFIG);
        server = TestHost.startServer(folder);
        app = RuntimeEnvironment.getApplication();
        LeapCore.init(app);
        TestHost.record(calls, callArgs);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Holds the list's lock while Collections.frequency iterates, as a synchronized list needs for
     * any iteration.
     */
    private int count(String call) {
        synchronized (calls) {
            return Collections.frequency(calls, call);
        }
    }

    /** Starts and waits for the config to be applied and handed to the UI listener. */
    private void startAndAwait(Runnable start) throws Exception {
        // The count is taken before start runs, so a fetch from an earlier start cannot satisfy
        // the wait.
        int before = count("onConfigFetched");
        start.run();
        await(() -> count("onConfigFetched") > before);
    }

    /**
     * The body of the most recent config request, which tests search for attribute JSON.
     */
    private String lastRequest() {
        return server.configRequests.get(server.configRequests.size() - 1);
    }

    /**
     * init alone, with no start: a resumed activity becomes the current one, and the base URL
     * comes from the meta-data that startServer set.
     */
    @Test
    public void initTracksActivitiesAndSetsUpPrefsAndCache() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertSame(activity, LeapCoreInternal.getCurrentActivity());
        assertNotNull(LeapCoreInternal.getSharedPref());
        assertEquals("http://127.0.0.1:" + server.port(), LeapCoreCache.baseUrl);
        assertTrue(LeapCoreCache.isLeapEnabled);
    }

    /**
     * The arguments at index 0 and 2 of the last onConfigFetched call must be the very objects
     * held in LeapCoreCache.soundsMap and languageSettings.
     */
    @Test
    public void startSavesAndAppliesTheConfig() throws Exception {
        startAndAwait(() -> LeapCore.start("K"));
        assertEquals("K", LeapSharedPref.getInstance().getLeapApiKey());
        assertNotNull(LeapSharedPref.getInstance().getLeapConfiguration());
        assertTrue(LeapCoreCache.isLeapActive);
        assertEquals(1, LeapCoreCache.assists.size());
        assertEquals("BOTTOMUP", LeapCoreCache.assists.get(0).steps.get(0).instruction.assistInfo.type);
        Object[] args = callArgs.get(calls.lastIndexOf("onConfigFetched"));
        assertSame(LeapCoreCache.soundsMap, args[0]);
        assertSame(LeapCoreCache.languageSettings, args[2]);
        assertEquals("eng", LeapCoreCache.audioLocale);
    }

    /**
     * The stored config has an extra assist, id 2, so two assists in the cache means the stored
     * config was applied rather than the server's. In the first round the server's config is the
     * one it sent before, in the second the file is "broken", and in the third the host cannot be
     * reached. applyConfig with an empty ConfigGroup clears the cache before each round, so each
     * round must apply a config again. Requests: the first start plus the first two rounds make 3;
     * the third round never reaches the server.
     */
    @Test
    public void notModifiedServerErrorAndUnknownHostUseTheStoredConfig() throws Exception {
        startAndAwait(() -> LeapCore.start("K"));
        // a stored config that differs from the server's shows which one is applied
        String stored = CONFIG.replace("\"assists\":[", "\"assists\":[{\"id\":2,\"contextId\":\"home\",\"instruction\":{}},");
        LeapSharedPref.getInstance().saveLeapConfiguration(stored);
        for (int i = 0; i < 3; i++) {
            if (i == 1) writeConfig(folder, "K", "broken");
            if (i == 2) LeapCoreCache.baseUrl = "http://no-such-host.invalid";
            LeapCoreCache.applyConfig(new ConfigGroup());
            startAndAwait(() -> LeapCore.start("K"));
            assertEquals(2, LeapCoreCache.assists.size());
        }
        assertEquals(3, server.configRequests.size());
    }

    /**
     * The server has no config for "nobody", so the stored config is cleared. It has none for
     * deployment "gone" either, so the project config stored under that name is cleared too.
     */
    @Test
    public void unknownKeyAndUnknownDeploymentClearTheStoredConfig() throws Exception {
        startAndAwait(() -> LeapCore.start("K"));
        LeapCore.start("nobody");
        await(() -> LeapSharedPref.getInstance().getLeapConfiguration() == null);

        LeapSharedPref.getInstance().saveLeapProjectConfiguration("gone", CONFIG);
        LeapCore.start("K", null, new ProjectProps("gone", false, false));
        await(() -> LeapSharedPref.getInstance().getLeapProjectConfiguration("gone") == null);
    }

    /**
     * K.d1 and K.d2 are what the server answers for deployments d1 and d2. "d1#7" gives
     * getProjectId("d1") == 7; the attributes appear in the request JSON, and d1's config is
     * stored per project while the plain stored config stays null. Discovery 7 is handed to
     * onSubFlowAutoStart with its context "7". With the second flag true, "d2#9" instead gives
     * assist group 9 and project id -1.
     */
    @Test
    public void startWithAttributesAndProjects() throws Exception {
        writeConfig(folder, "K.d1", "{\"contexts\":[{\"id\":\"7\",\"activity\":\"a.B\"}],"
                + "\"discoveries\":[{\"id\":7,\"name\":\"Tour\",\"contextId\":\"7\",\"flowIds\":[]}]}");
        writeConfig(folder, "K.d2", CONFIG);
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("plan", "gold");
        attributes.put("age", 30);
        startAndAwait(() -> LeapCore.start("K", attributes, new ProjectProps("d1#7", false, false)));
        assertTrue(lastRequest().contains("\"plan\":\"gold\"") && lastRequest().contains("\"age\":30"));
        assertNotNull(LeapSharedPref.getInstance().getLeapProjectConfiguration("d1"));
        assertNull(LeapSharedPref.getInstance().getLeapConfiguration());
        assertEquals(7, LeapCoreCache.getProjectId("d1"));
        LeapFlowDiscovery autoStarted = (LeapFlowDiscovery) callArgs.get(calls.indexOf("onSubFlowAutoStart"))[0];
        assertEquals("Tour", autoStarted.getName());
        assertEquals("7", autoStarted.getContext().id);

        startAndAwait(() -> LeapCore.start("K", null, new ProjectProps("d2#9", true, false)));
        assertEquals(9, LeapCoreCache.getAssistGroupId("d2"));
        assertEquals(-1, LeapCoreCache.getProjectId("d2"));

        // a project started in another session starts again only when reset
        LeapCoreCache.sessionId = "a later session";
        int fetched = count("onConfigFetched");
        // With the last flag false this start adds no fetch; with it true the next start fetches,
        // so the count rises by exactly one.
        LeapCore.start("K", null, new ProjectProps("d1#7", false, false));
        startAndAwait(() -> LeapCore.start("K", null, new ProjectProps("d1#7", false, true)));
        assertEquals(fetched + 1, count("onConfigFetched"));
    }

    /**
     * The listener passed here records only the thread of each call. isLeapActive is reset so that
     * it turning true marks the new config as applied, and every call must then have come on the
     * main looper's thread.
     */
    @Test
    public void theFetchedConfigReachesTheUiOnTheMainThread() throws Exception {
        List<Thread> threads = new CopyOnWriteArrayList<>();
        LeapCoreInternal.Injector.getUIListener((UIContextContract.ContextListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{UIContextContract.ContextListener.class}, (proxy, method, args) -> {
                    threads.add(Thread.currentThread());
                    return method.getReturnType() == boolean.class ? false : null;
                }));
        LeapCoreCache.isLeapActive = false;
        LeapCore.start("K");
        await(() -> LeapCoreCache.isLeapActive);
        assertEquals(Collections.singleton(Looper.getMainLooper().getThread()), new HashSet<>(threads));
    }

    /**
     * flushData with a map triggers another config request, carrying the map in its body, and
     * another onConfigFetched.
     */
    @Test
    public void flushDataSendsTheAttributesWithTheConfigRequest() throws Exception {
        startAndAwait(() -> LeapCore.start("K"));
        startAndAwait(() -> LeapCore.flushData(Collections.singletonMap("tier", "pro")));
        assertTrue(lastRequest().contains("\"tier\":\"pro\""));
    }

    /**
     * After disable, the flags and assists are cleared, and resuming a new activity must not call
     * onActivityResume.
     */
    @Test
    public void disableStopsLeap() throws Exception {
        startAndAwait(() -> LeapCore.start("K"));
        LeapCore.disable();
        assertFalse(LeapCoreCache.isLeapEnabled);
        assertFalse(LeapCoreCache.isLeapActive);
        assertTrue(LeapCoreCache.assists.isEmpty());
        Robolectric.buildActivity(Activity.class).setup();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, count("onActivityResume"));
    }

    /**
     * Registering the same WebView twice keeps one entry, whose get() returns that WebView.
     */
    @Test
    public void enableWebRegistersTheWebViewOnce() {
        WebView webView = new WebView(Robolectric.buildActivity(Activity.class).setup().get());
        LeapCore.enableWeb(webView);
        LeapCore.enableWeb(webView);
        assertEquals(1, LeapCoreCache.webViews.size());
        assertSame(webView, LeapCoreCache.webViews.get(0).get());
    }

    /**
     * Idling runs any posted update; the scale of 0 is dropped and 2 is kept.
     */
    @Test
    public void updateWebViewScaleIgnoresZero() {
        LeapCore.updateWebViewScale(2f);
        LeapCore.updateWebViewScale(0f);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2f, LeapCoreCache.webViewScale, 0f);
    }

    /**
     * After logout, a start without attributes must send a request with no "plan" in it.
     */
    @Test
    public void logoutClearsTheUserAttributes() throws Exception {
        startAndAwait(() -> LeapCore.start("K", Collections.singletonMap("plan", "gold"), null));
        LeapCore.logout();
        startAndAwait(() -> LeapCore.start("K"));
        assertFalse(lastRequest().contains("plan"));
    }
}
