/*
 * Names the table "ToolToGroup" and its three columns GROUP_ID, TOOL_ID and VIEW_ORDER, with _IDX
 * constants giving their positions 1 to 3.
 */
package com.adventnet.oputils;

public final class TOOLTOGROUP
{
	private TOOLTOGROUP() {}

	public static final String TABLE = "ToolToGroup";

	public static final String GROUP_ID = "GROUP_ID";
	public static final int GROUP_ID_IDX = 1;

	public static final String TOOL_ID = "TOOL_ID";
	public static final int TOOL_ID_IDX = 2;

	public static final String VIEW_ORDER = "VIEW_ORDER";
	public static final int VIEW_ORDER_IDX = 3;


}
