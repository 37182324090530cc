/*
 * Holds the table name "TreeRelation" and its three columns GID, PID and ISLEAF at 1-based
 * positions 1, 2 and 3.
 */
package com.adventnet.oputils;

public final class TREERELATION
{
	private TREERELATION() {}

	public static final String TABLE = "TreeRelation";

	public static final String GID = "GID";
	public static final int GID_IDX = 1;

	public static final String PID = "PID";
	public static final int PID_IDX = 2;

	public static final String ISLEAF = "ISLEAF";
	public static final int ISLEAF_IDX = 3;


}
