/*
 * Names the Alerts table and its eight columns, each paired with a position from 1 to 8 in
 * declaration order.
 */
package com.adventnet.oputils;

public final class ALERTS{

	private ALERTS(){ }
	public static final String TABLE="Alerts";
	public static final String ALERT_ID="ALERT_ID";
	public static final int ALERT_ID_IDX=1;
	public static final String ALERT_NAME="ALERT_NAME";
	public static final int ALERT_NAME_IDX=2;
	public static final String DESCRIPTION="DESCRIPTION";
	public static final int DESCRIPTION_IDX=3;
	public static final String TOOL_ID="TOOL_ID";
	public static final int TOOL_ID_IDX=4;
	/**
	 * The three *_ENABLED columns sit together at 5 to 7. FEATURE_ID follows them at 8, so a
	 * column added among them would push FEATURE_ID_IDX up as well.
	 */
	public static final String EMAIL_ENABLED="EMAIL_ENABLED";
	public static final int EMAIL_ENABLED_IDX=5;
	public static final String SYSLOG_ENABLED="SYSLOG_ENABLED";
	public static final int SYSLOG_ENABLED_IDX=6;
	public static final String PLUGIN_ENABLED="PLUGIN_ENABLED";
	public static final int PLUGIN_ENABLED_IDX=7;
	public static final String FEATURE_ID="FEATURE_ID";
	public static final int FEATURE_ID_IDX=8;
}
