package com.up.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.up.ads.wrapper.video.UPRewardVideoAdListener;
import com.up.ads.wrapper.video.UPRewardVideoLoadCallback;

/**
 * Stand-in for the UP ads SDK's reward video (one per app). A load succeeds; showing a loaded
 * video tells the listener set by then displayed, reward and closed, and the next show needs a new
 * load. As with a real network and a video that plays a while, the callbacks come later, on the
 * main looper.
 */
public class UPRewardVideoAd {
    private static UPRewardVideoAd instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean loaded;
    private UPRewardVideoAdListener listener;

    public static UPRewardVideoAd getInstance(Activity activity) {
        if (instance == null) {
            instance = new UPRewardVideoAd();
        }
        return instance;
    }

    public boolean isReady() {
        return loaded;
    }

    public void load(final UPRewardVideoLoadCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                callback.onLoadSuccessed();
            }
        });
    }

    public void setUpVideoAdListener(UPRewardVideoAdListener listener) {
        this.listener = listener;
    }

    public void show(String placeId) {
        if (!loaded) {
            return;
        }
        loaded = false;
        System.out.println("UP ads: reward video shown at " + placeId);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onVideoAdDisplayed();
                    listener.onVideoAdReward();
                    listener.onVideoAdClosed();
                }
            }
        });
    }
}
