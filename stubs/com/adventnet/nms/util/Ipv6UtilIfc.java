/* Stand-in for the host framework's Ipv6UtilIfc: the IPv6 address utility the host hands out. */
package com.adventnet.nms.util;

public interface Ipv6UtilIfc
{
    boolean isIpv6Address(String address);

    String getIpv6Address(String ipv6Address) throws InvalidDataException;

    String getNetMask(String ipv6Address, String networkAddress) throws InvalidDataException;
}
