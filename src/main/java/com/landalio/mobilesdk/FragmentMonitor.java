package com.landalio.mobilesdk;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Ties a monitored fragment's lifecycle to BehavioTimings for its host activity: resuming starts
 * monitoring with the activity as the current context, pausing and stopping pause it, a restart
 * restores the focus of the monitored field, and destroying the view destroys the activity's
 * monitoring state.
 */
final class FragmentMonitor {

    private final Activity activity;

    FragmentMonitor(Activity activity) {
        this.activity = activity;
    }

    View onCreateView(LayoutInflater inflater, ViewGroup container, IBehavioFragmentExtension extension) {
        return extension.onCreateMonitoredView(inflater, container);
    }

    void onResume() {
        BehavioTimings.resumeMonitoring(activity);
    }

    void onPause() {
        BehavioTimings.pauseMonitoring(activity);
    }

    void onStop() {
        BehavioTimings.pauseMonitoring(activity);
    }

    void onRestart() {
        BehavioTimings.restoreFocus();
    }

    void onDestroy() {
        BehavioTimings.destroy(activity);
    }
}
