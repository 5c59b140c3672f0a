package is.leap.android;

import java.util.Map;

/**
 * The app's receiver of every analytics event the SDK makes.
 */
public interface LeapEventCallbacks {
    void onEvent(Map<String, String> eventInfo);
}
