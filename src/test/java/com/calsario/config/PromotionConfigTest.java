package com.calsario.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaltavik.SdkTestSupport;
import com.zaltavik.analysis.strings.StringConstants;
import com.zaltavik.analysis.utils.prefs.AppUtils;
import com.zaltavik.sdk.ALYAnalysis;
import com.zaltavik.stubs.AnalyticsServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PromotionConfigTest {

    /** The promotion file in the assets is applied from init's callback; the install is reported once. */
    @Test
    public void promotedInstallIsReportedOnceWithTheConfiguredSourceAndChannel() throws Exception {
        SdkTestSupport.resetCore();
        AnalyticsServers servers = SdkTestSupport.servers();
        ALYAnalysis.init(RuntimeEnvironment.getApplication(), "key1", "chan1");
        SdkTestSupport.await(() -> !servers.received("/install").isEmpty());
        assertTrue(PromotionConfig.isApkPromotion());
        assertEquals("gp", PromotionConfig.getSource());
        assertEquals("promo1", PromotionConfig.getChannel());
        Map<String, String> install = servers.received("/install").get(0).form();
        assertEquals("gp", install.get("source"));
        assertEquals("promo1", install.get("channel"));
        assertTrue(install.get("gaid").length() > 0);

        SdkTestSupport.await(() -> "1".equals(AppUtils.getString(StringConstants.installSentKey)));
        PromotionConfig.sendInstall();
        PromotionConfig.loadConfig();
        Thread.sleep(200);
        assertEquals(1, servers.received("/install").size());
        servers.stop();
    }

    /** Turning a stored promotion off logs D1 with the source and the referrer's second field. */
    @Test
    public void promotionTurnedOffLogsD1() throws Exception {
        SdkTestSupport.resetCore();
        AnalyticsServers servers = SdkTestSupport.servers();
        ALYAnalysis.init(RuntimeEnvironment.getApplication(), "key1", "chan1");
        SdkTestSupport.await(() -> "promo1".equals(PromotionConfig.getChannel()) && PromotionConfig.isApkPromotion());
        AppUtils.putString(StringConstants.installReferrerKey, "a%2Cb%2Cc");
        Method applyPromotion = PromotionConfig.class.getDeclaredMethod("applyPromotion", boolean.class);
        applyPromotion.setAccessible(true);
        applyPromotion.invoke(null, false);
        assertFalse(PromotionConfig.isApkPromotion());
        String d1 = "\u0001D1\u0001" + Base64.getEncoder().encodeToString("gp_b".getBytes(StandardCharsets.UTF_8));
        SdkTestSupport.await(() -> servers.received("/log").stream().anyMatch(r -> r.body.contains(d1)));
        servers.stop();
    }
}
