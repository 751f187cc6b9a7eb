/*
 * A platform EditText monitored field with target type "f". This is the non-anonymous choice,
 * which makes TextFieldDelegate create a PlainTextWatcher for it.
 */
package com.landalio.mobilesdk;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Extended EditText used to monitor the user interaction.
 */
public class BehavioEditText extends BehavioAbstractEditText{
    public BehavioEditText(Context context) {
        super(context);
    }

    public BehavioEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BehavioEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    final protected String getTargetType() {
        return BehavioTimings.FIELD_TYPE_TEXT_ALPHANUM;
    }
}
