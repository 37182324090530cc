/*
 * Holds the table name "WOL_Device_Group" and its five column names, from GROUPID at position 1
 * through OWNER at position 5, each with a matching _IDX constant.
 */
package com.adventnet.oputils;

public final class WOL_DEVICE_GROUP
{
	private WOL_DEVICE_GROUP() {}

	public static final String TABLE = "WOL_Device_Group";

	public static final String GROUPID = "GROUPID";
	public static final int GROUPID_IDX = 1;

	public static final String GROUPNAME = "GROUPNAME";
	public static final int GROUPNAME_IDX = 2;

	public static final String DESCRIPTION = "DESCRIPTION";
	public static final int DESCRIPTION_IDX = 3;

	public static final String LAST_UPDATE_TIME = "LAST_UPDATE_TIME";
	public static final int LAST_UPDATE_TIME_IDX = 4;

	public static final String OWNER = "OWNER";
	public static final int OWNER_IDX = 5;


}
