package is.leap.android.core.data.model;

import org.json.JSONObject;

/**
 * A screen of the app: the activity it is on and, for an anchored instruction, the id resource
 * name of the anchor view in that activity (or, when isWeb, the element id in its WebView).
 */
public class DiscoveryContext {

  public final String id;
  public final String name;
  public final String activity;
  public final String anchor;
  public final boolean isWeb;

  public DiscoveryContext(String id, String name, String activity, String anchor, boolean isWeb) {
    this.id = id;
    this.name = name;
    this.activity = activity;
    this.anchor = anchor;
    this.isWeb = isWeb;
  }

  public static DiscoveryContext build(JSONObject json) {
    return new DiscoveryContext(json.optString("id"), json.optString("name"), json.optString("activity"),
      json.optString("anchor", null), json.optBoolean("isWeb"));
  }
}
