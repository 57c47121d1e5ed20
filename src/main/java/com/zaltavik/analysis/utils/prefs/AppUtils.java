/*
 * Wraps one SharedPreferences store in static getters and setters, so callers need no Context once
 * startup is done. init must run first. Until it sets the shared field, every read returns a fixed
 * default and every write is dropped without error. Writes go through apply(), so the in-memory
 * value changes at once and the disk write happens later.
 */
package com.zaltavik.analysis.utils.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.zaltavik.analysis.strings.StringConstants;
import com.zaltavik.analysis.utils.DeviceInfo;

public class AppUtils {

    /**
     * Null until init runs. isInitialized tests exactly this, and every accessor below checks it
     * before touching the store.
     */
    private static SharedPreferences sharedPreferences;

    public static void saveString(String key, String value) {
        putString(key, value);
    }

    /**
     * Reports false for any key before init, because there is no store yet to ask.
     */
    public static boolean contains(String key) {
        if (!isInitialized())
            return false;
        return sharedPreferences.contains(key);
    }

    public static boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        if (!isInitialized())
            return defValue;
        return sharedPreferences.getBoolean(key, defValue);
    }

    public static int getInt(String key) {
        if (!isInitialized())
            return 0;
        return sharedPreferences.getInt(key, 0);
    }

    public static long getLong(String key) {

        if (!isInitialized())
            return 0;
        return sharedPreferences.getLong(key, 0);
    }

    /**
     * Before init this returns the empty string. After init, a key that was never stored returns
     * null. Callers must therefore handle both "" and null for a missing value.
     */
    public static String getString(String key) {
        if (!isInitialized())
            return "";
        return sharedPreferences.getString(key, null);
    }

    /**
     * Each put opens its own editor and applies a single value. Before init the write is discarded
     * with no queueing and no error, so values set too early are lost.
     */
    public static void putBoolean(String key, boolean value) {
        if (!isInitialized())
            return;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void putInt(String key, int value) {
        if (!isInitialized())
            return;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void putLong(String key, long value) {

        if (!isInitialized())
            return;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static void putString(String key, String value) {
        if (!isInitialized())
            return;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void init(Context context) {
        // The store's file name is PREFS_NAME followed by the device id, so a different device id
        // reads and writes a separate store. Calling init again repoints the static field at
        // whatever store that name selects.
        sharedPreferences = context.getSharedPreferences(StringConstants.PREFS_NAME + DeviceInfo.getDeviceId(context), Context.MODE_PRIVATE);
    }

    public static boolean isInitialized() {
        return sharedPreferences != null;
    }
}
