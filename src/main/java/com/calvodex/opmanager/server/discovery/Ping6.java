/*
 * Reuses Ping's send, wait and result logic for IPv6 by opening an ICMPv6 raw socket. It overrides
 * where the identifier, sequence number and timestamp are placed and how the checksum is computed.
 * A static block loads the native raw socket library from the install root before any instance is
 * made.
 */
package com.calvodex.opmanager.server.discovery;

import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.savarese.rocksaw.net.RawSocket;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;

import org.savarese.vserv.tcpip.ICMPEchoPacket;

public class Ping6 extends Ping
{

    // IP protocol number of ICMPv6
    protected static final int IPPROTO_ICMPV6 = 58;

    protected static final int ICMPV6_TYPE_ECHO_REQUEST  = 128;
    protected static final int ICMPV6_TYPE_ECHO_REPLY    = 129;

    private byte[]              localAddress;
    private ICMPv6ChecksumCalculator icmpv6Checksum;

    /**
     * Picks the DLL on Windows and the shared object elsewhere; a load failure is only logged, so
     * later socket use fails instead.
     */
    static
    {
        try
        {
            String libFile = "";
            if(System.getProperty("os.name").toLowerCase().startsWith("windows"))
            {
                libFile = "lib/rocksaw.dll";
            }
            else
            {
                libFile = "lib/librocksaw.so";
            }
            System.load(PureUtils.rootDir+libFile);
        }
        catch (Exception | UnsatisfiedLinkError e)
        {
            NmsLogMgr.POLLUSER.log(NmsUtil.GetString("Error while loading Rocksaw lib"),3);
        }
    }


    /**
     * Ping's constructor has already opened an IPv4 ICMP socket; this constructor replaces
     * transportProvider with one on an ICMPv6 socket.
     */
    public Ping6()
    {
        try
        {
            this.requestType        = Ping6.ICMPV6_TYPE_ECHO_REQUEST;
            this.replyType          = Ping6.ICMPV6_TYPE_ECHO_REPLY;
            localAddress  = new byte[16];  // 16 : ipv6 address Length
            // Made before the socket is opened: a ping on a socket that did not open still
            // computes its checksum before the send fails.
            icmpv6Checksum      = new ICMPv6ChecksumCalculator();
            transportProvider = new PingTransportProvider();
            transportProvider.open(RawSocket.PF_INET6,Ping6.IPPROTO_ICMPV6);
            transportProvider.addPingResponseListener(this);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Writes the identifier and sequence number straight into sendData at ICMP bytes 4 and 6,
     * after type, code and the two checksum bytes.
     */
    protected void setSequenceAndIdentifier(ICMPEchoPacket sendPacket,byte[] sendData,int identifier,int seqCnt)
    {
        int startOffset  = sendPacket.getIPHeaderByteLength();
        int checksumOffset = startOffset+2; // after type and code
        // setting identifier and sequence for icmpv6
        PingUtil.getInstance().intToOctets(identifier,sendData,checksumOffset+2);
        PingUtil.getInstance().intToOctets(seqCnt,sendData,checksumOffset+4);
    }

    /**
     * Echo data starts after the 8-byte ICMPv6 header: 2 bytes of type and code plus 6 of
     * checksum, identifier and sequence number.
     */
    protected int getDataOffSetLength(ICMPEchoPacket sendPacket)
    {
        return sendPacket.getIPHeaderByteLength()+2+6;
    }

    /**
     * The ICMPv6 checksum covers both addresses, so the source address chosen for this destination
     * is first looked up into the shared localAddress buffer. The lock keeps concurrent sends from
     * overwriting that buffer between the lookup and the checksum.
     */
    protected void computeSendChecksum(InetAddress host,ICMPEchoPacket sendPacket,byte[] sendData) throws IOException
    {
        synchronized(transportProvider)
        {
            transportProvider.getSourceAddressForDestination(host,localAddress);
            icmpv6Checksum.computeChecksum(sendData,sendPacket,host.getAddress(),localAddress);
        }
    }

    /**
    * Main method for testing.
    **/
    public static void main (String[] arg) throws Exception
    {
        Ping6 ping6 = new Ping6();
        Map result = ping6.ping(arg[0]);
        NmsLogMgr.POLLUSER.log((result == null || result.isEmpty()) ? "No reply from " + arg[0] : result.toString(),3);
    }

}
