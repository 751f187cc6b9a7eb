package com.landalio.mobilesdk;

import android.view.GestureDetector;

/**
 * The overlay's gesture detector callback; it accepts the gestures and reacts to none.
 */
final class GestureDetectorCallback extends GestureDetector.SimpleOnGestureListener {
}
