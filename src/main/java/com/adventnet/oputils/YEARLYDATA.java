/*
 * Defines the table name "YearlyData" and its ten column names, each paired with an _IDX constant
 * giving its 1-based position in declaration order. The numbering runs from IFID at 1 to
 * START_DATETIME at 10, with no gaps or repeats. Each name string is identical to its constant's
 * name.
 */
package com.adventnet.oputils;

public final class YEARLYDATA
{
	private YEARLYDATA() {}

	public static final String TABLE = "YearlyData";

	public static final String IFID = "IFID";
	public static final int IFID_IDX = 1;

	/**
	 * START_TIME at position 2 and START_DATETIME at position 10 are distinct columns, each with
	 * its own name and index constant.
	 */
	public static final String START_TIME = "START_TIME";
	public static final int START_TIME_IDX = 2;

	public static final String TIME_INTERVAL = "TIME_INTERVAL";
	public static final int TIME_INTERVAL_IDX = 3;

	public static final String OUT_RELATIVE_VALUE = "OUT_RELATIVE_VALUE";
	public static final int OUT_RELATIVE_VALUE_IDX = 4;

	public static final String IN_RELATIVE_VALUE = "IN_RELATIVE_VALUE";
	public static final int IN_RELATIVE_VALUE_IDX = 5;

	public static final String OUT_UNICAST_VALUE = "OUT_UNICAST_VALUE";
	public static final int OUT_UNICAST_VALUE_IDX = 6;

	public static final String OUT_BROADCAST_VALUE = "OUT_BROADCAST_VALUE";
	public static final int OUT_BROADCAST_VALUE_IDX = 7;

	public static final String IN_UNICAST_VALUE = "IN_UNICAST_VALUE";
	public static final int IN_UNICAST_VALUE_IDX = 8;

	public static final String IN_BROADCAST_VALUE = "IN_BROADCAST_VALUE";
	public static final int IN_BROADCAST_VALUE_IDX = 9;

	public static final String START_DATETIME = "START_DATETIME";
	public static final int START_DATETIME_IDX = 10;


}
