package com.zaltavik.example;

import android.app.Activity;

import com.zaltavik.SdkTestSupport;
import com.zaltavik.account.ALYLogin;
import com.zaltavik.device.LogReportManager;
import com.zaltavik.sdk.ALYAnalysis;
import com.zaltavik.stubs.AnalyticsServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/**
 * An app's logins and log report, run under Robolectric with the servers stand-in in the same JVM.
 * Arguments: appKey channel guestId twitterPlayerId twitterId twitterUserName twitterToken
 * reportType purchaseInfo signature.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountExample {

    public static void main(String[] args) {
        SdkTestSupport.runExample(AccountExample.class, args);
    }

    @Test
    public void run() throws Exception {
        String[] a = System.getProperty("example.args").split("\u0001");
        AnalyticsServers servers = SdkTestSupport.servers();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ALYAnalysis.init(activity, a[0], a[1]);
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        LogReportManager.getInstance().setReportListener((state, desc) -> {
            heard.add(state);
            System.out.println("report listener: " + state + " " + desc);
        });
        ALYLogin.guestLogin(a[2]);
        ALYLogin.twitterLogin(a[3], Long.parseLong(a[4]), a[5], a[6]);
        LogReportManager.getInstance().logReport(activity, a[7], a[8], a[9]);
        SdkTestSupport.await(() -> heard.contains("result") && servers.received("/account/log").size() == 2
                && uploaded(servers).split("\u0001login_status\u0001", -1).length == 5);
        printReceived(servers);
        servers.stop();
    }

    /** The bodies the log server received, one after the other. */
    static String uploaded(AnalyticsServers servers) {
        StringBuilder sb = new StringBuilder();
        for (AnalyticsServers.Request r : servers.received("/log")) {
            sb.append(r.path.equals("/log") ? r.body : "");
        }
        return sb.toString();
    }

    /** Prints what the account and report servers received and each event uploaded, its value decoded. */
    static void printReceived(AnalyticsServers servers) {
        for (AnalyticsServers.Request r : servers.received("/account/log")) {
            System.out.println("account server: " + r.form());
        }
        for (AnalyticsServers.Request r : servers.received("/log/report")) {
            System.out.println("report server: " + r.form());
        }
        for (String record : uploaded(servers).split(";")) {
            String[] fields = record.split("\u0001", -1);
            String value = fields.length > 4 && !fields[4].isEmpty() ? new String(Base64.getDecoder().decode(fields[4])) : "";
            System.out.println("log server: event " + fields[3] + " value " + value);
        }
    }
}
