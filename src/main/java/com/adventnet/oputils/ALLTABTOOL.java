/*
 * Names the AllTabTool table and its single column, TOOL_ID, at position 1.
 */
package com.adventnet.oputils;

public final class ALLTABTOOL{

	private ALLTABTOOL(){ }
	public static final String TABLE="AllTabTool";
	public static final String TOOL_ID="TOOL_ID";
	public static final int TOOL_ID_IDX=1;
}
