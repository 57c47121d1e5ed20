/*
 * Static bridge between the game's JavaScript side and Android. Script code calls these methods to
 * open links and mail, log analytics events to ALYAnalysis and AppsFlyer, and drive banner,
 * interstitial and rewarded-video ads. Results go back to the script as JavaScript strings
 * evaluated on the GL thread. Every method that uses the activity reads the one stored by init, so
 * init must run first. Rewarded videos flow from new_showVideo: its load callback sets videoLoaded
 * and logs through HolaLog_WatchVideo, which also reads itemid and status set earlier by
 * HolaLog_clickWatchVideo, and its reward listener picks a reward call by placement name.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.zaltavik.account.ALYLogin;
import com.zaltavik.sdk.ALYAnalysis;
import com.appsflyer.AppsFlyerLib;
import com.up.ads.UPAdsSdk;
import com.up.ads.UPInterstitialAd;
import com.up.ads.UPRewardVideoAd;
import com.up.ads.wrapper.banner.UPBannerAdListener;
import com.up.ads.wrapper.banner.UPGameEasyBannerWrapper;
import com.up.ads.wrapper.interstitial.UPInterstitialLoadCallback;
import com.up.ads.wrapper.video.UPRewardVideoAdListener;
import com.up.ads.wrapper.video.UPRewardVideoLoadCallback;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

public class ClientAndroid
{
    /**
     * Activity shared by the methods below. It stays null until init runs, so any method that
     * touches it before then throws NullPointerException.
     */
    public static AppActivity sActivity = null;

    public static void init(AppActivity activity) {
        sActivity = activity;
    }

    /**
     * Time in milliseconds of the last back press that showed the quit toast. It starts at 0, so
     * the first exitApp call with a window of 1000 shows the toast, because the elapsed time is
     * the whole clock value.
     */
    private static long firstbackTime;


    /**
     * Hands the URL to whatever app handles ACTION_VIEW. If no app does, startActivity throws
     * ActivityNotFoundException.
     */
    public static void urlView(String url) {
        sActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens a chooser of apps for a mailto-style URI. The subject ends with
     * "(model,release,version,)", including the trailing comma, built from Build fields and
     * getAppVersionName.
     */
    public static void mailTo(String url)
    {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
        TelephonyManager telephonyManager = (TelephonyManager)sActivity.getSystemService(Context.TELEPHONY_SERVICE);
        intent.putExtra(Intent.EXTRA_SUBJECT,
                "Mahjong Solitaire feedback(" +
                        Build.MODEL + "," +
                        Build.VERSION.RELEASE + "," +
                        getAppVersionName(sActivity) + ",)");
        sActivity.startActivity(Intent.createChooser(intent, "Send Email"));
    }

    /**
     * Returns the installed package's versionName. It returns an empty string when that name is
     * null or empty, or when the package lookup throws; in that case the exception is only logged
     * and the initial "" is returned.
     */
    public static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return versionName;
    }


    public static void showTaskList()
    {
        STComm.debugLog("showTaskList~~~~~~~~~~~~~~~~~~~~~");
    }

    public static void showTaskFollow()
    {
        STComm.debugLog("showTaskFollow~~~~~~~~~~~~~~~~~~~~~");

        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
            }
        });
    }

    public static boolean hasOffer(int offerID, boolean playTips)
    {
        STComm.debugLog("hasOffer~~~~~~~~~~~~~~~~~~~~~");

        return false;
    }

    /**
     * Reads the device ID on the GL thread and calls the script's setDeviceID with it wrapped in
     * double quotes. The ID is inserted as-is, so it must not contain a quote or backslash.
     */
    public static void setDeviceID()
    {
        sActivity.runOnGLThread (new Runnable() {
            @Override
            public void run ()
            {
                String deviceId = sActivity.getDeviceID();
                Cocos2dxJavascriptJavaBridge.evalString("setDeviceID(\"" + deviceId + "\");");
                STComm.debugLog("=====>setDeviceID" + deviceId);
            }
        });}

    /**
     * Runs add_hint on the GL thread, where the script engine lives. The int is wrapped in quotes,
     * so a count of 1 becomes add_hint("1").
     */
    public static void vedioRewardByHint(final int hintCnt) {
        sActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                STComm.debugLog("=====>video reward hint" + hintCnt);
                Cocos2dxJavascriptJavaBridge.evalString("add_hint(\"" + hintCnt + "\");");

            }
        });
    }

    /**
     * Same pattern as vedioRewardByHint, except the count already arrives as a string and goes to
     * add_shuffle.
     */
    public static void vedioRewardByShuffle(final String shuffleCnt)
    {
        sActivity.runOnGLThread (new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("add_shuffle(\"" + shuffleCnt + "\");");
                STComm.debugLog("=====>video reward shuffle" + shuffleCnt);

            }
        });
    }

    /**
     * Takes no amount; the script's LevelDoubleReward decides what is doubled.
     */
    public static void vedioRewardByLevel()
    {
        sActivity.runOnGLThread (new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("LevelDoubleReward();");
                STComm.debugLog("=====>video reward doubleReward");
            }
        });
    }

    /**
     * Like vedioRewardByLevel but calls ChallengeDoubleReward; both log the same debug text.
     */
    public static void vedioRewardByChallenge()
    {
        sActivity.runOnGLThread (new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("ChallengeDoubleReward();");
                STComm.debugLog("=====>video reward doubleReward");
            }
        });
    }


    /**
     * new_showVideo passes "20" here, which reaches the script as addCoins("20").
     */
    public static void vedioRewardByCoins(final String CoinsCnt)
    {
        sActivity.runOnGLThread (new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("addCoins(\"" + CoinsCnt + "\");");
                STComm.debugLog("=====>video reward vedioRewardByCoins");
            }
        });
    }



    /**
     * Runs OnResumeGameAd in the script on the GL thread, the same way as the reward callbacks.
     */
    public static void OnResumeShowGameAd() {
        sActivity.runOnGLThread(new Runnable() {
            @Override
            public void run()
            {
                Cocos2dxJavascriptJavaBridge.evalString("OnResumeGameAd();");
                STComm.debugLog("=====>android  OnResumeGameAd");
            }
        });
    }

    public static void showVedioAd() {
    }

    public static boolean isVideoReady() {
        return false;
    }

    public static void showBanner() {
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    public static void showNativeAd(int x, int y, int w, int h) {
        STComm.debugLog("javashowNativeAd, onEnter");
    }

    public static void hideNativeAd() {
    }

    public static void hideBanner() {
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    public static void showDebugInfo(String str) {
        STComm.debugLog("=====>"+str);
    }

    public static void showGameAds(){ }

    public static void showGameAdsPrepare() {}

    public static boolean getNativeLoaded(){
        return false;
    }

    public static void statisticalWindowEvent(int status) {
    }

    public static int hasVideoOrTask() {
        return 0;
    }

    public static boolean getCheckCtrl(){
        return false;
    }

    /**
     * timeLeft is only logged. The call then runs exitApp on the UI thread with a one-second
     * window, so two calls within 1000 ms close the app.
     */
    public static void showExitGameBoard(final String timeLeft) {
        STComm.debugLog("=====>time" + timeLeft);
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClientAndroid.exitApp(1000);
            }
        });
    }

    // 两次"退出"之间的限定时间 这里用1秒
    public static void exitApp(long exitTime) {
        // Double-press exit: if at least exitTime ms have passed since the recorded press, it
        // shows a toast and records now; otherwise it finishes the activity and ends the process.
        // With 1000, presses at t=5000 and t=5600 quit, while presses at t=5000 and t=6200 show
        // the toast twice.
        if ((System.currentTimeMillis() - firstbackTime) >= exitTime) {
            Toast.makeText(sActivity, "Press again to quit.",
                    Toast.LENGTH_SHORT).show();
            firstbackTime = System.currentTimeMillis();
        } else {
            sActivity.finish();
            System.exit(0);
        }
    }

    /**
     * Set to true by the interstitial load callback for the four listed placements and by the
     * rewarded-video load success callback.
     */
    public static boolean isAdtoOnResume = false;
    /**
     * Returns the ad SDK's A/B config for key as JSON text, or the four-letter string "null" when
     * there is none. The script side must therefore compare against that text rather than a real
     * null.
     */
    public static String getABTestData(String key){
        showDebugInfo("this is AB test begin");
        JSONObject ABObject = UPAdsSdk.getAbtConfig(key);
        if(ABObject == null) {
            return "null";
        }else {
            String abtestInfo = ABObject.toString();
            showDebugInfo("this is AB test end:"+abtestInfo);
            return abtestInfo;
        }
    }


    public static long pretime=0;
    public static void HolaLog_EnterApp(){
        ALYAnalysis.log("T01");
        Map<String, String> params = new HashMap<>();
    }

    /**
     * Forwards the time string unchanged as the single value of event T02.
     */
    public static void HolaLog_AppUseTime(String time){
        ALYAnalysis.log("T02",time);
        STComm.debugLog("=====> T02  time"+time);
    }

    public static void HolaLog_MainMenuBtn(String e){
        ALYAnalysis.log("T06",e);
    }



    /**
     * Puts the device ID under U plus the five caller values, logs T0F, and then logs the same
     * device ID in as a guest. The guest login therefore repeats on every call.
     */
    public static void HolaLog_LoadSuccess(String A,String B,String C,String D,String E){
        String user = sActivity.getDeviceID();
        java.util.Map<String, String> params = new java.util.HashMap<String, String>();
        params.put("U", user);
        params.put("A", A);
        params.put("B", B);
        params.put("C", C);
        params.put("D", D);
        params.put("E", E);
        ALYAnalysis.log("T0F", params);
        ALYLogin.guestLogin(user);
        STComm.debugLog("=====> T0F");
    }

    /**
     * Same map shape as HolaLog_LoadSuccess, with the device ID under U; the keys mirror the
     * parameter names and the event is T08.
     */
    public static void HolaLog_GamePlay(String M,String G,String A,String I){
        String user = sActivity.getDeviceID();
        java.util.Map<String, String> params = new java.util.HashMap<String, String>();
        params.put("U", user);
        params.put("M", M);
        params.put("G", G);
        params.put("A", A);
        params.put("I", I);
        ALYAnalysis.log("T08", params);
        STComm.debugLog("=====> T08");
    }


    /**
     * Eight caller values plus U. A null argument is stored as a null map value, since HashMap
     * accepts nulls.
     */
    public static void HolaLog_GameFinish(String M,String G,String R,String D,String P,String S,String C,String F){
        String user = sActivity.getDeviceID();
        java.util.Map<String, String> params = new java.util.HashMap<String, String>();
        params.put("U", user);
        params.put("M", M);
        params.put("G", G);
        params.put("R", R);
        params.put("D", D);
        params.put("P", P);
        params.put("S", S);
        params.put("C", C);
        params.put("F", F);
        ALYAnalysis.log("T09", params);
        STComm.debugLog("=====> T09");
    }


    /**
     * These values pass between calls. HolaLog_clickWatchVideo sets itemid and status.
     * new_showVideo and new_showGameAds set strvideoReady. The video load callback sets videoLoaded and
     * then logs. A value left from an earlier round is reused, and one that was never set goes
     * into the map as null.
     */
    private static String itemid;
    private static String strvideoReady;
    private static String status;
    private static String videoLoaded;
    /**
     * Unlike HolaLog_WatchVideo, this takes all three values from the caller, reads no shared
     * field and adds no device ID.
     */
    public static void HolaLog_showWatchVideo(String I,String R,String S){
        java.util.Map<String, String> params = new java.util.HashMap<String, String>();
        params.put("I", I);
        params.put("R", R);
        params.put("S", S);
        ALYAnalysis.log("T0R", params);
        STComm.debugLog("=====> T0R");
    }


    /**
     * Logs T0O from the shared fields, then maps itemid to an AppsFlyer event name. An unknown or
     * null itemid sends "no_event"; for example, after HolaLog_clickWatchVideo("3", s), the next
     * load callback reports rw_Free_Hint.
     */
    public static void HolaLog_WatchVideo(){
        // Raw map: shared between ALYAnalysis and AppsFlyer
        java.util.Map params = new java.util.HashMap();
        params.put("I", itemid);
        params.put("R", strvideoReady);
        params.put("E", videoLoaded);
        params.put("S", status);
        ALYAnalysis.log("T0O", params);

        String eventName = "no_event";
        if("1".equals(itemid)){
            eventName = "rw_Double_Rewards";
        }else if("2".equals(itemid)){
            eventName = "rw_Free_Shuffle";
        }else if("3".equals(itemid)){
            eventName = "rw_Free_Hint";
        }else if("4".equals(itemid)){
            eventName = "rw_Free_Coins";
        }else if("5".equals(itemid)){
            eventName = "rw_Store_Close";
        }else if("6".equals(itemid)){
            eventName = "rw_Daily_Challenge";
        }
        // The same map that went to ALYAnalysis goes to AppsFlyer, so both receive identical I, R,
        // E and S values.
        AppsFlyerLib.getInstance().trackEvent(sActivity.getApplicationContext(), eventName, params);
        STComm.debugLog("=====> T0O");
    }

    /**
     * Must run before the video load callback fires for that click to be reported with it. Both
     * values persist until the next call.
     */
    public static void HolaLog_clickWatchVideo(String i, String s){
        itemid = i;
        status = s;
    }

    /**
     * Same idea as HolaLog_WatchVideo, but for interstitial placements taken from I. For example,
     * I = "2" sends in_Pause; the map goes to AppsFlyer first, then to ALYAnalysis as T0S.
     */
    public static void HolaLog_showAds(String I,String R,String E){
        java.util.Map params = new java.util.HashMap();
        params.put("I", I);
        params.put("R", R);
        params.put("E", E);
        String eventName = "no_event";
        if("1".equals(I)){
            eventName = "in_Level_Pass";
        }else if("2".equals(I)){
            eventName = "in_Pause";
        }else if("3".equals(I)){
            eventName = "in_Wake_Up";
        }else if("4".equals(I)){
            eventName = "in_Reward_Level";
        }
        AppsFlyerLib.getInstance().trackEvent(sActivity.getApplicationContext(), eventName, params);
        ALYAnalysis.log("T0S", params);
        STComm.debugLog("=====> T0S");
    }



    public static void AF_PurchaseSuccess(float P,String I){
        Map<String, Object> eventValues = new HashMap<String, Object>();
        eventValues.put("af_revenue",P);
        eventValues.put("af_content_type","category_a");
        eventValues.put("af_content_id",I);
        eventValues.put("af_currency","USD");
        AppsFlyerLib.getInstance().trackEvent(sActivity.getApplicationContext(), "af_purchase", eventValues);
        STComm.debugLog("=====> AppsFlyerLib"+P+"  "+I);
    }

    /**
     * Device ID under U plus seven caller values, logged as T0E.
     */
    public static void HolaLog_PurchaseSuccess(String M,String G,String S,String I,String A,String C,String D){
        String user = sActivity.getDeviceID();
        java.util.Map<String, String> params = new java.util.HashMap<String, String>();
        params.put("U", user);
        params.put("M", M);
        params.put("G", G);
        params.put("S", S);
        params.put("I", I);
        params.put("A", A);
        params.put("C", C);
        params.put("D", D);
        ALYAnalysis.log("T0E", params);
        STComm.debugLog("=====> T0E");
    }

    /**
     * Same eight keys as HolaLog_Coin but logged as T0H, so the two differ only by event code.
     */
    public static void HolaLog_Prop(String M,String G,String E,String I,String C,String A,String O){
        String user = sActivity.getDeviceID();
        java.util.Map<String, String> params = new java.util.HashMap<String, String>();
        params.put("U", user);
        params.put("M", M);
        params.put("G", G);
        params.put("E", E);
        params.put("I", I);
        params.put("C", C);
        params.put("A", A);
        params.put("O", O);
        ALYAnalysis.log("T0H", params);
        STComm.debugLog("=====> T0H");
    }

    /**
     * Same keys as HolaLog_Prop, logged as T0G.
     */
    public static void HolaLog_Coin(String M,String G,String E,String I,String C,String A,String O){
        String user = sActivity.getDeviceID();
        java.util.Map<String, String> params = new java.util.HashMap<String, String>();
        params.put("U", user);
        params.put("M", M);
        params.put("G", G);
        params.put("E", E);
        params.put("I", I);
        params.put("C", C);
        params.put("A", A);
        params.put("O", O);
        ALYAnalysis.log("T0G", params);
        STComm.debugLog("=====> T0G");
    }

    /**
     * No device ID here, unlike the purchase and item logs.
     */
    public static void HolaLog_ClickShopNormal(String M,String G,String S){
        java.util.Map<String, String> params = new java.util.HashMap<String, String>();
        params.put("M", M);
        params.put("G", G);
        params.put("S", S);
        ALYAnalysis.log("T0C", params);
        STComm.debugLog("=====> T0C");
    }

    /**
     * Adds T to the HolaLog_ClickShopNormal keys and logs under T0C1.
     */
    public static void HolaLog_ClickShopMistake(String M,String G,String S,String T){
        java.util.Map<String, String> params = new java.util.HashMap<String, String>();
        params.put("M", M);
        params.put("G", G);
        params.put("S", S);
        params.put("T", T);
        ALYAnalysis.log("T0C1", params);
        STComm.debugLog("=====> T0C1");
    }

    public static void HolaLog_ClickProduct(String M,String G,String S,String I){
        java.util.Map<String, String> params = new java.util.HashMap<String, String>();
        params.put("M", M);
        params.put("G", G);
        params.put("S", S);
        params.put("I", I);
        ALYAnalysis.log("T0D", params);
        STComm.debugLog("=====> T0D");
    }



    // ----------------------------------------new ads------------------------------------------------------------------
    public static void GameAdOnloadSuccess(final String Adname) {
        // Tells the script on the GL thread which interstitial placement loaded, passing Adname in
        // quotes.
        sActivity.runOnGLThread(new Runnable() {
            @Override
            public void run()
            {
                Cocos2dxJavascriptJavaBridge.evalString("GameAdOnLoadSuccess(\"" + Adname + "\");");
                STComm.debugLog("=====>android  OnResumeGameAd"+Adname);
            }
        });
    }

    /**
     * new_showBanner calls this right after showing the banner rather than from a load callback,
     * so it fires whether or not an ad is filled.
     */
    public static void BannerOnloadSuccess() {
        sActivity.runOnGLThread(new Runnable() {
            @Override
            public void run()
            {
                Cocos2dxJavascriptJavaBridge.evalString("BannerOnLoadSuccess();");
            }
        });

    }

    /**
     * Called from the reward callback after the reward method, so its script call is queued on the
     * GL thread after the reward's script call.
     */
    public static void VideOnloadSuccess() {
        sActivity.runOnGLThread(new Runnable() {
            @Override
            public void run()
            {
                Cocos2dxJavascriptJavaBridge.evalString("VideoOnLoadSuccess();");
            }
        });
    }



    /**
     * On every call, initialises the banner wrapper with the activity and registers logging-only
     * listeners for placement "banner". It then shows the bottom banner on the main thread after
     * 10 ms and reports BannerOnLoadSuccess.
     */
    public static void new_showBanner(){
        String placeId = "banner";
        UPGameEasyBannerWrapper.getInstance().initGameBannerWithActivity(sActivity);
        UPGameEasyBannerWrapper.getInstance().addBannerCallbackAtADPlaceId(placeId, new UPBannerAdListener() {
            @Override
            public void onClicked() {
                Log.i("=====", "banner onClicked ");
            }

            @Override
            public void onDisplayed() {
                Log.i("=====", "banner onDisplayed ");
            }
        });
        // Posting through a main-looper Handler lets a caller on the script thread still show the
        // banner on the UI thread.
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                UPGameEasyBannerWrapper.getInstance().showBottomBannerAtADPlaceId(placeId);
                BannerOnloadSuccess();
            }
        }, 10);
    }

    /**
     * Hides on the main thread after the same 10 ms delay as new_showBanner, so a show posted just
     * before a hide runs first.
     */
    public static void new_hideBanner(){
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                UPGameEasyBannerWrapper.getInstance().hideBottomBanner();
            }
        }, 10);
    }


    /**
     * Builds a new UPInterstitialAd for the placement on each call and returns its isReady state.
     */
    public static boolean new_GameAdReady(String Adname) {
        UPInterstitialAd mUPInterstitialAd = new UPInterstitialAd(sActivity, Adname);
        if (mUPInterstitialAd.isReady()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Records readiness in strvideoReady as "1" or "0", shows the ad if it is ready, and then
     * always starts a load.
     */
    public static void new_showGameAds(final String Adname) {
        final UPInterstitialAd mUPInterstitialAd = new UPInterstitialAd(sActivity, Adname);
       if (mUPInterstitialAd.isReady()) {
           strvideoReady = "1";
           STComm.debugLog("=====this is android game ad Ready true:" + Adname);
        }else{
            strvideoReady = "0";
        }



        if (mUPInterstitialAd.isReady()) {
            mUPInterstitialAd.show();
            STComm.debugLog("=====this is game ad show");
        }
        // The load runs after any show. On success for one of the four listed placement IDs it
        // tells the script through GameAdOnLoadSuccess with Adname and sets isAdtoOnResume; other
        // IDs are only logged.
        mUPInterstitialAd.load(new UPInterstitialLoadCallback() {
            @Override
            public void onLoadSuccessed(String adPlaceId) {
                Log.i("=====this is android", "InterstitialAd " + adPlaceId + " onLoadSuccessed:");
                if(adPlaceId.equals("levelPass") || adPlaceId.equals("pause") || adPlaceId.equals("wakeUp") || adPlaceId.equals("rewardLevel") ){
                    GameAdOnloadSuccess(Adname);
                    isAdtoOnResume = true;
                }
            }

            @Override
            public void onLoadFailed(String adPlaceId) {
                Log.i("=====this is android", "InterstitialAd " + adPlaceId + " onLoadFailed:");
                if(adPlaceId.equals("levelPass") || adPlaceId.equals("pause") || adPlaceId.equals("wakeUp") || adPlaceId.equals("rewardLevel") ){

                }
            }
        });
    }


    /**
     * Readiness of the instance returned by UPRewardVideoAd.getInstance for the activity.
     */
    public static boolean new_VideoReady(){

       if (UPRewardVideoAd.getInstance(sActivity).isReady()) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Records readiness in strvideoReady, shows with the placement name if ready, starts a load
     * and then sets the listener. The load callbacks store videoLoaded as "0" or "1" and log T0O
     * through HolaLog_WatchVideo.
     */
    public static void new_showVideo(final String Videoname){

       final UPRewardVideoAd mUPRewardVideoAd = UPRewardVideoAd.getInstance(sActivity);
        STComm.debugLog("=====this is android show begin VideoName"+Videoname);
        if (mUPRewardVideoAd.isReady()) {
            strvideoReady = "1";
        }else{
            strvideoReady = "0";
        }
        if (mUPRewardVideoAd != null) {
            if (mUPRewardVideoAd.isReady()) {
                mUPRewardVideoAd.show(Videoname);
                STComm.debugLog("=====this is android show newshowvideo:"+Videoname);
            }
        }
        mUPRewardVideoAd.load(new UPRewardVideoLoadCallback() {
            @Override
            public void onLoadFailed() {
                STComm.debugLog("=====this is android newshowvideo failed:");
                videoLoaded = "0";
                HolaLog_WatchVideo();
            }

            @Override
            public void onLoadSuccessed() {
                STComm.debugLog("=====this is android newshowvideo success:");
                isAdtoOnResume = true;
                videoLoaded = "1";
                HolaLog_WatchVideo();
            }
        });
        // The listener is set after show and load are called, on every call, with this call's
        // Videoname captured for the reward choice.
        mUPRewardVideoAd.setUpVideoAdListener(new UPRewardVideoAdListener() {
            @Override
            public void onVideoAdDisplayed() {
                STComm.debugLog("=====this is android newshowvideo displayed:");
            }

            @Override
            public void onVideoAdClicked() {
                STComm.debugLog("=====this is android newshowvideo click:" );
            }

            @Override
            public void onVideoAdClosed() {
                STComm.debugLog("=====this is android newshowvideo close:");
            }

            @Override
            public void onVideoAdReward() {
                STComm.debugLog("=====this is android newshowvideo reward:");
                // freeHint grants 1 hint, freeShuffle 1 shuffle, and freeCoins or storeClose 20
                // coins; doubleRewards and dailyChallenge call the doubling functions. Any other
                // name grants nothing but still fires VideoOnLoadSuccess.
                if("freeHint".equals(Videoname)){
                    ClientAndroid.vedioRewardByHint(1);
                }else if("freeShuffle".equals(Videoname)){
                    ClientAndroid.vedioRewardByShuffle("1");
                }else if("doubleRewards".equals(Videoname)){
                    ClientAndroid.vedioRewardByLevel();
                }else if("dailyChallenge".equals(Videoname)){
                    ClientAndroid.vedioRewardByChallenge();
                }else if("freeCoins".equals(Videoname) || "storeClose".equals(Videoname)){
                    ClientAndroid.vedioRewardByCoins("20");
                }
                VideOnloadSuccess();
            }

            @Override
            public void onVideoAdDontReward(String arg0) {
                STComm.debugLog("=====this is android newshowvideo Dont reward:");
            }
        });
    }

    // ----------------------------------------new ads------------------------------------------------------------------
    public static void adjustEvent(String eventToken)
    {
    }
}
