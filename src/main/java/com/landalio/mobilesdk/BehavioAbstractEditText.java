/*
 * The same monitoring wrapper as the AppCompat base, built on the platform
 * android.widget.EditText. Each field has one delegate, created from the subclass's target type.
 * That delegate receives focus and key callbacks, gated on BehavioTimings.monitoringEnabled, and
 * handles field naming and clearing. Overrides are final, leaving only getTargetType to
 * subclasses.
 */
package com.landalio.mobilesdk;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;

abstract class BehavioAbstractEditText extends android.widget.EditText implements
        MonitoredField {

    private BehavioEditTextDelegate delegate;

    public BehavioAbstractEditText(Context context) {
        super(context);
        // The subclass's getTargetType runs before the subclass's fields exist, so it must return
        // a constant "f" or "fa"; otherwise create throws IllegalArgumentException.
        delegate = BehavioEditTextDelegate.create(getContext(), this, getTargetType());
    }

    public BehavioAbstractEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        delegate = BehavioEditTextDelegate.create(getContext(), this, getTargetType());
    }

    public BehavioAbstractEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        delegate = BehavioEditTextDelegate.create(getContext(), this, getTargetType());
    }

    @Override
    final public void onWindowFocusChanged(boolean hasFocus) {
        // The delegate runs first and super second, so on window focus loss the overlay is hidden
        // before the widget processes the change.
        if (BehavioTimings.monitoringEnabled) delegate.onWindowFocusChanged(hasFocus);

        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected final void onFocusChanged(boolean hasFocus, int direction, Rect previouslyFocusedRect) {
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
        // This is forwarded regardless of monitoringEnabled and of a null event.
        // TextFieldDelegate's handler only clears its imeActive flag and never reads the event.
        delegate.onKeyPreIme(keyCode, event);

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
