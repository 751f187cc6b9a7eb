/*
 * A FieldSpec variant that hides which keys were typed. Every recorded event carries the number of
 * key-up events recorded before it in place of the key code, so typing "ab" records 0 and then
 * 1. reset() restarts this count along with the base state.
 */
package com.landalio.mobilesdk;

import android.view.KeyEvent;

import com.landalio.mobilesdk.utils.Statistics;

final class AnonymousTextWatcher extends FieldSpec {

    private int insertCount = 0;

    protected AnonymousTextWatcher(String fieldName) {
        super(fieldName);
        watcherName = "BehavioAnonymousEditTextWatcher";
    }

    // the typed key is replaced by a running counter
    @Override
    protected final void recordEvent(int action, int keyCode, long eventTime, double x, Statistics accelerometerX, Statistics accelerometerY, Statistics accelerometerZ, Statistics gyroscopeX, Statistics gyroscopeY, Statistics gyroscopeZ) {
        super.recordEvent(action, insertCount, eventTime, x, accelerometerX, accelerometerY, accelerometerZ, gyroscopeX, gyroscopeY, gyroscopeZ);
        // The counter is incremented after recording, so the first key-up gets 0. ACTION_UP is
        // what TextFieldDelegate.onKeyUp passes.
        if (action == KeyEvent.ACTION_UP) insertCount++;
    }

    @Override
    protected final void reset() {
        super.reset();
        insertCount = 0;
    }

    @Override
    protected final String getWatcherName() {
        return watcherName;
    }
}
