package is.leap.android.core;

/**
 * The app's receiver of actions that elements of assist content ask for.
 */
public interface LeapElementActionCallbacks {
    void onEventAction(String actionType, Object actionData);
}
