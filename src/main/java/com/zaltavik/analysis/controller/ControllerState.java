package com.zaltavik.analysis.controller;

import java.util.Map;

/**
 * Shared mutable holder, written during init and by setters without locking.
 */
public class ControllerState {
    public String appKey;
    public String appId;
    public String userId;
    public int deviceType;
    public long lastRefreshTime;
    public Map<String, String> properties;
    public Map<String, Object> config;
    public String customerId;
    public boolean privacyInfoDisabled;
}
