/*
 * Exercises the React Native bridge module as its package creates it: starting with user
 * properties, flushing properties, starting and embedding projects, setting the web view scale,
 * disabling the SDK, and emitting events back to JS. A dynamic proxy for RCTDeviceEventEmitter
 * records the arguments of every emit. A BridgeReactContext subclass returns that proxy to the
 * module. The StandInServer keeps each config request body, so tests can read which properties the
 * SDK sent. The Robolectric shadow on Arguments lets the module build maps without React Native's
 * native library.
 */
package is.leap.rnandroid.aui;

import static is.leap.android.TestHost.await;
import static is.leap.android.TestHost.writeConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import is.leap.android.TestHost;
import is.leap.android.aui.Leap;
import is.leap.android.aui.UiManager;
import is.leap.android.core.data.LeapCoreCache;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubs.StandInServer;

/**
 * The module as React Native creates it through the package, with a stand-in for the JS side and
 * the stand-in server behind the SDK.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LeapReactNativeModuleTest.JavaOnlyArguments.class)
public class LeapReactNativeModuleTest {
    /** WritableNativeMap needs RN's native library; JS receives the same entries in a JavaOnlyMap. */
    @Implements(Arguments.class)
    public static class JavaOnlyArguments {
        @Implementation
        protected static WritableMap createMap() {
            return new JavaOnlyMap();
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Copy-on-write because emits may be added while a test streams over the list inside await.
     */
    private final List<Object[]> emitted = new CopyOnWriteArrayList<>();
    private StandInServer server;
    private LeapReactNativeModule module;

    @Before
    public void setUp() throws Exception {
        writeConfig(folder, "K", "{}");
        // Configs for key K alone and for K with deployment d1, the deployment that
        // startProject("d1#5") asks for.
        writeConfig(folder, "K.d1", "{}");
        server = TestHost.startServer(folder);
        // Set true first so the disable tests can see it become false.
        LeapCoreCache.isLeapEnabled = true;
        Application app = RuntimeEnvironment.getApplication();
        Leap.init(app);
        // Every call on the proxy adds its arguments, so for an emit, args[0] is the event name
        // and args[1] the map.
        final Object emitter = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter.class},
                (proxy, method, args) -> emitted.add(args));
        BridgeReactContext context = new BridgeReactContext(app) {
            @Override
            public <T extends JavaScriptModule> T getJSModule(Class<T> moduleInterface) {
                // Returns the emitter for any requested module. Asking for anything other than
                // RCTDeviceEventEmitter would fail in cast.
                return moduleInterface.cast(emitter);
            }
        };
        // The package's first native module is the one under test. The package creates no view
        // managers.
        module = (LeapReactNativeModule) new LeapReactNativePackage().createNativeModules(context).get(0);
        assertTrue(new LeapReactNativePackage().createViewManagers(context).isEmpty());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * count is 1-based: lastConfigRequest(2) waits for a second request and parses its body.
     */
    private JSONObject lastConfigRequest(int count) throws Exception {
        await(() -> server.configRequests.size() >= count);
        return new JSONObject(server.configRequests.get(count - 1));
    }

    @Test
    public void startWithPropertiesKeepsNumbersStringsAndDatesOnly() throws Exception {
        JavaOnlyMap properties = JavaOnlyMap.of("age", 41.9, "joined", "Date:2024-05-01T10:20:30.000Z",
                "plan", "gold", "vip", true, "tags", JavaOnlyArray.of("a"), "home", JavaOnlyMap.of("city", "Pune"));
        // Numbers lose their fraction, so 41.9 becomes 41. A string with the Date: prefix becomes
        // epoch milliseconds, and other strings are kept. The boolean, array and map are all
        // dropped, as the assertions check.
        module.startWithProperties("K", properties);
        JSONObject body = lastConfigRequest(1);
        assertEquals(41, body.getLong("age"));
        assertEquals(1714558830000L, body.getLong("joined"));
        assertEquals("gold", body.getString("plan"));
        assertFalse(body.has("vip") || body.has("tags") || body.has("home"));
        assertEquals("K", LeapCoreCache.apiKey);

        // Same conversions on flush: -2.5 becomes -2, dropping the fraction toward zero. The flush
        // is asynchronous, hence the await on the last key.
        module.flushProperties(JavaOnlyMap.of("score", -2.5, "tier", "Date:2024-05-02T00:00:00.000Z"));
        await(() -> LeapCoreCache.customUsrLongProperties.containsKey("tier"));
        assertEquals(-2L, (long) LeapCoreCache.customUsrLongProperties.get("score"));
        assertEquals(1714608000000L, (long) LeapCoreCache.customUsrLongProperties.get("tier"));
        module.start("K");
        // The flushed score travels in the body of the next config request.
        assertEquals(-2, lastConfigRequest(2).getLong("score"));
    }

    @Test
    public void startWithoutPropertiesIsPlainStart() throws Exception {
        // A null map still sends a config request and sets the API key.
        module.startWithProperties("K", null);
        lastConfigRequest(1);
        assertEquals("K", LeapCoreCache.apiKey);
    }

    @Test
    public void projectsScaleAndDisableReachTheSdk() throws Exception {
        module.start("K");
        lastConfigRequest(1);
        // "d1#5" sets session project 5 and caches d1, as the await checks.
        LeapReactNativeModule.startProject("d1#5", true);
        await(() -> "5".equals(LeapCoreCache.sessionProjectId) && LeapCoreCache.cachedProjectIds.contains("d1"));
        LeapReactNativeModule.embedProject("d1#6");
        await(() -> "6".equals(LeapCoreCache.sessionProjectId));
        LeapReactNativeModule.updateWebViewScale(1.5f);
        // The scale is applied on the main looper, so it is idled before the value is read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1.5f, LeapCoreCache.webViewScale, 0);
        LeapReactNativeModule.disable();
        // Checked without waiting, so disable updates this flag before it returns.
        assertFalse(LeapCoreCache.isLeapEnabled);
    }

    @Test
    public void eventsAndElementActionsAreEmittedToJs() throws Exception {
        module.start("K");
        lastConfigRequest(1);
        LeapReactNativeModule.disable();
        // Disabling emits an assistStopped event on the LeapCallbacks channel.
        await(() -> emitted.stream().anyMatch(args -> "LeapCallbacks".equals(args[0])
                && "assistStopped".equals(((ReadableMap) args[1]).getString("eventName"))));
        UiManager.getInstance().onContentMessage(new JSONObject("{\"type\":\"elementAction\",\"actionType\":\"open\",\"actionData\":\"cart\"}"));
        // Read at once after the message, so the element action must be emitted on this thread, on
        // its own channel with both fields.
        Object[] action = emitted.get(emitted.size() - 1);
        assertEquals("LeapElementActionCallbacks", action[0]);
        assertEquals("open", ((ReadableMap) action[1]).getString("actionType"));
        assertEquals("cart", ((ReadableMap) action[1]).getString("actionData"));
    }
}
