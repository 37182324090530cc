/* Stand-in for the remote-desktop gateway's handshake plug-in: checks and completes the parameters of a new session. */
package com.toremote.gateway.plugin;

import com.toremote.gateway.client.ClientException;

import java.util.Map;

public interface HandshakeInterface {
    Map<String, String> onHandshake(Map<String, String> parameters) throws ClientException;
}
