/*
 * Names the CFTableList table and its four columns at 1 to 4. TABLE holds the table name itself,
 * while TABLE_NAME is a column, the second one.
 */
package com.adventnet.oputils;

public final class CFTABLELIST{

	private CFTABLELIST(){ }
	public static final String TABLE="CFTableList";
	public static final String TABLE_ID="TABLE_ID";
	public static final int TABLE_ID_IDX=1;
	public static final String TABLE_NAME="TABLE_NAME";
	public static final int TABLE_NAME_IDX=2;
	public static final String FIELD_LEVEL_DISPLAY_NAME="FIELD_LEVEL_DISPLAY_NAME";
	public static final int FIELD_LEVEL_DISPLAY_NAME_IDX=3;
	public static final String TOOL="TOOL";
	public static final int TOOL_IDX=4;
}
