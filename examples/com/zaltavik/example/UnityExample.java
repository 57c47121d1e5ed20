package com.zaltavik.example;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;
import com.zaltavik.SdkTestSupport;
import com.zaltavik.stubs.AnalyticsServers;
import com.zaltavik.unity.UPTraceProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Unity's part under Robolectric: the game's activity becomes the player's current activity and
 * the game's scripts call UPTraceProxy. Arguments: appKey channel zone logKey stringKey=value
 * mapKey mapJson countKey customerId reportGameId reportUserId reportUserInfo guestId.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    public static void main(String[] args) {
        SdkTestSupport.runExample(UnityExample.class, args);
    }

    @Test
    public void run() throws Exception {
        String[] a = System.getProperty("example.args").split("\u0001");
        AnalyticsServers servers = SdkTestSupport.servers();
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();

        UPTraceProxy.initTrace("GameManager", "OnSdkMessage", a[0], a[1], Integer.parseInt(a[2]));
        UPTraceProxy.logKey(a[3]);
        UPTraceProxy.logString(a[4].split("=")[0], a[4].split("=")[1]);
        UPTraceProxy.logMap(a[5], a[6]);
        UPTraceProxy.countKey(a[7]);
        UPTraceProxy.setCustomerId(a[8]);
        System.out.println("getCustomerId -> " + UPTraceProxy.getCustomerId());
        System.out.println("getOpenId -> " + UPTraceProxy.getOpenId());
        UPTraceProxy.logReport(a[9], a[10], a[11]);
        UPTraceProxy.guestLogin(a[12]);
        SdkTestSupport.await(() -> UPTraceProxy.getUserId() != null && servers.received("/log/report").size() == 1
                && AccountExample.uploaded(servers).split("\u0001login_status\u0001", -1).length == 3);
        System.out.println("getUserId -> " + UPTraceProxy.getUserId());
        for (AnalyticsServers.Request r : servers.received("/userRegister")) {
            System.out.println("register server: device " + r.form().get("device_id") + " app " + r.form().get("app_key"));
        }
        AccountExample.printReceived(servers);
        servers.stop();
    }
}
