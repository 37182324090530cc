/*
 * Names the AlertConfig table and its nine columns, numbered 1 to 9 in declaration order. The
 * CRITICAL, WARNING and NORMAL columns sit together at 5 to 7.
 */
package com.adventnet.oputils;

public final class ALERTCONFIG{

	private ALERTCONFIG(){ }
	public static final String TABLE="AlertConfig";
	public static final String NAME="NAME";
	public static final int NAME_IDX=1;
	public static final String SENDERNAME="SENDERNAME";
	public static final int SENDERNAME_IDX=2;
	public static final String FROMADDRESS="FROMADDRESS";
	public static final int FROMADDRESS_IDX=3;
	/**
	 * A shared name does not mean a shared position: TOADDRESS is 4 here but 3 in BWALERTCONFIG,
	 * and FROMADDRESS is 3 here but 4 in ALERTESCALCONFIG.
	 */
	public static final String TOADDRESS="TOADDRESS";
	public static final int TOADDRESS_IDX=4;
	public static final String CRITICAL="CRITICAL";
	public static final int CRITICAL_IDX=5;
	public static final String WARNING="WARNING";
	public static final int WARNING_IDX=6;
	public static final String NORMAL="NORMAL";
	public static final int NORMAL_IDX=7;
	public static final String POLL_MISSED_COUNT="POLL_MISSED_COUNT";
	public static final int POLL_MISSED_COUNT_IDX=8;
	public static final String HAS_ESCAL_ENABLED="HAS_ESCAL_ENABLED";
	public static final int HAS_ESCAL_ENABLED_IDX=9;
}
