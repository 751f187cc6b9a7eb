/*
 * Checks on Robolectric what BehavioTimings exports as JSON after events are fed straight to the
 * Behavio views. It covers a named field inside a monitored fragment, an anonymous field and a
 * spinner. Each test builds an activity and adds a linear-acceleration sensor where sensor values
 * matter. It then sends key, touch or sensor events directly and finds its rows in the export by
 * their first element. BehavioTimings is used only through static calls, so the later tests search
 * the whole export instead of trusting positions.
 */
package com.landalio.mobilesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class BehavioEditTextTest {

    /**
     * Supplies a BehavioEditText named "user" as the monitored view, so that name labels the
     * field's row in the export.
     */
    public static class LoginFragment extends BehavioAbstractFragment {
        BehavioEditText field;

        @Override
        public View onCreateMonitoredView(LayoutInflater inflater, ViewGroup container) {
            field = new BehavioEditText(getActivity());
            field.setFieldName("user");
            return field;
        }
    }

    /**
     * Each key goes down through the pre-IME and normal dispatch, then comes up with an event time
     * 80 ms later.
     */
    private static void type(View field, int keyCode) {
        long now = android.os.SystemClock.uptimeMillis();
        KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0, 0, 1, 0);
        field.dispatchKeyEventPreIme(down);
        field.dispatchKeyEvent(down);
        field.dispatchKeyEvent(new KeyEvent(now, now + 80, KeyEvent.ACTION_UP, keyCode, 0, 0, 1, 0));
    }

    @Test
    public void typedKeysYieldTimingsAndFilteredSensorValues() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Added before the fragment is committed. Robolectric sends the sensor event below only to
        // listeners registered by then.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
        shadowOf(sensors).addSensor(accelerometer);
        LoginFragment fragment = new LoginFragment();
        // commitNow attaches the fragment at once, so fragment.field is already created when focus
        // is requested.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.field.requestFocus();

        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] { 0.5f, -1.5f, 2f }).setTimestamp(1).build());
        type(fragment.field, KeyEvent.KEYCODE_A);
        type(fragment.field, KeyEvent.KEYCODE_B);

        JSONArray export = new JSONArray(BehavioTimings.getTimingsAsJSONString());
        JSONArray header = export.getJSONArray(0);
        assertEquals("bi", header.getString(0));
        JSONArray field = export.getJSONArray(1);
        assertEquals("f", field.getString(0));
        assertEquals("user", field.getString(1));
        JSONArray keys = field.getJSONArray(2);
        assertEquals(2, keys.length());
        // Keys are stored as char codes, so 'a' compares as 97.
        assertEquals('a', keys.getJSONArray(0).getInt(1));
        assertEquals('b', keys.getJSONArray(1).getInt(1));
        // the first key carries the acceleration sampled before it, as mean absolute values
        JSONArray accelerometerRows = header.getJSONObject(3).getJSONArray("fv").getJSONArray(0).getJSONArray(2).getJSONArray(0);
        assertEquals(1, accelerometerRows.length());
        // With a single sample, each mean of absolute values is just that value's magnitude, so
        // -1.5 appears as 1.5.
        assertEquals("[\"ac\",0,0.5,1.5,2]", accelerometerRows.getJSONArray(0).toString());
        JSONArray page = export.getJSONArray(export.length() - 1);
        assertEquals("w", page.getString(0));
        assertTrue(page.getJSONArray(1).getJSONArray(0).toString().contains("\"user\",2,2"));
        // the host's release "15" is no old Android
        assertFalse(BehavioTimings.isOldAndroid());
    }

    @Test
    public void anonymousFieldRecordsACounterAndTargetTypesAreChecked() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Set as the content view directly, without a fragment.
        BehavioAnonymousEditText field = new BehavioAnonymousEditText(activity);
        activity.setContentView(field);
        field.requestFocus();
        type(field, KeyEvent.KEYCODE_X);
        type(field, KeyEvent.KEYCODE_Y);
        BehavioTimings.resumeMonitoring(activity);
        JSONArray keys = null;
        JSONArray export = new JSONArray(BehavioTimings.getTimingsAsJSONString());
        // Starts at 1 to skip the header row; if several "fa" rows exist, the last one wins.
        for (int i = 1; i < export.length(); i++) {
            if ("fa".equals(export.getJSONArray(i).optString(0))) keys = export.getJSONArray(i).getJSONArray(2);
        }
        // The anonymous field logs a running counter, 0 then 1, instead of the characters typed.
        assertEquals(0, keys.getJSONArray(0).getInt(1));
        assertEquals(1, keys.getJSONArray(1).getInt(1));
        try {
            // Any target type other than the known ones must throw IllegalArgumentException.
            BehavioEditTextDelegate.create(activity, field, "x");
            org.junit.Assert.fail("an unknown target type must be refused");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void spinnerLogsNumberItemsEndsTouchOnCancelAndIsExportedOnce() throws Exception {
        BehavioTimings.clearAllCustomArrayTimings();
        // Two other activities with focused fields come first; the spinner's row must still appear
        // exactly once.
        for (int i = 0; i < 2; i++) {
            AppCompatActivity other = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
            BehavioEditText field = new BehavioEditText(other);
            other.setContentView(field);
            field.requestFocus();
        }
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
        shadowOf(sensors).addSensor(accelerometer);
        BehavioSpinner spinner = new BehavioSpinner(activity);
        spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, new Integer[] { 7, 8 }));
        activity.setContentView(spinner);
        // Runs the main-looper tasks posted while the content view was set, before the spinner is
        // touched.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        long now = android.os.SystemClock.uptimeMillis();
        spinner.onTouch(spinner, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 5f, 0));
        // The cancel arrives 50 ms after the down and has to close the touch in the log.
        spinner.onTouch(spinner, MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_CANCEL, 5f, 5f, 0));
        // Sent after the cancel, so no "ac" entry may follow it.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] { 0.5f, -1.5f, 2f }).setTimestamp(1).build());

        JSONArray export = new JSONArray(BehavioTimings.getTimingsAsJSONString());
        JSONArray log = null;
        int rows = 0;
        for (int i = 1; i < export.length(); i++) {
            if ("dropdown#null".equals(export.getJSONArray(i).optString(0))) {
                rows++;
                log = export.getJSONArray(i).getJSONArray(2);
            }
        }
        assertEquals(1, rows);
        // the selection of 7 logs the char code of "7"; no sensor sample follows the cancel
        assertEquals("[6,55", log.getJSONArray(0).toString().substring(0, 5));
        assertEquals(MotionEvent.ACTION_CANCEL, log.getJSONArray(log.length() - 1).getInt(0));
        assertFalse(log.toString().contains("\"ac\""));
    }
}
