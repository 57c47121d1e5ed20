package org.cocos2dx.javascript.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.PlayBillingService;
import com.garmevik.paylib.MagiPayManager;
import com.zaltavik.SdkTestSupport;
import com.zaltavik.stubs.AnalyticsServers;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.ClientAndroid;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;

/**
 * Starts the game's AppActivity under Robolectric, then plays the game's JavaScript: each argument
 * is one call, "name" or "name:arg1,arg2", made on ClientAndroid or else on MagiPayManager (the
 * last argument keeps any further commas, so "querySkuDetail:gem,coin" passes one text). It
 * prints the JavaScript evaluated ("JS: "), what the ads and AppsFlyer stand-ins did, each call's
 * return value, the intents started, toasts, whether the activity is finishing, and in the end
 * what the servers stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class CocosExample {
    public static void main(String[] args) {
        SdkTestSupport.runExample(CocosExample.class, args);
    }

    @Test
    public void run() throws Exception {
        AnalyticsServers servers = AnalyticsServers.start(0);
        System.setProperty("alysdk.server", servers.url());
        Application app = RuntimeEnvironment.getApplication();
        installGame(app);
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).create().get();
        System.out.println("AppActivity created: billing setup started, device id " + activity.getDeviceID());
        ShadowActivity shadow = shadowOf(activity);
        for (String call : System.getProperty("example.args", "").split("\u0001")) {
            if (call.isEmpty()) {
                continue;
            }
            System.out.println("> " + call);
            ShadowActivity.IntentSenderRequest buyScreen = shadow.getLastIntentSenderRequest();
            String toast = ShadowToast.getTextOfLatestToast();
            if (ExitTrap.exits(() -> play(call))) {
                System.out.println("System.exit called (this run's JVM kept)");
            }
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                System.out.println("intent started: " + intent.getAction() + " " + intent.getData());
                if (shadow.getLastIntentSenderRequest() != buyScreen) {
                    // The store's buy screen closes and hands its answer back to the activity.
                    buyScreen = shadow.getLastIntentSenderRequest();
                    shadow.callOnActivityResult(buyScreen.requestCode, Activity.RESULT_OK, intent);
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
            if (ShadowToast.getTextOfLatestToast() != toast) {
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            System.out.println("activity finishing: " + activity.isFinishing());
        }
        // The SDK sends from its own threads, some work delayed: move Robolectric's clock on a while.
        long end = System.currentTimeMillis() + 10000;
        while (servers.received("").stream().noneMatch(request -> request.path.equals("/log"))
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        System.out.println("servers stand-in received:");
        servers.received("").forEach(request -> System.out.println("  " + request));
        servers.stop();
    }

    /** The device's part: the game's manifest meta-data, and the Play store answering its bind. */
    public static void installGame(Application app) {
        Bundle metaData = new Bundle();
        metaData.putString("base64_public_key", "example-key");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending",
                PlayBillingService.class.getName()), Robolectric.setupService(PlayBillingService.class).onBind(null));
    }

    /** One call of the game's JavaScript, its text arguments turned into the parameter types. */
    private static void play(String call) {
        String name = call.split(":", 2)[0];
        for (Class<?> bridge : new Class<?>[] {ClientAndroid.class, MagiPayManager.class}) {
            for (Method method : bridge.getMethods()) {
                int count = method.getParameterCount();
                String[] args = call.contains(":") ? call.split(":", 2)[1].split(",", count) : new String[0];
                if (method.getName().equals(name) && args.length == count) {
                    Object[] values = new Object[args.length];
                    for (int i = 0; i < args.length; i++) {
                        Class<?> type = method.getParameterTypes()[i];
                        values[i] = type == int.class ? Integer.valueOf(args[i]) : type == long.class ? Long.valueOf(args[i])
                                : type == float.class ? Float.valueOf(args[i]) : args[i];
                    }
                    try {
                        Object result = method.invoke(null, values);
                        if (method.getReturnType() != void.class) {
                            System.out.println("returned: " + result);
                        }
                    } catch (InvocationTargetException e) {
                        throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                    return;
                }
            }
        }
        throw new IllegalArgumentException("no game call " + call);
    }
}
