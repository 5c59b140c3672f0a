/*
 * Bridges a React Native app to the Leap Android SDK: the JavaScript-callable methods forward to
 * static Leap calls to start the SDK, send user properties, scale web views, disable it, and start
 * or embed projects. Property maps from JavaScript are walked key by key and added to a Leap
 * builder, with numbers cut to longs and prefixed strings turned into dates. The constructor
 * registers two SDK listeners that re-emit SDK events to JavaScript through the device event
 * emitter under two event names. Only the element-action listener is kept, so that invalidate can
 * remove it.
 */
package is.leap.rnandroid.aui;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import is.leap.android.LeapEventCallbacks;
import is.leap.android.aui.Leap;
import is.leap.android.core.LeapElementActionCallbacks;

import java.util.Map;

public class LeapReactNativeModule extends ReactContextBaseJavaModule {

    /**
     * getName returns this, so JavaScript finds the module under this name.
     */
    public static final String LEAP_REACT_NATIVE_LIBRARY = "LeapReactNative";
    public static final String LEAP_CALLBACKS = "LeapCallbacks";
    public static final String LEAP_ELEMENT_ACTION_CALLBACKS = "LeapElementActionCallbacks";
    // String values with this prefix are sent as dates
    public static final String DATE_TYPE_PREFIX = "Date:";
    /**
     * Holds the exact instance the constructor registered, because invalidate must remove that
     * same object.
     */
    private final LeapElementActionCallbacks elementActionCallbacks;

    public LeapReactNativeModule(ReactApplicationContext context) {
        super(context);
        setLeapEventEmitter(context);
        elementActionCallbacks = setLeapAUIActionEventEmitter(context);
    }

    /**
     * A reload or a new React context builds a new module, so this one's callbacks go with it.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        Leap.removeLeapElementActionCallbacks(elementActionCallbacks);
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public void start(String apiKey) {
        Leap.start(apiKey);
    }

    @ReactMethod
    public void startWithProperties(String apiKey, ReadableMap properties) {
        // A null map starts the SDK with no properties, just as start does.
        if (properties == null) {
            Leap.start(apiKey);
            return;
        }
        Leap.Builder leapBuilder = Leap.withBuilder(apiKey);

        ReadableMapKeySetIterator iterator = properties.keySetIterator();
        String key;
        while (iterator.hasNextKey()) {
            key = iterator.nextKey();
            ReadableType valueType = properties.getType(key);
            switch (valueType) {
                case Number:
                    // The cast truncates toward zero, so 3.9 is sent as 3 and -2.5 as -2.
                    leapBuilder.addProperty(key, (long) properties.getDouble(key));
                    break;
                case String:
                    String value = properties.getString(key);
                    if (value != null && value.startsWith(DATE_TYPE_PREFIX)) {
                        // Splitting on the prefix gives an empty first element followed by the
                        // rest. For example, "Date:x" becomes ["", "x"], so index 1 is the text
                        // handed to Util.getDate.
                        value = value.split(DATE_TYPE_PREFIX)[1];
                        leapBuilder.addProperty(key, Util.getDate(value));
                    } else {
                        leapBuilder.addProperty(key, String.valueOf(value));
                    }
                    break;
                // Maps, arrays, booleans and nulls add no property and raise no error.
                case Map:
                case Array:
                case Boolean:
                case Null:
                default:
                    break;
            }
        }
        // Starts only after every supported key has been added, so the SDK receives all properties
        // at start.
        leapBuilder.start();
    }

    @ReactMethod
    public void flushProperties(ReadableMap properties) {
        if (properties == null) {
            return;
        }
        // Converts values exactly as startWithProperties does, but flushes them to an SDK that is
        // presumably already running instead of starting it. A null map sends nothing.
        Leap.PropertyBuilder propertyBuilder = Leap.withPropertyBuilder();

        ReadableMapKeySetIterator iterator = properties.keySetIterator();
        String key;
        while (iterator.hasNextKey()) {
            key = iterator.nextKey();
            ReadableType valueType = properties.getType(key);
            switch (valueType) {
                case Number:
                    propertyBuilder.addProperty(key, (long) properties.getDouble(key));
                    break;
                case String:
                    String value = properties.getString(key);
                    if (value != null && value.startsWith(DATE_TYPE_PREFIX)) {
                        value = value.split(DATE_TYPE_PREFIX)[1];
                        propertyBuilder.addProperty(key, Util.getDate(value));
                    } else {
                        propertyBuilder.addProperty(key, String.valueOf(value));
                    }
                    break;
                case Map:
                case Array:
                case Boolean:
                case Null:
                default:
                    break;
            }
        }
        propertyBuilder.flush();
    }

    /**
     * Static bridge methods like this one keep no module state and pass their arguments straight
     * to Leap.
     */
    @SuppressWarnings("unused")
    @ReactMethod
    public static void updateWebViewScale(final float scale) {
        Leap.updateWebViewScale(scale);
    }

    @ReactMethod
    public static void disable() {
        Leap.disable();
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public static void startProject(String projectId, boolean layoutDefault) {
        Leap.startProject(projectId, layoutDefault);
    }

    @ReactMethod
    public static void embedProject(String projectId) {
        Leap.embedProject(projectId);
    }

    @Override
    public String getName() {
        return LEAP_REACT_NATIVE_LIBRARY;
    }

    private static void setLeapEventEmitter(final ReactApplicationContext context) {
        Leap.setLeapEventCallbacks(new LeapEventCallbacks() {
            @Override
            public void onEvent(Map<String, String> eventInfo) {
                // A null event is dropped before conversion, so JavaScript never receives an empty
                // payload.
                if (eventInfo == null) return;
                WritableMap writableMap = Util.toWritableMap(eventInfo);
                // JavaScript listeners must subscribe to LEAP_CALLBACKS to receive these maps.
                context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(LEAP_CALLBACKS, writableMap);
            }
        });
    }

    /**
     * Registers the listener with Leap and returns it, so the constructor can store the same
     * reference for removal.
     */
    private static LeapElementActionCallbacks setLeapAUIActionEventEmitter(final ReactApplicationContext context) {
        LeapElementActionCallbacks callbacks = new LeapElementActionCallbacks() {
            @Override
            public void onEventAction(String actionType, Object actionData) {
                // Unlike the event listener, this one has no null check, and both the action type
                // and its data go to Util for conversion.
                WritableMap writableMap = Util.toWritableMap(actionType, actionData);
                context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(LEAP_ELEMENT_ACTION_CALLBACKS, writableMap);
            }
        };
        Leap.addLeapElementActionCallbacks(callbacks);
        return callbacks;
    }
}
