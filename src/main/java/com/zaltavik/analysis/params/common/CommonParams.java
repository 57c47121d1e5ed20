/*
 * Supplies the parameters for the config request. The map is built lazily on the first getParams
 * call and then reused, and it carries app key, version code, a fixed app id and channel. No key
 * is given, results are not cached, and retries are allowed while fewer than three have been made
 * and sending is permitted.
 */
package com.zaltavik.analysis.params.common;

import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.upload.ServerUrls;
import com.zaltavik.analysis.request.BaseParams;
import com.zaltavik.analysis.strings.StringConstants;

import java.util.HashMap;
import java.util.Map;

public class CommonParams extends BaseParams {

    private Map<String, String> params;

    @Override
    public String getKey() {
        return null;
    }

    @Override
    public boolean canRetry() {
        // Enabled only while getRetryTimes() is below 3 and uploads are allowed.
        return getRetryTimes() < 3 && AnalysisController.getInstance().isSendAllowed();
    }

    @Override
    public String getUrl() {
        return ServerUrls.getConfUrl();
    }

    @Override
    public Map getParams() {
        if (params == null) {
            params = new HashMap<>();
            // Any Throwable stops the filling. The partly filled map stays in params and is
            // returned as is on every later call.
            try {
                addParam(params, StringConstants.APP_KEY, AnalysisController.getInstance().getState().appKey);

                int versionCode = AnalysisController.getInstance().getState().versionCode;
                addParam(params, StringConstants.VERSION_CODE_KEY, String.valueOf(versionCode));

                // This is a fixed literal and is not read from the controller state.
                addParam(params, StringConstants.APP_ID_KEY, String.valueOf(3203));

                addParam(params, StringConstants.CHANNEL_KEY, AnalysisController.getInstance().getState().channel);
            } catch (Throwable e) {

            }
        }
        return params;
    }

    @Override
    public boolean isCacheable() {
        return false;
    }

}
