/*
 * Holds the table name "Tool_Prefrence" plus three column names, TOOL_ID at position 1, KEY_VALUE
 * at 2 and VALUE at 3.
 */
package com.adventnet.oputils;

public final class TOOL_PREFRENCE
{
	private TOOL_PREFRENCE() {}

	public static final String TABLE = "Tool_Prefrence";

	public static final String TOOL_ID = "TOOL_ID";
	public static final int TOOL_ID_IDX = 1;

	public static final String KEY_VALUE = "KEY_VALUE";
	public static final int KEY_VALUE_IDX = 2;

	public static final String VALUE = "VALUE";
	public static final int VALUE_IDX = 3;


}
