package com.calvodex.server.websocket;

import javax.websocket.CloseReason;
import javax.websocket.Session;

/**
 * Receives the events of the notification server connection.
 */
public interface NSDataListener {

    void onOpen(Session session);

    /**
     * Called for each whole text message; session is the connection it arrived on.
     */
    void onMessage(String message, Session session);

    void onClose(Session session, CloseReason closeReason);

    void onError(Session session, Throwable t);
}
