package com.calvodex.opmanager.server.discovery;

import java.math.BigInteger;
import java.net.InetAddress;

/**
 * Works out the IPv6 addresses of a discovery range, given either as a start and an end address
 * or as an address and a prefix length. The addresses are counted on their interface id (the low
 * 64 bits): getStartIp is the first interface id, getDeviceCount how many follow it.
 */
public class Ipv6CIDRCalculator
{
    private static final BigInteger LOW_64_MASK = BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE);

    private final String fromIP;
    private final String toIP;
    private final int maskBit;
    private long startIp;
    private long deviceCount;
    private int interfaceIDBitsCount;

    public Ipv6CIDRCalculator(String fromIP, String toIP)
    {
        this.fromIP = fromIP;
        this.toIP = toIP;
        this.maskBit = -1;
    }

    public Ipv6CIDRCalculator(String fromIP, int maskBit)
    {
        this.fromIP = fromIP;
        this.toIP = null;
        this.maskBit = maskBit;
    }

    /**
     * Throws when an address is not a valid IPv6 address, the prefix is out of 0..128 or the end
     * comes before the start.
     */
    public void initialize() throws Exception
    {
        BigInteger from = new BigInteger(1, InetAddress.getByName(fromIP).getAddress());
        if (toIP != null)
        {
            BigInteger to = new BigInteger(1, InetAddress.getByName(toIP).getAddress());
            if (to.compareTo(from) < 0)
            {
                throw new IllegalArgumentException("The end address " + toIP + " comes before " + fromIP);
            }
            BigInteger count = to.subtract(from).add(BigInteger.ONE);
            // This is the number of low bits in which the two ends differ, at most 64. Example:
            // ::1 to ::ff differ in 8 bits.
            interfaceIDBitsCount = Math.min(64, to.xor(from).bitLength());
            startIp = from.and(LOW_64_MASK).longValue();
            // The count covers the full 128-bit span and is capped at Long.MAX_VALUE.
            deviceCount = count.bitLength() > 63 ? Long.MAX_VALUE : count.longValue();
        }
        else
        {
            if (maskBit < 0 || maskBit > 128)
            {
                throw new IllegalArgumentException("Invalid prefix length " + maskBit);
            }
            int hostBits = 128 - maskBit;
            interfaceIDBitsCount = Math.min(64, hostBits);
            BigInteger hostMask = BigInteger.ONE.shiftLeft(hostBits).subtract(BigInteger.ONE);
            // The host bits are cleared, so the range starts at the network address. startIp keeps
            // only its low 64 bits.
            BigInteger network = from.andNot(hostMask);
            startIp = network.and(LOW_64_MASK).longValue();
            // Beyond 62 host bits, 1L << hostBits would not fit as a positive long. Example: /120
            // gives 8 host bits, so 256 addresses; /128 gives 1.
            deviceCount = hostBits > 62 ? Long.MAX_VALUE : (1L << hostBits);
        }
    }

    public long getStartIp()
    {
        return startIp;
    }

    public long getDeviceCount()
    {
        return deviceCount;
    }

    public int getInterfaceIDBitsCount()
    {
        return interfaceIDBitsCount;
    }
}
