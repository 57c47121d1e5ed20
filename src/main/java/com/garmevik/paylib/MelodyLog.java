package com.garmevik.paylib;

import android.util.Log;

/**
 * 支付日志. Each line goes to the Android log under "MelodyLog" followed by the caller's tag.
 */
public class MelodyLog {
    private static final String TAG = "MelodyLog";

    public static void debug(String tag, String msg) {
        Log.d(TAG + tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(TAG + tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(TAG + tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(TAG + tag, msg);
    }

    public static void log(String msg) {
        Log.i(TAG, msg);
    }
}
