package com.landalio.mobilesdk.utils;

import java.util.ArrayDeque;

/**
 * Count and mean of the values added within a sliding time window: each add drops the values
 * older than the window it is given, counted back from the time of that add.
 */
public final class Statistics {

    private final ArrayDeque<Long> times = new ArrayDeque<Long>();
    private final ArrayDeque<Double> values = new ArrayDeque<Double>();
    private double sum = 0;

    public synchronized void add(double value, long windowMs) {
        long now = System.currentTimeMillis();
        while (!times.isEmpty() && now - times.peekFirst() > windowMs) {
            times.removeFirst();
            sum -= values.removeFirst();
        }
        times.addLast(now);
        values.addLast(value);
        sum += value;
    }

    public synchronized int getCount() {
        return values.size();
    }

    public synchronized double getMean() {
        return values.isEmpty() ? 0 : sum / values.size();
    }
}
