/*
 * Collects behavioral data for text-entry delegates, motion-sensor statistics and touch-down
 * moments, and serializes it into one JSON array. All state is static and shared: the current
 * context, a weak map from each context to its registered delegates, one SensorCollector, the
 * overlay window and the header object. resumeMonitoring (through startMonitoring) sets the
 * current context, registers sensor listeners and starts collection; showOverlay places a window
 * over the focused view to observe touches; onLastDown takes snapshots of the long-window sensor
 * statistics. getTimingsAsJSONString returns null until a context has been set, and
 * pauseMonitoring or destroy later remove the overlay and unregister the sensors.
 */
package com.landalio.mobilesdk;

import android.app.Activity;
import android.content.Context;
import android.gesture.GestureOverlayView;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.landalio.mobilesdk.format.FilteredValues;
import com.landalio.mobilesdk.format.HeaderArrayValues;
import com.landalio.mobilesdk.utils.Statistics;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BehavioTimings {
	public static final String VERSION = "1.9.3.1";

	public static final String FIELD_TYPE_TEXT_ALPHANUM = "f";
	public static final String FIELD_TYPE_ANONYMOUS_TEXT_ALPHANUM = "fa";

	/**
	 * Delegates grouped by the context they were registered with; the weak keys let an otherwise
	 * unreachable context drop out together with its delegates.
	 */
	private static WeakHashMap<Context, ContextDelegates> contextDelegates = new WeakHashMap<Context, ContextDelegates>();
	/**
	 * Caller-supplied rows added to every export; destroy of the current context and
	 * clearAllCustomArrayTimings empty the list.
	 */
	private static ArrayList<CustomArrayTiming> customArrayTimings = new ArrayList<CustomArrayTiming>();

	private static final Object contextLock = new Object();

	/**
	 * Long-window statistics captured at each accepted last-down event; onLastDown assigns the
	 * collector's objects here by reference and then gives the collector fresh ones.
	 */
	protected static Statistics longLinearAccelX = new Statistics();
	protected static Statistics longLinearAccelY = new Statistics();
	protected static Statistics longLinearAccelZ = new Statistics();
	protected static Statistics longGyroX = new Statistics();
	protected static Statistics longGyroY = new Statistics();
	protected static Statistics longGyroZ = new Statistics();

	/**
	 * Header object with the model and version keys plus any variables added through
	 * addToVersionObject; clearCustomHeaderVariables rebuilds it from scratch.
	 */
	private static JSONObject versionObject = createVersionObject();

	/**
	 * Feature names added by removeFeature and emptied by clearRemovedFeatures.
	 */
	protected static HashSet<String> removedFeatures = new HashSet<String>();

	private static WeakHashMap<Context, String> pageNames = new WeakHashMap<Context, String>();
	/**
	 * Time of the last accepted touch-down; resetLastDown stores -1 here through onLastDown.
	 */
	private static long lastDownTime = -1;
	private static double lastDownPressure = -1;

	/**
	 * windowManager and overlayView are set by showOverlay and nulled by resetState; overlayShown
	 * is read and written under overlayLock.
	 */
	private static WindowManager windowManager = null;
	private static View overlayView = null;
	static Context currentContext = null;
	private static final Object overlayLock = new Object();
	private static View lastFocusedView = null;
	private static boolean overlayShown = false;
	private static boolean overlayDisabled = false;

	/**
	 * Set in startMonitoring when neither linear acceleration nor the raw accelerometer could be
	 * registered (accelerometerMissing), or when neither the gyroscope nor the
	 * magnetometer-and-accelerometer pair could (gyroscopeMissing); each then adds its marker to the
	 * header's "ms" list, and nothing in this file clears them.
	 */
	protected static boolean accelerometerMissing = false;
	protected static boolean gyroscopeMissing = false;

	/**
	 * When true, the measure markers are written as 4 and 8 instead of "ac" and "gy", and the flag
	 * is also passed to FilteredValues.
	 */
	protected static boolean compactFormat = false;
	protected static boolean monitoringEnabled = true;

	/**
	 * Chooses between the touchable gesture overlay and the 1x1 non-touchable FallbackOverlayView
	 * in showOverlay.
	 */
	private static boolean useGestureListener = true;

	/**
	 * Tests the major version of the release string, so "2.3.7" gives true and "4.4" or "10" gives
	 * false.
	 */
	static final boolean isOldAndroid() {
		String v = Build.VERSION.RELEASE;
		return v.startsWith("1.") || v.startsWith("2.") || v.startsWith("3.");
	}

	protected static final Context getContext() {
		return currentContext;
	}

	/**
	 * Keeps a short and a long Statistics object per axis for linear acceleration and rotation
	 * rate. resetShortStats and resetLongStats swap in new objects instead of clearing the old
	 * ones, so references already taken keep their data.
	 */
	public static final class SensorCollector {
		protected Statistics linearAccelXShort = new Statistics();
		protected Statistics linearAccelXLong = new Statistics();

		protected Statistics gyroXShort = new Statistics();
		protected Statistics gyroXLong = new Statistics();

		protected Statistics linearAccelYShort = new Statistics();
		protected Statistics linearAccelYLong = new Statistics();

		protected Statistics gyroYShort = new Statistics();
		protected Statistics gyroYLong = new Statistics();

		protected Statistics linearAccelZShort = new Statistics();
		protected Statistics linearAccelZLong = new Statistics();

		protected Statistics gyroZShort = new Statistics();
		protected Statistics gyroZLong = new Statistics();

		/**
		 * Nanosecond timestamp of the previous accelerometer event on the rotation path; it is 0
		 * before the first such event.
		 */
		private long lastTimestamp;

		/**
		 * Smoothed sensor vectors fed to getRotationMatrix; the two queues hold up to 19 earlier
		 * rates and deltas for the 20-frame moving averages.
		 */
		private float[] magneticField = new float[3];
		private float[] gravity = new float[3];
		private float[] lastAverageRotation = { 0, 0, 0 };
		private Queue<float[]> rotationWindow = new LinkedList<float[]>();
		private Queue<float[]> deltaWindow = new LinkedList<float[]>();

		/**
		 * True only when the gyroscope could not be registered but both the magnetometer and the
		 * accelerometer could; gyro-like values are then derived from orientation.
		 */
		private boolean rotationSensorsReady = false;
		/**
		 * True when the raw accelerometer replaces linear acceleration, so gravity must be removed
		 * by the low-pass filter below.
		 */
		private boolean usingFallbackSensor = false;

		/**
		 * Gates onSensorChanged; listeners can stay registered while this is false, and their
		 * events are then dropped.
		 */
		private boolean collecting = false;

		protected SensorCollector() {

		}

		private final SensorEventListener sensorListener = new SensorEventListener() {
			// Running gravity estimate per axis; it starts at zero, so the first readings are
			// counted almost entirely as linear acceleration.
			private float[] lowPassAccel = { 0, 0, 0 };

			// Each step keeps 80% of the old estimate: with the estimate at 0 and a reading of
			// 9.8, the estimate becomes 1.96 and the linear value recorded is 7.84.
			private static final float ALPHA = 0.8f;

			// Drops NaN and infinite values and stores the absolute value, so the statistics
			// describe magnitude regardless of sign.
			private static void addSample(float value, Statistics statistics) {
				if (Float.isNaN(value) || Float.isInfinite(value)) {
					return;
				}

				statistics.add(Math.abs(value), 60000L);
			}

			@Override
			public final void onSensorChanged(SensorEvent event) {
				if (!collecting) {
					return;
				}

				// Real gyroscope and linear-acceleration readings go straight into both the short
				// and the long statistics.
				if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
					addSample(event.values[0], gyroXShort);
					addSample(event.values[0], gyroXLong);

					addSample(event.values[1], gyroYShort);
					addSample(event.values[1], gyroYLong);

					addSample(event.values[2], gyroZShort);
					addSample(event.values[2], gyroZLong);
				} else if (event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) {
					addSample(event.values[0], linearAccelXShort);
					addSample(event.values[0], linearAccelXLong);

					addSample(event.values[1], linearAccelYShort);
					addSample(event.values[1], linearAccelYLong);

					addSample(event.values[2], linearAccelZShort);
					addSample(event.values[2], linearAccelZLong);
				} else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
					// Converts the nanosecond gap to seconds before lastTimestamp is updated
					// below; a 20,000,000 ns gap gives dt = 0.02.
					final float dt = (float) (event.timestamp - lastTimestamp) * 0.000000001f;

					if (usingFallbackSensor) {
						// Remove gravity with a low-pass filter to estimate linear acceleration
						float[] linearAccel = { 0, 0, 0 };
						// The assignment inside the expression updates the gravity estimate first,
						// and that new estimate is then subtracted from the reading.
						linearAccel[0] = event.values[0] - (lowPassAccel[0] = ALPHA * lowPassAccel[0] + (1 - ALPHA) * event.values[0]);
						addSample(linearAccel[0], linearAccelXShort);
						addSample(linearAccel[0], linearAccelXLong);

						linearAccel[1] = event.values[1] - (lowPassAccel[1] = ALPHA * lowPassAccel[1] + (1 - ALPHA) * event.values[1]);
						addSample(linearAccel[1], linearAccelYShort);
						addSample(linearAccel[1], linearAccelYLong);

						linearAccel[2] = event.values[2] - (lowPassAccel[2] = ALPHA * lowPassAccel[2] + (1 - ALPHA) * event.values[2]);
						addSample(linearAccel[2], linearAccelZShort);
						addSample(linearAccel[2], linearAccelZLong);
					}

					// With both rotation sources registered, the accelerometer event drives the
					// derived rotation rate; magnetometer events only update magneticField.
					if (rotationSensorsReady) {
						if (Float.isNaN(event.values[0]) || Float.isNaN(event.values[1]) || Float.isNaN(event.values[2])) {
							return;
						}
	
						// Blends each new reading half-and-half with the previous gravity vector.
						gravity = new float[] { 0.5f * gravity[0] + 0.5f * event.values[0],
								0.5f * gravity[1] + 0.5f * event.values[1],
								0.5f * gravity[2] + 0.5f * event.values[2] };

						lastTimestamp = event.timestamp;

						// gyro stays all zeros when getRotationMatrix returns false, so zero
						// samples are still recorded below.
						float[] gyro = { 0, 0, 0 };
						float[] rotationMatrix = new float[9];

						final int AVERAGE_FRAMES = 20;

						if (SensorManager.getRotationMatrix(rotationMatrix, null, gravity, magneticField)) {
							// Orientation quaternion (x, y, z, w) from the rotation matrix
							float[] rotation = new float[4];
							// Quaternion scalar part w = sqrt(1 + trace) / 2; the identity matrix
							// gives w = 1 and x = y = z = 0.
							rotation[3] = (float) Math.sqrt(rotationMatrix[0] + 1 + rotationMatrix[4] + rotationMatrix[8]) * 0.5f;
							rotation[0] = 0.25f / rotation[3] * (rotationMatrix[7] - rotationMatrix[5]);
							rotation[1] = 0.25f / rotation[3] * (rotationMatrix[2] - rotationMatrix[6]);
							rotation[2] = 0.25f / rotation[3] * (rotationMatrix[3] - rotationMatrix[1]);

							// acos(w) is the half rotation angle, doubled and divided by dt; an
							// angle of 0.1 with dt = 0.02 gives an angular velocity of 10.
							float angle = (float) Math.acos(rotation[3]);

							float angularVelocity = angle / dt * 2;

							float sinAngle = (float) Math.sin(angle);

							float[] rate = { rotation[0] / sinAngle * angularVelocity, rotation[1] / sinAngle * angularVelocity,
									rotation[2] / sinAngle * angularVelocity };

							// Moving average of the rotation rate
							float[] average = { rate[0] / AVERAGE_FRAMES, rate[1] / AVERAGE_FRAMES, rate[2] / AVERAGE_FRAMES };
							for (float[] averageRotation : rotationWindow) {
								average[0] += averageRotation[0] / AVERAGE_FRAMES;
								average[1] += averageRotation[1] / AVERAGE_FRAMES;
								average[2] += averageRotation[2] / AVERAGE_FRAMES;
							}

							rotationWindow.add(rate);

							// Trims the window to 19 entries, so together with the next current
							// value each average covers 20 frames.
							if (rotationWindow.size() > AVERAGE_FRAMES - 1) {
								rotationWindow.remove();
							}

							// Change between this averaged rate and the previous one; this delta
							// is itself averaged over 20 frames below.
							float[] delta = new float[3];
							delta[0] = average[0] - lastAverageRotation[0];
							delta[1] = average[1] - lastAverageRotation[1];
							delta[2] = average[2] - lastAverageRotation[2];

							lastAverageRotation = average;

							// Moving average of the change between averaged rates
							gyro = new float[] { delta[0] / AVERAGE_FRAMES, delta[1] / AVERAGE_FRAMES, delta[2] / AVERAGE_FRAMES };
							for (float[] averageDelta : deltaWindow) {
								gyro[0] += averageDelta[0] / AVERAGE_FRAMES;
								gyro[1] += averageDelta[1] / AVERAGE_FRAMES;
								gyro[2] += averageDelta[2] / AVERAGE_FRAMES;
							}

							deltaWindow.add(delta);

							if (deltaWindow.size() > AVERAGE_FRAMES - 1) {
								deltaWindow.remove();
							}
						}

						// Samples are added on every accelerometer event on this path, including
						// the zero vector when no rotation matrix was produced.
						addSample(gyro[0], gyroXShort);
						addSample(gyro[0], gyroXLong);

						addSample(gyro[1], gyroYShort);
						addSample(gyro[1], gyroYLong);

						addSample(gyro[2], gyroZShort);
						addSample(gyro[2], gyroZLong);
					}
				} else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
					// Magnetometer readings are blended half-and-half like gravity, and only while
					// the rotation path is active.
					if (rotationSensorsReady) {
						if (Float.isNaN(event.values[0]) || Float.isNaN(event.values[1]) || Float.isNaN(event.values[2])) {
							return;
						}

						magneticField = new float[] { 0.5f * magneticField[0] + 0.5f * event.values[0],
								0.5f * magneticField[1] + 0.5f * event.values[1],
								0.5f * magneticField[2] + 0.5f * event.values[2] };
					}
				}
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}
		};

		/**
		 * Replaces all statistics only on the transition from stopped to collecting; repeated
		 * calls keep the data already gathered.
		 */
		protected final void startCollecting() {
			if (!collecting) {
				collecting = true;

				linearAccelXShort = new Statistics();
				linearAccelXLong = new Statistics();

				linearAccelYShort = new Statistics();
				linearAccelYLong = new Statistics();

				linearAccelZShort = new Statistics();
				linearAccelZLong = new Statistics();

				gyroXShort = new Statistics();
				gyroXLong = new Statistics();

				gyroYShort = new Statistics();
				gyroYLong = new Statistics();

				gyroZShort = new Statistics();
				gyroZLong = new Statistics();
			}
		}

		/**
		 * Statistics are kept after stopping, so values remain readable until the next start or
		 * reset.
		 */
		protected final void stopCollecting() {
			collecting = false;
		}

		protected final void resetShortStats() {
			linearAccelXShort = new Statistics();
			linearAccelYShort = new Statistics();
			linearAccelZShort = new Statistics();
			gyroXShort = new Statistics();
			gyroYShort = new Statistics();
			gyroZShort = new Statistics();
		}

		protected final void resetLongStats() {
			linearAccelXLong = new Statistics();
			linearAccelYLong = new Statistics();
			linearAccelZLong = new Statistics();
			gyroXLong = new Statistics();
			gyroYLong = new Statistics();
			gyroZLong = new Statistics();
		}

		protected final void resetAllStats() {
			linearAccelXShort = new Statistics();
			linearAccelXLong = new Statistics();
			linearAccelYShort = new Statistics();
			linearAccelYLong = new Statistics();
			linearAccelZShort = new Statistics();
			linearAccelZLong = new Statistics();
			gyroXShort = new Statistics();
			gyroXLong = new Statistics();
			gyroYShort = new Statistics();
			gyroYLong = new Statistics();
			gyroZShort = new Statistics();
			gyroZLong = new Statistics();
		}
	}

	/**
	 * The single collector whose listener every startMonitoring registers and every pause or
	 * destroy unregisters.
	 */
	protected static final SensorCollector sensorCollector = new SensorCollector();

	/**
	 * Takes effect at the next startMonitoring, which then clears the state and returns before
	 * touching any sensors.
	 */
	public static void disableMonitoring() {
		monitoringEnabled = false;
	}

	public static void enableMonitoring() {
		monitoringEnabled = true;
	}

	/**
	 * resetState runs first, so with monitoring disabled currentContext stays null and
	 * getTimingsAsJSONString returns null.
	 */
	private static synchronized void startMonitoring(Context context) {
		resetState();

		if (!monitoringEnabled) {
			return;
		}

		currentContext = context;

		// Registration order: linear acceleration first, otherwise the raw accelerometer with
		// low-pass filtering; then the gyroscope, otherwise the magnetometer with the
		// accelerometer.
		final SensorManager sensorManager = (SensorManager) (currentContext != null ? currentContext.getSystemService(Activity.SENSOR_SERVICE) : null);
		if (sensorManager != null) {
			// This local value records whether the raw accelerometer is already registered, so the
			// gyroscope branch does not register it a second time.
			boolean usingFallbackSensor = false;
			if (!sensorManager.registerListener(sensorCollector.sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION),
					SensorManager.SENSOR_DELAY_GAME)) {
				usingFallbackSensor = sensorManager.registerListener(sensorCollector.sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
						SensorManager.SENSOR_DELAY_GAME);

				if (usingFallbackSensor) {
					sensorCollector.usingFallbackSensor = true;
				} else {
					accelerometerMissing = true;
				}
			}

			if (!sensorManager.registerListener(sensorCollector.sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
					SensorManager.SENSOR_DELAY_GAME)) {
				boolean magneticRegistered = sensorManager.registerListener(sensorCollector.sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
						SensorManager.SENSOR_DELAY_GAME);

				boolean accelerometerRegistered = usingFallbackSensor;
				if (!usingFallbackSensor) {
					accelerometerRegistered = sensorManager.registerListener(sensorCollector.sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
							SensorManager.SENSOR_DELAY_GAME);
				}

				if (magneticRegistered && accelerometerRegistered) {
					sensorCollector.rotationSensorsReady = true;
				} else {
					gyroscopeMissing = true;
					sensorCollector.rotationSensorsReady = false;
				}
			}
		}

		// Collection starts only when this context has exactly one registered delegate, so
		// delegates must be registered before monitoring resumes.
		ContextDelegates delegates = contextDelegates.get(context);
		if (delegates != null && delegates.delegates.size() == 1) {
			sensorCollector.startCollecting();
		}
	}

	/**
	 * Clears only the touch, overlay and context fields; delegates, custom timings, page names and
	 * sensor registrations are left alone.
	 */
	private static synchronized void resetState() {
		lastDownTime = -1;
		windowManager = null;
		currentContext = null;
		overlayView = null;
		overlayShown = false;
		lastFocusedView = null;
	}

	/**
	 * When the context is the current one, it pauses, resets, drops custom timings and stops
	 * collection. In that case or when no context is current, it clears the text of this context's
	 * delegates and forgets its page name.
	 */
	public static final void destroy(Context context) {
		LogBridge.i("BehavioTimings", "destroy() ");

		if (!monitoringEnabled) {
			resetState();
			return;
		}

		if (currentContext != null && context.equals(currentContext)) {
			pauseMonitoring(currentContext);
			resetState();
			customArrayTimings.clear();
			sensorCollector.collecting = false;

			final SensorManager sensorManager = (SensorManager) (currentContext != null ? currentContext.getSystemService(Activity.SENSOR_SERVICE) : null);
			if (sensorManager != null) {
				sensorManager.unregisterListener(sensorCollector.sensorListener);
			}
		}

		// Another context is active, so this one's delegates and page name are left in place.
		if (currentContext != null && currentContext != context) {
			return;
		}

		ContextDelegates delegates = contextDelegates.get(context);

		if (delegates != null) {
			try {
				for (BehavioEditTextDelegate delegate : delegates.delegates) {
					delegate.clearText();
				}
			} finally {
				// The page name is removed even if a clearText call throws.
				pageNames.remove(context);
			}
		}
	}

	protected static synchronized void registerDelegate(BehavioEditTextDelegate delegate, Context context) {
		getDelegates(context).delegates.add(delegate);
	}

	/**
	 * Looks up and, on a miss, creates the container under the map's lock, so concurrent callers
	 * for one context get the same container.
	 */
	private static ContextDelegates getDelegates(Context context) {
		ContextDelegates toReturn;
		synchronized (contextDelegates) {
			toReturn = contextDelegates.get(context);

			if (toReturn == null) {
				toReturn = new ContextDelegates();
				contextDelegates.put(context, toReturn);
			}
		}

		return toReturn;
	}

	/**
	 * A current context that implements this receives every accepted last-down time, including -1
	 * from resets.
	 */
	public interface OverlayListener {
		void onLastDown(long when);
	}

	/**
	 * Finds the focused view (the activity's focus, otherwise the first delegate's edit text). If
	 * it holds focus, focus moves to the farthest view reachable downward, else upward, else is
	 * cleared, and the original view then requests focus again.
	 */
	protected static final void restoreFocus() {
		if (!monitoringEnabled) {
			return;
		}

		View focused = null;

		if (currentContext instanceof Activity) {
			Activity a = (Activity) (currentContext);

			if (a != null) {
				focused = a.getCurrentFocus();
			}
		}

		if (focused == null && currentContext != null) {
			ContextDelegates delegates = contextDelegates.get(currentContext);

			if (delegates != null) {
				if (!delegates.delegates.isEmpty()) {
					focused = delegates.delegates.iterator().next().getEditText();
				}
			}
		}

		if (focused != null) {
			if (focused.hasFocus()) {
				View nextFocus = findNextFocus(focused);
				View targetFocus = nextFocus;

				if (targetFocus == null) {
					targetFocus = findFocusInDirection(focused, View.FOCUS_UP);
				}

				if (targetFocus != null) {
					targetFocus.requestFocus();
				}

				if (nextFocus == null && targetFocus == null) {
					focused.clearFocus();
				}
			}

			focused.requestFocus();
		}
	}

	protected static final View findNextFocus(View v) {
		return findFocusInDirection(v, View.FOCUS_DOWN);
	}

	// Walks focus in the given direction until it ends or stops moving, returning the last view reached
	private static View findFocusInDirection(View view, int direction) {
		View retval = null;

		if (view != null) {
			View prevView, v;

			prevView = null;
			v = view;

			// Follows focusSearch until it returns null or repeats the view just reached; a chain
			// A to B to C to null returns C.
			do {
				v = v.focusSearch(direction);
				if (v != null) {
					if (v == prevView) {
						v = null;
					} else {
						prevView = v;
					}
				}
			} while (v != null);

			retval = prevView;
		}

		return retval;
	}

	/**
	 * Any JSON error is logged, and the partly filled object is still returned.
	 */
	private static final JSONObject createVersionObject() {
		JSONObject toRet = new JSONObject();
		try {
			toRet.put("model", HeaderArrayValues.MODEL_STRING);
			toRet.put("version", VERSION);
		} catch (JSONException e) {
			LogBridge.e("BehavioTimings", "createVersionObject() ", e);
		}

		return toRet;
	}

	/**
	 * Returns [type, name, values] only when the first or second inner array of the filtered
	 * values is non-empty; it returns null otherwise or on a JSON error.
	 */
	private static final JSONArray buildFieldValues(String type, String name, FieldSpec fieldSpec, FilteredValues v) {
		try {
			JSONArray toRet = v.getFilteredValuesArray(fieldSpec.getSymbols().length(), compactFormat);
			if (toRet.getJSONArray(0).length() > 0 || toRet.getJSONArray(1).length() > 0) {
				JSONArray fieldName = new JSONArray();
				fieldName.put(type);
				fieldName.put(name);

				fieldName.put(toRet);

				return fieldName;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Acts only when monitoring and the overlay are enabled, no overlay is shown and a context is
	 * set. The gesture variant is a touchable, non-focusable system-alert window placed over the
	 * last focused view's screen bounds (0x0 when there is none); the other variant is a 1x1
	 * non-touchable window.
	 */
	protected static final void showOverlay(View lastFocused) {
		if (!monitoringEnabled) {
			return;
		}

		synchronized (overlayLock) {
			boolean wasShown = isOverlayShown();

			if (!overlayDisabled && !wasShown && currentContext != null) {
				if (lastFocused == null && currentContext instanceof Activity) {
					lastFocused = ((Activity) currentContext).getCurrentFocus();
				}

				windowManager = (WindowManager) currentContext.getSystemService(Context.WINDOW_SERVICE);

				WindowManager.LayoutParams params;

				if (useGestureListener) {
					params = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
							WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
									| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

					params.gravity = Gravity.TOP | Gravity.LEFT;
					params.x = 0;
					params.y = 0;

					if (lastFocused != null) {
						final int[] l = new int[2];
						lastFocused.getLocationOnScreen(l);
						params.x = l[0];
						params.y = l[1];
						params.width = lastFocused.getWidth();
						params.height = lastFocused.getHeight();
					} else {
						params.width = params.height = 0;
					}

					// Touches on the overlay go to OverlayTouchListener together with a
					// GestureDetector and the focused view; gesture callbacks go to
					// OverlayGestureListener.
					final GestureDetector detector = new GestureDetector(currentContext, new GestureDetectorCallback());
					final OverlayTouchListener touchListener = new OverlayTouchListener(lastFocused, detector);
					final OverlayGestureListener gestureListener = new OverlayGestureListener();

					final GestureOverlayView gestureOverlayView = new GestureOverlayView(currentContext);

					gestureOverlayView.setGestureVisible(false);
					gestureOverlayView.setFadeEnabled(false);
					gestureOverlayView.setGestureStrokeLengthThreshold(10000);

					gestureOverlayView.setOnTouchListener(touchListener);
					gestureOverlayView.addOnGestureListener(gestureListener);

					overlayView = gestureOverlayView;
				} else {
					params = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
							| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
							PixelFormat.TRANSLUCENT);

					params.gravity = Gravity.CENTER;

					params.width = params.height = 1;

					overlayView = new FallbackOverlayView(currentContext);
				}

				params.debug("");

				boolean addFailed = false;

				// A failed system-alert add (for example when that window type is not permitted)
				// switches to the panel path below.
				try {
					windowManager.addView(overlayView, params);
				} catch (Exception e) {
					addFailed = true;
				}

				// System overlay not permitted, attach a panel to the activity window instead
				if (addFailed) {
					try {
						windowManager.removeViewImmediate(overlayView);
					} catch (Exception e) {
					}

					final WindowManager.LayoutParams fallbackParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
							WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
									| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
							PixelFormat.TRANSLUCENT);

					fallbackParams.gravity = Gravity.CENTER;

					fallbackParams.width = fallbackParams.height = 1;

					// This path requires currentContext to be an Activity; otherwise the cast
					// throws.
					Activity activity = (Activity) currentContext;
					fallbackParams.token = activity.getWindow().getDecorView().getWindowToken();

					overlayView = new FallbackOverlayView(currentContext);

					// The add is posted to the decor view's queue and its failure is swallowed, so
					// overlayShown becomes true even if the panel never appears.
					activity.getWindow().getDecorView().post(new Runnable() {
						@Override
						public final void run() {
							try {
								windowManager.addView(overlayView, fallbackParams);
							} catch (Exception e) {
							}
						}
					});
				}

				overlayShown = true;
			}
		}
	}

	/**
	 * Removes the overlay window, ignoring failures, and calls resetLastDown, which also takes a
	 * snapshot of the long sensor statistics.
	 */
	protected static final void hideOverlay() {
		synchronized (overlayLock) {
			if (overlayView != null && windowManager != null && isOverlayShown()) {
				try {
					windowManager.removeView(overlayView);
				} catch (Throwable e) {
				}

				overlayShown = false;
				resetLastDown();
			}
		}
	}

	/**
	 * A key event in a monitored field puts the overlay back over the focused view when it is not
	 * shown, for example after the window lost focus.
	 */
	protected static final void notifyKeyEvent() {
		showOverlay(null);
	}

	protected static final boolean isOverlayShown() {
		synchronized (overlayLock) {
			return overlayShown;
		}
	}

	protected static final boolean isLegacyOverlay() {
		return false;
	}

	/**
	 * Stored rows are exported as [description, name, timings], and the list grows until it is
	 * explicitly cleared.
	 */
	public static final void addCustomJSONArrayTiming(String description, String name, JSONArray timings) {
		CustomArrayTiming newTiming = new CustomArrayTiming(name, description, timings);

		customArrayTimings.add(newTiming);
	}

	protected static final void resumeMonitoring(Context context) {
		startMonitoring(context);
	}

	/**
	 * Acts when the given context is current or at most one context has delegates: it removes the
	 * overlay, takes a last-down snapshot, stops collection and unregisters the sensors.
	 */
	protected static final void pauseMonitoring(Context context) {
		if (currentContext == null) {
			return;
		}

		synchronized (contextLock) {
			if (context.equals(currentContext) || contextDelegates.size() <= 1) {
				if (overlayView != null && windowManager != null) {
					try {
						windowManager.removeView(overlayView);
					} catch (Throwable e) {
					}
				}

				resetLastDown();

				final SensorManager sensorManager = (SensorManager) (currentContext != null ? currentContext.getSystemService(Activity.SENSOR_SERVICE) : null);

				sensorCollector.collecting = false;

				if (sensorManager != null) {
					sensorManager.unregisterListener(sensorCollector.sensorListener);
				}
			}
		}
	}

	/**
	 * Result layout: [header, one row per delegate with timings, custom rows, page entry]; the
	 * header is ["bi", "android", versionObject, variables].
	 */
	public static final String getTimingsAsJSONString() {
		if (currentContext == null) {
			return null;
		}

		JSONArray toRet = new JSONArray();

		JSONArray header = new JSONArray();
		header.put("bi");
		header.put("android");

		header.put(versionObject);

		JSONObject variables = new JSONObject();
		JSONArray fieldValues = new JSONArray();

		JSONArray measures = new JSONArray();

		if (accelerometerMissing) {
			if (compactFormat) {
				measures.put(4);
			} else {
				measures.put("ac");
			}
		}

		if (gyroscopeMissing) {
			if (compactFormat) {
				measures.put(8);
			} else {
				measures.put("gy");
			}
		}

		if (measures.length() > 0) {
			try {
				variables.put("ms", measures);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// The header holds a reference to variables, so the "fv" entry added later in the loop
		// still appears in the output.
		header.put(variables);
		toRet.put(header);

		// Page entry ["w", field summaries, page name], added only when at least one summary was
		// collected.
		JSONArray pageEntry = new JSONArray();
		JSONArray fieldSummaries = new JSONArray();
		pageEntry.put("w");
		pageEntry.put(fieldSummaries);

		for (ContextDelegates container : contextDelegates.values()) {
			for (BehavioEditTextDelegate delegate : container.delegates) {
				JSONArray timingsArray = null;
				// Delegates with null or empty timing JSON add no row, and no field values or
				// summary either.
				if (delegate.getTimingJson() != null && delegate.getTimingJson().length() > 0) {
					timingsArray = new JSONArray();
					timingsArray.put(delegate.getTargetType());
					timingsArray.put(delegate.getFieldName());

					timingsArray.put(delegate.getTimingJson());
				}

				if (timingsArray != null) {
					toRet.put(timingsArray);

					FieldSpec fieldSpec = delegate.getWatcher();

					if (fieldSpec != null) {
						JSONArray fieldValuesArray = buildFieldValues(delegate.getTargetType(), delegate.getFieldName(), fieldSpec, fieldSpec.filteredValues);
						if (fieldValuesArray != null) {
							fieldValues.put(fieldValuesArray);
						}

						fieldSummaries.put(fieldSpec.getSummary());
					}
				}
			}

			if (fieldValues.length() > 0) {
				try {
					variables.put("fv", fieldValues);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// Custom rows follow the field rows once, whatever the number of containers.
		for (int i = 0; i < customArrayTimings.size(); i++) {
			CustomArrayTiming timing = customArrayTimings.get(i);
			JSONArray timingsArray = new JSONArray();
			timingsArray.put(timing.getDescription());
			timingsArray.put(timing.getName());

			timingsArray.put(timing.getTimings());

			toRet.put(timingsArray);
		}

		if (fieldSummaries.length() > 0) {
			String pageName = pageNames.get(currentContext);

			// Without a page name set through setPageName, the context's simple class name is
			// used.
			pageEntry.put(pageName != null ? pageName : currentContext.getClass().getSimpleName());

			toRet.put(pageEntry);
		}

		return toRet.toString();
	}

	/**
	 * Rejects the two reserved keys; any other key overwrites an earlier value of the same name.
	 */
	public static void addToVersionObject(String varName, String value) throws IllegalArgumentException {
		if (varName.equals("model") || varName.equals("version")) {
			throw new IllegalArgumentException("Illegal variable name, cannot be the same as the variable names for the standard values");
		}
		try {
			versionObject.put(varName, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void addToVersionObject(String varName, double value) throws IllegalArgumentException {
		if (varName.equals("model") || varName.equals("version")) {
			throw new IllegalArgumentException("Illegal variable name, cannot be the same as the variable names for the standard values");
		}
		try {
			versionObject.put(varName, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void clearCustomHeaderVariables() {
		versionObject = createVersionObject();
	}

	/**
	 * Clears the text of every delegate, then drops every container except the current context's;
	 * with no current context, all containers are dropped.
	 */
	public static final void clearAll() {
		synchronized (contextLock) {
			for (ContextDelegates delegates : contextDelegates.values()) {
				for (BehavioEditTextDelegate delegate : delegates.delegates) {
					delegate.clearText();
				}
			}

			if (currentContext != null) {
				Set<Context> keySet = contextDelegates.keySet();

				Iterator<Context> i = keySet.iterator();

				while (i.hasNext()) {
					if (i.next() != currentContext) {
						i.remove();
					}
				}
			} else {
				contextDelegates.clear();
			}
		}
	}

	public static final void clearAllCustomArrayTimings() {
		customArrayTimings.clear();
	}

	public static void useCompactSensorFormat(boolean use) {
		compactFormat = use;
	}

	public static void removeFeature(String... features) {
		for (String feature : features) {
			removedFeatures.add(feature);
		}
	}

	public static void clearRemovedFeatures() {
		removedFeatures.clear();
	}

	protected static final long getLastDownTime() {
		return lastDownTime;
	}

	protected static final double getLastDownPressure() {
		return lastDownPressure;
	}

	/**
	 * Accepts events from the current context, or from any context when none is current, and
	 * ignores a time within 5 of the last one unless it is -1. With the last time at 1000, 1003 is
	 * ignored and 1006 accepted; an accepted event moves the long statistics into the static
	 * fields and starts fresh ones.
	 */
	protected static final void onLastDown(Context context, long when, double pressure) {
		if ((currentContext == null || currentContext == context) && !(when != -1 && Math.abs(when - lastDownTime) < 5)) {
			lastDownTime = when;
			lastDownPressure = pressure;

			longLinearAccelX = sensorCollector.linearAccelXLong;
			longLinearAccelY = sensorCollector.linearAccelYLong;
			longLinearAccelZ = sensorCollector.linearAccelZLong;
			longGyroX = sensorCollector.gyroXLong;
			longGyroY = sensorCollector.gyroYLong;
			longGyroZ = sensorCollector.gyroZLong;

			sensorCollector.resetLongStats();

			if (currentContext instanceof OverlayListener) {
				((OverlayListener) currentContext).onLastDown(when);
			}
		}
	}

	/**
	 * -1 always passes the dedup check, so every reset records a snapshot and notifies an
	 * OverlayListener context.
	 */
	private static void resetLastDown() {
		onLastDown(currentContext, -1, -1);
	}

	protected static final View getLastFocusedView() {
		return lastFocusedView;
	}

	protected static final void setLastFocusedView(View last) {
		lastFocusedView = last;
	}

	public static void disableOverlay() {
		overlayDisabled = true;
		hideOverlay();
	}

	/**
	 * The overlay is shown again only when the current context is an Activity, positioned over its
	 * currently focused view.
	 */
	public static void enableOverlay() {
		overlayDisabled = false;
		if (currentContext instanceof Activity) {
			showOverlay(((Activity) currentContext).getCurrentFocus());
		}
	}

	/**
	 * Keyed weakly by context; destroy and setDefaultPageName remove the entry.
	 */
	public static void setPageName(String pageName, Context inContext) {
		pageNames.put(inContext, pageName);
	}

	public static void setDefaultPageName(Context inContext) {
		pageNames.remove(inContext);
	}

	public static final void setUseGestureListener(boolean use) {
		useGestureListener = use;
	}

	/**
	 * Skips LinearLayout parents by recursing on them, returns the first RelativeLayout parent,
	 * and for other parents tries a public getView method through reflection. An EditText in a
	 * LinearLayout in a RelativeLayout yields the RelativeLayout; when nothing is found, the view
	 * itself is returned.
	 */
	protected static final View findParentView(View v) {
		View parent = null;

		if (v != null) {
			ViewParent p = v.getParent();

			if (p != null) {
				if (p instanceof LinearLayout) {
					parent = findParentView((LinearLayout) p);
				} else if (p instanceof RelativeLayout) {
					parent = (RelativeLayout) p;
				} else {
					try {
						Method m = p.getClass().getMethod("getView");

						if (m != null) {
							parent = (View) m.invoke(p);
						}
					} catch (Exception e) {
						LogBridge.e("BehavioTimings", "findParentView() ", e);
					}
				}
			}

			if (parent == null) {
				parent = v;
			}
		}

		return parent;
	}
}
