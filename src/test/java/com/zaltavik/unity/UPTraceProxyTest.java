package com.zaltavik.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;
import com.zaltavik.SdkTestSupport;
import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.stubs.AnalyticsServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Base64;
import java.util.HashMap;

/** A Unity game's calls through UPTraceProxy. */
@RunWith(RobolectricTestRunner.class)
public class UPTraceProxyTest {
    private AnalyticsServers servers;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetCore();
        SdkTestSupport.reset("com.zaltavik.account2.LoginReporter", "com.zaltavik.device.LogReportManager",
                "com.zaltavik.unity.UnityActivityHolder", "com.zaltavik.unity.UPTraceProxy", "com.unity3d.player.UnityPlayer");
        servers = SdkTestSupport.servers();
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    @Test
    public void gameCallsInitTheSdkOnThePlayersActivityAndReachTheServers() throws Exception {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        UPTraceProxy.initTrace("GameObject", "OnMessage", "key1", "chan1", 0);
        UPTraceProxy.logMap("level_done", "{\"array\":[{\"k\":\"level\",\"v\":\"3\"}]}");
        UPTraceProxy.setCustomerId("customer1");
        UPTraceProxy.logReport("game1", "user1", "info1");
        UPTraceProxy.guestLogin("player1");
        SdkTestSupport.await(() -> "U1".equals(UPTraceProxy.getUserId())
                && servers.received("/account/log").size() == 1 && servers.received("/log/report").size() == 1);
        assertEquals("customer1", UPTraceProxy.getCustomerId());
        assertEquals("player1", servers.received("/account/log").get(0).form().get("extra"));
        String map = Base64.getEncoder().encodeToString("[level:3^]".getBytes());
        SdkTestSupport.await(() -> servers.received("/log").stream().anyMatch(r -> r.body.contains("\u0001level_done\u0001" + map)));
    }

    @Test
    public void convertJsonToMapKeepsTheLastNonEmptyPairsOfAnObjectArray() {
        assertNull(UPTraceProxy.convertJsonToMap(""));
        assertNull(UPTraceProxy.convertJsonToMap("{}"));
        assertNull(UPTraceProxy.convertJsonToMap("{\"array\":[]}"));
        assertNull(UPTraceProxy.convertJsonToMap("{\"array\":[{\"k\":\"a\",\"v\":\"1\"},\"text\"]}"));
        HashMap<String, String> expected = new HashMap<>();
        expected.put("a", "2");
        assertEquals(expected, UPTraceProxy.convertJsonToMap("{\"array\":[{\"k\":\"a\",\"v\":\"1\"},{\"k\":\"a\",\"v\":\"2\"},"
                + "{\"k\":\"b\",\"v\":\"\"},{\"k\":\"\",\"v\":\"3\"},{\"v\":\"4\"}]}"));
    }

    @Test
    public void initTraceWithoutAnyActivityLeavesTheSdkUninitializedUntilOneIsStarted() {
        UPTraceProxy.initTrace("GameObject", "OnMessage", "key1", "chan1", 0);
        assertNull(AnalysisController.getInstance().getContext());
        assertEquals("", UPTraceProxy.getUserId());
        assertEquals("", UPTraceProxy.getOpenId());
        assertTrue(servers.received("/userRegister").isEmpty());
        // without the player's activity, the started activity is found through the activity thread
        Robolectric.buildActivity(Activity.class).setup();
        UPTraceProxy.initTrace("GameObject", "OnMessage", "key1", "chan1", 0);
        assertNotNull(AnalysisController.getInstance().getContext());
    }
}
