/*
 * WebSocket endpoint at /PNSHandler that keeps accepted sessions in a static map keyed by session
 * ID and pushes text to them. open admits a session only when the HTTP session carries a user
 * principal or an isValidWSReq flag, and also mirrors it into QuerySniffer.CLIENTSMAP. close,
 * removeSession and a failed send remove the entry from both maps; close and a failed send also
 * drop it from MonitorView. Incoming client messages are ignored.
 */
package com.calvodex.server.pns;

import com.adventnet.me.opmanager.server.api.QuerySniffer;
import com.adventnet.me.opmanager.server.widgets.MonitorView;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.itomee.fw.EEWSNotifier;

import java.io.IOException;
import java.security.Principal;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpSession;
import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

@ServerEndpoint(value = "/PNSHandler", configurator = PNSSessionConfigurator.class)
public class PNSProvider {
    
    /**
     * Raw map from session ID to Session, shared by every endpoint instance and the static
     * helpers, so sends can iterate while sessions open and close.
     */
    private static final ConcurrentHashMap PNS_SESSIONS_MAP = new ConcurrentHashMap();
    private static AtomicLong reqCounter = new AtomicLong(0);

    
    public PNSProvider(){
    }
    
    @OnOpen
    public void open(Session session, EndpointConfig config) {
        try {
            // Any exception here, including a ClassCastException on isValidWSReq, is caught and
            // printed, and the session is then not registered.
            HttpSession httpSession = (HttpSession) config.getUserProperties().get("httpSession");
            Principal userPrincipal =  config.getUserProperties().get("userPrincipal") != null ? (Principal) config.getUserProperties().get("userPrincipal") : null;
            boolean isValidWSReq = httpSession.getAttribute("isValidWSReq") != null ? (boolean)httpSession.getAttribute("isValidWSReq") : false;

            if( httpSession != null && (userPrincipal != null || isValidWSReq)){
                // The WebSocket ID is stored in the HTTP session so it can later be passed to
                // getSession.
                httpSession.setAttribute("PNS_SESSION_ID", session.getId());
                OpManagerLogger.MSERR.log("PNSLogger  : "+session.getId(), 1);
                PNS_SESSIONS_MAP.put(session.getId(), session);
                QuerySniffer.CLIENTSMAP.put(session.getId(), session);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @OnClose
    public void close(Session session) {
        try {
            if (session != null) {
                PNS_SESSIONS_MAP.remove(session.getId());
                QuerySniffer.CLIENTSMAP.remove(session.getId());
                MonitorView.remPNSSessForMonitorView(session.getId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @OnError
    public void onError(Throwable error) {
        error.printStackTrace();
    }

    @OnMessage
    public void handleMessage(String message, Session session) {
    }

    public static ConcurrentHashMap getAllSessions() {
        return PNS_SESSIONS_MAP;
    }

    public static Session getSession(String id) {
        Session restSession = (Session)PNS_SESSIONS_MAP.get(id);
        return restSession;
    }

    public static void removeSession(Session session) {
        PNS_SESSIONS_MAP.remove(session.getId());
        QuerySniffer.CLIENTSMAP.remove(session.getId());
    }
    
    /**
     * Sends to each registered session in turn on the caller's thread. A failing session is
     * dropped by sendToSession and the loop continues.
     */
    public static void sendToAllConnectedSessions(String message) { 
        for (Object session : PNS_SESSIONS_MAP.values()) {
        	sendToSession((Session)session, message);
        } 
    } 
    
    public static void sendToSession(Session session, String message){
        try {
        	if(session != null) {
        		session.getBasicRemote().sendText(message.toString());
        	}
        } catch (IOException ex) {
            // On an I/O failure the session is unregistered from both maps and MonitorView before
            // logging. session is non-null here because sendText only runs when it is.
            PNS_SESSIONS_MAP.remove(session.getId());
            QuerySniffer.CLIENTSMAP.remove(session.getId());
            MonitorView.remPNSSessForMonitorView(session.getId());
            OpManagerLogger.MSERR.logException(ex, 4);
        }catch (Exception e) {
        	OpManagerLogger.MSERR.logException(e, 4);
        }
    }

	public static boolean sendToSessionByModule(String message, String module, String requestedSessionID) {
		try {
			OpManagerLogger.MSERR.log("WSDebug ::  module="+module + ", message="+message, 4);
			// On a probe, messages for modules that EEWSNotifier lists as applicable are also
			// forwarded through it, before and regardless of whether a local session exists.
			if(NmsUtil.isOPMProbe && EEWSNotifier.getInstance().getApplicableModules().contains(module)) {
				EEWSNotifier.getInstance().sendData(message,module,requestedSessionID);
			}
			Session session = getSession(requestedSessionID);
			// Returns false for an unknown ID. Returns true once sendToSession ran, even if that
			// send failed and was only logged.
			if (session == null) {
				return false;
			}
			sendToSession(session, message);
			return true;
		} catch (Exception e) {
			OpManagerLogger.MSERR.log("WSError :: sendToSessionByModule has been failed to perform ::: "+e.getMessage(), 1);
		}
		return false;
	}

}
