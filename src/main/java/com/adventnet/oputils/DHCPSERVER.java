/*
 * Holds "DHCPServer" under TABLE and six all-caps column strings with _IDX ints 1 to 6, SID first
 * and CREDENTIALID last.
 */
package com.adventnet.oputils;

public final class DHCPSERVER
{
    private DHCPSERVER() {}

    public static final java.lang.String TABLE = "DHCPServer";
    /**
     * SID is 1 here but 2 in DHCPSCOPE; DNSNAME comes before IPADDRESS here, the reverse of
     * CONFIGFILEINPUTCONFIG.
     */
    public static final java.lang.String SID = "SID";
    public static final int SID_IDX = 1;
    public static final java.lang.String DNSNAME = "DNSNAME";
    public static final int DNSNAME_IDX = 2;
    public static final java.lang.String IPADDRESS = "IPADDRESS";
    public static final int IPADDRESS_IDX = 3;
    public static final java.lang.String LASTUPDATETIME = "LASTUPDATETIME";
    public static final int LASTUPDATETIME_IDX = 4;
    public static final java.lang.String TYPE = "TYPE";
    public static final int TYPE_IDX = 5;
    public static final java.lang.String CREDENTIALID = "CREDENTIALID";
    public static final int CREDENTIALID_IDX = 6;

}
