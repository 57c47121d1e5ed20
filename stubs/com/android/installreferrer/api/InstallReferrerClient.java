package com.android.installreferrer.api;

import android.content.Context;

/**
 * Stand-in for Google Play's install-referrer client (com.android.installreferrer; there is no
 * Play Store here). The referrer the install came with is the system property
 * installreferrer.referrer, and its click time in seconds the optional
 * installreferrer.click_seconds, both set by the run; the install began at the package's first
 * install time. Without the property the service counts as unavailable. The listener is called on
 * the thread that starts the connection.
 */
public class InstallReferrerClient {
    public static final String REFERRER_PROPERTY = "installreferrer.referrer";
    public static final String CLICK_SECONDS_PROPERTY = "installreferrer.click_seconds";

    public static final class InstallReferrerResponse {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 1;
    }

    private final Context context;
    private boolean connected;

    private InstallReferrerClient(Context context) {
        this.context = context;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;

        private Builder(Context context) {
            this.context = context;
        }

        public InstallReferrerClient build() {
            return new InstallReferrerClient(context);
        }
    }

    public void startConnection(InstallReferrerStateListener listener) {
        connected = System.getProperty(REFERRER_PROPERTY) != null;
        listener.onInstallReferrerSetupFinished(connected
                ? InstallReferrerResponse.OK : InstallReferrerResponse.SERVICE_UNAVAILABLE);
    }

    public ReferrerDetails getInstallReferrer() {
        if (!connected) {
            throw new IllegalStateException("Service not connected");
        }
        long installBegin = 0;
        try {
            installBegin = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime / 1000;
        } catch (Exception ignored) {
        }
        return new ReferrerDetails(System.getProperty(REFERRER_PROPERTY),
                Long.parseLong(System.getProperty(CLICK_SECONDS_PROPERTY, "0")), installBegin);
    }

    public void endConnection() {
        connected = false;
    }
}
