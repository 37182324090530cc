/*
 * Names the BWAlertCriteria table and its four columns at positions 1 to 4: ID and NAME, then
 * ALERT_STATE and UTILIZATION_CRITERIA.
 */
package com.adventnet.oputils;

public final class BWALERTCRITERIA{

	private BWALERTCRITERIA(){ }
	public static final String TABLE="BWAlertCriteria";
	public static final String ID="ID";
	public static final int ID_IDX=1;
	public static final String NAME="NAME";
	public static final int NAME_IDX=2;
	public static final String ALERT_STATE="ALERT_STATE";
	public static final int ALERT_STATE_IDX=3;
	public static final String UTILIZATION_CRITERIA="UTILIZATION_CRITERIA";
	public static final int UTILIZATION_CRITERIA_IDX=4;
}
