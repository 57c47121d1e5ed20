package com.zaltavik.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.zaltavik.SdkTestSupport;
import com.zaltavik.analysis.batch.queue.BatchChunk;
import com.zaltavik.analysis.batch.queue.BatchQueue;
import com.zaltavik.analysis.database.worker.CursorReader;
import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.event.EventFormatter;
import com.zaltavik.analysis.network.monitor.NetworkMonitor;
import com.zaltavik.analysis.strings.StringConstants;
import com.zaltavik.analysis.utils.DeviceInfo;
import com.zaltavik.analysis.utils.prefs.AppUtils;
import com.zaltavik.stubs.AnalyticsServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
    /**
     * Undoes the Base64 step that the encoders apply, so that the assertions can compare readable
     * framed text.
     */
    private static String decoded(String value) {
        return new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
    }

    /**
     * Builds one queued row the way BatchChunk and BatchQueue read it: an id and a stored value
     * under the table's column names.
     */
    private static Map<String, Object> row(int id, String data) {
        Map<String, Object> row = new HashMap<>();
        row.put(StringConstants.COLUMN_ID, id);
        row.put(StringConstants.COLUMN_VALUE, data);
        return row;
    }

    @Test
    public void keysMustBePrintableAndAtMost128Characters() {
        AnalysisController controller = new AnalysisController();
        char[] longKey = new char[128];
        Arrays.fill(longKey, 'k');
        assertTrue(controller.isEventEnabled(new String(longKey)));
        assertFalse(controller.isEventEnabled(new String(longKey) + "k"));
        assertFalse(controller.isEventEnabled(""));
        assertFalse(controller.isEventEnabled("tab\tkey"));
        assertFalse(controller.isEventEnabled("caf\u00e9"));
    }

    @Test
    public void listAndMapValuesAreFramedSanitizedAndEncoded() {
        // In "x y,z:w" the space, the comma and the colon each become '_'. Each list entry is
        // closed by '^', so an empty map still adds a lone '^'. A map is framed without it.
        Map<String, String> first = Collections.singletonMap("a", "x y,z:w");
        Map<String, String> second = Collections.singletonMap("b", "2");
        assertEquals("[a:x_y_z_w^b:2^]", decoded(EventFormatter.encodeList(Arrays.asList(first, second))));
        assertEquals("[b:2^^]", decoded(EventFormatter.encodeList(Arrays.asList(second, Collections.<String, String>emptyMap()))));
        assertEquals("[b:2]", decoded(EventFormatter.encodeMap(second)));
        // 32769 characters is one over the limit at which encodeForStorage gives null instead of
        // an encoded value.
        char[] huge = new char[32769];
        Arrays.fill(huge, 'v');
        assertEquals(null, EventFormatter.encodeForStorage(new String(huge)));
    }

    @Test
    public void connectivityChangesReachListenersAgainAfterReRegistering() throws Exception {
        SdkTestSupport.resetCore();
        Application app = RuntimeEnvironment.getApplication();
        NetworkMonitor monitor = NetworkMonitor.getInstance();
        List<Boolean> heard = new ArrayList<>();
        // Removing a null listener must not throw, even before any listener is added.
        monitor.removeListener(null);
        monitor.addListener((connected, isWifi) -> heard.add(connected));
        // After register, unregister and register again, the broadcast must still reach the
        // listener.
        monitor.register(app);
        monitor.unregister(app);
        monitor.register(app);
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        SdkTestSupport.await(() -> heard.size() == 1);
    }

    @Test
    public void chunksSliceAtTheSizeLimitAndRetryThreeTimes() {
        // Two 30000-character rows do not fit in one payload. The first build holds only row 1 and
        // marks the chunk full. The next build continues with rows 2 and 3, leaving nothing more.
        char[] big = new char[30000];
        Arrays.fill(big, 'd');
        List<Object> rows = new ArrayList<>(Arrays.asList(row(1, new String(big)), row(2, new String(big)), row(3, "small")));
        BatchChunk chunk = new BatchChunk(rows);
        assertEquals(new String(big), chunk.buildPayload());
        assertEquals("1,", chunk.getIds());
        assertTrue(chunk.isFull());
        assertEquals("1,2,3", chunk.buildIdList());
        assertEquals(new String(big) + "small", chunk.buildPayload());
        assertFalse(chunk.hasMore());
        // canRetry holds for three attempts. After the third incrementRetry it turns false.
        for (int i = 0; i < 3; i++) {
            assertTrue(chunk.canRetry());
            chunk.incrementRetry();
        }
        assertFalse(chunk.canRetry());
    }

    @Test
    public void aChunkThatNeverUploadsIsDroppedAfterItsRetriesWithoutAnUploader() throws Exception {
        // The queue is given no uploader, so the chunk fails each attempt. After its retries it is
        // dropped, leaving nothing pending and no row for CursorReader.
        SdkTestSupport.resetCore();
        BatchQueue queue = new BatchQueue();
        queue.submitRows(new ArrayList<>(Collections.singletonList(row(1, "data"))));
        SdkTestSupport.await(() -> queue.pendingCount() == 0);
        assertFalse(new CursorReader().hasNext());
    }

    @Test
    public void referrerTextIsUrlEncodedOnce() {
        // '=' is encoded once. Input that is already encoded comes back unchanged rather than
        // turning into %253D.
        assertEquals("utm_source%3Dtest", DeviceInfo.urlEncodeIfNeeded("utm_source=test"));
        assertEquals("utm_source%3Dtest", DeviceInfo.urlEncodeIfNeeded("utm_source%3Dtest"));
    }

    @Test
    public void refreshIsDueFirstThenAfterSixHours() throws Exception {
        // Before init no refresh is due. Init's first refresh stamps lastRefreshTime. Backdating
        // that stamp by 6 × 3600000 = 21600000 ms makes the next refresh due.
        SdkTestSupport.resetCore();
        AnalyticsServers servers = SdkTestSupport.servers();
        AnalysisController controller = AnalysisController.getInstance();
        assertFalse(controller.shouldRefreshUserId());
        controller.init(RuntimeEnvironment.getApplication(), "key1", "chan1", true, null);
        SdkTestSupport.await(() -> controller.getState().lastRefreshTime > 0);
        assertFalse(controller.shouldRefreshUserId());
        controller.getState().lastRefreshTime = System.currentTimeMillis() - 6 * 3600000L;
        assertTrue(controller.shouldRefreshUserId());
        servers.stop();
    }

    @Test
    public void customerIdSetBeforeInitWinsOverTheStoredOne() throws Exception {
        // A customer id given before init replaces the one already stored and is written back to
        // the preferences. After a reset, a new controller reads "given" from there.
        SdkTestSupport.resetCore();
        AnalyticsServers servers = SdkTestSupport.servers();
        Application app = RuntimeEnvironment.getApplication();
        AppUtils.init(app);
        AppUtils.putString(StringConstants.PREF_CUSTOMER_ID, "stored");
        AnalysisController controller = AnalysisController.getInstance();
        controller.setCustomerId("given");
        controller.init(app, "key1", "chan1", true, null);
        SdkTestSupport.await(() -> "given".equals(controller.getState().customerId));
        assertEquals("given", AppUtils.getString(StringConstants.PREF_CUSTOMER_ID));

        SdkTestSupport.resetCore();
        AnalysisController next = AnalysisController.getInstance();
        next.init(app, "key1", "chan1", true, null);
        SdkTestSupport.await(() -> "given".equals(next.getCustomerId()));
        servers.stop();
    }
}
