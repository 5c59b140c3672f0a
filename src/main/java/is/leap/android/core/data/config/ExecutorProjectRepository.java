/*
 * Fetches project configuration over HTTP on the given executor, saves each good response in
 * shared preferences and pushes the parsed result into LeapCoreCache. When the server fails or the
 * host cannot be resolved, it falls back to the saved copy. The props from setProjectProps drive
 * everything: their projectID, split on "#", gives the deployment id that picks the cache slot,
 * the request header and the project registration. fetchConfig sends each response status to the
 * OK, not-modified, cached or rejected path, and each path reports to the ConfigChangeListener.
 * reset clears both the props and the header flag.
 */
package is.leap.android.core.data.config;

import is.leap.android.LeapSharedPref;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.LeapLogger;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.ConfigBundle;
import is.leap.android.core.data.model.ConfigGroup;
import is.leap.android.core.data.model.FlowSession;
import is.leap.android.core.data.model.ProjectProps;
import is.leap.android.core.networking.BaseNetworkTask;
import is.leap.android.core.networking.Http;
import is.leap.android.core.networking.ThreadExecutor;
import is.leap.android.core.util.JsonUtils;
import is.leap.android.core.util.StringUtils;

import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ExecutorProjectRepository extends BaseNetworkTask implements ConfigStore {

  /**
   * Stays null until setProjectProps gets non-null props, and the getters treat null as having no
   * project.
   */
  private ProjectProps projectProps;
  private final ThreadExecutor executor;
  /**
   * Becomes true once props arrive through setProjectProps; while it is true, OK responses skip
   * processResponseHeaders.
   */
  private boolean propsApplied = false;

  public ExecutorProjectRepository(ThreadExecutor executor) {
    this.executor = executor;
  }

  /**
   * Builds the cached configuration from the saved base configuration,
   * merged with every saved project configuration.
   */
  private ConfigBundle loadCachedConfig() throws JSONException {
    LeapSharedPref sharedPref = LeapCoreInternal.getSharedPref();

    // 1. Load base cache
    JSONObject platformJson = sharedPref != null ? sharedPref.getLeapConfiguration() : null;
    ConfigBundle platformConfig = platformJson != null
      ? ConfigBundle.build(platformJson)
      : null;

    // 2. Load project caches and merge
    Set<String> projectIds = LeapCoreCache.projectDeploymentIds;
    // Projects are merged in the set's iteration order, each one on top of the result so far. Ids
    // with no saved JSON are skipped, and when there is no base config the first merge starts from
    // null.
    if (projectIds != null) {
      for (String projectId : projectIds) {
        JSONObject projectJson = sharedPref != null ? sharedPref.getLeapProjectConfiguration(projectId) : null;
        if (projectJson == null) continue;

        ConfigBundle projectConfig = ConfigBundle.build(projectJson);

        platformConfig = ConfigBundle.merge(platformConfig, projectConfig);
      }
    }

    return platformConfig;
  }

  /**
   * Does nothing when the bundle or its group is missing, and the listener then hears nothing.
   * Link configs take their own path: they report source "LINK" with the flag false, apply the
   * link config, make this project's deployment id active, and never reach applyConfig.
   */
  private void applyConfiguration(ConfigBundle configBundle, ConfigChangeListener listener) {
    if (configBundle == null) return;

    ConfigGroup configGroup = configBundle.getConfigGroup();
    if (configGroup == null) return;

    LeapCoreCache.configMetadata = configBundle.getMetadata();

    if (configGroup.isLinkConfig()) {
      if (listener != null) listener.onConfigLoaded(false, "LINK");
      LeapCoreCache.applyLinkConfig(configGroup);
      LeapCoreCache.setActiveDeploymentId(getProjectDeploymentId());
      return;
    }

    boolean hasFlagged = hasFlaggedEntry(configGroup);

    if (listener != null) listener.onConfigLoaded(hasFlagged, "DEFAULT");
    LeapCoreCache.applyConfig(configGroup);
  }

  /**
   * Returns true as soon as any FlowSession in the group's map is flagged. Null entries are
   * skipped, and a null or empty map gives false.
   */
  private boolean hasFlaggedEntry(ConfigGroup configGroup) {
    Map<String, FlowSession> flowSessionMap = configGroup.flowSessionMap;

    if (flowSessionMap == null || flowSessionMap.isEmpty()) {
      return false;
    }

    for (Map.Entry<String, FlowSession> entry : configGroup.flowSessionMap.entrySet()) {
      FlowSession value = entry.getValue();
      if (value != null && value.flagged) return true;
    }
    return false;
  }

  /**
   * A null or empty id always counts as not cached.
   */
  private boolean isProjectInCache(String projectId) {
    if (StringUtils.isNullOrEmpty(projectId)) return false;

    return LeapCoreCache.cachedProjectIds.contains(projectId);
  }

  private void markProjectCached() {
    LeapCoreCache.cachedProjectIds.add(getProjectDeploymentId());
  }

  /**
   * Handles a 200: it stores the body, applies it and signals ready. A JSON or other exception is
   * only logged, so onConfigReady is not called for a bad body.
   */
  private void handleConfigOkResponse(Http.Response response, ConfigChangeListener listener) {
    try {
      Map<String, List<String>> headers = response.respHeaders;
      if (!propsApplied) processResponseHeaders(headers);
      boolean isCompressed = isCompressed(headers);

      JSONObject json = response.asJSONObject();
      // The flag is written into the JSON before saving, so the cached copy still carries it when
      // it is rebuilt later.
      json.put("isCompressed", isCompressed);

      String projectId = this.getProjectDeploymentId();

      LeapSharedPref sharedPref = LeapCoreInternal.getSharedPref();
      // With a deployment id, the body goes to that project's slot and the id joins
      // cachedProjectIds. Without one, it replaces the base configuration that loadCachedConfig
      // starts from.
      if (!StringUtils.isNullOrEmpty(projectId)) {

        if (sharedPref != null) {
          sharedPref.saveLeapProjectConfiguration(projectId, json.toString());
        }
        markProjectCached();
      } else {
        if (sharedPref != null) {
          sharedPref.saveLeapConfiguration(json.toString());
        }
      }

      ConfigBundle configBundle = ConfigBundle.build(json);

      applyConfiguration(configBundle, listener);

      if (StringUtils.isNotNullAndNotEmpty(projectId)) {
        LeapCoreCache.registerProject(this.isEmbed(), projectId);
      }

      listener.onConfigReady();
    } catch (JSONException exception) {
      LeapLogger.warn("handleConfigOkResponse() : " + exception.getMessage());
    } catch (Exception exception) {
      LeapLogger.logException("handleConfigOkResponse() : Invalid config", exception);
    }
  }

  /**
   * Fallback for a 500 status or an unknown host. isConfigMissing both checks the cache and
   * applies it, so a false result means the cached config is already live. Ready is signalled only
   * if hasSoundsForLocale accepts the current audio locale and sounds map.
   */
  private void useCachedConfig(ConfigChangeListener listener) {
    if (this.isConfigMissing()) return;

    String projectId = this.getProjectDeploymentId();

    if (StringUtils.isNotNullAndNotEmpty(projectId)) {
      LeapCoreCache.registerProject(this.isEmbed(), projectId);
      LeapCoreCache.setActiveDeploymentId(projectId);
    }

    if (!hasSoundsForLocale(LeapCoreCache.audioLocale, LeapCoreCache.soundsMap)) return;

    if (listener != null) listener.onConfigReady();
  }

  /**
   * Same steps as the cache fallback but for a 304, and ready is signalled without the sound
   * check.
   */
  private void handleNotModified(ConfigChangeListener listener) {
    if (this.isConfigMissing()) return;

    String projectId = this.getProjectDeploymentId();

    if (StringUtils.isNotNullAndNotEmpty(projectId)) {
      LeapCoreCache.registerProject(this.isEmbed(), projectId);
      LeapCoreCache.setActiveDeploymentId(projectId);
    }

    if (listener != null) listener.onConfigReady();
  }

  /**
   * Returns null when the properties cannot be turned into JSON, and that null is then passed to
   * the request as its body.
   */
  private JSONObject buildRequestBody() {
    JSONObject body = null;

    try {
      body = JsonUtils.toJson(collectCustomProperties());
    } catch (JSONException ignored) {
    }

    return body;
  }

  /**
   * Refreshes the default properties, then copies the four maps in order. A key in a later map
   * overwrites the same key from an earlier one, so custom user long values win over all the
   * others.
   */
  public static Map<String, Object> collectCustomProperties() {
    Map<String, Object> properties = new HashMap<>();

    LeapCoreCache.updateDefaultProperties();
    properties.putAll(LeapCoreCache.defaultStrProperties);
    properties.putAll(LeapCoreCache.defaultLongProperties);
    properties.putAll(LeapCoreCache.customUsrStrProperties);
    properties.putAll(LeapCoreCache.customUsrLongProperties);

    return properties;
  }

  private Map<String, String> buildHeaders() {
    String projectDeploymentId = getProjectDeploymentId();

    if (StringUtils.isNullOrEmpty(projectDeploymentId)) {
      // Without a deployment id, the headers are built with false and no deployment header is
      // added.
      return getRequestHeaders(null, false);
    }

    Map<String, String> headers = getRequestHeaders(null, true);
    // Wraps the quoted id in a one-element array string; for the id abc, the header value is
    // ["abc"].
    String formatHeaderVal = Arrays.toString(new String[]{"\"" + projectDeploymentId + "\""});
    headers.put("x-jiny-deployment-ids", formatHeaderVal);

    return headers;
  }

  /**
   * Only an id of the form deployment#project has a project part: for abc#42 this returns 42, and
   * without a # it returns null.
   */
  public String getProjectId() {
    if (!hasProjectId()) return null;

    return projectProps.projectID.split("#")[1];
  }

  /**
   * Sends a PUT with the headers and the custom properties on the given executor. Statuses other
   * than 200, 304, 500, 401 and 404 are ignored. Among failures, only an unknown host falls back
   * to the cache, so any other error leaves the listener uncalled.
   */
  public void fetchConfig(ConfigChangeListener listener) {
    new Http.Request("PUT")
      .url(getConfigUrl())
      .enableLog(LeapCoreCache.isLogEnabled)
      .header(buildHeaders())
      .body(buildRequestBody())
      .execute(executor, new Http.HttpCb() {
        @Override
        public void onResponse(Http.Request request, Http.Response response) {
          LeapLogger.debug("Config URL HTTP Status: " + response.status);
          switch (response.status) {
            case 200:
              handleConfigOkResponse(response, listener);
              break;
            case 304:
              handleNotModified(listener);
              break;
            case 500:
              useCachedConfig(listener);
              break;
            case 401:
            case 404:
              listener.onConfigRejected();
              break;
          }
        }

        @Override
        public void onFailure(Http.Request request, Http.Response response, Exception error) {
          if (error instanceof UnknownHostException) {
            useCachedConfig(listener);
          }
        }
      });
  }

  public void setProjectProps(ProjectProps projectProps) {
    // A null argument leaves the current props and flag as they were.
    if (projectProps == null) return;
    this.projectProps = projectProps;
    this.propsApplied = true;
  }

  public boolean isEmbed() {
    return projectProps != null && this.projectProps.isEmbed();
  }

  public boolean isCachedProject() {
    return isProjectInCache(this.getProjectDeploymentId());
  }

  @Override
  public boolean isResetProject() {
    return projectProps != null && projectProps.isResetProject();
  }

  @Override
  public boolean hasProjectId() {
    if (projectProps == null) return false;

    String projectID = projectProps.projectID;
    return projectID != null && projectID.contains("#");
  }

  /**
   * A started project runs as a flow project; an embedded one does not.
   */
  @Override
  public boolean isFlowProject() {
    return hasProjectId() && !isEmbed();
  }

  @Override
  public String getProjectDeploymentId() {

    if (projectProps == null) return null;

    // Without a # the whole projectID is returned unchanged; for abc#42 the result is abc.
    String projectDeploymentId = projectProps.projectID;
    if (projectDeploymentId != null && hasProjectId()) {
      projectDeploymentId = projectDeploymentId.split("#")[0];
    }

    return projectDeploymentId;
  }

  @Override
  public boolean isConfigMissing() {
    // This is not a pure check. When the cache yields a config group, that group is applied to
    // LeapCoreCache before false is returned. A malformed cache is logged and reported as missing.
    ConfigBundle bundle = null;

    try {
      bundle = loadCachedConfig();
    } catch (JSONException ignored) {
      LeapLogger.error("JSON Exception : Invalid Cache config");
    }

    if (bundle == null) {
      return true;
    }

    ConfigGroup configGroupFromCache = bundle.getConfigGroup();
    if (configGroupFromCache == null) {
      return true;
    }

    LeapCoreCache.applyConfig(configGroupFromCache);
    return false;
  }

  @Override
  public void reset() {
    // Clearing the flag means the next OK response runs header processing again, unless new props
    // are set first.
    projectProps = null;
    propsApplied = false;
  }
}
