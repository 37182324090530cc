/*
 * Names the CFDatatypes table and its two columns, DTYPE_ID at 1 and DATATYPE_NAME at 2.
 */
package com.adventnet.oputils;

public final class CFDATATYPES{

	private CFDATATYPES(){ }
	public static final String TABLE="CFDatatypes";
	public static final String DTYPE_ID="DTYPE_ID";
	public static final int DTYPE_ID_IDX=1;
	public static final String DATATYPE_NAME="DATATYPE_NAME";
	public static final int DATATYPE_NAME_IDX=2;
}
