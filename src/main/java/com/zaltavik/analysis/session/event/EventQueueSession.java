/*
 * Turns repeated addEvent calls into batched reads of a SQLite event table. Each call queues a
 * timestamped record and, if no flush is running or scheduled, posts flushRunnable to the handler
 * 10 ms later. The flush waits for a user id, then asks dbSession to run queryEventsInDb once for
 * each record not stamped within 20 ms before the previous query. That query trims the table,
 * marks up to 200 rows with sendState '2' and submits them to batchQueue. Chunk outcomes come back
 * through onChunkResult, which deletes or holds back rows and may call addEvent again.
 */
package com.zaltavik.analysis.session.event;

import android.database.sqlite.SQLiteDatabase;

import com.zaltavik.analysis.session.DbSession;
import com.zaltavik.analysis.session.EventSender;
import com.zaltavik.analysis.session.AbstractDbSession;
import com.zaltavik.analysis.batch.queue.BatchChunk;
import com.zaltavik.analysis.batch.queue.BatchQueue;
import com.zaltavik.analysis.batch.queue.EventSessionApi;
import com.zaltavik.analysis.database.task.DbCallback;
import com.zaltavik.analysis.database.task.DbTask;
import com.zaltavik.analysis.database.worker.CursorReader;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.strings.StringConstants;
import com.zaltavik.analysis.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventQueueSession extends AbstractDbSession<EventRecord> implements EventSessionApi, EventSender
{
    /**
     * Null until setDbSession is called; while it is null, a flush only logs and chunk results
     * return without touching the database.
     */
    private DbSession dbSession;

    /**
     * Runs on the handler thread and drains queue one record at a time; each record that passes
     * the skip check queues one query task.
     */
    private Runnable flushRunnable = new Runnable() {
        @Override
        public void run() {
            // Clearing scheduled and setting running under one lock means an addEvent during the
            // drain only enqueues its record and does not post a second flush.
            lockRead();
            scheduled = false;
            running = true;
            unlockRead();

            boolean doLoop = true;
            // No rows are queried until a user id is available. hasUserId is asked once; after a
            // failure, waitingUserId suppresses further checks until onUserIdReady clears it and
            // restarts the flush.
            if (dbSession != null && !userIdReady) {
                if (!waitingUserId) {
                    userIdReady = dbSession.hasUserId();
                }

                if (!userIdReady) {
                    waitingUserId = true;
                    doLoop = false;
                    if (ALYSDKConstant.sDebugLog) {
                        LogUtil.logInfo("tryExeQueryRequest, userid，未获取");
                    }
                }
            }

            while (doLoop) {
                EventRecord event = null;
                lockRead();
                if (queue.size() > 0) {
                    event = queue.remove(0);
                }else{
                    // Cleared under the lock, so an addEvent from here on posts a new flush.
                    doLoop = false;
                    running = false;
                }
                unlockRead();

                if (event != null) {
                    // Records stamped within 20 ms before the last query are dropped, so a burst
                    // collapses into one query, which was issued after their rows were stored.
                    // E.g. last query at 1015 and record at 1000: skipped; a record at 1015 or
                    // later may belong to a row that query missed, so it gets its own query.
                    if (lastSendTime > 0 && event.timestamp > 0 && event.timestamp < lastSendTime
                            && lastSendTime - event.timestamp < 20) {
                        continue;
                    }

                    if (dbSession != null) {
                        // Recorded when the query is queued, not when it runs, and later records
                        // are compared against this time.
                        lastSendTime = System.currentTimeMillis();

                        DbCallback queryCallback = new DbCallback() {
                            @Override
                            public void onExecute(DbTask task, SQLiteDatabase db) {
                                try {
                                    queryEventsInDb(db);
                                }catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onQuery(DbTask task, CursorReader cursor) {
                            }

                            @Override
                            public void onFinish(DbTask task, boolean success) {
                            }
                        };

                        dbSession.execute(queryCallback, null);

                    }else {
                        if (ALYSDKConstant.sDebugLog) {
                            LogUtil.logInfo("tryExeQueryRequest, 未设置_dbSessionCallback，无法查询发送数据");
                        }
                    }
                }
            }

            // Also reached when the user id is missing; without this, running would stay true and
            // no later addEvent would post a flush.
            lockRead();
            running = false;
            unlockRead();
        }
    };

    /**
     * Runs inside a database task. Counts rows whose failtime is more than 20 000 ms before now,
     * trims the table, selects up to 200 of those rows, marks and submits them, and requests
     * another pass while rows remain and the batch queue has room.
     */
    void queryEventsInDb(SQLiteDatabase db) {
        if (db == null) {
            return;
        }

        // queryCount starts at 0, so the first call does both: the cap check runs on calls 0, 10,
        // 20 and the extra_int cleanup runs on calls 0, 5, 10.
        boolean applyRowCap = queryCount % 10== 0;
        if (queryCount % 5 == 0) {
            db.execSQL(StringConstants.DELETE_FROM + StringConstants.TABLE_NAME + " WHERE extra_int > 16");
        }

        long now = System.currentTimeMillis();
        int count = 0;
        String where =  StringConstants.WHERE_PREFIX + now + "-failtime>20*1000)";
        String sql =  StringConstants.COUNT_SELECT + StringConstants.TABLE_NAME + where;
        CursorReader cursor = new CursorReader();
        cursor.setCursor(db.rawQuery(sql, null));
        if (cursor.hasNext()) {
            cursor.moveToFirst();
            count = cursor.getIntAtOr(0, 0);
        }
        cursor.closeCursor();
        // Advanced before the later statements, so an exception below still moves the cleanup and
        // cap cycle forward.
        queryCount++;

        // E.g. a count of 6250 on a cap call gives LIMIT 250, which leaves 6000 eligible rows.
        if (applyRowCap && count > 6000) {
            // drop the surplus rows with the lowest level and oldest date
            String limitWhere = where + " ORDER  BY level ASC, date ASC LIMIT " + (count - 6000) + " OFFSET 0 ";
            String subSQL = "SELECT id FROM " + StringConstants.TABLE_NAME + limitWhere;
            db.execSQL(StringConstants.DELETE_FROM + StringConstants.TABLE_NAME + " WHERE ID in (" + subSQL + ")");
            // The recount has no where clause, so count now also includes rows still inside their
            // 20 s failure hold.
            sql =  StringConstants.COUNT_SELECT + StringConstants.TABLE_NAME;
            cursor = new CursorReader();
            cursor.setCursor(db.rawQuery(sql, null));
            if (cursor.hasNext()) {
                cursor.moveToFirst();
                count = cursor.getIntAtOr(0, 0);
                cursor.closeCursor();
            }
        }

        if (count > 0) {
            where += StringConstants.ORDER_LIMIT_PREFIX + "200  OFFSET 0 ";
            sql = "SELECT ID,key,value FROM " + StringConstants.TABLE_NAME + where;
            cursor = new CursorReader();
            cursor.setCursor(db.rawQuery(sql, null));
            if (cursor.hasNext()) {
                cursor.moveToFirst();

                List<Map<String,Object>> rows = new ArrayList<Map<String,Object>>();
                cursor.moveToFirst();

                StringBuilder sb = new StringBuilder();
                sb.append(" ( ");

                while (cursor.hasNext()) {
                    Map<String,Object> bundle = new HashMap<String,Object>();
                    int rid = cursor.getIntByName(StringConstants.COLUMN_ID);
                    String key = cursor.getStringByName(StringConstants.COLUMN_KEY);
                    String value = cursor.getStringByName(StringConstants.COLUMN_VALUE);

                    bundle.put(StringConstants.COLUMN_ID, rid);
                    bundle.put(StringConstants.COLUMN_KEY, key);
                    bundle.put(StringConstants.COLUMN_VALUE, value);

                    rows.add(bundle);
                    sb.append(cursor.getIntByName(StringConstants.COLUMN_ID));sb.append(",");

                    cursor.moveToNext();
                }

                cursor.closeCursor();
                if (rows.size() > 0) {
                    // Removes the trailing comma, so ' ( 4,7,' becomes ' ( 4,7 ) ' once closed
                    // below.
                    sb.deleteCharAt(sb.length() - 1);

                    sb.append(" ) ");

                    // The rows are marked before submitRows, so the state change is stored before
                    // the batch queue receives them.
                    sql = "UPDATE " + StringConstants.TABLE_NAME + " set sendState='2' WHERE ID IN " + sb.toString();
                    db.execSQL(sql);
                    // count becomes the number of rows left; e.g. 450 counted and 200 read leaves
                    // 250, so another pass is requested.
                    count -= rows.size();

                    batchQueue.submitRows(rows);
                }else {
                    if (ALYSDKConstant.sDebugLog) {
                        LogUtil.logInfo("doQueryEventInDBGcd, 当前表中没有符合条件的数据: ");
                    }
                }

                if (count > 0) {
                    // Lets onChunkResult resume polling once the batch queue is no longer
                    // backlogged.
                    pendingSend = true;
                    if (!batchQueue.isBacklogged()) {
                        boolean isNetworkConnected = dbSession.isSendAllowed();

                        if (isNetworkConnected) {
                            // Goes back through addEvent 10 ms later instead of querying here, so
                            // the normal flush path and the pending-count limit still apply.
                            mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() { addEvent(); } }, 10);

                        }else {
                            if (ALYSDKConstant.sDebugLog) {
                                LogUtil.logInfo("网络未连接，放弃本次数据库轮循");
                            }
                        }
                    }
                }else {
                    // With nothing left, chunk results restart polling only when the batch queue
                    // is empty.
                    pendingSend = false;
                }
            }
        }
    }

    /**
     * Called back for a finished chunk. delete true removes rows with the ids in task.data; false
     * rebuilds the ids and stamps failtime, holding them back for 20 s.
     */
    @Override
    public void onChunkResult(final BatchChunk chunk, final boolean delete) {
        if (dbSession == null) {
            return;
        }

        dbSession.execute(new DbCallback() {
            @Override
            public void onExecute(DbTask task, SQLiteDatabase db) {
                do {
                    // task.data is the chunk.getIds() value passed to execute; if null, no rows
                    // change but the resume check below still runs.
                    if (chunk == null || task.data == null) {
                        break;
                    }
                    String idsStr = (String) task.data;
                    if (!delete) {
                        // On failure the ids come from buildIdList, so task.data only acts as the
                        // non-null gate.
                        idsStr = chunk.buildIdList();
                    }
                    // E.g. '3,5,' becomes '3,5', which keeps the IN list valid SQL.
                    if (idsStr.endsWith(",")) {
                        idsStr = idsStr.substring(0, idsStr.length() - 1);
                    }

                    String where = " WHERE ID IN (" + idsStr + ")";

                    if (!delete) {
                        updateFailTime(db, where);
                    } else {
                        deleteRows(db, where);
                    }
                } while (false);

                // Polling resumes when the last query left rows and the queue has room, or
                // whenever the batch queue has fully drained.
                if ((pendingSend && !batchQueue.isBacklogged()) || batchQueue.pendingCount() == 0) {
                    addEvent();
                }
            }

            @Override
            public void onQuery(DbTask task, CursorReader cursor) {
            }

            @Override
            public void onFinish(DbTask task, boolean success) {
            }
        }, chunk.getIds());
    }

    /**
     * True when the last query left eligible rows unread.
     */
    private boolean pendingSend;
    /**
     * Time the flush last queued a query; it stays 0 until then, which turns off the 20 ms skip.
     */
    private long lastSendTime;
    private int queryCount;
    private BatchQueue batchQueue = new BatchQueue();

    private boolean waitingUserId;
    /**
     * Never reset once true, so hasUserId stops being asked after its first success.
     */
    private boolean userIdReady;

    private void updateFailTime(SQLiteDatabase db, String where) {
        do {
            if (where == null || where.length() < 3) {
                break;
            }
            long now = System.currentTimeMillis();
            // Setting failtime to now keeps these rows out of queries for the next 20 s, after
            // which the failtime test lets them back in.
            db.execSQL("UPDATE  " + StringConstants.TABLE_NAME + StringConstants.FAIL_TIME_SET + now + where);
        }while (false);
    }

    private void deleteRows(SQLiteDatabase db, String where) {
        db.execSQL(StringConstants.DELETE_FROM + StringConstants.TABLE_NAME + where);
    }

    public EventQueueSession() {
        batchQueue.setUploader(this);
    }

    @Override
    public void setDbSession(DbSession session) {
        dbSession = session;
    }

    @Override
    public void addEvent() {
        // With more than 16 pending in the batch queue, nothing is queued or posted; onChunkResult
        // may call addEvent again later.
        if (batchQueue != null && batchQueue.pendingCount() > 16) {
            return;
        }

        lockWrite();

        EventRecord record = EventRecord.createNow();

        // Both flags are read under the same lock as the add, so the decision to post matches the
        // state the record was queued into.
        boolean isRunning = running;
        queue.add(record);

        boolean isScheduled = scheduled;
        unlockWrite();

        // If a flush is running, its loop will reach this record, because it clears running only
        // under the lock after it finds the queue empty.
        if ((!isRunning && !isScheduled)) {
            scheduled = true;
            mHandler.postDelayed(flushRunnable, 10);
        }
    }

    @Override
    public boolean isReady() {
        return dbSession.isSendAllowed();
    }

    @Override
    public void onUserIdReady() {
        // Acts only after a flush stopped for a missing user id; clearing waitingUserId makes the
        // next flush ask hasUserId again.
        if (waitingUserId) {
            waitingUserId = false;
            addEvent();
        }
    }
}
