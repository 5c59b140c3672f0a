package is.leap.android.aui.engine.listeners;

import org.json.JSONObject;

/**
 * Hears the messages an assist's content page posts, other than its size.
 */
public interface AssistStateListener {
    void onContentMessage(JSONObject message);
}
