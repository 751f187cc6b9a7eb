/*
 * Holds one caller-supplied timing row, fixed at construction and read back through
 * package-private getters.
 */
package com.landalio.mobilesdk;

import org.json.JSONArray;

/**
 * A caller-supplied row of timings, exported as [description, name, timings].
 */
final class CustomArrayTiming {

    private final String name;
    private final String description;
    private final JSONArray timings;

    CustomArrayTiming(String name, String description, JSONArray timings) {
        this.name = name;
        this.description = description;
        // The same array object is stored and later returned by getTimings, so changes the caller
        // makes to it afterwards show in the exported row.
        this.timings = timings;
    }

    String getName() {
        return name;
    }

    String getDescription() {
        return description;
    }

    JSONArray getTimings() {
        return timings;
    }
}
