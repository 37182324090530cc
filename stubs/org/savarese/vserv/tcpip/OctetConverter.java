/* Stand-in for the vserv-tcpip OctetConverter: big-endian (network order) numbers to and from octets. */
package org.savarese.vserv.tcpip;

public final class OctetConverter {

    private OctetConverter() {
    }

    public static void intToOctets(int value, byte[] octets, int offset) {
        for (int i = 0; i < 4; i++) {
            octets[offset + i] = (byte) (value >>> (24 - 8 * i));
        }
    }

    public static void longToOctets(long value, byte[] octets, int offset) {
        for (int i = 0; i < 8; i++) {
            octets[offset + i] = (byte) (value >>> (56 - 8 * i));
        }
    }

    public static long octetsToLong(byte[] octets, int offset) {
        long v = 0;
        for (int i = 0; i < 8; i++) {
            v = (v << 8) | (octets[offset + i] & 0xFF);
        }
        return v;
    }
}
