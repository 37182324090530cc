/*
 * Holds "CSVSPMSubnets" under TABLE and three column strings, SUB_SWITCHID, SUBNETADDRESS and
 * SUBNETMASK, numbered 1 to 3.
 */
package com.adventnet.oputils;

public final class CSVSPMSUBNETS
{
    private CSVSPMSUBNETS() {}

    public static final java.lang.String TABLE = "CSVSPMSubnets";
    public static final java.lang.String SUB_SWITCHID = "SUB_SWITCHID";
    public static final int SUB_SWITCHID_IDX = 1;
    public static final java.lang.String SUBNETADDRESS = "SUBNETADDRESS";
    public static final int SUBNETADDRESS_IDX = 2;
    /**
     * SUBNETMASK holds the all-caps string here, unlike DHCPSCOPES, where it is "SubNetMask".
     */
    public static final java.lang.String SUBNETMASK = "SUBNETMASK";
    public static final int SUBNETMASK_IDX = 3;

}
