package com.ixnotec.vb.voiceid;

import android.content.Context;

import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The part of React Native that stands in on the JVM, where React's native libraries (its
 * JavaScript engine and bridge) can't load: SoLoader finds no native library to set up and reports
 * each one as loaded, the activity loads no JavaScript app into a root view, and the maps that
 * modules send to JavaScript are Java-only maps instead of native ones.
 * Registered in robolectric.properties.
 */
public final class ReactOnJvmShadows {

    private ReactOnJvmShadows() {
    }

    @Implements(SoLoader.class)
    public static class ShadowSoLoader {
        @Implementation
        protected static void init(Context context, boolean nativeExopackage) {
        }

        @Implementation
        protected static boolean loadLibrary(String shortName) {
            return true;
        }
    }

    @Implements(ReactActivityDelegate.class)
    public static class ShadowReactActivityDelegate {
        @Implementation
        protected void loadApp(String appKey) {
        }
    }

    @Implements(Arguments.class)
    public static class ShadowArguments {
        @Implementation
        protected static WritableMap createMap() {
            return new JavaOnlyMap();
        }
    }
}
