/*
 * Names the table "WOLConfig" and its columns TASK_ID, TIME_INTERVAL and PACKET_TYPE, at 1-based
 * positions 1, 2 and 3.
 */
package com.adventnet.oputils;

public final class WOLCONFIG
{
	private WOLCONFIG() {}

	public static final String TABLE = "WOLConfig";

	public static final String TASK_ID = "TASK_ID";
	public static final int TASK_ID_IDX = 1;

	public static final String TIME_INTERVAL = "TIME_INTERVAL";
	public static final int TIME_INTERVAL_IDX = 2;

	public static final String PACKET_TYPE = "PACKET_TYPE";
	public static final int PACKET_TYPE_IDX = 3;


}
