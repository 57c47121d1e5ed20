package com.zaltavik.buildinfo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zaltavik.statistics";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "foreign";
  public static final int VERSION_CODE = 3203;
  public static final String VERSION_NAME = "3.2.0.3";
  public static final boolean IMEI = false;
  public static final boolean GAID = true;
}
