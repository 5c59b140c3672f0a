/*
 * Exposes the SDK's public static entry points and forwards each one to a single LeapCoreInternal.
 * init must be called first; every other method returns early when the internal instance is null,
 * logging through Log.d or LeapLogger.
 */
package is.leap.android.core;

import android.app.Application;
import android.util.Log;
import android.webkit.WebView;

import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.ProjectProps;

import java.util.Map;

/*
  Facade for Leap Core SDK
 */
public class LeapCore {
    private static LeapCoreInternal internalInstance;

    private static boolean isNotInitialised() {
        if (internalInstance == null) {
            Log.d("Leap:Core:","LeapCore is not initialised");
            return true;
        }
        return false;
    }

    /**
     * Only the first call creates the internal instance; later calls are ignored, even with a
     * different Application.
     */
    public static void init(Application application) {
        if (internalInstance == null) {
            internalInstance = new LeapCoreInternal(application);
        }
    }

    public static void logout() {
       if(isNotInitialised()) return;
       internalInstance.logout();
    }

    public static void start(String apiKey) {
        if (internalInstance == null) {
            LeapLogger.debug(" LeapCore() not initialised yet! ");
            return;
        }
        internalInstance.startWithApiKey(apiKey);
    }

    /**
     * Unlike the other entry points, both start overloads log through LeapLogger and do not call
     * isNotInitialised.
     */
    public static void start(String apiKey, Map<String, Object> userAttributes, ProjectProps projectProps) {
        if (internalInstance == null) {
            LeapLogger.debug(" LeapCore() not initialised yet! ");
            return;
        }
        internalInstance.startWithProject(apiKey, userAttributes, projectProps);
    }

    public static void flushData(Map<String, Object> userAttributes) {
        if (isNotInitialised()) {
            return ;
        }

        // While preview mode is on, user attributes are not flushed at all.
        if(LeapCoreCache.isPreviewModeON){
            return;
        }

        internalInstance.flushData(userAttributes);
    }

    public static void disable() {
        if (isNotInitialised()) {
            return ;
        }

        // Disabling is a no-op when Leap is already disabled, so repeated calls are harmless.
        if(LeapCoreCache.isLeapEnabled){
            LeapLogger.debug("disable() called by client");
            internalInstance.disableLeap();
        }
    }

    public static void enableWeb(WebView webView) {
        if (isNotInitialised()) {
            return ;
        }

        if(webView == null) return;
        LeapLogger.debug("enableWeb called by client with");
        internalInstance.enableWebView(webView);
    }

    public static void updateWebViewScale(float scale) {
        if (isNotInitialised()) {
            return ;
        }
        // A scale of exactly zero is rejected; negative values still pass through.
        if(scale == 0) return;
        LeapLogger.debug("updateWebViewScale called by client with scale - "+scale);
        internalInstance.setWebViewScale(scale);
    }


}
