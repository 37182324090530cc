/* Stand-in for the remote-desktop protocol library's virtual channel: the gateway is not installed, so a channel is attached to no session and cannot send. */
package net.protocol.mcs;

import java.io.IOException;

import net.protocol.secure.crypto.CryptoException;
import net.protocol.utils.DataView;

public abstract class AbstractChannel {
    public abstract void open();

    public abstract String getName();

    public abstract void close();

    public abstract int getFlags();

    public abstract void process(DataView data) throws IOException, InterruptedException, CryptoException;

    protected void sendData(DataView data) throws IOException {
        throw new IOException("Channel " + getName() + " is not attached to a session");
    }
}
