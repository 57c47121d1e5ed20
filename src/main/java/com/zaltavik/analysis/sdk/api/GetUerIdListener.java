package com.zaltavik.analysis.sdk.api;

/**
 * Told the user id once the register server has answered it.
 */
public interface GetUerIdListener {
    void onSuccess(String userId);
}
