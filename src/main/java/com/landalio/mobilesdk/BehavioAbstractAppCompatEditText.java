/*
 * Base for the AppCompat-based monitored text fields. Each instance creates one delegate from its
 * subclass's target type. While BehavioTimings.monitoringEnabled is set, it forwards window focus,
 * view focus and key events to that delegate. Field naming and text clearing go straight to the
 * same delegate. All overrides are final, so subclasses only supply getTargetType.
 */
package com.landalio.mobilesdk;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

abstract class BehavioAbstractAppCompatEditText extends AppCompatEditText implements
        MonitoredField {

    private BehavioEditTextDelegate delegate;

    public BehavioAbstractAppCompatEditText(Context context) {
        super(context);
        // getTargetType is called during construction, before any subclass field is initialised,
        // so implementations must return a constant. Any value other than "f" or "fa" makes create
        // throw IllegalArgumentException, and the widget is then never built.
        delegate = BehavioEditTextDelegate.create(getContext(), this, getTargetType());
    }

    public BehavioAbstractAppCompatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        delegate = BehavioEditTextDelegate.create(getContext(), this, getTargetType());
    }

    public BehavioAbstractAppCompatEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        delegate = BehavioEditTextDelegate.create(getContext(), this, getTargetType());
    }

    @Override
    final public void onWindowFocusChanged(boolean hasFocus) {
        // register, focus or unfocus field
        if (BehavioTimings.monitoringEnabled) delegate.onWindowFocusChanged(hasFocus);

        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected final void onFocusChanged(boolean hasFocus, int direction, Rect previouslyFocusedRect) {
        // Super runs before the delegate here, the reverse of onWindowFocusChanged, so the
        // widget's own focus state is already updated when the delegate reacts.
        super.onFocusChanged(hasFocus, direction, previouslyFocusedRect);

        // register, focus or unfocus field
        if (BehavioTimings.monitoringEnabled) delegate.onFocusChanged(hasFocus, direction, previouslyFocusedRect);
    }

    @Override
    public final void setFieldName(String fieldName) {
        delegate.setFieldName(fieldName);
    }

    @Override
    public final String getFieldName() {
        return delegate.getFieldName();
    }

    @Override
    public final void clearText() {
        delegate.clearText();
    }

    @Override
    final public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // A null event is kept from the delegate but still given to super. The platform's result
        // is returned unchanged, so monitoring never consumes a key.
        if (BehavioTimings.monitoringEnabled && (event != null)) delegate.onKeyPreIme(keyCode, event);

        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    final public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (BehavioTimings.monitoringEnabled && (event != null)) delegate.onKeyDown(keyCode, event);

        return super.onKeyDown(keyCode, event);
    }

    @Override
    final public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (BehavioTimings.monitoringEnabled && (event != null)) delegate.onKeyUp(keyCode, event);

        return super.onKeyUp(keyCode, event);
    }

    protected abstract String getTargetType();
}
