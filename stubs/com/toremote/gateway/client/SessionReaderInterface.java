/* Stand-in for the remote-desktop gateway's read access to its sessions. */
package com.toremote.gateway.client;

public interface SessionReaderInterface {
    SessionInformation getSessionInfo(String sessionId);
}
