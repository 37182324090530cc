/*
 * Holds "EMailAlertConfig" under TABLE and four column strings numbered 1 to 4, TOOL_ID first and
 * FEATURE_ID last.
 */
package com.adventnet.oputils;

public final class EMAILALERTCONFIG
{
    private EMAILALERTCONFIG() {}

    public static final java.lang.String TABLE = "EMailAlertConfig";
    /**
     * TOOL_ID is 1 here, whereas CUSTOMQUERY and EMAIL_TEMPLATE give it 2.
     */
    public static final java.lang.String TOOL_ID = "TOOL_ID";
    public static final int TOOL_ID_IDX = 1;
    public static final java.lang.String STATUS = "STATUS";
    public static final int STATUS_IDX = 2;
    public static final java.lang.String TO_ADDRESS = "TO_ADDRESS";
    public static final int TO_ADDRESS_IDX = 3;
    public static final java.lang.String FEATURE_ID = "FEATURE_ID";
    public static final int FEATURE_ID_IDX = 4;

}
