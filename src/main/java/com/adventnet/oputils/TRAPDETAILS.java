/*
 * Names the table "TrapDetails" and its columns ID, VARBINDS_VALUES and VARBINDS_DESC, with _IDX
 * constants giving positions 1 to 3.
 */
package com.adventnet.oputils;

public final class TRAPDETAILS
{
	private TRAPDETAILS() {}

	public static final String TABLE = "TrapDetails";

	public static final String ID = "ID";
	public static final int ID_IDX = 1;

	public static final String VARBINDS_VALUES = "VARBINDS_VALUES";
	public static final int VARBINDS_VALUES_IDX = 2;

	public static final String VARBINDS_DESC = "VARBINDS_DESC";
	public static final int VARBINDS_DESC_IDX = 3;


}
