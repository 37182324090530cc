/*
 * Gathers the table name "WakeOnLanResource" and its ten column names, each paired with an _IDX
 * constant numbering positions 1 to 10 in declaration order. These are static final fields with
 * literal values, so they are compile-time constants. Their names and positions are copied into
 * calling classes when those classes compile, so a change here only takes effect once those
 * classes are rebuilt.
 */
package com.adventnet.oputils;

public final class WAKEONLANRESOURCE
{
	private WAKEONLANRESOURCE() {}

	public static final String TABLE = "WakeOnLanResource";

	public static final String USER_ID = "USER_ID";
	public static final int USER_ID_IDX = 1;

	public static final String RESOURCEID = "RESOURCEID";
	public static final int RESOURCEID_IDX = 2;

	public static final String ADDRINLONG = "ADDRINLONG";
	public static final int ADDRINLONG_IDX = 3;

	public static final String MAC_ADDRESS = "MAC_ADDRESS";
	public static final int MAC_ADDRESS_IDX = 4;

	public static final String IPADDRESS = "IPADDRESS";
	public static final int IPADDRESS_IDX = 5;

	public static final String NETWORKADDRESS = "NETWORKADDRESS";
	public static final int NETWORKADDRESS_IDX = 6;

	public static final String SUBNET_MASK = "SUBNET_MASK";
	public static final int SUBNET_MASK_IDX = 7;

	public static final String LAST_UPDATE = "LAST_UPDATE";
	public static final int LAST_UPDATE_IDX = 8;

	public static final String LAST_SCAN_TIME = "LAST_SCAN_TIME";
	public static final int LAST_SCAN_TIME_IDX = 9;

	public static final String STATUS = "STATUS";
	public static final int STATUS_IDX = 10;


}
