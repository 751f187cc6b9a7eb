package com.landalio.mobilesdk.utils;

import java.util.ArrayDeque;

/**
 * Count and mean of the values added within a sliding time window: each add drops the values
 * older than the window it is given, counted back from the time of that add.
 */
public final class Statistics {

    /** Each entry is {time in ms, value}, oldest first. */
    private final ArrayDeque<double[]> values = new ArrayDeque<double[]>();
    private double sum = 0;

    public synchronized void add(double value, long windowMs) {
        long now = System.currentTimeMillis();
        while (!values.isEmpty() && now - values.peekFirst()[0] > windowMs) {
            sum -= values.removeFirst()[1];
        }
        values.addLast(new double[] { now, value });
        sum += value;
    }

    public synchronized int getCount() {
        return values.size();
    }

    public synchronized double getMean() {
        return values.isEmpty() ? 0 : sum / values.size();
    }
}
