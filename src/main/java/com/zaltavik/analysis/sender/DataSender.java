package com.zaltavik.analysis.sender;

import android.text.TextUtils;

import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.params.common.CommonParams;
import com.zaltavik.analysis.params.device.DeviceParams;
import com.zaltavik.analysis.request.BaseParams;
import com.zaltavik.analysis.request.ReporterListener;
import com.zaltavik.analysis.strings.StringConstants;
import com.zaltavik.analysis.utils.DeviceInfo;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Registers the device with the register server (refresh) and fetches the event config from the
 * conf server (start). A request goes only while its canRetry allows it.
 */
public class DataSender {
    private final DeviceParams deviceParams = new DeviceParams();
    private final CommonParams commonParams = new CommonParams();

    /**
     * The user id in the answer goes to AnalysisController.setUserId, on the controller's handler.
     */
    public void refresh() {
        send(deviceParams, new ReporterListener() {
            @Override
            public void onSuccess(String response, int code) {
                try {
                    final String userId = code == HttpURLConnection.HTTP_OK ? new JSONObject(response).optString(StringConstants.keyUserId) : "";
                    if (!TextUtils.isEmpty(userId)) {
                        deviceParams.reset();
                        final AnalysisController controller = AnalysisController.getInstance();
                        controller.getState().aid = DeviceInfo.getGaid(controller.getContext());
                        // Set on the controller's thread, where logins wait for the user id, so a
                        // login that registers as the answer comes is told of it only once.
                        controller.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                controller.setUserId(userId);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String response, int code) {
            }
        });
    }

    /**
     * The config text in the answer goes to AnalysisController.cacheConfig.
     */
    public void start() {
        send(commonParams, new ReporterListener() {
            @Override
            public void onSuccess(String response, int code) {
                if (code == HttpURLConnection.HTTP_OK) {
                    commonParams.reset();
                    AnalysisController.getInstance().cacheConfig(response);
                }
            }

            @Override
            public void onFailure(String response, int code) {
            }
        });
    }

    private void send(BaseParams params, ReporterListener listener) {
        if (params.canRetry() && !params.isRunning()) {
            params.setListener(listener);
            params.start();
        }
    }
}
