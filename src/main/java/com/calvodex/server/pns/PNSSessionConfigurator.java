package com.calvodex.server.pns;

import javax.servlet.http.HttpSession;
import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

/**
 * Hands the HTTP session and the signed-in user of the handshake request to the PNSHandler
 * endpoint, as the "httpSession" and "userPrincipal" user properties.
 */
public class PNSSessionConfigurator extends ServerEndpointConfig.Configurator {

    /**
     * Entries are removed rather than left alone, so a handshake without a session or user does
     * not pass on values an earlier handshake put on the same config.
     */
    @Override
    public void modifyHandshake(ServerEndpointConfig config, HandshakeRequest request, HandshakeResponse response) {
        // getHttpSession returns null when the request has no HTTP session.
        HttpSession httpSession = (HttpSession) request.getHttpSession();
        if (httpSession != null) {
            config.getUserProperties().put("httpSession", httpSession);
        } else {
            config.getUserProperties().remove("httpSession");
        }
        if (request.getUserPrincipal() != null) {
            config.getUserProperties().put("userPrincipal", request.getUserPrincipal());
        } else {
            config.getUserProperties().remove("userPrincipal");
        }
    }
}
