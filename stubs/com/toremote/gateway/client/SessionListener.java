/* Stand-in for the remote-desktop gateway's session listener: told when a session is created, logged in, disconnected or closed. */
package com.toremote.gateway.client;

public interface SessionListener {
    void onCreate(SessionInformation si);

    void onLoggedin(SessionInformation si);

    void onClientDisconnected(SessionInformation si);

    void onClose(SessionInformation si);
}
