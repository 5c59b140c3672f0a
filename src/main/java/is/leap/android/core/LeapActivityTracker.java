/*
 * Tracks the app's foreground activity and relays lifecycle changes to the context-detection
 * handler. Created and resumed activities become the current one through a weak reference, and
 * resume and pause are forwarded only while Leap is enabled. The two creator-tool activities named
 * in isExcludedActivity never become current and never reach the handler.
 */
package is.leap.android.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import is.leap.android.core.contextdetection.ActivityLifecycleHandler;
import is.leap.android.core.data.LeapCoreCache;

import java.lang.ref.WeakReference;

public class LeapActivityTracker implements Application.ActivityLifecycleCallbacks {
    private final ActivityLifecycleHandler contextDetector;
    /**
     * Held weakly so the tracker does not keep a finished activity from being garbage collected;
     * get() can therefore return null later.
     */
    private WeakReference<Activity> currentActivity;

    LeapActivityTracker(ActivityLifecycleHandler handler) {
        contextDetector = handler;
    }

    /**
     * Returns null both before any activity has been tracked and after the tracked one has been
     * collected.
     */
    Activity getCurrentActivity() {
        return currentActivity == null ? null : currentActivity.get();
    }

    // Screens of the creator tool are not tracked
    public boolean isExcludedActivity(Activity activity) {
        if (activity == null) return false;
        String canonicalName = activity.getClass().getCanonicalName();
        return "is.leap.android.creator.ui.activity.LeapScannerActivity".equals(canonicalName) || "is.leap.android.creator.ui.activity.LeapOtpActivity".equals(canonicalName);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        if (isExcludedActivity(activity)) return;
        // Recording the activity at creation gives getCurrentActivity a value before the first
        // resume callback arrives.
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (isExcludedActivity(activity)) return;
        LeapLogger.debug(activity.getClass().getSimpleName());
        // The reference is refreshed before the enabled check, so the current activity stays
        // accurate even while Leap is disabled.
        currentActivity = new WeakReference<>(activity);
        if (!LeapCoreCache.isLeapEnabled) return;
        LeapLogger.debug("ActivityLifecycleCallbacks: onActivityResumed(): "+activity.getClass().getSimpleName());
        contextDetector.onActivityResume(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Pause is the mirror of resume but checks the enabled flag first; a disabled SDK ignores
        // the pause even for non-excluded activities.
        if (!LeapCoreCache.isLeapEnabled) return;
        if (isExcludedActivity(activity)) return;
        LeapLogger.debug("ActivityLifecycleCallbacks: onActivityPaused(): " + activity.getClass().getSimpleName());
        contextDetector.onActivityPause(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
