package is.leap.android.core.networking;

import is.leap.android.LeapSharedPref;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.SoundInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the SDK's requests share: the base URL (the host app's meta-data is.leap.android.BASE_URL),
 * the headers, and the config version (ETag) the server last sent.
 */
public abstract class BaseNetworkTask {
    public static final String API_KEY_HEADER = "x-jiny-api-key";

    public static String getConfigUrl() {
        return LeapCoreCache.baseUrl + "/config";
    }

    public static String getEventsUrl() {
        return LeapCoreCache.baseUrl + "/events";
    }

    /**
     * The API key and JSON headers plus the given ones. A project request carries no config
     * version, since only the base config's version is kept.
     */
    public static Map<String, String> getRequestHeaders(Map<String, String> extra, boolean isProject) {
        Map<String, String> headers = new HashMap<>();
        headers.put(API_KEY_HEADER, LeapCoreCache.apiKey);
        headers.put("Content-Type", "application/json");
        LeapSharedPref sharedPref = LeapCoreInternal.getSharedPref();
        String eTag = sharedPref == null ? null : sharedPref.getConfigETag();
        if (!isProject && eTag != null) headers.put("If-None-Match", eTag);
        if (extra != null) headers.putAll(extra);
        return headers;
    }

    protected void processResponseHeaders(Map<String, List<String>> headers) {
        LeapSharedPref sharedPref = LeapCoreInternal.getSharedPref();
        if (sharedPref != null) sharedPref.saveConfigETag(headerValue(headers, "ETag"));
    }

    protected boolean isCompressed(Map<String, List<String>> headers) {
        return "gzip".equalsIgnoreCase(headerValue(headers, "Content-Encoding"));
    }

    protected boolean hasSoundsForLocale(String locale, Map<String, List<SoundInfo>> soundsMap) {
        List<SoundInfo> sounds = soundsMap == null || locale == null ? null : soundsMap.get(locale);
        return sounds != null && !sounds.isEmpty();
    }

    private static String headerValue(Map<String, List<String>> headers, String name) {
        if (headers == null) return null;
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if (name.equalsIgnoreCase(header.getKey()) && !header.getValue().isEmpty()) {
                return header.getValue().get(0);
            }
        }
        return null;
    }
}
