/*
 * Holds shared per-process values behind AnalysisController.getState; the controller fills
 * identity, channel, device type, refresh time, privacy flag and config, and locks only config
 * when replacing it.
 */
package com.zaltavik.analysis.controller;

import java.util.Map;

public class ControllerState {
    public String appKey;
    public String channel;
    public String userId;
    public int deviceType;
    public long lastRefreshTime;
    public Map<String, String> extraMap;
    public Map<String, Object> config;
    public String customerId;
    public boolean privacyInfoDisabled;
    public int versionCode;
    public int appVersion;
    public String sdkVersion;
    public String deviceId;
    public String productId;
    public String aid;
}
