/*
 * Reads a promotion config (JSON) from a file path or from the app's assets. It caches source and
 * channel in static fields backed by persisted string preferences, and drives a one-time install
 * report. loadConfig parses the config and applyPromotion stores the promotion flag; when the flag
 * is true, applyPromotion calls sendInstall, which creates or reuses a single ReferrerTask and
 * registers connectivityListener so the task can restart when the network comes back. Once an HTTP
 * 200 result stores "1" under installSentKey, later config loads and install sends return early.
 * All state is static and shared across callers.
 */
package com.calsario.config;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.zaltavik.analysis.request.ReporterListener;
import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.network.monitor.ConnectivityListener;
import com.zaltavik.analysis.network.monitor.NetworkMonitor;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.strings.StringConstants;
import com.zaltavik.analysis.utils.LogUtil;
import com.zaltavik.analysis.utils.prefs.AppUtils;
import com.zaltavik.sdk.ALYAnalysis;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLDecoder;

import org.json.JSONObject;

/**
 * 功能：读取推广配置信息操作类
 *
 */
public class PromotionConfig {
    /**
     * source
     */
    private static String source;
    /**
     * channel
     */
    private static String channel;
    /**
     * campaign
     */
    private static String campaign;
    /**
     * Enabled promotion
     */
    private static boolean apkPromotion;
    /**
     * Referrer Task
     */
    private static ReferrerTask referrerTask;
    /**
     * sendInstall registers this listener, and a successful report removes it. On a change to a
     * connected state it restarts the shared task only if a task exists, is idle and an aid is
     * available, so it does nothing once the task has been cleared.
     */
    private static ConnectivityListener connectivityListener = new ConnectivityListener() {
        @Override
        public void onConnectivityChanged(boolean connected, boolean isWifi) {
            if (connected) {
                if (referrerTask != null && !referrerTask.isRunning()) {
                    String aid = AnalysisController.getInstance().getState().aid;
                    if (!TextUtils.isEmpty(aid)) {
                        if (ALYSDKConstant.sDebugLog) {
                            LogUtil.logInfo("===> Reffer GetterTask will restart after network ok.");
                        }
                        referrerTask.start();
                    }
                }
            }
        }
    };

    /**
     * Read stream
     *
     * @param stream to be read
     * @return the result of the reader
     */
    private static String readStream(InputStream stream) {
        String data = null;
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            int ch;
            // Copies one byte at a time until end of stream; an exception while reading leaves
            // data null, so callers get null rather than partial text.
            while ((ch = stream.read()) != -1) {
                baos.write(ch);
            }
            data = new String(baos.toByteArray(), "UTF-8");
            // Converts Windows line endings to plain newlines before the text is returned.
            data = data.replaceAll("\\r\\n", "\n");
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The input stream is closed here in all cases, so callers must not reuse it.
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Read the configuration file
     *
     * @param fileName  to configure the file path
     * @param resources resources
     * @return is configured text
     */
    private static String readConfigFile(String fileName, Resources resources) {
        InputStream is;
        try {
            // Paths starting with a slash, a backslash or the external storage directory are
            // opened from the file system; anything else, e.g. "promo.json", is looked up in the
            // APK assets.
            boolean absolutePath = fileName.startsWith("/") || fileName.startsWith("\\") || fileName.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath());
            if (absolutePath) {
                is = new FileInputStream(new File(fileName));
            } else {
                is = resources.getAssets().open(fileName);
            }
        } catch (Exception ex) {
            // Any failure to open, not only a missing file, returns null, which loadConfig treats
            // as having no config.
            Log.i("===>", "Configuration file does not exist.");
            return null;
        }
        return readStream(is);
    }

    /**
     * Whether promotion
     *
     * @return true:is，false:no
     */
    public static boolean isApkPromotion() {
        String isApkPromotion = AppUtils.getString(StringConstants.apkPromotionKey);
        // Only the exact stored string "1" counts as true; null, empty or "0" give false, and the
        // cached field is refreshed from storage on every call.
        apkPromotion = isApkPromotion != null && !isApkPromotion.isEmpty() && isApkPromotion.equals("1");
        return apkPromotion;
    }

    /**
     * Set up channels
     *
     * @param c channels
     */
    private static void setChannel(String c) {
        // Updates the in-memory cache and persists the value, so getChannel can restore it once
        // the cache is empty.
        channel = c;
        AppUtils.putString(StringConstants.channelKey, c);
    }

    /**
     * Set up source
     *
     * @param s source
     */
    private static void setSource(String s) {
        source = s;
        AppUtils.putString(StringConstants.sourceKey, s);
    }

    /**
     * Get the saved int value
     *
     * @param context context
     * @return int
     */
    public static int getSavedInt(Context context) {
        // Reads the int that saveInt persists under the same key.
        return AppUtils.getInt(StringConstants.intKey);
    }

    /**
     * Whether the channel is unset
     *
     * @param channel channel
     * @return true if unset
     */
    static boolean isUnsetChannel(String channel) {
        // The argument must be non-null; it matches the stored constant, the literal "(not set)"
        // and the same text with a plus in place of the space.
        return channel.equals(StringConstants.unsetChannel) || channel.equals("(not set)") || channel.equals("(not+set)");
    }

    /**
     * Whether the source is unset
     *
     * @param source source
     * @return true if unset
     */
    static boolean isUnsetSource(String source) {
        return source.equals(StringConstants.unsetSource) || source.equals("(not set)") || source.equals("(not+set)");
    }

    /**
     * Get source
     *
     * @return source
     */
    public static String getSource() {
        // Lazy cache: a null or empty cached value falls through to the persisted one, so an unset
        // source is re-read from storage on every call.
        if (!TextUtils.isEmpty(source)) {
            return source;
        }
        source = AppUtils.getString(StringConstants.sourceKey);
        return source;
    }

    /**
     * Describe: get channel
     *
     * @return Available channels
     */
    public static String getChannel() {
        // Same lazy cache as getSource, backed by channelKey.
        if (!TextUtils.isEmpty(channel)) {
            return channel;
        }
        channel = AppUtils.getString(StringConstants.channelKey);
        return channel;
    }

    /**
     * Get the referrer string
     * <p>
     * 获取应用安装来源信息，并对存储的 Referrer 进行一次 decode.
     *
     * @return 应用安装时获得的来源信息字符串
     */
    private static String getDecodedInstallInfo() {
        // Returned unchanged when nothing is stored or decoding throws, so callers always get a
        // non-null string.
        String decodedRef = "unknow";
        try {
            String ref = AppUtils.getString(StringConstants.installReferrerKey);
            if (!TextUtils.isEmpty(ref)) {
                // Uses the platform default charset; a stored value such as "a%2Cb" becomes "a,b".
                decodedRef = URLDecoder.decode(ref);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return decodedRef;
    }

    /**
     * Load the promotion configuration file
     */
    public static void loadConfig() {
        // Without a context there are no resources to read the assets from.
        if (AnalysisController.getInstance().getContext() == null) return;
        String installSent = AppUtils.getString(StringConstants.installSentKey);
        // Once the install has been reported, the config is never parsed again, so later changes
        // to the file have no effect.
        if (TextUtils.isEmpty(installSent) ? false : installSent.equals("1")) {
            return;
        }
        String textConfig = readConfigFile(StringConstants.configFileName, AnalysisController.getInstance().getContext().getResources());
        if (!TextUtils.isEmpty(textConfig)) {
            try {
                JSONObject jsonObject = new JSONObject(textConfig);
                // The root value is read as a string and parsed a second time, so it may be a
                // nested object or JSON text stored as a string; a missing root key gives an empty
                // string and skips everything.
                String rootContent = jsonObject.optString(StringConstants.configRootKey);
                if (!TextUtils.isEmpty(rootContent)) {
                    JSONObject object = new JSONObject(rootContent);
                    // A missing promotion flag reads as false; this runs before source and channel
                    // are saved, so the log inside applyPromotion sees the previously stored
                    // source.
                    applyPromotion(object.optBoolean(StringConstants.promoFlagKey));
                    String s = object.optString(StringConstants.sourceJsonKey);
                    // Empty values leave the previously saved source, and likewise the channel
                    // below, untouched.
                    if (!TextUtils.isEmpty(s)) {
                        setSource(s);
                    }
                    String c = object.optString(StringConstants.channelJsonKey);
                    if (!TextUtils.isEmpty(c)) {
                        setChannel(c);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Get the campaign
     *
     * @return campaign
     */
    public static String getCampaign() {
        // Nothing in this class writes campaign, so the value comes only from whatever is stored
        // under campaignKey.
        if (!TextUtils.isEmpty(campaign)) {
            return campaign;
        }

        campaign = AppUtils.getString(StringConstants.campaignKey);
        return campaign;
    }

    /**
     * Send the install
     */
    public static void sendInstall() {
        String installSent = AppUtils.getString(StringConstants.installSentKey);
        // Only the stored string "1" counts as sent; null or empty means not yet sent.
        boolean isSend = TextUtils.isEmpty(installSent) ? false : installSent.equals("1");
        if (ALYSDKConstant.sDebugLog) {
            LogUtil.logInfo("====> will sendInstall,isSend: " + isSend);
        }
        if (!isSend) {
            String aid = AnalysisController.getInstance().getState().aid;
            if (!TextUtils.isEmpty(aid)) {
                // A running task is left alone, so repeated calls while a request is in flight do
                // nothing.
                if (referrerTask == null || !referrerTask.isRunning()) {
                    if (referrerTask == null) {
                        // Checked again under the class lock so concurrent callers create only one
                        // task.
                        synchronized (PromotionConfig.class) {
                            if (referrerTask == null) {
                                referrerTask = new ReferrerTask();
                            }
                        }
                    }
                    // Each call replaces the listener on the existing task, so only the latest one
                    // receives the result.
                    referrerTask.setListener(new ReporterListener() {
                        @Override
                        public void onSuccess(String result, int code) {
                            try {
                                if (ALYSDKConstant.sDebugLog) {
                                    LogUtil.logInfo("===> Reffer GetterTask result: " + result);
                                }
                                // Only HTTP 200 marks the install sent and stops connectivity
                                // retries; any other code leaves it unsent, and the task is still
                                // cleared below so the next sendInstall builds a fresh one.
                                if (code == HttpURLConnection.HTTP_OK) {
                                    AppUtils.putString(StringConstants.resetKeyOne, "0");
                                    AppUtils.putString(StringConstants.resetKeyTwo, "0");
                                    AppUtils.putString(StringConstants.installSentKey, "1");
                                    NetworkMonitor.getInstance().removeListener(connectivityListener);
                                }
                                // Cleared after the mark, so a sendInstall that finds no task
                                // finds the install marked sent.
                                synchronized (PromotionConfig.class) {
                                    referrerTask = null;
                                }
                            } catch (Throwable ex) {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(String result, int errorCode) {

                        }
                    });
                    // When sending is not allowed the task is not started here, but the
                    // connectivity listener added next can start it after a later change to a
                    // connected state.
                    if (AnalysisController.getInstance().isSendAllowed()) {
                        referrerTask.start();
                    }
                    NetworkMonitor.getInstance().addListener(connectivityListener);
                }
            }
        }
    }

    /**
     * Apply whether the install came through promotion
     *
     * @param flag promotion flag
     */
    private static void applyPromotion(boolean flag) {
        // This must read the stored flag before the new one is persisted below. It logs D1 only
        // when promotion was on and the new flag is off; e.g. with source "s", a decoded referrer
        // "x,y,z" logs "s_y", while the default "unknow" has one part and logs "s_".
        if (isApkPromotion() && !flag) {
            String ref = getDecodedInstallInfo();
            String[] arr = ref.split(",");
            String referrer = arr.length >= 2 ? arr[1] : "";
            ALYAnalysis.log("D1", getSource() + "_" + referrer);
        }
        apkPromotion = flag;
        AppUtils.putString(StringConstants.apkPromotionKey, flag ? "1" : "0");
        if (apkPromotion) {
            // Only a true flag triggers the install report.
            sendInstall();
        }
    }

    /**
     * Save the int value
     */
    public static void saveInt(int i) {
        AppUtils.putInt(StringConstants.intKey, i);
    }
}
