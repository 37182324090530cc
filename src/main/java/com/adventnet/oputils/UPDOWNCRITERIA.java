/*
 * Holds the table name "UPDownCriteria" and its columns ID, STATUS and DOWN_COUNT, each with a
 * 1-based _IDX position.
 */
package com.adventnet.oputils;

public final class UPDOWNCRITERIA
{
	private UPDOWNCRITERIA() {}

	public static final String TABLE = "UPDownCriteria";

	public static final String ID = "ID";
	public static final int ID_IDX = 1;

	public static final String STATUS = "STATUS";
	public static final int STATUS_IDX = 2;

	public static final String DOWN_COUNT = "DOWN_COUNT";
	public static final int DOWN_COUNT_IDX = 3;


}
