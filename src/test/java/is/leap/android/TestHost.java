package is.leap.android;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import is.leap.android.core.LeapCore;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.contract.UIContextContract;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import stubs.StandInServer;

/** Setup and waits shared by the tests that run the SDK against the stand-in server. */
public final class TestHost {
    /** Drops LeapCore's process-wide instance, serves the folder's configs and points the app's BASE_URL there. */
    public static StandInServer startServer(TemporaryFolder folder) throws Exception {
        for (Field field : new Field[]{LeapCore.class.getDeclaredField("internalInstance"),
                LeapCoreInternal.class.getDeclaredField("instance"), LeapCoreInternal.class.getDeclaredField("sharedPref")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        StandInServer server = new StandInServer(0, folder.getRoot().toPath());
        Bundle metaData = new Bundle();
        metaData.putString("is.leap.android.BASE_URL", "http://127.0.0.1:" + server.port());
        RuntimeEnvironment.getApplication().getApplicationInfo().metaData = metaData;
        return server;
    }

    /** Writes the config the stand-in answers for name (an API key, or key.deployment). */
    public static void writeConfig(TemporaryFolder folder, String name, String json) throws Exception {
        Files.write(folder.getRoot().toPath().resolve(name + ".json"), json.getBytes(StandardCharsets.UTF_8));
    }

    /** Hands the core a ContextListener that records each call's name and arguments; returns the core's UIListener. */
    public static UIContextContract.UIListener record(List<String> calls, List<Object[]> callArgs) {
        return LeapCoreInternal.Injector.getUIListener((UIContextContract.ContextListener) Proxy.newProxyInstance(
                TestHost.class.getClassLoader(), new Class<?>[]{UIContextContract.ContextListener.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    callArgs.add(args);
                    return method.getReturnType() == boolean.class ? false : null;
                }));
    }

    /** Idles the main looper until the condition holds (failing after 10 s), then once more. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper's tasks for the next 100 ms. */
    public static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper's tasks for the next second. */
    public static void settle() {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Creates, starts and resumes an activity of the type, then idles. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        idle();
        return controller;
    }
}
