/*
 * The platform EditText counterpart of the anonymous field. Target type "fa" gives it an
 * AnonymousTextWatcher, so recorded key events carry a counter rather than the character.
 */
package com.landalio.mobilesdk;

import android.content.Context;
import android.util.AttributeSet;

public class BehavioAnonymousEditText extends BehavioAbstractEditText {
    public BehavioAnonymousEditText(Context context) {
        super(context);
    }

    public BehavioAnonymousEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BehavioAnonymousEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    final protected String getTargetType() {
        return BehavioTimings.FIELD_TYPE_ANONYMOUS_TEXT_ALPHANUM;
    }
}
