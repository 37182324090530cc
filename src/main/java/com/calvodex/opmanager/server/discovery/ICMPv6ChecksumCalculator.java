package com.calvodex.opmanager.server.discovery;

import org.savarese.vserv.tcpip.ICMPEchoPacket;

/**
 * Computes the ICMPv6 checksum of an echo request (RFC 4443): the one's complement sum over the
 * IPv6 pseudo-header (source, destination, upper-layer length, next header 58) and the ICMPv6
 * message, written into the message's checksum field.
 */
public class ICMPv6ChecksumCalculator
{
    private static final int NEXT_HEADER_ICMPV6 = 58;

    public void computeChecksum(byte[] sendData, ICMPEchoPacket sendPacket, byte[] destination, byte[] source)
    {
        int offset = sendPacket.getIPHeaderByteLength();
        int length = sendPacket.getICMPPacketByteLength();
        // The checksum field is bytes 2 and 3 of the ICMPv6 header. It must be zero while summing,
        // because the message itself is summed.
        int checksumOffset = offset + 2;
        sendData[checksumOffset] = 0;
        sendData[checksumOffset + 1] = 0;

        long sum = 0;
        sum += sumWords(source, 0, source.length);
        sum += sumWords(destination, 0, destination.length);
        // The pseudo-header carries the length as 32 bits, added here as two 16-bit words.
        sum += (length >>> 16) & 0xFFFF;
        sum += length & 0xFFFF;
        // The next header value sits in the low byte of the last pseudo-header word.
        sum += NEXT_HEADER_ICMPV6;
        sum += sumWords(sendData, offset, length);
        // Carries are folded back in. Example: 0x1A2B3 becomes 0xA2B3 + 0x1 = 0xA2B4, and the
        // complement gives 0x5D4B.
        while ((sum >>> 16) != 0)
        {
            sum = (sum & 0xFFFF) + (sum >>> 16);
        }
        int checksum = (int) (~sum & 0xFFFF);
        sendData[checksumOffset] = (byte) ((checksum >> 8) & 0xFF);
        sendData[checksumOffset + 1] = (byte) (checksum & 0xFF);
    }

    private static long sumWords(byte[] data, int offset, int length)
    {
        long sum = 0;
        int end = offset + length;
        int i = offset;
        for (; i + 1 < end; i += 2)
        {
            sum += ((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF);
        }
        // An odd trailing byte is summed as if padded with a zero byte.
        if (i < end)
        {
            sum += (data[i] & 0xFF) << 8;
        }
        return sum;
    }
}
