/*
 * Registers BiometricModule with React Native; JavaScript reaches it by the module's own name.
 */
package com.ixnotec.vb.voiceid;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

public class BiometricPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call creates a new BiometricModule bound to the React context passed in.
        return Collections.<NativeModule>singletonList(new BiometricModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The package supplies no native views, only the module.
        return Collections.emptyList();
    }
}
