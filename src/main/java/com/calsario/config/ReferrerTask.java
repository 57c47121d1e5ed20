/*
 * Builds the install report request: it posts to the install endpoint with the app key and aid
 * from the controller's state, the promotion source and channel, and the stored install referrer.
 */
package com.calsario.config;

import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.request.BaseParams;
import com.zaltavik.analysis.strings.StringConstants;
import com.zaltavik.analysis.upload.ServerUrls;
import com.zaltavik.analysis.utils.prefs.AppUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports a promoted install: the aid with the promotion source, channel and install referrer.
 */
public class ReferrerTask extends BaseParams {

    @Override
    public String getUrl() {
        return ServerUrls.INSTALL_URL;
    }

    @Override
    public Map getParams() {
        Map<String, String> params = new HashMap<>();
        addParam(params, StringConstants.KEY_APP_KEY, AnalysisController.getInstance().getState().appKey);
        addParam(params, StringConstants.GAID_KEY, AnalysisController.getInstance().getState().aid);
        addParam(params, StringConstants.sourceJsonKey, PromotionConfig.getSource());
        addParam(params, StringConstants.channelJsonKey, PromotionConfig.getChannel());
        // The referrer is read from the app's stored preferences under the same key it is sent as.
        addParam(params, StringConstants.installReferrerKey, AppUtils.getString(StringConstants.installReferrerKey));
        return params;
    }
}
