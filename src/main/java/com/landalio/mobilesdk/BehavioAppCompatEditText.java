/*
 * An AppCompat monitored field with target type "f". TextFieldDelegate gives any type other than
 * "fa" a PlainTextWatcher, so key-ups reach the watcher with the event's Unicode character.
 */
package com.landalio.mobilesdk;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Extended EditText used to monitor the user interaction.
 */
public class BehavioAppCompatEditText extends BehavioAbstractAppCompatEditText {

    public BehavioAppCompatEditText(Context context) {
        super(context);
    }

    public BehavioAppCompatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BehavioAppCompatEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    final protected String getTargetType() {
        return BehavioTimings.FIELD_TYPE_TEXT_ALPHANUM;
    }
}
