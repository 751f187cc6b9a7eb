/*
 * The concrete delegate for one EditText. It picks an anonymous or plain watcher by target type,
 * attaches it as a text listener and registers itself with BehavioTimings. On each physical
 * key-up, it passes the watcher a relative time and the sensor statistics gathered since the
 * previous recorded key-up. Key events count as virtual while imeActive is still true or the
 * device id is negative, and only non-virtual key-ups are recorded.
 */
package com.landalio.mobilesdk;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.EditText;

import org.json.JSONArray;

final class TextFieldDelegate extends BehavioEditTextDelegate {

    private String fieldName = "defaultFieldName";

    private String targetType = null;
    private EditText editText = null;
    private FieldSpec watcher = null;
    private Context context = null;
    /**
     * Starts true, is cleared by the first onKeyPreIme and is never set back. Until a pre-IME key
     * arrives, every key event counts as virtual.
     */
    private boolean imeActive = true;

    public TextFieldDelegate(Context context, EditText editText, String targetType) {
        this.context = context;
        this.editText = editText;
        this.targetType = targetType;

        if (BehavioTimings.FIELD_TYPE_ANONYMOUS_TEXT_ALPHANUM.equals(targetType)) {
            // The watcher starts with the default name; setFieldName later renames the delegate
            // and its watcher together.
            this.watcher = new AnonymousTextWatcher(fieldName);
        } else {
            this.watcher = new PlainTextWatcher(fieldName);
        }

        // This registration runs inside the widget's constructor via create. onFocusChanged
        // registers again on every focus gain.
        BehavioTimings.registerDelegate(this, this.context);

        editText.addTextChangedListener(watcher);
    }

    @Override
    public final void clearText() {
        // setText("") fires the watcher's text-change callbacks first; reset() then clears
        // whatever state that edit produced.
        this.editText.setText("");
        this.watcher.reset();
    }

    @Override
    public final String getFieldName() {
        return this.fieldName;
    }

    @Override
    public final void setFieldName(String fieldName) {
        this.fieldName = fieldName;
        this.watcher.setFieldName(fieldName);
    }

    @Override
    final String getTargetType() {
        return targetType;
    }

    @Override
    final EditText getEditText() {
        return editText;
    }

    @Override
    final Context getHostContext() {
        return context;
    }

    @Override
    final FieldSpec getWatcher() {
        return watcher;
    }

    @Override
    final JSONArray getTimingJson() {
        return this.watcher.getTimingArray();
    }

    @Override
    public final void onKeyPreIme(int keyCode, KeyEvent event) {
        imeActive = false;
    }

    @Override
    public final void onKeyDown(int keyCode, KeyEvent event) {
        if (BehavioTimings.monitoringEnabled && (event != null)) {
            BehavioTimings.notifyKeyEvent();
        }
    }

    @Override
    public final void onKeyUp(int keyCode, KeyEvent event) {
        if (BehavioTimings.monitoringEnabled && (event != null)) {
            BehavioTimings.notifyKeyEvent();
            if (!isVirtualKeyEvent(event)) {
                long currentTime = System.currentTimeMillis();
                long eventTime = event.getEventTime();
                // The time is the current wall-clock time minus the watcher's reference time, not
                // the event's uptime. With a reference of 10000 and a current time of 10250, it
                // records 250. eventTime is only the fallback when there is no watcher.
                long relativeTime = currentTime - (watcher != null ? watcher.getReferenceTime() : eventTime);

                if (watcher != null) {
                    watcher.recordEvent(
                        KeyEvent.ACTION_UP,
                        event.getUnicodeChar(),
                        relativeTime,
                        -1,
                        BehavioTimings.sensorCollector.linearAccelXShort,
                        BehavioTimings.sensorCollector.linearAccelYShort,
                        BehavioTimings.sensorCollector.linearAccelZShort,
                        BehavioTimings.sensorCollector.gyroXShort,
                        BehavioTimings.sensorCollector.gyroYShort,
                        BehavioTimings.sensorCollector.gyroZShort);
                    // Resetting right after recording makes each key-up carry only the sensor
                    // statistics gathered since the previous recorded key-up.
                    BehavioTimings.sensorCollector.resetShortStats();
                }
            }
        }
    }

    /** Returns true if the event does not come from a physical keyboard,
     * i.e. its device id is negative or no pre-IME key event has been seen yet.
     */
    private boolean isVirtualKeyEvent(KeyEvent keyEvent) {
        boolean virtualKeyboard = imeActive;
        if (keyEvent != null) {
            virtualKeyboard |= (keyEvent.getDeviceId() < 0);
        }
        return virtualKeyboard;
    }
}
