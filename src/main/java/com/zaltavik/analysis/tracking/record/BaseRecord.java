/*
 * Base analytics record: holds session id, timestamp and channel and converts them to and from
 * org.json objects. toJson writes into a caller-supplied or new object, and fromJson returns the
 * parsed object so subclasses can read their own extra fields from it.
 */
package com.zaltavik.analysis.tracking.record;

import android.text.TextUtils;

import com.zaltavik.analysis.strings.StringConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseRecord implements Record {

    private String sessionId;
    protected long timestamp;
    private String channel;

    @Override
    public JSONObject toJson(JSONObject object) {
        JSONObject jsonObject = object;
        try {
            if(jsonObject==null){
                jsonObject = new JSONObject();
            }
            jsonObject.put(StringConstants.KEY_TIMESTAMP,getTimestamp());
            jsonObject.put(StringConstants.KEY_SESSION_ID,getSessionId());
            jsonObject.put(StringConstants.KEY_CHANNEL,getChannel());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    @Override
    public JSONObject fromJson(String jsonString) {
        if(TextUtils.isEmpty(jsonString)){
            return null;
        }
        try {
            JSONObject object = new JSONObject(jsonString);
            setSessionId(object.optString(StringConstants.KEY_SESSION_ID));
            setChannel(object.optString(StringConstants.KEY_CHANNEL));
            setTimestamp(object.optLong(StringConstants.KEY_TIMESTAMP));
            return object;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getChannel() {
        return channel;
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toJsonString() {
        return toJson(new JSONObject()).toString();
    }
}
