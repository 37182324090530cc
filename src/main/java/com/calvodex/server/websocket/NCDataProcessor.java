/*
 * Listener for the notification-client WebSocket. On open it starts a periodic ping. Each text
 * message is handed to MSPRequestProcessor.getRequestDetailsFromCS. On close or error it stops the
 * pings and asks NCInitializer to reconnect. The scheduler is held in a static field, so
 * stopScheduler acts on the most recently started one.
 */
package com.calvodex.server.websocket;

import com.adventnet.me.opmanager.server.api.MSPRequestProcessor;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.CloseReason;
import javax.websocket.Session;

public class NCDataProcessor implements NCDataListener{
    private final static Logger LOGGER = NSLogger.getInstance().getLogger();
    private static ScheduledExecutorService scheduler;

    @Override
    public void onOpen(Session session) {
        LOGGER.log(Level.INFO, "Session opened.");
        try {
            // Creates a new single-thread scheduler for each open. The first ping goes out 20
            // seconds after opening and then every 20 seconds. A failed ping is only logged, so
            // the schedule keeps running.
            scheduler = Executors.newSingleThreadScheduledExecutor();
            // keep the connection alive with a periodic ping
            scheduler.scheduleAtFixedRate(() -> {
                try {
                    LOGGER.log(Level.FINE, "Sending ping message.");
                    String data = "ping";
                    ByteBuffer payload = ByteBuffer.wrap(data.getBytes(StandardCharsets.UTF_8));
                    session.getBasicRemote().sendPing(payload);
                } catch (Exception ex) {
                    LOGGER.log(Level.INFO, "Failed to send ping message.");
                }
            }, 20, 20, TimeUnit.SECONDS);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Failed to start scheduler.");
        }
    }

    @Override
    public void onMessage(String message, Session session) {
        LOGGER.log(Level.INFO, "Received message is ....{0}",message);
        try{
            MSPRequestProcessor.getInstance().getRequestDetailsFromCS(message);
        }catch(Exception e){
            LOGGER.log(Level.INFO,"exception is ", e);
        }
    }

    @Override
    public void onClose(Session session, CloseReason closeReason) {
        LOGGER.log(Level.INFO, "Session closed.");
        stopScheduler();
        // initializeNotificationClient loops until a connection succeeds, so this callback thread
        // stays blocked through every retry delay.
        NCInitializer.getInstance().initializeNotificationClient();
    }

    @Override
    public void onError(Session session, Throwable t) {
        LOGGER.log(Level.INFO, "Exception occured", t);
        stopScheduler();
        NCInitializer.getInstance().initializeNotificationClient();
    }

    /**
     * shutdownNow also interrupts a ping in progress. If no scheduler was ever started, only the
     * log line runs.
     */
    public void stopScheduler() {
        try {
            LOGGER.log(Level.INFO, "Stopping scheduler.");
            if (scheduler != null) {
                scheduler.shutdownNow();
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception occurred when stopping scheduler.");
        }
    }
}
