/*
 * Names the AlertCountConfig table and its six columns, each paired with a position from 1 to 6 in
 * declaration order.
 */
package com.adventnet.oputils;

public final class ALERTCOUNTCONFIG{

	private ALERTCOUNTCONFIG(){ }
	public static final String TABLE="AlertCountConfig";
	/**
	 * TOOL_ID is a column name in several tables at different positions: 1 here, 4 in ALERTS, 2 in
	 * ALLTABHOLDERTOOL, 1 in ALLTABTOOL and 3 in AUDIT.
	 */
	public static final String TOOL_ID="TOOL_ID";
	public static final int TOOL_ID_IDX=1;
	public static final String HISTORY_STATUS="HISTORY_STATUS";
	public static final int HISTORY_STATUS_IDX=2;
	public static final String COUNT="COUNT";
	public static final int COUNT_IDX=3;
	public static final String NUMBEROFLINES="NUMBEROFLINES";
	public static final int NUMBEROFLINES_IDX=4;
	public static final String MAINTAIN_NUMBER_OF_FILE="MAINTAIN_NUMBER_OF_FILE";
	public static final int MAINTAIN_NUMBER_OF_FILE_IDX=5;
	public static final String PERSIST_LINE_NUMBER="PERSIST_LINE_NUMBER";
	public static final int PERSIST_LINE_NUMBER_IDX=6;
}
