/*
 * Shows the core's instructions as assist views laid over the current activity's decor view, and
 * reports the user's handling of them back to the core. onInstruction gets the activity from the
 * core, removes any assist, builds a view for the assist type, registers itself as the view's
 * event, action and state listener, and shows it. After that, user events, page messages, the hide
 * timer and context events either dismiss the view, reporting completion, or clear it silently.
 * Only one assist exists at a time; it is held in assist together with its instruction and the
 * experience type it came from.
 */
package is.leap.android.aui;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import is.leap.android.aui.config.DimensionConstants;
import is.leap.android.aui.engine.assist.listeners.AnimationEndListener;
import is.leap.android.aui.engine.assist.listeners.AssistEventListener;
import is.leap.android.aui.engine.assist.views.AnchorAssistView;
import is.leap.android.aui.engine.assist.views.BeaconAssistView;
import is.leap.android.aui.engine.assist.views.BottomUpAssistView;
import is.leap.android.aui.engine.assist.views.CarouselAssistView;
import is.leap.android.aui.engine.assist.views.ContentAssistView;
import is.leap.android.aui.engine.assist.views.HighlightSlideView;
import is.leap.android.aui.engine.assist.views.InAppNotificationView;
import is.leap.android.aui.engine.assist.views.InAppToastView;
import is.leap.android.aui.engine.assist.views.OverlayAssistView;
import is.leap.android.aui.engine.assist.views.SlideInDismissView;
import is.leap.android.aui.engine.listeners.AssistActionListener;
import is.leap.android.aui.engine.listeners.AssistStateListener;
import is.leap.android.core.Constants;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.LeapElementActionCallbacks;
import is.leap.android.core.analytics.AnchorPolicy;
import is.leap.android.core.contract.UIContextContract;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.AssistInfo;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.data.model.LeapLanguage;
import is.leap.android.core.data.model.SoundInfo;
import is.leap.android.core.data.model.WebContentAction;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * The AUI's side of the core: shows each instruction as an assist view over the current activity,
 * one at a time, and reports what the user does with it through the UIListener.
 * <p>
 * A content page posts {"type":"action","event":e,"value":v} to report an action (with
 * "endFlow":true it ends the flow, with "dismiss":true the assist goes), and
 * {"type":"elementAction","actionType":t,"actionData":d} for the app's element action callbacks.
 */
public class UiManager implements UIContextContract.ContextListener, AssistEventListener, AssistActionListener, AssistStateListener {
    /**
     * Created lazily by getInstance and shared by Leap and the core for the life of the process.
     */
    private static UiManager instance;
    /**
     * Copy-on-write, so a callback may add or remove callbacks while onContentMessage is iterating
     * over the list.
     */
    private final List<LeapElementActionCallbacks> elementActionCallbacks = new CopyOnWriteArrayList<>();
    private UIContextContract.UIListener uiListener;
    /**
     * Non-null while an assist is current. It is cleared before the hide animation runs, so late
     * events find no assist.
     */
    private AnchorAssistView assist;
    private Instruction instruction;
    /**
     * Experience type of the current instruction, such as DISCOVERY or FLOW. clear does not reset
     * it, so readers check assist first.
     */
    private String from;

    public static synchronized UiManager getInstance() {
        // Synchronized so that two threads asking at the same time cannot make two instances.
        if (instance == null) instance = new UiManager();
        return instance;
    }

    void setUIListener(UIContextContract.UIListener uiListener) {
        this.uiListener = uiListener;
    }

    void addElementActionCallbacks(LeapElementActionCallbacks callbacks) {
        elementActionCallbacks.add(callbacks);
    }

    void removeElementActionCallbacks(LeapElementActionCallbacks callbacks) {
        elementActionCallbacks.remove(callbacks);
    }

    /**
     * Inflated in the current activity (the app without one) as a child of a frame, so the root
     * keeps its layout params, unattached.
     */
    public View inflate(int layoutId) {
        Context context = LeapCoreInternal.getCurrentActivity();
        if (context == null) context = LeapCoreInternal.getApp();
        return LayoutInflater.from(context).inflate(layoutId, new FrameLayout(context), false);
    }

    /**
     * Null for a type without a view.
     */
    private AnchorAssistView create(Activity activity, String type, View anchor) {
        // The tag lets the view be found in the hierarchy. For example, type "BOTTOMUP" gives
        // "leap_assist_BOTTOMUP", which ExampleRun waits for.
        String tag = "leap_assist_" + type;
        switch (type) {
            // BOTTOMUP, CAROUSEL and FULLSCREEN views are built without the anchor; the other
            // types take it.
            case "BOTTOMUP":
                return new BottomUpAssistView(activity, tag);
            case "CAROUSEL":
            case "FULLSCREEN":
                return new CarouselAssistView(activity, tag);
            case "BEACON":
                return new BeaconAssistView(activity, anchor, tag);
            case "HIGHLIGHT_WITH_DESC":
                return new HighlightSlideView(activity, anchor, tag);
            case "DELIGHT":
                return new OverlayAssistView(activity, anchor, tag);
            case "NOTIFICATION":
                return new InAppNotificationView(activity, anchor, tag);
            case "LABEL":
                return new InAppToastView(activity, anchor, tag);
            case "SLIDE_IN":
                return new SlideInDismissView(activity, anchor, tag);
            default:
                return null;
        }
    }

    @Override
    public void onInstruction(String from, Instruction instruction, String url, String screenName, long dismissDelayInMs) {
        Activity activity = LeapCoreInternal.getCurrentActivity();
        AssistInfo info = instruction == null ? null : instruction.assistInfo;
        // Without an activity or assist info the call is dropped, and any current assist stays.
        if (activity == null || info == null) return;
        // The old assist is removed before the type is checked. An unknown type therefore leaves
        // nothing showing and reports nothing as visible.
        clear();
        // The screen size is refreshed from this activity before the view is built.
        DimensionConstants.update(activity);
        AnchorAssistView view = create(activity, info.type, instruction.getPointerView());
        if (view == null) return;
        // The fields are set before the view is shown, so events fired during show already find
        // the current instruction.
        assist = view;
        this.instruction = instruction;
        this.from = from;
        ((ViewGroup) activity.getWindow().getDecorView()).addView(view.getContentView());
        view.setIconSetting(LeapCoreCache.iconSetting);
        view.setExecutors(LeapCoreInternal.getAppExecutors());
        view.setEventListener(this);
        view.setActionListener(this);
        view.setStateListener(this);
        view.setClickable(info.anchorClickable);
        view.setAssistInfo(info);
        view.placeAtAnchor();
        view.show();
        view.showAnimated(null);
        // A negative delay means the assist stays until an event takes it away; discoveries pass
        // -1.
        if (dismissDelayInMs >= 0) {
            view.hideAfter(dismissDelayInMs, new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            });
        }
        // Only content views load a page: the info's htmlUrl, after it has been run through
        // AssistInfo.getHtmlUrl.
        if (view instanceof ContentAssistView) {
            ((ContentAssistView) view).loadContent(AssistInfo.getHtmlUrl(info.htmlUrl));
        }
        // Reported last, once the view is on screen and fully set up.
        if (uiListener != null) uiListener.onInstructionVisible(from, instruction);
    }

    /**
     * Takes the assist away at once, reporting nothing.
     */
    private void clear() {
        // The view is detached at once, with no animation and no completion report.
        if (assist != null) assist.onDetach();
        assist = null;
        instruction = null;
    }

    /**
     * The assist hides (then goes) and its instruction is complete.
     */
    private void dismiss() {
        // The fields are cleared before the animation starts, so an event or page action arriving
        // while it plays finds no assist and is ignored. The view is detached only when the
        // animation ends. An assist must be current; the callers check this.
        final AnchorAssistView view = assist;
        Instruction done = instruction;
        assist = null;
        instruction = null;
        view.cancelPendingHide();
        view.hideAnimated(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                view.onDetach();
            }
        });
        // Uses the captured instruction, because the field is already null by this point.
        if (uiListener != null) uiListener.onInstructionComplete(from, done);
    }

    /**
     * All but an anchor click the core's AnchorPolicy keeps dismiss the assist. Each is reported,
     * but a kept one only for a flow's step, which it leaves acted on; an assist stays not complete.
     */
    @Override
    public void onEvent(String event) {
        if (assist == null) return;
        AssistInfo info = instruction.assistInfo;
        // For example, "anchorClick" on an assist the policy keeps gives false. From FLOW that
        // click is still reported and the view stays; from DISCOVERY nothing happens. Any other
        // event gives true, is reported and dismisses the assist.
        boolean dismisses = !"anchorClick".equals(event)
                || AnchorPolicy.shouldDismissOnAnchorClick(info.type, info.highlightAnchor, info.isDismissibleOnAnchorClick());
        if (uiListener != null && (dismisses || Constants.AUIExperienceType.FLOW.equals(from))) {
            uiListener.onAssistActionTaken(from, instruction, event);
        }
        if (dismisses) dismiss();
    }

    /**
     * Nothing left to do: the end of the hide animation has taken the view away.
     */
    @Override
    public void onAssistHidden(String type) {
    }

    @Override
    public void onContentMessage(JSONObject message) {
        String type = message.optString("type");
        // Element actions reach the app's callbacks whether or not an assist is showing. Actions
        // need both a current assist and the listener.
        if ("elementAction".equals(type)) {
            for (LeapElementActionCallbacks callbacks : elementActionCallbacks) {
                callbacks.onEventAction(message.optString("actionType"), message.opt("actionData"));
            }
        } else if ("action".equals(type) && assist != null && uiListener != null) {
            // A missing value becomes null rather than an empty string.
            WebContentAction action = new WebContentAction(message.optString("event"), message.optString("value", null));
            // Either the end of the flow or a plain action is reported, never both.
            if (message.optBoolean("endFlow")) {
                uiListener.onEndFlowFromAUI(from, action);
            } else {
                uiListener.onActionTaken(from, action.getActionEventAndValuePair());
            }
            // assist is checked again after the listener call, so dismiss runs only if an assist
            // is still current.
            if (message.optBoolean("dismiss") && assist != null) dismiss();
        }
    }

    @Override
    public void onActivityResume(Activity activity) {
    }

    @Override
    public void onActivityPause() {
        // Leaving the activity removes the assist without reporting it complete.
        clear();
    }

    /**
     * A reset, a config update, a finished flow or a screen without an assist takes the assist away.
     */
    @Override
    public void onLeapContextEvent(String event) {
        // Any other event leaves the assist in place.
        switch (event) {
            case Constants.LeapContextEvent.RESET:
            case Constants.LeapContextEvent.CONFIG_UPDATE:
            case Constants.LeapContextEvent.SUCCESS:
            case Constants.LeapContextEvent.ON_LEAP_CONTEXT_NOT_DETECTED:
            case Constants.LeapContextEvent.ON_ASSIST_NOT_DETECTED:
                clear();
                break;
        }
    }

    @Override
    public boolean isInDiscovery() {
        // A current assist is needed as well, because from is not reset when an assist goes.
        return assist != null && Constants.AUIExperienceType.DISCOVERY.equals(from);
    }

    @Override
    public void onAnchorViewChanged(View view) {
        // Moves the current assist onto the new anchor view; with no assist the call is ignored.
        if (assist != null) assist.setAnchor(view);
    }

    /**
     * An auto-start discovery starts its flow; any other shows its instruction.
     */
    @Override
    public void onLeapFlowDiscovery(LeapFlowDiscovery leapFlowDiscovery) {
        // An auto-start discovery reports onAutoFlowStart first and then starts the flow. A
        // discovery that is not auto-start and has no instruction does nothing.
        if (leapFlowDiscovery.autoStart) {
            if (uiListener != null) uiListener.onAutoFlowStart();
            onSubFlowAutoStart(leapFlowDiscovery);
        } else if (leapFlowDiscovery.instruction != null) {
            // With -1 the assist stays up until an event or a context change removes it.
            onInstruction(Constants.AUIExperienceType.DISCOVERY, leapFlowDiscovery.instruction, null, null, -1);
        }
    }

    /**
     * Starts the discovery's first flow as if picked from its menu, once the core's current call
     * is done.
     */
    @Override
    public void onSubFlowAutoStart(LeapFlowDiscovery leapFlowDiscovery) {
        // Returns early when there is no listener or no flow id, since there is nothing to start
        // or to tell.
        if (leapFlowDiscovery == null || leapFlowDiscovery.flowIds.isEmpty() || uiListener == null) return;
        // Only the first id is used, turned into text: an id of 7 becomes "7".
        final String flowId = String.valueOf(leapFlowDiscovery.flowIds.get(0));
        LeapCoreInternal.getAppExecutors().mainThread().post(new Runnable() {
            @Override
            public void run() {
                uiListener.onFlowSelectedFromMenu(flowId);
            }
        });
    }

    @Override
    public void downloadConfigSounds(Map<String, List<SoundInfo>> soundUrls) {
    }

    @Override
    public void onConfigFetched(Map<String, List<SoundInfo>> soundUrls, Map<String, String> htmlUrlsMap, List<LeapLanguage> leapLanguages,
                                Map<String, String> headlineImageURls, Set<String> embeddedUrls) {
    }

    @Override
    public void onWindowDetected(View view) {
    }

    @Override
    public void onWebViewDetected(WebView webView) {
    }

    @Override
    public void onPageContext(String detectionType, Map<String, String> pageContext) {
    }

    @Override
    public void resetPastUserExpForProject(int projectId) {
    }
}
