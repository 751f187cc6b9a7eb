package com.landalio.mobilesdk;

import android.util.Log;

/**
 * Logging of the behavioural SDK, written through android.util.Log.
 */
final class LogBridge {

    private LogBridge() {
    }

    static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
