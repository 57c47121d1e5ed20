/*
 * A static facade that forwards every statistics call to AnalyticsApi. The overloads marked
 * deprecated take a Context, ignore it and call their context-free twin, so the two forms behave
 * the same. Initialization adds an EventCallback that links AnalyticsApi's init to
 * PromotionConfig. Through it, install reports are sent after init and, in the background step,
 * under the promotion or transfer conditions.
 */
package com.zaltavik.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.zaltavik.analysis.sdk.api.AnalyticsApi;
import com.zaltavik.analysis.sdk.api.EventCallback;
import com.zaltavik.analysis.sdk.api.GetUerIdListener;
import com.calsario.config.PromotionConfig;

import java.util.List;
import java.util.Map;

/**
 * 
 * 功能:统计接口，开发者可以对自己感兴趣的事件进行注册，进行事件控制
 *  1、在调用本接口前，请开发者拿到公司的appKey
 *
 */
public class ALYAnalysis {
	


    /**
     * 禁止获取隐私信息，在初始化前调用
     */
    public static void disableAccessPrivacyInformation() {
        AnalyticsApi.disableAccessPrivacyInformation();
    }

    /**
     * 初始化并传入渠道
     * 
     * @param context
     *            上下文
     * @param appKey
     *            String，appKey
     * @param channel
     *            String，渠道号
     */

    public static void init(final Context context, final String appKey,
            final String channel) {
        // Passes zone 0, so the flag handed to AnalyticsApi.init is true.
        initWithZone(context, appKey, channel, 0);
    }
   


    /**
     * 初始化并传入渠道和区域
     * 
     * @param zone
     *            int 区域，0 为默认区域
     */
    public static void initWithZone(final Context context, final String appKey,
            final String channel, int zone) {
        // The int zone becomes a boolean: 0 gives true, and every other value (for example 1 or 2)
        // gives false. A new callback object is built on each call.
        AnalyticsApi.init(context, appKey, channel, zone == 0, new EventCallback() {
            @Override
            public boolean isApkPromotion() {
                // Asks PromotionConfig each time the question is put; nothing is cached here.
                return PromotionConfig.isApkPromotion();
            }
            @Override
            public void doSomethingAfterInit() {
                // Called once init is done; the install report is sent here with no further check.
                PromotionConfig.sendInstall();
            }
            @Override
            public void doBackgroundOnInting(String promotionInfo, String userId) {
                // Runs before the conditions below, ahead of the isApkPromotion call on the next
                // line.
                PromotionConfig.loadConfig();
                // Only the exact string "1" counts as a transfer. null, "" and "01" all give
                // false, and the isEmpty test keeps equals from running on null.
                boolean isTransfer = !TextUtils.isEmpty(promotionInfo) && promotionInfo.equals("1");
                // Both parts must hold. For example, promotionInfo "1" with userId "" sends
                // nothing, while promotionInfo "1" with userId "42" sends the install.
                if ((PromotionConfig.isApkPromotion() || isTransfer)  && !TextUtils.isEmpty(userId)) {
                    PromotionConfig.sendInstall();
                }
            }
        });
    }

    /**
     * 
     * 统计事件 key = label
     * 
     * @param key
     *            label统计的事件对应label
     */
    public static void count(Context context, String key) {
        // The context is not used.
        count(key);
    }
    
    /**
     * 
     * 统计事件 key = label
     * 
     * @param key
     *            label统计的事件对应label
     */
    public static void count(String key) {
        AnalyticsApi.count(key);
    }

    /**
     * 
     * 
     * 
     * @param context
     * @param key
     *            自定义事件的key
     */
    @Deprecated
    public static void log(Context context, String key) {

        // The context is ignored; the key alone is logged.
        log(key);
    }

    /**
     * 
     * 
     * 
     * @param key
     *            自定义事件的key
     */
    public static void log(String key) {
        AnalyticsApi.logEventKey(key);
    }

    /**
     * 
     * 
     * 
     * @param context
     * @param key
     *            自定义事件的key
     * @param value
     *            自定义事件的value
     */
    @Deprecated
    public static void log(Context context, String key, String value) {

        // The context is ignored; the key and value are passed on unchanged.
        log(key, value);
    }

    /**
     * 
     * 
     * 
     * @param key
     *            自定义事件的key
     * @param value
     *            自定义事件的value
     */
    public static void log(String key, String value) {
        AnalyticsApi.logEventString(key, value);
    }

    /**
     * 
     * 
     * 
     * @param context
     * @param key
     *            自定义事件的key
     * @param map
     *            自定义事件的value，<key, value>
     */
    @Deprecated
    public static void log(Context context, String key, Map<String, String> map) {

        // The context is ignored; the map is forwarded as given.
        log(key, map);
    }

    /**
     * 
     * 
     * 
     * @param key
     *            自定义事件的key
     * @param map
     *            自定义事件的value，<key, value>
     */
    public static void log(String key, Map<String, String> map) {
        AnalyticsApi.logEventMap(key,  map);
    }

    /**
     * 不使用上下文context @param key 自定义key，这个key是自定义的 @param list 按顺序自动编号的map
     */
    @Deprecated
    public static void log(Context context, String key, List<Map<String, String>> list) {
        // The context is ignored; the list of maps is forwarded in its given order.
        log(key, list);
    }

    /**
     * 不使用上下文context @param key 自定义key，这个key是自定义的 @param list 按顺序自动编号的map
     */
    public static void log(String key, List<Map<String, String>> list) {
        // The list is passed through as is; this method does not number the entries itself.
        AnalyticsApi.logEventList(key,  list);
    }

    public static String getProductId() {
        return AnalyticsApi.getProductId();
    }

    public static String getCustomerId() {
        return AnalyticsApi.getCustomerId();
    }

    /**
     * @param customerId
     *            公司提供的商户id
     */
    public static void setCustomerId(String customerId) {
        AnalyticsApi.setCustomerId(customerId);
    }

    /**
     * @param context
     * @return String
     */
    public static String getOpenId(Context context) {

        // This overload passes the context on, unlike the deprecated no-argument form below.
        return AnalyticsApi.getOpenId(context);
    }

    /**
     * @return 登陆成功后设置的openId
     */
    @Deprecated
    public static String getOpenId() {
        return AnalyticsApi.getOpenId();
    }
    
    
    
    public static String getDid(Context context){
        return AnalyticsApi.getDid(context);
    }
    
    public static String getAid(Context context){
        return AnalyticsApi.getAid(context);
    }
    

    /**
     * @param context
     * @return
     */
    public static String getProductId(Context context) {

        // The context is ignored; the result is the same as getProductId().
        return getProductId();
    }

    /**
     * @param enabled
     *            false：关闭debug模式，true：开启debug模式。
     */
    public static void enalbeDebugMode(boolean enabled) {
        // The method name is spelled as AnalyticsApi declares it, so both names must be changed
        // together.
        AnalyticsApi.enalbeDebugMode(enabled);
    }

    /**
     * @return 当前登陆的用户id
     */
    public static String getUserId() {

        return AnalyticsApi.getUserId();
    }

    /**
     * @param context
     * @return
     * @deprecated 
     */
    @Deprecated
    public static String getUserId(Context context) {

        // The context is ignored; delegates to getUserId().
        return getUserId();
    }

    /**
     * @Description：设置用户的一些额外数据，汇报给数据后台，可以自定义。例如：<性别，男> <等级，0-9>
     * @param context
     * @param extra
     *            map结构
     * @deprecated 
     */
    @Deprecated
    public static void setExtra(Context context, Map<String, String> extra) {

        // The context is ignored; the map goes to setExtra(Map).
        setExtra(extra);
    }

    /**
     * @Description：设置用户的一些额外数据，汇报给数据后台，可以自定义。例如：<性别，男> <等级，0-9>
     * @param extra
     *            map结构
     */
    public static void setExtra(Map<String, String> extra) {
        AnalyticsApi.setExtra( extra);
    }

    /**
     * @return 所有的额外的key-value
     */
    public static Map<String, String> getExtraMap() {

        return AnalyticsApi.getExtraMap();
    }

    public static void clearExtra() {

        AnalyticsApi.clearExtra();
    }

    /**
     * @Description：注册获取userid方法的监听
     * @param listener
     */
    public static void registGetUserIdListener(GetUerIdListener listener) {

        // The listener is handed straight to AnalyticsApi. Unregister it with the same instance
        // through the method below.
        AnalyticsApi.registGetUserIdListener(listener);
    }

    /**
     * @Description：取消获取userid方法的监听
     * @param listener
     */
    public static void unregistGetUserIdListener(GetUerIdListener listener) {

        AnalyticsApi.unregistGetUserIdListener(listener);
    }

}
