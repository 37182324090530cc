/*
 * Holds "DHCPScopes" under TABLE and nineteen column strings with _IDX ints 1 to 19 in declaration
 * order; most values are mixed case, so a constant name and the string it holds usually differ.
 */
package com.adventnet.oputils;

public final class DHCPSCOPES
{
    private DHCPSCOPES() {}

    public static final java.lang.String TABLE = "DHCPScopes";
    public static final java.lang.String DHCPSCOPEID = "DHCPScopeID";
    public static final int DHCPSCOPEID_IDX = 1;
    /**
     * DHCPSERVERID at 2 carries the "DHCPServerID" string that DHCPSERVERS declares at 1.
     */
    public static final java.lang.String DHCPSERVERID = "DHCPServerID";
    public static final int DHCPSERVERID_IDX = 2;
    public static final java.lang.String SCOPENAME = "ScopeName";
    public static final int SCOPENAME_IDX = 3;
    public static final java.lang.String SCOPEADDRESS = "ScopeAddress";
    public static final int SCOPEADDRESS_IDX = 4;
    /**
     * SUBNETMASK's value "SubNetMask" has a capital N, unlike the "SUBNETMASK" of other classes;
     * the STARTADDRINLONG and ENDADDRINLONG pair follows at 6 and 7.
     */
    public static final java.lang.String SUBNETMASK = "SubNetMask";
    public static final int SUBNETMASK_IDX = 5;
    public static final java.lang.String STARTADDRINLONG = "StartAddrInLong";
    public static final int STARTADDRINLONG_IDX = 6;
    public static final java.lang.String ENDADDRINLONG = "EndAddrInLong";
    public static final int ENDADDRINLONG_IDX = 7;
    public static final java.lang.String SCOPESIZE = "ScopeSize";
    public static final int SCOPESIZE_IDX = 8;
    /**
     * RESERVEDIPS and LEASEDIPS hold "ReservedIPs" and "LeasedIPs" here, while DHCPSERVERS uses
     * "ReservedIps" and "LeasedIps"; the numbers differ too, with LEASEDIPS at 10 here and 9
     * there.
     */
    public static final java.lang.String RESERVEDIPS = "ReservedIPs";
    public static final int RESERVEDIPS_IDX = 9;
    public static final java.lang.String LEASEDIPS = "LeasedIPs";
    public static final int LEASEDIPS_IDX = 10;
    public static final java.lang.String SCOPESTATE = "ScopeState";
    public static final int SCOPESTATE_IDX = 11;
    public static final java.lang.String SCOPEUSAGE = "ScopeUsage";
    public static final int SCOPEUSAGE_IDX = 12;
    public static final java.lang.String SCOPECOMMENTS = "ScopeComments";
    public static final int SCOPECOMMENTS_IDX = 13;
    /**
     * From GATEWAY_ADDRESS at 14 to PROBE_IP at 18 the strings are all caps; ADDEDTIME at 19 goes
     * back to mixed case as "AddedTime".
     */
    public static final java.lang.String GATEWAY_ADDRESS = "GATEWAY_ADDRESS";
    public static final int GATEWAY_ADDRESS_IDX = 14;
    public static final java.lang.String LEASE_DURATION = "LEASE_DURATION";
    public static final int LEASE_DURATION_IDX = 15;
    public static final java.lang.String PRIMARY_DNS = "PRIMARY_DNS";
    public static final int PRIMARY_DNS_IDX = 16;
    public static final java.lang.String SECONDARY_DNS = "SECONDARY_DNS";
    public static final int SECONDARY_DNS_IDX = 17;
    public static final java.lang.String PROBE_IP = "PROBE_IP";
    public static final int PROBE_IP_IDX = 18;
    public static final java.lang.String ADDEDTIME = "AddedTime";
    public static final int ADDEDTIME_IDX = 19;

}
