package com.landalio.mobilesdk;

import android.gesture.GestureOverlayView;
import android.view.MotionEvent;

/**
 * The overlay's gesture listener. Touches are recorded by OverlayTouchListener, so gestures on
 * the overlay need no handling of their own.
 */
final class OverlayGestureListener implements GestureOverlayView.OnGestureListener {

    @Override
    public void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {
    }

    @Override
    public void onGesture(GestureOverlayView overlay, MotionEvent event) {
    }

    @Override
    public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {
    }

    @Override
    public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {
    }
}
