package com.up.ads.wrapper.banner;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the UP ads SDK's game banner wrapper: one bottom banner for the activity it was
 * given. Showing a place tells that place's listener it was displayed; hiding takes it away.
 */
public class UPGameEasyBannerWrapper {
    private static UPGameEasyBannerWrapper instance;

    private final Map<String, UPBannerAdListener> listeners = new HashMap<String, UPBannerAdListener>();
    private Activity activity;
    private String shownPlaceId;

    public static UPGameEasyBannerWrapper getInstance() {
        if (instance == null) {
            instance = new UPGameEasyBannerWrapper();
        }
        return instance;
    }

    public void initGameBannerWithActivity(Activity activity) {
        this.activity = activity;
    }

    public void addBannerCallbackAtADPlaceId(String placeId, UPBannerAdListener listener) {
        listeners.put(placeId, listener);
    }

    public void showBottomBannerAtADPlaceId(String placeId) {
        if (activity == null) {
            return;
        }
        shownPlaceId = placeId;
        System.out.println("UP ads: bottom banner shown at " + placeId);
        UPBannerAdListener listener = listeners.get(placeId);
        if (listener != null) {
            listener.onDisplayed();
        }
    }

    public void hideBottomBanner() {
        if (shownPlaceId != null) {
            System.out.println("UP ads: bottom banner hidden at " + shownPlaceId);
            shownPlaceId = null;
        }
    }
}
