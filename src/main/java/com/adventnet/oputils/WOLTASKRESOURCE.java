/*
 * Defines the table name "WOLTaskResource" and its six column names, each with an _IDX constant
 * giving its 1-based position in declaration order, ending with NEXT_WAKE_TIME at 6.
 */
package com.adventnet.oputils;

public final class WOLTASKRESOURCE
{
	private WOLTASKRESOURCE() {}

	public static final String TABLE = "WOLTaskResource";

	public static final String TASK_ID = "TASK_ID";
	public static final int TASK_ID_IDX = 1;

	public static final String COUNT = "COUNT";
	public static final int COUNT_IDX = 2;

	public static final String STATUS = "STATUS";
	public static final int STATUS_IDX = 3;

	public static final String REMARKS = "REMARKS";
	public static final int REMARKS_IDX = 4;

	public static final String LAST_SCAN_TIME = "LAST_SCAN_TIME";
	public static final int LAST_SCAN_TIME_IDX = 5;

	public static final String NEXT_WAKE_TIME = "NEXT_WAKE_TIME";
	public static final int NEXT_WAKE_TIME_IDX = 6;


}
