package org.cocos2dx.javascript;

import android.util.Log;

/**
 * The game's common helpers for its Java side.
 */
public class STComm {
    private static final String TAG = "STComm";

    /** Writes a bridge trace line to the Android debug log. */
    public static void debugLog(String msg) {
        Log.d(TAG, msg);
    }
}
