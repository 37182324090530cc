/*
 * Keeps one WebSocket client connection from a probe to the notification endpoint and hands its
 * events to an NCDataListener. The setters fill in host, port, scheme, clientID and the isServer
 * flag; connect reads them to build the URI, so they must be set first. sendMessage writes JSON
 * text on the session that connect stored. The listener is read as each event arrives, so it can
 * be set after connecting, and events are dropped while it is null.
 */
package com.calvodex.server.websocket;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

import org.json.JSONObject;

/**
 * The probe's connection to the central server's notification endpoint (NSEndPoint), on which the probe hears of requests waiting for it.
 * Connection events and messages go to the data listener.
 */
public class NCProvider {

    private final static Logger LOGGER = NSLogger.getInstance().getLogger();
    private static NCProvider instance = null;

    /**
     * Connect reads these settings only when it opens a new session, so changing them while a
     * session is open has no effect until that session closes.
     */
    private String host;
    private int port;
    private boolean isSSL;
    private String clientID;
    private boolean isServer;
    private NCDataListener dataListener;
    /**
     * Set by the last successful connect and kept, possibly closed, until connect replaces it;
     * null before the first.
     */
    private Session session;

    private NCProvider() {
    }

    public static synchronized NCProvider getInstance() {
        if (instance == null) {
            instance = new NCProvider();
        }
        return instance;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setSSL(boolean isSSL) {
        this.isSSL = isSSL;
    }

    public void setClientID(String clientID) {
        this.clientID = clientID;
    }

    public void setIsServer(boolean isServer) {
        this.isServer = isServer;
    }

    public NCDataListener getDataListener() {
        return dataListener;
    }

    public void setDataListener(NCDataListener dataListener) {
        this.dataListener = dataListener;
    }

    /**
     * Opens the connection; throws when the endpoint cannot be reached.
     */
    public synchronized void connect() throws Exception {
        // An open session is reused, so repeated calls do not open a second connection; a closed
        // one falls through and is replaced.
        if (session != null && session.isOpen()) {
            return;
        }
        String uri = (isSSL ? "wss" : "ws") + "://" + host + ":" + port + "/NotificationServer?clientID="
                + URLEncoder.encode(clientID, StandardCharsets.UTF_8.name()) + "&isServer=" + isServer;
        WebSocketContainer container = ContainerProvider.getWebSocketContainer();
        session = container.connectToServer(new Endpoint() {
            @Override
            public void onOpen(Session openSession, EndpointConfig config) {
                // Only whole text messages are handled, and the listener gets each one together
                // with the session it came on.
                openSession.addMessageHandler(new MessageHandler.Whole<String>() {
                    @Override
                    public void onMessage(String message) {
                        if (dataListener != null) {
                            dataListener.onMessage(message, openSession);
                        }
                    }
                });
                if (dataListener != null) {
                    dataListener.onOpen(openSession);
                }
            }

            @Override
            public void onClose(Session closedSession, CloseReason closeReason) {
                if (dataListener != null) {
                    dataListener.onClose(closedSession, closeReason);
                }
            }

            @Override
            public void onError(Session errSession, Throwable t) {
                if (dataListener != null) {
                    dataListener.onError(errSession, t);
                }
            }
        }, ClientEndpointConfig.Builder.create().build(), new URI(uri));
        LOGGER.log(Level.INFO, "Connected to the notification endpoint {0}:{1}", new Object[]{host, port});
    }

    /**
     * Sends the properties as a JSON object; returns false when not connected or sending fails.
     */
    public boolean sendMessage(Properties prop) {
        // The session is read once so that a connect in another thread cannot swap it between the
        // check and the send, since this method does not take the connect lock.
        Session current = session;
        if (current == null || !current.isOpen()) {
            LOGGER.log(Level.INFO, "Notification connection is not open; message not sent");
            return false;
        }
        try {
            JSONObject json = new JSONObject();
            // Keys become strings, while values are put as they are, so the JSON keeps their
            // types.
            for (Map.Entry<Object, Object> entry : prop.entrySet()) {
                json.put(String.valueOf(entry.getKey()), entry.getValue());
            }
            // Sends on one session are serialized so that two threads never write a message at the
            // same time.
            synchronized (current) {
                current.getBasicRemote().sendText(json.toString());
            }
            return true;
        } catch (Exception ex) {
            // Any failure, including an IOException from the send, is logged and reported as false
            // rather than thrown.
            LOGGER.log(Level.INFO, "Exception while sending the notification message", ex);
            return false;
        }
    }
}
