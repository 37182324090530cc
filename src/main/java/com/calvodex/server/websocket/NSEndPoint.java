/*
 * Accepts WebSocket connections on /NotificationServer and keeps each probe's open session in
 * CLIENT_SESSIONS under its clientID. It relays the central server's JSON messages to the probe
 * named in them. A connection counts as the server only when isServer is "true" and its clientID
 * equals the in-memory key; such sessions are never stored, and they are the only ones whose
 * messages are forwarded.
 */
package com.calvodex.server.websocket;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.json.JSONObject;

/**
 * The notification endpoint of the central server. Probes connect with their name as clientID and
 * are kept by it; the central server's own connection connects with the server key
 * (NSAuthKeyGenerator) and its messages ({"clientID": probe, ...}) are handed to that probe's
 * session.
 */
@ServerEndpoint(value = "/NotificationServer")
public class NSEndPoint {

    private final static Logger LOGGER = NSLogger.getInstance().getLogger();
    /**
     * Static, so it is shared by all endpoint instances. A later connection with the same clientID
     * replaces the earlier entry.
     */
    private static final Map<String, Session> CLIENT_SESSIONS = new ConcurrentHashMap<String, Session>();

    public static Session getClientSession(String clientID) {
        if (clientID == null) {
            return null;
        }
        Session session = CLIENT_SESSIONS.get(clientID);
        if (session != null && !session.isOpen()) {
            // The two-argument remove drops the entry only while it still holds this closed
            // session, so a fresh session stored in the meantime survives.
            CLIENT_SESSIONS.remove(clientID, session);
            return null;
        }
        return session;
    }

    private static String getParameter(Session session, String name) {
        List<String> values = session.getRequestParameterMap().get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static boolean isServer(Session session) {
        return "true".equals(getParameter(session, "isServer")) && NSAuthKeyGenerator.getInstance().isServerAuthKey(getParameter(session, "clientID"));
    }

    @OnOpen
    public void onOpen(Session session) throws IOException {
        String clientID = getParameter(session, "clientID");
        // A connection without a clientID could never be addressed, so it is closed at once.
        if (clientID == null || clientID.isEmpty()) {
            session.close(new CloseReason(CloseReason.CloseCodes.CANNOT_ACCEPT, "clientID missing"));
            return;
        }
        if (!isServer(session)) {
            CLIENT_SESSIONS.put(clientID, session);
        }
        LOGGER.log(Level.INFO, "Notification session opened for {0}", isServer(session) ? "server" : clientID);
    }

    @OnMessage
    public void onMessage(String message, Session session) {
        if (!isServer(session)) {
            LOGGER.log(Level.FINE, "Message from a client is ignored: {0}", message);
            return;
        }
        try {
            JSONObject json = new JSONObject(message);
            // With a null default, a missing clientID becomes a null lookup, which ends in the log
            // line below.
            Session target = getClientSession(json.optString("clientID", null));
            if (target == null) {
                LOGGER.log(Level.INFO, "No session for the client {0}", json.optString("clientID"));
                return;
            }
            synchronized (target) {
                // The original text is forwarded unchanged, clientID included. The lock keeps two
                // server messages to the same probe from writing at once.
                target.getBasicRemote().sendText(message);
            }
        } catch (Exception ex) {
            // Malformed JSON and send failures are only logged and do not propagate, so the server
            // connection stays open.
            LOGGER.log(Level.INFO, "Exception while forwarding the message", ex);
        }
    }

    @OnClose
    public void onClose(Session session, CloseReason closeReason) {
        String clientID = getParameter(session, "clientID");
        if (clientID != null) {
            // Removal is tied to this session, so closing an old, replaced session leaves the
            // newer one for the same clientID in place. A server session was never stored, so its
            // close removes nothing.
            CLIENT_SESSIONS.remove(clientID, session);
        }
        LOGGER.log(Level.INFO, "Notification session closed: {0}", closeReason);
    }

    @OnError
    public void onError(Session session, Throwable t) {
        LOGGER.log(Level.INFO, "Notification session error", t);
    }
}
