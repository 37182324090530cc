/*
 * Defines the table name "TreeGroups" and its two columns, GID at position 1 and GROUPNAME at 2.
 */
package com.adventnet.oputils;

public final class TREEGROUPS
{
	private TREEGROUPS() {}

	public static final String TABLE = "TreeGroups";

	public static final String GID = "GID";
	public static final int GID_IDX = 1;

	public static final String GROUPNAME = "GROUPNAME";
	public static final int GROUPNAME_IDX = 2;


}
