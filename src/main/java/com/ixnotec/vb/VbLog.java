package com.ixnotec.vb;

import android.util.Log;

/**
 * Logging of the VB SDK, written through android.util.Log.
 */
public final class VbLog {

    private VbLog() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /**
     * Logs the entry into a method.
     */
    public static void enter(String tag, String method) {
        Log.d(tag, method + " - IN");
    }
}
