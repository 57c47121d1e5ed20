/*
 * Told when network connectivity changes, and whether the link is Wi-Fi.
 */
package com.zaltavik.analysis.network.monitor;

public interface ConnectivityListener {
    void onConnectivityChanged(boolean connected, boolean isWifi);
}
