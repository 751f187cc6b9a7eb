package com.landalio.mobilesdk;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A fragment whose view is created through a FragmentMonitor: the monitor asks it for its content.
 */
public interface IBehavioFragmentExtension {

    View onCreateMonitoredView(LayoutInflater inflater, ViewGroup container);
}
