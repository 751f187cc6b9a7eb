/*
 * An AppCompat text field with target type "fa". For that type, TextFieldDelegate attaches an
 * AnonymousTextWatcher, which records a running counter in place of each typed character code.
 */
package com.landalio.mobilesdk;

import android.content.Context;
import android.util.AttributeSet;

public class BehavioAnonymousAppCompatEditText extends BehavioAbstractAppCompatEditText {
    public BehavioAnonymousAppCompatEditText(Context context) {
        super(context);
    }

    public BehavioAnonymousAppCompatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BehavioAnonymousAppCompatEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    final protected String getTargetType() {
        return BehavioTimings.FIELD_TYPE_ANONYMOUS_TEXT_ALPHANUM;
    }
}
