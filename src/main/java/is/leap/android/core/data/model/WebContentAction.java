package is.leap.android.core.data.model;

import android.util.Pair;

/**
 * An action asked for by assist web content: the event to track and its value.
 */
public class WebContentAction {

  public final String actionEvent;
  public final String actionValue;

  public WebContentAction(String actionEvent, String actionValue) {
    this.actionEvent = actionEvent;
    this.actionValue = actionValue;
  }

  public Pair<String, String> getActionEventAndValuePair() {
    return new Pair<>(actionEvent, actionValue);
  }
}
