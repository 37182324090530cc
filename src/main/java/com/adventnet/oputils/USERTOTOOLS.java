/*
 * Defines the table "UserToTools" with columns ID, UNAME and TOOL_ID, each paired with an _IDX
 * constant from 1 to 3.
 */
package com.adventnet.oputils;

public final class USERTOTOOLS
{
	private USERTOTOOLS() {}

	public static final String TABLE = "UserToTools";

	public static final String ID = "ID";
	public static final int ID_IDX = 1;

	public static final String UNAME = "UNAME";
	public static final int UNAME_IDX = 2;

	public static final String TOOL_ID = "TOOL_ID";
	public static final int TOOL_ID_IDX = 3;


}
