package com.landalio.mobilesdk;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Watches the touches on the overlay above the focused field: every event goes to the gesture
 * detector, and a touch-down is reported to BehavioTimings as the last down with its time and
 * pressure. The event is never consumed.
 */
final class OverlayTouchListener implements View.OnTouchListener {

    private final View focusedView;
    private final GestureDetector detector;

    OverlayTouchListener(View focusedView, GestureDetector detector) {
        this.focusedView = focusedView;
        this.detector = detector;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        detector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            Context context = focusedView != null ? focusedView.getContext() : BehavioTimings.getContext();
            BehavioTimings.onLastDown(context, event.getEventTime(), event.getPressure());
        }
        return false;
    }
}
