package is.leap.rnandroid.aui;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Conversions between the values JS sends and the SDK's, and the maps sent back to JS.
 */
public class Util {

    /**
     * The text after "Date:", as JS's Date.toISOString() writes it: "2024-05-01T10:20:30.000Z".
     * Text in another form gives null.
     */
    public static Date getDate(String isoDate) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(isoDate);
        } catch (ParseException e) {
            return null;
        }
    }

    public static WritableMap toWritableMap(Map<String, String> eventInfo) {
        WritableMap writableMap = Arguments.createMap();
        for (Map.Entry<String, String> entry : eventInfo.entrySet()) {
            writableMap.putString(entry.getKey(), entry.getValue());
        }
        return writableMap;
    }

    public static WritableMap toWritableMap(String actionType, Object actionData) {
        WritableMap writableMap = Arguments.createMap();
        writableMap.putString("actionType", actionType);
        writableMap.putString("actionData", actionData == null ? null : String.valueOf(actionData));
        return writableMap;
    }
}
