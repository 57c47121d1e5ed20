/*
 * Reports player logins from different account channels (Facebook, portal, Twitter, guest device)
 * by forwarding to the LoginReporter singleton, so every call takes the same path from this static
 * entry point into that shared reporter. When ALYSDKConstant.DEBUG is set, each method first logs
 * its inputs, with auth tokens masked as "***". Each overload that takes a Context is deprecated,
 * ignores the Context and delegates to the matching overload without it. Twitter is the only
 * channel without a dedicated reporter method: its fields are packed into a JSON string and sent
 * through the generic reportLogin.
 */
package com.zaltavik.account;

import android.content.Context;

import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.strings.StringConstants;
import com.zaltavik.analysis.utils.LogUtil;
import com.zaltavik.account2.LoginReporter;

import org.json.JSONException;
import org.json.JSONObject;

public class ALYLogin {


    /**
     * The Context argument is never used; the call is routed unchanged to the three-argument
     * overload.
     */
    @Deprecated
	public static void facebookLogin(Context context, String playerId, String openId, String openToken) {
		facebookLogin(playerId, openId, openToken) ;
	}
    
    /**
     * 上报facebook用户的登录活跃
     * 
     * @param playerId
     *            该渠道所在游戏内部唯一玩家id
     * @param openId
     *            facebook用户的openid
     * @param openToken
     *            facebook用户的token
     */
	public static void facebookLogin(String playerId, String openId, String openToken) {
        // The player id and open id are logged in clear text, but the token is always printed as
        // "***".
        if(ALYSDKConstant.DEBUG){
            LogUtil.logInfo("===> facebookLogin playerId:"+ playerId + ", openId:" + openId + ", openToken:***");
        }
		LoginReporter.getInstance().facebookLogin(playerId, openId, openToken);
	}

	/**
	 * 玩家上报时，需指定合作方的code和Id标识
	 */
    @Deprecated
    public static void portalLogin(Context context,String playerId, String portalId) {
        portalLogin(playerId, portalId);
    }
	
	/**
	 * 指定玩家在某个门户下的唯一标识PortalId
	 * 
	 * @param playerId
	 *            玩家身份
	 * @param portalId
	 *            指定玩家在某个门户下的唯一标识
	 */
	public static void portalLogin(String playerId, String portalId) {
        if(ALYSDKConstant.DEBUG){
            LogUtil.logInfo("===> portalLogin playerId:"+ playerId + " portalId:" + portalId);
        }
	    LoginReporter.getInstance().portalLogin(playerId, portalId);
	}
				
    /**
     * The Context is dropped, so callers can move to the four-argument overload with no change in
     * behaviour.
     */
    @Deprecated
    public static void twitterLogin(Context context, String playerId, long twitterId, String twitterUserName, String twitterAuthToken) {
        twitterLogin(playerId, twitterId, twitterUserName, twitterAuthToken) ;
    }
	
	/**
     * 上报twitter用户信息
     * 
     * @param playerId
     * @param twitterId
     *            twitter用户ID
     * @param twitterUserName
     *            twitter用户name
     * @param twitterAuthToken
     *            twitter用户token
     */
    public static void twitterLogin(String playerId, long twitterId, String twitterUserName, String twitterAuthToken) {
        if(ALYSDKConstant.DEBUG){
            LogUtil.logInfo("===> twitterLogin playerId:"+ playerId + ", twitterId:" + twitterId + ", twitterUserName:" + twitterUserName + ", twitterAuthToken:***");
        }
        // The Twitter fields travel as a serialized JSON object, for example {"id key":123,"name
        // key":"bob","token key":"t"}, passed to reportLogin as the channel-info string.
        JSONObject channalInfo = new JSONObject();
        // twitterId is stored as a JSON number, not a string; if a put throws JSONException it is
        // ignored, and the keys already added are still reported.
        try {
            channalInfo.put(StringConstants.TWITTER_ID_KEY, twitterId);
            channalInfo.put(StringConstants.TWITTER_USER_NAME_KEY, twitterUserName);
            channalInfo.put(StringConstants.TWITTER_AUTH_TOKEN_KEY, twitterAuthToken);
        } catch (JSONException e) {}
        LoginReporter.getInstance().reportLogin(playerId, channalInfo.toString());
    }
    
    /**
     * 上报设备唯一标识
     * 
     * @param deviceId
     */
    @Deprecated
    public static void guestLogin(Context context,String deviceId) {
        guestLogin(deviceId);
    }
    
    /**
     * 上报设备唯一标识
     * 
     * @param deviceId
     */
    public static void guestLogin(String deviceId) {
        // Guest login reports only the device identifier, with no separate player id; the log
        // label reads "playerId" even though the value is the device id.
        if(ALYSDKConstant.DEBUG){
            LogUtil.logInfo("===> guestLogin playerId:"+ deviceId);
        }
        LoginReporter.getInstance().guestLogin(deviceId);
    }
    
}
