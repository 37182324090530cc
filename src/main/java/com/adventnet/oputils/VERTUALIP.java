/*
 * Holds the table name "VertualIP" and its two columns, RESOURCEID at position 1 and IPADDRESS at
 * 2.
 */
package com.adventnet.oputils;

public final class VERTUALIP
{
	private VERTUALIP() {}

	public static final String TABLE = "VertualIP";

	public static final String RESOURCEID = "RESOURCEID";
	public static final int RESOURCEID_IDX = 1;

	public static final String IPADDRESS = "IPADDRESS";
	public static final int IPADDRESS_IDX = 2;


}
