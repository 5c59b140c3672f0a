/*
 * Describes how one assist is shown: its type, layout, HTML source and content, and its highlight
 * and dismiss behaviour. fromJson parses it from JSON, or it is built directly for the language
 * picker. Parsing fills a default for every optional key, and SPOT assists have fixed highlight
 * properties forced into their extra props. The static helpers resolve relative HTML URLs against
 * the cached base URL, and the instance checks read the type and layout to decide dialog handling
 * and dismissal.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.Constants;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.util.JsonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AssistInfo {

  /**
   * Only type is checked here; every other key is optional.
   */
  private static final String[] REQUIRED_FIELDS = new String[]{"type",};

  // Assist data
  public final String type;
  public final String identifier;
  public final boolean isWeb;
  public final LayoutInfo layoutInfo;
  public final String htmlUrl;
  public final List<String> contentUrls;
  public final boolean highlightAnchor;
  public final ExtraProps extraProps;
  /**
   * It is -1 when absent, and Instruction treats any value of zero or more as an auto-dismiss
   * delay.
   */
  public final long autoDismissDelay;
  public final String accessibilityText;
  public final boolean enableHardwareAcceleration;
  // Post build decoration
  public     boolean anchorClickable;
  public     boolean autoFocus = false;

  /**
   * Short form for the language picker: empty identifier, no web flag, content URLs or extra
   * props, anchor not clickable and an auto-dismiss delay of -1.
   */
  public AssistInfo(String type, LayoutInfo layoutInfo, String htmlUrl, String accessibilityText) {
    this.type = type;
    this.anchorClickable = false;
    this.identifier = "";
    this.isWeb = false;
    this.layoutInfo = layoutInfo;
    this.htmlUrl = htmlUrl;
    this.contentUrls = null;
    this.highlightAnchor = false;
    this.extraProps = null;
    this.autoDismissDelay = -1;
    this.accessibilityText = accessibilityText;
    this.enableHardwareAcceleration = false;
  }

  public AssistInfo(
    String type,
    boolean anchorClickable,
    String identifier,
    boolean isWeb,
    boolean autoFocus,
    LayoutInfo layoutInfo,
    boolean highlightAnchor,
    String htmlUrl,
    List<String> contentUrls,
    ExtraProps extraProps,
    long autoDismissDelay,
    String accessibilityText,
    boolean enableHardwareAcceleration
  ) {
    this.type = type;
    this.anchorClickable = anchorClickable;
    this.identifier = identifier;
    this.isWeb = isWeb;
    this.autoFocus = autoFocus;
    this.layoutInfo = layoutInfo;
    this.highlightAnchor = highlightAnchor;
    this.htmlUrl = htmlUrl;
    this.contentUrls = contentUrls;
    this.extraProps = extraProps;
    this.autoDismissDelay = autoDismissDelay;
    this.accessibilityText = accessibilityText;
    this.enableHardwareAcceleration = enableHardwareAcceleration;
  }

  /*********************************
   Static Functions
   *********************************/
  public static AssistInfo fromJson(JSONObject jsonObject) throws JSONException {
    // A null object gives null, while an object without type throws at the required-field check.
    if (jsonObject == null) {
      return null;
    }

    JsonUtils.checkRequiredFields(jsonObject, REQUIRED_FIELDS);

    String type = jsonObject.getString("type");
    String identifier = jsonObject.optString("identifier"); // optional
    // The JSON key highlightClickable feeds anchorClickable. When keys are missing, the reads
    // without defaults give an empty identifier and false, while htmlUrl stays null.
    boolean anchorClickable = jsonObject.optBoolean("highlightClickable"); // optional
    boolean isWeb = jsonObject.optBoolean("isWeb", false); // optional
    LayoutInfo layoutInfo = LayoutInfo.build(jsonObject.optJSONObject("layoutInfo")); // optional
    String htmlUrl = jsonObject.optString("htmlUrl", null);
    List<String> contentUrls = JsonUtils.getStringList(jsonObject, "contentUrls", true);
    boolean highlightAnchor  = jsonObject.optBoolean("highlightAnchor", false);
    ExtraProps extraProps = ExtraProps.build(jsonObject.optJSONObject("extraProps"));
    long autoDismissDelay = jsonObject.optLong("autoDismissDelay", -1);

    // SPOT always gets the three default highlight keys, which overwrite any values the JSON set
    // for them.
    if ("SPOT".equals(type)) {
      if (extraProps == null) {
        extraProps = new ExtraProps(withDefaultHighlightProps(null));
      } else {
        extraProps = new ExtraProps(withDefaultHighlightProps(extraProps.props));
      }
    }

    // Post parsing
    boolean autoFocus = jsonObject.optBoolean("focus", false);
    String accessibilityText = jsonObject.optString("accessibilityText");
    boolean enableHardwareAcceleration = jsonObject.optBoolean("enableHardwareAcceleration");

    return new AssistInfo(
      type,
      anchorClickable,
      identifier,
      isWeb,
      autoFocus,
      layoutInfo,
      highlightAnchor,
      htmlUrl,
      contentUrls,
      extraProps,
      autoDismissDelay,
      accessibilityText,
      enableHardwareAcceleration
    );
  }

  /**
   * Writes into the given map itself, not a copy, so a parsed ExtraProps map also receives the
   * three values; a null argument starts a new map.
   */
  private static Map<String, String> withDefaultHighlightProps(Map<String, String> map) {
    if (map == null) {
      map = new HashMap<>();
    }

    map.put(Constants.ExtraProps.HIGHLIGHT_BG_SHAPE, Constants.ExtraProps.HIGHLIGHT_CIRCLE_TYPE);
    map.put(Constants.ExtraProps.HIGHLIGHT_CONNECTOR_TYPE, Constants.ExtraProps.NONE);
    map.put(Constants.ExtraProps.HIGHLIGHT_CONNECTOR_LENGTH, Constants.ExtraProps.SPOT_FIXED_CONNECTOR_LENGTH);

    return map;
  }

  /**
   * Inline base64 and bundled asset URLs pass through unchanged. Any other value is appended to
   * htmlBaseUrl, so a.html becomes htmlBaseUrl followed by a.html.
   */
  public static String getHtmlUrl(String htmlUrl) {
    if (htmlUrl == null) {
      return null;
    }
    return htmlUrl.startsWith("base64:") || htmlUrl.startsWith("file:///android_asset")
      ? htmlUrl
      : LeapCoreCache.htmlBaseUrl + htmlUrl;
  }

  /**
   * Builds a BOTTOMUP assist laid out at the bottom, with a style max height of 0.8 and a default
   * DismissAction.
   */
  public static AssistInfo getLanguageOptionAssistInfo(String htmlUrl, String accessibilityText) {
    Style style = new Style();
    style.maxHeight = 0.8f;

    LayoutInfo layoutInfo = new LayoutInfo("bottom", style, new DismissAction());

    return new AssistInfo("BOTTOMUP", layoutInfo, htmlUrl, accessibilityText);
  }

  /**
   * POPUP, BOTTOMUP, FULLSCREEN and DRAWER count as dialogs, and every other type returns true.
   */
  public boolean isNotDialogType() {
    switch (this.type) {
      case "POPUP":
      case "BOTTOMUP":
      case "FULLSCREEN":
      case "DRAWER":
        return false;
      default:
        return true;
    }
  }

  /**
   * Inline base64 content counts as having no HTML file, and so does a null URL.
   */
  public boolean hasNoHtmlFile() {
    return htmlUrl == null || htmlUrl.startsWith("base64:");
  }

  public boolean isDismissibleOnAnchorClick() {
    return layoutInfo != null && layoutInfo.dismissAction != null && layoutInfo.dismissAction.onAnchorClick;
  }

  public boolean isOutsideDismissible() {
    return layoutInfo != null && layoutInfo.dismissAction != null && layoutInfo.dismissAction.outsideClick;
  }
}
