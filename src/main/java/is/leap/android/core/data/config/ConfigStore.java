/*
 * Abstracts where project configuration comes from. Callers hand in ProjectProps, read the derived
 * project and deployment ids and flags, then call fetchConfig, which reports back through
 * ConfigChangeListener; reset drops the props.
 */
package is.leap.android.core.data.config;

import is.leap.android.core.data.model.ProjectProps;

public interface ConfigStore {
  interface ConfigChangeListener {
    void onConfigReady();
    void onConfigRejected();

    void onConfigLoaded(boolean hasFlagged, String source);
  }

  public String getProjectId();
  public void setProjectProps(ProjectProps projectProps);
  public boolean isEmbed();
  public boolean isCachedProject();
  public boolean hasProjectId();
  public boolean isFlowProject();
  public String getProjectDeploymentId();
  public boolean isResetProject();
  public void fetchConfig(ConfigChangeListener listener);
  public boolean isConfigMissing();

  public void reset();
}
