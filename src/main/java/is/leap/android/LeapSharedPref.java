/*
 * Keeps the SDK's values between launches in one private SharedPreferences file, "leap_prefs",
 * behind a process-wide instance. init must create that instance before getInstance returns
 * anything but null. Configs are stored as raw strings and parsed to JSON only on read, so a
 * broken entry shows up as null rather than as an exception. Every write goes through apply, so it
 * is queued and not waited for.
 */
package is.leap.android;

import android.content.Context;
import android.content.SharedPreferences;

import is.leap.android.core.LeapLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the SDK keeps between launches: the API key, the Leap id, the stored configs (the base one
 * and one per project deployment id), the base config's version, time spent and finished flow
 * projects.
 */
public class LeapSharedPref {
    private static final String PREFS = "leap_prefs";
    private static final String API_KEY = "apiKey";
    private static final String LEAP_ID = "leapId";
    private static final String CONFIG = "config";
    private static final String PROJECT_CONFIG = "config_";
    private static final String CONFIG_ETAG = "configETag";
    private static final String TIME_SPENT = "timeSpent";
    private static final String FLOW_PROJECT_COMPLETED = "flowProjectCompleted";

    /**
     * Replaced on each init call, and it always wraps the application context rather than the
     * context passed in.
     */
    private static LeapSharedPref instance;
    private final SharedPreferences prefs;

    private LeapSharedPref(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized void init(Context context) {
        instance = new LeapSharedPref(context.getApplicationContext());
    }

    public static LeapSharedPref getInstance() {
        return instance;
    }

    public void setAPIKey(String apiKey) {
        prefs.edit().putString(API_KEY, apiKey).apply();
    }

    public String getLeapApiKey() {
        return prefs.getString(API_KEY, null);
    }

    public void saveLeapUniqueID(String leapId) {
        prefs.edit().putString(LEAP_ID, leapId).apply();
    }

    public String getLeapUniqueID() {
        return prefs.getString(LEAP_ID, null);
    }

    public void saveLeapConfiguration(String config) {
        prefs.edit().putString(CONFIG, config).apply();
    }

    public JSONObject getLeapConfiguration() {
        return readJson(CONFIG);
    }

    /**
     * There is one entry per deployment id, under "config_" plus the id. Deployment "42" is stored
     * under "config_42" and cleared by clearProjectIdConfig with the same id.
     */
    public void saveLeapProjectConfiguration(String deploymentId, String config) {
        prefs.edit().putString(PROJECT_CONFIG + deploymentId, config).apply();
    }

    public JSONObject getLeapProjectConfiguration(String deploymentId) {
        return readJson(PROJECT_CONFIG + deploymentId);
    }

    /**
     * The base config goes with the version it was sent with, so the next request gets it whole.
     */
    public void clearLeapConfig() {
        prefs.edit().remove(CONFIG).remove(CONFIG_ETAG).apply();
    }

    public void clearProjectIdConfig(String deploymentId) {
        prefs.edit().remove(PROJECT_CONFIG + deploymentId).apply();
    }

    /**
     * Kept beside the base config and removed together with it in clearLeapConfig.
     */
    public void saveConfigETag(String eTag) {
        prefs.edit().putString(CONFIG_ETAG, eTag).apply();
    }

    public String getConfigETag() {
        return prefs.getString(CONFIG_ETAG, null);
    }

    public void saveTimeSpent(long seconds) {
        prefs.edit().putLong(TIME_SPENT, seconds).apply();
    }

    /**
     * Zero when nothing has been saved yet.
     */
    public long getTimeSpent() {
        return prefs.getLong(TIME_SPENT, 0);
    }

    public void clearFlowProjectCompleted() {
        prefs.edit().remove(FLOW_PROJECT_COMPLETED).apply();
    }

    /**
     * Returns null both when the key is absent and when the stored text is not a JSON object; only
     * the second case is logged.
     */
    private JSONObject readJson(String key) {
        String text = prefs.getString(key, null);
        if (text == null) return null;
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            LeapLogger.warn("Invalid stored config: " + key);
            return null;
        }
    }
}
