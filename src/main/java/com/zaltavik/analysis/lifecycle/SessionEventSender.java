/*
 * Uploads stored events one at a time from a database table. Loading runs as a task on the DB
 * executor: it appends rows of send state 1 to the in-memory events list and marks them as state
 * 2. sendTask runs on a dedicated handler thread and uploads the head of the list with
 * EventUploader. On success the row is deleted; on failure the row goes back to state 1 with its
 * fail count and failtime updated. Each outcome schedules the next send, and an empty list
 * triggers another load. The events list and the flags are shared by the handler thread, the DB
 * executor callbacks and the reporter callbacks.
 */
package com.zaltavik.analysis.lifecycle;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;

import com.zaltavik.analysis.core.SdkConstants;
import com.zaltavik.analysis.database.helper.DbChangeListener;
import com.zaltavik.analysis.database.task.DbCallback;
import com.zaltavik.analysis.database.task.DbTask;
import com.zaltavik.analysis.database.task.DbTaskFactory;
import com.zaltavik.analysis.database.task.InsertOrderType;
import com.zaltavik.analysis.database.worker.CursorReader;
import com.zaltavik.analysis.database.worker.DbExecutor;
import com.zaltavik.analysis.network.monitor.ConnectivityListener;
import com.zaltavik.analysis.network.monitor.NetworkMonitor;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.strings.StringConstants;
import com.zaltavik.analysis.thread.StatefulTask;
import com.zaltavik.analysis.utils.DeviceInfo;
import com.zaltavik.analysis.tracking.record.Record;
import com.zaltavik.analysis.tracking.record.RecordFactory;
import com.zaltavik.analysis.request.ReporterListener;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class SessionEventSender implements DbChangeListener {
    /**
     * True while connectivityListener is registered; it keeps the listener from being added twice.
     */
    private boolean waitingForNetwork;
    /**
     * True while a loaded batch is being worked through. onTableChanged reads it so that a second
     * load does not start.
     */
    private AtomicBoolean isSending = new AtomicBoolean(false);
    /**
     * In-memory queue whose head is the next event to upload; an entry leaves it only when its
     * upload finishes or its value fails to parse.
     */
    private ArrayList<PendingEvent> events = new ArrayList(24);
    private DbExecutor dbExecutor;
    /**
     * Set just before a load is enqueued and cleared inside that load, so table-change notices are
     * ignored in between.
     */
    private boolean isDbBusy;
    /**
     * Counts loadEvents calls, so the purge runs on calls 0, 5, 10 and so on.
     */
    private int cleanupCounter;
    /**
     * Resumes only if it was waiting and events remain. It unregisters itself first so that later
     * connectivity changes do not post again.
     */
    ConnectivityListener connectivityListener = new ConnectivityListener() {
        @Override
        public void onConnectivityChanged(boolean connected, boolean isWifiConnected) {
            if (connected) {
                if (waitingForNetwork) {
                    if (events.size() > 0) {
                        waitingForNetwork = false;
                        NetworkMonitor.getInstance().removeListener(this);
                        scheduleSend();
                    }
                }
            }
        }
    };
    /**
     * Handles only the head event. The next one is posted through scheduleSend from the delete,
     * mark-failed or parse-failure paths.
     */
    StatefulTask sendTask = new StatefulTask(new Runnable() {
        @Override
        public void run() {
            // With no context the network is assumed to be connected.
            boolean isnetworkConnected = true;
            if (context != null) {
                isnetworkConnected = DeviceInfo.isNetworkConnected(context);
            }
            if (isnetworkConnected) {
                if (events.size() > 0) {
                    PendingEvent event = events.get(0);
                    if (event != null) {
                        Record record = RecordFactory.create(event.msgKey);
                        // A null from fromJson means the stored value could not be used. The entry
                        // is then dropped from the list without touching its row, and the next one
                        // is scheduled.
                        boolean ready = record.fromJson(event.value) != null;
                        if (!ready) {
                            events.remove(event);
                            scheduleSend();
                        } else {
                            EventUploader reporter = new EventUploader(context);
                            reporter.setPayloadSource(record);
                            reporter.setListener(new ReporterListener() {
                                @Override
                                public void onSuccess(String response, int code) {
                                    // The entry is removed from memory first; deleteEvent then
                                    // removes the row and schedules the next send once the delete
                                    // has run.
                                    events.remove(event);
                                    deleteEvent(event.id);
                                }

                                @Override
                                public void onFailure(String response, int code) {
                                    // The row returns to state 1 with its failure count raised, so
                                    // a later load can pick it up again after the delay.
                                    events.remove(event);
                                    markFailed(event.id);
                                }
                            });
                            reporter.start();
                        }
                    }
                } else {
                    finishSending();
                }
            } else {
                // Wait for connectivity before retrying
                if (!waitingForNetwork) {
                    // The head event stays in the list, and sendTask is posted again only by this
                    // listener once a connection appears.
                    NetworkMonitor.getInstance().addListener(connectivityListener);
                    waitingForNetwork = true;
                }
            }
        }
    });
    private Context context;
    private final Handler handler;

    public SessionEventSender(Context context) {
        this.context = context;
        // A dedicated looper thread, so each sendTask run executes serially off the caller's
        // thread.
        HandlerThread handlerThread = new HandlerThread("alyhance_sessionevent_observer");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * Appends up to MAX_BATCH_SIZE rows of the given state to events, highest level first and then
     * oldest date. Rows that failed within the last 60 seconds are skipped. Unless the state
     * loaded is 2, the loaded rows are marked as state 2. Returns the cursor's row count.
     */
    private int loadEvents(SQLiteDatabase db, int sendState) {
        // Every fifth call, purge events that failed more than five times
        if (cleanupCounter % 5 == 0) {
            db.execSQL("DELETE from " + StringConstants.TABLE_NAME + " WHERE extra_int > 5");
        }
        cleanupCounter++;
        int count = 0;
        int offset = 0;
        int limit = SdkConstants.MAX_BATCH_SIZE;
        String whereExp = " WHERE sendState='" + sendState + "'";
        // A failtime of 0 means no pending failure; otherwise the row waits out 60 seconds.
        // Example: failtime 1000 and now 50000 give 49000, which is not over 60000, so the row is
        // skipped.
        String queryExp = " AND (failtime=0 OR "
                + System.currentTimeMillis() + "-failtime>60*1000)";
        String sortExp = " ORDER  BY level DESC, date ASC";
        // The offset is always 0. Loaded rows leave state 1, so the next query at offset 0 returns
        // different rows.
        String pagingExp = " LIMIT " + limit + "  OFFSET " + offset + " ";
        String condition = whereExp + queryExp + sortExp + pagingExp;
        String selectionExp = "SELECT ID,value,key,failtime";
        if (ALYSDKConstant.EXTRA_INT_ENABLED) {
            selectionExp += ",extra_int";
        }

        String query = selectionExp + " FROM " + StringConstants.TABLE_NAME + condition;
        CursorReader cursorReader = new CursorReader();
        cursorReader.setCursor(db.rawQuery(query, null));
        if (cursorReader.hasNext()) {
            cursorReader.moveToFirst();
            count = cursorReader.getCount();
            StringBuilder builder = new StringBuilder();
            builder.append(" ( ");
            while (cursorReader.hasNext()) {
                PendingEvent eventRecord = new PendingEvent();
                eventRecord.id = cursorReader.getIntByName(StringConstants.ID_COLUMN);
                eventRecord.msgKey = cursorReader.getStringByName(StringConstants.MSG_KEY_COLUMN);
                eventRecord.value = cursorReader.getStringByName(StringConstants.VALUE_COLUMN);
                events.add(eventRecord);
                cursorReader.moveToNext();
                // IDs are collected only when the rows will be re-marked.
                if (sendState != 2) {
                    builder.append(eventRecord.id).append(",");
                }
            }
            // Mark the loaded rows as being sent (state 2)
            if (sendState != 2) {
                if (count > 0 && events.size() > 0) {
                    // Drops the trailing comma. For example, IDs 3 and 7 build " ( 3,7, " and
                    // become " ( 3,7 ) ".
                    builder.deleteCharAt(builder.length() - 1).append(" ) ");
                    String updateTxt = StringConstants.SQL_UPDATE + StringConstants.TABLE_NAME
                            + " set sendState='2' WHERE ID IN " + builder.toString();
                    db.execSQL(updateTxt);
                }
            }
        }
        cursorReader.closeCursor();
        return count;
    }

    /**
     * The delete runs on the DB executor. The finally block schedules the next send even if the
     * delete throws.
     */
    private void deleteEvent(final int eventId) {
        executeDbOperation(new DbCallback() {
            @Override
            public void onExecute(DbTask task, SQLiteDatabase db) {
                try {
                    String condition = " WHERE ID=" + eventId + " ";
                    String deleteExp = StringConstants.SQL_DELETE_FROM + StringConstants.TABLE_NAME + condition;
                    db.execSQL(deleteExp);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    scheduleSend();
                }
            }

            @Override
            public void onQuery(DbTask task, CursorReader reader) {

            }

            @Override
            public void onFinish(DbTask task, boolean success) {

            }
        }, null);
    }

    /**
     * Only rows waiting in state 1 are loaded.
     */
    private void loadUnsentEvents(SQLiteDatabase db) {
        loadEvents(db, 1);
    }

    /**
     * Without an executor from setDbExecutor, the operation is silently skipped.
     */
    private void executeDbOperation(final DbCallback callback, Object params) {
        if (dbExecutor != null) {
            dbExecutor.enqueue(DbTaskFactory.newVoidCallOrder(callback, params));
        }
    }

    /**
     * Posts sendTask while events remain; otherwise finishSending loads another batch. The chain
     * therefore stops only when a load finds nothing.
     */
    private void scheduleSend() {
        if (events.size() > 0) {
            handler.post(sendTask);
        } else {
            finishSending();
        }
    }

    /**
     * Clears the sending flag before the next load, so the load itself decides whether sending
     * continues.
     */
    private void finishSending() {
        isSending.set(false);
        dispatchLoadUnsent();
    }

    /**
     * isDbBusy is set before enqueuing, so a table-change notice arriving meanwhile does not queue
     * a duplicate load.
     */
    private void dispatchLoadUnsent() {
        isDbBusy = true;
        executeDbOperation(new DbCallback() {
            @Override
            public void onExecute(DbTask task, SQLiteDatabase db) {
                try {
                    loadUnsentEvents(db);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                isDbBusy = false;
                // Becomes true only if the load produced events. An empty load leaves the sender
                // idle until onTableChanged or startSending.
                isSending.set(events.size() > 0);
                if (events.size() > 0) {
                    scheduleSend();
                }
            }

            @Override
            public void onQuery(DbTask task, CursorReader reader) {

            }

            @Override
            public void onFinish(DbTask task, boolean success) {

            }
        }, null);
    }

    /**
     * A null task or a missing executor is skipped without error.
     */
    private void submitTask(DbTask task) {
        if (task != null) {
            if (dbExecutor != null) {
                dbExecutor.enqueue(task);
            }
        }
    }

    /**
     * extra_int counts failures. Setting failtime to now makes loadEvents skip the row for 60
     * seconds, and the periodic purge deletes it once the count exceeds 5.
     */
    private void markFailed(final int eventId) {
        executeDbOperation(new DbCallback() {
            @Override
            public void onExecute(DbTask task, SQLiteDatabase db) {
                try {
                    String condition = " WHERE ID=" + eventId + " ";
                    long failed = System.currentTimeMillis();
                    String updateExp = StringConstants.SQL_UPDATE + StringConstants.TABLE_NAME
                            + " set extra_int = extra_int + 1,";
                    updateExp += " sendState='1',";
                    updateExp += "failtime= "
                            + failed + condition;
                    db.execSQL(updateExp);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    scheduleSend();
                }
            }

            @Override
            public void onQuery(DbTask task, CursorReader reader) {

            }

            @Override
            public void onFinish(DbTask task, boolean success) {

            }
        }, null);
    }

    /**
     * Rows left in flight by an earlier run go back to unsent, then the first load runs.
     */
    public void startSending() {
        resetSendState();
        dispatchLoadUnsent();
    }

    public void setDbExecutor(DbExecutor executor) {
        dbExecutor = executor;
    }

    @Override
    public void onTableChanged(String eventName) {
        if (!isDbBusy && !isSending.get()) {
            dispatchLoadUnsent();
        }
    }

    public void resetSendState() {
        // Every row not already in state 1 with failtime 0 is put there, which also clears the
        // 60-second failure delay. extra_int is left unchanged.
        String updateExp = StringConstants.SQL_UPDATE + StringConstants.TABLE_NAME
                + " set sendState='1',failtime=0 WHERE sendState!='1' OR failtime!=0";
        submitTask(DbTaskFactory.newExecOrder(updateExp, InsertOrderType.ALYDBOrderTypeResetSendState));
    }
}
