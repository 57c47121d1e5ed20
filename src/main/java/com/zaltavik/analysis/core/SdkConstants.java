/*
 * Shared limits, including a 10-second request timeout and a 30-minute session timeout (30 × 60 ×
 * 1000 ms).
 */
package com.zaltavik.analysis.core;

public class SdkConstants {
    public static final int MAX_BATCH_SIZE = 64;

    public static final long REQUEST_TIMEOUT_MS = 10_000L;

    public static final int MAX_RETRY_COUNT = 5;

    public static final long SESSION_TIMEOUT_MS = 30 * 60 * 1000L;

    public static final int MAX_EVENTS_PER_SESSION = 120;
}
