package is.leap.android.core.data.model;

import is.leap.android.core.util.StringUtils;

/**
 * One run of a flow, assist or discovery as analytics reports it. type "STATIC_FLOW" marks a flow
 * during which no discovery is offered; flagged marks a session the config asks to watch.
 */
public class FlowSession {

  public final int flowId;
  public final String flowName;
  public final String type;
  public final String configSource;
  public String sessionId = StringUtils.getRandomUUID();
  public boolean flagged;
  private final boolean trackable;

  public FlowSession(int flowId, String flowName, String type, String configSource, boolean flagged, boolean trackable) {
    this.flowId = flowId;
    this.flowName = flowName;
    this.type = type;
    this.configSource = configSource;
    this.flagged = flagged;
    this.trackable = trackable;
  }

  public boolean isTrackable() {
    return trackable;
  }
}
