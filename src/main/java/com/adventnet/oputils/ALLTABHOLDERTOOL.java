/*
 * Names the AllTabHolderTool table and its four columns at positions 1 to 4. PARENT_TOOL_ID and
 * TOOL_ID are two separate columns, at 1 and 2.
 */
package com.adventnet.oputils;

public final class ALLTABHOLDERTOOL{

	private ALLTABHOLDERTOOL(){ }
	public static final String TABLE="AllTabHolderTool";
	public static final String PARENT_TOOL_ID="PARENT_TOOL_ID";
	public static final int PARENT_TOOL_ID_IDX=1;
	public static final String TOOL_ID="TOOL_ID";
	public static final int TOOL_ID_IDX=2;
	public static final String GROUP_ID="GROUP_ID";
	public static final int GROUP_ID_IDX=3;
	public static final String VIEW_ORDER="VIEW_ORDER";
	public static final int VIEW_ORDER_IDX=4;
}
