/*
 * Callbacks a context manager receives: activity start, resume and pause, Leap start and stop, the
 * end of an assist, and deep-link action results.
 */
package is.leap.android.core.contextdetection;

import android.app.Activity;

public interface ActivityLifecycleHandler {
    void onActivityStart(Activity activity);
    void onActivityResume(Activity activity);
    void onActivityPause(Activity activity);
    void onLeapStart();
    void onLeapStop();
    void onAssistStopped();
    void onDeepLinkAction(String utteranceId, String configID, String status);
}
