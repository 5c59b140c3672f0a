package is.leap.android.core.data.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One parsed config (see ConfigParser for its JSON): contexts by id, assists, flows and their
 * sessions by flow id, discoveries, and what the UI needs to show them.
 */
public class ConfigGroup {

  public final Map<String, DiscoveryContext> contexts = new LinkedHashMap<>();
  public final List<FlowDefinition> assists = new ArrayList<>();
  public final Map<String, FlowDefinition> flows = new LinkedHashMap<>();
  public final Map<String, FlowSession> flowSessionMap = new HashMap<>();
  public final List<LeapFlowDiscovery> discoveries = new ArrayList<>();
  public final List<LeapLanguage> languages = new ArrayList<>();
  public final Map<String, List<SoundInfo>> sounds = new HashMap<>();
  public final Map<String, String> auiContent = new HashMap<>();
  public final Map<String, String> headlineImages = new HashMap<>();
  public IconSetting iconSetting;
  public String htmlBaseUrl;
  public boolean link;

  public boolean isLinkConfig() {
    return link;
  }

  /**
   * Later groups add to the earlier ones; on the same id or key, and for the single values, the
   * later group wins. An empty list gives an empty group.
   */
  public static ConfigGroup merge(List<ConfigGroup> groups) {
    ConfigGroup merged = new ConfigGroup();
    for (ConfigGroup group : groups) {
      merged.contexts.putAll(group.contexts);
      merged.assists.addAll(group.assists);
      merged.flows.putAll(group.flows);
      merged.flowSessionMap.putAll(group.flowSessionMap);
      merged.discoveries.addAll(group.discoveries);
      merged.languages.addAll(group.languages);
      merged.sounds.putAll(group.sounds);
      merged.auiContent.putAll(group.auiContent);
      merged.headlineImages.putAll(group.headlineImages);
      if (group.iconSetting != null) merged.iconSetting = group.iconSetting;
      if (group.htmlBaseUrl != null) merged.htmlBaseUrl = group.htmlBaseUrl;
      merged.link |= group.link;
    }
    return merged;
  }
}
