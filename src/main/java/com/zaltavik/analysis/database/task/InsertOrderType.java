/*
 * Six constants naming the kinds of database work a task can ask for.
 */
package com.zaltavik.analysis.database.task;

/**
 * How DbWorker runs a DbTask.
 */
public enum InsertOrderType {
    ALYDBOrderTypeInsertData,
    ALYDBOrderTypeQueryData,
    ALYDBOrderTypeExeVoidCall,
    ALYDBOrderTypeExeSql,
    ALYDBOrderTypeResetSendState,
    ALYDBOrderTypeDeleteData
}
