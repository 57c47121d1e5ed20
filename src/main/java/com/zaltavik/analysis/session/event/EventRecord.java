/*
 * A queue entry that carries only its creation time in epoch milliseconds.
 */
package com.zaltavik.analysis.session.event;

public class EventRecord {
    public long timestamp;

    public static EventRecord createNow() {
        EventRecord r = new EventRecord();
        r.timestamp = System.currentTimeMillis();
        return r;
    }
}
