/*
 * Runs the example app under Robolectric against a local server serving stubs/config, then waits
 * until the SDK has fetched its config and laid the BOTTOMUP assist over ExampleActivity. The
 * server is started once for the class and stopped after it. Its port is written into
 * ExampleApplication.baseUrl before Robolectric creates the application for the test.
 */
package is.leap.example;

import static org.junit.Assert.assertNotNull;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import is.leap.android.core.data.LeapCoreCache;

import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import stubs.StandInServer;

/**
 * Runs the example app under Robolectric against the stand-in server serving stubs/config:
 * ./build.sh -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleRun {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer(0, Paths.get("stubs/config"));
        // This must be set before the test runs, because ExampleApplication.onCreate copies
        // baseUrl into the meta-data that the SDK reads its backend from.
        ExampleApplication.baseUrl = "http://127.0.0.1:" + server.port();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void run() throws Exception {
        ViewGroup decor = (ViewGroup) Robolectric.buildActivity(ExampleActivity.class).setup().get().getWindow().getDecorView();
        // Polls for up to 10 seconds. Each pass drains the main looper so posted results get
        // handled, then sleeps 10 ms so background work can go on. The loop ends early once the
        // tagged view exists.
        long end = System.currentTimeMillis() + 10000;
        while (decor.findViewWithTag("leap_assist_BOTTOMUP") == null && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("[example] started with " + ExampleApplication.API_KEY + " from " + LeapCoreCache.baseUrl
                + ": " + LeapCoreCache.assists.size() + " assist(s), " + LeapCoreCache.discoveries.size()
                + " discovery(ies), " + LeapCoreCache.leapConfig.flows.size() + " flow(s)");
        // UiManager builds this tag from "leap_assist_" plus the assist type.
        View assist = decor.findViewWithTag("leap_assist_BOTTOMUP");
        assertNotNull(assist);
        System.out.println("[example] showing the BOTTOMUP assist over ExampleActivity, "
                + assist.getWidth() + "x" + assist.getHeight() + " px");
    }
}
