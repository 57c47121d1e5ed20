package com.zaltavik.example;

import android.app.Activity;
import android.os.Bundle;

import com.zaltavik.SdkTestSupport;
import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.sdk.ALYAnalysis;
import com.zaltavik.stubs.AnalyticsServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The example app, run under Robolectric with the servers stand-in in the same JVM. Arguments:
 * appKey channel zone customerId extraKey=extraValue config-json event... where an event is key,
 * key=value, key:a=1,b=2 (a map) or +key (count). The activity inits the SDK; the events are logged
 * once the config has been fetched, as an app's later calls would be.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    public static class MainActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            List<String> args = Arrays.asList(System.getProperty("example.args").split("\u0001"));
            ALYAnalysis.initWithZone(this, args.get(0), args.get(1), Integer.parseInt(args.get(2)));
            ALYAnalysis.setCustomerId(args.get(3));
            String[] extra = args.get(4).split("=", 2);
            ALYAnalysis.setExtra(Collections.singletonMap(extra[0], extra[1]));
        }
    }

    /** The app's later calls, one per event argument. */
    static void logEvents(List<String> events) {
        for (String event : events) {
            if (event.startsWith("+")) {
                ALYAnalysis.count(event.substring(1));
            } else if (event.contains(":")) {
                Map<String, String> map = new HashMap<>();
                for (String pair : event.substring(event.indexOf(':') + 1).split(",")) {
                    map.put(pair.split("=")[0], pair.split("=")[1]);
                }
                ALYAnalysis.log(event.substring(0, event.indexOf(':')), map);
            } else if (event.contains("=")) {
                ALYAnalysis.log(event.split("=")[0], event.split("=")[1]);
            } else {
                ALYAnalysis.log(event);
            }
        }
    }

    public static void main(String[] args) {
        SdkTestSupport.runExample(ExampleApp.class, args);
    }

    @Test
    public void run() throws Exception {
        AnalyticsServers servers = SdkTestSupport.servers();
        servers.setConfig(System.getProperty("example.args").split("\u0001")[5]);
        Robolectric.buildActivity(MainActivity.class).setup();
        SdkTestSupport.await(() -> AnalysisController.getInstance().getState().config != null);
        List<String> args = Arrays.asList(System.getProperty("example.args").split("\u0001"));
        logEvents(args.subList(6, args.size()));
        SdkTestSupport.await(() -> ALYAnalysis.getUserId() != null && !servers.received("/log").isEmpty());
        Thread.sleep(500);
        SdkTestSupport.await(() -> true);
        for (AnalyticsServers.Request r : servers.received("/userRegister")) {
            System.out.println("register server: device " + r.form().get("device_id") + " app " + r.form().get("app_key"));
        }
        System.out.println("conf server served: " + System.getProperty("example.args").split("\u0001")[5]);
        for (AnalyticsServers.Request r : servers.received("/log")) {
            for (String record : r.body.split(";")) {
                String[] fields = record.split("\u0001", -1);
                String value = fields.length > 4 && !fields[4].isEmpty() ? new String(Base64.getDecoder().decode(fields[4])) : "";
                System.out.println("log server: event " + fields[3] + " value " + value);
            }
        }
        System.out.println("getUserId " + ALYAnalysis.getUserId() + ", getOpenId " + ALYAnalysis.getOpenId()
                + ", getCustomerId " + ALYAnalysis.getCustomerId() + ", getExtraMap " + ALYAnalysis.getExtraMap());
        servers.stop();
    }
}
