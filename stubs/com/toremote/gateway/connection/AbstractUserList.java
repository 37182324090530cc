/* Stand-in for the remote-desktop gateway's stored user list. */
package com.toremote.gateway.connection;

import java.io.IOException;

public abstract class AbstractUserList implements UserListInterface {
    public abstract boolean add(User user) throws IOException;

    public abstract boolean update(User user) throws IOException;
}
