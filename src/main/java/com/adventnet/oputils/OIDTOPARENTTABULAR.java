/*
 * Names the OIDToParentTabular table and its two columns, OID_ID at position 1 and PTID at
 * position 2.
 */
package com.adventnet.oputils;

public  final class  OIDTOPARENTTABULAR
{
	private OIDTOPARENTTABULAR()
	{
	}
	public static final String TABLE="OIDToParentTabular";

	public static final String OID_ID="OID_ID"; //NO I18N
	public static final int OID_ID_IDX=1;

	public static final String PTID="PTID"; //NO I18N
	public static final int PTID_IDX=2;

}
