/*
 * Record for session and startup events: the base fields plus a per-day session count and a
 * duration in ms, serialized on top of BaseRecord's JSON object.
 */
package com.zaltavik.analysis.tracking.record;

import com.zaltavik.analysis.strings.StringConstants;

import org.json.JSONObject;

public class SessionRecord extends BaseRecord {

    private int sessionCount;
    private long duration;

    @Override
    public JSONObject toJson(JSONObject object) {
        // The null check guards only the base result; BaseRecord's toJson creates an object when
        // given null, so it does not return null.
        JSONObject jsonObject = super.toJson(object);
        try {
            if(jsonObject!=null){
                jsonObject.put(StringConstants.KEY_SESSION_COUNT,getSessionCount());
                jsonObject.put(StringConstants.KEY_DURATION,getDuration());
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return jsonObject;
    }

    public void setSessionCount(int sessionCount) {
        this.sessionCount = sessionCount;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    @Override
    public JSONObject fromJson(String jsonString) {
        try{
            JSONObject object = super.fromJson(jsonString);
            if(object==null){
                return null;
            }
            setSessionCount(object.optInt(StringConstants.KEY_SESSION_COUNT));
            setDuration(object.optLong(StringConstants.KEY_DURATION));
            return object;
        } catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    public long getDuration() {
        return duration;
    }

    public int getSessionCount() {
        return sessionCount;
    }
}
