package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.calvodex.server.pns.PNSProvider;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpSession;
import javax.websocket.Session;

/**
 * REST handler of the admin operations; also ends the sessions of users that were deleted.
 */
public class AdminApiHandler extends DefaultAPIHandler {

    /**
     * Created on first use; getInstance is synchronized.
     */
    private static AdminApiHandler adminApiHandler = null;

    public static synchronized AdminApiHandler getInstance() {
        if (adminApiHandler == null) {
            adminApiHandler = new AdminApiHandler();
        }
        return adminApiHandler;
    }

    /**
     * Logs the deleted users (by user id) out: their websockets are closed and every sign-in
     * session they hold is ended, so that no open browser keeps working under a removed account.
     */
    public void logoutDeletedUser(String... userIds) {
        // The set drops repeated ids, so each user's sign-in sessions are closed once.
        Set<String> userIdsSet = new HashSet<String>(Arrays.asList(userIds));
        try {
            for (Object session : PNSProvider.getAllSessions().values()) {
                // Each websocket gets its own try, so one failing close does not stop the others.
                // The outer catch covers a failing getAllSessions, and the sign-in sessions below
                // are still closed.
                try {
                    Session webSocketSession = (Session) session;
                    HttpSession httpSession = (HttpSession) webSocketSession.getUserProperties().get("httpSession");
                    // A websocket without an HTTP session or without a userId is left open.
                    String sessionUserId = httpSession == null ? null : (String) httpSession.getAttribute("userId");
                    if (sessionUserId != null && userIdsSet.contains(sessionUserId)) {
                        webSocketSession.close();
                    }
                } catch (Exception e) {
                    OpManagerLogger.printErr(3, "Problem occurred while closing websocket for deleted user.", e);
                }
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(3, "Problem occurred while closing websocket for deleted user.", e);
        }
        for (String userId : userIdsSet) {
            try {
                // Each id must be a decimal long after trimming. A bad id is logged, and the
                // remaining ids are still handled.
                AuthUtil.closeAllSessions(Long.parseLong(userId.trim()));
            } catch (Exception e) {
                OpManagerLogger.printErr(3, "Problem occurred while closing the sessions of the deleted user " + userId, e);
            }
        }
    }
}
