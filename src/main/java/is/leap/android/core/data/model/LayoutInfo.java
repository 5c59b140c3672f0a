package is.leap.android.core.data.model;

import org.json.JSONObject;

/**
 * Where an assist sits, how it looks and what dismisses it.
 */
public class LayoutInfo {

  public final String alignment;
  public final Style style;
  public final DismissAction dismissAction;

  public LayoutInfo(String alignment, Style style, DismissAction dismissAction) {
    this.alignment = alignment;
    this.style = style;
    this.dismissAction = dismissAction;
  }

  /**
   * Null JSON gives null: the assist then has no layout info.
   */
  public static LayoutInfo build(JSONObject layoutJson) {
    if (layoutJson == null) {
      return null;
    }
    String alignment = layoutJson.optString("alignment", null);
    Style style = Style.build(layoutJson.optJSONObject("style"));
    DismissAction dismissAction = DismissAction.build(layoutJson.optJSONObject("dismissAction"));
    return new LayoutInfo(alignment, style, dismissAction);
  }
}
