/*
 * Names the ScheduledReportRelation table and its three columns, ID, REPORT_ID and SC_REPORT_ID,
 * at 1-based positions 1 to 3.
 */
package com.adventnet.oputils;

public final class SCHEDULEDREPORTRELATION {

public static final String TABLE = "ScheduledReportRelation";
public static final String ID = "ID";
public static final int ID_IDX = 1;
public static final String REPORT_ID = "REPORT_ID";
public static final int REPORT_ID_IDX = 2;
public static final String SC_REPORT_ID = "SC_REPORT_ID";
public static final int SC_REPORT_ID_IDX = 3;

private SCHEDULEDREPORTRELATION(){
}
}
