/*
 * Names the CFColumnList table and its seven columns, each paired with a position from 1 to 7 in
 * declaration order.
 */
package com.adventnet.oputils;

public final class CFCOLUMNLIST{

	private CFCOLUMNLIST(){ }
	public static final String TABLE="CFColumnList";
	public static final String COLUMN_ID="COLUMN_ID";
	public static final int COLUMN_ID_IDX=1;
	/**
	 * TABLE_ID is a column name, unlike TABLE above, which holds this class's table name. The same
	 * TABLE_ID string is CFTABLELIST's first column, and DTYPE_ID is CFDATATYPES's first.
	 */
	public static final String TABLE_ID="TABLE_ID";
	public static final int TABLE_ID_IDX=2;
	public static final String COLUMN_NAME="COLUMN_NAME";
	public static final int COLUMN_NAME_IDX=3;
	public static final String COLUMN_DESC="COLUMN_DESC";
	public static final int COLUMN_DESC_IDX=4;
	public static final String DTYPE_ID="DTYPE_ID";
	public static final int DTYPE_ID_IDX=5;
	public static final String SIZE="SIZE";
	public static final int SIZE_IDX=6;
	public static final String DEFAULT_VALUE="DEFAULT_VALUE";
	public static final int DEFAULT_VALUE_IDX=7;
}
