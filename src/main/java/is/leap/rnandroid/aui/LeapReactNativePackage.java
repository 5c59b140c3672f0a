/*
 * React Native calls both factory methods with the app's context. Each call to createNativeModules
 * builds a new LeapReactNativeModule, returned in a list that cannot be modified.
 */
package is.leap.rnandroid.aui;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers LeapReactNativeModule with React Native. It has no views.
 */
public class LeapReactNativePackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.<NativeModule>singletonList(new LeapReactNativeModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
