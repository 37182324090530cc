/* Stand-in for the remote-desktop gateway's session manager: lists and ends sessions. */
package com.toremote.gateway.client;

import java.util.Collection;

public interface SessionWriterInterface {
    Collection<String> getSessionIds();

    SessionInformation getSessionInfo(String sessionId);

    boolean terminateSession(String sessionId);
}
