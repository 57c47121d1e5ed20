/*
 * Turns analytics events into EventRecord objects and then into insert tasks for the local
 * database. buildEventRecord packs network type, code, end time, id, start time, the encoded
 * controller state map and device id into one value string, while buildInstallRecord stores a
 * record's JSON instead. encodeMap and encodeList flatten maps into bracketed key:value text with
 * backtick and caret separators, then Base64-encode it through encodeForStorage. toDbTask
 * normalizes a record and builds the INSERT statement text from Constants, with single quotes
 * doubled.
 */
package com.zaltavik.analysis.event;

import android.text.TextUtils;

import com.zaltavik.analysis.config.Constants;
import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.database.task.DbTask;
import com.zaltavik.analysis.database.task.InsertOrderType;
import com.zaltavik.analysis.tracking.record.Record;
import com.zaltavik.analysis.utils.DeviceInfo;
import com.zaltavik.analysis.utils.base64.Crypto;

import java.util.List;
import java.util.Map;

public class EventFormatter {
    /**
     * Control character U+0001 separates the fields of the value string, so field text containing
     * commas, spaces or semicolons stays in one field.
     */
    private static final char TOKEN_SPLITOR = (char) 1;

    /**
     * Low maps to 1 and Mid to 2; every other level, High and null included, gives 3.
     */
    private static int levelOf(EventLevel level) {
        if (level == EventLevel.ALYEventLevel_Low_Prority) return 1;
        if (level == EventLevel.ALYEventLevel_Mid_Prority) return 2;
        return 3;
    }

    /**
     * Sets device id, name, count 1, level 3 and the current time; the value is the record's own
     * JSON rather than the joined field string.
     */
    public static EventRecord buildInstallRecord(Record record, String eventId) {

        EventRecord eventRecord = new EventRecord();
        int networkType = DeviceInfo.getNetworkType(AnalysisController.getInstance().getContext());
        String extra = null;
        if (AnalysisController.getInstance().getState() != null)
            extra = encodeMap(AnalysisController.getInstance().getState().extraMap);
        eventRecord.deviceId = DeviceInfo.getDeviceId(AnalysisController.getInstance().getContext());
        eventRecord.name = eventId;
        eventRecord.value = record.toJsonString();
        eventRecord.count = 1;
        eventRecord.level = levelOf(EventLevel.ALYEventLevel_High_Prority);
        eventRecord.timestamp = System.currentTimeMillis();
        return eventRecord;
    }

    public static EventRecord buildEventRecord(String eventId, int code, EventLevel level, String startTime) {
        EventRecord eventRecord = new EventRecord();
        int networkType = DeviceInfo.getNetworkType(AnalysisController.getInstance().getContext());
        String extra = null;
        // When the controller has no state, extra stays null and joinFields writes it as an empty
        // field.
        if (AnalysisController.getInstance().getState() != null)
            extra = encodeMap(AnalysisController.getInstance().getState().extraMap);     //没有extra值的时候
        eventRecord.deviceId = DeviceInfo.getDeviceId(AnalysisController.getInstance().getContext());
        eventRecord.name = eventId;
        // The clock is read here and again below, so the end time inside value and timestamp can
        // differ by a few milliseconds.
        eventRecord.value = joinFields(networkType, code, System.currentTimeMillis(), eventId, startTime == null ? "" : startTime, extra, eventRecord.deviceId);
        eventRecord.count = 1;
        eventRecord.level = levelOf(level);
        eventRecord.timestamp = System.currentTimeMillis();
        return eventRecord;
    }

    /**
     * Writes six fields, adds deviceId as a seventh only when non-null, and always ends with ';'.
     * Null startTime and extra become empty text. For example, network 1, code 5, end 1000, id
     * "a", null start, null extra and device "d" give 1, 5, 1000, a, empty, empty and d joined by
     * char 1, followed by ';'.
     */
    private static String joinFields(int networkType, int eventCode, long endTime, String eventId, String startTime, String extra, String deviceId) {

        StringBuilder buf = new StringBuilder();
        final String startTime4Encode = startTime == null ? "" : startTime;
        extra = extra == null ? "" : extra;
        buf.append(networkType); // field 1
        buf.append(TOKEN_SPLITOR); // splitor
        buf.append(eventCode);
        buf.append(TOKEN_SPLITOR);
        buf.append(endTime);
        buf.append(TOKEN_SPLITOR);
        buf.append(eventId);
        buf.append(TOKEN_SPLITOR);
        buf.append(startTime4Encode);
        buf.append(TOKEN_SPLITOR);
        buf.append(extra);
        if (deviceId != null) {
            buf.append(TOKEN_SPLITOR);
            buf.append(deviceId);
        }
        buf.append(';');
        return buf.toString();
    }

    /**
     * Null or empty input returns "". Types 1 and 4 replace only space, comma, single quote and
     * double quote with '_'. Every other type also replaces ^ ` [ ] : ; which are the separators
     * encodeMap and encodeList use, so a value cannot split a pair or segment: "a b:c" with type 2
     * becomes "a_b_c".
     */
    private static String sanitize(String str, int type) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        try {
            switch (type) {
                case 1:
                case 4:
                    return str.replace(' ', '_')
                            .replace(',', '_')
                            .replace('\'', '_')
                            .replace('"', '_');
            }
            // All other strings
            return str.replace(' ', '_')
                    .replace('^', '_')
                    .replace('`', '_')
                    .replace('[', '_')
                    .replace(']', '_')
                    .replace(',', '_')
                    .replace(':', '_')
                    .replace(';', '_')
                    .replace('\'', '_')
                    .replace('"', '_');
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * A null map returns null. Only values are sanitized and keys are written as they are, so {k:
     * "x y"} becomes "[k:x_y]" before encoding. Any exception is printed and gives null, and so
     * does text that encodeForStorage rejects as too long.
     */
    public static String encodeMap(Map<String, String> map) {
        if (map == null) {
            return null;
        }
        try {
            StringBuilder buf = new StringBuilder();
            buf.append('[');
            for (Map.Entry<String, String> e : map.entrySet()) {
                String key = e.getKey();
                String value = sanitize(e.getValue(), 2);
                buf.append(key);
                buf.append(':');
                buf.append(value);
                buf.append('`');
            }
            // Removes the trailing backtick after the last pair; an empty map gives [].
            if (!map.isEmpty())
                buf.deleteCharAt(buf.length() - 1);
            buf.append(']');
            return encodeForStorage(buf.toString().trim());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // 转义单引号，避免SQL注入
    private static String escapeSql(String str) {
        return str == null ? null : str.replace("'", "''");
    }

    /**
     * Changes the given record in place: a null deviceId becomes "", count is forced to 1 and a
     * zero timestamp becomes the current time. The closing quote of name is written here, so
     * Constants.SQL_COLUMNS has to end with its opening quote.
     */
    public static DbTask toDbTask(EventRecord record) {
        DbTask dbTask = new DbTask();
        dbTask.orderType = InsertOrderType.ALYDBOrderTypeInsertData;
        if (record.deviceId == null) {
            record.deviceId = "";
        }
        if (record.count != 1)
            record.count = 1;
        if (record.timestamp == 0)
            record.timestamp = System.currentTimeMillis();
        String SQL = Constants.SQL_INSERT + Constants.TABLE_NAME;
        String value = Constants.SQL_COLUMNS
                + escapeSql(record.name) + "'," + record.count + ",'"
                + escapeSql(record.value) + "','" + escapeSql(record.deviceId) + "',"
                + record.level + "," + record.timestamp + ")";
        SQL = SQL + value;
        dbTask.sql = SQL;
        dbTask.table = Constants.TABLE_NAME;
        return dbTask;
    }

    /**
     * Each map becomes key:value pairs joined by backticks, and every segment, the last one
     * included, is followed by '^'. So [{a:1},{b:2}] gives "[a:1^b:2^]", and an empty list gives
     * "[]". Unlike encodeMap there is no try block, so a null list or element throws.
     */
    public static String encodeList(List<Map<String, String>> list) {
        StringBuilder buf = new StringBuilder();
        buf.append('[');
        String value;
        for (Map<String, String> segmentation : list) {
            StringBuilder tmp_buff = new StringBuilder();
            for (Map.Entry<String, String> e : segmentation.entrySet()) {
                String key = e.getKey();
                value = sanitize(e.getValue(), 2);
                tmp_buff.append(key);
                tmp_buff.append(':');
                tmp_buff.append(value);
                tmp_buff.append('`');
            }
            // An empty map has no trailing backtick to remove and gives an empty segment.
            if (tmp_buff.length() > 0)
                tmp_buff.deleteCharAt(tmp_buff.length() - 1);
            buf.append(tmp_buff.toString());
            buf.append('^');
        }
        buf.append(']');
        return encodeForStorage(buf.toString().trim());
    }

    /**
     * Text longer than 32768 characters returns null instead of an encoded string.
     */
    public static String encodeForStorage(String value) {
        if (value.length() > 32768) {
            return null;
        }
        return Crypto.base64Encode(value);
    }
}
