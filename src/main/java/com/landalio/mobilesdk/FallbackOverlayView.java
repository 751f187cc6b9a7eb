package com.landalio.mobilesdk;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * The 1x1 non-touchable overlay. Its window watches outside touches, so each touch elsewhere
 * arrives here as ACTION_OUTSIDE and is reported to BehavioTimings as the last down.
 */
final class FallbackOverlayView extends View {

    FallbackOverlayView(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_OUTSIDE) {
            BehavioTimings.onLastDown(getContext(), event.getEventTime(), event.getPressure());
        }
        return false;
    }
}
