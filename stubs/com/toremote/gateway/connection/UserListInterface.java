/* Stand-in for the remote-desktop gateway's user list plug-in. */
package com.toremote.gateway.connection;

public interface UserListInterface {
    User getUserByName(String name, String password);

    User getUserByName(String name);

    boolean hasUsers();

    void update(UserListInterface list);

    void onLogin(User user);
}
