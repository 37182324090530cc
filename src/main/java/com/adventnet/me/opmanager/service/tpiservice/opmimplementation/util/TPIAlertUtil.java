package com.adventnet.me.opmanager.service.tpiservice.opmimplementation.util;

import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.service.tpiservice.constants.TPIConstants;
import com.calvodex.server.pns.PNSProvider;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;
import javax.websocket.Session;

import org.json.JSONObject;

/**
 * Carries one message to every open push-notification websocket session, or only to those of the
 * administrators when the alert is for them alone.
 */
public class TPIAlertUtil {

    private String message;
    private String methodName;
    private boolean onlyForAdmin;

    public TPIAlertUtil(String message, String methodName, boolean onlyForAdmin) {
        this.message = message;
        this.methodName = methodName;
        this.onlyForAdmin = onlyForAdmin;
    }

    /**
     * The message is logged before sending. If the message or method name is empty or null, an
     * empty JSON object is still sent to every session it is for. Failures are logged, not thrown.
     */
    public void sendAlertToUI() {
        Logger.getLogger(TPIConstants.getCommonConfHandler().getInfoLogger()).severe(this.message);

        JSONObject object = new JSONObject();
        try {
            if(this.message!=null && !this.message.equals("") && this.methodName!=null && !this.methodName.equals("")){
                JSONObject innerJson = new JSONObject();
                innerJson.put("message",this.message);
                // The payload has the form {methodName: {"message": message}}.
                object.put(methodName,innerJson);
            }

            Map sessionMap = PNSProvider.getAllSessions();
            for(Object sessionObject : sessionMap.values()){
                Session webSocketSession = (Session) sessionObject;
                if(this.onlyForAdmin){
                    // An admin-only alert goes only to the sessions of users holding adminAccess.
                    HttpSession httpSession = (HttpSession) webSocketSession.getUserProperties().get("httpSession");
                    String sessionUserId = (String) httpSession.getAttribute("userId");
                    if(sessionUserId == null || !ITOMAAAUtil.checkUserPermission(Long.valueOf(sessionUserId), "adminAccess")){
                        continue;
                    }
                }
                PNSProvider.sendToSession(webSocketSession,object.toString());
            }
        }catch (Exception e){
            Logger.getLogger("com.adventnet.opmanager.tpilogout").log(Level.INFO,"Exception while sending UI Alert "+e.getMessage());
        }
    }
}
