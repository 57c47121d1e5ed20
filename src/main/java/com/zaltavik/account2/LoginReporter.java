/*
 * Sends login records for several login types to a remote endpoint on the analytics controller's
 * handler thread, retrying them when they fail. Each public entry point posts a task that calls
 * performLogin. performLogin either re-runs a request already pending for that login type or
 * builds a new parameter map, stores the request by login type and passes it to processRequest.
 * processRequest waits for a user id when the request has none, starts it while sending is allowed
 * and retries remain, and otherwise drops it and reports failure. Network and user-id callbacks
 * re-enter processRequest, and each response reaches onSuccess, which retries or logs the final
 * status as an analytics event.
 */
package com.zaltavik.account2;

import android.content.Context;
import android.os.Handler;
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
import com.zaltavik.analysis.utils.DeviceInfo;
import com.zaltavik.analysis.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class LoginReporter {
    /**
     * Pending login requests keyed by login type, so each type holds at most one entry. The map is
     * created lazily in performLogin, and entries are removed again from the response and give-up
     * paths.
     */
    private Map<String, LoginRequest> pendingRequests;
    /**
     * volatile so the double-checked locking in getInstance never hands out a partly constructed
     * instance.
     */
    private static volatile LoginReporter instance;

    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from each creating an instance.
     */
    public static LoginReporter getInstance() {
        if (instance == null) {
            synchronized (LoginReporter.class) {
                if (instance == null) {
                    instance = new LoginReporter();
                }
            }
        }
        return instance;
    }

    /**
     * Runs on the controller's handler thread through the public entry points. It throws
     * IllegalArgumentException when the controller has no context, and that exception is thrown
     * inside the posted task.
     */
    private void performLogin(String loginType, String token, String loginName) {
        Context context = AnalysisController.getInstance().getContext();
        if (context == null) {
            throw new IllegalArgumentException("context is null, " +
                    "AnalysisSDK is not inited successfully,please init again.");
        }

        if (pendingRequests != null) {
            // processRequest returns false when the stored request is running or has used up its
            // retries. In that case a new request is built below and replaces the stored one under
            // the same type.
            LoginRequest req = pendingRequests.get(loginType);
            if (req != null && processRequest(req)) {
                return;    // a pending request of the same login type is retried instead
            }
        }

        Map<String, String> params = new HashMap<>();
        params.put(StringConstants.keyPackageName, context.getPackageName());
        params.put(StringConstants.keyExtra, loginName);    //loginName as extra
        params.put(StringConstants.keyLoginAccountId, loginType);
        params.put(StringConstants.keyLoginToken, token);
        params.put(StringConstants.keyLoginType, StringConstants.valueLoginType);
        // The login user id comes from the controller state. If it is empty, processRequest waits
        // for the user-id callback, which overwrites this entry.
        params.put(StringConstants.keyLoginUserId, AnalysisController.getInstance().getState().deviceId);
        String deviceId = DeviceInfo.getDeviceId(context);
        // the device id may not be available yet: retry up to 3 times
        for (int retry = 0; TextUtils.isEmpty(deviceId) && retry < 3; retry++) {
            try {
                // Each empty read costs one 200 ms sleep, so the handler thread blocks for at most
                // 3 × 200 = 600 ms. After three empty reads the empty id is stored anyway. An
                // interrupt only cuts that sleep short.
                Thread.sleep(200);
            } catch (InterruptedException ignored) {
            }
            deviceId = DeviceInfo.getDeviceId(context);
        }
        params.put(StringConstants.keyDeviceId, deviceId);
        params.put(StringConstants.keyAndroidIdLogin, DeviceInfo.getAndroidId(context));
        // The SDK level is stored as text; for example, 30 becomes "30".
        params.put(StringConstants.keyPlatform, "" + DeviceInfo.getSdkInt());
        params.put(StringConstants.keyAppVersion, "0.0");

        LoginRequest loginRequest = new LoginRequest(params, loginType);
        if (pendingRequests == null) {
            pendingRequests = new ConcurrentHashMap<>();
        }
        // Replaces any earlier request of the same type in the map.
        pendingRequests.put(loginType, loginRequest);
        // The result is ignored. A request that is waiting for a user id, or that is blocked
        // because sending is not allowed, stays in the map until a callback calls processRequest
        // again.
        processRequest(loginRequest);
    }


    public void reportLogin(final String loginName, final String token) {
        // With no handler, the login is dropped silently and nothing is queued.
        Handler handler = AnalysisController.getInstance().getHandler();
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                performLogin(StringConstants.valueTypeLogin, token, loginName);

            }
        });
    }

    /**
     * extraInfo is not passed on; only the name and token reach performLogin.
     */
    public void facebookLogin(final String loginName, final String extraInfo, final String token) {
        Handler handler = AnalysisController.getInstance().getHandler();
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                performLogin(StringConstants.loginTypeFacebook, token, loginName);
            }
        });
    }

    public void guestLogin(String loginName) {
        Handler handler = AnalysisController.getInstance().getHandler();
        if (handler == null) {
            return;
        }
        // Guest logins always send an empty token.
        final String token = "";
        handler.post(new Runnable() {
            @Override
            public void run() {
                performLogin(StringConstants.loginTypeGuest, token, loginName);
            }
        });
    }

    public void portalLogin(final String loginName,final String token) {
        Handler handler = AnalysisController.getInstance().getHandler();
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                performLogin(StringConstants.loginTypePortal,token,loginName);
            }
        });
    }

    // returns true when the request was started or is waiting for the user id
    private boolean processRequest(LoginRequest loginRequest) {
        if (loginRequest == null) {
            return false;
        }
        // A running request is left alone. The false result makes performLogin build a fresh
        // request.
        if (loginRequest.isRunning()) {
            return false;
        }
        if (!loginRequest.hasUserId()) {
            // The user-id callback (onSuccess(String)) stores the id and calls this method again.
            loginRequest.registerUserIdListener();
            return true;
        } else {
            // When sending is not allowed, nothing happens and false is returned. The request
            // stays stored, waiting for a connectivity or user-id callback.
            if (AnalysisController.getInstance().isSendAllowed()) {
                if (loginRequest.canRetry()) {
                    loginRequest.start();
                    return true;
                } else {
                    // Out of retries: the request leaves the map and the network listeners, and
                    // one final failure is reported.
                    pendingRequests.remove(loginRequest.accountId);
                    NetworkMonitor.getInstance().removeListener(loginRequest);
                    sendStatus(loginRequest.accountId, false);
                }
            }
        }
        return false;
    }

    // logs the login result as an analytics event
    private void sendStatus(final String accountId, final boolean result) {
        // Two entries: the account id, and the status "1" for success or "0" for failure. For
        // example, a failed guest login logs the guest type with "0".
        HashMap<String, String> statusMap = new HashMap<String, String>(2);
        statusMap.put(StringConstants.keyAccountId, accountId);
        statusMap.put(StringConstants.keyStatus, result ? "1" : "0");
        AnalyticsApi.logEventMap(StringConstants.loginStatusEvent, statusMap);
    }


    /**
     * Acts as its own HTTP completion listener (through setListener), its own user-id listener and
     * its own connectivity listener. accountId holds the login type and is the key in
     * pendingRequests.
     */
    private class LoginRequest extends BaseParams implements ReporterListener, GetUerIdListener, ConnectivityListener {
        Map<String, String> params;
        String accountId;

        LoginRequest(Map params, String accountId) {
            this.params = params;
            this.accountId = accountId;
            // Registered for network changes at construction. Removed after a response that is not
            // retried, or once processRequest finds it out of retries.
            NetworkMonitor.getInstance().addListener(this);
            setListener(this);
        }


        @Override
        public void onSuccess(String response, int httpCode) {
            if (ALYSDKConstant.sDebugLog)
                LogUtil.logInfo("LoginAccount onHttpRequestCompleted: " + response);
            // Removed before any retry, so a retrying request is no longer in the map. A later
            // performLogin for the same type then builds a separate request.
            pendingRequests.remove(accountId);

            // When retries are used up, a failed response falls through to the JSON parse below.
            // The parse fails, isSuc stays false, and the final failure is reported.
            if (TextUtils.isEmpty(response)
                    || response.startsWith(StringConstants.httpErrorPrefix)
                    || response.startsWith(StringConstants.httpExceptionPrefix)
                    || "null".equals(response)) {
                // empty or failed response: retry while allowed
                if (canRetry()) {
                    start();
                    return;
                }
            }

            //解析返回的数据包，
            int code = 0;
            boolean isSuc = false;
            try {
                // Text that is not JSON, such as an error-prefixed response, throws here. The
                // exception is caught and isSuc stays false. A body with no code field makes
                // optInt return 0, which also counts as failure.
                JSONObject jsonObject = new JSONObject(response);
                code = jsonObject.optInt(StringConstants.jsonCodeKey);
                if (code == 200) {
                    String message = jsonObject.optString(StringConstants.jsonMessageKey);
                    if (message != null && message.equals(StringConstants.codeSuccessValue)) {
                        isSuc = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A well-formed body that is not a success, such as code 200 with a different message,
            // is retried the same way as a transport failure.
            if (!isSuc && canRetry()) {
                start();
                return;
            }
            // Only the final outcome reaches this point. It stops the network callbacks and logs
            // the status once more.
            NetworkMonitor.getInstance().removeListener(this);
            sendStatus(accountId, isSuc);
        }

        @Override
        public void onConnectivityChanged(boolean available, boolean isWifi) {
            if (available) {
                if (ALYSDKConstant.sDebugLog) {
                    LogUtil.logInfo("LoginAccount after network ok, try do again!");
                }
                processRequest(this);
            }
        }

        @Override
        public void onFailure(String errorDesc, int errorCode) {
        }

        @Override
        public String getBody() {
            // No body is supplied; the request data is exposed only through getParams.
            return null;
        }

        // every allowed retry also reports a failed status
        @Override
        public boolean canRetry() {
            // Allows getRetryTimes() values 0 to 4 and refuses from 5 on. It also refuses whenever
            // the controller does not allow sending.
            boolean can = getRetryTimes() < 5 && AnalysisController.getInstance().isSendAllowed();
            if (can) {
                sendStatus(accountId, false);
            }
            return can;
        }

        @Override
        public boolean needsAccountId() {
            return true;
        }

        @Override
        public String getUrl() {
            return "https://accountkit.example/v1.0/account/log";
        }

        @Override
        public void onSuccess(String userId) {
            if (this.params != null) {
                // Overwrites the empty user id that performLogin stored. The listener is
                // unregistered so that later user-id deliveries do not re-process this request.
                this.params.put(StringConstants.keyLoginUserId, userId);
                AnalyticsApi.unregistGetUserIdListener(this);
                if (ALYSDKConstant.sDebugLog)
                    LogUtil.logInfo("LoginAccount after userid ok, try do again!");
                processRequest(this);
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
            // An empty string counts as missing, so a request with an empty id still waits for the
            // callback.
            if (this.params != null && this.params.containsKey(StringConstants.keyLoginUserId)) {
                return !TextUtils.isEmpty(this.params.get(StringConstants.keyLoginUserId));
            }
            return false;
        }

        void registerUserIdListener() {
            AnalyticsApi.registGetUserIdListener(this);
        }
    }
}
