/*
 * A database worker's contract: init with a context, database name and version; enqueue tasks; and
 * register a listener per table for change notices.
 */
package com.zaltavik.analysis.database.worker;

import android.content.Context;

import com.zaltavik.analysis.database.helper.DbChangeListener;
import com.zaltavik.analysis.database.task.DbTask;

public interface DbExecutor {
    void init(Context context, String name, int version);

    void enqueue(DbTask task);

    void registerListener(String tblName, DbChangeListener listener);
}
