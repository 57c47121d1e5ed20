/*
 * Runs an app's SDK start-up, then one activity's start and stop, against servers started in this
 * JVM, and prints what they received. A referrer argument goes into a system property before
 * anything starts, so the install-referrer client reads it. The waits come in order: the referrer
 * report, then the first two session records on activity start, then the third on stop; each wait
 * gates the next step because records arrive from the SDK's own threads.
 */
package com.zaltavik.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.android.installreferrer.api.InstallReferrerClient;
import com.zaltavik.SdkTestSupport;
import com.zaltavik.analysis.core.ControllerHolder;
import com.zaltavik.analysis.referrer.ReferrerTracker;
import com.zaltavik.analysis.strings.StringConstants;
import com.zaltavik.sdk.ALYAnalysis;
import com.zaltavik.stubs.AnalyticsServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URLDecoder;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * An app starts the SDK and its session tracking, then an activity starts and stops. The install
 * referrer given on the command line is what the install-referrer stand-in hands over. Prints each
 * session record and the referrer report as the servers stand-in received them.
 */
@RunWith(RobolectricTestRunner.class)
public class LifecycleExample {

    public static void main(String[] args) {
        SdkTestSupport.runExample(LifecycleExample.class, args);
    }

    @Test
    public void run() throws Exception {
        // Empty or absent arguments leave the referrer property untouched.
        String referrer = System.getProperty("example.args", "").trim();
        if (!referrer.isEmpty()) {
            System.setProperty(InstallReferrerClient.REFERRER_PROPERTY, referrer);
        }
        AnalyticsServers servers = AnalyticsServers.start(0);
        // The SDK takes its server address from this property, so it is set before init.
        System.setProperty("alysdk.server", servers.url());
        Application app = RuntimeEnvironment.getApplication();
        // No Google Play services on this host: binding their advertising-id service fails.
        shadowOf(app).declareActionUnbindable(StringConstants.BIND_ACTION);

        System.out.println("launch: ALYAnalysis.init, ControllerHolder.init");
        ALYAnalysis.init(app, "demo_app_key", "demo_channel");
        ControllerHolder.init(app);
        SdkTestSupport.await(() -> servers.received("/referrer").size() >= 1);
        // The body is Base64 of a UTF-8 form string such as a=1&b=x%20y; each pair splits at its
        // first equals sign only, so values keep any further ones, and each value is URL-decoded.
        String report = new String(Base64.getDecoder().decode(servers.received("/referrer").get(0).body), "UTF-8");
        TreeMap<String, String> form = new TreeMap<>();
        for (String pair : report.split("&")) {
            String[] keyValue = pair.split("=", 2);
            form.put(keyValue[0], URLDecoder.decode(keyValue[1], "UTF-8"));
        }
        // The remainder is the map size minus the eight named keys, so 20 fields print as 12
        // device fields more.
        System.out.println("  referrer server received: " + pick(form, "device_model", "click_time", "install_time",
                "timestamp", "device_id", "limit_ad_tracking", "primary_app", "play_store")
                + " and " + (form.size() - 8) + " device fields more");

        System.out.println("activity start");
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Activity start yields two session records, startup first and session second, so both are
        // awaited before printing.
        SdkTestSupport.await(() -> servers.received("/session").size() >= 2);
        print(servers, 1, "startup");
        print(servers, 2, "session");

        System.out.println("activity stop");
        // Pausing then stopping yields the third, end-session record.
        activity.pause().stop();
        SdkTestSupport.await(() -> servers.received("/session").size() >= 3);
        print(servers, 3, "end-session");
        System.out.println("referrer marked reported: " + ReferrerTracker.isReferrerReported());
        servers.stop();
    }

    private static void print(AnalyticsServers servers, int count, String record) {
        // count is one-based: count 3 reads the third record received, at index 2.
        Map<String, String> form = servers.received("/session").get(count - 1).form();
        System.out.println("  session server received the " + record + " record: " + pick(form, "session_id", "session_count", "duration",
                "event_name", "active_time", "timestamp", "app_key", "device_id"));
    }

    /** The named fields that are there, in the order named. */
    private static Map<String, String> pick(Map<String, String> form, String... keys) {
        // A LinkedHashMap keeps the order the keys are named in, and keys missing from the form
        // are skipped rather than printed as null.
        Map<String, String> picked = new LinkedHashMap<>();
        for (String key : keys) {
            if (form.containsKey(key)) {
                picked.put(key, form.get(key));
            }
        }
        return picked;
    }
}
