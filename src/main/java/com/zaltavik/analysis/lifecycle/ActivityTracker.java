/*
 * Turns Android activity lifecycle callbacks into session analytics records and passes them,
 * formatted, to a RecordListener. Activity start and stop callbacks keep a count of visible
 * activities. The first start calls beginSession, which may emit a session record and starts a
 * heartbeat that sends an EventRecord every 120000 ms on a private HandlerThread. The last stop
 * calls endSession, which emits an end event and stops the heartbeat. Times, the session id,
 * per-day counters and throttle timestamps live in AppUtils preferences so they carry across
 * process restarts, and the synchronized callbacks and both handler tasks share the tracker's
 * monitor.
 */
package com.zaltavik.analysis.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.format.DateUtils;

import com.zaltavik.analysis.core.SdkConstants;
import com.zaltavik.analysis.tracking.record.BaseRecord;
import com.zaltavik.analysis.tracking.record.EventRecord;
import com.zaltavik.analysis.tracking.record.SessionRecord;
import com.zaltavik.analysis.event.EventFormatter;
import com.zaltavik.analysis.strings.StringConstants;
import com.zaltavik.analysis.thread.StatefulTask;
import com.zaltavik.analysis.utils.DeviceInfo;
import com.zaltavik.analysis.utils.prefs.AppUtils;

import java.util.Calendar;
import java.util.Date;

public class ActivityTracker implements Application.ActivityLifecycleCallbacks{

    /**
     * Set true by beginSession and never cleared in this class, so the pause fallback and
     * startTask can start a session at most once per instance.
     */
    private boolean started;
    /**
     * Number of activities started and not yet stopped; onActivityStopped clamps it at 0.
     */
    private int count;
    private String tag;

    private boolean activityStarted;
    private RecordListener listener;

    /**
     * Start of the interval not yet added to the time totals; 0 means no interval is open, and
     * accumulateTimes then adds nothing.
     */
    private long lastTickTime;

    /**
     * Persisted running totals in ms: foregroundTime is zeroed whenever fillCommon opens a new
     * session, activeTime only when that new session also falls on a new calendar day.
     */
    private long activeTime;
    private long foregroundTime;

    /**
     * True while no heartbeat is scheduled; startHeartbeat posts only on a true-to-false change,
     * so repeated begins never queue two heartbeat chains.
     */
    private boolean tickerStopped = true;
    /**
     * Pairs each emitted session record with exactly one end-session event; if the throttle
     * suppressed the session record, endSession sends no end event.
     */
    private boolean sessionRecordSent;
    private boolean startupRecorded;

    /**
     * Per-day counters restored from preferences and reset to 0 on the first record of a new day.
     */
    private int startupSessionCount;
    private int backgroundSessionCount;

    //处理定时任务
    private Handler handler;

    /**
     * Runs on the handler thread under the tracker's monitor, the same lock the lifecycle
     * callbacks hold, so it never sees a half-updated count or flag. It skips the heartbeat while
     * in the background but still reposts itself until stopHeartbeat sets tickerStopped.
     */
    StatefulTask heartbeatTask = new StatefulTask(new Runnable() {
        @Override
        public void run() {
            synchronized (ActivityTracker.this) {
                if(!isInForeground()){
                    //App在后台，不统计
                } else {
                    sendHeartbeat();
                }
                if(handler!=null && !tickerStopped){
                    handler.postDelayed(heartbeatTask,120000L);
                }
            }
        }
    });

    /**
     * Fallback posted 2.5 s after construction: if no activity has started by then, the session
     * begins anyway. start() raises count to 1 for an activity that started before the tracker was
     * registered, which HanceController does on its own thread; its stop ends the session.
     */
    StatefulTask startTask = new StatefulTask(new Runnable() {
        @Override
        public void run() {
            synchronized (ActivityTracker.this) {
                if(!started){
                    if(count==0){
                        start();
                    }
                }
            }
        }
    });

    public ActivityTracker(RecordListener listener){
        // The handler must exist before startTask is posted below; loading times and counts before
        // sendStartupRecord lets the startup count continue from the stored value.
        startHandlerThread();
        loadTimes();
        loadSessionCounts();
        setListener(listener);
        handler.postDelayed(startTask,2500L);
        sendStartupRecord();
    }

    /**
     * Assigns the session id, folds the elapsed interval into both totals and persists them, then
     * copies the totals onto the record; callers still have to call notifyListener.
     */
    private void sendEvent(EventRecord eventRecord){
        fillCommon(eventRecord);
        accumulateTimes();
        saveTimes();
        eventRecord.setActiveTime(activeTime);
        eventRecord.setForegroundTime(foregroundTime);
    }

    /**
     * Resolves the session id every record carries. If the last record is older than
     * SESSION_TIMEOUT_MS, a fresh id is generated and stored; the gap is added to activeTime
     * before foregroundTime is zeroed, so the active total keeps it and the foreground total does
     * not. Every call stamps KEY_LAST_RECORD_TIME, so each record extends the current session.
     */
    private void fillCommon(BaseRecord record){
        String sessionId;
        if(isSessionExpired()){
            if(isNewDayForSession()){
                resetActiveTime();
            }
            accumulateTimes();
            resetForegroundTime();
            saveTimes();
            sessionId = DeviceInfo.generateUuidMd5();
            AppUtils.putString(StringConstants.KEY_SAVED_SESSION_ID,sessionId);
        } else{
            sessionId = AppUtils.getString(StringConstants.KEY_SAVED_SESSION_ID);
        }
        record.setSessionId(sessionId);
        AppUtils.putLong(StringConstants.KEY_LAST_RECORD_TIME,System.currentTimeMillis());
    }

    /**
     * Compares a year*1000+dayOfYear value with the one stored under keyNewDay, e.g. day 45 of
     * year Y gives Y*1000+45; days never exceed 366, so values from different years cannot
     * collide. The first call only stores the value and returns false, and a later call on a
     * different day stores the new value and returns true.
     */
    private boolean isNewDay(String keyNewDay){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        int year = calendar.get(Calendar.YEAR);
        int day = calendar.get(Calendar.DAY_OF_YEAR);
        int today = year*1000+day;
        int storedDay = AppUtils.getInt(keyNewDay);
        if(storedDay>0 && storedDay!=today){
            AppUtils.putInt(keyNewDay,today);
            return true;
        } else{
            if(storedDay==0){
                AppUtils.putInt(keyNewDay,today);
            }
            return false;
        }
    }

    /**
     * Increments count after beginning, so the activity whose stop arrives later brings count back
     * to 0 and triggers endSession.
     */
    private void start(){
        if(!started){
            beginSession();
            count++;
        }
    }

    /**
     * Both keys get the current time at each heartbeat and session end, so the durations later
     * reported measure the time since the app was last seen running.
     */
    private void saveSessionTimes(){
        AppUtils.putLong(StringConstants.KEY_BACKGROUND_TIME, System.currentTimeMillis());
        AppUtils.putLong(StringConstants.KEY_STARTUP_TIME, System.currentTimeMillis());
    }

    private boolean isNewDayForSession(){
        return isNewDay(StringConstants.KEY_NEW_DAY_SESSION);
    }

    private boolean isNewDayForStartup(){
        return isNewDay(StringConstants.KEY_NEW_DAY_STARTUP);
    }

    private boolean isNewDayForBackground(){
        return isNewDay(StringConstants.KEY_NEW_DAY_BACKGROUND);
    }

    private void saveBackgroundState(){
        AppUtils.putInt(StringConstants.KEY_BACKGROUND_COUNT,backgroundSessionCount);
        AppUtils.putLong(StringConstants.KEY_BACKGROUND_TIME,System.currentTimeMillis());
    }

    private void saveStartupState(){
        AppUtils.putInt(StringConstants.KEY_STARTUP_COUNT,startupSessionCount);
        AppUtils.putLong(StringConstants.KEY_STARTUP_TIME,System.currentTimeMillis());
    }

    /**
     * Time since the stored startup stamp; a stored value at or below the threshold, including 0
     * for a first launch, yields 0 instead of a huge value.
     */
    private long getStartupDuration(){
        long startupTime = AppUtils.getLong(StringConstants.KEY_STARTUP_TIME);
        if(startupTime>360000000l){
            return System.currentTimeMillis() - startupTime;
        }
        return 0l;
    }

    private long getBackgroundDuration(){
        long backgroundTime = AppUtils.getLong(StringConstants.KEY_BACKGROUND_TIME);
        if(backgroundTime>360000000l){
            return System.currentTimeMillis() - backgroundTime;
        }
        return 0l;
    }

    /**
     * Emits at most one startup record per tracker instance. fillCommon runs first so the record
     * gets a session id and refreshes the last-record time; the day check then resets the counter
     * before it is incremented, e.g. stored 7 on a new day becomes 1.
     */
    private void sendStartupRecord(){
        if(startupRecorded){
            return;
        }
        SessionRecord sessionRecord = new SessionRecord();
        sessionRecord.setChannel(StringConstants.STARTUP_TYPE);
        sessionRecord.setTimestamp(System.currentTimeMillis());
        fillCommon(sessionRecord);
        if(isNewDayForStartup()){
            startupSessionCount = 0;
        }
        sessionRecord.setSessionCount(++startupSessionCount);
        sessionRecord.setDuration(getStartupDuration());
        saveStartupState();

        notifyListener(sessionRecord);
        startupRecorded =true;
    }

    /**
     * lastTickTime is set before anything else so time accumulation starts from the session begin.
     * The throttle is consulted only when no session record is pending, and it records its own
     * timestamp when it passes, so two begins within 10000 ms emit one session record. The
     * heartbeat starts even if no record is sent.
     */
    private void beginSession(){
        started=true;
        lastTickTime=System.currentTimeMillis();
        if(sessionRecordSent || !passesSessionThrottle()){
        } else{
            sessionRecordSent = true;
            SessionRecord sessionRecord = new SessionRecord();
            sessionRecord.setChannel(StringConstants.SESSION_TYPE);
            sessionRecord.setTimestamp(System.currentTimeMillis());
            fillCommon(sessionRecord);
            if(isNewDayForBackground()){
                backgroundSessionCount=0;
            }
            sessionRecord.setSessionCount(++backgroundSessionCount);
            sessionRecord.setDuration(getBackgroundDuration());
            saveBackgroundState();
            notifyListener(sessionRecord);
        }
        startHeartbeat();
    }

    /**
     * started is left true, so only onActivityStarted can begin the next session.
     */
    private void endSession(){
        if(sessionRecordSent){
            EventRecord eventRecord = new EventRecord();
            eventRecord.setChannel(StringConstants.END_SESSION_TYPE);
            eventRecord.setTimestamp(System.currentTimeMillis());
            sendEvent(eventRecord);
            notifyListener(eventRecord);
            sessionRecordSent = false;
        } else{
            // No end event is due, but the elapsed time still goes into the persisted totals.
            accumulateTimes();
            saveTimes();
        }
        saveSessionTimes();
        stopHeartbeat();
    }

    private void sendHeartbeat(){
        EventRecord eventRecord = new EventRecord();
        eventRecord.setChannel(StringConstants.HEARTBEAT_TYPE);
        eventRecord.setTimestamp(System.currentTimeMillis());
        sendEvent(eventRecord);
        notifyListener(eventRecord);
        saveSessionTimes();
    }

    /**
     * If no record time is stored yet, the interval is measured from 0 and is expected to exceed
     * the timeout, which makes the first record open a new session.
     */
    private boolean isSessionExpired(){
        long lastTime = AppUtils.getLong(StringConstants.KEY_LAST_RECORD_TIME);
        long interval = System.currentTimeMillis() - lastTime;
        return interval > SdkConstants.SESSION_TIMEOUT_MS;
    }

    /**
     * Adds the time since lastTickTime to both totals and moves lastTickTime to now. An interval
     * of one day or more is dropped whole rather than counted; for example, lastTickTime 1000 and
     * now 61000 adds 60000 to each.
     */
    private void accumulateTimes(){
        long now = System.currentTimeMillis();
        long elapsed = (lastTickTime > 0) ? (now - lastTickTime) : 0L;
        lastTickTime = System.currentTimeMillis();
        if(elapsed>=DateUtils.DAY_IN_MILLIS){
            elapsed = 0l;
        }
        if(elapsed>0){
            foregroundTime +=elapsed;
            activeTime +=elapsed;
        }
    }

    private void resetForegroundTime() {
        foregroundTime = 0;
    }
    private void resetActiveTime() {
        activeTime = 0;
    }

    private void startHeartbeat() {
        if(handler==null){
            startHandlerThread();
        }
        if(tickerStopped){
            tickerStopped = false;
            handler.postDelayed(heartbeatTask,120000L);
        }
    }

    /**
     * removeCallbacksAndMessages(null) clears every pending item on this handler, so a startTask
     * that has not run yet is dropped along with the heartbeat.
     */
    private void stopHeartbeat() {
        if(tickerStopped || handler==null){
            return;
        }
        try {
            if (!tickerStopped) {
                handler.removeCallbacks(heartbeatTask);
                handler.removeCallbacksAndMessages(null);
                tickerStopped = true;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Each call starts a new looper thread, and the handler holds its only reference; the thread
     * is never quit here.
     */
    private void startHandlerThread(){
        HandlerThread handlerThread = new HandlerThread("alyanalysis_app_lifecycle");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    private boolean passesLaunchThrottle(){
        long currentTimestamp = System.currentTimeMillis();
        long lastRecordedTimestamp = AppUtils.getLong(StringConstants.KEY_LAST_LAUNCH_GATE);
        if(currentTimestamp - lastRecordedTimestamp > 10000){
            AppUtils.putLong(StringConstants.KEY_LAST_LAUNCH_GATE,System.currentTimeMillis());
            return true;
        } else{
            return false;
        }
    }

    private void saveTimes(){
        AppUtils.putLong(StringConstants.KEY_SAVED_ACTIVE_TIME,activeTime);
        AppUtils.putLong(StringConstants.KEY_SAVED_FOREGROUND_TIME,foregroundTime);
    }

    private void loadTimes(){
        activeTime = AppUtils.getLong(StringConstants.KEY_SAVED_ACTIVE_TIME);
        foregroundTime = AppUtils.getLong(StringConstants.KEY_SAVED_FOREGROUND_TIME);
    }

    private void loadSessionCounts(){
        startupSessionCount = AppUtils.getInt(StringConstants.KEY_STARTUP_COUNT);
        backgroundSessionCount = AppUtils.getInt(StringConstants.KEY_BACKGROUND_COUNT);
    }

    /**
     * Passes only when more than 10000 ms have elapsed since the last pass and then stores the
     * current time. Failed checks store nothing, so the window counts from the last accepted call.
     */
    private boolean passesSessionThrottle(){
        long currentTimestamp = System.currentTimeMillis();
        long lastRecordedTimestamp = AppUtils.getLong(StringConstants.KEY_LAST_SESSION_GATE);
        if(currentTimestamp - lastRecordedTimestamp > 10000){
            AppUtils.putLong(StringConstants.KEY_LAST_SESSION_GATE,System.currentTimeMillis());
            return true;
        } else{
            return false;
        }
    }

    /**
     * activityStarted covers the moment between a start callback and its stop even when count has
     * been clamped.
     */
    private boolean isInForeground (){
        return count>0 || activityStarted;
    }

    /**
     * The formatted record is built from the channel with KEY_CHANNEL_PREFIX added in front;
     * RecordFactory matches channels by suffix, so prefixed names still resolve.
     */
    private void notifyListener(BaseRecord baseRecord) {
        if (listener != null) {
            listener.onRecord(EventFormatter.buildInstallRecord(baseRecord, StringConstants.KEY_CHANNEL_PREFIX+baseRecord.getChannel()));
        }
    }

    public void setListener(RecordListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * Covers a pause arriving before any start callback, for an activity that was already running
     * when the tracker was registered.
     */
    @Override
    public synchronized void onActivityPaused(Activity activity) {
        if(!started && count==0){
            start();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public synchronized void onActivityStarted(Activity activity) {
        activityStarted = true;
        if(0==count){
            beginSession();
        }
        count++;
    }

    @Override
    public synchronized void onActivityStopped(Activity activity) {
        activityStarted = false;
        count--;
        if(count==0){
            endSession();
        }
        count = Math.max(count,0);
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public boolean isStarted(){
        return started;
    }
}
