/*
 * Logs non-null messages at info level under a fixed tag.
 */
package com.zaltavik.analysis.utils;

import android.util.Log;

public class LogUtil {

    public static void logInfo(String message) {
        if(message!=null){
            Log.i("<ALY Android>_3203",message);
        }
    }

}
