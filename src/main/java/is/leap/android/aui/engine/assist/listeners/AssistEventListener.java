package is.leap.android.aui.engine.assist.listeners;

/**
 * Hears what the user did to an assist: "crossClick", "outsideClick", "anchorClick", "swipeToDismiss".
 */
public interface AssistEventListener {
    void onEvent(String event);
}
