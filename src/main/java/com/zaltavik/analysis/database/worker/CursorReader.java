/*
 * Wraps one Cursor so that reads return a default instead of throwing when the cursor is unset,
 * closed or lacks the column. Index getters check the index against the column count. Name getters
 * resolve the index with getColumnIndex and treat a negative result as absent. After closeCursor
 * the field is null, so every method falls back to its default or does nothing.
 */
package com.zaltavik.analysis.database.worker;

import android.database.Cursor;

/**
 * 对Cursor的包装类
 */
public class CursorReader {

    private Cursor cursor;

    /**
     *
     * 根据index获取int
     *
     */
    public int getIntAtOr(int idx, int defaultValue) {
        // Example: on a three-column cursor, index 3 or -1 returns defaultValue without reaching
        // getInt, and index 2 reads the column.
        if(cursor != null && idx >= 0 && idx < cursor.getColumnCount()) {
            return cursor.getInt(idx);
        } else {
            return defaultValue;
        }
    }

    /**
     *  查询或者默认值
     */
    public long getLongByNameOr(String colName, long defaultValue) {

        if(cursor != null && colName != null) {
            int idx = cursor.getColumnIndex(colName);
            // getColumnIndex gives -1 for an unknown name, and that case falls through to
            // defaultValue.
            if(idx >= 0) {
                return cursor.getLong(idx);
            }
        }

        return defaultValue;
    }

    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    /**
     *  下一个值是否存在
     */
    public boolean hasNext() {
        try {
            // Reports false when the cursor is null or closed, true while rows remain. Any
            // failure closes the cursor and rethrows unchecked.
            return cursor != null && !cursor.isClosed() && !cursor.isAfterLast();
        } catch (Throwable e) {
            closeCursor();
            throw new RuntimeException(e);
        }
    }

    /**
     *  根据索引获取int 默认值为 -1
     */
    public int getIntAt(int idx) {
        // A stored -1 and a missing column both come back as -1, so callers cannot tell them
        // apart.
        return getIntAtOr(idx, -1);
    }



    /**
     *  根据名称获取获取int，默认值为-1
     */
    public int getIntByName(String colName) {
        return getIntByNameOr(colName, -1);
    }

    /**
    *   查询或者默认值
    */
    public int getIntByNameOr(String colName, int defaultValue) {

        if(cursor != null && colName != null) {
            int idx = cursor.getColumnIndex(colName);
            if(idx >= 0) {
                return cursor.getInt(idx);
            }
        }
        return defaultValue;
    }

    /**
     * 返回数量
     */
    public int getCount() {
        if(cursor != null) {
            // A closed cursor counts as zero rows rather than throwing.
            if(cursor.isClosed()) {
                return 0;
            } else {
                return cursor.getCount();
            }
        } else {
            return 0;
        }
    }

    /**
     * 关闭Cursor
     */
    public void closeCursor() {
        if(cursor != null) {
            try {
                // A second close is skipped. The finally block still nulls the field on this early
                // return and also when close throws.
                if(cursor.isClosed()) {
                    return;
                }

                cursor.close();
            } catch (Exception e) {
            } finally {
                cursor = null;
            }

        }
    }


    /**
     *  移动cursor
     */
    public void moveToNext() {
        if(cursor != null) {
            cursor.moveToNext();
        }
    }


    /**
     * 返回列数，默认值为0
     */
    public int getColumnCount() {
        if(cursor != null) {
            return cursor.getColumnCount();
        } else {
            return 0;
        }
    }

    /**
     * 移动cursor
     */
    public void moveToFirst() {
        if(cursor != null) {
            cursor.moveToFirst();
        }

    }



    /**
     * 根据下标获取对应字符串
     */
    public String getStringAt(int idx) {
        // Unlike the int getters there is no default parameter; a missing cursor or an
        // out-of-range index gives null.
        return cursor != null && idx >= 0 && idx < cursor.getColumnCount()?cursor.getString(idx):null;
    }

    /**
     *  传入String获取内容
     */
    public String getStringByName(String colName) {
        if(cursor != null && colName != null) {
            int idx = cursor.getColumnIndex(colName);
            if(idx >= 0) {
                return cursor.getString(idx);
            }
        }
        return null;
    }
}
