/*
 * Names the table "TransientResources" and its three columns; IPADDRESS comes first at index 1,
 * followed by CHECKCOUNT and INITTIME at 2 and 3.
 */
package com.adventnet.oputils;

public final class TRANSIENTRESOURCES
{
	private TRANSIENTRESOURCES() {}

	public static final String TABLE = "TransientResources";

	public static final String IPADDRESS = "IPADDRESS";
	public static final int IPADDRESS_IDX = 1;

	public static final String CHECKCOUNT = "CHECKCOUNT";
	public static final int CHECKCOUNT_IDX = 2;

	public static final String INITTIME = "INITTIME";
	public static final int INITTIME_IDX = 3;


}
