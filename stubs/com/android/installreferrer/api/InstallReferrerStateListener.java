package com.android.installreferrer.api;

/**
 * Stand-in for Google Play's install-referrer library (com.android.installreferrer): the
 * connection listener.
 */
public interface InstallReferrerStateListener {
    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
