/*
 * Decides, on the main thread, what Leap shows on the foreground activity. detect() hops to the
 * main thread, switches the watched activity and registers for its layouts. Each burst of later
 * layouts collapses into one posted pass that runs detectOn. detectOn maps contexts to anchor
 * views, builds a key for the winning flow step, assist or discovery, and compares it with the
 * last key shown, so a repeat only moves the pointer. Step completion from InstructionTracker
 * advances the flow session and posts a fresh pass, while resetContext, prepareForFlow and
 * stopDetection clear the shown key so the next pass reports again.
 */
package is.leap.android.core.contextdetection.detector;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

import is.leap.android.core.AppExecutors;
import is.leap.android.core.Constants;
import is.leap.android.core.analytics.events.ContextEventBus;
import is.leap.android.core.contextdetection.AssistActionTracker;
import is.leap.android.core.contextdetection.AssistTracker;
import is.leap.android.core.contextdetection.FlowSessionStore;
import is.leap.android.core.contextdetection.InstructionTracker;
import is.leap.android.core.contextdetection.LeapConfigReader;
import is.leap.android.core.contextdetection.webview.AnchorTouchHandler;
import is.leap.android.core.contract.UIContextContract;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.AssistInfo;
import is.leap.android.core.data.model.DiscoveryContext;
import is.leap.android.core.data.model.FlowDefinition;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LeapFlowDiscovery;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds the configured contexts that match the current activity and hands what to show to the
 * ContextListener: a running flow's current step, else an assist not yet completed, else a
 * discovery; nothing matching gives the not-detected context event. Once started on an activity it
 * detects again on each layout of its window (an anchor may appear later) until paused.
 */
public class ContextDetector implements ViewTreeObserver.OnGlobalLayoutListener, AnchorTouchHandler.AnchorListener {
    /**
     * Keys start with these type names; NOTHING is the key for a pass that matched nothing, so
     * repeated empty passes compare equal to shown and the not-detected event goes out only once
     * per change.
     */
    private static final String FLOW = Constants.AUIExperienceType.FLOW;
    private static final String ASSIST = Constants.AUIExperienceType.ASSIST;
    private static final String NOTHING = "none";

    private final AppExecutors executors;
    private final AssistTracker flowManager;
    private final FlowSessionStore flowSession;
    private final LeapConfigReader configReader;
    private final InstructionTracker instructionTracker;
    private final AssistActionTracker assistTracker;
    private final DetectorListener listener;
    private UIContextContract.ContextListener contextListener;

    /**
     * Weak so a finished activity is not kept reachable; it starts empty so the first detect
     * always counts as a change of activity.
     */
    private WeakReference<Activity> activityRef = new WeakReference<>(null);
    /**
     * True while registered as a layout listener on the current activity's decor view; it prevents
     * double registration and lets a late pass know it is stale.
     */
    private boolean watching;
    /**
     * Set only by disableTriggers and cleared only by resetContext; it blocks assists and
     * discoveries but never the current flow step.
     */
    private boolean triggersDisabled;
    // what was handed to the listener last, so a detection finding the same shows nothing new
    private String shown;
    /**
     * The instruction last handed to the listener, kept so a pass with the same key can re-point
     * it when its anchor view changes.
     */
    private Instruction instruction;
    /**
     * Source of what was shown last, reported with anchor clicks; null after a not-detected pass
     * or a reset.
     */
    private String source;

    /**
     * A pass runs after it was posted, so it re-checks that detection is still on, the activity
     * still alive and Leap still active.
     */
    private final Runnable pass = new Runnable() {
        @Override
        public void run() {
            Activity activity = activityRef.get();
            if (watching && activity != null && LeapCoreCache.isLeapActive) {
                detectOn(activity);
            }
        }
    };

    public ContextDetector(AppExecutors executors, AssistTracker flowManager, FlowSessionStore flowSession,
                           LeapConfigReader configReader, InstructionTracker instructionTracker,
                           AssistActionTracker assistTracker, DetectorListener listener) {
        this.executors = executors;
        this.flowManager = flowManager;
        this.flowSession = flowSession;
        this.configReader = configReader;
        this.instructionTracker = instructionTracker;
        this.assistTracker = assistTracker;
        this.listener = listener;
        // The tracker holds a single callback, so this replaces any earlier one; a completed
        // on-screen step then advances the flow through onStepComplete.
        instructionTracker.setOnStepComplete(new Runnable() {
            @Override
            public void run() {
                onStepComplete();
            }
        });
    }

    public void setContextListener(UIContextContract.ContextListener contextListener) {
        this.contextListener = contextListener;
    }

    public void detect(final Activity activity) {
        if (activity == null) {
            return;
        }
        // View tree access must happen on the main thread; an off-thread call reposts itself with
        // the same activity and returns at once.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            executors.mainThread().post(new Runnable() {
                @Override
                public void run() {
                    detect(activity);
                }
            });
            return;
        }
        // Without an active Leap or a listener there is nowhere to report, so nothing is
        // registered either.
        if (!LeapCoreCache.isLeapActive || contextListener == null) {
            return;
        }
        // pauseDetection still sees the old activity here and unregisters from its tree; it also
        // clears watching, so the block below registers on the new decor view.
        if (activity != activityRef.get()) {
            pauseDetection();
            activityRef = new WeakReference<>(activity);
        }
        if (!watching) {
            activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(this);
            watching = true;
        }
        // Detects now as well, since no layout may follow for an activity that is already laid
        // out.
        detectOn(activity);
    }

    public void startDetection(Activity activity, boolean reset) {
        // A reset forgets the shown key, so even the same match is reported again, and turns the
        // triggers back on.
        if (reset) {
            resetContext();
        }
        detect(activity);
    }

    @Override
    public void onGlobalLayout() {
        // Removing before posting keeps at most one pending pass, e.g. five layouts in one frame
        // cause one detection.
        executors.mainThread().removeCallbacks(pass);
        executors.mainThread().post(pass);
    }

    private void detectOn(Activity activity) {
        // before its window is attached, the first layout of the window detects
        if (!activity.getWindow().getDecorView().isAttachedToWindow()) {
            return;
        }
        // Rebuilt from scratch on each pass, so contexts that left the screen drop out.
        LeapCoreCache.activeContexts.clear();
        // the contexts on the activity, by id, with their anchors
        Map<String, View> anchors = new HashMap<>();
        // Once triggers are cleared, this yields only the running flow's contexts.
        for (DiscoveryContext context : configReader.getContexts()) {
            View anchor = anchorOf(activity, context);
            if (anchor != null) {
                LeapCoreCache.activeContexts.add(context);
                anchors.put(context.id, anchor);
            }
        }
        // Unless a branch below matches, from stays null and key stays NOTHING.
        String from = null;
        String key = NOTHING;
        String contextId = null;
        Instruction found = null;
        FlowDefinition assist = null;
        LeapFlowDiscovery discovery = null;
        FlowDefinition.Step step = flowSession.getStep();
        // A flow step wins only when its own context is on screen; otherwise the assist and
        // discovery branches are tried.
        if (step != null && anchors.containsKey(step.contextId)) {
            from = FLOW;
            // Utterance and step ids make each step a new key, e.g. step s2 of utterance u1 gives
            // FLOW followed by u1/s2, so moving to the next step always shows it.
            key = FLOW + flowSession.getUtteranceId() + "/" + flowSession.getStepId();
            contextId = step.contextId;
            found = step.instruction;
        } else if (!triggersDisabled && configReader.hasTriggers()
                && (assist = assistTracker.find(anchors.keySet())) != null) {
            from = ASSIST;
            key = ASSIST + assist.id;
            contextId = assist.contextIds.get(0);
            found = assist.steps.get(0).instruction;
        } else if (!triggersDisabled && configReader.offersDiscoveries(step != null)
                && (discovery = flowManager.find(anchors.keySet())) != null) {
            from = Constants.AUIExperienceType.DISCOVERY;
            key = from + discovery.id;
            contextId = discovery.contextId;
            found = discovery.instruction;
        }
        // The flag is consumed on the first pass that has a flow step, so the menu start event
        // fires once, whether its screen matched or not.
        if (LeapCoreCache.isFlowFromMenu && step != null) {
            LeapCoreCache.isFlowFromMenu = false;
            contextEvent(FLOW.equals(from) ? Constants.LeapContextEvent.ON_FLOW_MENU_START_SCREEN_DETECTED
                    : Constants.LeapContextEvent.ON_FLOW_MENU_START_SCREEN_NOT_DETECTED);
        }
        DiscoveryContext context = contextId == null ? null : LeapCoreCache.getDiscoveryContext(contextId);
        // Null when nothing matched, since a HashMap lookup with a null key finds no entry here.
        View anchor = anchors.get(contextId);
        // Same key as last time: only the anchor may differ, e.g. a view recreated by a layout, so
        // the pointer is moved and nothing else is sent again.
        if (key.equals(shown)) {
            if (instruction != null && hasAnchor(context) && anchor != instruction.getPointerView()) {
                instruction.setPointerView(anchor);
                contextListener.onAnchorViewChanged(anchor);
            }
            return;
        }
        // Recorded before any reporting, so from here on this key, NOTHING included, counts as
        // shown.
        shown = key;
        source = from;
        instruction = found;
        LeapCoreCache.currentContext = context;
        // The web touch listener belongs to what was shown before; it is set again below only for
        // a web context.
        AnchorTouchHandler.getInstance().clearListener();
        if (from == null) {
            contextEvent(Constants.LeapContextEvent.ON_LEAP_CONTEXT_NOT_DETECTED);
            return;
        }
        configReader.setContext(context);
        if (found != null && hasAnchor(context)) {
            found.setPointerView(anchor);
        }
        // For a web context anchorOf returned a WebView, so the cast holds; the JavaScript
        // interface is added each time such a context is newly shown.
        if (context.isWeb) {
            WebView webView = (WebView) anchor;
            webView.addJavascriptInterface(AnchorTouchHandler.getInstance(), "LeapAnchorTouchHandler");
            // Touches count as clicks only when the instruction's assist info marks the anchor
            // clickable.
            AnchorTouchHandler.getInstance().setListener(this, found != null && found.assistInfo != null && found.assistInfo.anchorClickable);
            contextListener.onWebViewDetected(webView);
        }
        // A discovery ends the pass here: neither tracker hears of it, and the listener gets the
        // discovery instead of an instruction.
        if (discovery != null) {
            discovery.setContext(context);
            flowManager.setFlowDiscovery(discovery);
            contextListener.onLeapFlowDiscovery(discovery);
            return;
        }
        // Otherwise from is FLOW, and the instruction tracker records the session's current step
        // and clears any earlier action.
        if (assist != null) {
            assistTracker.onShown(assist);
        } else {
            instructionTracker.onShown(flowSession.getStepId());
        }
        // Without assist info there is no URL; without an instruction the delay is -1.
        String url = found == null || found.assistInfo == null ? null : AssistInfo.getHtmlUrl(found.assistInfo.htmlUrl);
        long dismissDelay = found == null ? -1 : found.getAutoDismissDelay();
        contextListener.onInstruction(from, found, url, context.name, dismissDelay);
    }

    private static boolean hasAnchor(DiscoveryContext context) {
        // A context with neither flag nor anchor id matches its whole window and gets no pointer
        // view.
        return context != null && (context.isWeb || context.anchor != null);
    }

    /**
     * The view that shows the context in the activity: its anchor view, its WebView for a web
     * context, else the window's root; null when the context is not on the activity.
     */
    private static View anchorOf(Activity activity, DiscoveryContext context) {
        // Matched by the activity's fully qualified class name, as written in the config.
        if (!activity.getClass().getName().equals(context.activity)) {
            return null;
        }
        View root = activity.getWindow().getDecorView();
        if (context.isWeb) {
            // The first registered WebView that is still alive, shown and inside this activity's
            // window.
            for (WeakReference<WebView> reference : LeapCoreCache.webViews) {
                WebView webView = reference.get();
                if (webView != null && webView.isShown() && webView.getRootView() == root) return webView;
            }
            return null;
        }
        return context.anchor == null ? root : findView(root, context.anchor);
    }

    /**
     * The shown view whose id has the given resource name.
     */
    private static View findView(View view, String idName) {
        // A view that is not shown hides its whole subtree, so the search skips it.
        if (!view.isShown()) {
            return null;
        }
        if (view.getId() != View.NO_ID) {
            try {
                // Depth-first, parent before children; the first match wins.
                if (idName.equals(view.getResources().getResourceEntryName(view.getId()))) return view;
            } catch (Resources.NotFoundException ignored) {
                // an id made at runtime has no name
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findView(group.getChildAt(i), idName);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void contextEvent(String event) {
        // The same event goes to the UI listener and onto the context event bus.
        contextListener.onLeapContextEvent(event);
        ContextEventBus.post(event);
    }

    /**
     * A completed step moves the flow on; the last one completes it.
     */
    private void onStepComplete() {
        // A completion arriving after the flow ended is ignored.
        if (flowSession.getStep() == null) {
            return;
        }
        // next() returns false when there are no more steps, which completes the flow.
        if (!flowSession.next()) {
            listener.onFlowCompleted();
            return;
        }
        // Forces the next pass to report, and the post shows the next step without waiting for a
        // layout.
        shown = null;
        if (watching) {
            executors.mainThread().post(pass);
        }
    }

    /**
     * A touch on a web anchor that lets clicks through is a click on it.
     */
    @Override
    public void onAnchorTouch(int anchorIndex, final boolean clickable) {
        // Read now, because source may change before the posted runnable runs.
        final String from = source;
        executors.mainThread().post(new Runnable() {
            @Override
            public void run() {
                if (clickable && from != null) {
                    listener.onAnchorClick(from);
                }
            }
        });
    }

    /**
     * Forgets what was detected and shown, so the next detection shows it again, and turns the
     * triggers back on.
     */
    public void resetContext() {
        prepareForFlow();
        triggersDisabled = false;
    }

    public void pauseDetection() {
        // Drops a pending pass first, so no detection runs after pausing.
        executors.mainThread().removeCallbacks(pass);
        Activity activity = activityRef.get();
        if (watching && activity != null) {
            activity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
        watching = false;
    }

    public void stopDetection() {
        pauseDetection();
        // Forgetting the activity makes the next detect treat any activity as new.
        activityRef = new WeakReference<>(null);
        prepareForFlow();
    }

    /**
     * The UI hears it on the main thread: disable may come from any thread.
     */
    public void clearVisuals() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            executors.mainThread().post(new Runnable() {
                @Override
                public void run() {
                    clearVisuals();
                }
            });
            return;
        }
        prepareForFlow();
        if (contextListener != null) {
            contextListener.onLeapContextEvent(Constants.LeapContextEvent.RESET);
        }
    }

    public void disableTriggers() {
        triggersDisabled = true;
    }

    /**
     * Forgets what was detected and shown; the triggers stay as they are.
     */
    public void prepareForFlow() {
        // The shared current and active contexts are cleared too, so other readers see nothing
        // detected.
        AnchorTouchHandler.getInstance().clearListener();
        shown = null;
        source = null;
        instruction = null;
        LeapCoreCache.currentContext = null;
        LeapCoreCache.activeContexts.clear();
    }
}
