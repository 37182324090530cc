/*
 * Names the BWCollectedData table and its twenty-one columns, numbered 1 to 21 in declaration
 * order. The columns fall into blocks: ID and IFID first, then the interval columns and LATEST,
 * two time columns, six absolute values, TIME_INTERVAL, and six matching values. Inserting a
 * column inside any block shifts every later index. For example, a new column at 9 would force
 * twelve later constants, 9 to 20, up by one.
 */
package com.adventnet.oputils;

public final class BWCOLLECTEDDATA{

	private BWCOLLECTEDDATA(){ }
	public static final String TABLE="BWCollectedData";
	public static final String ID="ID";
	public static final int ID_IDX=1;
	public static final String IFID="IFID";
	public static final int IFID_IDX=2;
	/**
	 * FIFTEEN_MIN_INTERVAL, HOURLY_INTERVAL and DAY_INTERVAL take 3 to 5 in rising span order,
	 * with LATEST after them at 6.
	 */
	public static final String FIFTEEN_MIN_INTERVAL="FIFTEEN_MIN_INTERVAL";
	public static final int FIFTEEN_MIN_INTERVAL_IDX=3;
	public static final String HOURLY_INTERVAL="HOURLY_INTERVAL";
	public static final int HOURLY_INTERVAL_IDX=4;
	public static final String DAY_INTERVAL="DAY_INTERVAL";
	public static final int DAY_INTERVAL_IDX=5;
	public static final String LATEST="LATEST";
	public static final int LATEST_IDX=6;
	public static final String ABSOLUTE_TIME="ABSOLUTE_TIME";
	public static final int ABSOLUTE_TIME_IDX=7;
	public static final String ABSOLUTE_DATETIME="ABSOLUTE_DATETIME";
	public static final int ABSOLUTE_DATETIME_IDX=8;
	/**
	 * The six absolute value columns at 9 to 14 follow the order OUT, IN, OUT_UNICAST,
	 * OUT_BROADCAST, IN_UNICAST, IN_BROADCAST. ABSOLUTE_TIME at 7 and ABSOLUTE_DATETIME at 8 are
	 * two separate columns.
	 */
	public static final String OUT_ABSOLUTE_VALUE="OUT_ABSOLUTE_VALUE";
	public static final int OUT_ABSOLUTE_VALUE_IDX=9;
	public static final String IN_ABSOLUTE_VALUE="IN_ABSOLUTE_VALUE";
	public static final int IN_ABSOLUTE_VALUE_IDX=10;
	public static final String OUT_UNICAST_ABSOLUTE_VALUE="OUT_UNICAST_ABSOLUTE_VALUE";
	public static final int OUT_UNICAST_ABSOLUTE_VALUE_IDX=11;
	public static final String OUT_BROADCAST_ABSOLUTE_VALUE="OUT_BROADCAST_ABSOLUTE_VALUE";
	public static final int OUT_BROADCAST_ABSOLUTE_VALUE_IDX=12;
	public static final String IN_UNICAST_ABSOLUTE_VALUE="IN_UNICAST_ABSOLUTE_VALUE";
	public static final int IN_UNICAST_ABSOLUTE_VALUE_IDX=13;
	public static final String IN_BROADCAST_ABSOLUTE_VALUE="IN_BROADCAST_ABSOLUTE_VALUE";
	public static final int IN_BROADCAST_ABSOLUTE_VALUE_IDX=14;
	public static final String TIME_INTERVAL="TIME_INTERVAL";
	public static final int TIME_INTERVAL_IDX=15;
	/**
	 * The six columns from 16 to 21 repeat the order of the absolute block, each at its absolute
	 * counterpart's index plus 7. For example, OUT_ABSOLUTE_VALUE 9 pairs with OUT_RELATIVE_VALUE
	 * 16, and IN_BROADCAST_ABSOLUTE_VALUE 14 pairs with IN_BROADCAST_VALUE 21.
	 */
	public static final String OUT_RELATIVE_VALUE="OUT_RELATIVE_VALUE";
	public static final int OUT_RELATIVE_VALUE_IDX=16;
	public static final String IN_RELATIVE_VALUE="IN_RELATIVE_VALUE";
	public static final int IN_RELATIVE_VALUE_IDX=17;
	public static final String OUT_UNICAST_VALUE="OUT_UNICAST_VALUE";
	public static final int OUT_UNICAST_VALUE_IDX=18;
	public static final String OUT_BROADCAST_VALUE="OUT_BROADCAST_VALUE";
	public static final int OUT_BROADCAST_VALUE_IDX=19;
	public static final String IN_UNICAST_VALUE="IN_UNICAST_VALUE";
	public static final int IN_UNICAST_VALUE_IDX=20;
	public static final String IN_BROADCAST_VALUE="IN_BROADCAST_VALUE";
	public static final int IN_BROADCAST_VALUE_IDX=21;
}
