/*
 * Names the ProcessScan table and its eight columns as string constants, each paired with an _IDX
 * giving its 1-based position, from ID at 1 to STATUS at 8.
 */
package com.adventnet.oputils;

public  final class  PROCESSSCAN
{
	private PROCESSSCAN()
	{
	}

	public static final String TABLE="ProcessScan";

	public static final String ID="ID"; //NO I18N

	public static final int ID_IDX=1;

	/**
	 * NAME, PNAME and PROCESS_NAME are three distinct columns at positions 2, 3 and 4.
	 */
	public static final String NAME="NAME"; //NO I18N

	public static final int NAME_IDX=2;

	public static final String PNAME="PNAME"; //NO I18N

	public static final int PNAME_IDX=3;

	public static final String PROCESS_NAME="PROCESS_NAME"; //NO I18N

	public static final int PROCESS_NAME_IDX=4;

	public static final String PID="PID"; //NO I18N

	public static final int PID_IDX=5;

	public static final String COMMAND="COMMAND"; //NO I18N

	public static final int COMMAND_IDX=6;

	public static final String TYPE="TYPE"; //NO I18N

	public static final int TYPE_IDX=7;

	public static final String STATUS="STATUS"; //NO I18N

	public static final int STATUS_IDX=8;

}
