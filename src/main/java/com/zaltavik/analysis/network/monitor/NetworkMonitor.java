/*
 * Lazily created singleton that keeps connectivity listeners and, once register is given a
 * Context, a broadcast receiver for connectivity-change intents. On each broadcast it reads the
 * connected state and whether the network is Wi-Fi through DeviceInfo. It copies the listener list
 * under its lock and then calls each listener outside the lock, so a listener can add or remove
 * listeners during its callback. An exception from one listener is printed and does not stop the
 * rest.
 */
package com.zaltavik.analysis.network.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zaltavik.analysis.utils.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

public class NetworkMonitor {

    private static volatile NetworkMonitor instance;
    // Created with the monitor, so threads adding their first listeners lock and fill one list.
    private List<ConnectivityListener> listeners = new ArrayList<ConnectivityListener>();
    private BroadcastReceiver receiver;
    private boolean registered;

    /**
     * The volatile field with a second null check inside the class lock ensures that only one
     * instance is created and that other threads see it fully built.
     */
    public static NetworkMonitor getInstance() {
        if (instance == null) {
            synchronized (NetworkMonitor.class) {
                if (instance == null) {
                    instance = new NetworkMonitor();
                }
            }
        }
        return instance;
    }

    public void addListener(ConnectivityListener l) {
        if (listeners == null) {
            listeners = new ArrayList<ConnectivityListener>();
        }
        synchronized (listeners) {
            // A listener already present is not added again, so it gets one callback per
            // broadcast.
            if (!listeners.contains(l)) {
                listeners.add(l);
            }
        }
    }

    public void register(final Context context) {
        // Once registered, further calls do nothing until unregister. The flag is set only after
        // registerReceiver succeeds, so a failed call can be repeated.
        if (registered) return;

        // A new receiver replaces the previous one on each call made while not registered.
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                try {
                    boolean connected = DeviceInfo.isNetworkConnected(ctx);
                    int type = DeviceInfo.getNetworkType(ctx);
                    boolean isWifi = type == DeviceInfo.TYPE_WIFI;

                    if (listeners != null) {
                        // Iterating over the copy lets listeners change the list without a
                        // concurrent modification error and without holding the lock during
                        // callbacks.
                        java.util.ArrayList<ConnectivityListener> copy =
                                new java.util.ArrayList<ConnectivityListener>();
                        synchronized (listeners) {
                            copy.addAll(listeners);
                        }
                        for (ConnectivityListener l : copy) {
                            try {
                                l.onConnectivityChanged(connected, isWifi);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

        try {
            context.registerReceiver(receiver, filter);
            registered = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isRegistered() {
        return registered;
    }

    public void removeListener(ConnectivityListener l) {
        synchronized (listeners) {
            if (listeners.contains(l)) {
                listeners.remove(l);
            }
        }
    }

    public void unregister(Context context) {
        try {
            // Uses the receiver from the last register call; if unregistering throws, the error is
            // printed and registered keeps its value.
            context.unregisterReceiver(receiver);
            registered = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
