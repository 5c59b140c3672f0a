package is.leap.android.core.data.model;

import is.leap.android.core.util.ConfigParser;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A config as the server sends it and the SDK stores it: the parsed group and its "metadata".
 */
public class ConfigBundle {

  private final ConfigGroup configGroup;
  private final JSONObject metadata;

  public ConfigBundle(ConfigGroup configGroup, JSONObject metadata) {
    this.configGroup = configGroup;
    this.metadata = metadata;
  }

  public static ConfigBundle build(JSONObject json) throws JSONException {
    return new ConfigBundle(ConfigParser.parseGroup(json), json.optJSONObject("metadata"));
  }

  /**
   * A null base gives the other bundle; the other's metadata wins when it has any.
   */
  public static ConfigBundle merge(ConfigBundle base, ConfigBundle other) {
    if (base == null) return other;
    ConfigGroup group = ConfigGroup.merge(Arrays.asList(base.configGroup, other.configGroup));
    return new ConfigBundle(group, other.metadata != null ? other.metadata : base.metadata);
  }

  public ConfigGroup getConfigGroup() {
    return configGroup;
  }

  public JSONObject getMetadata() {
    return metadata;
  }
}
