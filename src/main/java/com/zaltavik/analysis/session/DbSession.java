package com.zaltavik.analysis.session;

import com.zaltavik.analysis.database.task.DbCallback;

/**
 * What an event sender needs from the controller: database access, the user id and the network.
 */
public interface DbSession {
    void execute(DbCallback dbCallback, Object data);

    boolean hasUserId();

    boolean isSendAllowed();
}
