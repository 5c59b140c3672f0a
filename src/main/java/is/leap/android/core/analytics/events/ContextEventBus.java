package is.leap.android.core.analytics.events;

/**
 * Carries context events (Constants.LeapContextEvent) from detection to the listener that tracks
 * them. Detection calls {@link #post(String)}; LeapContextManager registers with {@code new ContextEventBus(this)}.
 */
public class ContextEventBus {

    public interface ContextEventListener {
        void onContextEvent(String event);
    }

    private static volatile ContextEventListener listener;

    public ContextEventBus(ContextEventListener contextEventListener) {
        listener = contextEventListener;
    }

    /** Hands a context event to the registered listener; does nothing before one registers. */
    public static void post(String event) {
        ContextEventListener current = listener;
        if (current != null) {
            current.onContextEvent(event);
        }
    }
}
