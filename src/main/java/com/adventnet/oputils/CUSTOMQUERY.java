/*
 * Holds "CustomQuery" under TABLE and six column strings numbered 1 to 6 by their _IDX ints,
 * REPORT_ID first and EXPORT_LAYOUT last.
 */
package com.adventnet.oputils;

public final class CUSTOMQUERY
{
    /**
     * The private constructor and final class leave the static constants as the only way to use
     * this type; there is no instance state.
     */
    private CUSTOMQUERY() {}

    public static final java.lang.String TABLE = "CustomQuery";
    public static final java.lang.String REPORT_ID = "REPORT_ID";
    public static final int REPORT_ID_IDX = 1;
    public static final java.lang.String TOOL_ID = "TOOL_ID";
    public static final int TOOL_ID_IDX = 2;
    public static final java.lang.String REPORT_NAME = "REPORT_NAME";
    public static final int REPORT_NAME_IDX = 3;
    public static final java.lang.String QUERY_DETAILS = "QUERY_DETAILS";
    public static final int QUERY_DETAILS_IDX = 4;
    public static final java.lang.String STATUS = "STATUS";
    public static final int STATUS_IDX = 5;
    public static final java.lang.String EXPORT_LAYOUT = "EXPORT_LAYOUT";
    public static final int EXPORT_LAYOUT_IDX = 6;

}
