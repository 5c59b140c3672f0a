/*
 * Helpers that turn org.json objects into Java lists and maps and back, and check that required
 * keys are present.
 */
package is.leap.android.core.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

  public static void checkRequiredFields(JSONObject json, String[] fields) throws JSONException {
    for (String field : fields) {
      // has is true for a key whose value is JSON null, so such a key passes the check.
      if (!json.has(field)) throw new JSONException("Missing required field: " + field);
    }
  }

  /**
   * A missing key gives null when optional, else a JSONException.
   */
  public static List<String> getStringList(JSONObject json, String key, boolean optional) throws JSONException {
    JSONArray array = optional ? json.optJSONArray(key) : json.getJSONArray(key);
    if (array == null) return null;
    List<String> list = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) {
      list.add(array.getString(i));
    }
    return list;
  }

  public static Map<String, String> toStringMap(JSONObject json) {
    Map<String, String> map = new HashMap<>();
    // A null object gives an empty map, which lets ConfigParser call putAll without a null check.
    Iterator<String> keys = json == null ? null : json.keys();
    while (keys != null && keys.hasNext()) {
      String key = keys.next();
      // optString turns each value into text: 5 becomes "5", and a nested object becomes its JSON
      // text.
      map.put(key, json.optString(key));
    }
    return map;
  }

  public static JSONObject toJson(Map<String, ?> map) throws JSONException {
    JSONObject json = new JSONObject();
    for (Map.Entry<String, ?> entry : map.entrySet()) {
      // In org.json, putting a null value removes the key, so map entries whose value is null are
      // left out.
      json.put(entry.getKey(), entry.getValue());
    }
    return json;
  }
}
