/*
 * Static entry points that forward to the AnalysisController singleton. The event loggers share
 * one path. They first queue a startup event when shouldRefreshUserId says so, then drop keys that
 * isEventEnabled rejects. Next they encode the value with EventFormatter, build an EventRecord
 * with a type code and high priority, and hand it to enqueueEvent. The id and extra-map accessors
 * read or write the controller's shared state object directly, and the init overloads differ only
 * in the defaults they fill in.
 */
package com.zaltavik.analysis.sdk.api;

import android.content.Context;
import android.text.TextUtils;

import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.event.EventFormatter;
import com.zaltavik.analysis.event.EventLevel;
import com.zaltavik.analysis.event.EventRecord;
import com.zaltavik.analysis.strings.StringConstants;
import com.zaltavik.analysis.utils.DeviceInfo;
import com.zaltavik.analysis.utils.LogUtil;
import com.zaltavik.analysis.utils.prefs.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * sdk api 定义
 */
public class AnalyticsApi {
     /**
      * Same as the full overload with isGlobal true and a null callback.
      */
     public static void init(Context context, final String appKey, final String channel) {
        AnalysisController.getInstance().init(context,appKey,channel,true,null);
    }

    public static void init(Context context, final String appKey, final String channel, EventCallback callback) {
        AnalysisController.getInstance().init(context,appKey,channel,true,callback);
    }

    /**
     * isGlobal is passed through, and the callback is left null.
     */
    public static void init(Context context, final String appKey, final String channel, boolean isGlobal) {
        AnalysisController.getInstance().init(context,appKey,channel,isGlobal,null);
    }

    public static void init(Context context, final String appKey, final String channel, boolean isGlobal,EventCallback callback) {
        AnalysisController.getInstance().init(context,appKey,channel,isGlobal,callback);
    }


    /**
     * (string)事件。
     * @param key
     * @param value
     */
    public static void logEventString(final String key, final String value) {

        // A due refresh is handled inline: a startup event is queued before this event is built,
        // and logStartupEvent records the refresh time.
        if (AnalysisController.getInstance().shouldRefreshUserId()) {
            logStartupEvent();
        }

        if (!AnalysisController.getInstance().isEventEnabled(key)) {
            // 事件被过滤
            return;
        }
        String encodeVal;
        // A null or empty value is stored as an empty string without encoding. A non-empty value
        // whose encoding comes back empty drops the whole event instead of storing a blank.
        if (TextUtils.isEmpty(value)) {
            encodeVal = "";
        } else {
            // 编码event
            encodeVal = EventFormatter.encodeForStorage(value);
            if (TextUtils.isEmpty(encodeVal)) {
                return;
            }
        }
        if (ALYSDKConstant.debugMode) {
            LogUtil.logInfo("logEvent key: " + key + ", value: " + value);

        }

        // Type code 4 marks a string event in the stored record.
        EventRecord event = EventFormatter.buildEventRecord(key, ALYSDKConstant.EVENT_TYPE_STRING, EventLevel.ALYEventLevel_High_Prority, encodeVal);

        AnalysisController.getInstance().enqueueEvent(event);

    }

    /**
     * (List)事件。
     * @param key
     * @param value
     */
    public static void logEventList(final String key, final List<Map<String, String>> value) {

        if (AnalysisController.getInstance().shouldRefreshUserId()) {
            logStartupEvent();
        }

        if (!AnalysisController.getInstance().isEventEnabled(key)) {
            // 事件被过滤
            return;
        }

        // 编码event
        String encodeVal = EventFormatter.encodeList(value);

        // Only a non-null list that encodes to empty is dropped; a null list goes on with whatever
        // encodeList returned for it.
        if (value != null && TextUtils.isEmpty(encodeVal)) {
            return;
        }
        if (ALYSDKConstant.debugMode) {
            LogUtil.logInfo("logEvent key: " + key + ", value: " + value);

        }
        EventRecord event = EventFormatter.buildEventRecord(key, ALYSDKConstant.EVENT_TYPE_LIST, EventLevel.ALYEventLevel_High_Prority, encodeVal);

        AnalysisController.getInstance().enqueueEvent(event);
    }


    /**
     * (Map)事件。
     * @param key
     * @param value
     */
    public static void logEventMap(final String key, final Map<String, String> value) {
        // Wraps the map as a one-element list, so even a null map yields a non-null list and is
        // subject to logEventList's empty-encoding check.
        List<Map<String, String>> list = new ArrayList<>();
        list.add(value);
        logEventList(key, list);
    }

    /**
     * (key)事件。
     *
     * @param key
     */
    public static void logEventKey(final String key) {

        if (AnalysisController.getInstance().shouldRefreshUserId()) {
            logStartupEvent();
        }

        if (!AnalysisController.getInstance().isEventEnabled(key)) {
            // 事件被过滤
            return;
        }

        if (ALYSDKConstant.debugMode) {
            LogUtil.logInfo("logEvent key: " + key);

        }
        // Key-only events carry type code 3 and no value.
        EventRecord event = EventFormatter.buildEventRecord(key, ALYSDKConstant.EVENT_TYPE_KEY, EventLevel.ALYEventLevel_High_Prority, null);

        AnalysisController.getInstance().enqueueEvent(event);
    }

    /**
     * 清除配置的扩展字段。
     */
    public static void clearExtra() {
        // Clears the shared map in place; a map that was never created stays null.
        if (AnalysisController.getInstance().getState().extraMap != null) {
            AnalysisController.getInstance().getState().extraMap.clear();
        }
    }

    /**
     * 次数统计
     *
     * @param key (key)。
     */
    public static void count(final String key) {


        if (AnalysisController.getInstance().shouldRefreshUserId()) {
            logStartupEvent();
        }

        if (!AnalysisController.getInstance().isEventEnabled(key)) {
            // 事件被过滤
            return;
        }

        // Every count stores the encoded value 1 with type code 6. Here only a null encoding drops
        // the event, whereas logEventString also drops an empty one.
        final String encodeVal = EventFormatter.encodeForStorage("1");
        if (null == encodeVal) {
            return;
        }

        EventRecord event = EventFormatter.buildEventRecord(key, ALYSDKConstant.EVENT_TYPE_COUNT, EventLevel.ALYEventLevel_High_Prority, encodeVal);

        // The timestamp set by buildEventRecord is replaced with DeviceInfo.getDate().
        event.timestamp = DeviceInfo.getDate();

        AnalysisController.getInstance().enqueueEvent(event);
    }

    /**
     * 禁止访问隐私数据。
     */
    public static void disableAccessPrivacyInformation() {
        AnalysisController.getInstance().disableAccessPrivacyInformation();
    }

    /*
     * Debug开关。默认为关。
     */
    public static void enalbeDebugMode(boolean flag) {
        // While this is set, the loggers print each key and its unencoded value through LogUtil.
        ALYSDKConstant.debugMode = flag;
    }

    /**
     * 获取Aid。
     *
     * @param context 上下文
     */
    public static String getAid(Context context) {
        // Any failure, unchecked ones included, yields the empty string.
        String returnVal = "";
        try {
            returnVal = DeviceInfo.getGaid(context);
        } catch (Throwable e) {

        }
        return returnVal;
    }

    /**
     * 获取CustomerId。
     *
     * @return CustomerId
     */
    public static String getCustomerId() {
        return AnalysisController.getInstance().getCustomerId();
    }

    /**
     * 获取Did。
     *
     * @param context 上下文
     */
    public static String getDid(Context context) {
        String returnVal = "";
        try {
            returnVal = DeviceInfo.getDeviceId(context);
        } catch (Throwable e) {

        }
        return returnVal;
    }

    /**
     * 获得配置的扩展字段。
     *
     * @return Map<String, String> 。
     */
    public static Map<String, String> getExtraMap() {
        // Returns the controller's map itself, created on first use, so edits made by the caller
        // change the extras directly.
        if (AnalysisController.getInstance().getState().extraMap == null) {
            AnalysisController.getInstance().getState().extraMap = new ConcurrentHashMap<>();
        }
        return AnalysisController.getInstance().getState().extraMap;
    }

    /**
     * 获得OpenId。
     *
     * @return OpenId
     */
    public static String getOpenId() {

        return DeviceInfo.getOpenId();

    }

    /**
     * 获得OpenId。
     * 尚未初始化时，如果context不为空，则先初始化再获取。
     *
     * @return OpenId，无法获取时为空字符串
     */
     public static String getOpenId(final Context context) {
        // With no prior initialization and a null context, no lookup is attempted and the empty
        // string is returned.
        if(AppUtils.isInitialized()){
            return DeviceInfo.getOpenId();
        } else {
            if(context != null){
                AppUtils.init(context);
                return DeviceInfo.getOpenId();
            }
        }

        return "";
    }

    /**
     * 获得产品代码。
     *
     * @return productId。
     */
    public static String getProductId() {
        // Read straight from controller state, so the result is whatever the controller last
        // stored.
        return AnalysisController.getInstance().getState().productId;
    }


    /**
     * 获得UserId。
     *
     * @return UserId
     */
    public static String getUserId() {
        return AnalysisController.getInstance().getState().userId;
    }

    /**
     * 注册一个 GetUerIdListener回调。
     */
    public static void registGetUserIdListener(GetUerIdListener getUserIdListener) {
        AnalysisController.getInstance().registGetUserIdListener(getUserIdListener);
    }

    /**
     * 设置CustomerId。
     *
     * @param customerId
     */
    public static void setCustomerId(String customerId) {
        AnalysisController.getInstance().setCustomerId(customerId);
    }

    /**
     * 设置扩展字段。
     *
     * @param value 扩展字段的Map
     */
    public static void setExtra(Map<String, String> value) {
        // A null or empty map changes nothing. putAll merges, so existing keys are overwritten and
        // the others are kept. When the map was created here as a ConcurrentHashMap, a null key or
        // value in the input throws.
        if (value == null || value.size() == 0) {
            return;
        }

        if (AnalysisController.getInstance().getState().extraMap == null) {
            AnalysisController.getInstance().getState().extraMap = new ConcurrentHashMap<>();
        }
        AnalysisController.getInstance().getState().extraMap.putAll(value);

    }

    /**
     * 取消注册一个 GetUerIdListener回调。
     */
    public static void unregistGetUserIdListener(GetUerIdListener getUserIdListener) {
        AnalysisController.getInstance().unregistGetUserIdListener(getUserIdListener);
    }

    /**
     * Registers the device again.
     */
    public static void refreshSettings() {
        AnalysisController.getInstance().refreshSettings();
    }

    /**
     * 应用启动事件。
     */
    public static void logStartupEvent() {

        // The value is the current time in milliseconds as a decimal string. Unlike the other
        // loggers, this path skips isEventEnabled and the refresh check, so calling it from them
        // cannot recurse.
        String value = EventFormatter.encodeForStorage("" + System.currentTimeMillis());

        EventRecord event = EventFormatter.buildEventRecord(StringConstants.STARTUP_EVENT_KEY, ALYSDKConstant.EVENT_TYPE_STRING, EventLevel.ALYEventLevel_High_Prority, value);

        AnalysisController.getInstance().enqueueEvent(event);
        AnalysisController.getInstance().updateRefreshTime();
    }

}
