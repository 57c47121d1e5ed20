package com.zaltavik.zflog;

import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.device.LogReportManager;

import java.util.HashMap;

/**
 * Static log report calls for game engines. Each hands its arguments, in order, to the
 * LogReportManager call of the same shape, with the context the SDK was initialized with.
 */
public class ZFLogReport {

    public static void logReport(String gameId, String userId, String userInfo) {
        LogReportManager.getInstance().logReport(AnalysisController.getInstance().getContext(), gameId, userId, userInfo);
    }

    public static void logReportWithExtraMap(String gameId, String userId, String userInfo, HashMap<String, String> extraMap) {
        LogReportManager.getInstance().logReportWithData(AnalysisController.getInstance().getContext(), gameId, userId, userInfo, extraMap);
    }

    public static void logReportWithServer(String serverName, String serverId, String gameId, String userId) {
        LogReportManager.getInstance().logReportWithSignature(AnalysisController.getInstance().getContext(), serverName, serverId, gameId, userId);
    }

    public static void logReportWithServerAndExtraMap(String serverName, String serverId, String gameId, String userId,
                                                      HashMap<String, String> extraMap) {
        LogReportManager.getInstance().logReportWithExtras(AnalysisController.getInstance().getContext(), serverName, serverId, gameId, userId, extraMap);
    }
}
