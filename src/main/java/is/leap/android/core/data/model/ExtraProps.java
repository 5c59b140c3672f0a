package is.leap.android.core.data.model;

import java.util.HashMap;
import java.util.Iterator;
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
    if (extraPropsJson == null) {
      return null;
    }
    Map<String, String> props = new HashMap<>();
    Iterator<String> keys = extraPropsJson.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      props.put(key, extraPropsJson.optString(key));
    }
    return new ExtraProps(props);
  }

  public String getStringProp(String key) {
    return props == null ? null : props.get(key);
  }

  /**
   * A missing or non-numeric value gives -1.
   */
  public int getIntProp(String key) {
    try {
      return Integer.parseInt(getStringProp(key));
    } catch (NumberFormatException e) {
      return -1;
    }
  }
}
