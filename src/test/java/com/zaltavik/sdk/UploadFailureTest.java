package com.zaltavik.sdk;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zaltavik.SdkTestSupport;
import com.zaltavik.stubs.AnalyticsServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UploadFailureTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AnalyticsServers servers;

    /** A failed upload keeps the row, back at sendState 1 with its failtime stamped (held 20 s). */
    @Test
    public void rowsAreHeldBackWhileTheLogServerFails() throws Exception {
        SdkTestSupport.resetCore();
        servers = SdkTestSupport.servers();
        ALYAnalysis.init(app, "key1", "chan1");
        SdkTestSupport.await(() -> ALYAnalysis.getUserId() != null);
        servers.stop();
        ALYAnalysis.log("held", "v");
        SdkTestSupport.await(() -> rowState("held").startsWith("1,") && !rowState("held").endsWith(",0"));
    }

    /** "sendState,failtime" of the event's row, or "" once the row is gone. */
    private String rowState(String key) {
        File db = app.getDatabasePath("alysdk_.db");
        if (!db.exists()) {
            return "";
        }
        try (SQLiteDatabase database = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = database.rawQuery("SELECT sendState, failtime FROM events WHERE key = ?", new String[]{key})) {
            return cursor.moveToFirst() ? cursor.getString(0) + "," + cursor.getLong(1) : "";
        }
    }

}
