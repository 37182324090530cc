/*
 * Holds "DHCPScope" under TABLE and eight all-caps column strings with _IDX ints 1 to 8, SCOPE_ID
 * first and SUBNETUSAGE last.
 */
package com.adventnet.oputils;

public final class DHCPSCOPE
{
    private DHCPSCOPE() {}

    public static final java.lang.String TABLE = "DHCPScope";
    public static final java.lang.String SCOPE_ID = "SCOPE_ID";
    public static final int SCOPE_ID_IDX = 1;
    /**
     * SID at 2 is a separate column from SCOPE_ID at 1; DHCPSERVER also defines SID, there at 1.
     */
    public static final java.lang.String SID = "SID";
    public static final int SID_IDX = 2;
    public static final java.lang.String SCOPE_NAME = "SCOPE_NAME";
    public static final int SCOPE_NAME_IDX = 3;
    public static final java.lang.String AVAILABLE = "AVAILABLE";
    public static final int AVAILABLE_IDX = 4;
    public static final java.lang.String USED = "USED";
    public static final int USED_IDX = 5;
    public static final java.lang.String SIZE = "SIZE";
    public static final int SIZE_IDX = 6;
    /**
     * SUBNETMASK is "SUBNETMASK" here but "SubNetMask" in DHCPSCOPES.
     */
    public static final java.lang.String SUBNETMASK = "SUBNETMASK";
    public static final int SUBNETMASK_IDX = 7;
    public static final java.lang.String SUBNETUSAGE = "SUBNETUSAGE";
    public static final int SUBNETUSAGE_IDX = 8;

}
