package com.zaltavik.analysis.sdk.api;

/**
 * The app's hooks into init: the promotion state and the work that follows init and the user id.
 */
public interface EventCallback {
    boolean isApkPromotion();

    void doSomethingAfterInit();

    void doBackgroundOnInting(String promotionInfo, String userId);
}
