/* Stand-in for the remote-desktop gateway's data manager: the gateway is not installed, so it holds no server, link or user list. */
package com.toremote.gateway.connection;

public class UserDataManager {
    public static ServerListInterface getServerList() {
        return null;
    }

    public static AbstractSymLinkList getSymLinkList() {
        return null;
    }

    public static UserListInterface getUserList() {
        return null;
    }
}
