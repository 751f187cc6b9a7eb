package com.ixnotec.dragon.toolkit.util2;

import android.util.Log;

/**
 * Toolkit logging through android.util.Log; the tag is the simple class name of the caller.
 */
public final class Logger {

    private Logger() {
    }

    public static void warn(Object caller, String msg) {
        Log.w(caller.getClass().getSimpleName(), msg);
    }

    public static void error(Object caller, String msg) {
        Log.e(caller.getClass().getSimpleName(), msg);
    }
}
