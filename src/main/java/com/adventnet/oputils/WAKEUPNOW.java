/*
 * Defines the table name "WakeUpNow" and its five column names, with _IDX positions running from
 * RESOURCEID at 1 to LAST_SCAN_TIME at 5.
 */
package com.adventnet.oputils;

public final class WAKEUPNOW
{
	private WAKEUPNOW() {}

	public static final String TABLE = "WakeUpNow";

	public static final String RESOURCEID = "RESOURCEID";
	public static final int RESOURCEID_IDX = 1;

	public static final String UNAME = "UNAME";
	public static final int UNAME_IDX = 2;

	public static final String ADDEDTIME = "ADDEDTIME";
	public static final int ADDEDTIME_IDX = 3;

	public static final String STATUS = "STATUS";
	public static final int STATUS_IDX = 4;

	public static final String LAST_SCAN_TIME = "LAST_SCAN_TIME";
	public static final int LAST_SCAN_TIME_IDX = 5;


}
