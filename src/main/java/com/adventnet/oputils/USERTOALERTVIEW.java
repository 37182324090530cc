/*
 * Names the table "UserToAlertView" and its columns NAME, ALERT_VIEWID and ALERT_UPDATEDID, at
 * 1-based positions 1, 2 and 3.
 */
package com.adventnet.oputils;

public final class USERTOALERTVIEW
{
	private USERTOALERTVIEW() {}

	public static final String TABLE = "UserToAlertView";

	public static final String NAME = "NAME";
	public static final int NAME_IDX = 1;

	public static final String ALERT_VIEWID = "ALERT_VIEWID";
	public static final int ALERT_VIEWID_IDX = 2;

	public static final String ALERT_UPDATEDID = "ALERT_UPDATEDID";
	public static final int ALERT_UPDATEDID_IDX = 3;


}
