/*
 * Holds "CSVSPMInputConfig" under TABLE and thirteen column strings with _IDX ints 1 to 13,
 * CONFIG_ID first and CREDENTIALLIST last.
 */
package com.adventnet.oputils;

public final class CSVSPMINPUTCONFIG
{
    private CSVSPMINPUTCONFIG() {}

    public static final java.lang.String TABLE = "CSVSPMInputConfig";
    /**
     * The _IDX values follow declaration order with no gaps; for example LAST_UPDATE_TIME, the
     * fifth name declared, has 5.
     */
    public static final java.lang.String CONFIG_ID = "CONFIG_ID";
    public static final int CONFIG_ID_IDX = 1;
    public static final java.lang.String SWITCHNAME = "SWITCHNAME";
    public static final int SWITCHNAME_IDX = 2;
    public static final java.lang.String ROUTERNAME = "ROUTERNAME";
    public static final int ROUTERNAME_IDX = 3;
    public static final java.lang.String STATUS = "STATUS";
    public static final int STATUS_IDX = 4;
    public static final java.lang.String LAST_UPDATE_TIME = "LAST_UPDATE_TIME";
    public static final int LAST_UPDATE_TIME_IDX = 5;
    public static final java.lang.String DESCRIPTION = "DESCRIPTION";
    public static final int DESCRIPTION_IDX = 6;
    public static final java.lang.String TASK_ID = "TASK_ID";
    public static final int TASK_ID_IDX = 7;
    public static final java.lang.String OWNER = "OWNER";
    public static final int OWNER_IDX = 8;
    public static final java.lang.String SNMPSWEEPENABLED = "SNMPSWEEPENABLED";
    public static final int SNMPSWEEPENABLED_IDX = 9;
    /**
     * SNMP_VERSION has 10 here but 12 in CONFIGFILEINPUTCONFIG, so the same column string carries
     * a different number in each class.
     */
    public static final java.lang.String SNMP_VERSION = "SNMP_VERSION";
    public static final int SNMP_VERSION_IDX = 10;
    public static final java.lang.String TREE_GROUP = "TREE_GROUP";
    public static final int TREE_GROUP_IDX = 11;
    /**
     * CREDENTIALID at 12 and CREDENTIALLIST at 13 are distinct columns; the same CREDENTIALID
     * string also appears in CONFIGFILEINPUTCONFIG and DHCPSERVER.
     */
    public static final java.lang.String CREDENTIALID = "CREDENTIALID";
    public static final int CREDENTIALID_IDX = 12;
    public static final java.lang.String CREDENTIALLIST = "CREDENTIALLIST";
    public static final int CREDENTIALLIST_IDX = 13;

}
