/*
 * Builds the upload request for one stored record. The query parameters are the device parameters
 * plus fields taken from the record, chosen by its runtime type. There is no body and no
 * encryption, and the URL is fixed. A retry is allowed only after fewer than three attempts and
 * only while the controller still permits sending.
 */
package com.zaltavik.analysis.lifecycle;

import android.content.Context;

import com.zaltavik.analysis.request.BaseParams;
import com.zaltavik.analysis.tracking.record.BaseRecord;
import com.zaltavik.analysis.tracking.record.EventRecord;
import com.zaltavik.analysis.tracking.record.Record;
import com.zaltavik.analysis.tracking.record.SessionRecord;
import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.strings.StringConstants;
import com.zaltavik.analysis.utils.DeviceInfo;

import java.util.Map;

public class EventUploader extends BaseParams {
    private Context context;
    /**
     * Must be set before the first getParams call, because the parameters are built once and
     * cached.
     */
    private Record payloadSource;
    private Map params;

    public EventUploader(Context context) {
        this.context = context;
    }

    public void setPayloadSource(Record source) {
        this.payloadSource = source;
    }

    @Override
    public String getBody() {
        return null;
    }

    @Override
    public boolean canRetry() {
        // Both conditions must hold, so a global send ban stops retries even when attempts remain.
        return getRetryTimes() < 3 && AnalysisController.getInstance().isSendAllowed();
    }

    @Override
    public String getUrl() {
        return StringConstants.URL;
    }

    @Override
    public Map getParams() {
        // The map is built on the first call and reused afterwards, so later changes to
        // payloadSource are not seen.
        if (params == null) {
            params = DeviceInfo.getDeviceParams(context);
            if (payloadSource != null) {
                // The three type checks are independent, so a record that matches several types
                // gets every matching group of keys.
                if (payloadSource instanceof BaseRecord) {
                    params.put(StringConstants.KEY_TIMESTAMP, "" + ((BaseRecord) payloadSource).getTimestamp());
                    params.put(StringConstants.KEY_SESSION_ID, ((BaseRecord) payloadSource).getSessionId());
                    params.put(StringConstants.KEY_APP_KEY, AnalysisController.getInstance().getState().appKey);
                }
                if (payloadSource instanceof EventRecord) {
                    params.put(StringConstants.KEY_ACTIVE_TIME, ((EventRecord) payloadSource).getActiveTime());
                    params.put(StringConstants.KEY_EVENT_NAME, ((EventRecord) payloadSource).getChannel());
                }
                if (payloadSource instanceof SessionRecord) {
                    params.put(StringConstants.KEY_SESSION_COUNT, ((SessionRecord) payloadSource).getSessionCount());
                    params.put(StringConstants.KEY_DURATION, ((SessionRecord) payloadSource).getDuration());
                }
            }
        }
        return params;
    }

    @Override
    public boolean isEncrypted() {
        return false;
    }
}
