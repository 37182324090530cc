/*
 * Defines the table name "TransientIPSettings" and its columns ID, CHECKCOUNT and NO_OF_DAYS,
 * whose _IDX constants give 1-based positions 1, 2 and 3.
 */
package com.adventnet.oputils;

public final class TRANSIENTIPSETTINGS
{
	private TRANSIENTIPSETTINGS() {}

	public static final String TABLE = "TransientIPSettings";

	public static final String ID = "ID";
	public static final int ID_IDX = 1;

	public static final String CHECKCOUNT = "CHECKCOUNT";
	public static final int CHECKCOUNT_IDX = 2;

	public static final String NO_OF_DAYS = "NO_OF_DAYS";
	public static final int NO_OF_DAYS_IDX = 3;


}
