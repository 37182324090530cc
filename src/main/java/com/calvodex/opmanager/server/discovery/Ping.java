/*
 * Sends four ICMP echo requests to one host and reports whether any replied, the packet loss and a
 * response time. ping resolves the host and hands the sending to an EchoPacketSender thread. It
 * then polls responseQueue until every reply is in or the transport timeout passes, and turns the
 * stored replies into a result map. Each sent packet also starts an EchoResponseReceiver thread
 * that does one blocking read; the transport passes whatever it reads to notifyPingResponse, which
 * files it by sequence number. These threads share outstandingReqQueue and responseQueue, and a
 * reply is kept only while its sequence number is outstanding.
 */
package com.calvodex.opmanager.server.discovery;

import com.adventnet.nms.util.NmsLogMgr;
import com.savarese.rocksaw.net.RawSocket;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.savarese.vserv.tcpip.ICMPEchoPacket;
import org.savarese.vserv.tcpip.OctetConverter;

/**
 * Basic Ping Implementation class.
 */
public class Ping implements PingResponseListener
{
    /**
     * ICMP types written into each request; Ping6 replaces them with the ICMPv6 values.
     */
    int requestType = 8;
    int replyType = 0;
    PingTransportProvider transportProvider = null;
    /**
     * Maps a sequence number to a two-item list of the receive time (nanoTime) and the reply
     * packet; notifyPingResponse fills it and calculateRespTimeAndPktLoss drains it.
     */
    Map<Integer,List> responseQueue = new ConcurrentHashMap();
    /**
     * Sequence numbers that have been sent and whose reply has not been stored or whose wait has not
     * ended; replies for other numbers are ignored.
     */
    Set<Integer> outstandingReqQueue = Collections.synchronizedSet(new HashSet());

    /**
     * Opens a raw ICMP socket and registers this object as its reply listener; any failure is only
     * printed.
     */
    public Ping()
    {
        try
        {
            transportProvider = new PingTransportProvider();
            transportProvider.open(RawSocket.PF_INET,RawSocket.getProtocolByName("icmp"));
            transportProvider.addPingResponseListener(this);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Returns null if resolving or sending throws, an empty map if no reply came in any attempt,
     * and otherwise the map from calculateRespTimeAndPktLoss. packetCnt must equal the four
     * packets EchoPacketSender sends, since both walk seqCnt to seqCnt+3.
     */
    public Map ping(String host)
    {
        InetAddress srcAddr               = null;
        int packetCnt                     = 4; // Constant value
        int retryCnt                      = 1;
        try
        {
            srcAddr = InetAddress.getByName(host);
            byte[] sendData           = new byte[PingTransportProvider.RECV_PACKET_SIZE];
            PingUtil putil            = PingUtil.getInstance();
            int idetfCnt              = putil.getIdentifierCounter();
            int seqCnt                = putil.getSequenceCounter(packetCnt);
            ICMPEchoPacket sendPacket = createEchoPacket(sendData);
            // retryCnt is 1, so the requests are sent once.
            for(int rCnt=0;rCnt<retryCnt;rCnt++)  // Retry Option
            {
                sendRequest(srcAddr,sendData,sendPacket,seqCnt,idetfCnt);
                if(waitAndReceivePingResponse(packetCnt,seqCnt))
                {
                    return calculateRespTimeAndPktLoss(seqCnt,packetCnt);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
        return new HashMap();
    }

    /**
     * Sends on a separate thread and blocks only until the latch is counted down, which
     * sendEchoRequest does just before the first packet is written; the remaining packets go out
     * while the caller is already polling.
     */
    public void sendRequest(InetAddress srcAddr,byte[] sendData,ICMPEchoPacket sendPacket,int seqCnt,int idetfCnt) throws InterruptedException
    {
        CountDownLatch latch = new CountDownLatch(1);
        EchoPacketSender sender = new EchoPacketSender();
        sender.sendData         = sendData;
        sender.srcAddr          = srcAddr;
        sender.sendPacket       = sendPacket;
        sender.identfCnt        = idetfCnt;
        sender.seqCnt           = seqCnt;
        sender.latch            = latch;
        sender.start();
        latch.await();
    }

    /*
    *   Immediate return if four packet back.
    */
    public boolean waitAndReceivePingResponse(int packetCnt,int seqCnt)
    {
        // Polls until all packetCnt sequence numbers from seqCnt have replies or the timeout
        // (10000 ms by default) passes, then returns whether at least one arrived; e.g. replies
        // for only seqCnt and seqCnt+2 give true, but only after the full wait.
        int respRev = 0;
        long timeExpire =  System.currentTimeMillis() + PingTransportProvider.getTimeout();
        while (System.currentTimeMillis()<timeExpire)
        {
            // The count is redone on each pass because receiver threads add replies while this
            // loops.
            respRev = 0;
            for(int cnt=0;cnt < packetCnt;cnt++)
            {
                if(responseQueue.containsKey(seqCnt+cnt))
                {
                    respRev++;
                }
            }
            if(respRev == packetCnt)
            {
                break;
            }
            try
            {
                // Sleeps 5000 ns between checks.
                Thread.sleep(0,5000);
            }
            catch(Exception e)
            {
            }
        }
        // Dropping these numbers from the outstanding set makes notifyPingResponse ignore any
        // later replies to this ping.
        for(int cnt=0;cnt < packetCnt;cnt++)
        {
            outstandingReqQueue.remove(seqCnt+cnt);
        }
        return (respRev>0);
    }

    /**
     * Removes each stored reply and computes its round trip from the send timestamp echoed back in
     * the reply data; a missing reply counts as timed out.
     */
    public Map calculateRespTimeAndPktLoss(int seqCnt,int packetCnt)
    {
        int timeOutReq             = 0;
        long respTime              = 0;
        boolean respTimeGotIt      = false;
        for(int i=0;i<packetCnt;i++)
        {
            List resDetails            = responseQueue.remove(seqCnt+i);
            if(resDetails != null)
            {
                long recvTime              = (Long)resDetails.get(0);
                ICMPEchoPacket revPacket   = (ICMPEchoPacket)resDetails.get(1);
                byte revData[]             = new byte[PingTransportProvider.RECV_PACKET_SIZE];
                revPacket.getData(revData);
                long startTime = 0;
                // An ICMPv6 reply is read without an IP header, so its type is at byte 0 and its
                // timestamp sits at another offset.
                if(revData[0] == (byte) Ping6.ICMPV6_TYPE_ECHO_REPLY) // Special case for IPV6
                {
                    startTime = getStartTimeFromICMPv6(revPacket,revData);
                }
                else
                {
                    startTime = getStartTime(revPacket,revData);
                }
                // Converts nanoseconds to whole milliseconds, e.g. 5,300,000 ns gives 5.
                long rtt = (long)((recvTime-startTime) / 1E6);
                // The reply to the first packet (i == 0) is never used; the response time is the
                // round trip of the first later reply that arrived.
                if(!respTimeGotIt && i != 0)
                {
                    respTime = rtt;
                    respTimeGotIt = true;
                }
            }
            else
            {
                timeOutReq++;
            }
        }
        // A zero time, including when no later reply arrived, is reported as 1.
        respTime = (respTime == 0)?1:respTime;
        // Loss is the timed-out share as a percentage: 1 of 4 missing gives (1 - 3/4) * 100 = 25.
        long packetLoss = (long)((1-((double)(packetCnt-timeOutReq)/packetCnt)) * 100);
        Map pingProps = new HashMap();
        pingProps.put("result",String.valueOf(true));
        // result is false only when every request timed out.
        if(timeOutReq == packetCnt)
        {
            pingProps.put("result",String.valueOf(false));
        }
        pingProps.put("packetLoss",Long.toString(packetLoss));
        pingProps.put("responseTime",Long.toString(respTime));
        return pingProps;
    }

    /**
     * Reads the 8-byte timestamp that sendEchoRequest wrote right after the IP and ICMP headers;
     * an IPv4 raw read returns the IP header along with the reply.
     */
    protected long getStartTime(ICMPEchoPacket revPacket,byte revData[])
    {
        int offset = revPacket.getIPHeaderByteLength();
        int dataOffset = offset + revPacket.getICMPHeaderByteLength();
        return OctetConverter.octetsToLong(revData,dataOffset);
    }

    protected long getStartTimeFromICMPv6(ICMPEchoPacket revPacket,byte revData[])
    {
        // The ICMPv6 echo header is 8 bytes, and the received data has no IP header before it.
        int dataOffset = 8;
        return OctetConverter.octetsToLong(revData,dataOffset);
    }

    public ICMPEchoPacket createEchoPacket(byte[] sendData)
    {
        ICMPEchoPacket sendPacket =  new ICMPEchoPacket(1);
        sendPacket.setData(sendData);
        sendPacket.setIPHeaderLength(PingTransportProvider.IP_HEADER);
        sendPacket.setICMPDataByteLength(PingTransportProvider.ICMP_DATA_LENGTH);
        return sendPacket;
    }

    public void sendEchoRequest(InetAddress host,ICMPEchoPacket sendPacket,byte[] sendData,int identifier,int seqCnt) throws IOException
    {
        sendEchoRequest(host,sendPacket,sendData,identifier,seqCnt,null);
    }

    /**
     * Fills in type, code, identifier and sequence number, then stamps the send time (nanoTime)
     * and the sequence number into the data. The checksum is computed last so that it covers them.
     * Subclasses change where fields go through the three protected hooks.
     */
    public void sendEchoRequest(InetAddress host,ICMPEchoPacket sendPacket,byte[] sendData,int identifier,int seqCnt,CountDownLatch latch) throws IOException
    {
        sendPacket.setType(requestType);
        sendPacket.setCode(0);
        setSequenceAndIdentifier(sendPacket,sendData,identifier,seqCnt);
        int offset = sendPacket.getIPHeaderByteLength();
        int dataOffset = getDataOffSetLength(sendPacket);
        int length = sendPacket.getICMPPacketByteLength();
        OctetConverter.longToOctets(System.nanoTime(),sendData,dataOffset);
        OctetConverter.intToOctets(seqCnt,sendData,dataOffset+8);
        computeSendChecksum(host,sendPacket,sendData);
        // Counting down before the write lets sendRequest return as soon as the first packet is
        // ready; later calls do not change the latch, which has already reached zero.
        if(latch != null)
        {
            latch.countDown();
        }
        transportProvider.send(host,sendData,offset,length);
    }

    /**
     * Start of the echo data in sendData, after the IP header and the ICMP header.
     */
    protected int getDataOffSetLength(ICMPEchoPacket sendPacket)
    {
        return sendPacket.getIPHeaderByteLength()+sendPacket.getICMPHeaderByteLength();
    }

    protected void setSequenceAndIdentifier(ICMPEchoPacket sendPacket,byte[] sendData,int identifier,int seqCnt)
    {
        sendPacket.setIdentifier(identifier);
        sendPacket.setSequenceNumber(seqCnt);
    }

    protected void computeSendChecksum(InetAddress host,ICMPEchoPacket sendPacket,byte[] data) throws IOException
    {
        sendPacket.computeICMPChecksum();
    }

    /**
     * Reads one packet whatever its sequence number; the transport hands it to every listener, so
     * seqCnt is not used here.
     */
    public ICMPEchoPacket receiveEchoReply(int seqCnt) throws IOException
    {
        return transportProvider.read();
    }

    /**
     * One receiver thread per sent request, so one blocking read is waiting for each expected
     * reply.
     */
    public void startReceiverThread(int seqenceCounter)
    {
        EchoResponseReceiver receiver = new EchoResponseReceiver();
        receiver.seqCnt               = seqenceCounter;
        receiver.start();
    }

    public void close() throws IOException
    {
        transportProvider.close();
    }

    /**
     * Sends the four requests of one ping off the caller's thread; its fields must be set before
     * start.
     */
    class EchoPacketSender extends Thread
    {
        ICMPEchoPacket sendPacket = null;
        int seqCnt                = 0;
        int identfCnt             = 0;
        byte[] sendData           = null;
        InetAddress srcAddr       = null;
        CountDownLatch latch      = null;

        public void run()
        {
            sendPingRequest(sendPacket,seqCnt,sendData,srcAddr,identfCnt);
        }

        public void sendPingRequest(ICMPEchoPacket sendPacket,int seqCnt,byte[] data,InetAddress srcAddress,int identfCnt)
        {
            try
            {
                final int pingPktCnt = 4; // constant
                for(int i=0;i<pingPktCnt;i++)
                {
                    sendEchoRequest(srcAddress,sendPacket,data,identfCnt,seqCnt+i,latch);
                    // Marks the number outstanding right after its write, so that
                    // notifyPingResponse accepts its reply.
                    outstandingReqQueue.add(seqCnt+i);
                    startReceiverThread(seqCnt+i);
                    Thread.sleep(0,500);  // Short delay between consecutive sends.
                }
            }
            catch(Exception exp)
            {
                exp.printStackTrace();
            }
        }
    }

    /**
     * Does one blocking read on the shared socket; the packet it gets may carry any sequence
     * number, because dispatch goes through notifyPingResponse and not through this thread's
     * seqCnt.
     */
    class EchoResponseReceiver extends Thread
    {
        int seqCnt = 0;

        public void run()
        {
            try
            {
                receiveEchoReply(seqCnt);
            }
            catch(Exception ex)
            {
                // A read that times out or fails is only logged.
                NmsLogMgr.POLLUSER.log(" Ping : Unable to get ping response. "+ex.getMessage(),3);
            }
            finally
            {
                // Once a reply for this sequence number has been stored, it is no longer
                // outstanding.
                if(responseQueue.containsKey(seqCnt))
                {
                    outstandingReqQueue.remove(seqCnt);
                }
            }
        }
    }

    /**
     * Keeps only the first reply per sequence number, and only while that number is outstanding.
     * Replies are matched on the sequence number alone, and the stored time is taken here with
     * nanoTime rather than from recvTime.
     */
    public void notifyPingResponse(ICMPEchoPacket respPacket,long recvTime,int identfCnt,int seqCnt)
    {
        if(!responseQueue.containsKey(seqCnt) && outstandingReqQueue.contains(seqCnt))
        {
            List revPackDetails = new ArrayList();
            revPackDetails.add(System.nanoTime());
            revPackDetails.add(respPacket);
            responseQueue.put(seqCnt,revPackDetails);
        }
    }

    /**
     * Pings the host named by the first argument and logs either the result map or a no-reply
     * message.
     */
    public static void main(String arg[]) throws Exception
    {
        Ping ping = new Ping();
        Map result = ping.ping(arg[0]);
        NmsLogMgr.POLLUSER.log((result == null || result.isEmpty()) ? "No reply from " + arg[0] : result.toString(),3);
    }
}
