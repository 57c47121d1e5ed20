/*
 * Captures a one-time snapshot of device and environment attributes from a Context,
 * android.os.Build, the default Locale and the default TimeZone, and stores each one as a string.
 * Nothing is updated after construction, so a new instance is needed to reflect network or locale
 * changes. The snapshot can be rendered two ways with the same field order: a separator-joined
 * line via toString, or a JSON object with fixed keys via toJson.
 */
package com.zaltavik.core.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.zaltavik.analysis.strings.StringConstants;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.Locale;
import java.util.TimeZone;

public class DeviceInfo implements Serializable {
	private static final long serialVersionUID = 6052268655231655894L;

	private String deviceId;
	private String imei;
	private String imsi;
	private String systemOs;
	private String productModel;
	private String phoneModel;
	private String netStatus;
	private String simCountry;
	private String resolution;
	private String language;
	private String timeZone;

	/**
	 * Leaves every field null; code outside this class has to go through the Context constructor.
	 */
	private DeviceInfo() {

	}

	/**
	 * Each group of attributes is gathered independently, and the telephony and connectivity
	 * lookups are wrapped, so a failure there leaves only those fields null instead of aborting
	 * construction; systemOs comes out like "13:33" (release, colon, SDK level).
	 */
	public DeviceInfo(Context context) {
		// DeviceId
		deviceId = com.zaltavik.analysis.utils.DeviceInfo.getDeviceId(context);

		// imei and imsi are always set to empty strings before the lookup that can fail, so only
		// simCountry depends on the TelephonyManager and stays null if it throws.
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// IMEI
			imei = "";
			// IMSI 移动用户识别码
			imsi = "";
			// 所在国家，获取手机国家的ISO国别代码
			simCountry = tm.getSimCountryIso();
		} catch (Throwable e) {

		}

		// System OS
		systemOs = Build.VERSION.RELEASE + ":" + Build.VERSION.SDK_INT;
		// product model
		productModel = Build.MODEL;
		// phone model 品牌
		phoneModel = Build.BRAND;
		
		// 获取netStatus
		try {
			ConnectivityManager connectMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkinfo = connectMgr.getActiveNetworkInfo();
			// No active network gives null; otherwise this is the type name such as "WIFI" or
			// "MOBILE".
			netStatus = (networkinfo != null ? networkinfo.getTypeName() : null);
		} catch (Exception e) {

		}
		// 获取resolution
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Width comes first, for example 1080x2340 on a portrait screen.
		resolution = dm.widthPixels + "x" + dm.heightPixels;
		// 语言
		language = Locale.getDefault().getLanguage();
		// 时区
		TimeZone tz = TimeZone.getDefault();

		String displayName = tz.getDisplayName(false, TimeZone.SHORT);
		String tzID = tz.getID();
		// Short, non-daylight name plus the id, for example "TimeZone UTC Timezone id UTC".
		timeZone = "TimeZone " + displayName + " Timezone id " + tzID;
	}

	public String getDeviceIdentifier() {
		return deviceId;
	}

	/**
	 * Null fields appear as the text "null", and values are not escaped, so a separator inside a
	 * value would shift every later field.
	 */
	@Override
	public String toString() {
		// device_id,imei,imsi,system_os,product_model,phone_model
		// net_status,local_country,resolution:,language
		// timezone
		return deviceId + StringConstants.SEPARATOR + imei
				+ StringConstants.SEPARATOR + imsi
				+ StringConstants.SEPARATOR + systemOs
				+ StringConstants.SEPARATOR + productModel
				+ StringConstants.SEPARATOR + phoneModel
				+ StringConstants.SEPARATOR + netStatus
				+ StringConstants.SEPARATOR + simCountry
				+ StringConstants.SEPARATOR + resolution
				+ StringConstants.SEPARATOR + language
				+ StringConstants.SEPARATOR + timeZone;
	}

	/**
	 * Keys follow the same order as toString; the value of simCountry is emitted under the key
	 * local_country.
	 */
	public String toJson() {
		// Values are quoted as JSON strings; a null value becomes ""
		return "{" + "\"device_id\":" + JSONObject.quote(deviceId) + "," + "\"imei\":" + JSONObject.quote(imei)
				+ "," + "\"imsi\":" + JSONObject.quote(imsi) + "," + "\"system_os\":" + JSONObject.quote(systemOs)
				+ "," + "\"product_model\":" + JSONObject.quote(productModel) + ","
				+ "\"phone_model\":" + JSONObject.quote(phoneModel) + "," + "\"net_status\":"
				+ JSONObject.quote(netStatus) + "," + "\"local_country\":" + JSONObject.quote(simCountry) + ","
				+ "\"resolution\":" + JSONObject.quote(resolution) + "," + "\"language\":"
				+ JSONObject.quote(language) + "," + "\"timezone\":" + JSONObject.quote(timeZone) + "}";
	}

}
