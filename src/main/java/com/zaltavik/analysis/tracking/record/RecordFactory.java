/*
 * Chooses the record class for a stored channel name so it can be rebuilt with fromJson; session
 * and startup channels map to SessionRecord, heartbeat and end-session channels to EventRecord.
 */
package com.zaltavik.analysis.tracking.record;

import com.zaltavik.analysis.strings.StringConstants;

public class RecordFactory {

    /**
     * Matches by suffix, so names carrying a prefix still resolve; unknown channels fall back to
     * BaseRecord, and a null channel throws NullPointerException.
     */
    public static Record create(String channel){
        Record record;
        if(channel.endsWith(StringConstants.SESSION_TYPE)){
            record = new SessionRecord();
        } else if(channel.endsWith(StringConstants.STARTUP_TYPE)){
            record = new SessionRecord();
        } else if(channel.endsWith(StringConstants.HEARTBEAT_TYPE)){
            record = new EventRecord();
        } else if(channel.endsWith(StringConstants.END_SESSION_TYPE)){
            record = new EventRecord();
        } else{
            record = new BaseRecord();
        }
        return record;
    }
}
