package com.calsario.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaltavik.SdkTestSupport;
import com.zaltavik.sdk.ALYAnalysis;
import com.zaltavik.stubs.AnalyticsServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

        SdkTestSupport.await(() -> "1".equals(com.zaltavik.analysis.utils.prefs.AppUtils.getString(com.zaltavik.analysis.strings.StringConstants.installSentKey)));
        PromotionConfig.sendInstall();
        PromotionConfig.loadConfig();
        Thread.sleep(200);
        assertEquals(1, servers.received("/install").size());
        servers.stop();
    }
}
