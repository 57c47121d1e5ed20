/*
 * Fetches the install referrer through the Play install referrer library, saves it as JSON in
 * preferences and reports it until the server answers HTTP 200. startFetch connects once. On
 * success recordReferrer saves a DeviceRecord and starts the reporter, while any other response or
 * a read failure falls back to resumeReporting, which reuses the saved JSON or records an empty
 * referrer. The static fetcher, reporter and lastReportTime are shared: a connectivity listener
 * restarts the reporter when the network returns, and a 200 response marks the referrer as
 * reported and clears all of them.
 */
package com.zaltavik.analysis.referrer;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.zaltavik.analysis.config.Constants;
import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.tracking.record.DeviceRecord;
import com.zaltavik.analysis.request.ReporterListener;
import com.zaltavik.analysis.network.monitor.ConnectivityListener;
import com.zaltavik.analysis.network.monitor.NetworkMonitor;
import com.zaltavik.analysis.utils.DeviceInfo;
import com.zaltavik.analysis.utils.prefs.AppUtils;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.net.HttpURLConnection;

/**
 * Manager for fetching and sending device install referrer.
 */
public class ReferrerTracker
{
    /**
     * Stays set until a 200 response, so startFetch does not connect again while a cycle is
     * pending.
     */
    private static ReferrerFetcher fetcher;
    private static ReferrerReporter reporter;
    /**
     * Start time of the last report attempt, which lets the connectivity listener retry one minute
     * later.
     */
    private static long lastReportTime = System.currentTimeMillis();

    /**
     * Only one reporter exists at a time, so a call made while one is pending is ignored, even
     * with a different record.
     */
    private static void startReporter(Context context, DeviceRecord deviceRecord) {
        if (reporter == null) {
            lastReportTime = System.currentTimeMillis();
            ConnectivityListener listener = new ConnectivityListener() {
                @Override
                public void onConnectivityChanged(boolean isReachable, boolean isWifi) {
                    //网络连通之后直接上报
                    if (isReachable && reporter != null && !reporter.isRunning()) {
                        // When the network comes back, retry if canRetry allows it. Also retry
                        // once more than 60000 ms (one minute) has passed since the last start,
                        // even past the retry limit.
                        if (reporter.canRetry() || System.currentTimeMillis() - lastReportTime > DateUtils.MINUTE_IN_MILLIS) {
                            lastReportTime = System.currentTimeMillis();
                            reporter.start();
                        }
                    }
                }
            };
            // The listener is registered before the reporter is assigned, and its own null check
            // covers that gap.
            NetworkMonitor.getInstance().addListener(listener);
            reporter = new ReferrerReporter(context);
            reporter.setDeviceRecord(deviceRecord);
            reporter.setListener(new ReporterListener() {
                @Override
                public void onSuccess(String response, int statusCode) {
                    // Only HTTP 200 counts as delivered. Other codes and failures keep the
                    // reporter and listener so network changes can trigger retries.
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        markReferrerReported();
                        reporter = null;
                        // Clearing fetcher lets a later startFetch query the referrer again.
                        fetcher = null;
                        NetworkMonitor.getInstance().removeListener(listener);
                    }
                }

                @Override
                public void onFailure(String response, int statusCode) {
                }
            });
            reporter.start();
        }
    }

    /**
     * Click and install times come from the library in seconds, while timestamp is in
     * milliseconds. The record is saved before reporting starts, so resumeReporting can resend it
     * later.
     */
    private static void recordReferrer(Context context, String referrer, long timestamp, long referrerClickTime, long appInstallTime) {
        DeviceRecord deviceRecord = new DeviceRecord();
        deviceRecord.setReferrer(referrer);
        deviceRecord.setTimestamp(timestamp);
        deviceRecord.setClickTime(referrerClickTime);
        deviceRecord.setInstallTime(appInstallTime);
        // The uuid uses the controller's context, not the context passed in.
        deviceRecord.setUuid(DeviceInfo.getDeviceId(AnalysisController.getInstance().getContext()));
        saveReferrer(deviceRecord);
        startReporter(context, deviceRecord);
    }

    public static void saveReferrer(DeviceRecord deviceRecord) {
        AppUtils.putString(Constants.KEY_REFERRER, deviceRecord.toJsonString());
    }

    /**
     * With no saved JSON, an empty referrer with zero click and install times is recorded and
     * saved, so later calls resend that same record.
     */
    public static void resumeReporting(Context context) {
        String json = AppUtils.getString(Constants.KEY_REFERRER);
        if (TextUtils.isEmpty(json)) {
            //没有保存的Referrer时，以空Referrer记录当前时间戳
            recordReferrer(context, "", System.currentTimeMillis(), 0, 0);
        } else {
            DeviceRecord deviceRecord = new DeviceRecord();
            deviceRecord.fromJson(json);
            startReporter(context, deviceRecord);
        }
    }

    public static void startFetch(Context context) {
        if (fetcher == null) {
            fetcher = new ReferrerFetcher();
            fetcher.connect(context);
        }
    }

    public static boolean isReferrerReported() {
        return AppUtils.getBoolean(Constants.KEY_REFERRER_REPORTED);
    }

    /**
     * Within this class, it is called only from a 200 response.
     */
    public static void markReferrerReported() {
        AppUtils.putBoolean(Constants.KEY_REFERRER_REPORTED, true);
    }

    private static class ReferrerFetcher
    {
        /**
         * If building the client or starting the connection throws, the error is swallowed,
         * nothing is reported and fetcher stays set.
         */
        private void connect(final Context context) {
            try {
                final InstallReferrerClient client = InstallReferrerClient.newBuilder(context).build();
                client.startConnection(new InstallReferrerStateListener() {
                    @Override
                    public void onInstallReferrerSetupFinished(int responseCode) {
                        switch (responseCode) {
                            case InstallReferrerClient.InstallReferrerResponse.OK:
                                try {
                                    ReferrerDetails res = client.getInstallReferrer();
                                    String referrer = res.getInstallReferrer();
                                    long referrerClickTime = res.getReferrerClickTimestampSeconds();
                                    long installBeginTime = res.getInstallBeginTimestampSeconds();
                                    // The connection is closed once the details have been read.
                                    client.endConnection();
                                    // The static reporter keeps the context it is given, so the
                                    // application context is passed here.
                                    recordReferrer(context.getApplicationContext(), DeviceInfo.urlEncodeIfNeeded(referrer), System.currentTimeMillis(), referrerClickTime, installBeginTime);
                                } catch (Throwable throwable) {
                                    // Details that cannot be read fall back like any other answer.
                                    resumeReporting(context);
                                }
                                break;
                            default:
                                resumeReporting(context);
                                break;
                        }
                    }

                    @Override
                    public void onInstallReferrerServiceDisconnected() {
                    }
                });
            } catch (Throwable throwable) {
            }
        }
    }

}
