package is.leap.android.core.data.model;

/**
 * A project the app starts or embeds. projectID is the deployment id, optionally followed by '#'
 * and the project id ("d1" or "d1#7").
 */
public class ProjectProps {

  public final String projectID;
  private final boolean embed;
  private final boolean resetProject;

  public ProjectProps(String projectID, boolean embed, boolean resetProject) {
    this.projectID = projectID;
    this.embed = embed;
    this.resetProject = resetProject;
  }

  public boolean isEmbed() {
    return embed;
  }

  public boolean isResetProject() {
    return resetProject;
  }
}
