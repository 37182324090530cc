/*
 * Holds "DHCPNetwork" under TABLE and two column strings: NETID at 1, and DHCPSCOPEID at 2 with
 * the value "DHCPScopeID".
 */
package com.adventnet.oputils;

public final class DHCPNETWORK
{
    private DHCPNETWORK() {}

    public static final java.lang.String TABLE = "DHCPNetwork";
    public static final java.lang.String NETID = "NETID";
    public static final int NETID_IDX = 1;
    public static final java.lang.String DHCPSCOPEID = "DHCPScopeID";
    public static final int DHCPSCOPEID_IDX = 2;

}
