/*
 * Collects device, app, network and identity details on Android, and offers small helpers for
 * files, hashing, URL encoding and process checks. getDeviceParams is the main path: it calls most
 * getters here and turns each result into a string stored under a key from StringConstants. Most
 * getters catch their own exceptions and fall back to "", 0 or -1, so one failing probe leaves the
 * rest of the map intact. getScreenWidth, getScreenHeight and queryAttributionId do not catch, so
 * their failures reach the caller. The open id and the advertising id are cached through AppUtils,
 * so repeated calls reuse the first value found.
 */
package com.zaltavik.analysis.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.provider.Settings;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.referrer.install.AttributionId;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.strings.StringConstants;
import com.zaltavik.analysis.utils.prefs.AppUtils;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;

public class DeviceInfo {
    /**
     * Network type codes returned by getNetworkType: -1 when there is no usable connection, 0 when
     * the type cannot be told, 1 for Wi-Fi, and 2, 3 or 4 for the matching mobile generation.
     */
    public static final int TYPE_NONE = -1;
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_4G = 4;
    public static final int TYPE_2G = 2;
    public static final int TYPE_3G = 3;
    /**
     * Extra mobile subtypes that getNetworkType counts as 3G alongside the TelephonyManager
     * constants.
     */
    public static final int SUBTYPE_TD_SCDMA = 17;
    public static final int SUBTYPE_IWLAN = 18;

    /** 读文件内容，返回string */
    public static String readFileToString(File file) {
        // Returns null both when the file is absent and when reading fails; the stream is opened
        // here and closed by readStreamToString.
        try {
            if (file.exists()) {
                return readStreamToString(new FileInputStream(file), true);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    // 注意，这个地方新建了一个buffer
    public static String readStreamToString(InputStream source,
            boolean isClose) {
        String readInfo = null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            // Copies the stream byte by byte until read() returns -1, so the whole content is held
            // in memory before it is decoded.
            while ((b = source.read()) != -1) { out.write(b); }
            byte[] by = out.toByteArray();
            out.close();
            readInfo = new String(by, "UTF-8");
            // Turns Windows line endings into plain newlines, so "a\r\nb" becomes "a\nb"; a lone
            // "\r" is left as it is.
            readInfo = readInfo.replaceAll("\\r\\n", "\n");
        } catch (Exception e) {
            // On any failure the method returns null, even if some bytes were already read.
            e.printStackTrace();
        } finally {
            // When isClose is false the caller keeps ownership of the stream and must close it.
            if (isClose && source != null) {
                try {
                    source.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return readInfo;
    }

    private static boolean isHexDigit(char c) {
        return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'F');
    }

    /**
     * True only when both arguments are non-null and the process name equals the context's package
     * name, which is the name Android gives an app's default process.
     */
    private static boolean isPackageMatch(Context packageContext, String processPackageName) {
        return (processPackageName != null && packageContext != null)
                && packageContext.getPackageName().equals(processPackageName);
    }

    public static boolean isNetworkConnected(NetworkInfo info) {
        return info != null && info.isConnected();
    }

    /**
     * Writes the whole string as UTF-8 and replaces any existing file content; null data returns
     * false without touching the file.
     */
    public static boolean writeStringToFile(String data, File file) {
        if (data == null) {
            return false;
        }
        OutputStreamWriter streamWriter = null;
        BufferedWriter bufferedWriter = null;
        Exception ex = null;
        try {
            streamWriter = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            bufferedWriter = new BufferedWriter(streamWriter);
            bufferedWriter.write(data);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            // The recorded exception alone decides the return value.
            ex = e1;
        } catch (Exception e2) {
            ex = e2;
        } finally {
            // Closing the buffered writer flushes the data to the file; an error here is printed,
            // but the method still reports the outcome of the earlier steps.
            try {
                if (bufferedWriter != null) {
                    bufferedWriter.close();
                }
                if (streamWriter != null) {
                    streamWriter.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ex == null;
    }

    /**
     * Serializes the map to a JSON object and URL-encodes that text as UTF-8, so {"a":"b"} becomes
     * %7B%22a%22%3A%22b%22%7D; any failure, including a null map, yields "".
     */
    public static String encodeMapToUrlJson(Map<String, String> paramMap) {
        String urlEncoded = "";
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, String> entry : paramMap.entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }
            urlEncoded = URLEncoder.encode(json.toString(), "UTF-8");
        } catch (Throwable ignored) {
        }
        return urlEncoded;
    }

    /**
     * The map as a JSON object, for example {"a":"b"}.
     */
    public static String toJson(Map<String, String> map) {
        return new JSONObject(map).toString();
    }

    /**
     * Returns null when there is no active network or when the connectivity service call throws.
     */
    public static NetworkInfo getActiveNetworkInfo(Context context) {
        NetworkInfo ni = null;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            ni = connectivityManager.getActiveNetworkInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ni;
    }

    /**
     * MD5 of the string's bytes in the platform default charset, written as 32 lowercase hex
     * characters; throws if MD5 is unavailable.
     */
    public static String md5Hex(String str) throws NoSuchAlgorithmException {
        char HEX_DIGITS[] = {'0', '1', '2', '3', '4', '5',
                '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        byte[] bytes = str.getBytes();

        MessageDigest message = MessageDigest.getInstance("MD5");
        message.update(bytes, 0, bytes.length);
        bytes = message.digest();

        int index = 0;
        char chars[] = new char[bytes.length * 2];
        // Each digest byte gives two characters, high nibble first; for the byte 0xAB, the
        // sign-extended int shifted right by four and masked gives 0xA, the low mask gives 0xB, so
        // the output is "ab".
        for (byte b : bytes) {
            chars[index++] = HEX_DIGITS[b >>> 4 & 0xf];
            chars[index++] = HEX_DIGITS[b & 0xf];
        }
        return new String(chars);
    }

    public static boolean isNetworkConnected(Context context) {
        return isNetworkConnected(getActiveNetworkInfo(context));
    }

    /**
     * Midnight at the start of today in the default time zone, in epoch milliseconds; 0 if the
     * calendar throws.
     */
    public static long getDate() {
        long todayTimeStamp;
        try {
            Calendar todayStart = Calendar.getInstance();
            todayStart.set(Calendar.HOUR_OF_DAY, 0);
            todayStart.set(Calendar.MINUTE, 0);
            todayStart.set(Calendar.SECOND, 0);
            todayStart.set(Calendar.MILLISECOND, 0);
            todayTimeStamp = todayStart.getTimeInMillis();
        } catch (Exception e) {
            e.printStackTrace();
            todayTimeStamp = 0;
        }
        return todayTimeStamp;
    }

    public static String getModel() {
        String model = "";
        try {
            // Spaces become underscores, so a model "ABC 12" is reported as "ABC_12".
            model = Build.MODEL.replace(" ", "_");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }

    public static String getOpenId() {
        // Before AppUtils is initialized there is nowhere to store the id, so "" is returned and
        // no id is generated.
        if (!AppUtils.isInitialized()) {
            return "";
        }
        String openId;
        openId = AppUtils.getString(StringConstants.KEY_OPEN_ID);
        // The first call generates a random MD5-hex id and persists it, and later calls read back
        // the same value; if generation gave "", the next call tries again.
        if (TextUtils.isEmpty(openId)) {
            openId = generateUuidMd5();
            AppUtils.putString(StringConstants.KEY_OPEN_ID, openId);
        }
        return openId;
    }

    public static String getChannel(Context context) {
        return "";
    }

    /**
     * Width in pixels of the default display; exceptions from the window service are not caught.
     */
    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    public static String getGaid(Context context) {
        try {
            // A cached advertising id is returned at once, skipping the slower lookups below.
            String googleAdId = AppUtils.getString(StringConstants.KEY_GAID);
            if (!TextUtils.isEmpty(googleAdId)) {
                return googleAdId;
            }
            boolean hasAdIdClient = false;
            // GaidHelper refers to AdvertisingIdClient directly, so it is only called after
            // checking that this class can be loaded.
            try {
                Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
                hasAdIdClient = true;
            } catch (Throwable ignore) {
            }
            if (ALYSDKConstant.sDebugLog) {
                LogUtil.logInfo("====>\u00a0xxx\uff0cgetGaid, AdvertisingIdClient exist:" + hasAdIdClient);
            }
            if (hasAdIdClient) {
                googleAdId = GaidHelper.getAdvertisingId(context);
            }
            // Falls back to DeviceIdFetcher when the client is missing or returned no id.
            if (TextUtils.isEmpty(googleAdId)) {
                if (ALYSDKConstant.sDebugLog) {
                    LogUtil.logInfo("====>\u00a0xxx, getGaid, try to bind google player service");
                }
                googleAdId = DeviceIdFetcher.fetchIdInfo(context).getId();
            }
            // Only a non-empty id is cached, so a failed lookup is tried again on the next call.
            if (!TextUtils.isEmpty(googleAdId)) {
                AppUtils.putString(StringConstants.KEY_GAID, googleAdId);
            }
            return googleAdId;
        } catch (Throwable e) {
            return "";
        }
    }


    /**
     * Height counterpart of getScreenWidth, with the same uncaught failures.
     */
    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    /**
     * Returns the string form of the default locale, such as "en_US", or "" on error.
     */
    public static String getLocale(Context context) {
        try {
            Configuration current = context.getResources().getConfiguration();
            Locale locale = current.locale;
            locale = Locale.getDefault();
            return locale.toString();
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Returns 0 when the resources cannot be read.
     */
    public static int getDensityDpi(Context context) {
        try {
            return context.getResources().getDisplayMetrics().densityDpi;
        } catch (Throwable ignored) {
        }
        return 0;
    }

    /**
     * Epoch milliseconds of this app's first install, or 0 on failure.
     */
    public static long getFirstInstallTime(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (Throwable ignored) {
        }
        return 0;
    }

    public static String getPackageName(Context context) {
        try {
            return context.getPackageName();
        } catch (Throwable ignored) {
        }
        return "";
    }

    @SuppressLint("NewApi")
    public static int getSdkInt() {
        int apiLevel = 0;
        try {
            apiLevel = Build.VERSION.SDK_INT;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return apiLevel;
    }

    /**
     * Gives a new random id on each call: the MD5 hex of a random UUID string, or "" if MD5 is
     * unavailable.
     */
    public static String generateUuidMd5() {
        String uuidMd5;
        try {
            uuidMd5 = md5Hex(UUID.randomUUID().toString());
        } catch (Exception e) {
            uuidMd5 = "";
        }
        return uuidMd5;
    }

    @SuppressLint("NewApi")
    public static String getManufacturer() {
        String brand = "";
        try {
            // Follows the same space-to-underscore rule as getModel.
            brand = Build.MANUFACTURER.replace(" ", "_");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return brand;
    }

    public static String getOsVersion() {
        String osVersion = "";
        try {
            osVersion = Build.VERSION.RELEASE;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return osVersion;
    }

    /**
     * Joins fixed parts around the two ids, so caid "A" and eid "B" give "2AXXB^^^^00,00"; a null
     * argument appears as the text "null".
     */
    public static String buildTrackingParam(String caid, String eid) {
        String type = "2";
        String metrics = "00,00";
        return type + caid + "XX" + eid +
                "^^^^" + metrics;
    }

    /**
     * Wi-Fi is checked first, so a device with both Wi-Fi and mobile data connected reports
     * TYPE_WIFI; a null context gives TYPE_UNKNOWN.
     */
    public static int getNetworkType(Context context) {
        try {
            if (context == null) {
                return TYPE_UNKNOWN;
            }
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifi != null && wifi.isConnectedOrConnecting()) {
                return TYPE_WIFI;
            }
            NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // Mobile data that is missing, unavailable or not connected maps to TYPE_NONE.
            if (mobile == null || !mobile.isAvailable() || !mobile.isConnectedOrConnecting()) {
                return TYPE_NONE;
            }
            // Subtypes not listed here fall through to TYPE_UNKNOWN.
            switch (mobile.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return TYPE_2G;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case SUBTYPE_TD_SCDMA:
                case SUBTYPE_IWLAN:
                    return TYPE_3G;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return TYPE_4G;
            }
            return TYPE_UNKNOWN;
        } catch (Exception e) {
            e.printStackTrace();
            return TYPE_UNKNOWN;
        }
    }

    /**
     * Catching Throwable also covers errors raised while loading or initializing the class, not
     * only ClassNotFoundException.
     */
    public static boolean isClassAvailable(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * True when the current process name equals the package name; false for a null context or when
     * the name cannot be found.
     */
    public static boolean isMainProcess(Context packageContext) {
        if (packageContext == null) {
            return false;
        }
        String processName = getCurrentProcessName(packageContext);
        return isPackageMatch(packageContext, processName);
    }


    /**
     * Checks whether text already looks URL-encoded: each character must be a letter, a digit, one
     * of + - _ . *, or a percent escape.
     */
    private static boolean isUrlEncoded(String text) {
        BitSet dontNeedEncoding = new BitSet(256);
        // a-z
        for (int i = 'a'; i <= 'z'; i++) { dontNeedEncoding.set(i); }
        // A-Z
        for (int i = 'A'; i <= 'Z'; i++) { dontNeedEncoding.set(i); }
        // 0-9
        for (int i = '0'; i <= '9'; i++) { dontNeedEncoding.set(i); }
        dontNeedEncoding.set('+');
        dontNeedEncoding.set('-');
        dontNeedEncoding.set('_');
        dontNeedEncoding.set('.');
        dontNeedEncoding.set('*');
        boolean needsEncoding = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            boolean match = dontNeedEncoding.get(c);
            // A '%' followed by two uppercase hex digits counts as one escape, so "a%2Fb" passes
            // while "a b" and "%2f" do not; characters outside the bitset, such as any non-ASCII
            // character, count as needing encoding.
            if (!match) {
                // skip the valid escape case
                if ('%' == c && i + 2 < text.length()) {
                    char c1 = text.charAt(++i);
                    char c2 = text.charAt(++i);
                    if (isHexDigit(c1) && isHexDigit(c2)) {
                        continue;
                    }
                }
                needsEncoding = true;
                break;
            }
        }
        return !needsEncoding;
    }

    /**
     * Finds this process's entry by pid in the running-process list; returns null when the list is
     * null, no entry matches, or the lookup throws.
     */
    public static String getCurrentProcessName(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processInfoList = am.getRunningAppProcesses();
            if (processInfoList == null) {
                return null;
            }
            int pid = android.os.Process.myPid();
            for (ActivityManager.RunningAppProcessInfo processInfo : processInfoList) {
                if (processInfo.pid == pid && null != processInfo.processName) {
                    return processInfo.processName;
                }
            }
            return null;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Encodes only text that is not already encoded, so "a b" becomes "a+b" while "a%20b" is
     * returned unchanged rather than encoded twice; null or empty text gives "".
     */
    public static String urlEncodeIfNeeded(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        try {
            if (!isUrlEncoded(text)) {
                return URLEncoder.encode(text, "UTF-8");
            }
        } catch (Throwable localThrowable) {
            return "";
        }
        return text;
    }

    /**
     * 获取用户主键
     *
     * @param context 应用上下文
     * @return 用户主键
     */
    @SuppressLint("NewApi")
    public static String getDeviceId(Context context) {
        // The id has the form userId_channel_, so userId "u1" with an empty channel gives "u1__".
        String userId = getAnalysisUserId(context);
        String channel = getChannel(context);
        // A channel equal to the user id is dropped so the id does not repeat it.
        if (channel == null || channel.equals(userId)) {
            channel = "";
        }
        return userId + "_" + channel + "_";
    }

    public static String getTruncatedIdentifier(Context ctx) {
        String truncatedIdentifier;
        try {
            truncatedIdentifier = "" + "_" + "";
            // A result longer than 61 characters is cut to its first 61.
            final int MAX_TRUNCATE_LEN = 61;
            if (truncatedIdentifier.length() > MAX_TRUNCATE_LEN) {
                truncatedIdentifier = truncatedIdentifier
                        .substring(0, MAX_TRUNCATE_LEN);
            }
        } catch (Exception e) {
            truncatedIdentifier = "";
        }
        return truncatedIdentifier;
    }

    /**
     * 读取 SDK 状态中的 analysisUserId
     *
     * @param context 应用上下文
     * @return 用户Id，取不到时返回空串
     */
    @SuppressLint("NewApi")
    public static String getAnalysisUserId(Context context) {
        // Falls back to "" when the controller state holds a null user id or reading it throws.
        String userId = "";
        try {
            String stateUserId = "";
            if (TextUtils.isEmpty(stateUserId)) {
                stateUserId = AnalysisController.getInstance().getState().userId;
            }
            // 避免返回 null
            if (null != stateUserId) {
                userId = stateUserId;
            }
        } catch (Exception e) {
        }
        return userId;
    }

    /**
     * For a secondary process, returns the MD5 hex of its process name; for the main process, or
     * when the name is unknown, returns "".
     */
    public static String getSubProcessName(Context context) {
        String processName = "";
        try {
            processName = getCurrentProcessName(context);
            boolean isMainP = isPackageMatch(context, processName);
            if (ALYSDKConstant.sDebugLog) {
                LogUtil.logInfo("|   processName: " + processName);
                LogUtil.logInfo("| isMainProcess: " + isMainP);
            }
            if (!TextUtils.isEmpty(processName) && !isMainP) {
                processName = md5Hex(processName);
            } else {
                processName = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return processName;
    }

    /**
     * Reads the Android ID from secure settings, or returns "" when the lookup throws.
     */
    public static String getAndroidId(Context context) {
        try {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * MD5 of the app key followed by the channel; "" when MD5 is unavailable.
     */
    public static String sign(String appKey, String channel) {
        try {
            // A null app key or channel is joined in as the text "null".
            return md5Hex(appKey + channel);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 1 for a large screen (tablet), 0 otherwise.
     */
    public static int getDeviceType(Context context) {
        // Screen size categories rise from small to extra large, so the >= test also counts
        // extra-large screens.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? 1 : 0;
    }

    /**
     * Returns this app's versionName, or "" when the lookup fails.
     */
    public static String getVersionName(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pinfo = pm.getPackageInfo(context.getPackageName(), 0);
            return pinfo.versionName;
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Returns this app's integer version code, or 0 when the lookup fails.
     */
    public static int getVersionCode(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pinfo = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
            return pinfo.versionCode;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Appended to numbers to turn them into strings, and used as the fallback for failed lookups.
     */
    private static final String EMPTY = "";

    // Content provider queried for the attribution id
    private static final Uri ATTRIBUTION_URI =
            Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");


    /**
     * Converts bytes to whole gibibytes, rounding to nearest: 3,758,096,384 bytes is 3.5 GiB and
     * becomes 4, and anything under 0.5 GiB becomes 0.
     */
    private static long toGigabytes(double d){
        return Math.round(d / (1024*1024*1024d));
    }

    /**
     * True when the package manager returns info for the package; a missing package raises an
     * exception and gives false.
     */
    private static boolean isPackageInstalled(String packageName, Context context) {
        try {
            PackageManager mngr = context.getPackageManager();
            mngr.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Reports "NoCarrier" when the operator name is empty or cannot be read.
     */
    private static  String getCarrierName(Context context) {
        String carrierName = EMPTY;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            carrierName = tm.getNetworkOperatorName();
        } catch (Throwable e) {
        }
        return TextUtils.isEmpty(carrierName) ? "NoCarrier" : carrierName;
    }

    /**
     * On failure the returned metrics keep their default zero fields, so callers get zeros rather
     * than null.
     */
    private static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(displayMetrics);
        } catch (Throwable e) {
        }
        return displayMetrics;
    }

    private static double getDensity(Context context){
        try {
            return getDisplayMetrics(context).density;
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Builds a new flat string map on each call; numbers become decimal strings by appending
     * EMPTY, and each getter's fallback value stands in for missing data.
     */
    public static Map<String, String> getDeviceParams(Context context){
        Map<String, String> params = new HashMap<>();
        params.put(StringConstants.KEY_DEVICE_ID, getDeviceId(context));
        // getOpenId may write a new id into AppUtils storage on its first call.
        params.put(StringConstants.KEY_OPEN_ID, getOpenId());

        params.put(StringConstants.KEY_APP_PACKAGE_NAME, getPackageName(context));
        params.put(StringConstants.KEY_OS_VERSION, getOsVersion());
        params.put(StringConstants.KEY_SDK_INT, getSdkInt() + EMPTY);
        params.put(StringConstants.KEY_BRAND, getManufacturer());
        params.put(StringConstants.KEY_APP_VERSION_CODE, getVersionCode(context) + EMPTY);
        params.put(StringConstants.KEY_MODEL, getModel());
        params.put(StringConstants.KEY_SCREEN_WIDTH, getScreenWidth(context) + EMPTY);
        params.put(StringConstants.KEY_SCREEN_HEIGHT, getScreenHeight(context) + EMPTY);
        params.put(StringConstants.KEY_NETWORK_TYPE, getNetworkType(context) + EMPTY);
        params.put(StringConstants.KEY_DENSITY_DPI, getDensityDpi(context) + EMPTY);
        params.put(StringConstants.KEY_FIRST_INSTALL_TIME, getFirstInstallTime(context) + EMPTY);
        params.put(StringConstants.KEY_APP_VERSION_NAME, getVersionName(context));
        // The first install time is sent under both install-time keys.
        params.put(StringConstants.KEY_INSTALL_TIME, getFirstInstallTime(context) + EMPTY);
        // This query and the two screen getters are not wrapped in a try, so a failure there
        // escapes the whole method.
        params.put(StringConstants.KEY_ATTRIBUTION_ID, queryAttributionId(context) + EMPTY);
        // Calls the no-argument getLocale, not the Context overload.
        params.put(StringConstants.KEY_LOCALE , getLocale() + EMPTY);
        params.put(StringConstants.KEY_TIME_ZONE_NAME , getTimeZoneName() + EMPTY);
        params.put(StringConstants.KEY_TIME_ZONE_ID , getTimeZoneId() + EMPTY);
        params.put(StringConstants.KEY_CARRIER , getCarrierName(context) + EMPTY);
        params.put(StringConstants.KEY_DENSITY , getDensity(context) + EMPTY);
        params.put(StringConstants.KEY_CPU_COUNT ,  getAvailableProcessors() + EMPTY);
        // Storage figures are rounded gibibytes of external storage, and 0 when it is not mounted.
        params.put(StringConstants.KEY_STORAGE_TOTAL, getExternalStorageTotal() + EMPTY);
        params.put(StringConstants.KEY_STORAGE_AVAILABLE,  getExternalStorageAvailable() + EMPTY);

        params.put(StringConstants.KEY_BUILD_ID, getBuildId() + EMPTY);
        params.put(StringConstants.KEY_BUILD_EXTRA, EMPTY);

        params.put(StringConstants.KEY_SDK_VERSION, ALYSDKConstant.SDK_VERSION_CODE + EMPTY);

        return params;
    }

    private static String getLocale() {
        try {
            return Locale.getDefault().toString();
        } catch (Throwable t) {
            return EMPTY;
        }
    }

    /**
     * Checks a fixed package name from StringConstants through isPackageInstalled.
     */
    public static boolean isPrimaryAppInstalled(Context context){
        return isPackageInstalled(StringConstants.PRIMARY_APP_PACKAGE, context);
    }

    /**
     * Returns 1 when ad tracking is limited, 0 when it is not, and -1 when the id info cannot be
     * fetched.
     */
    public static int getLimitAdTracking(Context context){
        int limit_ad_tracking = -1;
        try{
            limit_ad_tracking = (DeviceIdFetcher.fetchIdInfo(context).isTrackingLimited()? 1 : 0);
        } catch (Throwable t){
        }
        return limit_ad_tracking;
    }

    /**
     * Reads the first row from a fixed content provider; a null or empty cursor gives "", and the
     * cursor is closed on both paths.
     */
    private static String queryAttributionId(Context context) {
        String[] projection = {EMPTY };
        Cursor c = context.getContentResolver().query(ATTRIBUTION_URI, projection, null, null, null);
        if (c == null || !c.moveToFirst()) {
            if (c != null) {
                c.close();
            }
            return EMPTY;
        }

        String attributionId = c.getString(c.getColumnIndex(EMPTY));
        c.close();
        return attributionId;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Total bytes are the block count times the block size, then rounded to gibibytes by
     * toGigabytes.
     */
    private static long getExternalStorageTotal() {
        long storageTotal = 0;
        try {
            if (isExternalStorageMounted()) {
                File path = Environment.getExternalStorageDirectory();
                StatFs stat = new StatFs(path.getPath());
                long blockSize = stat.getBlockSize();
                long totalBlocks = stat.getBlockCount();
                storageTotal = totalBlocks * blockSize;
            }
            storageTotal = toGigabytes(storageTotal);
        } catch (Throwable t) {
        }
        return storageTotal;
    }

    private static int getAvailableProcessors() {
        int processors = 0;
        try {
            Runtime runtime = Runtime.getRuntime();
            // At least 1 unless the runtime call throws, in which case 0 is returned.
            processors = Math.max(runtime.availableProcessors(), 1);
        } catch (Throwable t) {
        }
        return processors;
    }


    /**
     * Works like getExternalStorageTotal but counts only the blocks available to apps.
     */
    public static long getExternalStorageAvailable() {
        long storageAvail = 0;
        try {
            if (isExternalStorageMounted()) {
                File path = Environment.getExternalStorageDirectory();
                StatFs stat = new StatFs(path.getPath());
                long blockSize = stat.getBlockSize();
                long availBlocks = stat.getAvailableBlocks();
                storageAvail = availBlocks * blockSize;
            }
            storageAvail = toGigabytes(storageAvail);
        } catch (Throwable t) {
        }
        return storageAvail;
    }

    private static String getTimeZoneName() {
        try {
            TimeZone tz = TimeZone.getDefault();
            Date now = new Date();
            // Picks the daylight or standard short name for the current moment, such as "PDT"
            // rather than "PST" in summer for America/Los_Angeles.
            return tz.getDisplayName(tz.inDaylightTime(now), TimeZone.SHORT);
        } catch (Throwable t) {
            return EMPTY;
        }
    }

    /**
     * Returns a zone id such as "Europe/Paris", or "" on failure.
     */
    private static String getTimeZoneId() {
        try {
            TimeZone tz = TimeZone.getDefault();
            return tz.getID();
        } catch (Throwable t) {
            return EMPTY;
        }
    }

    /**
     * Prefixes the platform build id with "Build/".
     */
    private static String getBuildId(){
        return "Build/" + Build.ID;
    }

    /**
     * Returns -1 without calling AttributionId when the install referrer class cannot be loaded.
     */
    public static int getInstallReferrer(Context context){
        if(isClassAvailable(StringConstants.INSTALL_REFERRER_CLASS)) {
            return AttributionId.getAttributionId(context);
        }
        return -1;
    }


    /**
     * Checks a second fixed package name from StringConstants through isPackageInstalled.
     */
    public static boolean isSecondaryAppInstalled(Context context){
        return isPackageInstalled(StringConstants.SECONDARY_APP_PACKAGE, context);
    }
}
