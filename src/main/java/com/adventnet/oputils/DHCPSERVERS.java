/*
 * Holds "DHCPServers" under TABLE and twenty-two column strings with _IDX ints 1 to 22 in
 * declaration order, DHCPSERVERID first and REMARKS last.
 */
package com.adventnet.oputils;

public final class DHCPSERVERS
{
    private DHCPSERVERS() {}

    /**
     * Every value is a compile-time constant that is inlined into the classes reading it, so
     * changing a string here leaves already-compiled callers on the old text until they are
     * rebuilt.
     */
    public static final java.lang.String TABLE = "DHCPServers";
    public static final java.lang.String DHCPSERVERID = "DHCPServerID";
    public static final int DHCPSERVERID_IDX = 1;
    public static final java.lang.String SERVERADDRESS = "ServerAddress";
    public static final int SERVERADDRESS_IDX = 2;
    public static final java.lang.String ADDRINLONG = "AddrInLong";
    public static final int ADDRINLONG_IDX = 3;
    public static final java.lang.String SERVERTYPE = "ServerType";
    public static final int SERVERTYPE_IDX = 4;
    /**
     * SERVERTYPE at 4 and SERVERTYPE_INT at 5 are two columns, "ServerType" and "ServerType_Int".
     */
    public static final java.lang.String SERVERTYPE_INT = "ServerType_Int";
    public static final int SERVERTYPE_INT_IDX = 5;
    public static final java.lang.String IPUSAGE = "IPUsage";
    public static final int IPUSAGE_IDX = 6;
    public static final java.lang.String TOTALSCOPES = "TotalScopes";
    public static final int TOTALSCOPES_IDX = 7;
    /**
     * TOTALIPS, LEASEDIPS, RESERVEDIPS and AVAILABLEIPSFORLEASE, at 8 to 11, spell "Ips" in lower
     * case, where DHCPSCOPES writes "IPs".
     */
    public static final java.lang.String TOTALIPS = "TotalIps";
    public static final int TOTALIPS_IDX = 8;
    public static final java.lang.String LEASEDIPS = "LeasedIps";
    public static final int LEASEDIPS_IDX = 9;
    public static final java.lang.String RESERVEDIPS = "ReservedIps";
    public static final int RESERVEDIPS_IDX = 10;
    public static final java.lang.String AVAILABLEIPSFORLEASE = "AvailableIpsForLease";
    public static final int AVAILABLEIPSFORLEASE_IDX = 11;
    public static final java.lang.String LASTSCANTIME = "LastScanTime";
    public static final int LASTSCANTIME_IDX = 12;
    public static final java.lang.String ADDEDBY = "AddedBy";
    public static final int ADDEDBY_IDX = 13;
    public static final java.lang.String ADDEDTIME = "AddedTime";
    public static final int ADDEDTIME_IDX = 14;
    public static final java.lang.String SCANSTATUS = "ScanStatus";
    public static final int SCANSTATUS_IDX = 15;
    /**
     * SCANBY holds "Scanby" with a lower-case b, unlike "ScanStatus" beside it.
     */
    public static final java.lang.String SCANBY = "Scanby";
    public static final int SCANBY_IDX = 16;
    /**
     * From 17 to 21 come five separate _ID columns: DOMAIN_ID is all caps and the other four are
     * mixed case ending in "_ID". REMARKS at 22 is all caps again.
     */
    public static final java.lang.String DOMAIN_ID = "DOMAIN_ID";
    public static final int DOMAIN_ID_IDX = 17;
    public static final java.lang.String PALOALTOFIREWALLDHCP_ID = "PaloAltoFirewallDHCP_ID";
    public static final int PALOALTOFIREWALLDHCP_ID_IDX = 18;
    public static final java.lang.String FORTINETDHCP_ID = "FortinetDHCP_ID";
    public static final int FORTINETDHCP_ID_IDX = 19;
    public static final java.lang.String LINUXDHCPSERVER_ID = "LinuxDHCPServer_ID";
    public static final int LINUXDHCPSERVER_ID_IDX = 20;
    public static final java.lang.String ROUTER_ID = "Router_ID";
    public static final int ROUTER_ID_IDX = 21;
    public static final java.lang.String REMARKS = "REMARKS";
    public static final int REMARKS_IDX = 22;

}
