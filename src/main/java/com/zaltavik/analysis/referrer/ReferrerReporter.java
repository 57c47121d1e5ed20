/*
 * Describes the request that sends a saved install referrer and device details to Constants.URL.
 * It has no body, runs synchronously and is marked as encrypted. getParams builds its map once
 * from DeviceInfo and caches it, so setDeviceRecord has to be called before the first getParams
 * for the referrer fields to be included.
 */
package com.zaltavik.analysis.referrer;

import android.content.Context;

import com.zaltavik.analysis.config.Constants;
import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.tracking.record.DeviceRecord;
import com.zaltavik.analysis.request.BaseParams;
import com.zaltavik.analysis.utils.DeviceInfo;

import java.util.Map;

public class ReferrerReporter extends BaseParams {

    private DeviceRecord deviceRecord;
    private Map params;
    private Context context;

    public ReferrerReporter(Context context) {
        this.context = context;
    }

    @Override
    public String getBody() {
        return null;
    }

    @Override
    public boolean canRetry() {
        // Retries are allowed while the retry count is below 6, that is 0 to 5, and only while the
        // controller permits sending.
        return getRetryTimes() < 6 && AnalysisController.getInstance().isSendAllowed();
    }

    @Override
    public String getUrl() {
        return Constants.URL;
    }

    @Override
    public Map getParams() {
        // The map is built only on the first call. Later setDeviceRecord calls are not reflected,
        // and reset here does no more than the base class.
        if (params == null) {
            params = DeviceInfo.getDeviceParams(context);
            // Without a record, only the base device parameters from DeviceInfo are sent.
            if (deviceRecord != null) {
                params.put(Constants.PARAM_DEVICE_MODEL, deviceRecord.getReferrer());
                params.put(Constants.PARAM_TIMESTAMP, deviceRecord.getTimestamp() + "");
                params.put(Constants.PARAM_INSTALL_TIME, deviceRecord.getInstallTime() + "");
                params.put(Constants.PARAM_CLICK_TIME, deviceRecord.getClickTime() + "");
                params.put(Constants.PARAM_LIMIT_AD_TRACKING, DeviceInfo.getLimitAdTracking(context) + "");
                params.put(Constants.PARAM_PRIMARY_APP, DeviceInfo.isPrimaryAppInstalled(context) ? "1" : "0");
                params.put(Constants.PARAM_PLAY_STORE, DeviceInfo.isSecondaryAppInstalled(context) ? "1" : "0");
                params.put(Constants.PARAM_AVAILABLE_STORAGE, DeviceInfo.getExternalStorageAvailable() + "");
            }
        }
        return params;
    }

    @Override
    public boolean isAsync() {
        return false;
    }

    @Override
    public boolean isEncrypted() {
        return true;
    }

    public void setDeviceRecord(DeviceRecord deviceRecord) {
        this.deviceRecord = deviceRecord;
    }
    @Override
    public void reset() {
        super.reset();
    }
}
