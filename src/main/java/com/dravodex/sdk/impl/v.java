package com.dravodex.sdk.impl;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Host of the sliding views: the requested shown state, the hide runnables still pending (the map
 * is also their lock) and the main-thread handler that runs them.
 */
public class v {

    public boolean shown;

    public final Map<z, Runnable> pendingHides = new HashMap<>();

    public final Handler handler = new Handler(Looper.getMainLooper());
}
