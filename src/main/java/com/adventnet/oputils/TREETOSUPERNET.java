/*
 * Defines the table "TreeToSuperNet" with SUPERNETID at position 1 and GID at position 2.
 */
package com.adventnet.oputils;

public final class TREETOSUPERNET
{
	private TREETOSUPERNET() {}

	public static final String TABLE = "TreeToSuperNet";

	public static final String SUPERNETID = "SUPERNETID";
	public static final int SUPERNETID_IDX = 1;

	public static final String GID = "GID";
	public static final int GID_IDX = 2;


}
