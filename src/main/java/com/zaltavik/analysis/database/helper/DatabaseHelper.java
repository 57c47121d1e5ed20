/*
 * Opens the SQLite database through SQLiteOpenHelper and creates its two tables from SQL held in
 * StringConstants. onCreate runs that creation on a fresh database, and onUpgrade runs it again
 * only when the stored version is below 4.
 */
package com.zaltavik.analysis.database.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zaltavik.analysis.strings.StringConstants;

/**
 * 数据库帮助类
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }


    private void reserved() {
    }


    /**
     * 创建表。
     *
     * @param db
     */
    private void createTables(SQLiteDatabase db) {

        db.execSQL(StringConstants.SQL_CREATE_FIRST);
        db.execSQL(StringConstants.SQL_CREATE_SECOND);

    }


    @Override
    public void close() {
        super.close();
    }

    /**
     * 当第一次调用getWritableDatabase()或getReadableDatabase()时
     * 会首先调用这个方法，所以在这个方法中一般会建表。
     */

    @Override
    public void onCreate(SQLiteDatabase db) {
        this.createTables(db);

    }

    /*
     * (non-Javadoc)
     * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading from version 3 to 5 runs both CREATE statements again, while upgrading from 4
        // to 5 leaves the schema as it is.
        if (oldVersion < 4) {
            createTables(db);
        }
    }
}
