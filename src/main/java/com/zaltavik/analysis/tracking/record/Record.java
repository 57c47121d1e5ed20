package com.zaltavik.analysis.tracking.record;

import org.json.JSONObject;

/**
 * A record that is stored and sent as JSON.
 */
public interface Record {
    JSONObject toJson(JSONObject object);

    JSONObject fromJson(String jsonString);

    String toJsonString();
}
