/* Stand-in for the remote-desktop gateway's manager plug-in: gives the gateway its other plug-ins and channels. */
package com.toremote.gateway.plugin;

import com.toremote.gateway.Config;
import com.toremote.gateway.connection.ServerListInterface;
import com.toremote.gateway.connection.UserListInterface;

import net.protocol.mcs.AbstractChannel;

public interface ManagerInterface {
    void initialize(Config config);

    HandshakeInterface getHandshakePlugin();

    SessionInterface getSessionPlugin();

    PlayerInterface getPlayerPlugin();

    UserListInterface getUsersPlugin();

    ServerListInterface getServersPlugin();

    AbstractChannel[] getChannels(String sessionId);
}
