package com.zaltavik;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zaltavik.stubs.AnalyticsServers;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

import java.lang.reflect.Field;
import java.time.Duration;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: the servers stand-in on loopback, fresh SDK singletons for each test, and a
 * bounded wait that keeps the main looper running.
 */
public final class SdkTestSupport {
    private SdkTestSupport() {
    }

    /**
     * Runs an example's Robolectric-hosted class once: its arguments go in the property
     * example.args, joined by \u0001; the exit code tells whether it ran through.
     */
    public static void runExample(Class<?> hosted, String[] args) {
        System.setProperty("example.args", String.join("\u0001", args));
        Result result = new JUnitCore().run(hosted);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Starts the servers stand-in and points the SDK's server setting at it. */
    public static AnalyticsServers servers() throws Exception {
        AnalyticsServers servers = AnalyticsServers.start(0);
        System.setProperty("alysdk.server", servers.url());
        return servers;
    }

    /** Clears the static singletons and state of the named classes, so the next call builds anew. */
    public static void reset(String... classNames) throws Exception {
        for (String name : classNames) {
            Class<?> type = Class.forName(name);
            for (Field f : type.getDeclaredFields()) {
                int modifiers = f.getModifiers();
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !f.getType().isPrimitive()) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    /** Clears the SDK core's singletons. */
    public static void resetCore() throws Exception {
        reset("com.zaltavik.analysis.controller.AnalysisController",
                "com.zaltavik.analysis.network.monitor.NetworkMonitor",
                "com.zaltavik.analysis.utils.prefs.AppUtils");
        com.zaltavik.analysis.sdk.api.ALYSDKConstant.IS_GLOBAL = true;
    }

    /**
     * Waits up to twenty seconds for the condition. Each round moves Robolectric's clock on 50 ms (so
     * delayed work on the SDK's handler threads comes due) and runs the main looper.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met within 20 s");
    }
}
