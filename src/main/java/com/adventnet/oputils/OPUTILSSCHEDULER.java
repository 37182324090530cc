/*
 * Names the OputilsScheduler table and its three columns, SCHEDULE_ID, RECURRENCE_TYPE and
 * RECURRENCE_DETAILS, at positions 1 to 3.
 */
package com.adventnet.oputils;

public  final class  OPUTILSSCHEDULER
{
	private OPUTILSSCHEDULER()
	{
	}
	/**
	 * The table string is spelled OputilsScheduler, with a lower-case u, unlike the OpUtils prefix
	 * of other table names here.
	 */
	public static final String TABLE="OputilsScheduler";

	public static final String SCHEDULE_ID="SCHEDULE_ID"; //NO I18N
	public static final int SCHEDULE_ID_IDX=1;

	public static final String RECURRENCE_TYPE="RECURRENCE_TYPE"; //NO I18N
	public static final int RECURRENCE_TYPE_IDX=2;

	public static final String RECURRENCE_DETAILS="RECURRENCE_DETAILS"; //NO I18N
	public static final int RECURRENCE_DETAILS_IDX=3;

}
