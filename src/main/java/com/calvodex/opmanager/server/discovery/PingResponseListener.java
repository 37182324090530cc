/*
 * Callback through which the transport hands each reply it reads to listeners.
 */
package com.calvodex.opmanager.server.discovery;

import org.savarese.vserv.tcpip.ICMPEchoPacket;

public interface PingResponseListener
{
    public void notifyPingResponse(ICMPEchoPacket respPacket,long recvTime,int identfCnt,int seqCnt);
}
