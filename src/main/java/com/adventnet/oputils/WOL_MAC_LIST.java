/*
 * Names the table "WOL_MAC_List" and its six columns, each with an _IDX constant; MAC_ADDRESS is
 * first at 1 and STATUS last at 6.
 */
package com.adventnet.oputils;

public final class WOL_MAC_LIST
{
	private WOL_MAC_LIST() {}

	/**
	 * The table string uses mixed case, "WOL_MAC_List", so it is not the same text as the class
	 * name.
	 */
	public static final String TABLE = "WOL_MAC_List";

	public static final String MAC_ADDRESS = "MAC_ADDRESS";
	public static final int MAC_ADDRESS_IDX = 1;

	public static final String IPADDRESS = "IPADDRESS";
	public static final int IPADDRESS_IDX = 2;

	public static final String NETWORKADDRESS = "NETWORKADDRESS";
	public static final int NETWORKADDRESS_IDX = 3;

	public static final String SUBNET_MASK = "SUBNET_MASK";
	public static final int SUBNET_MASK_IDX = 4;

	public static final String LAST_UPDATE = "LAST_UPDATE";
	public static final int LAST_UPDATE_IDX = 5;

	public static final String STATUS = "STATUS";
	public static final int STATUS_IDX = 6;


}
