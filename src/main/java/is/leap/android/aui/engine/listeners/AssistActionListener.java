package is.leap.android.aui.engine.listeners;

/**
 * Hears an assist's own steps, each with the assist's type.
 */
public interface AssistActionListener {
    /**
     * The assist has finished hiding and can be taken away.
     */
    void onAssistHidden(String type);

    /**
     * The assist is about to hide on its own. Nothing needs it yet.
     */
    default void onAction(String type) {
    }
}
