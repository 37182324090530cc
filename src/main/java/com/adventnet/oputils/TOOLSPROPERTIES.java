/*
 * Defines the table name "ToolsProperties" and its three column names, each paired with an _IDX
 * constant holding its 1-based position.
 */
package com.adventnet.oputils;

public final class TOOLSPROPERTIES
{
	private TOOLSPROPERTIES() {}

	public static final String TABLE = "ToolsProperties";

	public static final String ID = "ID";
	public static final int ID_IDX = 1;

	public static final String KEY_VALUE = "KEY_VALUE";
	public static final int KEY_VALUE_IDX = 2;

	public static final String VALUE = "VALUE";
	public static final int VALUE_IDX = 3;


}
