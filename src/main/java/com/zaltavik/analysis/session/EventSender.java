/*
 * Sender contract: takes a DbSession, and hears of new events and of the user id becoming ready.
 */
package com.zaltavik.analysis.session;

public interface EventSender {
    void setDbSession(DbSession session);

    void addEvent();

    void onUserIdReady();
}
