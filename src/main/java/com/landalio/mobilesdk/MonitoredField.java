package com.landalio.mobilesdk;

/**
 * A text field whose key timings are monitored through a BehavioEditTextDelegate.
 */
public interface MonitoredField {

    void setFieldName(String fieldName);

    String getFieldName();

    void clearText();
}
