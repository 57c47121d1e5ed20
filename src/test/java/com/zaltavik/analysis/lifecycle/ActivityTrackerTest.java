package com.zaltavik.analysis.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.zaltavik.SdkTestSupport;
import com.zaltavik.analysis.event.EventRecord;
import com.zaltavik.analysis.strings.StringConstants;
import com.zaltavik.analysis.tracking.record.RecordFactory;
import com.zaltavik.analysis.tracking.record.SessionRecord;
import com.zaltavik.analysis.utils.prefs.AppUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The rules ActivityTracker keeps in the preferences, and which record class a stored key gives. */
@RunWith(RobolectricTestRunner.class)
public class ActivityTrackerTest {
    private final List<EventRecord> records = new ArrayList<>();
    private final long now = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetCore();
        AppUtils.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void sessionExpiresAfterThirtyMinutesAndCountsAndActiveTimeRestartOnANewDay() throws Exception {
        AppUtils.putString(StringConstants.KEY_SAVED_SESSION_ID, "old");
        AppUtils.putLong(StringConstants.KEY_LAST_RECORD_TIME, now - 29 * 60000);
        AppUtils.putInt(StringConstants.KEY_NEW_DAY_STARTUP, today());
        AppUtils.putInt(StringConstants.KEY_STARTUP_COUNT, 4);
        new ActivityTracker(records::add);
        assertEquals("old", value(0).getString(StringConstants.KEY_SESSION_ID));
        assertEquals(5, value(0).getInt(StringConstants.KEY_SESSION_COUNT));

        AppUtils.putLong(StringConstants.KEY_LAST_RECORD_TIME, now - 31 * 60000);
        AppUtils.putInt(StringConstants.KEY_NEW_DAY_STARTUP, today() - 1);
        AppUtils.putInt(StringConstants.KEY_NEW_DAY_SESSION, today() - 1);
        AppUtils.putLong(StringConstants.KEY_SAVED_ACTIVE_TIME, 3600000);
        ActivityTracker tracker = new ActivityTracker(records::add);
        assertNotEquals("old", value(1).getString(StringConstants.KEY_SESSION_ID));
        assertEquals(1, value(1).getInt(StringConstants.KEY_SESSION_COUNT));
        tracker.onActivityStarted(null);
        tracker.onActivityStopped(null);
        assertEquals("hance" + StringConstants.END_SESSION_TYPE, records.get(3).name);
        assertTrue(value(3).getLong(StringConstants.KEY_ACTIVE_TIME) < 3600000);
    }

    @Test
    public void sessionRecordWaitsTenSecondsAfterTheLastOneAndNoEndFollowsWithoutIt() throws Exception {
        AppUtils.putLong(StringConstants.KEY_LAST_SESSION_GATE, now - 5000);
        ActivityTracker tracker = new ActivityTracker(records::add);
        tracker.onActivityStarted(null);
        tracker.onActivityStopped(null);
        assertEquals(1, records.size());

        AppUtils.putLong(StringConstants.KEY_LAST_SESSION_GATE, now - 11000);
        tracker.onActivityStarted(null);
        tracker.onActivityStopped(null);
        assertEquals("hance" + StringConstants.SESSION_TYPE, records.get(1).name);
        assertEquals("hance" + StringConstants.END_SESSION_TYPE, records.get(2).name);
    }

    @Test
    public void recordFactoryChoosesTheRecordClassByTheChannelEnd() {
        assertEquals(SessionRecord.class, RecordFactory.create("hance_startup").getClass());
        assertEquals(SessionRecord.class, RecordFactory.create("hance_session").getClass());
        assertEquals(com.zaltavik.analysis.tracking.record.EventRecord.class, RecordFactory.create("hance_heartbeat").getClass());
        assertEquals(com.zaltavik.analysis.tracking.record.EventRecord.class, RecordFactory.create("hance_end").getClass());
        assertEquals(com.zaltavik.analysis.tracking.record.BaseRecord.class, RecordFactory.create("hance_other").getClass());
    }

    private JSONObject value(int index) throws Exception {
        return new JSONObject(records.get(index).value);
    }

    private static int today() {
        Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
    }
}
