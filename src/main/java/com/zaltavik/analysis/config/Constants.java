/*
 * Holds the pieces joined into an SQL insert for the event table, plus the endpoint, stored-flag
 * keys and parameter names of the install referrer report.
 */
package com.zaltavik.analysis.config;

import com.zaltavik.analysis.strings.StringConstants;

/**
 * Names used by the event insert and by the install referrer report.
 */
public class Constants {
    public static final String TABLE_NAME = StringConstants.TABLE_NAME;
    public static final String SQL_INSERT = "INSERT INTO ";
    /**
     * SQL_INSERT, TABLE_NAME and this column list are joined in that order. The text ends with an
     * opening quote, so the caller appends the key and must close it, then give the other five
     * values in the listed column order.
     */
    public static final String SQL_COLUMNS = " (key,count,value,deviceId,level,date) VALUES ('";
    public static final String URL = "https://ref.analytics.example/referrer";
    public static final String KEY_REFERRER = "referrer_record";
    public static final String KEY_REFERRER_REPORTED = "referrer_reported";
    public static final String PARAM_DEVICE_MODEL = "device_model";
    public static final String PARAM_TIMESTAMP = "timestamp";
    public static final String PARAM_INSTALL_TIME = "install_time";
    public static final String PARAM_CLICK_TIME = "click_time";
    public static final String PARAM_LIMIT_AD_TRACKING = "limit_ad_tracking";
    public static final String PARAM_PRIMARY_APP = "primary_app";
    public static final String PARAM_PLAY_STORE = "play_store";
    public static final String PARAM_AVAILABLE_STORAGE = "available_storage";
}
