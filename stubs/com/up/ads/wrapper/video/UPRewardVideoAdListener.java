package com.up.ads.wrapper.video;

/** Stand-in for the UP ads SDK's reward video listener. */
public interface UPRewardVideoAdListener {
    void onVideoAdDisplayed();

    void onVideoAdClicked();

    void onVideoAdClosed();

    void onVideoAdReward();

    void onVideoAdDontReward(String reason);
}
