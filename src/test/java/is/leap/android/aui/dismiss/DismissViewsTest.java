package is.leap.android.aui.dismiss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import is.leap.android.aui.Leap;
import is.leap.android.aui.R;
import is.leap.android.aui.assist.content.ContentView;
import is.leap.android.aui.config.DimensionConstants;
import is.leap.android.core.LeapCore;
import is.leap.android.core.LeapCoreInternal;
import is.leap.example.ExampleActivity;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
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
 * The NOTIFICATION, LABEL and SLIDE_IN assists, from Leap.init and Leap.start against the stand-in
 * server, on the example's activity; their pages report their size through the page bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class DismissViewsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final List<Map<String, String>> events = new CopyOnWriteArrayList<>();
    private StandInServer server;
    private ViewGroup decor;

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts with one assist of the type on the example's screen; returns its root once shown. */
    private View show(String type, String layoutInfo) throws Exception {
        for (Field field : new Field[]{LeapCore.class.getDeclaredField("internalInstance"),
                LeapCoreInternal.class.getDeclaredField("instance"), LeapCoreInternal.class.getDeclaredField("sharedPref")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        String config = "{\"contexts\":[{\"id\":\"home\",\"activity\":\"is.leap.example.ExampleActivity\",\"anchor\":\"button1\"}],"
                + "\"assists\":[{\"id\":1,\"contextId\":\"home\",\"instruction\":{\"assistInfo\":{\"type\":\"" + type
                + "\",\"htmlUrl\":\"a.html\",\"layoutInfo\":" + layoutInfo + "}}}],\"iconSetting\":{\"bgColor\":\"#3366FF\"}}";
        Files.write(folder.getRoot().toPath().resolve("K.json"), config.getBytes(StandardCharsets.UTF_8));
        server = new StandInServer(0, folder.getRoot().toPath());
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("is.leap.android.BASE_URL", "http://127.0.0.1:" + server.port());
        app.getApplicationInfo().metaData = metaData;
        Leap.init(app);
        Leap.setLeapEventCallbacks(events::add);
        decor = (ViewGroup) Robolectric.buildActivity(ExampleActivity.class).setup().get().getWindow().getDecorView();
        Leap.start("K");
        await(() -> decor.findViewWithTag("leap_assist_" + type) != null);
        View view = decor.findViewWithTag("leap_assist_" + type);
        while (view.getParent() != decor) view = (View) view.getParent();
        return view;
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static void settle() {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static ContentView content(View view) {
        if (view instanceof ContentView) return (ContentView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ContentView found = content(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The page gives its size in dp, as its script does. */
    private static void page(View root, int width, int height) {
        content(root).postMessage("{\"type\":\"resize\",\"width\":" + width + ",\"height\":" + height + "}");
        settle();
    }

    private static void touch(View view, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void swipe(View view, int dx, int dy) {
        touch(view, MotionEvent.ACTION_DOWN, 20, 20);
        touch(view, MotionEvent.ACTION_MOVE, 20 + dx, 20 + dy);
        touch(view, MotionEvent.ACTION_UP, 20 + dx, 20 + dy);
        settle();
    }

    private void assertDismissed(View root) throws Exception {
        assertNull(root.getParent());
        await(() -> events.stream().anyMatch(event -> "close".equals(event.get("action"))));
    }

    @Test
    public void notificationAtItsEdgeWithControlsSwipedAway() throws Exception {
        View root = show("NOTIFICATION", "{\"alignment\":\"bottom\"}");
        page(root, 300, 80);
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) root.getLayoutParams()).gravity);
        assertEquals(decor.getHeight(), root.getBottom());
        View controls = ((ViewGroup) root.findViewById(R.id.layout_notification_wrapper)).getChildAt(1);
        assertEquals(View.VISIBLE, controls.getVisibility());
        assertEquals(80 + 12, ((FrameLayout.LayoutParams) controls.getLayoutParams()).bottomMargin);
        swipe(root, 0, 12);
        assertSame(decor, root.getParent());
        assertEquals(0, root.getTranslationY(), 0);
        swipe(root, 0, 200);
        assertDismissed(root);
    }

    @Test
    public void labelCentredOnItsAnchorPointScaledInAndClickedOutside() throws Exception {
        View card = show("LABEL", "{\"alignment\":\"bottom_center\",\"dismissAction\":{\"outsideClick\":true}}");
        page(card, 100, 40);
        View anchor = decor.findViewById(android.R.id.button1);
        int[] at = new int[2];
        anchor.getLocationInWindow(at);
        assertEquals(at[0] + anchor.getWidth() / 2, card.getLeft() + 50);
        assertEquals(at[1] + anchor.getHeight(), card.getTop() + 20);
        assertEquals(1, card.getScaleX(), 0);
        touch(decor, MotionEvent.ACTION_DOWN, decor.getWidth() - 1, decor.getHeight() - 1);
        settle();
        assertDismissed(card);
    }

    @Test
    public void slideInCappedAtItsEdgeSwipedTowardsIt() throws Exception {
        View root = show("SLIDE_IN", "{\"alignment\":\"right\"}");
        page(root, 1000, 60);
        int width = (int) (DimensionConstants.SCREEN_WIDTH * 0.8);
        assertEquals(width, root.getWidth());
        assertEquals(DimensionConstants.SCREEN_WIDTH - width + 8, root.getX(), 0);
        swipe(root, 200, 0);
        assertDismissed(root);
    }
}
