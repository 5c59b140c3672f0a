package is.leap.android.core.data.model;

import org.json.JSONObject;

/**
 * A sound of the config: its name (Instruction.soundName) and where to download it.
 */
public class SoundInfo {

  public final String name;
  public final String url;

  public SoundInfo(String name, String url) {
    this.name = name;
    this.url = url;
  }

  public static SoundInfo build(JSONObject json) {
    return new SoundInfo(json.optString("name"), json.optString("url"));
  }
}
