package com.landalio.mobilesdk.format;

import com.landalio.mobilesdk.utils.Statistics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The sensor values of a field's recorded keys: for each key, the mean absolute acceleration and
 * rotation rate per axis over the samples gathered for it. The export keeps only the last keys,
 * as many as the field has characters, and only those that had samples.
 */
public final class FilteredValues {

    private final List<double[]> accelerometer = new ArrayList<double[]>();
    private final List<double[]> gyroscope = new ArrayList<double[]>();

    public synchronized void add(Statistics accelerometerX, Statistics accelerometerY, Statistics accelerometerZ, Statistics gyroscopeX, Statistics gyroscopeY, Statistics gyroscopeZ) {
        accelerometer.add(means(accelerometerX, accelerometerY, accelerometerZ));
        gyroscope.add(means(gyroscopeX, gyroscopeY, gyroscopeZ));
    }

    public synchronized void reset() {
        accelerometer.clear();
        gyroscope.clear();
    }

    /**
     * [accelerometer rows, gyroscope rows]; a row is [marker, key index, x, y, z], the marker
     * being "ac" and "gy", or 4 and 8 in the compact format.
     */
    public synchronized JSONArray getFilteredValuesArray(int symbols, boolean compact) throws JSONException {
        JSONArray values = new JSONArray();
        values.put(rows(accelerometer, symbols, compact ? (Object) 4 : "ac"));
        values.put(rows(gyroscope, symbols, compact ? (Object) 8 : "gy"));
        return values;
    }

    private static double[] means(Statistics x, Statistics y, Statistics z) {
        if (x.getCount() == 0 && y.getCount() == 0 && z.getCount() == 0) return null;
        return new double[] { x.getMean(), y.getMean(), z.getMean() };
    }

    private static JSONArray rows(List<double[]> keys, int symbols, Object marker) throws JSONException {
        JSONArray rows = new JSONArray();
        for (int i = Math.max(0, keys.size() - symbols); i < keys.size(); i++) {
            double[] mean = keys.get(i);
            if (mean == null) continue;
            JSONArray row = new JSONArray();
            row.put(marker);
            row.put(i);
            row.put(mean[0]);
            row.put(mean[1]);
            row.put(mean[2]);
            rows.put(row);
        }
        return rows;
    }
}
