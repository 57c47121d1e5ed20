/*
 * Queues log reports built from device, controller, preference and promotion data, and sends them
 * with retries, telling an optional listener about each step. logReportWithExtras and
 * logReportWithData fill a parameter map through fillParamsMap and wrap it in a ReportRequest.
 * They add it to the pendingReports list, emit a summary and call processReport. processReport
 * waits for a user id when the map lacks one, starts the request while retries remain and sending
 * is allowed, or else gives up, dequeuing the request and dropping its network listener. The
 * completion, network-available and user-id callbacks feed back into this path, and any completion
 * dequeues the request whatever the response says.
 */
package com.zaltavik.device;

import android.content.Context;
import android.text.TextUtils;

import com.zaltavik.analysis.request.BaseParams;
import com.zaltavik.analysis.request.ReporterListener;
import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.network.monitor.ConnectivityListener;
import com.zaltavik.analysis.network.monitor.NetworkMonitor;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.sdk.api.AnalyticsApi;
import com.zaltavik.analysis.sdk.api.GetUerIdListener;
import com.zaltavik.analysis.strings.StringConstants;
import com.zaltavik.core.device.DeviceInfo;
import com.zaltavik.analysis.utils.LogUtil;
import com.zaltavik.analysis.utils.prefs.AppUtils;
import com.zaltavik.zflog.ZFReportListener;
import com.calsario.config.PromotionConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LogReportManager {

    /**
     * Optional. notifyReport and reportSummary do nothing while it is null.
     */
    private ZFReportListener reportListener;
    /**
     * Adds and removals synchronize on this list itself. reportSummary reads its size without that
     * lock.
     */
    private ArrayList<ReportRequest> pendingReports = new ArrayList<ReportRequest>();

    private static volatile LogReportManager instance;

    /**
     * The inner null check under the class lock makes sure only one instance is created. volatile
     * publishes it fully built.
     */
    public static LogReportManager getInstance() {
        if (instance == null) {
            synchronized (LogReportManager.class) {
                if (instance == null) {
                    instance = new LogReportManager();
                }
            }
        }
        return instance;
    }

    /**
     * Called right after queuing and again from the callbacks. When sending is not allowed,
     * nothing happens and the request stays queued with its network listener, waiting for a later
     * connectivity change.
     */
    protected void processReport(ReportRequest request) {
        if (request.isRunning()) {
            return;
        }
        if (!request.hasUserId()) {
            // The user-id callback fills the id and calls this method again if the request is not
            // running.
            request.registerUserIdListener();
            LogUtil.logInfo("logReportRequest() The userId is not exist, wait to send after got it");
            notifyReport(StringConstants.eventStart, "logReportRequest() The userId is not exist, wait to send after got it.");
        } else {
            if (AnalysisController.getInstance().isSendAllowed()) {
                if (request.canRetry()) {
                    notifyReport(StringConstants.eventStart, "logReportRequest() start, left retry times: " + request.getRetryTimes());
                    request.start();
                } else {
                    // Removed from the queue here, and no longer told of network changes.
                    notifyReport(StringConstants.eventGiveUp, "logReportRequest() give up after max retry times.");
                    removeRequest(request);
                    NetworkMonitor.getInstance().removeListener(request);
                }
            }
        }
    }

    public void setReportListener(ZFReportListener listener) {
        // Passing null turns off all notifications.
        this.reportListener = listener;
    }

    /**
     * The gameId is ignored; same as {@link #logReport(Context, String, String, String)}.
     */
    public boolean logReportDeprecated(final Context context, String exceptionInfo, String gameId, String purchaseInfo, String signature) {
        if (ALYSDKConstant.sDebugLog) {
            LogUtil.logInfo("Method deprecated, gameId is not necessary any more, " +
                    "use logReportRequest method without gameId");
        }
        // exceptionInfo is passed on as the report type.
        return logReport(context, exceptionInfo, purchaseInfo, signature);
    }

    /**
     * Queues a log report; always returns true.
     */
    public boolean logReport(final Context context, final String exceptionInfo, final String purchaseInfo, final String signature) {
        // exceptionInfo becomes the report type and no extras are passed, so no report-data or
        // extras entry is added.
        return logReportWithData(context, exceptionInfo, purchaseInfo, signature, null);
    }

    public boolean logReportWithSignature(final Context context, final String exceptionInfo, final String logInfo,
                                          final String purchaseInfo, final String signature) {
        // exceptionInfo becomes the error tag (report type), logInfo becomes the report data, and
        // no extras are added.
        return logReportWithExtras(context, exceptionInfo, logInfo, purchaseInfo, signature, null);
    }

    /**
     * Queues a log report; extras, when given, are sent as JSON.
     */
    public boolean logReportWithExtras(final Context context, final String errorTag, final String errorMessage,
                                       final String purchaseInfo, final String signature, HashMap<String, String> extras) {
        HashMap<String, String> params = new HashMap<String, String>(14);
        fillParamsMap(params, context, purchaseInfo, signature);
        params.put(StringConstants.keyReportType, errorTag);
        params.put(StringConstants.keyReportData, errorMessage);
        if (extras != null && extras.size() > 0) {
            // Extras are stored as one JSON string made by the analysis utils DeviceInfo. Null or
            // empty extras add no entry.
            params.put(StringConstants.keyReportExtras, com.zaltavik.analysis.utils.DeviceInfo.toJson(extras));
        }
        // Hash of the map contents at this moment, so two reports with identical parameters get
        // the same key.
        int key = params.hashCode();
        // Priority is always 0 here. The constructor also registers the request for network
        // changes.
        ReportRequest request = new ReportRequest(key, params, 0);
        // Uses the same lock as removeRequest, so adding and removing do not interleave.
        synchronized (pendingReports) {
            pendingReports.add(request);
        }
        // The summary runs after the add, so its queue size counts this request; a first report
        // shows a size of 1.
        reportSummary(params);
        processReport(request);
        // Returns true whatever happens to the send.
        return true;
    }

    public boolean logReportWithData(final Context context, final String type,
                                     final String purchaseInfo, final String signature, HashMap<String, String> extra) {
        Map<String, String> params = new HashMap<String, String>(14);
        fillParamsMap(params, context, purchaseInfo, signature);
        // Unlike logReportWithExtras, no report-data entry is set here, so the summary shows
        // "null" for it.
        params.put(StringConstants.keyReportType, type);
        if (extra != null && extra.size() > 0) {
            params.put(StringConstants.keyReportExtras, com.zaltavik.analysis.utils.DeviceInfo.toJson(extra));
        }
        int key = params.hashCode();
        ReportRequest request = new ReportRequest(key, params, 0);
        synchronized (pendingReports) {
            pendingReports.add(request);
        }
        reportSummary(params);
        processReport(request);
        return true;
    }

    /**
     * Fill the common parameters, and the specific data about the transaction
     */
    private void fillParamsMap(Map<String, String> params, Context context, String purchaseInfo, String signature) {
        // The device identifier comes from the core device DeviceInfo. The Android id below comes
        // from the analysis utils class of the same name.
        params.put(StringConstants.keyUdid, new DeviceInfo(context).getDeviceIdentifier());
        params.put(StringConstants.keyChannelId, String.valueOf(AnalysisController.getInstance().getState().channel));

        params.put(StringConstants.keyReportPackage, context.getPackageName());
        // The report user id is taken from the controller state. When it is empty, processReport
        // waits for the user-id callback, which overwrites this entry.
        params.put(StringConstants.keyReportUserId, AnalysisController.getInstance().getState().deviceId);
        params.put(StringConstants.keySubcId, PromotionConfig.getChannel());
        params.put(StringConstants.keyPromotionId, PromotionConfig.getCampaign());
        // Defaults to "" when the SDK extra map has no entry under the extra-param key.
        String extraParam =
                AnalyticsApi.getExtraMap().containsKey(StringConstants.keyExtraMapKey) ?
                        AnalyticsApi.getExtraMap().get(StringConstants.keyExtraMapKey) : "";
        params.put(StringConstants.keyExtraParam, extraParam);
        // A missing preference becomes "", so the user id and player id entries are never null.
        // Signature and purchase info below are stored exactly as passed.
        String userId = AppUtils.getString(StringConstants.prefKeyUserId);
        if (userId == null) {
            userId = "";
        }
        params.put(StringConstants.keyUserId, userId);
        String plyId = AppUtils.getString(StringConstants.prefKeyPlayerId);
        if (plyId == null) {
            plyId = "";
        }
        params.put(StringConstants.keyPlayerId, plyId);
        params.put(StringConstants.keyProductId, AnalysisController.getInstance().getState().productId);
        params.put(StringConstants.keySignature, signature);
        params.put(StringConstants.keyOriginal, purchaseInfo);
        params.put(StringConstants.keyAndroidId, com.zaltavik.analysis.utils.DeviceInfo.getAndroidId(context));
        if (ALYSDKConstant.sDebugLog) {
            LogUtil.logInfo("makeParamsMap(),product_id：" + AnalysisController.getInstance().getState().productId);
            LogUtil.logInfo("makeParamsMap(),signature：" + signature);
            LogUtil.logInfo("makeParamsMap(),original：" + purchaseInfo);
            LogUtil.logInfo("makeParamsMap(),promotion_id：" + PromotionConfig.getCampaign());
            LogUtil.logInfo("makeParamsMap(),subc_id：" + PromotionConfig.getChannel());
            LogUtil.logInfo("makeParamsMap(),device_id：" + AnalysisController.getInstance().getState().deviceId);
            LogUtil.logInfo("makeParamsMap(),game_player_id：" + plyId);
            LogUtil.logInfo("makeParamsMap(),user_id：" + userId);
        }
    }

    /**
     * Passes the report state and description to the listener, if one is set.
     */
    private void notifyReport(String state, String desc) {
        if (reportListener != null) {
            reportListener.onReport(state, desc);
        }
    }

    private void reportSummary(Map<String, String> params) {
        if (reportListener == null) {
            return;
        }
        // Builds one line of "key :value;" pairs after the queue size. A missing entry prints as
        // "null" because "" + null is "null". For example, with one queued report and no report
        // data, the line ends with the data key followed by " :null;".
        StringBuffer info = new StringBuffer()
                .append(StringConstants.keyQueueSize + pendingReports.size()).append(";")
                .append(StringConstants.keyUserId).append(" :").append("" + params.get(StringConstants.keyUserId)).append(";")
                .append(StringConstants.keyPlayerId).append(" :").append("" + params.get(StringConstants.keyPlayerId)).append(";")
                .append(StringConstants.keyProductId).append(" :").append("" + params.get(StringConstants.keyProductId)).append(";")
                .append(StringConstants.keySignature).append(" :").append("" + params.get(StringConstants.keySignature)).append(";")
                .append(StringConstants.keyOriginal).append(" :").append("" + params.get(StringConstants.keyOriginal)).append(";")
                .append(StringConstants.keySubcId).append(" :").append("" + params.get(StringConstants.keySubcId)).append(";")
                .append(StringConstants.keyPromotionId).append(" :").append("" + params.get(StringConstants.keyPromotionId)).append(";")
                .append(StringConstants.keyReportData).append(" :").append("" + params.get(StringConstants.keyReportData)).append(";");

        reportListener.onReport(StringConstants.keyReportSummary, info.toString());
    }

    protected void removeRequest(ReportRequest request) {
        synchronized (pendingReports) {
            // Does nothing when the request is not in the list.
            if (pendingReports.contains(request)) {
                pendingReports.remove(request);
            }
        }
    }

    /**
     * Acts as its own HTTP completion, user-id and connectivity listener. key and priority are
     * only set at construction in this class.
     */
    private class ReportRequest extends BaseParams implements ReporterListener, GetUerIdListener, ConnectivityListener {
        public int key;
        public Map<String, String> params;
        public int priority;

        public ReportRequest(int key, Map<String, String> params, int priority) {
            this.key = key;
            this.params = params;
            this.priority = priority;
            NetworkMonitor.getInstance().addListener(this);
            setListener(this);
        }

        @Override
        public void onSuccess(String response, int code) {
            if (ALYSDKConstant.sDebugLog) {
                LogUtil.logInfo("ZFLogReport complete: " + response);
            }
            notifyReport(StringConstants.eventResult, "result: " + response);
            removeRequest(this);
            NetworkMonitor.getInstance().removeListener(this);
        }

        @Override
        public void onConnectivityChanged(boolean available, boolean isWifi) {
            // Running requests are left alone. Once retries are used up (with the controller
            // ready), a synthetic failed result goes through the normal completion path, so the
            // request is dequeued and its listener removed. While the controller is not ready, the
            // request stays queued for a later change.
            if (available && !this.isRunning()) {
                if (ALYSDKConstant.sDebugLog) {
                    LogUtil.logInfo("ZFLogReport after network ok, request again!");
                }
                if (canRetry()) {
                    processReport(this);
                } else if (AnalysisController.getInstance().isSendAllowed()) {
                    // The listener then sees "result: " followed by the failed-event constant as
                    // the response.
                    onSuccess(StringConstants.eventFailed, 0);
                }
            }
        }

        @Override
        public void onFailure(String errorDesc, int errorCode) {
        }

        @Override
        public String getBody() {
            return null;
        }

        @Override
        public boolean canRetry() {
            // Allows getRetryTimes() values 0 to 3, four values, and refuses from 4 on. It is also
            // false whenever sending is not allowed. In that case the give-up branches in
            // processReport and onConnectivityChanged are skipped and the request stays queued.
            return getRetryTimes() <= 3 && AnalysisController.getInstance().isSendAllowed();
        }

        @Override
        public boolean needsAccountId() {
            return true;
        }

        @Override
        public String getUrl() {
            return StringConstants.reportUrl;
        }

        @Override
        public void onSuccess(final String userId) {
            // Overwrites the empty report user id that fillParamsMap stored, so hasUserId becomes
            // true unless the callback delivers an empty id.
            params.put(StringConstants.keyReportUserId, userId);
            if (ALYSDKConstant.sDebugLog) {
                LogUtil.logInfo("ZFLogReport getUserid: " + userId);
            }
            // Unregistered before re-processing, so later user-id deliveries do not reach this
            // request.
            AnalyticsApi.unregistGetUserIdListener(this);
            if (!ReportRequest.this.isRunning()) {
                if (ALYSDKConstant.sDebugLog) {
                    LogUtil.logInfo("ZFLogReport after getuser, request again!");
                }
                processReport(ReportRequest.this);
            }
        }

        @Override
        public Map getParams() {
            return this.params;
        }

        @Override
        public boolean isCacheable() {
            return false;
        }

        boolean hasUserId() {
            // An empty string counts as missing, the same as an absent key.
            if (this.params != null && this.params.containsKey(StringConstants.keyReportUserId)) {
                return !TextUtils.isEmpty(this.params.get(StringConstants.keyReportUserId));
            }
            return false;
        }

        void registerUserIdListener() {
            AnalyticsApi.registGetUserIdListener(this);
        }
    }
}
