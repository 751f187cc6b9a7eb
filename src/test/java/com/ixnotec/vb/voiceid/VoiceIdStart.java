package com.ixnotec.vb.voiceid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import com.facebook.react.NativeModuleRegistryBuilder;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.NativeModuleRegistry;
import com.facebook.react.bridge.ReactApplicationContext;
import com.ixnotec.vb.voiceid.app.AppConstants;

import java.io.IOException;

import nssstub.NssServer;

import org.devio.rn.splashscreen.SplashScreenModule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * The program's start on this host: Android (Robolectric) launches SplashActivity, which hands on
 * to MainActivity, whose splash dialog the host's SplashScreen module hides; the host's packages
 * also give BiometricModule, whose calls reach the NSS server replacement: the one at
 * -Dnss.server.url, else one started here on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceIdStart {

    private static NssServer server;

    /** Starts the server replacement unless nss.server.url names one, and points the app at it. */
    static synchronized void serverReplacement() throws IOException {
        if (server == null && System.getProperty("nss.server.url") == null) {
            restartServerReplacement(0);
            System.setProperty("nss.server.url", server.getUrl());
        }
    }

    static synchronized void stopServerReplacement() {
        server.stop();
    }

    /** Starts it on the port (0: a free one) for the credentials that AppConstants gives. */
    static synchronized void restartServerReplacement(int port) throws IOException {
        server = new NssServer(port, AppConstants.AUTH_BASIC_USERNAME, AppConstants.AUTH_BASIC_PASSWORD).start();
    }

    static MainActivity launchMainActivity() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        assertTrue(splash.isFinishing());
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** Creates the modules of MainApplication's packages as React's host does, for the activity. */
    static NativeModuleRegistry nativeModules(MainActivity activity) {
        ReactInstanceManager host = ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactInstanceManager();
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        NativeModuleRegistryBuilder modules = new NativeModuleRegistryBuilder(context, host);
        for (ReactPackage reactPackage : host.getPackages()) {
            // React's own lazy packages need its native libraries
            if (!(reactPackage instanceof TurboReactPackage)) modules.processPackage(reactPackage);
        }
        context.onHostResume(activity);
        return modules.build();
    }

    static BiometricModule biometricModule(MainActivity activity) {
        return (BiometricModule) nativeModules(activity).getModule("BiometricModule");
    }

    @Test
    public void splashLeadsToMainActivityWhoseHostGivesBiometricAndSplashScreenModules() throws IOException {
        serverReplacement();
        MainActivity main = launchMainActivity();
        Dialog splashScreen = ShadowDialog.getLatestDialog();
        assertNotNull(splashScreen);
        assertTrue(splashScreen.isShowing());

        NativeModuleRegistry modules = nativeModules(main);
        ((SplashScreenModule) modules.getModule("SplashScreen")).hide();
        assertFalse(splashScreen.isShowing());
        BiometricModule module = (BiometricModule) modules.getModule("BiometricModule");
        JsPromise session = new JsPromise();
        module.startSession("start_user", "en", session);
        System.out.println("startSession -> " + session.value + (session.rejection != null ? " rejected: " + session.rejection : ""));
        assertNotNull(session.value);
        JsPromise end = new JsPromise();
        module.endSession(end);
        System.out.println("endSession -> " + end.value);
        assertEquals(null, end.rejection);
    }
}
