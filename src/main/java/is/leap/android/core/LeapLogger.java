/*
 * Thin static wrappers over android.util.Log, one per level, that send every SDK message under the
 * tag "Leap"; logException also passes the exception, so its stack trace is logged with the
 * message.
 */
package is.leap.android.core;

import android.util.Log;

/**
 * The SDK's log, under one tag.
 */
public class LeapLogger {
    private static final String TAG = "Leap";

    public static void verbose(String message) {
        Log.v(TAG, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void logException(String message, Exception exception) {
        Log.e(TAG, message, exception);
    }
}
