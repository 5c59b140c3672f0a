/*
 * Wraps a string map built from an assist's extra-props JSON and reads single values from it,
 * either as text or as an int.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.util.JsonUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * Free-form per-type settings of an assist, kept as strings.
 */
public class ExtraProps {

  public final Map<String, String> props;

  public ExtraProps(Map<String, String> props) {
    this.props = props;
  }

  public static ExtraProps build(JSONObject extraPropsJson) {
    // A null JSON object gives null, not an ExtraProps with an empty map.
    return extraPropsJson == null ? null : new ExtraProps(JsonUtils.toStringMap(extraPropsJson));
  }

  public String getStringProp(String key) {
    return props == null ? null : props.get(key);
  }

  /**
   * A missing or non-numeric value gives -1.
   */
  public int getIntProp(String key) {
    try {
      // Integer.parseInt throws NumberFormatException on null as well as on "abc", so a missing
      // key also ends in the catch; "12" gives 12.
      return Integer.parseInt(getStringProp(key));
    } catch (NumberFormatException e) {
      return -1;
    }
  }
}
