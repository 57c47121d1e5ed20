package com.zaltavik.analysis.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.zaltavik.analysis.referrer.install.AttributionId;
import com.zaltavik.analysis.strings.StringConstants;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DeviceInfo2 {

    private static final String EMPTY = "";

    // Content provider queried for the attribution id
    private static final Uri ATTRIBUTION_URI =
            Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");


    private static long toGigabytes(double d){
        return Math.round(d / (1024*1024*1024d));
    }

    private static boolean isPackageInstalled(String packageName, Context context) {
        try {
            PackageManager mngr = context.getPackageManager();
            mngr.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    private static  String getCarrierName(Context context) {
        String carrierName = EMPTY;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            carrierName = tm.getNetworkOperatorName();
        } catch (Throwable e) {
        }
        return TextUtils.isEmpty(carrierName) ? "NoCarrier" : carrierName;
    }

    private static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(displayMetrics);
        } catch (Throwable e) {
        }
        return displayMetrics;
    }

    private static double getDensity(Context context){
        try {
            DisplayMetrics metrics = getDisplayMetrics(context);
            return metrics.density;
        } catch (Throwable t) {
            return 0;
        }
    }

    public static Map<String, String> getDeviceParams(Context context){
        Map<String, String> params = new HashMap<>();
        params.put(StringConstants.KEY_DEVICE_ID, DeviceInfo.getLocaleChannelKey(context));
        params.put(StringConstants.KEY_OPEN_ID, DeviceInfo.getOpenId());

        params.put(StringConstants.KEY_APP_PACKAGE_NAME, DeviceInfo.getPackageName(context));
        params.put(StringConstants.KEY_OS_VERSION, DeviceInfo.getOsVersion());
        params.put(StringConstants.KEY_SDK_INT, DeviceInfo.getSdkInt() + EMPTY);
        params.put(StringConstants.KEY_BRAND, DeviceInfo.getManufacturer());
        params.put(StringConstants.KEY_APP_VERSION_CODE, DeviceInfo.getVersionCode(context) + EMPTY);
        params.put(StringConstants.KEY_MODEL, DeviceInfo.getModel());
        params.put(StringConstants.KEY_SCREEN_WIDTH, DeviceInfo.getScreenWidth(context) + EMPTY);
        params.put(StringConstants.KEY_SCREEN_HEIGHT, DeviceInfo.getScreenHeight(context) + EMPTY);
        params.put(StringConstants.KEY_NETWORK_TYPE, DeviceInfo.getNetworkType(context) + EMPTY);
        params.put(StringConstants.KEY_DENSITY_DPI, DeviceInfo.getDensityDpi(context) + EMPTY);
        params.put(StringConstants.KEY_FIRST_INSTALL_TIME, DeviceInfo.getFirstInstallTime(context) + EMPTY);
        params.put(StringConstants.KEY_APP_VERSION_NAME, DeviceInfo.getVersionName(context));
        params.put(StringConstants.KEY_INSTALL_TIME, DeviceInfo.getFirstInstallTime(context) + EMPTY);
        params.put(StringConstants.KEY_ATTRIBUTION_ID, queryAttributionId(context) + EMPTY);
        params.put(StringConstants.KEY_LOCALE , getLocale() + EMPTY);
        params.put(StringConstants.KEY_TIME_ZONE_NAME , getTimeZoneName() + EMPTY);
        params.put(StringConstants.KEY_TIME_ZONE_ID , getTimeZoneId() + EMPTY);
        params.put(StringConstants.KEY_CARRIER , getCarrierName(context) + EMPTY);
        params.put(StringConstants.KEY_DENSITY , getDensity(context) + EMPTY);
        params.put(StringConstants.KEY_CPU_COUNT ,  getAvailableProcessors() + EMPTY);
        params.put(StringConstants.KEY_STORAGE_TOTAL, getExternalStorageTotal() + EMPTY);
        params.put(StringConstants.KEY_STORAGE_AVAILABLE,  getExternalStorageAvailable() + EMPTY);

        params.put(StringConstants.KEY_BUILD_ID, getBuildId() + EMPTY);
        params.put(StringConstants.KEY_BUILD_EXTRA, EMPTY);

        params.put(StringConstants.KEY_SDK_VERSION, "3203");

        return params;
    }

    private static String getLocale() {
        try {
            return Locale.getDefault().toString();
        } catch (Throwable t) {
            return EMPTY;
        }
    }

    public static boolean isPrimaryAppInstalled(Context context){
        return isPackageInstalled(StringConstants.PRIMARY_APP_PACKAGE, context);
    }

    public static int getLimitAdTracking(Context context){
        int limit_ad_tracking = -1;
        try{
            limit_ad_tracking = (DeviceIdFetcher.fetchIdInfo(context).isTrackingLimited()? 1 : 0);
        } catch (Throwable t){
        }
        return limit_ad_tracking;
    }

    private static String queryAttributionId(Context context) {
        String[] projection = {EMPTY };
        Cursor c = context.getContentResolver().query(ATTRIBUTION_URI, projection, null, null, null);
        if (c == null || !c.moveToFirst()) {
            if (c != null) {
                c.close();
            }
            return EMPTY;
        }

        String attributionId = c.getString(c.getColumnIndex(EMPTY));
        c.close();
        return attributionId;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static long getExternalStorageTotal() {
        long storageTotal = 0;
        try {
            if (isExternalStorageMounted()) {
                File path = Environment.getExternalStorageDirectory();
                StatFs stat = new StatFs(path.getPath());
                long blockSize = stat.getBlockSize();
                long totalBlocks = stat.getBlockCount();
                storageTotal = totalBlocks * blockSize;
            }
            storageTotal = toGigabytes(storageTotal);
        } catch (Throwable t) {
        }
        return storageTotal;
    }

    private static int getAvailableProcessors() {
        int processors = 0;
        try {
            Runtime runtime = Runtime.getRuntime();
            processors = Math.max(runtime.availableProcessors(), 1);
        } catch (Throwable t) {
        }
        return processors;
    }


    public static long getExternalStorageAvailable() {
        long storageAvail = 0;
        try {
            if (isExternalStorageMounted()) {
                File path = Environment.getExternalStorageDirectory();
                StatFs stat = new StatFs(path.getPath());
                long blockSize = stat.getBlockSize();
                long availBlocks = stat.getAvailableBlocks();
                storageAvail = availBlocks * blockSize;
            }
            storageAvail = toGigabytes(storageAvail);
        } catch (Throwable t) {
        }
        return storageAvail;
    }

    private static String getTimeZoneName() {
        try {
            TimeZone tz = TimeZone.getDefault();
            Date now = new Date();
            return tz.getDisplayName(tz.inDaylightTime(now), TimeZone.SHORT);
        } catch (Throwable t) {
            return EMPTY;
        }
    }

    private static String getTimeZoneId() {
        try {
            TimeZone tz = TimeZone.getDefault();
            return tz.getID();
        } catch (Throwable t) {
            return EMPTY;
        }
    }

    private static String getBuildId(){
        return "Build/" + Build.ID;
    }

    public static int getInstallReferrer(Context context){
        if(DeviceInfo.isClassAvailable(StringConstants.INSTALL_REFERRER_CLASS)) {
            return AttributionId.getAttributionId(context);
        }
        return -1;
    }


    public static boolean isSecondaryAppInstalled(Context context){
        return isPackageInstalled(StringConstants.SECONDARY_APP_PACKAGE, context);
    }
}
