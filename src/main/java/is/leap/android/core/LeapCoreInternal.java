/*
 * Builds and wires the SDK at setup: executors, the project repository, the context manager and
 * the activity tracker, which is registered with the Application. A start call saves the API key,
 * then on the disk IO executor caches user attributes and sets up the project session. Next it
 * either fetches config, passing itself as the callback whose refreshContext runs the detection
 * steps, or runs those steps directly: ensureLeapId, then onDeepLinkAction. Static accessors
 * expose the singleton's state and return null before setup.
 */
package is.leap.android.core;

import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.webkit.WebView;

import is.leap.android.LeapEventCallbacks;
import is.leap.android.LeapSharedPref;
import is.leap.android.core.contextdetection.ActivityLifecycleHandler;
import is.leap.android.core.contextdetection.LeapContextManager;
import is.leap.android.core.contract.UIContextContract;
import is.leap.android.core.data.DataLoader;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.config.ConfigStore;
import is.leap.android.core.data.config.ExecutorProjectRepository;
import is.leap.android.core.data.model.ProjectProps;
import is.leap.android.core.networking.ThreadExecutor;
import is.leap.android.core.util.ConfigParser;
import is.leap.android.core.util.StringUtils;

import java.util.Map;

public class LeapCoreInternal implements DataLoader.LeapContextCallback {
    /**
     * Set inside setup; static accessors and the Injector read it, so they see null until the
     * first setup has run.
     */
    private static LeapCoreInternal instance = null;
    private static LeapSharedPref sharedPref = null;
    private ActivityLifecycleHandler contextDetector;
    private Application application;
    private AppExecutors appExecutors;
    private LeapEventCallbacks eventCallbacks;

    private ConfigStore projectRepository;
    /**
     * Decides whether a freshly generated Leap id also triggers onLeapStart; disableLeap sets it
     * back to true.
     */
    private boolean firstRun = true;
    private LeapActivityTracker activityTracker;

    public static class Injector {
        /**
         * Registers the given listener on the context manager and returns that same manager as the
         * UI listener, or null when the SDK is not initialised.
         */
        public static UIContextContract.UIListener getUIListener(UIContextContract.ContextListener contextListener) {
            if(instance == null) {
               LeapLogger.debug("SDK not Initialised");
               return null;
            }
            LeapContextManager contextDetector = LeapCoreInternal.getContextDetector();
            if(contextDetector != null) {
                contextDetector.setContextListener(contextListener);
            }
            return contextDetector;
        }
    }

    public LeapCoreInternal(Application application) {
        // Setup runs when there is no instance yet or Leap is disabled; otherwise it only logs,
        // and this object's fields stay unset while instance still points at the earlier object.
        if (instance == null || !LeapCoreCache.isLeapEnabled) {
            setup(application);
        } else {
            LeapLogger.debug("Already Initialised");
        }
    }

    private void setup(Application application) {
        LeapLogger.info("Nimbus Core SDK Version : 1.2.4");
        LeapLogger.info("Nimbus Core SDK Build Type : release");
        // instance and application must both be set before getSharedPref, because that accessor
        // returns null when instance or instance.application is null.
        LeapCoreInternal.instance = this;
        this.application = application;
        sharedPref = getSharedPref();

        appExecutors = new AppExecutors();
        projectRepository = new ExecutorProjectRepository(new ThreadExecutor());

        contextDetector = new LeapContextManager(appExecutors, projectRepository);
        activityTracker = new LeapActivityTracker(contextDetector);
        application.registerActivityLifecycleCallbacks(activityTracker);

        // LeapCoreCache.init reads the application through getApp, so it must follow the
        // assignments above.
        LeapCoreCache.init(getApp());
        LeapCoreCache.packageName = application.getPackageName();
    }

    private void updateProject(final Map<String, Object> userAttributes, final ProjectProps projectProps) {
        // All project updating runs on the disk IO executor, so the start call returns before any
        // of it completes.
        appExecutors.diskIO().execute(new Runnable() {
            @Override
            public void run() {
                if (instance == null || instance.application == null) return;

                cacheData(userAttributes);

                // Project session handling runs only for non-null props with a non-empty
                // projectID. Embedded projects are always reset; other projects are reset only on
                // request.
                if (projectProps != null && StringUtils.isNotNullAndNotEmpty(projectProps.projectID)) {
                    projectRepository.setProjectProps(projectProps);
                    String sessionProjectId = projectRepository.getProjectId();
                    LeapCoreCache.setSessionProjectId(sessionProjectId);
                    if (projectProps.isEmbed()) {
                        LeapCoreCache.addEmbedProject(sessionProjectId);
                        LeapCoreCache.resetProject(sessionProjectId);
                    } else {
                        LeapCoreCache.addProject(sessionProjectId);
                        if (projectProps.isResetProject()) {
                            LeapCoreCache.resetProject(sessionProjectId);
                        }
                        boolean isDataInOtherSession = LeapCoreCache.isDataInOtherSession(sessionProjectId);
                        // When the project's data belongs to another session, the repository is
                        // reset and the task returns, skipping the API key update, data init,
                        // config fetch and context detection.
                        if (isDataInOtherSession) {
                            projectRepository.reset();
                            return;
                        } else {
                            LeapCoreCache.startProjectSession(sessionProjectId);
                        }
                    }
                }
                // getApiKey falls back to the key stored in shared preferences when the cached one
                // is null or empty.
                LeapCoreCache.updateApiKey(getApiKey());
                LeapCoreCache.initSessionData();
                LeapCoreCache.initProjectData();
                if (ConfigParser.shouldFetchConfig(instance.application)) {
                    DataLoader.fetchConfig(application, appExecutors,LeapCoreInternal.this);
                } else {
                    ensureLeapId();
                    contextDetector.onDeepLinkAction(LeapCoreCache.apiKey, LeapCoreCache.leapId, LeapCoreCache.deepLinkData);
                }
            }
        });
    }

    /**
     * A null or empty key is ignored, leaving any previously cached and stored key in place.
     */
    private void saveApiKey(String apiKey) {
        if ((apiKey != null) && (!apiKey.isEmpty())) {
            LeapCoreCache.apiKey = apiKey;
            sharedPref.setAPIKey(apiKey);
        }
    }

    private void cacheData(Map<String, Object> userAttributes) {
        LeapCoreCache.saveUserAttributes(userAttributes);
    }

    /**
     * With an id already cached, onLeapStart runs on every call and firstRun becomes false.
     * Otherwise a new id is generated, onLeapStart runs only when firstRun is true, and the id is
     * persisted and cached, so the next call takes the first branch.
     */
    private void ensureLeapId() {
        String uniqueId = LeapCoreCache.leapId;
        if (uniqueId != null) {
            firstRun = false;
            contextDetector.onLeapStart();
            return;
        }
        uniqueId = ConfigParser.generateLeapId();
        LeapLogger.debug("Leap Id : "+uniqueId);
        if (firstRun) {
            contextDetector.onLeapStart();
        }
        if (getSharedPref() != null) {
            getSharedPref().saveLeapUniqueID(uniqueId);
        }
        LeapCoreCache.leapId = uniqueId;
    }

    public static String getApiKey() {
        String apiKey = LeapCoreCache.apiKey;
        if (apiKey == null || apiKey.isEmpty()) {
            apiKey = sharedPref.getLeapApiKey();
            LeapCoreCache.apiKey = apiKey;
        }
        return apiKey;
    }

    public static LeapContextManager getContextDetector() {
        if (instance == null) return null;
        return (LeapContextManager) instance.contextDetector;
    }

    public static Application getApp() {
        if (instance == null) return null;
        return instance.application;
    }

    public static AppExecutors getAppExecutors() {
        return instance.appExecutors;

    }

    /**
     * Lazy initialisation with double-checked locking on the class: LeapSharedPref is initialised
     * with the application at most once while sharedPref stays null.
     */
    public static LeapSharedPref getSharedPref() {
        if (instance == null)
            return null;

        if (sharedPref == null) {
            synchronized (LeapCoreInternal.class) {
                if (sharedPref == null && instance.application!=null) {
                    LeapSharedPref.init(instance.application);
                    sharedPref = LeapSharedPref.getInstance();
                }
            }
        }
        return sharedPref;
    }

    public static Activity getCurrentActivity() {
        if (instance == null) return null;
        return instance.activityTracker.getCurrentActivity();
    }

    public static LeapEventCallbacks getEventCallbacks() {
        if (instance == null) return null;
        return instance.eventCallbacks;
    }
    public static Resources getResources(){
        if (instance == null ||instance.application==null) return null;
        return instance.application.getResources();
    }

    public static void setLeapEventCallbacks(LeapEventCallbacks eventCallbacks) {
        if (instance == null) return;
        instance.eventCallbacks = eventCallbacks;
    }

    @Override
    public void refreshContext() {
        ensureLeapId();
        contextDetector.onDeepLinkAction(LeapCoreCache.apiKey, LeapCoreCache.leapId, LeapCoreCache.deepLinkData);
    }

    void setWebViewScale(final float scale) {
        // The scale is written on the main thread by posting, so it is ordered with other
        // main-thread work rather than set immediately.
        appExecutors.mainThread().post(new Runnable() {
            @Override
            public void run() {
                LeapCoreCache.webViewScale = scale;
            }
        });
    }

    void enableWebView(final WebView webView) {
        if (!LeapCoreCache.isLeapEnabled) {
            return;
        }

        // Stops when registerWebView returns false; otherwise detection restarts for the current
        // activity, which may be null.
        if (!LeapCoreCache.registerWebView(webView)) {
            return;
        }

        contextDetector.onActivityStart(getCurrentActivity());
    }

    public void startWithApiKey(String apiKey) {
        startWithProject(apiKey, null, null);
    }

    public void startWithProject(String apiKey, Map<String, Object> userAttributes, ProjectProps projectProps) {
        // The key is saved synchronously before the background update is queued, so the task's
        // getApiKey sees it.
        saveApiKey(apiKey);
        updateProject(userAttributes, projectProps);
    }

    public void flushData(final Map<String, Object> userAttributes) {
        if (instance == null) return;

        // Runs on the disk IO executor; ensureLeapId may call onLeapStart again as part of the
        // flush.
        appExecutors.diskIO().execute(new Runnable() {
            @Override
            public void run() {
                cacheData(userAttributes);
                ensureLeapId();
            }
        });
    }

    void disableLeap(){
        if(!LeapCoreCache.isLeapEnabled){
            return;
        }
        // Order matters: the assist is stopped and runtime data cleared first, and onLeapStop is
        // called last, after the enabled flag and the contexts are cleared. firstRun is set back
        // to true so a newly generated id triggers onLeapStart again.
        contextDetector.onAssistStopped();
        firstRun =true;
        LeapCoreCache.clearRuntimeData();
        LeapCoreCache.isLeapEnabled = false;
        LeapCoreCache.activeContexts.clear();
        LeapCoreCache.currentContext = null;
        contextDetector.onLeapStop();
    }

    /**
     * Logging out stops any running assist and clears user data, but leaves the enabled flag and
     * the context state untouched.
     */
    public void logout() {
        if (instance == null) return;
        if (contextDetector != null) {
            contextDetector.onAssistStopped();
        }
        LeapCoreCache.clearUserData();
    }

}
