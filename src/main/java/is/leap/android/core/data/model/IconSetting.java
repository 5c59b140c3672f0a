/*
 * Holds the settings for the on-screen icon, read from JSON by build or taken from createDefault
 * when there is no JSON. enabled and showLanguageOption are never read from JSON and change only
 * through their setters or the copy constructor. The copy constructor copies references, so the
 * copy shares contentUrls and contentFileUriMap with its source.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.util.JsonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IconSetting {

  private boolean enabled;
  public boolean dismissible;
  public boolean leftAlign;
  public String bgColor;
  public String htmlUrl;
  public List<String> contentUrls;
  public int iconBottomMargin;
  public Map<String,String> contentFileUriMap = new HashMap<>();
  public static final int DEFAULT_ICON_BOTTOM_MARGIN = 40;


  private boolean showLanguageOption;

  /**
   * Defaults are: disabled, left-aligned, background #FF0000, no HTML, no content URLs and a
   * bottom margin of 40.
   */
  private IconSetting() {
    this.enabled = false;
    this.dismissible = false;
    this.leftAlign = true;
    this.bgColor = "#FF0000";
    this.htmlUrl = null;
    this.contentUrls = null;
    this.iconBottomMargin = DEFAULT_ICON_BOTTOM_MARGIN;
  }

  public IconSetting(IconSetting iconSetting) {
    // A null source returns early and keeps the field defaults: false flags, null strings and
    // list, a margin of 0, and the empty map from the initializer.
    if (iconSetting == null) {
      return;
    }

    this.dismissible = iconSetting.dismissible;
    this.leftAlign = iconSetting.leftAlign;
    this.bgColor = iconSetting.bgColor;
    this.htmlUrl = iconSetting.htmlUrl;
    this.enabled = iconSetting.enabled;
    this.contentUrls = iconSetting.contentUrls;
    this.iconBottomMargin = iconSetting.iconBottomMargin;
    this.contentFileUriMap = iconSetting.contentFileUriMap;
    this.showLanguageOption = iconSetting.showLanguageOption;
  }

  public IconSetting(
    boolean dismissible,
    boolean leftAlign,
    String bgColor,
    String htmlUrl,
    List<String> contentUrls,
    int iconBottomMargin
  ) {
    this.dismissible = dismissible;
    this.leftAlign = leftAlign;
    this.bgColor = bgColor;
    this.htmlUrl = htmlUrl;
    this.contentUrls = contentUrls;
    this.iconBottomMargin = iconBottomMargin;
  }


  public static IconSetting build(JSONObject iconSettingJSON) throws JSONException {
    if (iconSettingJSON == null) {
      return createDefault();
    }

    // Missing keys differ from createDefault: leftAlign becomes false and htmlUrl an empty string
    // rather than null. bgColor and the margin fall back to the same defaults as createDefault.
    boolean dismissible = iconSettingJSON.optBoolean("dismissible");
    boolean leftAlign = iconSettingJSON.optBoolean("leftAlign");
    String bgColor = iconSettingJSON.optString("bgColor", "#FF0000");
    String htmlUrl = iconSettingJSON.optString("htmlUrl");
    List<String> contentUrls = JsonUtils.getStringList(iconSettingJSON, "contentUrls", true);
    int iconBottomMargin = iconSettingJSON.optInt("iconBottomMargin", DEFAULT_ICON_BOTTOM_MARGIN);

    // enabled and showLanguageOption stay false here until their setters run.
    return new IconSetting(dismissible, leftAlign, bgColor, htmlUrl, contentUrls, iconBottomMargin);

  }

  public static IconSetting createDefault() {
    return new IconSetting(); // default setting
  }

  public boolean isEnable() {
    return enabled;
  }

  public void setEnable(boolean enable) {
    this.enabled = enable;
  }

  public boolean isShowLanguageOption() {
    return showLanguageOption;
  }

  public void setShowLanguageOption(boolean showLanguageOption) {
    this.showLanguageOption = showLanguageOption;
  }
}
