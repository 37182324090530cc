package com.adventnet.me.opmanager.server.discovery;

import java.util.ArrayList;
import java.util.List;

/**
 * IPv4 address ranges: the first and last host address of a network (address and netmask), the
 * number of addresses of a range and the addresses themselves.
 */
public class CIDRCalculator {

    /**
     * -1 until the network constructor sets them; checkIP and getDevicesList never read them.
     */
    private long startingIP = -1;
    private long finalIP = -1;

    public CIDRCalculator() {
    }

    /**
     * The host addresses of the network of the address: the network and broadcast addresses are
     * left out when the network has more than two addresses.
     */
    public CIDRCalculator(String ipAddress, String netMask) {
        long ip = toLong(ipAddress);
        long mask = toLong(netMask);
        long network = ip & mask;
        long broadcast = network | (~mask & 0xFFFFFFFFL);
        // A /31 or /32 has no network or broadcast address to leave out, so both ends stay.
        if (broadcast - network > 1) {
            startingIP = network + 1;
            finalIP = broadcast - 1;
        } else {
            startingIP = network;
            finalIP = broadcast;
        }
    }

    public String getStartingIP() {
        return toIP(startingIP);
    }

    public String getFinalIP() {
        return toIP(finalIP);
    }

    /**
     * How many addresses the range from the first to the last holds, both included; 0 when the
     * last comes before the first.
     */
    public int checkIP(String fromIP, String toIP) {
        long count = toLong(toIP) - toLong(fromIP) + 1;
        // The count is a long because a range can hold up to 2^32 addresses; it is capped at
        // Integer.MAX_VALUE.
        return count < 0 ? 0 : (int) Math.min(count, Integer.MAX_VALUE);
    }

    /**
     * The addresses from the first one on, as many as asked.
     */
    public List getDevicesList(String fromIP, int count) {
        List list = new ArrayList();
        long ip = toLong(fromIP);
        for (int i = 0; i < count && ip + i <= 0xFFFFFFFFL; i++) {
            list.add(toIP(ip + i));
        }
        return list;
    }

    static long toLong(String ipAddress) {
        String[] parts = ipAddress.trim().split("\\.");
        if (parts.length != 4) {
            throw new IllegalArgumentException("Not an IPv4 address: " + ipAddress);
        }
        long value = 0;
        for (String part : parts) {
            // A part that is no number throws NumberFormatException; " 1 " is allowed because each
            // part is trimmed.
            int octet = Integer.parseInt(part.trim());
            if (octet < 0 || octet > 255) {
                throw new IllegalArgumentException("Not an IPv4 address: " + ipAddress);
            }
            value = (value << 8) | octet;
        }
        return value;
    }

    static String toIP(long value) {
        return ((value >> 24) & 0xFF) + "." + ((value >> 16) & 0xFF) + "." + ((value >> 8) & 0xFF) + "." + (value & 0xFF);
    }
}
