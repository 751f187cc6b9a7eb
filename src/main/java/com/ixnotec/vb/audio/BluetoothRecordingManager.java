/*
 * Decides whether to record through a Bluetooth headset and, if so, sets up an SCO audio link
 * before telling the caller to begin. checkAndRecord saves the current audio mode, then either
 * switches to communication mode and starts SCO, or reports false at once. The result goes through
 * OnStartRecording: true when a broadcast reports SCO connected, false when the 3000 ms timer
 * fires. stopBluetoothRecording stops SCO and restores the mode saved by the last checkAndRecord,
 * or normal mode if checkAndRecord never ran.
 */
package com.ixnotec.vb.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.ixnotec.vb.VbLog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This class is responsible to detect availability of bluetooth microphone and if detected start recording over a SCO connection
 */
class BluetoothRecordingManager {

    private static final String TAG = BluetoothRecordingManager.class.getSimpleName();
    /**
     * Static, so one saved mode is shared by all calls and each checkAndRecord overwrites it.
     */
    private static int nCurrentMode = AudioManager.MODE_NORMAL;
    private static final int TIMEOUT = 3000;


    static void checkAndRecord(Context context, OnStartRecording onStartRecording) {
        final AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Saved before any mode change so that stopBluetoothRecording can put it back.
        nCurrentMode = mAudioManager.getMode();

        if (isBluetoothON(mAudioManager)) {
            VbLog.d(TAG, "start bluetooth recording calling");
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            startBluetoothRecording(onStartRecording, mAudioManager, context);
        } else{
            VbLog.d(TAG, "bluetooth_off");
            onStartRecording.onStartRecording(false);
        }
    }

    /**
     * starts recording using SCO connection
     */
    private static void startBluetoothRecording(final OnStartRecording onStartRecording, final AudioManager mAudioManager,
                                               final Context context) {
        VbLog.enter(TAG, "startBluetoothRecording");

        // The timer gives the SCO connection TIMEOUT ms; a connected broadcast cancels it.
        final Timer timer = new Timer();

        TimerTask timerTask = getTimerTask(onStartRecording, mAudioManager);

        VbLog.d("inside", "startBlue rec");
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra reads as -1, which matches no state; every state except
                // connected is ignored.
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE,
                        -1);
                VbLog.d("inside onRcv", "state=" + state);

                if (AudioManager.SCO_AUDIO_STATE_CONNECTED == state) {
                    timer.cancel();
                    VbLog.d("inside onRcv", "Unregister rcvr");
                    // The receiver unregisters itself so that later SCO updates do not call back
                    // again.
                    context.unregisterReceiver(this);
                    VbLog.d("inside onRcv", "Connected Record from bluetooth");
                    onStartRecording.onStartRecording(true);
                }

            }
        };

        VbLog.d(TAG, "calling register broadcast receiver");
        // Registered before SCO is started so that the connected broadcast arrives after the
        // receiver is in place.
        context.registerReceiver(receiver, new IntentFilter(
                AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));

        // On timeout the receiver is unregistered and the timer's thread ends; a receiver that
        // already unregistered itself has connected, and the timeout then does nothing.
        final TimerTask timeoutTask = timerTask;
        timerTask = new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                try {
                    context.unregisterReceiver(receiver);
                } catch (IllegalArgumentException alreadyConnected) {
                    return;
                }
                timeoutTask.run();
            }
        };

        // An SCO link that is already on is stopped and restarted, so a new connection is made
        // while the receiver is listening.
        if (mAudioManager.isBluetoothScoOn()) {
            VbLog.d(TAG, "stopped SCO");
            mAudioManager.stopBluetoothSco();

            timer.schedule(timerTask, TIMEOUT);

            VbLog.d(TAG, "Starting SCO");
            mAudioManager.startBluetoothSco();
        } else {
            VbLog.d(TAG, "Starting SCO");
            timer.schedule(timerTask, TIMEOUT);
            mAudioManager.startBluetoothSco();
        }

    }

    /**
     * Stop recording using SCO
     */
    static void stopBluetoothRecording(Context context) {
        AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
       if (mAudioManager.isBluetoothScoOn()) {
            VbLog.d(TAG, "stopped SCO");
            mAudioManager.stopBluetoothSco();
        }
        // The mode is restored whether or not SCO was on.
        mAudioManager.setMode(nCurrentMode);

    }

    /**
     * On timeout the task runs on the timer's thread, stops SCO and tells the caller to record
     * without the headset.
     */
    static TimerTask getTimerTask(final OnStartRecording onStartRecording, final AudioManager mAudioManager) {
        return new TimerTask() {
            @Override
            public void run() {
                //Disables the Sco, when timeout hits.
                mAudioManager.stopBluetoothSco();
                onStartRecording.onStartRecording(false);
            }
        };
    }

    /**
     * Utility method which determines whether a bluetooth microphone can be used for recording.
     */
    private static boolean isBluetoothON(final AudioManager mAudioManager) {
        // Requires both SCO availability outside calls and an active A2DP route.
        return mAudioManager.isBluetoothScoAvailableOffCall() && mAudioManager.isBluetoothA2dpOn();
    }

    /**
     * isHeadSet is true only from the SCO connected broadcast, and false from the Bluetooth-off
     * path or the timeout.
     */
    interface OnStartRecording {
        void onStartRecording(boolean isHeadSet);
    }
}
