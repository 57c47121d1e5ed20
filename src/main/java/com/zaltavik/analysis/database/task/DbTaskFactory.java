package com.zaltavik.analysis.database.task;

/**
 *   数据库动作的生成工厂
 */
public class DbTaskFactory {


    /**
     *  生成执行SQL的数据库动作DbTask
     */
    public static DbTask newExecOrder(String sql, InsertOrderType insertOrderType) {
        // No table is set, so tasks made here never trigger change listeners. Insert-type tasks
        // are batched by DbWorker.
        DbTask task = new DbTask();
        task.sql = sql;
        task.orderType = insertOrderType;
        return task;
    }


    /**
     *  生成查询的DbTask
     */
    public static DbTask newQueryOrder(String sql, String table, DbCallback callback) {
        DbTask task = new DbTask();
        task.table = table;
        task.sql = sql;
        task.orderType = InsertOrderType.ALYDBOrderTypeQueryData; // 查数据
        task.callback = callback;
        return task;
    }


    /**
     *  访问DbWorker的SQLiteDatabase的类型
     */
    public static DbTask newVoidCallOrder(DbCallback callback,Object data){
        // Carries no SQL. DbWorker hands its open SQLiteDatabase and this task, with data, to
        // callback.onExecute on the worker thread.
        DbTask task = new DbTask();
        task.orderType = InsertOrderType.ALYDBOrderTypeExeVoidCall;
        task.callback = callback;
        task.data = data;
        return task;
    }



}
