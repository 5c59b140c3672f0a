/*
 * Represents one instruction of a flow: its sound name, the assist to show, whether it dismisses
 * by itself, and a random id. fromJson derives dismissibility from the flow type. Sound info per
 * locale, content file URIs and views found on screen are attached afterwards through setters.
 * Views are held through weak references, so the instruction never keeps them alive.
 */
package is.leap.android.core.data.model;

import android.view.View;

import is.leap.android.core.util.ConfigParser;
import is.leap.android.core.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Instruction {

  // Instruction data
  public final String soundName;
  public final AssistInfo assistInfo;
  public final boolean dismissible;
  public final boolean dismissibleOnUserInput;
  public final String uniqueId;
  public Map<String, String> contentFileUriMap = new HashMap<>();
  // Post build decoration
  public Map<String, SoundInfo> soundInfoMap = new HashMap<>();
  // Views tracked at runtime for this instruction
  private WeakReference<View> pointerView;
  private WeakReference<View> scrollView;
  private WeakReference<View> appBarLayoutView;

  private boolean trackTouchOnAUI;

  public Instruction(
    String soundName,
    AssistInfo assistInfo,
    boolean dismissible,
    boolean dismissibleOnUserInput,
    String uniqueId
  ) {
    this.soundName = soundName;
    this.assistInfo = assistInfo;
    this.dismissible = dismissible;
    this.dismissibleOnUserInput = dismissibleOnUserInput;
    this.uniqueId = uniqueId;
  }

  public static Instruction fromJson(JSONObject jsonObject, String flowType)
    throws JSONException {
    if (jsonObject == null) {
      return null;
    }

    String soundName = jsonObject.optString("soundName");
    AssistInfo assistInfo = AssistInfo.fromJson(jsonObject.optJSONObject("assistInfo"));
    // Post build values
    boolean dismissible = "SEQUENCE".equals(flowType);
    boolean dismissbleOnUserInput = false;
    if ("MANUAL_SEQUENCE".equals(flowType) && assistInfo != null && assistInfo.autoDismissDelay >= 0) {
      dismissible = true;
      dismissbleOnUserInput = true;
    }

    // A new id is drawn on every parse, so the same JSON parsed twice gives two instructions with
    // different ids.
    String uniqueId = StringUtils.getRandomUUID();

    // Return instruction
    return new Instruction(
      soundName,
      assistInfo,
      dismissible,
      dismissbleOnUserInput,
      uniqueId
    );
  }

  /**
   * A missing instruction or assist counts as not a dialog.
   */
  public static boolean isAssistNotDailogType(Instruction instruction) {
    if (instruction == null || instruction.assistInfo == null) {
      return true;
    }

    return instruction.assistInfo.isNotDialogType();
  }

  public void setAppBarLayoutView(View view) {
    this.appBarLayoutView = new WeakReference<>(view);
  }

  public void putSoundInfo(String currentLocale, SoundInfo soundInfo) {
    soundInfoMap.put(currentLocale, soundInfo);
  }

  public void setContentFileUriMap(Map<String, String> contentFileUriMap) {
    this.contentFileUriMap = contentFileUriMap;
  }

  public void setTrackTouchOnAUI(boolean trackTouchOnAUI) {
    this.trackTouchOnAUI = trackTouchOnAUI;
  }

  /**
   * Ten assist types count as highlight types, and SPOT is one of them.
   */
  public boolean isHighlightType() {
    if (assistInfo == null) return false;

    String type = assistInfo.type;

    return "HIGHLIGHT_WITH_DESC".equals(type)
      || "TOOLTIP".equals(type)
      || "BEACON".equals(type)
      || "LABEL".equals(type)
      || "FINGER_RIPPLE".equals(type)
      || "SWIPE_LEFT".equals(type)
      || "SWIPE_RIGHT".equals(type)
      || "SWIPE_UP".equals(type)
      || "SWIPE_DOWN".equals(type)
      || "SPOT".equals(type);
  }

  /*********************************
   Runtime Values
   *********************************/

  public void setPointerView(View pointerView) {
    this.pointerView = new WeakReference<>(pointerView);
  }

  public boolean hasAutoDismissDelay() {
    return this.assistInfo != null && this.assistInfo.autoDismissDelay >= 0;
  }

  public void setScrollView(View scrollView) {
    this.scrollView = new WeakReference<>(scrollView);
  }

  public View getAppBarLayoutView() {
    return ConfigParser.getView(appBarLayoutView);
  }

  public long getAutoDismissDelay() {
    // Returns 0 without an assist, otherwise the raw value, which can be -1; hasAutoDismissDelay
    // tells whether a delay is set.
    long autoDismissDelay = 0;
    if (this.assistInfo != null) {
      autoDismissDelay = this.assistInfo.autoDismissDelay;
    }

    return autoDismissDelay;
  }

  public View getPointerView() {
    return ConfigParser.getView(pointerView);
  }

  public View getScrollView() {
    return ConfigParser.getView(scrollView);
  }

  public SoundInfo getSoundInfoByLocale(String locale) {
    // Returns null for an empty map or for a locale with no entry.
    if (soundInfoMap == null || soundInfoMap.isEmpty()) {
      return null;
    }
    return soundInfoMap.get(locale);
  }

  public boolean isAssistClickType() {
    return assistInfo != null && "CLICK".equals(assistInfo.type);
  }

  public boolean shouldTrackTouchOnAUI() {
    return trackTouchOnAUI;
  }
}
