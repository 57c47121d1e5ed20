/*
 * Declares fixed limits and a logging switch for the database code as static final constants, so
 * each use is inlined at compile time; the products evaluate to 16384, 6000 and 49152.
 */
package com.zaltavik.analysis.database;

public class DatabaseConfig {
    public static final int MAX_CACHE_ITEMS = 200;
    public static final int BATCH_SIZE = 100;
    public static final int MIN_BATCH_SIZE = 50;
    public static final int MAX_DATA_SIZE = 16 * 1024;
    public static final int MAX_CACHE_AGE_MS = 6 * 1000;
    public static final int MAX_RETRY_COUNT = 10;
    public static final int MAX_PRIORITY_LEVEL = 4;
    public static final int MAX_KEY_LENGTH = 16;
    public static final int MAX_VALUE_LENGTH = 16;
    public static final int MAX_TOTAL_SIZE = 48 * 1024;
    public static final int RETRY_LIMIT = 3;


    public static final boolean ENABLE_LOG = false;

}
