/*
 * Names the OIDToParentScalar table and its two columns, OID_ID at position 1 and PSID at position
 * 2.
 */
package com.adventnet.oputils;

public  final class  OIDTOPARENTSCALAR
{
	private OIDTOPARENTSCALAR()
	{
	}
	public static final String TABLE="OIDToParentScalar";

	public static final String OID_ID="OID_ID"; //NO I18N
	public static final int OID_ID_IDX=1;

	public static final String PSID="PSID"; //NO I18N
	public static final int PSID_IDX=2;

}
