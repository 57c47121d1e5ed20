package com.up.ads.wrapper.video;

/** Stand-in for the UP ads SDK's reward video load callback. */
public interface UPRewardVideoLoadCallback {
    void onLoadFailed();

    void onLoadSuccessed();
}
