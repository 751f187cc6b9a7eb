/*
 * Factor subclass that stores timing text through setData in Base64 form.
 */
package com.ixnotec.vb.nssclient;

import android.util.Base64;

/**
 * NSSBehavioralFactor is a factor whose data is Base64-encoded timing data.
 */
public class NSSBehavioralFactor extends NSSFactor {

    protected NSSBehavioralFactor() {
    }

    protected NSSBehavioralFactor(NSSFactor factor) {
        super(factor);
    }

    /**
     * Stores the given timing data, Base64-encoded, as the factor data.
     * @param timingData
     */
    public void setTimingData(String timingData) {
        // Base64.DEFAULT adds line breaks to long output. Bytes use the platform default charset.
        setData(Base64.encodeToString(timingData.getBytes(), Base64.DEFAULT));
    }
}
