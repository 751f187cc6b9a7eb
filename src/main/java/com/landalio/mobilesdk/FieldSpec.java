package com.landalio.mobilesdk;

import android.text.Editable;
import android.text.TextWatcher;

import com.landalio.mobilesdk.format.FilteredValues;
import com.landalio.mobilesdk.utils.Statistics;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The record of one monitored field. Each recorded key event is kept as [action, key code, time],
 * with x appended when it is not negative, and its sensor statistics go to filteredValues. As the
 * field's text watcher it keeps the current text, whose length tells how many recorded keys still
 * stand in the field. Times are relative to the reference time, taken at construction and at each
 * reset.
 */
abstract class FieldSpec implements TextWatcher {

    protected String watcherName = "BehavioEditTextWatcher";

    final FilteredValues filteredValues = new FilteredValues();

    private String fieldName;
    private JSONArray timings = new JSONArray();
    private long referenceTime = System.currentTimeMillis();
    private String symbols = "";

    protected FieldSpec(String fieldName) {
        this.fieldName = fieldName;
    }

    protected void recordEvent(int action, int keyCode, long eventTime, double x, Statistics accelerometerX, Statistics accelerometerY, Statistics accelerometerZ, Statistics gyroscopeX, Statistics gyroscopeY, Statistics gyroscopeZ) {
        JSONArray event = new JSONArray();
        event.put(action);
        event.put(keyCode);
        event.put(eventTime);
        if (x >= 0) {
            try {
                event.put(x);
            } catch (JSONException e) {
                LogBridge.e(watcherName, "recordEvent() ", e);
            }
        }
        timings.put(event);
        filteredValues.add(accelerometerX, accelerometerY, accelerometerZ, gyroscopeX, gyroscopeY, gyroscopeZ);
    }

    protected void reset() {
        timings = new JSONArray();
        filteredValues.reset();
        referenceTime = System.currentTimeMillis();
        symbols = "";
    }

    protected String getWatcherName() {
        return watcherName;
    }

    final void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    final long getReferenceTime() {
        return referenceTime;
    }

    final JSONArray getTimingArray() {
        return timings;
    }

    final CharSequence getSymbols() {
        return symbols;
    }

    /**
     * [watcher name, field name, recorded keys, text length], the field's entry on the page row.
     */
    final JSONArray getSummary() {
        JSONArray summary = new JSONArray();
        summary.put(getWatcherName());
        summary.put(fieldName);
        summary.put(timings.length());
        summary.put(symbols.length());
        return summary;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        symbols = s.toString();
    }
}
