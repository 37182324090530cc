/*
 * Holds "DHCPExclusions" under TABLE and three column strings numbered 1 to 3.
 */
package com.adventnet.oputils;

public final class DHCPEXCLUSIONS
{
    private DHCPEXCLUSIONS() {}

    public static final java.lang.String TABLE = "DHCPExclusions";
    /**
     * The column strings keep mixed case ("DHCPScopeID", "StartAddress", "EndAddress") while the
     * constant names are all caps.
     */
    public static final java.lang.String DHCPSCOPEID = "DHCPScopeID";
    public static final int DHCPSCOPEID_IDX = 1;
    public static final java.lang.String STARTADDRESS = "StartAddress";
    public static final int STARTADDRESS_IDX = 2;
    public static final java.lang.String ENDADDRESS = "EndAddress";
    public static final int ENDADDRESS_IDX = 3;

}
