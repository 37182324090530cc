/*
 * Names the ParentConfig table and its three columns, PID, CONF_ID and SEVERITY, each paired with
 * its 1-based position 1 to 3.
 */
package com.adventnet.oputils;

public  final class  PARENTCONFIG
{
	private PARENTCONFIG()
	{
	}
	public static final String TABLE="ParentConfig";

	public static final String PID="PID"; //NO I18N
	public static final int PID_IDX=1;

	public static final String CONF_ID="CONF_ID"; //NO I18N
	public static final int CONF_ID_IDX=2;

	public static final String SEVERITY="SEVERITY"; //NO I18N
	public static final int SEVERITY_IDX=3;

}
