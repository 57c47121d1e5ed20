/*
 * Runs database work on one background HandlerThread. enqueue appends a DbTask to a shared list
 * under the write lock and posts flushTask 50 ms later, unless a flush is already running or
 * scheduled. flushTask opens the database on first use, then drains the list round by round. A
 * leading run of insert tasks executes in one transaction and notifies the listeners of the tables
 * it touched. Any other task runs alone as a query, as a callback given the open database, or as a
 * single SQL statement. init creates the lock, list and handler, so it must run before enqueue.
 */
package com.zaltavik.analysis.database.worker;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.zaltavik.analysis.database.helper.DatabaseHelper;
import com.zaltavik.analysis.database.helper.DbChangeListener;
import com.zaltavik.analysis.database.task.DbTask;
import com.zaltavik.analysis.database.task.InsertOrderType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * DB实现类
 */
public class DbWorker implements DbExecutor {

    private DatabaseHelper dbHelper;

    private SQLiteDatabase database;

    /**
     * 数据表监听map
     */
    private Map<String, DbChangeListener> listeners;

    /**
     * flushTask removes tasks under readLock while enqueue adds under writeLock; the read and
     * write locks of one ReentrantReadWriteLock exclude each other, so additions and removals
     * never overlap.
     */
    private ReadWriteLock rwLock;
    private Lock readLock;
    private Lock writeLock;
    /**
     * 任务队列
     */
    private List<DbTask> pendingTasks;

    private Handler mHandler;
    /**
     * True while flushTask is draining; enqueue does not post while it is set, because the running
     * loop picks up new tasks itself.
     */
    private boolean running;
    /**
     * Set when enqueue posts flushTask and cleared when flushTask starts, so a burst of enqueues
     * posts only one flush.
     */
    private boolean scheduled;
    private boolean dbOpened;

    private Runnable flushTask = new Runnable() {

        public void run() {
            // 清除已调度标志
            scheduled = false;

            if (!dbOpened) {
                try {
                    database = dbHelper.getWritableDatabase();
                    dbOpened = (database != null) && database.isOpen();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Without a database the tasks stay queued. scheduled was cleared above and running is
            // false, so the next enqueue posts another attempt.
            if (!dbOpened)
                return;

            List<DbTask> cacheInsertList = new ArrayList<DbTask>();

            running = true;
            DbTask dbTask;
            boolean hasTask = true;

            while (hasTask) {

                cacheInsertList.clear();
                dbTask = null;
                readLock.lock();
                // Example: queue [insert A, insert B, query Q, insert C]. Round one takes A and B
                // and stops at Q, leaving it queued. Round two removes Q and runs it alone, and
                // round three takes C. Only a leading run of inserts is batched, so inserts and
                // other tasks keep their relative order.
                if (pendingTasks.size() > 0) {
                    hasTask = true;
                    // 获取所有的InsertOrderType.ALYDBOrderTypeInsertData type 的记录，并被删除
                    do {
                        dbTask = pendingTasks.get(0);
                        if (dbTask.orderType == InsertOrderType.ALYDBOrderTypeInsertData) {
                            cacheInsertList.add(dbTask);
                            pendingTasks.remove(dbTask);
                            if (pendingTasks.size() > 0) {
                                dbTask = null;
                            } else {
                                break;
                            }

                        } else {
                            // A non-insert head is removed only when no inserts were gathered;
                            // after a batch it stays queued for the next round. dbTask still
                            // points at it, but the batch branch below takes priority.
                            if (0 == cacheInsertList.size()) {
                                pendingTasks.remove(dbTask);
                            }
                            break;
                        }

                    } while (true);
                } else {
                    // Cleared under the lock, so a task enqueued from here on posts a new flush.
                    hasTask = false;
                    running = false;
                }
                readLock.unlock();

                if (hasTask && null != database) {
                    try {
                        // 执行插入操作
                        if (cacheInsertList.size() > 0) {
                            boolean ok = false;
                            ArrayList<String> tables = null;
                            if (listeners != null)
                                tables = new ArrayList<String>();

                            // All inserts in the batch share one transaction. If any statement
                            // throws, setTransactionSuccessful is skipped and endTransaction in
                            // the catch rolls the whole batch back.
                            database.beginTransaction();
                            try {
                                for (DbTask insertTask : cacheInsertList) {
                                    if (!TextUtils.isEmpty(insertTask.sql))
                                        database.execSQL(insertTask.sql);

                                    // Each table name is added once, so three inserts into one
                                    // table notify its listener once per batch.
                                    if (listeners != null
                                            && !TextUtils.isEmpty(insertTask.table)
                                            && tables != null
                                            && !tables.contains(insertTask.table))
                                        tables.add(insertTask.table);
                                }
                                database.setTransactionSuccessful();
                                database.endTransaction();
                                ok = true;

                                // Listeners run after the commit, on the worker thread. If a
                                // listener throws, the catch sees ok already true and does not end
                                // the finished transaction again.
                                if (tables != null && tables.size() > 0) {
                                    for (String table : tables) {
                                        DbChangeListener listener = listeners
                                                .get(table);
                                        if (listener != null)
                                            listener.onTableChanged(table);
                                    }
                                }
                            } catch (Throwable e) {
                                if (!ok) {
                                    try {
                                        database.endTransaction();
                                    } catch (Throwable ef) {

                                    }
                                }
                                e.printStackTrace();
                            } finally {
                                cacheInsertList.clear();
                            }
                            // 执行其他操作
                        } else if (dbTask != null) {

                            // 查询操作
                            if (!TextUtils.isEmpty(dbTask.sql)
                                    && dbTask.orderType == InsertOrderType.ALYDBOrderTypeQueryData) {
                                // The callback receives the cursor wrapped in CursorReader and is
                                // left to close it; when there is no callback, the cursor is
                                // closed here.
                                Cursor cursor = null;
                                try {
                                    cursor = database.rawQuery(dbTask.sql,
                                            null);
                                    CursorReader cursorReader = new CursorReader();
                                    cursorReader.setCursor(cursor);
                                    if (dbTask.callback != null)
                                        dbTask.callback.onQuery(
                                                dbTask, cursorReader);
                                    else if (cursor != null)
                                        cursor.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    if (cursor != null)
                                        cursor.close();
                                }
                            } else if (dbTask.orderType == InsertOrderType.ALYDBOrderTypeExeVoidCall) {
                                if (dbTask.callback != null)
                                    dbTask.callback.onExecute(dbTask, database);
                            } else if (!TextUtils.isEmpty(dbTask.sql)
                                    && (dbTask.orderType == InsertOrderType.ALYDBOrderTypeExeSql
                                    || dbTask.orderType == InsertOrderType.ALYDBOrderTypeResetSendState || dbTask.orderType == InsertOrderType.ALYDBOrderTypeDeleteData)) {

                                // SQL errors are swallowed and reach onFinish only as ok false. A
                                // task of any other type, or one with empty SQL, is dropped
                                // without a callback.
                                Boolean ok = false;
                                try {
                                    database.execSQL(dbTask.sql);
                                    ok = true;
                                } catch (Exception e) {
                                }

                                if (dbTask.callback != null)
                                    dbTask.callback.onFinish(dbTask, ok);
                            }

                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                } else {
                    break;
                }
            }
            running = false;
        }
    };

    @Override
    public void init(Context context, String name, int version) {
        dbHelper = new DatabaseHelper(context, name, null, version);

        rwLock = new ReentrantReadWriteLock(true);
        readLock = this.rwLock.readLock();
        writeLock = this.rwLock.writeLock();
        pendingTasks = new ArrayList<DbTask>();
        // 启动工作线程
        HandlerThread thread = new HandlerThread("channelSDK");
        thread.start();
        mHandler = new Handler(thread.getLooper());
    }

    @Override
    public void enqueue(DbTask dbOrder) {

        boolean scheduel;
        writeLock.lock();
        // contains relies on equals, which DbTask does not override. So only the same object is
        // rejected, and two tasks with identical SQL are both queued.
        if (!pendingTasks.contains(dbOrder)) {
            pendingTasks.add(dbOrder);
        }
        scheduel = running;
        scheduel = scheduel || scheduled;
        writeLock.unlock();

        if (!scheduel) {
            scheduled = true;
            // The 50 ms delay lets tasks enqueued in quick succession join the same flush.
            mHandler.postDelayed(this.flushTask, 50L);
        }
    }

    @Override
    public void registerListener(String tblName, DbChangeListener listener) {
        if (tblName == null || listener == null) {
            return;
        }

        if (listeners == null)
            listeners = new ConcurrentHashMap<String, DbChangeListener>();

        // There is one listener per table, and registering again for the same table replaces the
        // earlier one.
        listeners.put(tblName, listener);

    }
}
