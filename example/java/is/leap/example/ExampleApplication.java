package is.leap.example;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import is.leap.android.core.LeapCore;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.contract.UIContextContract;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.data.model.LeapLanguage;
import is.leap.android.core.data.model.SoundInfo;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The example host app: it starts the SDK with its API key. The SDK finds its backend through the
 * application meta-data is.leap.android.BASE_URL, which a real app writes in its manifest:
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

        LeapCore.init(this);
        LeapCoreInternal.Injector.getUIListener(new PrintingUi());
        LeapCore.start(API_KEY);
    }

    /**
     * Stands where the SDK's UI layer listens: it prints what the core hands over.
     */
    static class PrintingUi implements UIContextContract.ContextListener {
        private static void print(String text) {
            System.out.println("[example] " + text);
        }

        @Override
        public void onConfigFetched(Map<String, List<SoundInfo>> soundUrls, Map<String, String> htmlUrlsMap,
                                    List<LeapLanguage> leapLanguages, Map<String, String> headlineImageURls, Set<String> embeddedUrls) {
            StringBuilder languages = new StringBuilder();
            for (LeapLanguage language : leapLanguages) languages.append(' ').append(language.name);
            print("config fetched: languages" + languages + ", sounds for " + soundUrls.keySet());
        }

        @Override
        public void onInstruction(String flowId, Instruction instruction, String url, String screenName, long dismissDelayInMs) {
            print("instruction on " + screenName + ": " + instruction.assistInfo.type + " " + url);
        }

        @Override
        public void onLeapFlowDiscovery(LeapFlowDiscovery leapFlowDiscovery) {
            print("discovery: " + leapFlowDiscovery.getName());
        }

        @Override
        public void onLeapContextEvent(String uiContext) {
            print("context event: " + uiContext);
        }

        @Override
        public void onActivityResume(Activity activity) {
            print("resumed " + activity.getClass().getSimpleName());
        }

        @Override
        public void onActivityPause() {
        }

        @Override
        public void onSubFlowAutoStart(LeapFlowDiscovery leapFlowDiscovery) {
        }

        @Override
        public void downloadConfigSounds(Map<String, List<SoundInfo>> soundUrls) {
        }

        @Override
        public boolean isInDiscovery() {
            return false;
        }

        @Override
        public void onWindowDetected(View view) {
        }

        @Override
        public void onWebViewDetected(WebView webView) {
        }

        @Override
        public void onPageContext(String detectionType, Map<String, String> pageContext) {
        }

        @Override
        public void onAnchorViewChanged(View view) {
        }

        @Override
        public void resetPastUserExpForProject(int projectId) {
        }
    }
}
