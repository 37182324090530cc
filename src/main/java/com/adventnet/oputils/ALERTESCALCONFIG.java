/*
 * Names the AlertEscalConfig table and its four columns at positions 1 to 4. ALERT_ID is the same
 * column name that ALERTS puts first.
 */
package com.adventnet.oputils;

public final class ALERTESCALCONFIG{

	private ALERTESCALCONFIG(){ }
	public static final String TABLE="AlertEscalConfig";
	public static final String ID="ID";
	public static final int ID_IDX=1;
	public static final String ALERT_ID="ALERT_ID";
	public static final int ALERT_ID_IDX=2;
	public static final String POLL_CRI_COUNT="POLL_CRI_COUNT";
	public static final int POLL_CRI_COUNT_IDX=3;
	public static final String FROMADDRESS="FROMADDRESS";
	public static final int FROMADDRESS_IDX=4;
}
