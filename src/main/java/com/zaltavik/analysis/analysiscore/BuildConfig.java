package com.zaltavik.analysis.analysiscore;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.zaltavik.analysis.analysiscore";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gaid";
  public static final int VERSION_CODE = 3203;
  public static final String VERSION_NAME = "3.2.0.3";
  public static final boolean DEV_LOG = Boolean.parseBoolean("false");
  public static final boolean ANDROIDID = Boolean.parseBoolean("false");
  public static final boolean GAID = Boolean.parseBoolean("true");
  public static final boolean IMEI = Boolean.parseBoolean("false");
}
