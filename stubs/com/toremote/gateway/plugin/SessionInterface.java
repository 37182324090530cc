/* Stand-in for the remote-desktop gateway's session plug-in: told of session creation, login and end. */
package com.toremote.gateway.plugin;

import com.toremote.gateway.client.SessionInformation;
import com.toremote.gateway.client.SessionReaderInterface;

public interface SessionInterface {
    void onSessionCreated(String sessionId, SessionInformation si, SessionReaderInterface reader);

    void onSessionTerminated(String sessionId, SessionReaderInterface reader);

    void onSessionLogin(String sessionId, SessionInformation si);
}
