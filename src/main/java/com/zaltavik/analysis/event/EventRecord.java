/*
 * Mutable holder for one analytics event that EventFormatter builds and turns into SQL.
 */
package com.zaltavik.analysis.event;

public class EventRecord
{
    public int level;
    public String value;
    public int code;
    public String name;
    public String deviceId;
    public int count;
    public long timestamp; // 事件触发时间(毫秒)
}
