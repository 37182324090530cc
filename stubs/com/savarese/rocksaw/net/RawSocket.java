/* Stand-in for RockSaw's RawSocket. Plain Java (the JDK alone, without native code) cannot open a raw
 * IP socket, so open() fails with a SocketException, as do reads, writes and timeouts on the socket
 * that did not open; callers handle that as a ping that could not be made. The protocol numbers come
 * from /etc/protocols, the source address for a destination from the JDK's routing (a connected UDP
 * socket). */
package com.savarese.rocksaw.net;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class RawSocket {

    /** Address family of IPv4 (AF_INET). */
    public static final int PF_INET = 2;
    /** Address family of IPv6 (AF_INET6 on Linux). */
    public static final int PF_INET6 = 10;

    private boolean useSelectTimeout;

    /** The protocol number for a name in /etc/protocols (e.g. "icmp" is 1); -1 when not listed. */
    public static int getProtocolByName(String name) {
        try (BufferedReader r = new BufferedReader(new FileReader("/etc/protocols"))) {
            String line;
            while ((line = r.readLine()) != null) {
                int hash = line.indexOf('#');
                String[] f = (hash >= 0 ? line.substring(0, hash) : line).trim().split("\\s+");
                if (f.length < 2) {
                    continue;
                }
                for (int i = 0; i < f.length; i++) {
                    if (i != 1 && f[i].equalsIgnoreCase(name)) {
                        return Integer.parseInt(f[1]);
                    }
                }
            }
        } catch (IOException | NumberFormatException e) {
            // no protocol table here
        }
        return -1;
    }

    /**
     * This stub always throws; RockSaw opens the raw socket through native code when the process
     * has the privilege.
     */
    public void open(int protocolFamily, int protocol) throws IOException {
        throw new SocketException("Raw sockets (family " + protocolFamily + ", protocol " + protocol
                + ") cannot be opened from Java");
    }

    public void close() throws IOException {
    }

    public void setSendTimeout(int timeout) throws SocketException {
        throw notOpen();
    }

    public void setReceiveTimeout(int timeout) throws SocketException {
        throw notOpen();
    }

    public void setUseSelectTimeout(boolean useSelect) {
        this.useSelectTimeout = useSelect;
    }

    /**
     * Throws here; RockSaw reads a received packet into data.
     */
    public int read(byte[] data) throws IOException {
        throw notOpen();
    }

    public int write(InetAddress address, byte[] data, int offset, int length) throws IOException {
        throw notOpen();
    }

    /** Copies into source the local address this host sends from to reach destination. */
    public void getSourceAddressForDestination(InetAddress destination, byte[] source) throws IOException {
        try (DatagramSocket s = new DatagramSocket()) {
            s.connect(destination, 9);
            byte[] a = s.getLocalAddress().getAddress();
            System.arraycopy(a, 0, source, 0, Math.min(a.length, source.length));
        }
    }

    private static SocketException notOpen() {
        return new SocketException("Raw socket is not open");
    }
}
