package com.zaltavik.analysis.upload;

import com.zaltavik.analysis.sdk.api.ALYSDKConstant;

public class ServerUrls {

    public static final String ACCOUNT_LOG_URL = "https://accountkit.sdk-accounts.example/v1.0/account/log";

    private static final String TEST_LOG_URL = "https://sta-test.analytics.example/log";

    private static final String DEBUG_CONF_URL = "http://ecs-hk-01.analytics.example:99/tracking_sdk_conf.lua";

    private static final String[] LOG_URLS = new String[]{"https://c-sta.analytics.example/log", "https://c-sta-cn.analytics-cn.example/log"};

    /**
     * Both entries are identical, so the configuration URL is the same in either region.
     */
    private static final String[] CONF_URLS = new String[]{"https://i.analytics.example/tracking_sdk_conf.lua", "https://i.analytics.example/tracking_sdk_conf.lua"};

    private static final String[] REGISTER_URLS = new String[]{"https://a-sta.analytics.example/userRegister", "https://a-sta-cn.analytics-cn.example/userRegister"};

    // Index into the URL arrays: global servers first, China servers second
    private static final byte INDEX_GLOBAL = 0;

    private static final byte INDEX_CN = 1;

    public static final String INSTALL_URL = "https://i.analytics.example/install";

    /**
     * The setting alysdk.server (for example http://127.0.0.1:8080) takes the place of the
     * scheme, host and port of every server URL, so that a run reaches a server on this machine.
     */
    public static String route(String url) {
        String server = System.getProperty("alysdk.server");
        if (server == null || server.isEmpty()) {
            return url;
        }
        int path = url.indexOf('/', url.indexOf("//") + 2);
        return server + (path < 0 ? "" : url.substring(path));
    }

    public ServerUrls() {
    }

    /**
     * Index 1 is used when IS_GLOBAL is false, otherwise index 0.
     */
    public static String getConfUrl() {
        return CONF_URLS[!ALYSDKConstant.IS_GLOBAL ? INDEX_CN : INDEX_GLOBAL];
    }

    public static String getRegisterUrl() {
        return REGISTER_URLS[!ALYSDKConstant.IS_GLOBAL ? INDEX_CN : INDEX_GLOBAL];
    }

    public static String getLogUrl() {
        return LOG_URLS[!ALYSDKConstant.IS_GLOBAL ? INDEX_CN : INDEX_GLOBAL];
    }
}
