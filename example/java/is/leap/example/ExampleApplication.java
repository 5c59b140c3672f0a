package is.leap.example;

import android.app.Application;
import android.os.Bundle;

import is.leap.android.LeapEventCallbacks;
import is.leap.android.aui.Leap;

import java.util.Map;

/**
 * The example host app: it starts the SDK with its API key and prints the SDK's events. The SDK
 * finds its backend through the application meta-data is.leap.android.BASE_URL, which a real app
 * writes in its manifest:
 * {@code <meta-data android:name="is.leap.android.BASE_URL" android:value="http://127.0.0.1:8089"/>}.
 * Under Robolectric the manifest is the SDK's own, so baseUrl stands in for that entry.
 */
public class ExampleApplication extends Application {
    public static final String API_KEY = "demo-key";
    static String baseUrl = "http://127.0.0.1:8089";

    @Override
    public void onCreate() {
        super.onCreate();
        Bundle metaData = new Bundle();
        metaData.putString("is.leap.android.BASE_URL", baseUrl);
        getApplicationInfo().metaData = metaData;

        Leap.init(this);
        Leap.setLeapEventCallbacks(new LeapEventCallbacks() {
            @Override
            public void onEvent(Map<String, String> eventInfo) {
                System.out.println("[example] event " + eventInfo);
            }
        });
        Leap.start(API_KEY);
    }
}
