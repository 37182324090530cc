/*
 * Listener for the notification-server WebSocket that only logs opens and messages. On close or
 * error it calls NSInitializer.initializeNotificationServer, which retries on the callback thread
 * until the connection is restored.
 */
package com.calvodex.server.websocket;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.CloseReason;
import javax.websocket.Session;

public class NSDataProcessor implements NSDataListener{
    private final static Logger LOGGER = NSLogger.getInstance().getLogger();

    @Override
    public void onOpen(Session session) {
        LOGGER.log(Level.INFO, "Session opened.");
    }

    @Override
    public void onMessage(String message, Session session) {
        try{
            LOGGER.log(Level.INFO, "NSDP Received message is ....{0}",message);
        }catch(Exception e){
            LOGGER.log(Level.INFO,"exception is ", e);
        }
    }

    @Override
    public void onClose(Session session, CloseReason closeReason) {
        LOGGER.log(Level.INFO, "Session closed.");
        // The reconnect runs for every close, including a normal one.
        NSInitializer.getInstance().initializeNotificationServer();
    }

    @Override
    public void onError(Session session, Throwable t) {
        LOGGER.log(Level.INFO, "Exception occured", t);
        NSInitializer.getInstance().initializeNotificationServer();
    }
    
}
