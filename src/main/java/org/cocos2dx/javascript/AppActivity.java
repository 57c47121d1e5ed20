package org.cocos2dx.javascript;

import android.content.Intent;
import android.os.Bundle;

import com.garmevik.paylib.MagiPayManager;
import com.zaltavik.sdk.ALYAnalysis;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity: the engine runs the game in it, and its JavaScript reaches Android through
 * ClientAndroid (analytics, ads, links) and MagiPayManager (billing).
 */
public class AppActivity extends Cocos2dxActivity {
    private static final String APP_KEY = "cocos_game";
    private static final String CHANNEL = "google_play";
    /** The language index whose billing listener sends each result to the game's JavaScript. */
    private static final int COCOS_LANGUAGE_INDEX = 804;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ClientAndroid.init(this);
        ALYAnalysis.init(this, APP_KEY, CHANNEL);
        MagiPayManager.init(this, COCOS_LANGUAGE_INDEX);
        MagiPayManager.setup();
    }

    /** The analytics SDK's device id, which the game sends with its events and logins. */
    public String getDeviceID() {
        return ALYAnalysis.getDid(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MagiPayManager.getInstance().handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        MagiPayManager.getInstance().destroy();
        super.onDestroy();
    }
}
