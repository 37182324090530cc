/*
 * Holds "CTInputConfig" under TABLE and five column strings with _IDX ints 1 to 5, CONFIG_ID first
 * and SCHEDULER_STATUS last.
 */
package com.adventnet.oputils;

public final class CTINPUTCONFIG
{
    private CTINPUTCONFIG() {}

    public static final java.lang.String TABLE = "CTInputConfig";
    public static final java.lang.String CONFIG_ID = "CONFIG_ID";
    public static final int CONFIG_ID_IDX = 1;
    /**
     * TOOL_ID is 2 here and in CUSTOMQUERY and EMAIL_TEMPLATE, but 1 in EMAILALERTCONFIG.
     */
    public static final java.lang.String TOOL_ID = "TOOL_ID";
    public static final int TOOL_ID_IDX = 2;
    public static final java.lang.String IPADDRESS = "IPADDRESS";
    public static final int IPADDRESS_IDX = 3;
    public static final java.lang.String DNSNAME = "DNSNAME";
    public static final int DNSNAME_IDX = 4;
    public static final java.lang.String SCHEDULER_STATUS = "SCHEDULER_STATUS";
    public static final int SCHEDULER_STATUS_IDX = 5;

}
