/*
 * Reads the advertising id through the Google Play services AdvertisingIdClient and returns it. It
 * returns "" when the client gives no info or throws. A null info is logged only in debug mode,
 * while errors are always logged.
 */
package com.zaltavik.analysis.utils;

import android.content.Context;
import android.util.Log;

import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class GaidHelper {
    public static String getAdvertisingId(Context context) {
        String adid = "";
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient
                    .getAdvertisingIdInfo(context);
            if (adInfo != null) {
                adid = adInfo.getId();
            } else {
                if (ALYSDKConstant.sDebugLog) {
                    Log.i("====>\u00a0xxx",
                            "getGaid, AdvertisingIdClient adInfo is null.");
                }
            }
        } catch (Throwable e) {
            Log.i("====>\u00a0xxx", "getGaid, AdvertisingIdClient e:" + e);
            e.printStackTrace();
        }
        return adid;
    }
}
