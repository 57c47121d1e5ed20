package com.zaltavik.zflog;

import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.device.LogReportManager;

import java.util.HashMap;

/**
 * Static log report calls for game engines. Each hands its arguments, in order, to the
 * LogReportManager call of the same shape, with the context the SDK was initialized with.
 */
public class ZFLogReport {

    public static void logReport(String exceptionInfo, String purchaseInfo, String signature) {
        LogReportManager.getInstance().logReport(AnalysisController.getInstance().getContext(), exceptionInfo, purchaseInfo, signature);
    }

    public static void logReportWithExtraMap(String exceptionInfo, String purchaseInfo, String signature, HashMap<String, String> extraMap) {
        LogReportManager.getInstance().logReportWithData(AnalysisController.getInstance().getContext(), exceptionInfo, purchaseInfo, signature, extraMap);
    }

    public static void logReportWithServer(String exceptionInfo, String logInfo, String purchaseInfo, String signature) {
        LogReportManager.getInstance().logReportWithSignature(AnalysisController.getInstance().getContext(), exceptionInfo, logInfo, purchaseInfo, signature);
    }

    public static void logReportWithServerAndExtraMap(String exceptionInfo, String logInfo, String purchaseInfo, String signature,
                                                      HashMap<String, String> extraMap) {
        LogReportManager.getInstance().logReportWithExtras(AnalysisController.getInstance().getContext(), exceptionInfo, logInfo, purchaseInfo, signature, extraMap);
    }
}
