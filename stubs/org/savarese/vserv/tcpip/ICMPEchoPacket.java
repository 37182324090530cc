/* Stand-in for the vserv-tcpip ICMPEchoPacket: an ICMP echo request or reply (RFC 792) read and
 * written in place in a byte buffer that starts with its IPv4 header. The IPv4 header length is the
 * IHL field of octet 0 (in 32-bit words) and the packet length the IPv4 total-length field; the ICMP
 * header (type, code, checksum, identifier, sequence number) follows the IP header. */
package org.savarese.vserv.tcpip;

public class ICMPEchoPacket {

    private static final int ICMP_HEADER_LENGTH = 8;

    private byte[] data;

    /** A packet over a new buffer of the given size; setData puts it over another buffer. */
    public ICMPEchoPacket(int size) {
        this.data = new byte[size];
    }

    /** Puts the packet over the buffer given (it is used, not copied). */
    public void setData(byte[] data) {
        this.data = data;
    }

    /** Copies the packet's buffer into the one given. */
    public void getData(byte[] dest) {
        System.arraycopy(data, 0, dest, 0, Math.min(data.length, dest.length));
    }

    /** Sets the IPv4 header length, in 32-bit words (IHL), and the version 4. */
    public void setIPHeaderLength(int words) {
        data[0] = (byte) (0x40 | (words & 0x0F));
    }

    public int getIPHeaderByteLength() {
        return (data[0] & 0x0F) << 2;
    }

    public int getICMPHeaderByteLength() {
        return ICMP_HEADER_LENGTH;
    }

    /** Sets the IPv4 total length to hold an ICMP header and this many octets of echo data. */
    public void setICMPDataByteLength(int length) {
        int total = getIPHeaderByteLength() + ICMP_HEADER_LENGTH + length;
        data[2] = (byte) (total >>> 8);
        data[3] = (byte) total;
    }

    /** ICMP header and data length: the IPv4 total length less the IPv4 header. */
    public int getICMPPacketByteLength() {
        int total = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
        return total - getIPHeaderByteLength();
    }

    private int icmp() {
        return getIPHeaderByteLength();
    }

    public void setType(int type) {
        data[icmp()] = (byte) type;
    }

    public void setCode(int code) {
        data[icmp() + 1] = (byte) code;
    }

    public void setIdentifier(int id) {
        setShort(icmp() + 4, id);
    }

    public int getIdentifier() {
        return getShort(icmp() + 4);
    }

    public void setSequenceNumber(int seq) {
        setShort(icmp() + 6, seq);
    }

    public int getSequenceNumber() {
        return getShort(icmp() + 6);
    }

    /** Computes the Internet checksum (RFC 1071) over the ICMP header and data and stores it. */
    public void computeICMPChecksum() {
        int off = icmp();
        int len = getICMPPacketByteLength();
        setShort(off + 2, 0);
        long sum = 0;
        for (int i = 0; i + 1 < len; i += 2) {
            sum += ((data[off + i] & 0xFF) << 8) | (data[off + i + 1] & 0xFF);
        }
        if ((len & 1) != 0) {
            sum += (data[off + len - 1] & 0xFF) << 8;
        }
        while ((sum >> 16) != 0) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        setShort(off + 2, (int) (~sum & 0xFFFF));
    }

    private void setShort(int at, int v) {
        data[at] = (byte) (v >>> 8);
        data[at + 1] = (byte) v;
    }

    private int getShort(int at) {
        return ((data[at] & 0xFF) << 8) | (data[at + 1] & 0xFF);
    }
}
