/*
 * Bridges string-only calls from a game engine into ALYAnalysis, ZFLogReport and ALYLogin, and
 * turns JSON text into maps where a map is needed. initTrace must run first: it records the
 * callback object and method names and then finds an Activity. The Activity is looked up by
 * reflection through the player class named in StringConstants, or else through the activity
 * thread. That lookup also fills the static callback Method and its target object. sendToUnity
 * uses the stored names, Method and target together, and does nothing while the Method is still
 * null.
 */
package com.zaltavik.unity;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.zaltavik.account.ALYLogin;
import com.zaltavik.analysis.strings.StringConstants;
import com.zaltavik.sdk.ALYAnalysis;
import com.zaltavik.zflog.ZFLogReport;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 *         DESCRIPTION: UP的统计代理
 */
public class UPTraceProxy extends UnityActivityHolder {

    /**
     * The object the callback Method is invoked on. findActivityFromUnityPlayer sets it to the
     * player instance found inside the activity.
     */
    private static Object proxyTarget;

    /**
     * Set only when a declared method named CALLBACK_METHOD_NAME is found. While it stays null,
     * sendToUnity skips the call.
     */
    private static Method callbackMethod;

    // 回调的对象名
    private static String unityObjectName;
    // 回调的方法名
    private static String unityMethodName;

    @SuppressWarnings("unused")
    private static void setTarget(Object targetObject) {
        proxyTarget = targetObject;
    }

    @SuppressWarnings("unused")
    private static void setCallbackMethod(Method callbackMethod) {
        UPTraceProxy.callbackMethod = callbackMethod;
    }
    
    /**
     * Expects an object whose "array" holds {"k","v"} objects. For example,
     * {"array":[{"k":"lv","v":"3"},{"k":"","v":"x"}]} gives {lv=3}. The result is null for empty
     * input, for a missing or empty array, or on any parse error.
     */
    public static HashMap<String, String> convertJsonToMap(String extrasJson) {
        if (!TextUtils.isEmpty(extrasJson)) {
            JSONObject json;
            try {
                json = new JSONObject(extrasJson);
                // optJSONArray returns null instead of throwing when the key is absent or not an
                // array.
                JSONArray jsonArray = json.optJSONArray("array");// 可以接受 数组格式
                if (jsonArray == null || jsonArray.length() <= 0) {
                    return null;
                }
                
                HashMap<String, String> extraMap = new HashMap<String, String>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    // An element that is not an object throws here. The catch then returns null
                    // for the whole input, and pairs already collected are discarded.
                    JSONObject object = jsonArray.getJSONObject(i);
                    // optString returns "" for a missing key, so entries that lack k or v are
                    // skipped by the check below.
                    String k = object.optString("k");
                    String v = object.optString("v");
                    if (!TextUtils.isEmpty(k) && !TextUtils.isEmpty(v)) {
                        // If a k appears twice, the later value replaces the earlier one.
                        extraMap.put(k, v);
                    }

                }

                return extraMap;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 初始化统计
     *
     * @param objectName
     *            对象名字
     * @param methodName
     *            方法名称
     * @param appKey
     *            AppKey
     * @param publishChannel
     *            渠道名称
     * @param zone
     *            国内国际
     */
    public static void initTrace(String objectName, String methodName, String appKey, String publishChannel,
            int zone) {
        // The names are stored before the activity check, so they are kept even when the
        // initialization below fails.
        setUnityObject(objectName);
        setUnityMethod(methodName);

        ensureActivity();
        if (getActivity() != null) {
            // zone is passed unchanged; ALYAnalysis treats only 0 as the default zone.
            ALYAnalysis.initWithZone(getActivity(), appKey, publishChannel, zone);
            Log.i(TAG, "---- unity iniAndroidSDK(" + appKey + "," + publishChannel + "," + zone + ") Susscess-----");
        } else {
            Log.i(TAG, "---- unity iniAndroidSDK(" + appKey + "," + publishChannel + "," + zone + ") Fail-----");
        }
    }

    /**
     * 统计事件
     *
     * @param event
     */
    public static void logKey(String event) {
        ALYAnalysis.log(event);
    }

    /**
     * 统计事件
     *
     * @param event
     * @param param
     */
    public static void logString(String event, String param) {
        ALYAnalysis.log(event, param);
    }

    /**
     * 统计事件
     *
     * @param event
     * @param param
     */
    public static void logMap(String event, String param) {
        // Empty or null param logs nothing. Malformed JSON also logs nothing, because
        // convertJsonToMap returns null.
        if (!TextUtils.isEmpty(param)) {
            try {
                HashMap<String, String> extraMap = convertJsonToMap(param);
                
                if (extraMap != null) {
                    // If every pair was filtered out, the map is empty but not null, so the event
                    // is still logged with no entries.
                    ALYAnalysis.log(event, extraMap);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * 统计事件
     *
     * @param event
     */
    public static void countKey(String event) {
        ALYAnalysis.count(event);
    }

    /**
     * 设置 customerId
     *
     */
    public static void setCustomerId(String customerId) {
        ALYAnalysis.setCustomerId(customerId);
    }

    public static String getCustomerId() {
        return ALYAnalysis.getCustomerId();
    }

    /**
     * 获取唯一用户标示
     *
     * @return
     */
    public static String getOpenId() {
        // The cached activity is used first. The reflective lookup runs only when none was stored
        // or the weak reference was cleared.
        Activity activity = getActivity();

        if (activity == null) {
            ensureActivity();
            activity = getActivity();
            if (activity == null) {
                Log.i(TAG, "Fail to Call getOpenId(), because of the activity object is not got.");
                return "";
            }
        }

        // The application context is passed rather than the activity itself.
        return ALYAnalysis.getOpenId(activity.getApplicationContext());
    }

    /**
     * 获取用户id
     *
     * @return 用户id
     */
    public static String getUserId() {
        // The activity serves only as a readiness check here, since ALYAnalysis.getUserId() takes
        // no context.
        Activity activity = getActivity();
        if (activity == null) {
            ensureActivity();
            activity = getActivity();
            if (activity == null) {
                Log.i(TAG, "Fail to Call getUserId(), because of the activity object is not got.");
                return "";
            }
        }

        return ALYAnalysis.getUserId();

    }

    /**
     * 禁止获取个人身份的隐私信息 如果需要设置，请在调用 {@link #initTrace(String, String, String, String, int)} 之前
     */
    public static void disableAccessPrivacyInformation() {
        ALYAnalysis.disableAccessPrivacyInformation();

    }

    public static void logReport(String gameId, String userId, String userInfo) {
        ZFLogReport.logReport(gameId, userId, userInfo);
    }

    public static void logReportWithExtraJson(String gameId, String userId, String userInfo, String json) {
    	// convertJsonToMap may yield null, and that null is passed on to ZFLogReport as is.
    	ZFLogReport.logReportWithExtraMap(gameId, userId, userInfo, convertJsonToMap(json));
    }
    
    public static void logReportWithServerAndExtraJson(String serverName, String serverId, String gameId, String userId,
            String userInfo) {
    	// userInfo is parsed as the extra-map JSON, and no separate userInfo string is passed to
    	// ZFLogReport.
    	ZFLogReport.logReportWithServerAndExtraMap(serverName, serverId, gameId, userId, convertJsonToMap(userInfo));
    }

    public static void logReportWithServer(String serverName, String serverId, String gameId, String userId) {
    	ZFLogReport.logReportWithServer(serverName, serverId, gameId, userId);
    }

    public static void guestLogin(String openId) {
        ALYLogin.guestLogin(openId);
    }

    public static void portalLogin(String openId, String eAuthToken) {
        ALYLogin.portalLogin(openId, eAuthToken);
    }

    public static void facebookLogin(String openId, String facebookId, String openToken) {
        ALYLogin.facebookLogin(openId, facebookId, openToken);
    }

    public static void twitterLogin(String openId, String twitterId, String userName, String authToken) {
        // Non-numeric or empty ids become 0. For example, "123" gives 123L, while "abc" prints a
        // stack trace and gives 0.
        long longTwitterId = 0;
        if (!TextUtils.isEmpty(twitterId)) {
            try {
                longTwitterId = Long.parseLong(twitterId);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        ALYLogin.twitterLogin(openId, longTwitterId, userName, authToken);
    }

    /**
     * 发送给客户端
     *
     *
     */
    private void sendToUnity(String param1, String param2, String param3) {
        // Packs the three arguments into a JSON object under the StringConstants keys. It then
        // invokes the stored Method on proxyTarget with the object name, the method name and that
        // JSON text. Any failure is printed and swallowed.
        Method method = getCallbackMethod();
        if (method != null) {

            try {
                JSONObject params = new JSONObject();
                params.put(StringConstants.JSON_KEY_ARG1, param1);
                params.put(StringConstants.JSON_KEY_ARG2, param2);
                params.put(StringConstants.JSON_KEY_ARG3, param3);
                method.invoke(getProxyTarget(), getUnityObjectName(), unityMethodName, params.toString());

            } catch (Throwable e) {
                e.printStackTrace();
            }

        }
    }

    private static void setUnityObject(String object) {
        unityObjectName = object;
    }

    private static void setUnityMethod(String method) {
        unityMethodName = method;
    }

    private static Method getCallbackMethod() {
        return callbackMethod;
    }

    private static Object getProxyTarget() {
        return proxyTarget;
    }

    private static String getUnityObjectName() {
        return unityObjectName;
    }

    /**
     * 确保上下文环境对象 Activity
     */
    private static void ensureActivity() {
        // The player-class lookup runs first, and the activity-thread scan is the fallback.
        // setActivity ignores null, so a failed fallback leaves the stored state unchanged.
        if (getActivity() == null) {
            findActivityFromUnityPlayer();
        }
        if (getActivity() == null) {
            setActivity(getCurrentActivity());
        }
    }

    /**
     * 通过反射 从 UnityPlayer类中拿到 activity对象
     * 同时从 activity对象中找到 UnityPlayer 实例，通过该实例 反射 callback 回调方法
     */
    private static void findActivityFromUnityPlayer() {
        // Three stages run in order. First the activity is taken from the named static field, or
        // else from the first static field whose declared type name matches. Next the activity's
        // class chain is searched for a field of the player type. Last, that player's declared
        // method named CALLBACK_METHOD_NAME is captured.
        try {
            @SuppressWarnings("rawtypes")
			Class clazz = Class.forName(StringConstants.UNITY_PLAYER_CLASS);
            if (clazz == null) {
                return;
            }

            Field activityField = clazz.getDeclaredField(StringConstants.ACTIVITY_FIELD_NAME);
            activityField.setAccessible(true);
            // get(null) reads a static field. If the named field is an instance field it throws,
            // and the outer catch abandons the whole lookup.
            Object activityObject = activityField.get(null);
            if (activityObject != null && activityObject instanceof Activity) {
                setActivity((Activity) activityObject);
            } else {
                Field[] fields = clazz.getDeclaredFields();
                if (fields != null) {
                    for (Field field : fields) {
                        String typeName = field.getType().getName();
                        // The declared type name must equal ACTIVITY_TYPE_NAME exactly, so a field
                        // declared with a subclass type does not match.
                        if (typeName.equals(StringConstants.ACTIVITY_TYPE_NAME)) {
                            field.setAccessible(true);
                            activityObject = field.get(null);
                            // A null static value is harmless here, because setActivity ignores
                            // it.
                            setActivity((Activity) activityObject);
                            break;
                        }
                    }
                }
            }

            // Read back through the holder, so the search below uses whichever activity was just
            // stored.
            activityObject = getActivity();
            if (activityObject != null) {
                // 从 activity中取 UnityPlayer对象
                Object unityPlayerObject = null;
                Class<?> activityClass = activityObject.getClass();
                // Walks from the runtime class up through each superclass. The break exits only
                // the field loop, so a matching field in a superclass replaces a value found lower
                // down.
                while (activityClass != null) {
                    try {
                        Field[] fields = activityClass.getDeclaredFields();
                        if (fields != null) {
                            for (Field field : fields) {
                                String typeName = field.getType().getName();
                                if (StringConstants.UNITY_PLAYER_CLASS.equals(typeName)) {
                                    field.setAccessible(true);
                                    unityPlayerObject = field.get(activityObject);
                                    break;
                                }
                            }
                        }
                    } catch (Throwable t) {
                        // An error reading one class's fields skips only that class; the walk
                        // continues upward.
                        t.printStackTrace();
                    }

                    activityClass = activityClass.getSuperclass();
                }
                if (unityPlayerObject != null) {
                    // 由 UnityPlayer对象 获取 callback方法对象
                    Method[] methods = unityPlayerObject.getClass().getDeclaredMethods();
                    if (methods != null) {
                        for (Method method : methods) {
                            if (method.getName().equals(StringConstants.CALLBACK_METHOD_NAME)) {
                                method.setAccessible(true);
                                // The Method and its target are stored together, so sendToUnity
                                // never pairs a Method with a target from another lookup.
                                setCallbackMethod(method);
                                setTarget(unityPlayerObject);
                                break;
                            }
                        }
                    }
                }
            }

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
