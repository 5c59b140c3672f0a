/*
 * Drives each assist type end to end through the public Leap API. show writes a one-assist config
 * under the type's name and starts a server for it, then initialises Leap, launches
 * ExampleActivity and calls Leap.start. It waits for a view tagged "leap_assist_<type>" and climbs
 * to the decor child that holds it. Tests then check that root's geometry against the anchor
 * button1 and DimensionConstants, check the page URL loaded into its ContentView, and drive
 * touches or clicks. After a dismissal they expect the root detached and an event in events whose
 * "action" or "status" matches. Since show can run twice in one test, every server it starts is
 * kept so tearDown can stop them all.
 */
package is.leap.android.aui;

import static is.leap.android.TestHost.await;
import static is.leap.android.TestHost.settle;
import static is.leap.android.TestHost.writeConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import is.leap.android.TestHost;
import is.leap.android.aui.assist.content.ContentView;
import is.leap.android.aui.config.DimensionConstants;
import is.leap.example.ExampleActivity;

import java.util.ArrayList;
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
import org.robolectric.Shadows;

import stubs.StandInServer;

/**
 * The BOTTOMUP, CAROUSEL/FULLSCREEN, BEACON, HIGHLIGHT_WITH_DESC and DELIGHT assists, from Leap.init
 * and Leap.start against the stand-in server, on the example's activity.
 */
@RunWith(RobolectricTestRunner.class)
public class AssistViewsTest {
    /**
     * A fresh folder for each test; the file writeConfig puts there under the assist type's name
     * is the config the server returns when Leap.start is called with that type as the key.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * A copy-on-write list, so await can stream over it while the event callback adds entries.
     */
    private final List<Map<String, String>> events = new CopyOnWriteArrayList<>();
    /**
     * A list rather than one field, because beaconRipplesAtItsAlignedPointAndReportsAnchorClick
     * and carouselOverlayTakesItsStyleFullscreenDoesNot call show twice and each call starts its
     * own server.
     */
    private final List<StandInServer> servers = new ArrayList<>();
    /**
     * The decor view of the activity launched by the latest show; a second show replaces it.
     */
    private ViewGroup decor;
    /**
     * button1 of that activity, the view the config's "home" context names as its anchor.
     */
    private View anchor;

    /**
     * Stops every server started in the test, including any from an earlier show in the same test.
     */
    @After
    public void tearDown() {
        for (StandInServer server : servers) server.stop();
    }

    /** Starts with one assist (its type and other assistInfo keys) on the example's screen; returns its root once shown. */
    private View show(String type, String assistInfo) throws Exception {
        String config = "{\"htmlBaseUrl\":\"http://content.invalid/\",\"iconSetting\":{\"leftAlign\":false},"
                + "\"contexts\":[{\"id\":\"home\",\"activity\":\"is.leap.example.ExampleActivity\",\"anchor\":\"button1\"}],"
                + "\"assists\":[{\"id\":1,\"contextId\":\"home\",\"instruction\":{\"assistInfo\":{\"type\":\"" + type
                + "\",\"htmlUrl\":\"a.html\"," + assistInfo + "}}}]}";
        writeConfig(folder, type, config);
        // startServer clears LeapCore's static instances before Leap.init runs, so a second show
        // in the same test starts a fresh core that reads the new server's port from the
        // meta-data.
        servers.add(TestHost.startServer(folder));
        Leap.init(RuntimeEnvironment.getApplication());
        Leap.setLeapEventCallbacks(events::add);
        // setup() creates, starts and resumes the activity, so it is on screen before Leap.start
        // is called.
        decor = (ViewGroup) Robolectric.buildActivity(ExampleActivity.class).setup().get().getWindow().getDecorView();
        anchor = decor.findViewById(android.R.id.button1);
        Leap.start(type);
        // await idles the main looper until the tagged view appears, failing after 10 s. settle
        // then advances the looper clock by one more second, so delayed tasks and layout have run
        // before any size or position is read.
        await(() -> decor.findViewWithTag("leap_assist_" + type) != null);
        settle();
        View view = decor.findViewWithTag("leap_assist_" + type);
        while (view.getParent() != decor) view = (View) view.getParent();
        assertEquals(View.VISIBLE, view.getVisibility());
        return view;
    }

    /**
     * Depth-first, pre-order search that returns the first view of the class: the view itself if
     * it matches, otherwise the first match among its children in order, or null. Putting the
     * instanceof check in the loop condition means a leaf view skips the loop.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * shadowOf treats ContentView as a WebView, whose Robolectric shadow keeps the last URL loaded
     * into it.
     */
    private static void assertLoaded(View root) {
        assertEquals("http://content.invalid/a.html", Shadows.shadowOf(find(root, ContentView.class)).getLastLoadedUrl());
    }

    /**
     * Settles first so the removal has run before the parent check; the event with the action may
     * come later, hence await.
     */
    private void assertRemovedAndReported(View root, String action) throws Exception {
        settle();
        assertNull(root.getParent());
        await(() -> events.stream().anyMatch(event -> action.equals(event.get("action"))));
    }

    /**
     * x and y are in the receiving view's own coordinates; down time and event time are both now,
     * and the meta state is 0.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * The anchor's top-left corner in window coordinates: x at index 0, y at index 1.
     */
    private int[] anchorAt() {
        int[] at = new int[2];
        anchor.getLocationInWindow(at);
        return at;
    }

    /**
     * The config asks for a maxHeight of 0.95, but the sheet (the ContentView's parent) is held to
     * 0.8 of SCREEN_HEIGHT; a screen height of 1000, for example, gives 800 rather than 950. Its
     * bottom edge meets the bottom of decor. The close cross is the root's third child.
     */
    @Test
    public void bottomUpCappedAtFourFifthsAndCrossRemovesIt() throws Exception {
        View root = show("BOTTOMUP", "\"layoutInfo\":{\"style\":{\"maxHeight\":0.95}}");
        View sheet = (View) find(root, ContentView.class).getParent();
        assertEquals((int) (DimensionConstants.SCREEN_HEIGHT * 0.8f), sheet.getHeight());
        assertEquals(decor.getHeight(), sheet.getBottom());
        assertLoaded(root);
        View cross = ((ViewGroup) root).getChildAt(2);
        assertEquals(View.VISIBLE, cross.getVisibility());
        cross.performClick();
        assertRemovedAndReported(root, "close");
    }

    /**
     * Leap.disable runs on a new thread. Any uncaught error is stored in thrown, and join makes
     * sure the call has finished before the check. The view's removal is then awaited, because it
     * happens on the main looper.
     */
    @Test
    public void disableFromAnotherThreadTakesTheAssistAway() throws Exception {
        View root = show("BOTTOMUP", "\"layoutInfo\":{}");
        Throwable[] thrown = new Throwable[1];
        Thread caller = new Thread(Leap::disable);
        caller.setUncaughtExceptionHandler((thread, error) -> thrown[0] = error);
        caller.start();
        caller.join();
        assertNull(thrown[0]);
        await(() -> root.getParent() == null);
    }

    /**
     * Both assists get the same style. The overlay carousel's card takes bgColor, as 0xFF123456
     * (fully opaque #123456), and radius 10 at index 0, the top-left corner's x radius. The
     * fullscreen card stays white with no corner radius and fills decor's height.
     */
    @Test
    public void carouselOverlayTakesItsStyleFullscreenDoesNot() throws Exception {
        String style = "\"layoutInfo\":{\"style\":{\"bgColor\":\"#123456\",\"cornerRadius\":10}},\"extraProps\":{\"carouselType\":\"";
        View overlay = show("CAROUSEL", style + "overlay\"}");
        GradientDrawable card = (GradientDrawable) ((View) find(overlay, ContentView.class).getParent()).getBackground();
        assertEquals(0xFF123456, card.getColor().getDefaultColor());
        assertEquals(10, card.getCornerRadii()[0], 0);
        assertLoaded(overlay);
        // A second show starts a new server, core and activity, so decor now belongs to the new
        // activity.
        View fullscreen = (View) find(show("FULLSCREEN", style + "fullscreen\"}"), ContentView.class).getParent();
        card = (GradientDrawable) fullscreen.getBackground();
        assertEquals(0xFFFFFFFF, card.getColor().getDefaultColor());
        assertEquals(0, card.getCornerRadii()[0], 0);
        assertEquals(decor.getHeight(), fullscreen.getHeight());
    }

    /**
     * beaconRippleSize "20" gives a ripple 20 wide. The container then starts half of that (10) to
     * the left of and above the anchor's top-left corner, and ends at the anchor's right edge. For
     * an anchor at (100, 200), the container's left is 90 and its top is 190. A touch at (10 +
     * w/2, 10 + h/2) in container coordinates is therefore the anchor's centre, which dismisses
     * the beacon with "anchor_click" because dismissAction.anchorClick is true.
     */
    @Test
    public void beaconRipplesAtItsAlignedPointAndReportsAnchorClick() throws Exception {
        View container = show("BEACON", "\"highlightClickable\":true,\"extraProps\":{\"beaconRippleSize\":\"20\"},"
                + "\"layoutInfo\":{\"alignment\":\"top_left\",\"dismissAction\":{\"anchorClick\":true}}");
        View ripple = decor.findViewWithTag("leap_assist_BEACON");
        int[] at = anchorAt();
        assertEquals(20, ripple.getWidth());
        assertEquals(Gravity.START | Gravity.TOP, ((FrameLayout.LayoutParams) ripple.getLayoutParams()).gravity);
        assertEquals(at[0] - 10, container.getLeft());
        assertEquals(at[1] - 10, container.getTop());
        assertEquals(at[0] + anchor.getWidth(), container.getRight());
        touch(container, MotionEvent.ACTION_DOWN, 10 + anchor.getWidth() / 2f, 10 + anchor.getHeight() / 2f);
        assertRemovedAndReported(container, "anchor_click");
        // one with no alignment shows too
        show("BEACON", "\"layoutInfo\":{}");
    }

    /**
     * The same anchor touch, but without dismissAction.anchorClick. requestLayout plus settle give
     * the SDK a layout pass and a second to react. The container must stay attached to decor, and
     * no event may carry status "complete".
     */
    @Test
    public void beaconStaysNotCompleteOnAnAnchorClickItsPolicyKeeps() throws Exception {
        View container = show("BEACON", "\"highlightClickable\":true,\"extraProps\":{\"beaconRippleSize\":\"20\"},"
                + "\"layoutInfo\":{\"alignment\":\"top_left\"}");
        touch(container, MotionEvent.ACTION_DOWN, 10 + anchor.getWidth() / 2f, 10 + anchor.getHeight() / 2f);
        anchor.requestLayout();
        settle();
        assertSame(decor, container.getParent());
        assertTrue(events.stream().noneMatch(event -> "complete".equals(event.get("status"))));
    }

    @Test
    public void autoDismissDelayTakesTheAssistAwayAndCompletesIt() throws Exception {
        // On the looper clock, show's settle brings the time to 1 s and the first settle here to 2
        // s, still under the 2500 ms delay, so the root is attached. The second settle reaches 3
        // s, past the delay, so the root is gone and a "complete" status event is expected.
        View root = show("BOTTOMUP", "\"autoDismissDelay\":2500,\"layoutInfo\":{}");
        settle();
        assertSame(decor, root.getParent());
        settle();
        assertNull(root.getParent());
        await(() -> events.stream().anyMatch(event -> "complete".equals(event.get("status"))));
    }

    @Test
    public void highlightIconSitsByItsAlignmentAndOutsideClickRemovesIt() throws Exception {
        // With alignment "bottom", the icon (the root's second child) uses BOTTOM|START gravity.
        // Its bottom margin is computed from the anchor's bottom: for an anchor at y 100 with
        // height 50, pageBottom = 100 + 50 + 12 + 120 = 282, and with a SCREEN_HEIGHT of 800 the
        // margin is 800 - 282 - 12 = 506. Because leftAlign is false, the left margin is decor's
        // width minus 16 minus 36. A click on the first child counts as an outside click.
        View root = show("HIGHLIGHT_WITH_DESC", "\"layoutInfo\":{\"alignment\":\"bottom\",\"dismissAction\":{\"outsideClick\":true}}");
        View icon = ((ViewGroup) root).getChildAt(1);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) icon.getLayoutParams();
        assertEquals(Gravity.BOTTOM | Gravity.START, params.gravity);
        int pageBottom = anchorAt()[1] + anchor.getHeight() + 12 + 120;
        assertEquals(DimensionConstants.SCREEN_HEIGHT - pageBottom - 12, params.bottomMargin);
        assertEquals(decor.getWidth() - 16 - 36, params.leftMargin);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertLoaded(root);
        ((ViewGroup) root).getChildAt(0).performClick();
        assertRemovedAndReported(root, "close");
    }

    @Test
    public void highlightOfItsAnchorGoesOnAnchorClick() throws Exception {
        // With highlightAnchor and highlightClickable, a down touch just inside the anchor's
        // top-left corner dismisses with "anchor_click", even though the config has no
        // dismissAction.
        View root = show("HIGHLIGHT_WITH_DESC", "\"highlightAnchor\":true,\"highlightClickable\":true,\"layoutInfo\":{}");
        int[] at = anchorAt();
        touch(root, MotionEvent.ACTION_DOWN, at[0] + 2, at[1] + 2);
        assertRemovedAndReported(root, "anchor_click");
    }

    @Test
    public void delightOverlayPassesTouchesToTheViewsBeneath() throws Exception {
        // The overlay is as wide as decor. A down/up pair sent to it at a point inside the anchor
        // must reach the anchor's click listener, and the overlay must stay attached.
        View root = show("DELIGHT", "\"layoutInfo\":{}");
        assertEquals(decor.getWidth(), root.getWidth());
        assertLoaded(root);
        boolean[] clicked = new boolean[1];
        anchor.setOnClickListener(v -> clicked[0] = true);
        int[] at = anchorAt();
        touch(root, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5);
        touch(root, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5);
        settle();
        assertTrue(clicked[0]);
        assertSame(decor, root.getParent());
    }

    /**
     * The element action callback is registered before show, and so before Leap.init. An "action"
     * message from the page must become an event with keys action and value. An "elementAction"
     * message must call the callback with its actionType and then its actionData, which is the
     * order elementActions records.
     */
    @Test
    public void contentActionAndElementActionReachTheirCallbacks() throws Exception {
        List<Object> elementActions = new CopyOnWriteArrayList<>();
        Leap.addLeapElementActionCallbacks((type, data) -> {
            elementActions.add(type);
            elementActions.add(data);
        });
        View root = show("BOTTOMUP", "\"layoutInfo\":{}");
        ContentView content = find(root, ContentView.class);
        content.postMessage("{\"type\":\"action\",\"event\":\"buy_clicked\",\"value\":\"7\"}");
        content.postMessage("{\"type\":\"elementAction\",\"actionType\":\"deeplink\",\"actionData\":\"app://buy\"}");
        settle();
        // Events can arrive after the settle, so they are awaited; the element actions are already
        // in place by then.
        await(() -> events.stream().anyMatch(event -> "buy_clicked".equals(event.get("action")) && "7".equals(event.get("value"))));
        assertEquals(List.of("deeplink", "app://buy"), elementActions);
    }
}
