package com.zaltavik.zflog;

/**
 * Told each stage of a log report: StringConstants.eventStart, keyReportSummary, eventResult or
 * eventGiveUp, with a description.
 */
public interface ZFReportListener {
    void onReport(String state, String desc);
}
