package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.appsflyer.AppsFlyerLib;
import com.garmevik.paylib.MagiPayManager;
import com.zaltavik.SdkTestSupport;
import com.zaltavik.sdk.ALYAnalysis;
import com.zaltavik.stubs.AnalyticsServers;

import org.cocos2dx.javascript.example.CocosExample;
import org.cocos2dx.javascript.example.ExitTrap;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClientAndroidTest {
    private AnalyticsServers servers;
    private ActivityController<AppActivity> controller;
    private AppActivity activity;
    private final List<String> js = Cocos2dxJavascriptJavaBridge.evaluated;
    private final List<String> appsFlyer = AppsFlyerLib.getInstance().tracked;

    /** Starts the game's activity as the device would: manifest meta-data, Play store installed. */
    @Before
    public void startGame() throws Exception {
        SdkTestSupport.resetCore();
        SdkTestSupport.reset("org.cocos2dx.javascript.ClientAndroid", "com.up.ads.UPRewardVideoAd");
        servers = SdkTestSupport.servers();
        js.clear();
        appsFlyer.clear();
        CocosExample.installGame(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(AppActivity.class).create();
        activity = controller.get();
    }

    @After
    public void stopGame() {
        controller.destroy();
        servers.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The game asks for a video: a loaded one is shown, and the next is loaded. */
    private static void showVideo(String name) {
        ClientAndroid.new_showVideo(name);
        idle();
    }

    @Test
    public void gameCallsReachJavaScriptAnalyticsAndIntents() throws Exception {
        SdkTestSupport.await(() -> "U1".equals(ALYAnalysis.getUserId()));
        ClientAndroid.setDeviceID();
        ClientAndroid.HolaLog_clickWatchVideo("3", "1");
        showVideo("freeHint");
        showVideo("freeHint");
        ClientAndroid.urlView("https://example.com/more");
        SdkTestSupport.await(() -> servers.received("/log").stream().anyMatch(log -> log.body.contains("T0O")));
        js.remove("onSetup();");
        assertEquals(Arrays.asList("setDeviceID(\"" + activity.getDeviceID() + "\");", "add_hint(\"1\");",
                "VideoOnLoadSuccess();"), js);
        assertEquals("rw_Free_Hint {R=0, S=1, E=1, I=3}", appsFlyer.get(0));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://example.com/more", view.getDataString());
    }

    @Test
    public void activityBillingAnswersJavaScriptAndTakesTheBuyScreenResult() {
        MagiPayManager.queryInventory();
        idle();
        MagiPayManager.buyProduct("gem");
        ShadowActivity shadow = shadowOf(activity);
        shadow.callOnActivityResult(shadow.getLastIntentSenderRequest().requestCode, Activity.RESULT_OK,
                shadow.getNextStartedActivity());
        idle();
        assertEquals(Arrays.asList("onQueryInventory(2,\"IabHelper has not setup!\");", "onSetup();",
                "onBuyProduct(1,\"Problem purchasing item. (response: 1:User Canceled)\");"), js);
    }

    @Test
    public void eachVideoNameGetsItsReward() {
        showVideo("none");
        for (String name : new String[] {"freeHint", "freeShuffle", "doubleRewards", "dailyChallenge", "freeCoins",
                "storeClose", "other"}) {
            showVideo(name);
        }
        js.removeIf(script -> script.equals("VideoOnLoadSuccess();") || script.equals("onSetup();"));
        assertEquals(Arrays.asList("add_hint(\"1\");", "add_shuffle(\"1\");", "LevelDoubleReward();",
                "ChallengeDoubleReward();", "addCoins(\"20\");", "addCoins(\"20\");"), js);
    }

    @Test
    public void exitAppFinishesOnASecondPressWithinTheWindow() throws Exception {
        assertFalse(ExitTrap.exits(() -> ClientAndroid.exitApp(0)));
        Thread.sleep(30);
        assertFalse(ExitTrap.exits(() -> ClientAndroid.exitApp(20)));
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
        assertTrue(ExitTrap.exits(() -> ClientAndroid.exitApp(1000)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void videoAndAdEventsMapToAppsFlyerNames() {
        for (String item : new String[] {"1", "2", "3", "4", "5", "6", "7"}) {
            ClientAndroid.HolaLog_clickWatchVideo(item, "1");
            ClientAndroid.HolaLog_WatchVideo();
        }
        for (String place : new String[] {"1", "2", "3", "4", "5"}) {
            ClientAndroid.HolaLog_showAds(place, "1", "0");
        }
        appsFlyer.replaceAll(event -> event.split(" ")[0]);
        assertEquals(Arrays.asList("rw_Double_Rewards", "rw_Free_Shuffle", "rw_Free_Hint", "rw_Free_Coins",
                "rw_Store_Close", "rw_Daily_Challenge", "no_event", "in_Level_Pass", "in_Pause", "in_Wake_Up",
                "in_Reward_Level", "no_event"), appsFlyer);
    }

    @Test
    public void abTestDataWithoutAConfigIsTheTextNull() {
        assertEquals("null", ClientAndroid.getABTestData("level_ads"));
    }
}
