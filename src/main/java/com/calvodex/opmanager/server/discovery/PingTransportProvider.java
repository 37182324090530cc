/*
 * Wraps one raw socket. It opens the socket with send and receive timeouts and writes requests. On
 * each read it extracts the identifier and sequence number and passes the packet to every
 * registered listener. Ping and Ping6 register themselves after opening.
 */
package com.calvodex.opmanager.server.discovery;

import com.savarese.rocksaw.net.RawSocket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import org.savarese.vserv.tcpip.ICMPEchoPacket;

public class PingTransportProvider
{
    RawSocket socket;
    boolean readPacket = false;
    /**
     * Milliseconds, used for both socket timeouts and for Ping's reply wait.
     */
    private static int timeout = 10000;
    /**
     * 84 bytes holds a 20-byte IP header (5 words), an 8-byte ICMP header and the 56 data bytes.
     */
    public static final int RECV_PACKET_SIZE = 84;
    public static final int ICMP_DATA_LENGTH = 56; // Constant Value
    public static final int IP_HEADER = 5;  //Ip Header Length

    public void send(InetAddress deviceIP,byte[] data,int offset,int length) throws IOException
    {
        socket.write(deviceIP,data,offset,length);
    }

    public void open(int protocolFamily,int protocol) throws IOException
    {
        socket = new RawSocket();
        socket.open(protocolFamily,protocol);
        // If the socket rejects the timeout options, select-based timeouts are switched on and the
        // same values are set again.
        try
        {
            socket.setSendTimeout(timeout);
            socket.setReceiveTimeout(timeout);
        }
        catch(SocketException se)
        {
            socket.setUseSelectTimeout(true);
            socket.setSendTimeout(timeout);
            socket.setReceiveTimeout(timeout);
        }
        readPacket = true;
    }

    public void close() throws IOException
    {
        socket.close();
        readPacket = false;
    }


    /**
     * Blocks on the socket, up to the receive timeout, and notifies every listener before
     * returning the packet, so callers need not use the return value.
     */
    public ICMPEchoPacket read() throws IOException
    {
        ICMPEchoPacket respPacket =  new ICMPEchoPacket(1);
        byte revData[] = new byte[RECV_PACKET_SIZE];
        respPacket.setData(revData);
        respPacket.setIPHeaderLength(IP_HEADER);
        respPacket.setICMPDataByteLength(ICMP_DATA_LENGTH);
        socket.read(revData);
        respPacket.setData(revData);
        long recvTime               = System.nanoTime();
        int offset                  = respPacket.getIPHeaderByteLength();
        int dataOffset              = offset + respPacket.getICMPHeaderByteLength();
        int identfCnt               = respPacket.getIdentifier();
        int seqCnt                  = respPacket.getSequenceNumber();
        // ICMPv6 reads carry no IP header, so the identifier and sequence number are taken from
        // bytes 4 and 6 instead of the IPv4 offsets.
        if(revData[0] == (byte) Ping6.ICMPV6_TYPE_ECHO_REPLY) // Special case for IPV6
        {
            identfCnt = PingUtil.getInstance().OctetsToInt(revData,4);
            seqCnt    = PingUtil.getInstance().OctetsToInt(revData,6);
        }
        for(PingResponseListener respList : resposeListener)
        {
            respList.notifyPingResponse(respPacket,recvTime,identfCnt,seqCnt);
        }
        return respPacket;
    }

    public void getSourceAddressForDestination(InetAddress destination,byte[] source) throws IOException
    {
        socket.getSourceAddressForDestination(destination,source);
    }

    List<PingResponseListener> resposeListener = new ArrayList();

    public void addPingResponseListener(PingResponseListener listener)
    {
        resposeListener.add(listener);
    }

    public static void setTimeout(int timeout)
    {
    }

    public static int getTimeout()
    {
        return PingTransportProvider.timeout;
    }
}
