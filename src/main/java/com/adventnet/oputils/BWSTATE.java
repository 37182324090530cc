/*
 * Names the BWState table and its four columns at 1 to 4: ID, followed by HOURLY_MAXID,
 * MONTHLY_MAXID and YEARLY_MAXID in that order.
 */
package com.adventnet.oputils;

public final class BWSTATE{

	private BWSTATE(){ }
	public static final String TABLE="BWState";
	public static final String ID="ID";
	public static final int ID_IDX=1;
	public static final String HOURLY_MAXID="HOURLY_MAXID";
	public static final int HOURLY_MAXID_IDX=2;
	public static final String MONTHLY_MAXID="MONTHLY_MAXID";
	public static final int MONTHLY_MAXID_IDX=3;
	public static final String YEARLY_MAXID="YEARLY_MAXID";
	public static final int YEARLY_MAXID_IDX=4;
}
