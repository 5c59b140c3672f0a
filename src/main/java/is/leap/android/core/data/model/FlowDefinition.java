package is.leap.android.core.data.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A flow (or an assist, a flow of one step): its steps in order, each a context and an
 * instruction. contextIds lists the steps' contexts in the same order.
 */
public class FlowDefinition {

  public final int id;
  public final String name;
  public final String type;
  public final int projectId;
  public final List<Step> steps = new ArrayList<>();
  public final List<String> contextIds = new ArrayList<>();

  public static class Step {
    public final String contextId;
    public final Instruction instruction;

    public Step(String contextId, Instruction instruction) {
      this.contextId = contextId;
      this.instruction = instruction;
    }
  }

  public FlowDefinition(int id, String name, String type, int projectId) {
    this.id = id;
    this.name = name;
    this.type = type;
    this.projectId = projectId;
  }

  /**
   * Without "steps", the object itself is the only step (the form of an assist).
   */
  public static FlowDefinition build(JSONObject json, String defaultType) throws JSONException {
    FlowDefinition flow = new FlowDefinition(json.getInt("id"), json.optString("name"),
      json.optString("type", defaultType), json.optInt("projectId", -1));
    JSONArray steps = json.optJSONArray("steps");
    if (steps == null) steps = new JSONArray().put(json);
    for (int i = 0; i < steps.length(); i++) {
      JSONObject step = steps.getJSONObject(i);
      String contextId = step.getString("contextId");
      flow.steps.add(new Step(contextId, Instruction.fromJson(step.getJSONObject("instruction"), flow.type)));
      flow.contextIds.add(contextId);
    }
    return flow;
  }
}
