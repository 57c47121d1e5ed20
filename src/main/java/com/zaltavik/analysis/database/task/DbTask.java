/*
 * Mutable holder for one database request; DbWorker dispatches on orderType.
 */
package com.zaltavik.analysis.database.task;

/**
 * 这个类是数据库的动作。
 */
public class DbTask {
    public InsertOrderType orderType;
    public String table;
    public String sql;
    public DbCallback callback;
    public Object data;
}
