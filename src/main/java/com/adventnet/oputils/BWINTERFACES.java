/*
 * Names the BWInterfaces table and its nine columns, each paired with a position from 1 to 9 in
 * declaration order. HOSTID is also a column name in BWMONITORALERTS.
 */
package com.adventnet.oputils;

public final class BWINTERFACES{

	private BWINTERFACES(){ }
	public static final String TABLE="BWInterfaces";
	public static final String ID="ID";
	public static final int ID_IDX=1;
	public static final String IFNAME="IFNAME";
	public static final int IFNAME_IDX=2;
	public static final String IFINDEX="IFINDEX";
	public static final int IFINDEX_IDX=3;
	public static final String IFSPEED="IFSPEED";
	public static final int IFSPEED_IDX=4;
	public static final String IF_STATUS="IF_STATUS";
	public static final int IF_STATUS_IDX=5;
	public static final String HOSTID="HOSTID";
	public static final int HOSTID_IDX=6;
	public static final String ISFIRSTTIME="ISFIRSTTIME";
	public static final int ISFIRSTTIME_IDX=7;
	public static final String LAST_POLL_TIME="LAST_POLL_TIME";
	public static final int LAST_POLL_TIME_IDX=8;
	/**
	 * BAUDRATE_IFSPEED at 9 is a column separate from IFSPEED at 4. Only the full string picks the
	 * right one.
	 */
	public static final String BAUDRATE_IFSPEED="BAUDRATE_IFSPEED";
	public static final int BAUDRATE_IFSPEED_IDX=9;
}
