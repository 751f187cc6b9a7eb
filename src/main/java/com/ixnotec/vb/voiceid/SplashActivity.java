/*
 * Acts as a launch trampoline: it copies the incoming intent's data URI and action onto an
 * explicit intent for MainActivity, starts it, and finishes itself so it stays out of the back
 * stack.
 */
package com.ixnotec.vb.voiceid;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        Intent intent = getIntent();
        Uri data = null;
        String action = null;
        if (intent != null) {
            data = intent.getData ();
            action = intent.getAction ();
        }
        // Only the data and action are carried over; extras, flags and categories of the incoming
        // intent are not copied.
        Intent mainIntent = new Intent(this, MainActivity.class);
        if (data != null) {
            mainIntent.setData(data);
        }
        if (action != null) {
            mainIntent.setAction(action);
        }
        startActivity(mainIntent);
        // finish() runs right after startActivity, so returning from MainActivity does not come
        // back to this screen.
        finish();
    }
}
