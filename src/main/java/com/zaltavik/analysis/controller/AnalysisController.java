/*
 * Collects analytics events into a per-process database and coordinates sending them, acting as a
 * lazily created singleton. init records app settings, opens the database executor and then posts
 * runInit to a dedicated handler thread; runInit reconciles stored identifiers, loads the cached
 * event config and starts the sender. Events given to enqueueEvent before init sets the
 * initialized flag wait in an in-memory buffer, and runInit replays them. Shared values live in
 * ControllerState: runInit, the setters and cacheConfig update it, and isEventEnabled reads it.
 * Table changes reported through onTableChanged wake the event sender, which setUp hands this
 * controller as its DbSession.
 */
package com.zaltavik.analysis.controller;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.zaltavik.analysis.sender.DataSender;
import com.zaltavik.analysis.database.helper.DbChangeListener;
import com.zaltavik.analysis.database.task.DbCallback;
import com.zaltavik.analysis.database.task.DbTask;
import com.zaltavik.analysis.database.task.DbTaskFactory;
import com.zaltavik.analysis.database.task.InsertOrderType;
import com.zaltavik.analysis.database.worker.DbExecutor;
import com.zaltavik.analysis.database.worker.DbWorker;
import com.zaltavik.analysis.event.EventFormatter;
import com.zaltavik.analysis.event.EventRecord;
import com.zaltavik.analysis.network.monitor.NetworkMonitor;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.sdk.api.AnalyticsApi;
import com.zaltavik.analysis.sdk.api.EventCallback;
import com.zaltavik.analysis.sdk.api.GetUerIdListener;
import com.zaltavik.analysis.session.event.EventQueueSession;
import com.zaltavik.analysis.strings.StringConstants;
import com.zaltavik.analysis.session.DbSession;
import com.zaltavik.analysis.session.EventSender;
import com.zaltavik.analysis.utils.ALYSDCardUtil;
import com.zaltavik.analysis.utils.DeviceInfo;
import com.zaltavik.analysis.utils.LogUtil;
import com.zaltavik.analysis.utils.prefs.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalysisController implements DbChangeListener, DbSession {
    /**
     * Volatile so the double-checked lock in getInstance publishes a fully constructed controller
     * to other threads.
     */
    private static volatile AnalysisController instance;
    private ControllerState state;
    private Context mContext;
    private Handler mHandler;
    private DbExecutor dbExecutor = new DbWorker();
    private EventSender eventSender;
    // Events received before initialization finished; flushed once init completes
    private Vector<EventRecord> pendingRecords;
    /**
     * Cap checked in enqueueEvent; once the buffer holds more than this, its oldest records are
     * trimmed before the new one is added.
     */
    private static final int MAX_PENDING_RECORDS = 512;
    /**
     * Time of the last handled wake-up in onTableChanged, in milliseconds; zero until the first
     * change.
     */
    private long lastFlushTime;
    /**
     * Written in init and read on caller threads, so volatile makes the flag visible without
     * locking.
     */
    private volatile boolean initialized;
    private String customerId;
    private List<GetUerIdListener> userIdListeners;
    private DataSender dataSender;
    /**
     * Set by disableAccessPrivacyInformation or loaded from preferences in runInit; once true,
     * nothing in this class sets it back to false.
     */
    private boolean privacyInfoDisabled;
    private EventCallback callback;

    public AnalysisController() {
        state = new ControllerState();
        eventSender = new EventQueueSession();
        // Initial capacity only; the buffer grows past ten up to the trimming cap.
        pendingRecords = new Vector(10);
    }

    /**
     * Exceptions are swallowed here, so init goes on even if part of this setup failed.
     */
    private void setUp(Context context) {
        try {
            // Keeps the application context, so the controller does not retain the caller's
            // context.
            mContext = context.getApplicationContext();
            HandlerThread controllerThread = new HandlerThread("sampleanalysis_controller");
            controllerThread.start();
            // Posted work (runInit and the delayed callback in setUserId) runs one task at a time
            // on this single background thread.
            mHandler = new Handler(controllerThread.getLooper());
            eventSender.setDbSession(this);
            if (!AppUtils.isInitialized()) {
                AppUtils.init(mContext);
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Runs on the controller thread after a successful init. Its steps fill state with the privacy
     * flag, customer id and user id before dataSender.start is called and before buffered events
     * are replayed.
     */
    private void runInit(EventCallback eventCallback) {
        checkDebugDataDir();
        // Queues a reset of every row whose sendState or failtime differs, so rows left from an
        // earlier run start again from sendState '1' and failtime 0.
        resetSendStates();
        if (!NetworkMonitor.getInstance().isRegistered())
            NetworkMonitor.getInstance().register(mContext);
        // A flag set before init is persisted; otherwise the stored flag is loaded, so the opt-out
        // survives restarts.
        if (privacyInfoDisabled) {
            AppUtils.putInt(StringConstants.PREF_PRIVACY_DISABLED, 1);
        } else {
            privacyInfoDisabled = (AppUtils.getInt(StringConstants.PREF_PRIVACY_DISABLED) == 1);
        }
        state.privacyInfoDisabled = privacyInfoDisabled;
        // Reconciles the stored and in-memory customer ids: a non-empty in-memory id that differs
        // wins and is saved, otherwise the stored one is adopted. Example: stored "A" with
        // setCustomerId("B") called before init saves "B"; stored "A" with nothing set leaves
        // customerId "A".
        String cid = AppUtils.getString(StringConstants.PREF_CUSTOMER_ID);
        if (!TextUtils.isEmpty(cid)) {
            if ((!TextUtils.isEmpty(customerId)) && (!cid.equals(customerId))) {
                AppUtils.putString(StringConstants.PREF_CUSTOMER_ID, customerId);
                cid = customerId;
            } else {
                customerId = cid;
            }
        } else if (!TextUtils.isEmpty(customerId)) {
            cid = customerId;
            AppUtils.putString(StringConstants.PREF_CUSTOMER_ID, cid);
        }
        state.customerId = cid;
        if (ALYSDKConstant.debugMode) {
            LogUtil.logInfo("===> xxx customerid: " + cid);
            LogUtil.logInfo("===> xxx customerid: " + cid);
            LogUtil.logInfo("===> xxx disableAccessPrivacyInfo: " + privacyInfoDisabled);
            LogUtil.logInfo("===> xxx disableAccessPrivacyInfo: " + privacyInfoDisabled);
        }
        state.userId = AppUtils.getString(StringConstants.PREF_USER_ID);
        state.deviceType = DeviceInfo.getDeviceType(mContext);
        state.lastRefreshTime = AppUtils.getLong(StringConstants.PREF_LAST_REFRESH_TIME);
        if (!TextUtils.isEmpty(AppUtils.getString(StringConstants.PREF_CI_FLAG))) {
            AppUtils.saveString(StringConstants.PREF_CI_FLAG, "_CI");
        }
        eventSender.addEvent();
        int fetchCount;
        if (dataSender == null) {
            dataSender = new DataSender();
        }
        // With no stored user id, settings are refreshed at every start. With one, a retry count
        // of 0, 1 or 2 triggers a refresh and is incremented while DeviceInfo reports no analysis
        // user id; once an id is found the count is set to 3, which stops further attempts.
        if (TextUtils.isEmpty(state.userId)) {
            dataSender.refresh();
        } else {
            fetchCount = AppUtils.getInt(StringConstants.PREF_RETRY_COUNT);
            if (fetchCount < 3) {
                if (TextUtils.isEmpty(DeviceInfo.getAnalysisUserId(mContext))) {
                    dataSender.refresh();
                    AppUtils.putInt(StringConstants.PREF_RETRY_COUNT, (fetchCount + 1));
                } else {
                    AppUtils.putInt(StringConstants.PREF_RETRY_COUNT, 3);
                }
            }
        }
        // Loads the config that cacheConfig wrote in an earlier run, from the same per-process
        // file name, so isEventEnabled can use it from startup.
        File filesDir = mContext.getFilesDir();
        if (filesDir.exists()) {
            String cacheText = DeviceInfo.readFileToString(new File(filesDir, StringConstants.CONFIG_CACHE_NAME + "_" + DeviceInfo.getSubProcessName(mContext) + ".txt"));
            if (!TextUtils.isEmpty(cacheText)) {
                cacheConfig(cacheText);
            }
        }
        dataSender.start();
        // The init callback and the periodic settings refresh are both skipped when the device is
        // offline at this moment.
        if (DeviceInfo.isNetworkConnected(mContext)) {
            if (eventCallback != null) {
                String promotionInfo = AppUtils.getString(StringConstants.PREF_PROMOTION_INFO);
                eventCallback.doBackgroundOnInting(promotionInfo, state.userId);
            }
            if (shouldRefreshUserId()) {
                AnalyticsApi.refreshSettings();
            }
        }
        // The buffer is copied and cleared before replay; because initialized is already true,
        // each replayed record goes to the executor instead of back into the buffer. An exception
        // stops the replay and drops the remaining copied records.
        if (pendingRecords.size() > 0) {
            try {
                Vector tempRecords = new Vector(pendingRecords);
                pendingRecords.clear();
                for (fetchCount = tempRecords.size(); fetchCount > 0; --fetchCount) {
                    enqueueEvent((EventRecord) tempRecords.remove(0));
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Rejects empty ids and ids longer than 128 characters. Example: "level_up" passes, while
     * "a\tb" fails on the tab (code 9).
     */
    private boolean isValidKey(String eventID) {
        if (TextUtils.isEmpty(eventID))
            return false;
        int length = eventID.length();
        if (length > 128) {
            if (ALYSDKConstant.debugMode)
                LogUtil.logInfo("the key's length: " + length);
            return false;
        }
        char[] charArray = eventID.toCharArray();
        for (char c : charArray) {
            // only printable ASCII characters are accepted
            if ((c < ' ') || (c >= 127)) {
                if (ALYSDKConstant.debugMode)
                    LogUtil.logInfo("the key invalid char: " + c);
                return false;
            }
        }
        return true;
    }

    /**
     * The unsynchronized read avoids locking once the instance exists, and the second check inside
     * the lock stops two threads from each creating one.
     */
    public static AnalysisController getInstance() {
        if (instance == null) {
            synchronized (AnalysisController.class) {
                if (instance == null) {
                    instance = new AnalysisController();
                }
            }
        }
        return instance;
    }

    /**
     * Acts only while debug mode is off: it turns the mode on if a flag file exists in the
     * external directory reported by ALYSDCardUtil. Failures are printed and leave the mode
     * unchanged.
     */
    private void checkDebugDataDir() {
        if (!ALYSDKConstant.debugMode) {
            try {
                String dataDir = ALYSDCardUtil.getExternalSDPath(mContext);
                LogUtil.logInfo("xxx ==> dataDir: " + dataDir);
                if (!TextUtils.isEmpty(dataDir)) {
                    File tempFile = new File(dataDir);
                    if (tempFile.exists()) {
                        ALYSDKConstant.debugMode = (new File(tempFile, StringConstants.DEBUG_FLAG_FILE).exists());
                        LogUtil.logInfo("xxx ==> dataDir exist: " + ALYSDKConstant.debugMode);
                    } else {
                        LogUtil.logInfo("xxx ==> dataDir path not exist ");
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    private void resetSendStates() {
        enqueueTask(DbTaskFactory.newExecOrder("UPDATE " + StringConstants.TABLE_NAME + " set sendState='1',failtime=0 WHERE sendState!='1' OR failtime!=0", InsertOrderType.ALYDBOrderTypeResetSendState));
    }

    /**
     * Listeners are copied under the list lock, so callbacks can register or unregister without
     * changing the list being iterated. An exception from one listener ends the loop, so the
     * listeners after it are not notified.
     */
    private void notifyUserIdListeners() {
        if (userIdListeners != null && !TextUtils.isEmpty(state.userId)) {
            try {
                ArrayList tempListeners = new ArrayList();
                synchronized (userIdListeners) {
                    tempListeners.addAll(userIdListeners);
                }
                Iterator tempIterator = tempListeners.iterator();
                while (tempIterator.hasNext()) {
                    GetUerIdListener getUerIdListener = (GetUerIdListener) tempIterator.next();
                    getUerIdListener.onSuccess(state.userId);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Each value is re-parsed from its string form, and values that are not JSON objects are
     * skipped. Empty input or a malformed top level returns whatever was collected, possibly an
     * empty map.
     */
    private Map<String, JSONObject> parseMap(String dataStr) {
        Map map = new ConcurrentHashMap();
        if (TextUtils.isEmpty(dataStr))
            return map;
        try {
            JSONObject json = new JSONObject(dataStr);
            Iterator it = json.keys();
            while (it.hasNext()) {
                String key = (String) it.next();
                String value = json.get(key).toString();
                try {
                    map.put(key, new JSONObject(value));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return map;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    public void init(Context context, String appKey, String channel, boolean isGlobal, EventCallback eventCallback) {
        // A second call is ignored entirely, including any new appKey, channel, isGlobal or
        // callback.
        if (initialized) {
            return;
        }
        try {
            setUp(context);
            callback = eventCallback;
            ALYSDKConstant.IS_GLOBAL = isGlobal;
            state.appKey = appKey;
            state.channel = channel;
            // One database per process: the file name includes DeviceInfo's sub-process name, and
            // the controller then registers for changes to the event table.
            dbExecutor.init(mContext, StringConstants.DB_NAME_PREFIX + DeviceInfo.getSubProcessName(mContext) + ".db", 4);
            dbExecutor.registerListener(StringConstants.TABLE_NAME, this);
            // This flag is set before runInit is posted, so runInit always sees it. Events arriving
            // from here on go straight to the executor, even before runInit has run on the handler
            // thread. If anything above throws, the flag stays false and a later init call runs
            // again.
            initialized = true;
            // A zero delay still moves runInit onto the controller thread, so init returns without
            // waiting for preferences, files or network checks.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        runInit(callback);
                    } catch (Throwable e) {
                    }
                }
            }, 0);
        } catch (Throwable e) {
        }
    }

    /**
     * Before init the record is buffered instead of converted, and null records are dropped.
     * Example of the cap: at 513 buffered records the loop runs for i = 1 to 7, removing the seven
     * oldest, and adding the new one brings the size to 507.
     */
    public void enqueueEvent(EventRecord eventRecord) {
        if (eventRecord == null || dbExecutor == null || !initialized) {
            if (eventRecord != null) {
                // drop the oldest records when the queue grows too large
                if (pendingRecords.size() > MAX_PENDING_RECORDS) {
                    for (int i = 0; ++i < 8; ) {
                        pendingRecords.remove(0);
                    }
                }
                pendingRecords.add(eventRecord);
            }
            return;
        }
        dbExecutor.enqueue(EventFormatter.toDbTask(eventRecord));
    }

    /**
     * Wraps the callback and its data in a task on the same executor that receives events.
     */
    @Override
    public void execute(DbCallback dbCallback, Object data) {
        if (dbExecutor != null) {
            dbExecutor.enqueue(DbTaskFactory.newVoidCallOrder(dbCallback, data));
        }
    }

    /**
     * Throttles wake-ups to one per 12 ms. Example: changes at t=100 and t=105 trigger once, since
     * 5 is under 12; a change at t=112 triggers again.
     */
    @Override
    public void onTableChanged(String reason) {
        if ((lastFlushTime <= 0L) || (System.currentTimeMillis() - lastFlushTime >= 12L)) {
            lastFlushTime = System.currentTimeMillis();
            if (eventSender != null) {
                eventSender.addEvent();
            }
        }
    }

    /**
     * A repeated user id skips saving and listener notification, but the delayed callback below is
     * still scheduled on every call.
     */
    public void setUserId(String userId) {
        if (TextUtils.isEmpty(userId))
            return;
        if ((!TextUtils.isEmpty(state.userId)) && (state.userId.equals(userId))) {
        } else {
            state.userId = userId;
            AppUtils.saveString(StringConstants.PREF_USER_ID, userId);
            if (!TextUtils.isEmpty(userId)) {
                eventSender.onUserIdReady();
                notifyUserIdListeners();
            }
        }
        // Scheduled only when the callback reports an APK promotion or promotion info is stored;
        // doSomethingAfterInit runs on the controller thread one second later.
        if (callback != null && (callback.isApkPromotion() || !TextUtils.isEmpty(AppUtils.getString(StringConstants.PREF_PROMOTION_INFO)))) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.doSomethingAfterInit();
                    }
                }
            }, 1000L);
        }
    }

    @Override
    public boolean hasUserId() {
        return !TextUtils.isEmpty(getState().userId);
    }

    @Override
    public boolean isSendAllowed() {
        if (mContext != null) {
            return DeviceInfo.isNetworkConnected(mContext);
        }
        return true;
    }

    /**
     * Invalid ids are always disabled. A valid id is enabled unless the cached config has an entry
     * for it; an entry allows the event only when its enabled field is the string "1". Because
     * optString returns an empty string for a missing field, an entry without that field disables
     * the event: an entry with "0" disables, no entry enables.
     */
    public boolean isEventEnabled(String eventId) {
        if (!isValidKey(eventId)) {
            return false;
        } else {
            if (state != null && state.config != null) {
                Object statusObj = state.config.get(StringConstants.CONFIG_MAP_KEY);
                if (statusObj != null && statusObj instanceof Map) {
                    Map statusMap = (Map) statusObj;
                    if (statusMap.containsKey(eventId)) {
                        Object entryObj = statusMap.get(eventId);
                        if (entryObj instanceof JSONObject) {
                            JSONObject entry = (JSONObject) entryObj;
                            String enabled = entry.optString(StringConstants.JSON_ENABLED_FIELD);
                            if (enabled != null) {
                                return enabled.equals("1");
                            }
                        }
                    }
                }
            }
            return true;   /*default enabled*/
        }
    }

    /**
     * Can be called before init, in which case runInit persists the flag when it starts; after
     * init it is persisted here at once.
     */
    public void disableAccessPrivacyInformation() {
        privacyInfoDisabled = true;
        if (getInstance().getState() != null) {
            AppUtils.putInt(StringConstants.PREF_PRIVACY_DISABLED, 1);
            getInstance().getState().privacyInfoDisabled = true;
        }
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Prefers the id in state and falls back to the field set by setCustomerId when state's id is
     * empty.
     */
    public String getCustomerId() {
        if (getInstance().getState() == null)
            return customerId;
        String cid = getInstance().getState().customerId;
        return TextUtils.isEmpty(cid) ? customerId : cid;
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Duplicate listeners are not added twice. If a user id is already known, the listener is
     * called at once on the caller's thread, even when it was already registered.
     */
    public void registGetUserIdListener(GetUerIdListener listener) {
        if (listener == null)
            return;
        if (userIdListeners == null) {
            // Locks on this only to create the list once; later access locks on the list itself.
            synchronized (this) {
                if (userIdListeners == null) {
                    userIdListeners = new ArrayList();
                }
            }
        }
        synchronized (userIdListeners) {
            if (!userIdListeners.contains(listener)) {
                userIdListeners.add(listener);
            }
        }
        if (!TextUtils.isEmpty(state.userId)) {
            listener.onSuccess(state.userId);
        }
    }

    /**
     * The field is always updated, even to an empty value. State, preferences and a settings
     * refresh change only for a non-empty id that differs from the one in state; if called before
     * runInit, runInit's reconciliation picks up the field.
     */
    public void setCustomerId(String newCustomerId) {
        customerId = newCustomerId;
        String cid;
        if ((getInstance().getState() != null) && (!TextUtils.isEmpty(customerId))) {
            cid = getInstance().getState().customerId;
            if ((TextUtils.isEmpty(cid)) || (!cid.equals(customerId))) {
                cid = customerId;
                AppUtils.putString(StringConstants.PREF_CUSTOMER_ID, cid);
                getInstance().getState().customerId = cid;
                if (dataSender != null) {
                    dataSender.refresh();
                }
            }
        }
    }

    public void unregistGetUserIdListener(GetUerIdListener listener) {
        if ((listener == null) || (userIdListeners == null))
            return;
        synchronized (userIdListeners) {
            if (userIdListeners.contains(listener))
                userIdListeners.remove(listener);
        }
    }

    public ControllerState getState() {
        return state;
    }

    /**
     * Returns true once the last refresh is more than six hours minus five seconds ago (6*3600000
     * - 5000 = 21,595,000 ms). A zero time means never refreshed: it returns true and records now
     * as the refresh time, so calls within that window afterwards return false.
     */
    public boolean shouldRefreshUserId() {
        if (state == null || initialized == false)
            return false;
        if (state.lastRefreshTime == 0) {
            updateRefreshTime();
            return true;
        }
        long delta = System.currentTimeMillis() - state.lastRefreshTime;
        return delta > 6*3600000 - 5000;
    }

    /**
     * Persisted so runInit can restore it in the next run.
     */
    public void updateRefreshTime() {
        if (state != null) {
            AppUtils.putLong(StringConstants.PREF_LAST_REFRESH_TIME, System.currentTimeMillis());
            state.lastRefreshTime = System.currentTimeMillis();
        }
    }

    public void refreshSettings() {
        if (dataSender != null) {
            dataSender.refresh();
        }
    }

    public void enqueueTask(DbTask task) {
        if (task != null && dbExecutor != null) {
            dbExecutor.enqueue(task);
        }
    }

    /**
     * Ignores empty text and the literal "null". The text is written to the per-process cache file
     * before it is parsed, so runInit rereads exactly what was received at the next start; then
     * the status string and parsed map replace the contents of state.config.
     */
    public void cacheConfig(String configText) {
        if (TextUtils.isEmpty(configText) || "null".equals(configText)) {
            return;
        }
        try {
            File file = mContext.getFilesDir();
            if (!file.exists()) {
                file.mkdirs();
            }
            DeviceInfo.writeStringToFile(configText, new File(file, StringConstants.CONFIG_CACHE_NAME + "_" + DeviceInfo.getSubProcessName(mContext) + ".txt"));
            JSONObject configJson = new JSONObject(configText);
            String statusStr = configJson.optString(StringConstants.JSON_STATUS_FIELD);
            String mapStr = configJson.optString(StringConstants.JSON_MAP_FIELD);
            if (state.config == null) {
                state.config = new ConcurrentHashMap();
            }
            Map mapObj = parseMap(mapStr);
            // The clear and both puts are done under the config map's lock, so other code that
            // locks on it sees either the old pair or the new one.
            synchronized (state.config) {
                state.config.clear();
                state.config.put(StringConstants.CONFIG_STATUS_KEY, statusStr);
                state.config.put(StringConstants.CONFIG_MAP_KEY, mapObj);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
