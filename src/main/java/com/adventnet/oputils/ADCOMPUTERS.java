/*
 * Holds the ADComputers table name and its five column names, each paired with an integer position
 * counted from 1 in declaration order, so a column's name and index can be read together.
 */
package com.adventnet.oputils;

public final class ADCOMPUTERS{

	private ADCOMPUTERS(){ }
	public static final String TABLE="ADComputers";
	public static final String AD_ID="AD_ID";
	public static final int AD_ID_IDX=1;
	public static final String GU_ID="GU_ID";
	public static final int GU_ID_IDX=2;
	public static final String COMPUTERNAME="COMPUTERNAME";
	public static final int COMPUTERNAME_IDX=3;
	public static final String OSTYPE="OSTYPE";
	public static final int OSTYPE_IDX=4;
	public static final String SCANTIME="SCANTIME";
	public static final int SCANTIME_IDX=5;
}
