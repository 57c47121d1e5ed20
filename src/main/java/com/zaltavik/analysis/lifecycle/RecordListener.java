package com.zaltavik.analysis.lifecycle;

import com.zaltavik.analysis.event.EventRecord;

/**
 * Receives the startup, session, heartbeat and end-session records ActivityTracker makes.
 */
public interface RecordListener {
    void onRecord(EventRecord record);
}
