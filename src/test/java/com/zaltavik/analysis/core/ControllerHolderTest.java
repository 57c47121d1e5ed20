package com.zaltavik.analysis.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;

import com.android.installreferrer.api.InstallReferrerClient;
import com.zaltavik.SdkTestSupport;
import com.zaltavik.analysis.config.Constants;
import com.zaltavik.analysis.referrer.ReferrerTracker;
import com.zaltavik.analysis.strings.StringConstants;
import com.zaltavik.analysis.utils.prefs.AppUtils;
import com.zaltavik.stubs.AnalyticsServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;

/** Session tracking and the install referrer from their start, ControllerHolder.init, against the servers stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ControllerHolderTest {
    /**
     * Some tests stop it and start a new one, so tearDown stops whichever is current.
     */
    private AnalyticsServers servers;
    private Application app;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetCore();
        SdkTestSupport.reset(ControllerHolder.class.getName(), ReferrerTracker.class.getName());
        // The referrer client under test reads its answer from this property. Leaving it set would
        // hand one test's referrer to the next.
        System.clearProperty(InstallReferrerClient.REFERRER_PROPERTY);
        servers = SdkTestSupport.servers();
        app = RuntimeEnvironment.getApplication();
        // Robolectric makes binding for this action fail, so the SDK cannot bind its service here.
        shadowOf(app).declareActionUnbindable(StringConstants.BIND_ACTION);
    }

    @After
    public void tearDown() {
        servers.stop();
        System.clearProperty(InstallReferrerClient.REFERRER_PROPERTY);
    }

    @Test
    public void startThenStopSendsStartupSessionAndEndRecordsAndEmptiesTheTable() throws Exception {
        // Starting an activity sends startup and session records. Stopping it sends the end
        // record. All three share one session id, the second carries session count 1, and each
        // sent row is deleted.
        ControllerHolder.init(app);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        SdkTestSupport.await(() -> sessions().size() == 2);
        activity.pause().stop();
        SdkTestSupport.await(() -> sessions().size() == 3);
        assertEquals("1", servers.received("/session").get(1).form().get(StringConstants.KEY_SESSION_COUNT));
        assertEquals(StringConstants.END_SESSION_TYPE, servers.received("/session").get(2).form().get(StringConstants.KEY_EVENT_NAME));
        assertEquals(1, new HashSet<>(sessions()).size());
        SdkTestSupport.await(() -> rowKeys().isEmpty());
    }

    @Test
    public void referrerFromThePlayServiceIsSavedReportedAndMarked() throws Exception {
        // The saved referrer is encoded once (%3D). The report body encodes it again, so '%' shows
        // there as %25.
        System.setProperty(InstallReferrerClient.REFERRER_PROPERTY, "utm_source=test");
        ControllerHolder.init(app);
        SdkTestSupport.await(ReferrerTracker::isReferrerReported);
        assertTrue(referrerReport(0).contains("device_model=utm_source%253Dtest"));
        assertTrue(AppUtils.getString(Constants.KEY_REFERRER).contains("utm_source%3Dtest"));
    }

    @Test
    public void savedReferrerIsReportedAgainOnConnectivityUntilTheServerAnswers() throws Exception {
        AppUtils.init(app);
        // With the servers down at init, the saved referrer stays unreported once the startup row
        // is stored. Only a connectivity broadcast after the servers return makes the SDK send it
        // again.
        AppUtils.putString(Constants.KEY_REFERRER, "{\"device_model\":\"saved_referrer\",\"install_time\":7}");
        servers.stop();
        ControllerHolder.init(app);
        SdkTestSupport.await(() -> rowKeys().contains("hance_startup"));
        assertFalse(ReferrerTracker.isReferrerReported());
        servers = SdkTestSupport.servers();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        SdkTestSupport.await(ReferrerTracker::isReferrerReported);
        assertTrue(referrerReport(0).contains("device_model=saved_referrer"));
    }

    @Test
    public void failedSendsAreRetriedOnlyAfterTheirDelay() throws Exception {
        // With the servers down, the startup and session rows end up marked extra_int = 1 with a
        // failtime.
        servers.stop();
        ControllerHolder.init(app);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        SdkTestSupport.await(() -> query("SELECT key FROM events WHERE extra_int = 1 AND failtime > 0").size() == 2);
        servers = SdkTestSupport.servers();
        try (SQLiteDatabase db = database()) {
            // Backdating only the session row by 61 s makes it due. The startup row stays inside
            // its delay, so it is the one row left after the stop.
            db.execSQL("UPDATE events SET failtime = ? WHERE key = 'hance_session'", new Object[] {System.currentTimeMillis() - 61000});
        }
        activity.pause().stop();
        SdkTestSupport.await(() -> sessions().size() == 2 && rowKeys().size() == 1);
        assertEquals("[hance_startup]", rowKeys().toString());
    }

    private List<String> sessions() {
        List<String> ids = new ArrayList<>();
        for (AnalyticsServers.Request request : servers.received("/session")) {
            ids.add(request.form().get(StringConstants.KEY_SESSION_ID));
        }
        return ids;
    }

    private String referrerReport(int index) {
        return new String(Base64.getDecoder().decode(servers.received("/referrer").get(index).body));
    }

    /**
     * Opens the database read-write because the retry test updates failtime.
     */
    private SQLiteDatabase database() {
        return SQLiteDatabase.openDatabase(app.getDatabasePath(StringConstants.DB_PREFIX + app.getPackageName() + ".db").getPath(), null, 0);
    }

    private List<String> rowKeys() {
        return query("SELECT key FROM events");
    }

    /** The first column of each row, none while the hance database or its table does not exist yet. */
    private List<String> query(String sql) {
        List<String> values = new ArrayList<>();
        // database() opens without the create flag, so opening a file the SDK has not made yet
        // would fail.
        if (app.getDatabasePath(StringConstants.DB_PREFIX + app.getPackageName() + ".db").exists()) {
            try (SQLiteDatabase db = database(); Cursor cursor = db.rawQuery(sql, null)) {
                while (cursor.moveToNext()) {
                    values.add(cursor.getString(0));
                }
            } catch (SQLiteException tableNotCreatedYet) {
            }
        }
        return values;
    }
}
