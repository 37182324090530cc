/*
 * Defines the table name "WOL_Tables_Map" and its four columns MAP_ID, GROUPID, TASK_ID and
 * RESOURCEID at 1-based positions 1 to 4.
 */
package com.adventnet.oputils;

public final class WOL_TABLES_MAP
{
	private WOL_TABLES_MAP() {}

	public static final String TABLE = "WOL_Tables_Map";

	public static final String MAP_ID = "MAP_ID";
	public static final int MAP_ID_IDX = 1;

	public static final String GROUPID = "GROUPID";
	public static final int GROUPID_IDX = 2;

	public static final String TASK_ID = "TASK_ID";
	public static final int TASK_ID_IDX = 3;

	public static final String RESOURCEID = "RESOURCEID";
	public static final int RESOURCEID_IDX = 4;


}
