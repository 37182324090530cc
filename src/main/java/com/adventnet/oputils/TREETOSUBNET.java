/*
 * Names the table "TreeToSubNet" and its two columns, NETID at position 1 and GID at 2.
 */
package com.adventnet.oputils;

public final class TREETOSUBNET
{
	private TREETOSUBNET() {}

	public static final String TABLE = "TreeToSubNet";

	public static final String NETID = "NETID";
	public static final int NETID_IDX = 1;

	public static final String GID = "GID";
	public static final int GID_IDX = 2;


}
