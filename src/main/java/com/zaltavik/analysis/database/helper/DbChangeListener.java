package com.zaltavik.analysis.database.helper;

/**
 * Told by DbWorker after inserts into the table it was registered for.
 */
public interface DbChangeListener {
    void onTableChanged(String table);
}
