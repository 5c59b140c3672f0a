/*
 * Shows one assist per test under the fixed key "K", then has its page post a "resize" message
 * through ContentView, so the assist sizes itself from the width and height the page reports.
 * Tests check where the root sits relative to decor, the anchor or the screen edge, then dismiss
 * it by swipe or outside touch and expect it detached plus a "close" event. Only the latest server
 * is held. slideInCappedAtItsEdgeSwipedTowardsIt stops the first one itself before its second
 * show, and tearDown stops the last.
 */
package is.leap.android.aui.dismiss;

import static is.leap.android.TestHost.await;
import static is.leap.android.TestHost.settle;
import static is.leap.android.TestHost.writeConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import is.leap.android.TestHost;
import is.leap.android.aui.Leap;
import is.leap.android.aui.R;
import is.leap.android.aui.assist.content.ContentView;
import is.leap.android.aui.config.DimensionConstants;
import is.leap.example.ExampleActivity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInServer;

/**
 * The NOTIFICATION, LABEL and SLIDE_IN assists, from Leap.init and Leap.start against the stand-in
 * server, on the example's activity; their pages report their size through the page bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class DismissViewsTest {
    /**
     * Holds K.json; a second show overwrites that file with the new config.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final List<Map<String, String>> events = new CopyOnWriteArrayList<>();
    /**
     * A single field: a second show replaces it without stopping the server it held.
     */
    private StandInServer server;
    private ViewGroup decor;

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts with one assist of the type on the example's screen; returns its root once shown. */
    private View show(String type, String layoutInfo) throws Exception {
        // Unlike AssistViewsTest, layoutInfo is spliced in as a whole JSON object, braces
        // included, so callers pass "{}" or "{\"alignment\":...}".
        String config = "{\"contexts\":[{\"id\":\"home\",\"activity\":\"is.leap.example.ExampleActivity\",\"anchor\":\"button1\"}],"
                + "\"assists\":[{\"id\":1,\"contextId\":\"home\",\"instruction\":{\"assistInfo\":{\"type\":\"" + type
                + "\",\"htmlUrl\":\"a.html\",\"layoutInfo\":" + layoutInfo + "}}}],\"iconSetting\":{\"bgColor\":\"#3366FF\"}}";
        writeConfig(folder, "K", config);
        server = TestHost.startServer(folder);
        Leap.init(RuntimeEnvironment.getApplication());
        Leap.setLeapEventCallbacks(events::add);
        decor = (ViewGroup) Robolectric.buildActivity(ExampleActivity.class).setup().get().getWindow().getDecorView();
        Leap.start("K");
        // No settle here: the assist's size depends on the resize message, and page() settles
        // after sending it.
        await(() -> decor.findViewWithTag("leap_assist_" + type) != null);
        View view = decor.findViewWithTag("leap_assist_" + type);
        while (view.getParent() != decor) view = (View) view.getParent();
        return view;
    }

    /**
     * Depth-first search returning the first ContentView at or below the view, or null if there is
     * none.
     */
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
        // page(root, 300, 80), for example, posts {"type":"resize","width":300,"height":80}. The
        // settle gives the main looper a second to apply the new size.
        content(root).postMessage("{\"type\":\"resize\",\"width\":" + width + ",\"height\":" + height + "}");
        settle();
    }

    private static void touch(View view, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * One down at (20, 20), a single move and an up at the offset point, then a settle so any
     * snap-back or exit has finished before the caller checks.
     */
    private static void swipe(View view, int dx, int dy) {
        touch(view, MotionEvent.ACTION_DOWN, 20, 20);
        touch(view, MotionEvent.ACTION_MOVE, 20 + dx, 20 + dy);
        touch(view, MotionEvent.ACTION_UP, 20 + dx, 20 + dy);
        settle();
    }

    /**
     * Does not settle itself; each caller settles first, through swipe or explicitly.
     */
    private void assertDismissed(View root) throws Exception {
        assertNull(root.getParent());
        await(() -> events.stream().anyMatch(event -> "close".equals(event.get("action"))));
    }

    /**
     * The notification is bottom-aligned and flush with decor's bottom. Its controls, the second
     * child of the wrapper, sit above the page at the page height plus 12 (80 + 12 = 92). A 12 px
     * downward swipe springs back to translationY 0 and keeps it attached; a 200 px swipe
     * dismisses it.
     */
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

    /**
     * With a 100×40 page and "bottom_center", the card's centre is the anchor's bottom-centre
     * point: left + 50 equals the anchor's centre x, and top + 20 equals the anchor's bottom. A
     * scale of 1 after the settle means the scale-in has finished. A down touch in decor's
     * bottom-right corner, outside the card, dismisses it through outsideClick.
     */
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

    /**
     * A page 1000 wide is capped at 0.8 of SCREEN_WIDTH, and the view sits at SCREEN_WIDTH minus
     * that width plus 8. A screen width of 480, for example, gives a width of 384 and an x of 104.
     * A 200 px swipe to the right, towards the edge, dismisses it.
     */
    @Test
    public void slideInCappedAtItsEdgeSwipedTowardsIt() throws Exception {
        View root = show("SLIDE_IN", "{\"alignment\":\"right\"}");
        page(root, 1000, 60);
        int width = (int) (DimensionConstants.SCREEN_WIDTH * 0.8);
        assertEquals(width, root.getWidth());
        assertEquals(DimensionConstants.SCREEN_WIDTH - width + 8, root.getX(), 0);
        swipe(root, 200, 0);
        assertDismissed(root);
        // with no alignment it comes in on the right
        server.stop();
        root = show("SLIDE_IN", "{}");
        page(root, 1000, 60);
        assertEquals(DimensionConstants.SCREEN_WIDTH - width + 8, root.getX(), 0);
    }
}
