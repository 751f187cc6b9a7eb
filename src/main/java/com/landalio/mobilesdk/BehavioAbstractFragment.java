/*
 * A Fragment base that hands view creation and lifecycle callbacks to a FragmentMonitor built from
 * the host activity in onCreate. onCreateView and onDestroyView are final, so the monitor always
 * supplies and tears down the view. On the way up the monitor is called after super (start,
 * resume); on the way down it is called before super (pause, stop, destroy view).
 */
package com.landalio.mobilesdk;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public abstract class BehavioAbstractFragment extends Fragment implements IBehavioFragmentExtension {

    private static final String TAG = "BehavioAbstractFragment";

    /**
     * This stays null until onCreate runs, so onCreateView and every later callback rely on
     * onCreate having run first.
     */
    private FragmentMonitor delegate = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        FragmentActivity fragmentActivity = getActivity();
        LogBridge.i(TAG, "onCreate()  activity: " + fragmentActivity);
        this.delegate = new FragmentMonitor(fragmentActivity);
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogBridge.i(TAG, "onCreateView() ");
        return delegate.onCreateView(inflater, container, this);
    }

    @Override
    public final void onDestroyView() {
        LogBridge.i(TAG, "onDestroy() ");
        delegate.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        LogBridge.i(TAG, "onPause() ");
        delegate.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        LogBridge.i(TAG, "onResume() ");
        super.onResume();
        delegate.onResume();
    }

    @Override
    public void onStop() {
        LogBridge.i(TAG, "onStop() ");
        delegate.onStop();
        super.onStop();
    }

    @Override
    public void onStart() {
        LogBridge.i(TAG, "onStart() ");
        super.onStart();
        // onStart is reported to the monitor as onRestart, including the very first start.
        delegate.onRestart();
    }

}
