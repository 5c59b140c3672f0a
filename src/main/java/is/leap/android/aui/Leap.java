/*
 * Public entry point of the SDK: static calls that forward to LeapCore and to the UiManager
 * singleton. init must come first, since it starts the core and registers the listener UiManager
 * reports through, so the instructions the core produces reach the AUI. The example app calls
 * init, then setLeapEventCallbacks, then start with its key. The two builders collect user
 * attributes in a map and hand it over only on start or flush.
 */
package is.leap.android.aui;

import android.app.Application;

import is.leap.android.LeapEventCallbacks;
import is.leap.android.core.LeapCore;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.LeapElementActionCallbacks;
import is.leap.android.core.data.model.ProjectProps;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The SDK as the app sees it: the core, with the AUI showing its instructions.
 */
public class Leap {

    /**
     * Starts the core and hands it the AUI.
     */
    public static void init(Application application) {
        LeapCore.init(application);
        // The core is given UiManager and returns the listener that UiManager reports visible,
        // completed and acted-on instructions through.
        UiManager uiManager = UiManager.getInstance();
        uiManager.setUIListener(LeapCoreInternal.Injector.getUIListener(uiManager));
    }

    public static void start(String apiKey) {
        LeapCore.start(apiKey);
    }

    public static Builder withBuilder(String apiKey) {
        return new Builder(apiKey);
    }

    public static PropertyBuilder withPropertyBuilder() {
        return new PropertyBuilder();
    }

    public static void updateWebViewScale(float scale) {
        LeapCore.updateWebViewScale(scale);
    }

    public static void disable() {
        LeapCore.disable();
    }

    /**
     * Starts the project with the saved API key; layoutDefault starts it afresh.
     */
    public static void startProject(String projectId, boolean layoutDefault) {
        // API key and properties are passed as null. The two project calls differ only in the
        // flags given to ProjectProps: embedProject sets the second flag to true and never sets
        // the third.
        LeapCore.start(null, null, new ProjectProps(projectId, false, layoutDefault));
    }

    public static void embedProject(String projectId) {
        LeapCore.start(null, null, new ProjectProps(projectId, true, false));
    }

    public static void setLeapEventCallbacks(LeapEventCallbacks callbacks) {
        LeapCoreInternal.setLeapEventCallbacks(callbacks);
    }

    public static void addLeapElementActionCallbacks(LeapElementActionCallbacks callbacks) {
        UiManager.getInstance().addElementActionCallbacks(callbacks);
    }

    public static void removeLeapElementActionCallbacks(LeapElementActionCallbacks callbacks) {
        UiManager.getInstance().removeElementActionCallbacks(callbacks);
    }

    /**
     * User attributes sent with the start.
     */
    public static class Builder {
        private final String apiKey;
        /**
         * A HashMap, so adding the same key twice keeps only the last value, whichever overload
         * set it. Long, String and Date values share this one map.
         */
        private final Map<String, Object> properties = new HashMap<>();

        /**
         * Package-private, so apps get a Builder only through withBuilder.
         */
        Builder(String apiKey) {
            this.apiKey = apiKey;
        }

        public Builder addProperty(String key, long value) {
            properties.put(key, value);
            return this;
        }

        public Builder addProperty(String key, String value) {
            properties.put(key, value);
            return this;
        }

        public Builder addProperty(String key, Date value) {
            properties.put(key, value);
            return this;
        }

        public void start() {
            // Passes no ProjectProps, unlike startProject and embedProject.
            LeapCore.start(apiKey, properties, null);
        }
    }

    /**
     * User attributes flushed to the core on their own.
     */
    public static class PropertyBuilder {
        private final Map<String, Object> properties = new HashMap<>();

        public PropertyBuilder addProperty(String key, long value) {
            properties.put(key, value);
            return this;
        }

        public PropertyBuilder addProperty(String key, String value) {
            properties.put(key, value);
            return this;
        }

        public PropertyBuilder addProperty(String key, Date value) {
            properties.put(key, value);
            return this;
        }

        public void flush() {
            // The map is not cleared afterwards, so a second flush on the same builder sends every
            // earlier property again.
            LeapCore.flushData(properties);
        }
    }
}
