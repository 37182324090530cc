/*
 * Holds the table name "WRITE_COMMUNITY", the same text as the class name, and its two columns,
 * WRITEINDEX at 1 and WRITE at 2.
 */
package com.adventnet.oputils;

public final class WRITE_COMMUNITY
{
	private WRITE_COMMUNITY() {}

	public static final String TABLE = "WRITE_COMMUNITY";

	public static final String WRITEINDEX = "WRITEINDEX";
	public static final int WRITEINDEX_IDX = 1;

	public static final String WRITE = "WRITE";
	public static final int WRITE_IDX = 2;


}
