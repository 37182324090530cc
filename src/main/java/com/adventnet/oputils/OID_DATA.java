/*
 * Names the OID_DATA table and its five columns, each string paired with its 1-based position in
 * declaration order.
 */
package com.adventnet.oputils;

public  final class  OID_DATA
{
	private OID_DATA()
	{
	}
	public static final String TABLE="OID_DATA";

	/**
	 * The same column string OID_ID is also declared by the OIDModel, OIDToParentScalar and
	 * OIDToParentTabular constant classes.
	 */
	public static final String OID_ID="OID_ID"; //NO I18N
	public static final int OID_ID_IDX=1;

	public static final String MIB_ID="MIB_ID"; //NO I18N
	public static final int MIB_ID_IDX=2;

	public static final String OID="OID"; //NO I18N
	public static final int OID_IDX=3;

	public static final String OID_NAME="OID_NAME"; //NO I18N
	public static final int OID_NAME_IDX=4;

	public static final String OID_TYPE="OID_TYPE"; //NO I18N
	public static final int OID_TYPE_IDX=5;

}
