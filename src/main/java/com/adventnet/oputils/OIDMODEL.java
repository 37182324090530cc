/*
 * Holds the OIDModel table name and its three column names as constants with 1-based positions;
 * the private constructor blocks instances.
 */
package com.adventnet.oputils;

public  final class  OIDMODEL
{
	private OIDMODEL()
	{
	}
	public static final String TABLE="OIDModel";

	public static final String OID_ID="OID_ID"; //NO I18N
	public static final int OID_ID_IDX=1;

	public static final String NAME="NAME"; //NO I18N
	public static final int NAME_IDX=2;

	public static final String OID="OID"; //NO I18N
	public static final int OID_IDX=3;

}
