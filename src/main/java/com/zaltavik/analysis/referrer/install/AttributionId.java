package com.zaltavik.analysis.referrer.install;

import android.content.Context;

import com.zaltavik.analysis.referrer.ReferrerTracker;

/**
 * Install attribution state: 1 once the install referrer has been reported, else 0.
 */
public class AttributionId {
    public static int getAttributionId(Context context) {
        return ReferrerTracker.isReferrerReported() ? 1 : 0;
    }
}
