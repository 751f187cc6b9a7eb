/*
 * Links one EditText to the shared BehavioTimings state. The static factory checks its arguments
 * and returns a TextFieldDelegate; the widget then forwards focus and key callbacks here. On focus
 * gain the delegate registers itself, starts the shared sensor collector, and either shows the
 * overlay on its field or moves focus away and requests it back a second later. Focus loss hides
 * the overlay. Equality and hashCode follow the wrapped EditText's identity.
 */
package com.landalio.mobilesdk;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;

public abstract class BehavioEditTextDelegate {

    /**
     * onWindowFocusChanged passes this as the direction. It equals View.FOCUS_FORWARD, so a
     * forward focus move arriving through onFocusChanged takes the same redirect branch in
     * focusField.
     */
    private static final int NOT_TOUCH = 2;

    BehavioEditTextDelegate() {

    }

    public static BehavioEditTextDelegate create(Context context, EditText editText, String targetType) {

        // The checks run in this order, so a bad target type is reported even when editText or
        // context is also null.
        if (!(BehavioTimings.FIELD_TYPE_TEXT_ALPHANUM.equals(targetType) || BehavioTimings.FIELD_TYPE_ANONYMOUS_TEXT_ALPHANUM.equals(targetType))) {
            throw new IllegalArgumentException("targetType must be one of BehavioTimings.FIELD_TYPE_TEXT_ALPHANUM or BehavioTimings.FIELD_TYPE_ANONYMOUS_TEXT_ALPHANUM");
        }
        if (editText == null) {
            throw new NullPointerException("editText cannot be null");
        }
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }

        return new TextFieldDelegate(unwrapActivityContext(context), editText, targetType);
    }

    abstract String getTargetType();

    abstract EditText getEditText();

    abstract Context getHostContext();

    public abstract void setFieldName(String fieldName);

    public abstract String getFieldName();

    public abstract void clearText();

    abstract FieldSpec getWatcher();

    abstract JSONArray getTimingJson();

    /**
     * Walks down getBaseContext links and stops at the first Activity. For example, a
     * ContextThemeWrapper around an Activity yields the Activity. A chain with no Activity ends at
     * the first context that is not a ContextWrapper, or at null.
     */
    private static Context unwrapActivityContext(Context context) {
        Context tmpContext = context;
        while (tmpContext instanceof ContextWrapper) {
            if (tmpContext instanceof Activity) return tmpContext;
            tmpContext = ((ContextWrapper)tmpContext).getBaseContext();
        }
        return tmpContext;
    }

    @Override
    public int hashCode() {
        return getEditText().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof BehavioEditTextDelegate) {
            BehavioEditTextDelegate delegate = (BehavioEditTextDelegate)obj;
            return (delegate.getEditText() == getEditText());
        } else return false;
    }

    /**
     * On gain, the field is focused with NOT_TOUCH only when no overlay is already shown. On loss,
     * the overlay is hidden, but unlike onFocusChanged the sensor collector keeps running.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        if (BehavioTimings.monitoringEnabled) {

            if (hasFocus) {
                if (!BehavioTimings.isOverlayShown()) {
                    focusField(NOT_TOUCH);
                }
            } else {
                BehavioTimings.hideOverlay();
            }
        }
    }

    public void onFocusChanged(boolean hasFocus, int direction, Rect previouslyFocusedRect) {
        if (BehavioTimings.monitoringEnabled) {

            if (!hasFocus) {
                BehavioTimings.hideOverlay();
                BehavioTimings.sensorCollector.stopCollecting();
            } else {
                // Registration happens on every focus gain, not only at construction, and runs
                // before focusField and before the collector starts.
                BehavioTimings.registerDelegate(this, getHostContext());
                focusField(direction);
                BehavioTimings.sensorCollector.startCollecting();
            }
        }
    }

    public abstract void onKeyPreIme(int keyCode, KeyEvent event);

    public abstract void onKeyDown(int keyCode, KeyEvent event);

    public abstract void onKeyUp(int keyCode, KeyEvent event);

    private void focusField(int direction) {
        // otherwise the focus is moved away from the field and requested back later
        boolean showOverlay = !(BehavioTimings.isLegacyOverlay() && direction == NOT_TOUCH);
        if (showOverlay) {
            BehavioTimings.showOverlay(getEditText());
        } else {
            // Redirection needs an Activity for runOnUiThread. With any other context nothing
            // happens, and the field keeps focus without an overlay.
            Context focusContext = BehavioTimings.getContext();
            if (focusContext != null && focusContext instanceof Activity) {
                Activity activity = (Activity) focusContext;
                View nextView = BehavioTimings.findNextFocus(getEditText());
                // The view that borrows focus is chosen in order: the next focus target; else the
                // last view remembered by BehavioTimings; else a new disabled, focusable TextView.
                // That TextView is added to the field's parent with width 0 and height 0 and
                // remembered for later calls.
                if ((nextView == null) || (nextView == getEditText())) {
                    nextView = BehavioTimings.getLastFocusedView();
                    if (nextView == null) {
                        View parentView = BehavioTimings.findParentView(getEditText());
                        if ((parentView != null) && (parentView instanceof ViewGroup)) {
                            Context context = getHostContext();
                            nextView = new TextView(context);
                            nextView.setFocusable(true);
                            nextView.setFocusableInTouchMode(true);
                            nextView.setEnabled(false);
                            ((ViewGroup) parentView).addView(nextView, 0, 0);
                            BehavioTimings.setLastFocusedView(nextView);
                        }
                    }
                }
                // If every fallback fails, nextView is null. The thread still runs and only
                // requests focus back for the field.
                new RequestFocusThread(activity, nextView);
            }
        }
    }

    /**
     * Starts itself in the constructor. It sleeps one second on its own thread, then posts the two
     * focus requests to the activity's UI thread.
     */
    public class RequestFocusThread extends Thread {

        private final Activity activity;
        private final View view;

        public RequestFocusThread(Activity activity, View view) {
            this.activity = activity;
            this.view = view;
            this.start();
        }

        @Override
        public void run() {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                // ignore
            }
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    if (view != null) view.requestFocus();
                    // Requesting focus with FOCUS_DOWN (130), not NOT_TOUCH (2), means
                    // onFocusChanged's focusField shows the overlay instead of redirecting again.
                    getEditText().requestFocus(View.FOCUS_DOWN);
                }
            });
        }
    }
}
