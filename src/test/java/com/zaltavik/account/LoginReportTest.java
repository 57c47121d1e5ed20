package com.zaltavik.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.zaltavik.SdkTestSupport;
import com.calsario.config.PromotionConfig;
import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.network.monitor.ConnectivityListener;
import com.zaltavik.analysis.network.monitor.NetworkMonitor;
import com.zaltavik.analysis.sdk.api.AnalyticsApi;
import com.zaltavik.core.device.DeviceInfo;
import com.zaltavik.device.LogReportManager;
import com.zaltavik.sdk.ALYAnalysis;
import com.zaltavik.stubs.AnalyticsServers;
import com.zaltavik.zflog.ZFLogReport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Logins and log reports reach the servers stand-in once the user id is known. */
@RunWith(RobolectricTestRunner.class)
public class LoginReportTest {
    private AnalyticsServers servers;
    private Application app;
    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetCore();
        SdkTestSupport.reset("com.zaltavik.account2.LoginReporter", "com.zaltavik.device.LogReportManager");
        servers = SdkTestSupport.servers();
        app = RuntimeEnvironment.getApplication();
        LogReportManager.getInstance().setReportListener((state, desc) -> heard.add(state + "=" + desc));
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    @Test
    public void guestAndTwitterLoginsReachTheAccountServerAndLogTheirStatus() throws Exception {
        ALYAnalysis.init(app, "key1", "chan1");
        ALYLogin.guestLogin("player1");
        ALYLogin.twitterLogin("player2", 42L, "name2", "token2");
        SdkTestSupport.await(() -> servers.received("/account/log").size() == 2);
        Map<String, Map<String, String>> byType = new HashMap<>();
        servers.received("/account/log").forEach(r -> byType.put(r.form().get("login_account_id"), r.form()));
        assertEquals("player1", byType.get("guest").get("extra"));
        assertEquals("U1", byType.get("guest").get("login_user_id"));
        Map<String, String> twitter = byType.get("login");
        assertEquals("player2", twitter.get("extra"));
        JSONObject json = new JSONObject(twitter.get("login_token"));
        assertEquals(42, json.get("twitter_id"));
        assertEquals("name2", json.getString("twitter_user_name"));
        assertEquals("token2", json.getString("twitter_auth_token"));
        // each start logs status 0, the success answer then logs 1
        SdkTestSupport.await(() -> statuses(bodies(servers.received("/log"))).size() == 4);
        assertEquals("[guest:0, guest:1, login:0, login:1]", sorted(statuses(bodies(servers.received("/log")))));
    }

    @Test
    public void zfLogReportPostsOnceAndTellsSummaryStartAndResult() throws Exception {
        ALYAnalysis.init(app, "key1", "chan1");
        SdkTestSupport.await(() -> "U1".equals(ALYAnalysis.getUserId()));
        flushHandler();
        ZFLogReport.logReportWithExtraMap("game1", "user1", "info1", new HashMap<>(Collections.singletonMap("level", "3")));
        SdkTestSupport.await(() -> heard.toString().contains("result="));
        Map<String, String> form = servers.received("/log/report").get(0).form();
        assertEquals("game1", form.get("report_type"));
        assertEquals("user1", form.get("original"));
        assertEquals("info1", form.get("signature"));
        assertEquals("U1", form.get("report_user_id"));
        assertEquals("{\"level\":\"3\"}", form.get("report_extras"));
        assertEquals("summary=queue_size :1;user_id :U1;player_id :;product_id :null;signature :info1;original :user1;"
                + "subc_id :" + PromotionConfig.getChannel() + ";promotion_id :null;report_data :null;", heard.get(0));
        assertTrue(heard.toString(), heard.contains("start=logReportRequest() start, left retry times: 0"));
        assertTrue(heard.toString(), heard.contains("result=result: {\"code\":200,\"message\":\"success\",\"content\":\"ok\"}"));
    }

    @Test
    public void loginAndReportWaitForTheUserId() throws Exception {
        AnalyticsServers down = AnalyticsServers.start(0);
        down.stop();
        System.setProperty("alysdk.server", down.url());
        ALYAnalysis.init(app, "key1", "chan1");
        ALYLogin.guestLogin("player1");
        ZFLogReport.logReport("game1", "user1", "info1");
        flushHandler();
        assertTrue(heard.toString(), heard.get(1).contains("The userId is not exist"));

        System.setProperty("alysdk.server", servers.url());
        // the failed registration may still be under way: ask again until the user id comes
        SdkTestSupport.await(() -> {
            AnalyticsApi.refreshSettings();
            return "U1".equals(ALYAnalysis.getUserId());
        });
        SdkTestSupport.await(() -> servers.received("/account/log").size() == 1 && servers.received("/log/report").size() == 1);
        assertEquals("U1", servers.received("/account/log").get(0).form().get("login_user_id"));
        assertEquals("U1", servers.received("/log/report").get(0).form().get("report_user_id"));
    }

    @Test
    public void errorAnswersRetryALoginUpToFiveTimesAndEndAReport() throws Exception {
        ALYAnalysis.init(app, "key1", "chan1");
        SdkTestSupport.await(() -> "U1".equals(ALYAnalysis.getUserId()));
        AtomicInteger logins = new AtomicInteger();
        HttpServer errors = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        errors.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().endsWith("/account/log")) {
                logins.incrementAndGet();
            }
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        errors.start();
        try {
            System.setProperty("alysdk.server", "http://127.0.0.1:" + errors.getAddress().getPort());
            ALYLogin.guestLogin("player1");
            ZFLogReport.logReport("game1", "user1", "info1");
            SdkTestSupport.await(() -> storedStatuses().size() == 6 && heard.toString().contains("result="));
            assertEquals(5, logins.get());
            assertEquals("[guest:0, guest:0, guest:0, guest:0, guest:0, guest:0]", sorted(storedStatuses()));
            assertTrue(heard.toString(), heard.contains("result=result: http_error:500"));
        } finally {
            errors.stop(0);
        }
    }

    @Test
    public void aReportWhoseNetworkDropsAgainWaitsForItInsteadOfFailing() throws Exception {
        ALYAnalysis.init(app, "key1", "chan1");
        SdkTestSupport.await(() -> "U1".equals(ALYAnalysis.getUserId()));
        flushHandler();
        ShadowConnectivityManager network = shadowOf(app.getSystemService(ConnectivityManager.class));
        NetworkInfo up = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        // the network is lost again while the listeners before the report hear that it came up
        ConnectivityListener dropper = (available, wifi) -> network.setActiveNetworkInfo(null);
        NetworkMonitor.getInstance().addListener(dropper);
        ZFLogReport.logReport("game1", "user1", "info1");
        network.setActiveNetworkInfo(up);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard.toString(), heard.get(heard.size() - 1).startsWith("start="));
        NetworkMonitor.getInstance().removeListener(dropper);
        network.setActiveNetworkInfo(up);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        SdkTestSupport.await(() -> heard.get(heard.size() - 1).startsWith("result="));
        assertEquals("game1", servers.received("/log/report").get(0).form().get("report_type"));
    }

    @Test
    public void deviceInfoJsonParsesWithItsTextValues() throws Exception {
        JSONObject json = new JSONObject(new DeviceInfo(app).toJson());
        assertEquals(Locale.getDefault().getLanguage(), json.getString("language"));
        assertTrue(json.getString("resolution").matches("\\d+x\\d+"));
        assertTrue(json.getString("timezone").startsWith("TimeZone "));
    }

    /** Waits until the SDK's handler thread has run what was posted to it so far. */
    private static void flushHandler() throws InterruptedException {
        CountDownLatch handled = new CountDownLatch(1);
        AnalysisController.getInstance().getHandler().post(handled::countDown);
        assertTrue(handled.await(10, TimeUnit.SECONDS));
    }

    private static List<String> bodies(List<AnalyticsServers.Request> requests) {
        List<String> list = new ArrayList<>();
        requests.forEach(r -> list.add(r.body));
        return list;
    }

    private List<String> storedStatuses() {
        List<String> values = new ArrayList<>();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("alysdk_.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT value FROM events WHERE key = ?", new String[]{"login_status"})) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        } catch (SQLiteException notCreatedYet) {
        }
        return statuses(values);
    }

    /** The login status events among stored event values, each as "account id:status". */
    private static List<String> statuses(List<String> texts) {
        List<String> list = new ArrayList<>();
        for (String text : texts) {
            for (String record : text.split(";")) {
                String[] fields = record.split("\u0001");
                if (fields.length > 4 && fields[3].equals("login_status")) {
                    String map = new String(Base64.getDecoder().decode(fields[4]));
                    list.add(map.replaceAll(".*account_id:(\\w+).*", "$1") + ":" + map.replaceAll(".*status:(\\d).*", "$1"));
                }
            }
        }
        return list;
    }

    private static String sorted(List<String> list) {
        Collections.sort(list);
        return list.toString();
    }
}
