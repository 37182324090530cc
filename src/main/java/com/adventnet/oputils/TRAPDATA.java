/*
 * Holds the table name "TrapData" and its six column names, each with a 1-based _IDX position in
 * declaration order.
 */
package com.adventnet.oputils;

public final class TRAPDATA
{
	private TRAPDATA() {}

	public static final String TABLE = "TrapData";

	public static final String ID = "ID";
	public static final int ID_IDX = 1;

	public static final String TRAP_OID = "TRAP_OID";
	public static final int TRAP_OID_IDX = 2;

	public static final String TRAP_OID_NUMBER = "TRAP_OID_NUMBER";
	public static final int TRAP_OID_NUMBER_IDX = 3;

	public static final String SOURCE = "SOURCE";
	public static final int SOURCE_IDX = 4;

	public static final String TIME_STAMP = "TIME_STAMP";
	public static final int TIME_STAMP_IDX = 5;

	/**
	 * The string value matches the constant name exactly, so the column is spelled
	 * "TRAP_RECIVED_TIME" wherever this constant is used.
	 */
	public static final String TRAP_RECIVED_TIME = "TRAP_RECIVED_TIME";
	public static final int TRAP_RECIVED_TIME_IDX = 6;


}
