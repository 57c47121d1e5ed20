/*
 * Receives event records and stores them through a database executor, and sets up the database,
 * session sender, network monitor, referrer reporting and activity tracking on a dedicated handler
 * thread. The constructor starts that thread and posts the setup as one task, so setup runs after
 * construction returns and in a fixed order. Records are enqueued as database tasks while the
 * executor is set, and otherwise wait in a bounded buffer that flushPending replays. Activity
 * start and stop notices are forwarded by hand only when lifecycle callbacks could not be
 * registered.
 */
package com.zaltavik.analysis.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.zaltavik.analysis.lifecycle.ActivityTracker;
import com.zaltavik.analysis.lifecycle.RecordListener;
import com.zaltavik.analysis.lifecycle.SessionEventSender;
import com.zaltavik.analysis.referrer.ReferrerTracker;
import com.zaltavik.analysis.database.worker.DbExecutor;
import com.zaltavik.analysis.database.worker.DbWorker;
import com.zaltavik.analysis.event.EventFormatter;
import com.zaltavik.analysis.event.EventRecord;
import com.zaltavik.analysis.network.monitor.NetworkMonitor;
import com.zaltavik.analysis.strings.StringConstants;
import com.zaltavik.analysis.thread.StatefulTask;
import com.zaltavik.analysis.utils.DeviceInfo;
import com.zaltavik.analysis.utils.prefs.AppUtils;

import java.util.Vector;

final class HanceController implements RecordListener {

    /**
     * Once the buffer holds more than 256 records, onRecord drops the three oldest before adding.
     * For example, 257 records become 254, then 255 after the add.
     */
    private static final int MAX_PENDING_RECORDS = 256;
    /**
     * Set once callbacks are registered with the Application, which stops both re-registration and
     * manual forwarding.
     */
    private boolean lifecycleRegistered;
    private ActivityTracker tracker;
    private Context context;
    private final Handler handler;
    private DbExecutor dbExecutor = new DbWorker();
    private Vector<EventRecord> pendingRecords = new Vector<EventRecord>(10);

    HanceController(Context context) {
        this.context = context;
        //创建一个消息队列，持比传递消息，处理消息
        HandlerThread thread = new HandlerThread("alyhance_controller");
        thread.start();
        handler = new Handler(thread.getLooper());
        if (!AppUtils.isInitialized()) {
            AppUtils.init(this.context);
        }
        // Setup runs on the handler thread rather than the caller's, while AppUtils above is
        // initialized on the caller's thread.
        StatefulTask statefulTask = new StatefulTask();
        statefulTask.setTask(new Runnable() {
            @Override
            public void run() {
                initInBackground();
            }
        });
        //将段落添加队列
        handler.post(statefulTask);
    }

    private void initInBackground() {
        //数据库初始化
        dbExecutor.init(context,
                StringConstants.DB_PREFIX + DeviceInfo.getPackageName(context) + ".db",
                4);
        //session事件发送者
        SessionEventSender sender = new SessionEventSender(context.getApplicationContext());
        // The sender receives the already initialized executor and starts before it is registered
        // as a listener under the session key.
        sender.setDbExecutor(dbExecutor);
        sender.startSending();
        dbExecutor.registerListener(StringConstants.SESSION_SENDER_KEY, sender);
        //网络监听器
        if (!NetworkMonitor.getInstance().isRegistered()) {
            NetworkMonitor.getInstance().register(context.getApplicationContext());
        }
        // Flushing comes after database init so that buffered records reach a ready executor.
        flushPending();
        trackReferrer();
        registerActivityTracker();
    }

    /**
     * 清空消息队列
     */
    private void flushPending() {
        if (pendingRecords.size() > 0) {
            try {
                // The shared buffer is cleared before replay, so records buffered during replay
                // are kept for later. Any exception ends the replay silently.
                Vector<EventRecord> records = new Vector<EventRecord>(pendingRecords);
                pendingRecords.clear();
                // The count is fixed from the copy, and removing index 0 each time replays records
                // in arrival order.
                for (int i = records.size(); i > 0; i--) {
                    onRecord(records.remove(0));
                }
            } catch (Exception e) {
            }
        }
    }

    private void registerActivityTracker() {
        if(lifecycleRegistered){
            return;
        }
        // Until this runs on the handler thread, tracker is null and activityStarted and
        // activityStopped do nothing.
        tracker = new ActivityTracker(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // An Activity context registers through its Application and tags the tracker with the
            // Activity's simple class name, and context then becomes the application context for
            // all later use.
            if (context instanceof Activity) {
                ((Activity) context).getApplication().registerActivityLifecycleCallbacks(tracker);
                lifecycleRegistered = true;
                tracker.setTag(((Activity) context).getClass().getSimpleName());
                context = context.getApplicationContext();
            } else if (context instanceof Application) {
                ((Application) context).registerActivityLifecycleCallbacks(tracker);
                lifecycleRegistered = true;

            }
            // On API 14 and above, the handler thread pauses 100 ms whether or not registration
            // succeeded.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // With callbacks active, the Application drives the tracker, so the field is cleared and
        // manual forwarding stays off.
        if(lifecycleRegistered){
            tracker = null;
        }

    }

    private void trackReferrer() {
        if (ReferrerTracker.isReferrerReported()) {
            return;
        }
        if (!AppUtils.contains(StringConstants.REFERRER_KEY)) {

            // Without a stored referrer, fetching needs a gaid. If it is not there yet, this thread
            // waits 300 ms once and asks again. Without it, and with a stored referrer, reporting
            // resumes instead.
            String gaid = DeviceInfo.getGaid(context);
            if (gaid == null) {
                //wait gaid ready
                try {
                    Thread.sleep(300);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                gaid = DeviceInfo.getGaid(context);

            }
            if(!TextUtils.isEmpty(gaid)){
                ReferrerTracker.startFetch(context);
                return;
            }
        }
        // Reached when a referrer is already stored, or when gaid is still null or empty after the
        // retry.
        ReferrerTracker.resumeReporting(context);

    }

    @Override
    public void onRecord(EventRecord record) {
        if(record!=null&&dbExecutor!=null){
            dbExecutor.enqueue(EventFormatter.toDbTask(record));
        }else if(record!=null){
            if(pendingRecords.size()>MAX_PENDING_RECORDS){
                for(int index=1;index<4;index++){
                    pendingRecords.remove(0);
                }
            }
            pendingRecords.add(record);

        }
    }

    protected void activityStarted() {
        if(!lifecycleRegistered){
            if(tracker!=null){
                tracker.onActivityStarted(null);
            }
        }
    }

    protected void activityStopped() {
        if(!lifecycleRegistered){
            if(tracker != null){
                tracker.onActivityStopped(null);
            }
        }
    }

}
