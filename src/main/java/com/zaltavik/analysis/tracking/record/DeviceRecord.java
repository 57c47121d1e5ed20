/*
 * Device and install record that maps referrer, click time, install time, uuid and timestamp to
 * org.json fields. toJson and fromJson use the same key for each field, so a value written under
 * one key is read back from that key.
 */
package com.zaltavik.analysis.tracking.record;

import android.text.TextUtils;

import com.zaltavik.analysis.strings.StringConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This record is separate from BaseRecord, so it carries no session id or channel. It holds the
 * referrer, click and install times, the uuid and a timestamp.
 */
public class DeviceRecord implements Record {

    protected long timestamp;
    private String referrer;
    private long clickTime;
    private long installTime;
    protected String uuid;

    @Override
    public JSONObject toJson(JSONObject object) {
        JSONObject jsonObject = object;
        try {
            if(jsonObject==null){
                jsonObject = new JSONObject();
            }
            jsonObject.put(StringConstants.KEY_UUID,getUuid());
            // The referrer value is written under KEY_DEVICE_MODEL and click time under
            // KEY_UPDATE_TIME; fromJson reads from those same keys.
            jsonObject.put(StringConstants.KEY_DEVICE_MODEL,getReferrer());
            jsonObject.put(StringConstants.KEY_UPDATE_TIME,getClickTime());
            jsonObject.put(StringConstants.KEY_INSTALL_TIME,getInstallTime());
            jsonObject.put(StringConstants.KEY_TIMESTAMP,getTimestamp());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getUuid() {
        return uuid;
    }

    public void setInstallTime(long installTime) {
        this.installTime = installTime;
    }

    @Override
    public JSONObject fromJson(String jsonString) {
        if(TextUtils.isEmpty(jsonString)){
            return null;
        }
        try {
            JSONObject object = new JSONObject(jsonString);
            setUuid(object.optString(StringConstants.KEY_UUID));
            setReferrer(object.optString(StringConstants.KEY_DEVICE_MODEL));
            setClickTime(object.optLong(StringConstants.KEY_UPDATE_TIME));
            setInstallTime(object.optLong(StringConstants.KEY_INSTALL_TIME));
            return object;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getReferrer() {
        return referrer;
    }

    public long getClickTime() {
        return clickTime;
    }

    public long getInstallTime() {
        return installTime;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toJsonString() {
        return toJson(new JSONObject()).toString();
    }

    public void setClickTime(long clickTime) {
        this.clickTime = clickTime;
    }
}
