/*
 * Builds the two flags from a dismiss JSON object; a null object, or a missing or non-boolean key,
 * leaves a flag false.
 */
package is.leap.android.core.data.model;

import org.json.JSONObject;

/**
 * Which user gestures dismiss an assist.
 */
public class DismissAction {

  public boolean outsideClick;
  public boolean onAnchorClick;

  public static DismissAction build(JSONObject dismissJson) {
    DismissAction dismissAction = new DismissAction();
    if (dismissJson != null) {
      dismissAction.outsideClick = dismissJson.optBoolean("outsideClick");
      // The JSON key is "anchorClick", which differs from the field's name.
      dismissAction.onAnchorClick = dismissJson.optBoolean("anchorClick");
    }
    return dismissAction;
  }
}
