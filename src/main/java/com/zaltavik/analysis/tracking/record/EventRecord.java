/*
 * Record for heartbeat and end-session events: the base fields plus foreground and active time
 * totals in ms. Serialization first delegates to BaseRecord, then adds or reads the two time
 * fields on the same JSON object.
 */
package com.zaltavik.analysis.tracking.record;

import com.zaltavik.analysis.strings.StringConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class EventRecord extends BaseRecord {

    private long foregroundTime;
    private long activeTime;

    @Override
    public JSONObject toJson(JSONObject object) {
        JSONObject jsonObject = object;
        try {
            jsonObject = super.toJson(jsonObject);
            jsonObject.put(StringConstants.KEY_FOREGROUND_TIME,getForegroundTime());
            jsonObject.put(StringConstants.KEY_ACTIVE_TIME,getActiveTime());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public void setActiveTime(long activeTime) {
        this.activeTime = activeTime;
    }

    public void setForegroundTime(long foregroundTime) {
        this.foregroundTime = foregroundTime;
    }

    @Override
    public JSONObject fromJson(String jsonString) {
        try{
            JSONObject object = super.fromJson(jsonString);
            if(object==null){
                return null;
            }
            setForegroundTime(object.optLong(StringConstants.KEY_FOREGROUND_TIME));
            setActiveTime(object.optLong(StringConstants.KEY_ACTIVE_TIME));
            return object;
        } catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    public long getForegroundTime() {
        return foregroundTime;
    }

    public long getActiveTime() {
        return activeTime;
    }
}
