/*
 * Names the BWMonitorAlerts table and its six columns, numbered 1 to 6 in declaration order. IFID
 * at 2 and HOSTID at 3 reuse column names that BWCOLLECTEDDATA and BWINTERFACES also define.
 */
package com.adventnet.oputils;

public final class BWMONITORALERTS{

	private BWMONITORALERTS(){ }
	public static final String TABLE="BWMonitorAlerts";
	public static final String ID="ID";
	public static final int ID_IDX=1;
	public static final String IFID="IFID";
	public static final int IFID_IDX=2;
	public static final String HOSTID="HOSTID";
	public static final int HOSTID_IDX=3;
	public static final String TRAFFIC_TYPE="TRAFFIC_TYPE";
	public static final int TRAFFIC_TYPE_IDX=4;
	public static final String ALERTTYPE="ALERTTYPE";
	public static final int ALERTTYPE_IDX=5;
	public static final String ALERT_DATETIME="ALERT_DATETIME";
	public static final int ALERT_DATETIME_IDX=6;
}
