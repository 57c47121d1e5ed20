package com.zaltavik.analysis.sdk.api;

/**
 * 常量类。
 */
public class ALYSDKConstant {
   public final static boolean DEBUG = false;
   /**
    * Type codes stored with each event by the createEvent calls in AnalyticsApi: 4 string, 5 list,
    * 3 key, 6 count.
    */
   static final int EVENT_TYPE_STRING = 4;
   static final int EVENT_TYPE_LIST = 5;
   static final int EVENT_TYPE_KEY = 3;
   static final int EVENT_TYPE_COUNT = 6;
   public static final int LEVEL_DEFAULT = 1;
   public static final String SDK_VERSION_NAME = "3.2.0.3";
   // SDK内部版本号
   public static final int SDK_VERSION_CODE = 3203;
   /**
    * default is true.
    */
   public static boolean sEnabled = true;

   /**
    * default is false.
    */
   public static boolean sDebugLog = false;
   /**
    * 字符编码
    */
   public static final String CHARSET_NAME = "UTF-8";
   /**
    * Set by AnalyticsApi.enalbeDebugMode; when true, the log methods print raw keys and values.
    */
   public static boolean debugMode = false;
   /**
    * Set by init: true (zone 0) selects the global server URLs, false the second set.
    */
   public static boolean IS_GLOBAL = true;
   /**
    * The session sender also reads the extra_int column.
    */
   public static final boolean EXTRA_INT_ENABLED = true;

}
