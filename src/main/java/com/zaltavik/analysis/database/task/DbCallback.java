package com.zaltavik.analysis.database.task;

import android.database.sqlite.SQLiteDatabase;

import com.zaltavik.analysis.database.worker.CursorReader;

/**
 * Called by DbWorker on its thread: onExecute for a void call with the open database, onQuery with
 * the cursor of a query, onFinish with the outcome of an executed statement.
 */
public interface DbCallback {
    void onExecute(DbTask task, SQLiteDatabase db);

    void onQuery(DbTask task, CursorReader reader);

    void onFinish(DbTask task, boolean success);
}
