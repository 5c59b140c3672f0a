/*
 * Holds the SDK's process-wide state in static fields shared by every component: flags,
 * identifiers, the applied config, detection results, request properties and project bookkeeping.
 * init reads manifest meta-data and stored preferences, applyConfig swaps in a new config and
 * clearRuntimeData drops it again. Config lookups return null, and project id lookups -1, when
 * nothing is applied or the key is null. Property and project collections are concurrent maps and
 * sets, while the config collections are plain fields replaced whole.
 */
package is.leap.android.core.data;

import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import is.leap.android.LeapSharedPref;
import is.leap.android.core.data.model.ConfigGroup;
import is.leap.android.core.data.model.DiscoveryContext;
import is.leap.android.core.data.model.FlowDefinition;
import is.leap.android.core.data.model.FlowSession;
import is.leap.android.core.data.model.IconSetting;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.data.model.LeapLanguage;
import is.leap.android.core.data.model.SoundInfo;
import is.leap.android.core.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * The SDK's process-wide state: start and user state, the applied config, what detection found,
 * the request properties and the projects started.
 */
public class LeapCoreCache {
  public static final String DEFAULT_LOCALE = "eng";

  /**
   * Volatile so a change made on one thread is seen by others, e.g. by detection passes on the
   * main thread.
   */
  public static volatile boolean isLeapEnabled = true;
  public static volatile boolean isLeapActive;
  public static boolean isPreviewModeON;
  public static boolean isSubFlowMode;
  public static boolean isFlowFromMenu;
  public static boolean isLogEnabled;

  public static String apiKey;
  public static String leapId;
  public static String clientId;
  public static String sessionId;
  public static String packageName;
  public static String deepLinkData;
  public static String baseUrl;
  /**
   * Sent with each request as the sdkVersion default property.
   */
  public static String sdkVersion = "1.2.4";
  public static String auiSdkVersion;
  public static String deviceInfo;
  public static String audioLocale;
  public static float webViewScale = 1f;

  /* the applied config */
  public static ConfigGroup leapConfig;
  public static JSONObject configMetadata;
  /**
   * Replaced whole by applyConfig with the config's own collections; the empty defaults let
   * lookups before any config find nothing.
   */
  public static List<FlowDefinition> assists = new ArrayList<>();
  public static List<LeapFlowDiscovery> discoveries = new ArrayList<>();
  public static Map<String, List<SoundInfo>> soundsMap = new HashMap<>();
  public static Map<String, String> auiContent = new HashMap<>();
  public static Map<String, String> headlineImageUrls = new HashMap<>();
  public static List<LeapLanguage> languageSettings = new ArrayList<>();
  public static IconSetting iconSetting = IconSetting.createDefault();
  public static String htmlBaseUrl = "";
  public static List<String> localeCodes;
  public static final Map<String, Integer> fileDownloadStatusMap = new ConcurrentHashMap<>();
  public static final Map<String, Integer> contextAliasDownloadStatus = new ConcurrentHashMap<>();

  /* detection */
  public static final List<DiscoveryContext> activeContexts = new CopyOnWriteArrayList<>();
  /**
   * Set and cleared by detection; null when nothing is shown.
   */
  public static DiscoveryContext currentContext;
  /**
   * Copy-on-write lets registerWebView remove cleared references while it iterates, and readers
   * never see a half-changed list.
   */
  public static final List<WeakReference<WebView>> webViews = new CopyOnWriteArrayList<>();

  /* properties sent with the config request */
  public static final Map<String, String> defaultStrProperties = new ConcurrentHashMap<>();
  /**
   * Filled by updateDefaultProperties; the custom user maps below are filled by
   * saveUserAttributes.
   */
  public static final Map<String, Long> defaultLongProperties = new ConcurrentHashMap<>();
  public static final Map<String, String> customUsrStrProperties = new ConcurrentHashMap<>();
  public static final Map<String, Long> customUsrLongProperties = new ConcurrentHashMap<>();
  /**
   * Loaded from preferences in init, grown by updateTimeSpent, sent as a default property and
   * stored by saveTimeSpent.
   */
  private static long timeSpent;

  /* projects: deployment ids, and project ids (the part after '#') */
  public static final Set<String> projectDeploymentIds = ConcurrentHashMap.newKeySet();
  public static final Set<String> cachedProjectIds = ConcurrentHashMap.newKeySet();
  public static String sessionProjectId;
  public static String activeDeploymentId;
  /**
   * Project ids marked embedded by addEmbedProject until addProject unmarks them.
   */
  private static final Set<String> embedProjectIds = ConcurrentHashMap.newKeySet();
  private static final Map<String, Integer> projectIds = new ConcurrentHashMap<>();
  private static final Map<String, Integer> assistGroupIds = new ConcurrentHashMap<>();
  /**
   * Project id to the session id in which it was started.
   */
  private static final Map<String, String> projectSessions = new ConcurrentHashMap<>();

  /**
   * Reads the host app's base URL (meta-data is.leap.android.BASE_URL) and the stored state.
   */
  public static void init(Application application) {
    // A new init enables Leap again even after it was turned off.
    isLeapEnabled = true;
    Bundle metaData = application.getApplicationInfo().metaData;
    // With no meta-data in the manifest, baseUrl is null.
    baseUrl = metaData == null ? null : metaData.getString("is.leap.android.BASE_URL");
    clientId = application.getPackageName();
    // Manufacturer and model, then "Android" and the release string.
    deviceInfo = Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE;
    LeapSharedPref sharedPref = LeapSharedPref.getInstance();
    // Without initialized preferences, leapId and timeSpent keep their current values.
    if (sharedPref != null) {
      leapId = sharedPref.getLeapUniqueID();
      timeSpent = sharedPref.getTimeSpent();
    }
    initSessionData();
  }

  public static void initSessionData() {
    // Set once per process; later inits keep the same session id.
    if (sessionId == null) sessionId = StringUtils.getRandomUUID();
  }

  /**
   * A start begins outside any sub-flow; a flow project's config turns it on again.
   */
  public static void initProjectData() {
    isSubFlowMode = false;
    isFlowFromMenu = false;
  }

  public static void updateApiKey(String key) {
    apiKey = key;
  }

  /**
   * Text values are sent as text, numbers as longs and dates as epoch milliseconds; other values
   * are dropped.
   */
  public static void saveUserAttributes(Map<String, Object> userAttributes) {
    if (userAttributes == null) return;
    for (Map.Entry<String, Object> entry : userAttributes.entrySet()) {
      String key = entry.getKey();
      Object value = entry.getValue();
      // Entries with a null key are skipped, and a null value matches no branch, so it is dropped
      // too.
      if (key == null) continue;
      if (value instanceof String) {
        customUsrStrProperties.put(key, (String) value);
      } else if (value instanceof Number) {
        // Fractions are cut off, e.g. 3.9 is stored as 3.
        customUsrLongProperties.put(key, ((Number) value).longValue());
      } else if (value instanceof Date) {
        customUsrLongProperties.put(key, ((Date) value).getTime());
      }
    }
  }

  public static void updateDefaultProperties() {
    defaultStrProperties.put("osVersion", Build.VERSION.RELEASE);
    defaultStrProperties.put("sdkVersion", sdkVersion);
    // Locale is sent only once a language has been chosen.
    if (audioLocale != null) defaultStrProperties.put("locale", audioLocale);
    // A snapshot of the total at this call; later updates need another call.
    defaultLongProperties.put("timeSpent", timeSpent);
  }

  public static void updateTimeSpent(long seconds) {
    timeSpent += seconds;
  }

  public static void saveTimeSpent() {
    LeapSharedPref sharedPref = LeapSharedPref.getInstance();
    if (sharedPref != null) sharedPref.saveTimeSpent(timeSpent);
  }

  /* config */

  /**
   * Replaces the applied config with the given one; null is ignored.
   */
  public static void applyConfig(ConfigGroup config) {
    if (config == null) return;
    // Every config field is swapped, so nothing from the previous config survives except the
    // chosen language.
    leapConfig = config;
    assists = config.assists;
    discoveries = config.discoveries;
    soundsMap = config.sounds;
    auiContent = config.auiContent;
    headlineImageUrls = config.headlineImages;
    languageSettings = config.languages;
    // A config without these falls back to the default icon setting and an empty base URL.
    iconSetting = config.iconSetting != null ? config.iconSetting : IconSetting.createDefault();
    htmlBaseUrl = config.htmlBaseUrl != null ? config.htmlBaseUrl : "";
    // The language is picked only when none is chosen, so later configs keep the earlier choice.
    if (audioLocale == null) setLanguageSelected(null);
  }

  public static void applyLinkConfig(ConfigGroup config) {
    applyConfig(config);
  }

  /**
   * Null selects the config's first language, or the default locale.
   */
  public static void setLanguageSelected(String code) {
    if (code == null) {
      // E.g. a config with no languages gives "eng".
      code = languageSettings.isEmpty() ? DEFAULT_LOCALE : languageSettings.get(0).code;
    }
    audioLocale = code;
  }

  public static void setLocaleCodes(List<String> codes) {
    localeCodes = codes;
  }

  public static FlowDefinition getFlowDefinition(String flowId) {
    return leapConfig == null || flowId == null ? null : leapConfig.flows.get(flowId);
  }

  public static FlowDefinition getFlowDefinitionById(int flowId) {
    // The int is looked up by its decimal text, e.g. 42 as "42".
    return getFlowDefinition(String.valueOf(flowId));
  }

  public static FlowSession getFlowSession(String flowId) {
    return leapConfig == null || flowId == null ? null : leapConfig.flowSessionMap.get(flowId);
  }

  public static LeapFlowDiscovery getFlowDiscovery(int discoveryId) {
    // A linear scan of the current discoveries; the first with an equal id wins.
    for (LeapFlowDiscovery discovery : discoveries) {
      if (discovery.id == discoveryId) return discovery;
    }
    return null;
  }

  public static DiscoveryContext getDiscoveryContext(String contextId) {
    return leapConfig == null || contextId == null ? null : leapConfig.contexts.get(contextId);
  }

  /**
   * False when the WebView is already registered.
   */
  public static boolean registerWebView(WebView webView) {
    // Cleared references are pruned during the scan; a duplicate is found by identity, not
    // equality.
    for (WeakReference<WebView> reference : webViews) {
      WebView registered = reference.get();
      if (registered == null) webViews.remove(reference);
      else if (registered == webView) return false;
    }
    webViews.add(new WeakReference<>(webView));
    return true;
  }

  /**
   * Drops the applied config and what was found and downloaded for it.
   */
  public static void clearRuntimeData() {
    // Applying a fresh ConfigGroup resets the derived collections to its defaults; leapConfig is
    // then nulled so lookups return null.
    applyConfig(new ConfigGroup());
    leapConfig = null;
    configMetadata = null;
    localeCodes = null;
    fileDownloadStatusMap.clear();
    contextAliasDownloadStatus.clear();
    // Registered WebViews and sub-flow and menu flags belong to the dropped config, so they are
    // reset with it.
    webViews.clear();
    isSubFlowMode = false;
    isFlowFromMenu = false;
  }

  public static void clearUserData() {
    customUsrStrProperties.clear();
    customUsrLongProperties.clear();
    deepLinkData = null;
  }

  /* projects */

  public static void setSessionProjectId(String projectId) {
    sessionProjectId = projectId;
  }

  public static void addEmbedProject(String projectId) {
    if (projectId != null) embedProjectIds.add(projectId);
  }

  public static void addProject(String projectId) {
    // Unmarks the project as embedded, so setProjectConfig maps it as a regular project.
    if (projectId != null) embedProjectIds.remove(projectId);
  }

  /**
   * The project may start again in this session.
   */
  public static void resetProject(String projectId) {
    if (projectId != null) projectSessions.remove(projectId);
  }

  /**
   * True when the project was started in an earlier session and not reset since.
   */
  public static boolean isDataInOtherSession(String projectId) {
    String projectSession = projectId == null ? null : projectSessions.get(projectId);
    // False for a project never started, or one started in this session.
    return projectSession != null && !projectSession.equals(sessionId);
  }

  public static void startProjectSession(String projectId) {
    // Nothing is recorded before a session id exists.
    if (projectId != null && sessionId != null) projectSessions.put(projectId, sessionId);
  }

  /**
   * Records that the deployment's config is loaded, for the project of this session.
   */
  public static void registerProject(boolean isEmbed, String deploymentId) {
    // The deployment counts as loaded and is mapped with the current session's project id.
    projectDeploymentIds.add(deploymentId);
    mapProject(isEmbed, deploymentId, sessionProjectId);
  }

  public static void setProjectConfig(String projectId, String deploymentId) {
    if (deploymentId == null) return;
    projectDeploymentIds.add(deploymentId);
    // Embedded or not is decided by whether the project was marked with addEmbedProject.
    mapProject(projectId != null && embedProjectIds.contains(projectId), deploymentId, projectId);
  }

  /**
   * A numeric project id is the id of its flow discovery (a started project) or of its assists'
   * group (an embedded one).
   */
  private static void mapProject(boolean isEmbed, String deploymentId, String projectId) {
    // Clearing both maps first keeps each deployment in at most one of them, and a non-numeric id
    // leaves it unmapped, e.g. embedded "123" maps to 123 in assistGroupIds while "abc" maps
    // nowhere.
    projectIds.remove(deploymentId);
    assistGroupIds.remove(deploymentId);
    if (projectId != null && projectId.matches("\\d+")) {
      (isEmbed ? assistGroupIds : projectIds).put(deploymentId, Integer.parseInt(projectId));
    }
  }

  public static int getProjectId(String deploymentId) {
    Integer id = deploymentId == null ? null : projectIds.get(deploymentId);
    // -1 for a null or unmapped deployment.
    return id == null ? -1 : id;
  }

  public static int getAssistGroupId(String deploymentId) {
    Integer id = deploymentId == null ? null : assistGroupIds.get(deploymentId);
    return id == null ? -1 : id;
  }

  public static void setActiveDeploymentId(String deploymentId) {
    activeDeploymentId = deploymentId;
  }
}
