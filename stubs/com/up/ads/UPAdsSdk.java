package com.up.ads;

import org.json.JSONObject;

/**
 * Stand-in for the UP ads SDK's entry point. The real SDK fetches A/B test configs from its
 * server; none is served here, so no key has a config.
 */
public class UPAdsSdk {
    public static JSONObject getAbtConfig(String key) {
        return null;
    }
}
