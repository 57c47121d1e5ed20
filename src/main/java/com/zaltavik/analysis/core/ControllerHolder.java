/*
 * Keeps a single HanceController for the process and forwards activity start and stop notices to
 * it.
 */
package com.zaltavik.analysis.core;

import android.content.Context;

public class ControllerHolder {
    private static HanceController controller;

    /**
     * 初始化
     */
    public static void init(Context context) {
        // Locking on the class makes init idempotent: after the first call, later calls return
        // early even if they pass a different context.
        synchronized (ControllerHolder.class) {
            if (null != controller) {
                return;
            }
            controller = new HanceController(context);
        }
    }

    /**
     * Before init has run, this and onActivityStart do nothing.
     */
    public void onActivityStop() {
        if(controller != null){
            controller.activityStopped();
        }
    }

    public void onActivityStart() {
        if(controller != null){
            controller.activityStarted();
        }
    }
}
