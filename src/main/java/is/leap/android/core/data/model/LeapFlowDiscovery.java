/*
 * Builds a discovery from its JSON object. Only "id" is required, since getInt throws
 * JSONException when it is absent; every other key falls back to a default. The flow ids are
 * copied into a list in their JSON order. The context is not parsed here: it is attached later
 * through setContext, and getContext returns null until that call.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A discovery: an instruction on a context that offers flows. autoStart starts its first flow
 * without asking; localeCodes limits the languages offered while it runs.
 */
public class LeapFlowDiscovery {

  public final int id;
  public final String name;
  public final String contextId;
  public final Instruction instruction;
  public final List<Integer> flowIds = new ArrayList<>();
  public final List<String> localeCodes;
  public final boolean autoStart;
  public final int projectId;
  private DiscoveryContext context;

  public LeapFlowDiscovery(int id, String name, String contextId, Instruction instruction,
                           List<String> localeCodes, boolean autoStart, int projectId) {
    this.id = id;
    this.name = name;
    this.contextId = contextId;
    this.instruction = instruction;
    this.localeCodes = localeCodes;
    this.autoStart = autoStart;
    this.projectId = projectId;
  }

  public static LeapFlowDiscovery build(JSONObject json) throws JSONException {
    // A missing "instruction" reaches Instruction.fromJson as null, with no default type.
    // "contextId" defaults to null, "localeCodes" to a null list and "projectId" to -1.
    LeapFlowDiscovery discovery = new LeapFlowDiscovery(json.getInt("id"), json.optString("name"),
      json.optString("contextId", null), Instruction.fromJson(json.optJSONObject("instruction"), null),
      JsonUtils.getStringList(json, "localeCodes", true), json.optBoolean("autoStart"),
      json.optInt("projectId", -1));
    JSONArray flowIds = json.optJSONArray("flowIds");
    // A missing "flowIds" leaves the list empty. An entry that is not a number makes getInt throw,
    // which fails the whole build.
    for (int i = 0; flowIds != null && i < flowIds.length(); i++) {
      discovery.flowIds.add(flowIds.getInt(i));
    }
    return discovery;
  }

  public String getName() {
    return name;
  }

  public DiscoveryContext getContext() {
    return context;
  }

  public void setContext(DiscoveryContext context) {
    this.context = context;
  }
}
