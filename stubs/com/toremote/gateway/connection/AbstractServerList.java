/* Stand-in for the remote-desktop gateway's stored server list. */
package com.toremote.gateway.connection;

import java.io.IOException;

public abstract class AbstractServerList implements ServerListInterface {
    public abstract boolean add(Connection connection) throws IOException;

    public abstract boolean update(Connection connection) throws IOException;
}
