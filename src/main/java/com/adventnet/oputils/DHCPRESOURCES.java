/*
 * Holds "DHCPResources" under TABLE and eight column strings with _IDX ints 1 to 8, ADDRINLONG
 * first.
 */
package com.adventnet.oputils;

public final class DHCPRESOURCES
{
    private DHCPRESOURCES() {}

    public static final java.lang.String TABLE = "DHCPResources";
    /**
     * The values at 1 to 6 are mixed-case strings such as "AddrInLong" and so differ from their
     * constant names; only ISRESERVED and ISLEASED, at 7 and 8, are all caps.
     */
    public static final java.lang.String ADDRINLONG = "AddrInLong";
    public static final int ADDRINLONG_IDX = 1;
    /**
     * DHCPSCOPEID shares its "DHCPScopeID" value with DHCPSCOPES.
     */
    public static final java.lang.String DHCPSCOPEID = "DHCPScopeID";
    public static final int DHCPSCOPEID_IDX = 2;
    public static final java.lang.String DHCPCLIENTNAME = "DHCPClientName";
    public static final int DHCPCLIENTNAME_IDX = 3;
    public static final java.lang.String LEASEEXPIRYDATE = "LeaseExpiryDate";
    public static final int LEASEEXPIRYDATE_IDX = 4;
    public static final java.lang.String DHCPCLIENTCOMMENT = "DHCPClientComment";
    public static final int DHCPCLIENTCOMMENT_IDX = 5;
    public static final java.lang.String DHCPCLIENTOWNER = "DHCPClientOwner";
    public static final int DHCPCLIENTOWNER_IDX = 6;
    public static final java.lang.String ISRESERVED = "ISRESERVED";
    public static final int ISRESERVED_IDX = 7;
    public static final java.lang.String ISLEASED = "ISLEASED";
    public static final int ISLEASED_IDX = 8;

}
