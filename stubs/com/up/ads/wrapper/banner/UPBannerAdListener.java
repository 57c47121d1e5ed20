package com.up.ads.wrapper.banner;

/** Stand-in for the UP ads SDK's banner listener. */
public interface UPBannerAdListener {
    void onClicked();

    void onDisplayed();
}
