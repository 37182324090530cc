/*
 * Names the CFMSummary table and its five columns at positions 1 to 5: ID, then TOTAL, YETTOSCAN,
 * SUCCESS and FAILED in that order.
 */
package com.adventnet.oputils;

public final class CFMSUMMARY{

	private CFMSUMMARY(){ }
	public static final String TABLE="CFMSummary";
	public static final String ID="ID";
	public static final int ID_IDX=1;
	public static final String TOTAL="TOTAL";
	public static final int TOTAL_IDX=2;
	public static final String YETTOSCAN="YETTOSCAN";
	public static final int YETTOSCAN_IDX=3;
	public static final String SUCCESS="SUCCESS";
	public static final int SUCCESS_IDX=4;
	public static final String FAILED="FAILED";
	public static final int FAILED_IDX=5;
}
