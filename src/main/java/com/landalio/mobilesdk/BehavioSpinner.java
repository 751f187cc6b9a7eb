/*
 * A Spinner that logs its own touches, item selections and, during an active touch, motion-sensor
 * samples. Entries go into a JSONArray that clear() registers with BehavioTimings under
 * "dropdown#" plus the view tag. Every entry passes through the synchronized recordTouch, which
 * also tracks the previous action, item and time. One static SensorDispatcher serves all spinners:
 * the first spinner registers it for linear acceleration and gyroscope, and later spinners join
 * its list. Samples reach a spinner only while its touchActive flag is set by ACTION_DOWN and not
 * yet cleared by ACTION_UP, ACTION_CANCEL or a selection.
 */
package com.landalio.mobilesdk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Extended Spinner used to monitor the user interaction: touches, item selections and
 * motion sensor events while the spinner is touched.
 */
public class BehavioSpinner extends android.widget.Spinner implements View.OnTouchListener, AdapterView.OnItemSelectedListener {
    /**
     * The action code written for item selections. recordTouch treats it like ACTION_UP when
     * ending a touch.
     */
    private static final int SPINNER_ITEM_SELECTED = 6;
    /**
     * Action codes for dispatched sensor samples. Only 530 gets the "ac" tag in its point array;
     * gyroscope points get 8, like touch points.
     */
    private static final int SENSOR_ACCELEROMETER = 530;
    private static final int SENSOR_GYROSCOPE = 531;
    private static final String MODE_SPINNER = "s";
    /**
     * Checked on each axis of both sensors. A sample is dropped unless at least one absolute axis
     * value reaches the threshold: (0.01, -0.02, 0.029) is dropped, while (0.0, 0.03, 0.0) passes.
     */
    private static float accelThreshold = 0.03F;
    private static final String TAG = "BehavioSpinner";
    /**
     * One listener shared by every spinner in the process. It is null until the first spinner
     * registers, and again after deinit unregisters it.
     */
    private static SensorDispatcher sensorListener;
    /**
     * The minimum wall-clock gap, per sensor type, between dispatched samples. With 10 ms, samples
     * at 1000, 1005 and 1010 ms dispatch the first and third.
     */
    private static int minIntervalMs = 10;
    /**
     * Uptime when the field initialisers run, before initialize. Every logged time is a
     * millisecond offset from it.
     */
    private final long startTime = SystemClock.uptimeMillis();
    private final Context context;
    private String timingName = "dropdown#";
    /**
     * clear() replaces this array; recordTouch writes nothing while it is null.
     */
    private JSONArray touchLog = null;
    private boolean touchActive = false;
    /**
     * These hold the previous entry's action, item and offset, with -1 meaning none yet. lastItem
     * is also set directly by onItemSelected.
     */
    private int lastAction = -1;
    private int lastItem = -1;
    private long lastEventTime = -1;

    public BehavioSpinner(Context context) {
        super(context);
        this.context = context;
        initialize();
    }

    public BehavioSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initialize();
    }

    public BehavioSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initialize();
    }

    private void initialize() {
        // The tag is cast to String, so a non-String tag throws ClassCastException and a null tag
        // appends "null". The name is fixed from here on, even if the tag changes later.
        timingName += (String) getTag();

        // clear() runs before the listeners are attached, so the log is registered with
        // BehavioTimings and the selection set to 0 first.
        this.clear();
        this.setOnItemSelectedListener(this);
        this.setOnTouchListener(this);

        // Only the first spinner registers with the SensorManager; later ones join the existing
        // dispatcher. The boolean result is ignored here.
        registerAccelerometerSensor(context, this);
    }

    /**
     * Unregisters the one shared dispatcher for every spinner, not only this one. When a
     * SensorManager is available, the dispatcher is also dropped, so the next spinner constructed
     * creates a fresh one with only itself in it.
     */
    public final void deinit() {
        unregisterAccelerometerSensor(context);
    }

    public final String getFieldName() {
        return timingName;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        SpinnerAdapter adapter = this.getAdapter();
        // Only ArrayAdapter items are logged, as the char code of the first character of the text
        // the item shows; for example, "Sweden" logs 83 and an empty item logs -1.
        if (adapter != null && adapter instanceof ArrayAdapter) {
            ArrayAdapter arrayAdapter = (ArrayAdapter) adapter;
            String item = String.valueOf(arrayAdapter.getItem(position));
            lastItem = item.isEmpty() ? -1 : item.charAt(0);
            // A null event makes the offset use the current uptime, since selections carry no
            // MotionEvent.
            recordTouch(SPINNER_ITEM_SELECTED, lastItem, null, null, null, getEventTimeOffset(SPINNER_ITEM_SELECTED, null), -1.0f);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event != null) {
            int action = event.getAction();
            int historySize = event.getHistorySize();
            // Batched historical samples are logged first, each as ACTION_MOVE with its own time,
            // then the current sample with the real action, so entries stay in time order.
            for (int i = 0; i < historySize; i++) {
                recordTouch(MotionEvent.ACTION_MOVE, lastItem, new Float(event.getHistoricalX(i)), new Float(event.getHistoricalY(i)), null, toRelativeTime(MotionEvent.ACTION_MOVE, event.getHistoricalEventTime(i)), event.getHistoricalPressure(i));
            }
            // getAction keeps pointer-index bits, so a secondary pointer's down or up does not
            // equal ACTION_DOWN or ACTION_UP in recordTouch.
            recordTouch(action, lastItem, new Float(event.getX()), new Float(event.getY()), null, getEventTimeOffset(action, event), event.getPressure());
        }
        // Returning false leaves the event unconsumed, so the Spinner's own onTouchEvent still
        // runs.
        return false;
    }

    private long getEventTimeOffset(int action, MotionEvent event) {
        return toRelativeTime(action, (event != null) ? event.getEventTime() : SystemClock.uptimeMillis());
    }

    private long toRelativeTime(int action, long eventTime) {
        // Both branches subtract startTime, so the action never changes the result. For example,
        // uptime 5300 with a startTime of 5000 gives 300.
        return (action == MotionEvent.ACTION_DOWN) ? eventTime - startTime : eventTime - startTime;
    }

    public final void clear() {
        // A fresh array is registered under the same name with mode "s" on each call; the previous
        // array is no longer written to.
        touchLog = new JSONArray();
        BehavioTimings.addCustomJSONArrayTiming(timingName, MODE_SPINNER, touchLog);
        setSelection(0);
    }

    /**
     * Entry layout: [action, item, time]; then [8 or "ac", x, y, optional z] when both x and y are
     * given; then ["pr", pressure] when pressure is not negative. For example, a down at (12.5,
     * 40.0) with pressure 0.5, offset 300 and item -1 holds 0, -1, 300, [8, 12.5, 40.0] and ["pr",
     * 0.5]. Touch callbacks, selections and SensorDispatcher all call it.
     */
    private synchronized void recordTouch(int action, int item, Float x, Float y, Float z, long eventTime, float pressure) {
        // The flag is cleared before this entry is written and set only after a down is written.
        // As a result, sensor samples are forwarded strictly between a down and the next up, cancel
        // or selection.
        if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL) || (action == SPINNER_ITEM_SELECTED)) {
            touchActive = false;
        }

        final String logPrefix = "recordTouch(" + action + "," + item + ") ";

        if (touchLog != null) {
            JSONArray touch = new JSONArray();

            touch.put(action);
            touch.put(item);
            touch.put(eventTime);

            if ((x != null) && (y != null)) {
                // put(double) throws JSONException for NaN or infinite values. In that case only
                // the point array is lost, and the rest of the entry is still logged.
                try {
                    JSONArray point = new JSONArray();
                    if (action == SENSOR_ACCELEROMETER) point.put("ac");
                    else point.put(8);

                    point.put(x.doubleValue());
                    point.put(y.doubleValue());

                    if (z != null) point.put(z.doubleValue());

                    touch.put(point);
                } catch (JSONException e) {
                    LogBridge.e(TAG, logPrefix, e);
                }
            }

            if (pressure >= 0) {
                try {
                    JSONArray point = new JSONArray();
                    point.put("pr");
                    point.put(pressure);
                    touch.put(point);
                } catch (JSONException e) {
                    LogBridge.e(TAG, logPrefix, e);
                }
            }

            touchLog.put(touch);

            if (action == MotionEvent.ACTION_UP) {
                // The down-to-up duration is only logged, not stored, and only when the
                // immediately previous entry was a down on the same item: a down at 300 and an up
                // at 420 logs 120. Any move or sensor entry in between prevents this.
                if ((lastItem == item) && (lastAction == MotionEvent.ACTION_DOWN)) {
                    long timing = eventTime - lastEventTime;
                    LogBridge.i(TAG, timingName + ".timing: " + timing);
                }
            } else if (action == MotionEvent.ACTION_DOWN) {
                touchActive = true;
            }

            lastAction = action;
            lastItem = item;
            lastEventTime = eventTime;
        }
    }

    @Override
    public final String toString() {
        return timingName;
    }

    private synchronized static void unregisterAccelerometerSensor(Context context) {
        LogBridge.i(TAG, "unregisterAccelerometerSensor() sensorListener: " + sensorListener);
        if (sensorListener != null) {
            SensorManager sensorManager = null;
            if (context != null) sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            LogBridge.i(TAG, "unregisterAccelerometerSensor() sensorManager: " + sensorManager);
            if (sensorManager != null) {
                sensorManager.unregisterListener(sensorListener);
                sensorListener = null;
            }
        }
    }

    /**
     * Returns true if at least one of the two sensors registered. The dispatcher is stored even
     * when there is no SensorManager or neither sensor exists, so later spinners are added to it
     * and registration is not retried.
     */
    private static synchronized boolean registerAccelerometerSensor(Context context, BehavioSpinner spinner) {
        boolean success = false;
        final String logPrefix = "registerAccelerometerSensor(" + spinner + ") ";
        if (sensorListener == null) {
            sensorListener = new SensorDispatcher(spinner);

            Sensor accSensorReference = null;
            Sensor gyrSensorReference = null;

            SensorManager sensorManager = null;

            if (context != null) sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

            LogBridge.i(TAG, logPrefix + "sensorManager: " + sensorManager);
            if (sensorManager != null) {
                // Linear acceleration excludes gravity, so the threshold applies to device motion
                // alone.
                accSensorReference = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
                LogBridge.i(TAG, logPrefix + "accSensor: " + accSensorReference);
                if (accSensorReference != null) {
                    success = sensorManager.registerListener(sensorListener, accSensorReference, SensorManager.SENSOR_DELAY_FASTEST);
                }
                gyrSensorReference = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
                LogBridge.i(TAG, logPrefix + "gyrSensor: " + gyrSensorReference);
                if (gyrSensorReference != null) {
                    success |= sensorManager.registerListener(sensorListener, gyrSensorReference, SensorManager.SENSOR_DELAY_FASTEST);
                }
            }
        } else {
            sensorListener.addSpinner(spinner);
        }
        LogBridge.i(TAG, logPrefix + "registered: " + success);
        return success;
    }

    final static class SensorDispatcher implements SensorEventListener {
        /**
         * Every spinner constructed while this dispatcher exists; none is ever removed.
         */
        private final List<BehavioSpinner> spinners = new ArrayList<BehavioSpinner>();
        /**
         * Wall-clock time of the last dispatched sample per sensor type. Starting at 0 lets the
         * first sample pass the interval check.
         */
        private long lastAccelTime = 0;
        private long lastGyroTime = 0;

        private SensorDispatcher(BehavioSpinner spinner) {
            this.addSpinner(spinner);
        }

        private void addSpinner(BehavioSpinner spinner) {
            spinners.add(spinner);
        }

        @Override
        public final void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public final void onSensorChanged(SensorEvent sensorEvent) {
            if (sensorEvent != null) {
                // Wall-clock time drives the rate limit. Uptime is passed on so that sensor
                // offsets share the time base of touch events.
                long eventTime = System.currentTimeMillis();
                long eventSystemTime = SystemClock.uptimeMillis();
                Sensor sensor = sensorEvent.sensor;
                float values[] = sensorEvent.values;

                // Samples with fewer than three values are ignored.
                if (values != null && (values.length > 2)) {
                    float x = values[0];
                    float y = values[1];
                    float z = values[2];

                    if ((Math.abs(x) >= accelThreshold) || (Math.abs(y) >= accelThreshold) || (Math.abs(z) >= accelThreshold)) {
                        if (sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                            if ((eventTime - lastGyroTime) >= minIntervalMs) {
                                lastGyroTime = eventTime;
                                dispatchSensorEvent(SENSOR_GYROSCOPE, x, y, z, eventSystemTime);
                            }
                        } else {
                            if ((eventTime - lastAccelTime) >= minIntervalMs) {
                                lastAccelTime = eventTime;
                                dispatchSensorEvent(SENSOR_ACCELEROMETER, x, y, z, eventSystemTime);
                            }
                        }
                    }
                }
            }
        }

        private void dispatchSensorEvent(int action, float x, float y, float z, long systemTime) {
            for (BehavioSpinner spinner : spinners) {
                // Each spinner that is in a touch logs the sample under its current lastItem.
                // Pressure -1 means no pressure array is added.
                if (spinner.touchActive) spinner.recordTouch(action, spinner.lastItem, new Float(x), new Float(y), new Float(z), spinner.toRelativeTime(action, systemTime), -1.0f);
            }
        }
    }
}
