/*
 * Uploads one analytics report per call. buildParams gathers the app key, device identifiers,
 * channel and version values into a map. upload URL-encodes that map into the query string of the
 * log URL from ServerUrls and passes the URL through ServerUrls.route. It then POSTs the report
 * gzipped as UTF-8 and counts the upload as done only when the server answers HTTP 200 with a JSON
 * body whose "content" is "ok".
 */
package com.zaltavik.analysis.upload;

import android.content.Context;
import android.text.TextUtils;

import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.strings.StringConstants;
import com.zaltavik.analysis.utils.DeviceInfo;
import com.zaltavik.analysis.utils.prefs.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

/**
 * Sends one report per call over a blocking HTTP POST. Device and app identifiers go in the query
 * string and the report text goes gzipped in the body.
 */
public class ReportUploader {

    private static final boolean DEBUG = false;

    private static List<String> pendingList;

    private static List<String> failedList;

    /**
     * Skips a null map, an empty key or a null value. An empty-string value is still stored, so
     * only null values are left out.
     */
    private static void putIfNotEmpty(Map<String, String> map, String key, String value) {
        if (map == null || TextUtils.isEmpty(key) || value == null) {
            return;
        }
        map.put(key, value);
    }


    /**
     * Returns false before any network work when the app key is empty. Otherwise it blocks for up
     * to the connect and read timeouts. A non-200 status, an empty body, other "content" or any
     * exception all give false.
     */
    public static boolean upload(String reportInfo) {
        if(TextUtils.isEmpty(AnalysisController.getInstance().getState().appKey)) return false;
        String url = ServerUrls.getLogUrl();
        Map params = buildParams();
        if (params != null) {
            // Append the parameters as a URL-encoded query string
            StringBuilder ls = new StringBuilder();
            String k;
            // The keys come from a ConcurrentHashMap, so the order of the parameters in the query
            // is not fixed. Each key and value is URL-encoded, for example "a b" becomes "a+b".
            for (Object key : params.keySet()) {
                k = ((String) key);
                String v = (String ) params.get(k);
                if (ls.length() > 0) {
                    ls.append('&');
                }
                if (v == null) v = "";
                try {
                    ls.append(URLEncoder.encode(k, "UTF-8"));
                    ls.append('=');
                    ls.append(URLEncoder.encode(v, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    // unreachable
                }
            }
            if (url.contains("?")) {
                url += "&" + ls.toString();
            } else {
                url += "?" + ls.toString();
            }
        }
        URL u = null;
        try {
            // route may swap the scheme, host and port for the alysdk.server setting. A URL that
            // cannot be parsed leaves u null, so upload returns false.
            u = new URL(ServerUrls.route(url));
        }catch (MalformedURLException ex){
            ex.printStackTrace();
        }
        if(u == null) return false;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) u.openConnection();
            c.setConnectTimeout(25 * 1000);
            c.setReadTimeout(12 * 1000);
            c.setUseCaches(false);
            c.setRequestMethod("POST");
            // Redirects are not followed, so a 3xx reply counts as non-200 and upload returns
            // false.
            c.setInstanceFollowRedirects(false);
            c.setDoOutput(true);
            c.setRequestProperty("Content-type", "text/plain;application/json;charset=UTF-8");
            c.setRequestProperty("Accept", "*/*");
            c.setRequestProperty("Content-Encoding", "gzip");
            // Closing the gzip stream writes its trailer and ends the request body. It has to
            // happen before getResponseCode, or the server would receive an unfinished gzip
            // stream.
            OutputStream out = new GZIPOutputStream(c.getOutputStream());
            out.write(reportInfo.getBytes("UTF-8"));
            out.close();
            int code = c.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                InputStream is = null;
                ByteArrayOutputStream os = null;
                String r = null;
                try {
                    is = c.getInputStream();
                    os = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int rc;
                    while ((rc = is.read(buffer)) != -1) {
                        os.write(buffer, 0, rc);
                    }
                    // Decodes the response bytes with the platform default charset.
                    r = os.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (is != null) {
                        is.close();
                    }
                    if (os != null) {
                        os.close();
                    }
                }
                // If reading failed, r stays null and the method falls through to false.
                if (!TextUtils.isEmpty(r)) {
                    try {
                        JSONObject jo = new JSONObject(r);
                        // getString throws when "content" is missing, and that exception is caught
                        // here, so the result is false.
                        if ("ok".equals(jo.getString("content"))) {
                            return true;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                c.disconnect();
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Reads every value fresh from the controller state on each call. The numeric values go
     * through String.valueOf, so they are never null and always present. For example, an app
     * version of 0 is sent as "0". The protocol value 3203 and the flag 1 are fixed.
     */
    private static Map buildParams() {

        ConcurrentHashMap<String, String> params = new ConcurrentHashMap<>();

        String appKey = AnalysisController.getInstance().getState().appKey;
        putIfNotEmpty(params, StringConstants.KEY_APP_KEY, appKey);

        String channelId = AnalysisController.getInstance().getState().channel;
        int versionCode = AnalysisController.getInstance().getState().appVersion;
        String sdkVersion = AnalysisController.getInstance().getState().sdkVersion;
        Context context = AnalysisController.getInstance().getContext();

        String deviceId = DeviceInfo.getDeviceId(context);
        putIfNotEmpty(params, StringConstants.KEY_DEVICE_ID, deviceId);

        String openId = DeviceInfo.getOpenId();
        putIfNotEmpty(params, StringConstants.KEY_OPEN_ID, openId);

        String gaid = AppUtils.getString(StringConstants.PREF_KEY_GAID);
        putIfNotEmpty(params, StringConstants.KEY_GAID, gaid);

        putIfNotEmpty(params, StringConstants.KEY_CHANNEL, channelId);
        putIfNotEmpty(params, StringConstants.KEY_APP_VERSION, String.valueOf(versionCode));
        putIfNotEmpty(params, StringConstants.KEY_SDK_VERSION, sdkVersion);
        putIfNotEmpty(params, StringConstants.KEY_PROTOCOL, String.valueOf(3203));

        int packageVersionCode = DeviceInfo.getVersionCode(AnalysisController.getInstance().getContext());
        putIfNotEmpty(params, StringConstants.KEY_VERSION_CODE, String.valueOf(packageVersionCode));

        putIfNotEmpty(params, StringConstants.KEY_FLAG, String.valueOf(1));

        return params;
    }

    /**
     * Returns the static field itself rather than a copy, so callers share the same list object.
     */
    public static List<String> getFailedList() {
        return failedList;
    }

    public static List<String> getPendingList() {
        return pendingList;
    }

}
