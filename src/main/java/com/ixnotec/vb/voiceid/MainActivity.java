/*
 * Hosts the React Native root component "VoiceID" and shows the splash screen before the React
 * activity setup runs.
 */
package com.ixnotec.vb.voiceid;

import android.os.Bundle;

import com.facebook.react.ReactActivity;

import org.devio.rn.splashscreen.SplashScreen;

public class MainActivity extends ReactActivity {

    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        return "VoiceID";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The splash is shown before super.onCreate so it covers the screen while React loads.
        SplashScreen.show(this);
        super.onCreate(savedInstanceState);
    }
}
