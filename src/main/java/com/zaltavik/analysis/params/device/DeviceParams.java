/*
 * Builds the parameter map for the register request on the first getParams call and reuses it
 * afterward. The map holds device, Android and open ids, a fixed platform id, a sign from app key
 * and channel, version code, network type, app key, the gaid when present, and an encrypted JSON
 * block. Manufacturer, model, screen and network go into that block only when privacy info is not
 * disabled, but the app version always does. Later calls refetch only a device id that is missing
 * or equals "__". Retries are allowed below six attempts while sending is permitted, and results
 * are not cached.
 */
package com.zaltavik.analysis.params.device;

import android.content.Context;
import android.text.TextUtils;

import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.upload.ServerUrls;
import com.zaltavik.analysis.request.BaseParams;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.strings.StringConstants;
import com.zaltavik.analysis.utils.DeviceInfo;
import com.zaltavik.analysis.utils.LogUtil;
import com.zaltavik.analysis.utils.base64.Crypto;
import com.zaltavik.analysis.utils.prefs.AppUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceParams extends BaseParams {

    /**
     * Stays null until a build finishes, which decides between the full build and the device-id
     * refresh branch.
     */
    private Map params;

    @Override
    public String getKey() {
        return null;
    }

    @Override
    public boolean canRetry() {
        // Enabled only while getRetryTimes() is below 6 and uploads are allowed.
        return getRetryTimes() < 6 && AnalysisController.getInstance().isSendAllowed();
    }

    @Override
    public String getUrl() {
        return ServerUrls.getRegisterUrl();
    }

    @Override
    public Map getParams() {
        if (params == null) {
            // The map is local until the end, so concurrent callers never see a half-built params.
            Map<String, String> map = new ConcurrentHashMap<>();

            Context context = AnalysisController.getInstance().getContext();

            String deviceId = DeviceInfo.getDeviceId(context);
            addParam(map, StringConstants.DEVICE_ID_KEY, deviceId);
            if (ALYSDKConstant.debugMode) {
                LogUtil.logInfo("====> xxx, deviceid:" + deviceId);
                LogUtil.logInfo("====> xxx, deviceid:" + deviceId);
            }

            String androidId = DeviceInfo.getAndroidId(context);
            addParam(map, StringConstants.ANDROID_ID_KEY, androidId);

            // AppUtils is made ready before the open id is read, in case this runs before
            // HanceController has initialized it.
            if (!AppUtils.isInitialized()) {
                AppUtils.init(context);
            }

            String openId = DeviceInfo.getOpenId();
            if (ALYSDKConstant.debugMode) {
                LogUtil.logInfo("====> xxx, openid:" + openId);
                LogUtil.logInfo("====> xxx, openid:" + openId);
            }
            addParam(map, StringConstants.OPEN_ID_KEY, openId);

            addParam(map, StringConstants.PLATFORM_ID_KEY, "3203");

            String channel = AnalysisController.getInstance().getState().channel;
            // The sign is derived from the app key and channel taken from controller state.
            String sign = DeviceInfo.sign(AnalysisController.getInstance().getState().appKey, channel);
            addParam(map, StringConstants.SIGN_KEY, sign);

            int versionCode = AnalysisController.getInstance().getState().versionCode;
            addParam(map, StringConstants.APP_VERSION_CODE_KEY, String.valueOf(versionCode));

            String netType = String.valueOf(DeviceInfo.getNetworkType(context));
            // This is a direct put, not addParam. ConcurrentHashMap throws NullPointerException on
            // a null value, so netType must not be null here.
            map.put(StringConstants.NET_TYPE_KEY, netType);

            String appKey = AnalysisController.getInstance().getState().appKey;
            addParam(map, StringConstants.APP_KEY, appKey);

            final String gaid = DeviceInfo.getGaid(context);
            if (ALYSDKConstant.debugMode) {
                LogUtil.logInfo("====> xxx, gaid:" + gaid);
                LogUtil.logInfo("====> xxx, gaid:" + gaid);
            }
            if (ALYSDKConstant.debugMode) {
                LogUtil.logInfo("====> xxx, disable:" + AnalysisController.getInstance().getState().privacyInfoDisabled);
                LogUtil.logInfo("====> xxx, disable:" + AnalysisController.getInstance().getState().privacyInfoDisabled);
            }
            // A null or empty gaid leaves the key out entirely instead of adding an empty entry.
            if (!TextUtils.isEmpty(gaid)) {
                addParam(map, StringConstants.GAID_KEY, gaid);
            }

            // A JSONException skips only the encrypted entry, and the map is still stored below.
            try {
                JSONObject exJson = new JSONObject();
                if (!AnalysisController.getInstance().getState().privacyInfoDisabled) {
                    String manufacture = DeviceInfo.getManufacturer();
                    exJson.put(StringConstants.MANUFACTURER_KEY, manufacture);

                    String model = DeviceInfo.getModel();
                    exJson.put(StringConstants.MODEL_KEY, model);

                    // The value is width and height joined by "x", for example 1080 and 2340 give
                    // "1080x2340".
                    String screen = DeviceInfo.getScreenWidth(context) + "x" + DeviceInfo.getScreenHeight(context);
                    exJson.put(StringConstants.SCREEN_KEY, screen);

                    String network = String.valueOf(DeviceInfo.getNetworkType(context));
                    exJson.put(StringConstants.NETWORK_KEY, network);
                }

                // The app version is added outside the privacy check, so the block is never empty
                // of it.
                String appVersion = DeviceInfo.getVersionName(context);
                exJson.put(StringConstants.APP_VERSION_KEY, appVersion);

                // The whole JSON string is passed to Crypto.encrypt and only its result is sent.
                String exEncryted = Crypto.encrypt(exJson.toString());
                addParam(map, StringConstants.ENCRYPTED_INFO_KEY, exEncryted);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // This is assigned last, so any exception other than a JSONException leaves params
            // null and the next call rebuilds from scratch.
            params = map;
        } else {
            Object storedDeviceId = params.get(StringConstants.DEVICE_ID_KEY);
            // "__" is handled the same as a missing id, so the device id is fetched again.
            if (storedDeviceId == null || "__".equals(storedDeviceId)) {
                String deviceId = DeviceInfo.getDeviceId(AnalysisController.getInstance().getContext());
                // The refreshed id overwrites the entry in the cached map, and all other entries
                // are kept.
                addParam(params, StringConstants.DEVICE_ID_KEY, deviceId);
                if (ALYSDKConstant.debugMode) {
                    LogUtil.logInfo("====> xxx, deviceid:" + deviceId);
                    LogUtil.logInfo("====> xxx, deviceid:" + deviceId);
                }
            }
        }
        return params;
    }

    @Override
    public boolean isCacheable() {
        return false;
    }

}
