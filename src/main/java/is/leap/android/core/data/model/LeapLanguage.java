package is.leap.android.core.data.model;

import org.json.JSONObject;

/**
 * A language the config offers: its display name and its locale code (the sounds' key).
 */
public class LeapLanguage {

  public final String name;
  public final String code;

  public LeapLanguage(String name, String code) {
    this.name = name;
    this.code = code;
  }

  public static LeapLanguage build(JSONObject json) {
    return new LeapLanguage(json.optString("name"), json.optString("code"));
  }
}
