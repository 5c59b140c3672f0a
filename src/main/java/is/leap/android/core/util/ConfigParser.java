package is.leap.android.core.util;

import android.app.Application;
import android.view.View;

import is.leap.android.core.LeapLogger;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.ConfigGroup;
import is.leap.android.core.data.model.DiscoveryContext;
import is.leap.android.core.data.model.FlowDefinition;
import is.leap.android.core.data.model.FlowSession;
import is.leap.android.core.data.model.IconSetting;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.data.model.LeapLanguage;
import is.leap.android.core.data.model.SoundInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the config. One config is a JSON object; every key is optional:
 * <pre>
 * "contexts":    [{"id": "home", "name": "Home", "activity": "com.app.MainActivity",
 *                  "anchor": "buy_button" (view id resource name; or element id when "isWeb": true)}]
 * "assists":     [{"id": 1, "name": "Tip", "contextId": "home", "instruction": INSTRUCTION, "projectId": 5}]
 * "flows":       [{"id": 2, "name": "Buy", "type": "SEQUENCE" | "MANUAL_SEQUENCE" | "STATIC_FLOW",
 *                  "flagged": false, "trackable": true, "projectId": 5,
 *                  "steps": [{"contextId": "home", "instruction": INSTRUCTION}, ...]}]
 * "discoveries": [{"id": 3, "name": "Help", "contextId": "home", "instruction": INSTRUCTION,
 *                  "flowIds": [2], "autoStart": false, "localeCodes": ["eng"], "projectId": 5}]
 * "iconSetting": IconSetting.build's object ("enabled": false hides the icon)
 * "languages":   [{"name": "English", "code": "eng"}]
 * "sounds":      {"eng": [{"name": "s1", "url": "http://..."}]}     (keyed by language code)
 * "htmlBaseUrl": prefix of relative assistInfo.htmlUrl values
 * "auiContent", "headlineImages": {"name": "url"}
 * "link": true for a config opened from a link;  "metadata": {} kept as is
 * </pre>
 * An assist becomes a FlowDefinition of one step and type "ASSIST"; each flow also gets a FlowSession
 * in flowSessionMap under its id as text. INSTRUCTION is Instruction.fromJson's object:
 * {"soundName": "s1", "assistInfo": {"type": "BOTTOMUP", "htmlUrl": "tip.html", ...}}. Ids of flows,
 * discoveries and assists are ints, of contexts strings. A project "D#N" started (not embedded)
 * auto-starts discovery N (on context "N"); embedded, N groups its assists ("projectId").
 * A preview config is a JSON array of such objects.
 */
public class ConfigParser {

  public static List<ConfigGroup> parse(JSONArray configs) {
    List<ConfigGroup> groups = new ArrayList<>();
    for (int i = 0; configs != null && i < configs.length(); i++) {
      try {
        groups.add(parseGroup(configs.getJSONObject(i)));
      } catch (JSONException e) {
        LeapLogger.warn("Invalid config " + i + ": " + e.getMessage());
      }
    }
    return groups;
  }

  public static ConfigGroup parseGroup(JSONObject json) throws JSONException {
    ConfigGroup group = new ConfigGroup();
    group.link = json.optBoolean("link");
    group.htmlBaseUrl = json.optString("htmlBaseUrl", null);
    String source = group.link ? "LINK" : "DEFAULT";

    JSONArray array = optArray(json, "contexts");
    for (int i = 0; i < array.length(); i++) {
      DiscoveryContext context = DiscoveryContext.build(array.getJSONObject(i));
      group.contexts.put(context.id, context);
    }
    array = optArray(json, "assists");
    for (int i = 0; i < array.length(); i++) {
      group.assists.add(FlowDefinition.build(array.getJSONObject(i), "ASSIST"));
    }
    array = optArray(json, "flows");
    for (int i = 0; i < array.length(); i++) {
      JSONObject flowJson = array.getJSONObject(i);
      FlowDefinition flow = FlowDefinition.build(flowJson, "SEQUENCE");
      String id = String.valueOf(flow.id);
      group.flows.put(id, flow);
      group.flowSessionMap.put(id, new FlowSession(flow.id, flow.name, flow.type, source,
        flowJson.optBoolean("flagged"), flowJson.optBoolean("trackable", true)));
    }
    array = optArray(json, "discoveries");
    for (int i = 0; i < array.length(); i++) {
      group.discoveries.add(LeapFlowDiscovery.build(array.getJSONObject(i)));
    }
    array = optArray(json, "languages");
    for (int i = 0; i < array.length(); i++) {
      group.languages.add(LeapLanguage.build(array.getJSONObject(i)));
    }
    JSONObject sounds = json.optJSONObject("sounds");
    Iterator<String> locales = sounds == null ? null : sounds.keys();
    while (locales != null && locales.hasNext()) {
      String locale = locales.next();
      List<SoundInfo> list = new ArrayList<>();
      array = sounds.getJSONArray(locale);
      for (int i = 0; i < array.length(); i++) {
        list.add(SoundInfo.build(array.getJSONObject(i)));
      }
      group.sounds.put(locale, list);
    }
    group.auiContent.putAll(JsonUtils.toStringMap(json.optJSONObject("auiContent")));
    group.headlineImages.putAll(JsonUtils.toStringMap(json.optJSONObject("headlineImages")));

    JSONObject iconJson = json.optJSONObject("iconSetting");
    group.iconSetting = IconSetting.build(iconJson);
    group.iconSetting.setEnable(iconJson != null && iconJson.optBoolean("enabled", true));
    group.iconSetting.setShowLanguageOption(group.languages.size() > 1);
    return group;
  }

  private static JSONArray optArray(JSONObject json, String key) {
    JSONArray array = json.optJSONArray(key);
    return array != null ? array : new JSONArray();
  }

  /**
   * In preview mode the previewed config stays: no config is fetched.
   */
  public static boolean shouldFetchConfig(Application application) {
    return application != null && !LeapCoreCache.isPreviewModeON;
  }

  public static String generateLeapId() {
    return StringUtils.getRandomUUID();
  }

  public static View getView(WeakReference<View> reference) {
    return reference == null ? null : reference.get();
  }
}
