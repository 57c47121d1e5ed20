package com.garmevik.paylib;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

/**
 * Sends each billing result to the game's JavaScript on the GL thread, as a call of the function
 * named like the listener method, for example onBuyProduct(1,"text");. The text is quoted as a
 * JavaScript string, so quotes inside it stay part of it.
 */
public class MagiCocosPayListener implements MagiPayListener {

    private static void evalOnGLThread(final String jsStr) {
        ((Cocos2dxActivity) Cocos2dxActivity.getContext()).runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(jsStr);
                MelodyLog.debug("", "=====>" + jsStr);
            }
        });
    }

    private static void sendResult(String function, int code, String text) {
        evalOnGLThread(function + "(" + code + "," + JSONObject.quote(text) + ");");
    }

    @Override
    public void onSetup() {
        evalOnGLThread("onSetup();");
    }

    @Override
    public void onSetupFailed() {
        evalOnGLThread("onSetupFailed();");
    }

    @Override
    public void onQueryInventory(int code, String skus) {
        sendResult("onQueryInventory", code, skus);
    }

    @Override
    public void onQuerySkuDetail(int code, String skuDetails) {
        sendResult("onQuerySkuDetail", code, skuDetails);
    }

    @Override
    public void onBuyProduct(int code, String result) {
        sendResult("onBuyProduct", code, result);
    }

    @Override
    public void onConsumePurchase(int code, String result) {
        sendResult("onConsumePurchase", code, result);
    }
}
