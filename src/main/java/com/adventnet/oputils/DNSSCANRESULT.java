/*
 * Holds "DNSScanResult" under TABLE and eight all-caps column strings with _IDX ints 1 to 8,
 * IPADDRESS first and IPADDRINLONG last.
 */
package com.adventnet.oputils;

public final class DNSSCANRESULT
{
    private DNSSCANRESULT() {}

    public static final java.lang.String TABLE = "DNSScanResult";
    /**
     * IPADDRESS at 1 and IPADDRINLONG at 8 are separate columns; here IPADDRESS comes before
     * DNSNAME, while DHCPSERVER orders them DNSNAME then IPADDRESS.
     */
    public static final java.lang.String IPADDRESS = "IPADDRESS";
    public static final int IPADDRESS_IDX = 1;
    public static final java.lang.String DNSNAME = "DNSNAME";
    public static final int DNSNAME_IDX = 2;
    public static final java.lang.String DNSIP = "DNSIP";
    public static final int DNSIP_IDX = 3;
    public static final java.lang.String LOOKUPTIME = "LOOKUPTIME";
    public static final int LOOKUPTIME_IDX = 4;
    /**
     * RESPONSE_STATUS, SYSTEMSTATUS and DNSSTATUS, at 5 to 7, are three distinct columns.
     */
    public static final java.lang.String RESPONSE_STATUS = "RESPONSE_STATUS";
    public static final int RESPONSE_STATUS_IDX = 5;
    public static final java.lang.String SYSTEMSTATUS = "SYSTEMSTATUS";
    public static final int SYSTEMSTATUS_IDX = 6;
    public static final java.lang.String DNSSTATUS = "DNSSTATUS";
    public static final int DNSSTATUS_IDX = 7;
    public static final java.lang.String IPADDRINLONG = "IPADDRINLONG";
    public static final int IPADDRINLONG_IDX = 8;

}
