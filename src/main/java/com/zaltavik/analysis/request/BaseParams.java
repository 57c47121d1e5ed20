/*
 * A subclass describes a request by its URL, params, optional body and flags. start counts a try
 * and runs post either on a new thread or inline; post builds the form, routes the URL through
 * ServerUrls, optionally encodes the body, POSTs it and tells the listener. Callers such as
 * DataSender use isRunning and canRetry to skip a request that is in flight or already tried three
 * times, and call reset after success.
 */
package com.zaltavik.analysis.request;

import com.zaltavik.analysis.strings.StringConstants;
import com.zaltavik.analysis.upload.ServerUrls;
import com.zaltavik.analysis.utils.base64.Crypto;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * One HTTP request: getParams, form-encoded, is POSTed to getUrl (getBody, when not null, is the
 * body instead and the params go in the query string). Each start counts one try.
 */
public abstract class BaseParams {
    private ReporterListener listener;
    /**
     * Counts starts; canRetry is true for 0, 1 and 2, so after three starts the callers that check
     * it stop.
     */
    private int retryTimes;
    /**
     * Volatile because post clears it on the request thread while callers read it on their own
     * threads.
     */
    private volatile boolean running;

    public abstract String getUrl();

    public abstract Map getParams();

    public String getKey() {
        return null;
    }

    public String getBody() {
        return null;
    }

    public boolean canRetry() {
        return retryTimes < 3;
    }

    public boolean isCacheable() {
        return false;
    }

    public boolean needsAccountId() {
        return false;
    }

    /**
     * False runs the request on the calling thread.
     */
    public boolean isAsync() {
        return true;
    }

    /**
     * True sends the body through Crypto.encrypt.
     */
    public boolean isEncrypted() {
        return false;
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    public boolean isRunning() {
        return running;
    }

    public void setListener(ReporterListener listener) {
        this.listener = listener;
    }

    public void reset() {
        retryTimes = 0;
    }

    protected void addParam(Map map, String key, String value) {
        // A null map, key or value adds nothing.
        if (map != null && key != null && value != null) {
            map.put(key, value);
        }
    }

    public void start() {
        // Set before any thread starts, so a second send made right after sees it running.
        running = true;
        retryTimes++;
        if (!isAsync()) {
            post();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                post();
            }
        }).start();
    }

    private void post() {
        String response;
        // Stays -1 when the failure comes before a response code is read.
        int code = -1;
        try {
            String form = encode(getParams());
            String body = getBody();
            String url = ServerUrls.route(getUrl());
            if (body != null) {
                // Example: url ".../x" with form "a=1" becomes ".../x?a=1", or ".../x?k=v&a=1" if
                // the url already has a query.
                url += (url.contains("?") ? "&" : "?") + form;
            } else {
                body = form;
            }
            // Applies to whichever text is sent, the form or the given body.
            if (isEncrypted()) {
                body = Crypto.encrypt(body);
            }
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(25 * 1000);
            c.setReadTimeout(12 * 1000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = c.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            code = c.getResponseCode();
            // A non-200 answer still reaches onSuccess, as the error prefix followed by the code.
            response = code == HttpURLConnection.HTTP_OK ? read(c.getInputStream()) : StringConstants.httpErrorPrefix + code;
            c.disconnect();
        } catch (Exception e) {
            // Any exception, including one in encoding or routing, ends here; running is cleared
            // first so the request can be sent again.
            running = false;
            if (listener != null) {
                listener.onFailure(StringConstants.httpExceptionPrefix + e, code);
            }
            return;
        }
        running = false;
        if (listener != null) {
            listener.onSuccess(response, code);
        }
    }

    private static String encode(Map params) throws Exception {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Object key : params.keySet()) {
                Object value = params.get(key);
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // Keys and values are URL-encoded as UTF-8, and a null value becomes an empty
                // string, so {a=null} gives "a=".
                sb.append(URLEncoder.encode(String.valueOf(key), "UTF-8")).append('=')
                        .append(URLEncoder.encode(value == null ? "" : String.valueOf(value), "UTF-8"));
            }
        }
        return sb.toString();
    }

    private static String read(InputStream is) throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = is.read(buffer)) != -1) {
            os.write(buffer, 0, n);
        }
        is.close();
        return os.toString("UTF-8");
    }
}
