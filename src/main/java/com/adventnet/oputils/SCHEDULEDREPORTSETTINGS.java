/*
 * Names the ScheduledReportSettings table and its eleven columns, each with a 1-based position
 * index that follows declaration order.
 */
package com.adventnet.oputils;

public final class SCHEDULEDREPORTSETTINGS {

public static final String TABLE = "ScheduledReportSettings";
/**
 * SC_REPORT_ID is the first column here but sits at index 3 in ScheduledReportRelation, so always
 * use this class's own _IDX for this table.
 */
public static final String SC_REPORT_ID = "SC_REPORT_ID";
public static final int SC_REPORT_ID_IDX = 1;
public static final String TOOL_ID = "TOOL_ID";
public static final int TOOL_ID_IDX = 2;
public static final String REPORTNAME = "REPORTNAME";
public static final int REPORTNAME_IDX = 3;
public static final String CREATED_TIME = "CREATED_TIME";
public static final int CREATED_TIME_IDX = 4;
/**
 * REPORTFORMAT and DELIVERYFORMAT are separate columns at positions 5 and 6.
 */
public static final String REPORTFORMAT = "REPORTFORMAT";
public static final int REPORTFORMAT_IDX = 5;
public static final String DELIVERYFORMAT = "DELIVERYFORMAT";
public static final int DELIVERYFORMAT_IDX = 6;
public static final String ATTACHMENT_SIZE = "ATTACHMENT_SIZE";
public static final int ATTACHMENT_SIZE_IDX = 7;
public static final String SIZE_FLAG = "SIZE_FLAG";
public static final int SIZE_FLAG_IDX = 8;
public static final String EMAIL_ADDRESS = "EMAIL_ADDRESS";
public static final int EMAIL_ADDRESS_IDX = 9;
public static final String SUBJECT = "SUBJECT";
public static final int SUBJECT_IDX = 10;
public static final String CONTENT = "CONTENT";
public static final int CONTENT_IDX = 11;

private SCHEDULEDREPORTSETTINGS(){
}
}
