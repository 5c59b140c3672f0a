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

/**
 * Groups the two listener contracts passed between context detection and the UI layer. It declares
 * no methods of its own.
 */
public interface UIContextContract {

  /**
   * Receives activity lifecycle, configuration, discovery, detected window and web view events,
   * and the instructions to show.
   */
  interface ContextListener {

    void onActivityResume(Activity activity);

    void onActivityPause();

    void onLeapFlowDiscovery(LeapFlowDiscovery leapFlowDiscovery);

    void onSubFlowAutoStart(LeapFlowDiscovery leapFlowDiscovery);

    void downloadConfigSounds(Map<String, List<SoundInfo>> soundUrls);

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

    void onInstruction(String flowId, Instruction instruction, String url, String screenName, long dismissDelayInMs);

    void onLeapContextEvent(String uiContext);

    void onPageContext(String detectionType, Map<String, String> pageContext);

    void onAnchorViewChanged(View view);

    void resetPastUserExpForProject(int flag);
  }

  /**
   * Receives user actions and instruction lifecycle events reported back from the UI.
   */
  interface UIListener {

    void onInstructionVisible(String flowId, Instruction instruction);

    void onInstructionComplete(
      String flowId,
      Instruction instruction
    );

    void onLanguageSelected(String uniqueId, String id);

    void onAction(String uniqueId, Object object);

    void onActionTaken(String id, Pair<String, String> actionPair);

    void onAssistActionTaken(String id, Instruction instruction, String interactionPair);

    void onDiscoveryOptOut();

    void onPreviewConfigReceived(JSONArray configs);

    void onFlowSelectedFromMenu(String flowId);

    /**
     * Same as the one-argument form, but also carries a type string.
     */
    void onFlowSelectedFromMenu(String flowId, String type);

    void onFlowStarted(int index);

    void onStopClicked();

    void onEndFlowFromAUI(String flowId, WebContentAction action);

    void onLeapDisabled(int when);

    void onAutoFlowStart();
  }
}
