package com.up.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.up.ads.wrapper.interstitial.UPInterstitialLoadCallback;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the UP ads SDK's interstitial ad of one place. A load succeeds, its callback coming
 * later on the main looper as from a network; the place then stays ready, for any instance of that
 * place, until an ad of it is shown.
 */
public class UPInterstitialAd {
    private static final Set<String> loadedPlaces = new HashSet<String>();

    private final String placeId;

    public UPInterstitialAd(Activity activity, String placeId) {
        this.placeId = placeId;
    }

    public boolean isReady() {
        return loadedPlaces.contains(placeId);
    }

    public void load(final UPInterstitialLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loadedPlaces.add(placeId);
                callback.onLoadSuccessed(placeId);
            }
        });
    }

    public void show() {
        if (loadedPlaces.remove(placeId)) {
            System.out.println("UP ads: interstitial shown at " + placeId);
        }
    }
}
