/* Stand-in for the remote-desktop gateway's stored symbolic links. */
package com.toremote.gateway.connection;

import java.io.IOException;

public abstract class AbstractSymLinkList {
    public abstract boolean add(SymLink symLink) throws IOException;

    public abstract boolean update(SymLink symLink) throws IOException;
}
