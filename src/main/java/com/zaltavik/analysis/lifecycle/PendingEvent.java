/*
 * Holds one loaded table row: its ID, its record-type key and its JSON value.
 */
package com.zaltavik.analysis.lifecycle;

public class PendingEvent {
    public String msgKey;
    public String value;
    public int id;
}
