/*
 * Declares the two callback contracts that link context detection and the on-screen UI to the rest
 * of the core. ContextListener receives activity resume and pause, discovered flows, fetched
 * configuration, detected windows and web views, instructions to show, and page context.
 * UIListener receives what the user did: instructions shown or completed, a language chosen, menu
 * selections, and stop and opt-out actions. Both are plain interfaces with no default methods, so
 * every concrete implementer supplies each callback.
 */
package is.leap.android.core.contract;

import android.app.Activity;
import android.util.Pair;
import android.view.View;
import android.webkit.WebView;

import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.data.model.LeapLanguage;
import is.leap.android.core.data.model.SoundInfo;
import is.leap.android.core.data.model.WebContentAction;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public interface UIContextContract {

  interface ContextListener {

    void onActivityResume(Activity activity);

    void onActivityPause();

    void onLeapFlowDiscovery(LeapFlowDiscovery leapFlowDiscovery);

    void onSubFlowAutoStart(LeapFlowDiscovery leapFlowDiscovery);

    void downloadConfigSounds(Map<String, List<SoundInfo>> soundUrls);

    /**
     * The sound lists and the other maps are keyed by strings, and embedded URLs arrive as a set,
     * so duplicates are already collapsed.
     */
    void onConfigFetched(
      Map<String, List<SoundInfo>> soundUrls,
      Map<String, String> htmlUrlsMap,
      List<LeapLanguage> leapLanguages,
      Map<String, String> headlineImageURls,
      Set<String> embeddedUrls
    );

    boolean isInDiscovery();

    void onWindowDetected(View view);

    void onWebViewDetected(WebView webView);

    /**
     * The dismiss delay is in milliseconds and comes with the from tag, the URL and the screen
     * name.
     */
    void onInstruction(String from, Instruction instruction, String url, String screenName, long dismissDelayInMs);

    void onLeapContextEvent(String event);

    void onPageContext(String detectionType, Map<String, String> pageContext);

    void onAnchorViewChanged(View view);

    void resetPastUserExpForProject(int projectId);
  }

  interface UIListener {

    void onInstructionVisible(String from, Instruction instruction);

    void onInstructionComplete(
      String from,
      Instruction instruction
    );

    void onLanguageSelected(String name, String code);

    void onAction(String action, Object data);

    void onActionTaken(String from, Pair<String, String> eventAndProperties);

    void onAssistActionTaken(String from, Instruction instruction, String event);

    void onDiscoveryOptOut();

    void onPreviewConfigReceived(JSONArray configs);

    void onFlowSelectedFromMenu(String flowId);

    /**
     * Same as the one-argument form, but also carries the flow's name.
     */
    void onFlowSelectedFromMenu(String flowId, String flowName);

    void onFlowStarted(int flowId);

    void onStopClicked();

    void onEndFlowFromAUI(String from, WebContentAction action);

    void onLeapDisabled(int scope);

    void onAutoFlowStart();
  }
}
