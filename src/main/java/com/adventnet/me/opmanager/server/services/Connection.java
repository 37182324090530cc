package com.adventnet.me.opmanager.server.services;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * A connection the expect scripts are run over: open it, send and read bytes, close it.
 */
public interface Connection {

    /**
     * UnknownHostException and SocketException are both IOExceptions; they are listed so callers
     * can tell an unknown host from other failures.
     */
    public void openConnection(String hostName, int portNo, int timeout) throws UnknownHostException, SocketException, IOException;

    public byte[] readBytes() throws IOException;

    public void writeBytes(byte[] buff) throws IOException;

    public void closeConnection() throws IOException;
}
