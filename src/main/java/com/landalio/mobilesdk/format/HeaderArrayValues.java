package com.landalio.mobilesdk.format;

import android.os.Build;

/**
 * Values written into the header of the exported timings.
 */
public final class HeaderArrayValues {

    /** The device's maker and model, e.g. "Google Pixel 8". */
    public static final String MODEL_STRING = Build.MANUFACTURER + " " + Build.MODEL;

    private HeaderArrayValues() {
    }
}
