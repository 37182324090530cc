/*
 * Names the ParentTabularOID table and its three columns, ID, PARENT_OID and PARENT_OID_NAME, at
 * positions 1 to 3, the same layout as ParentScalarOID.
 */
package com.adventnet.oputils;

public  final class  PARENTTABULAROID
{
	private PARENTTABULAROID()
	{
	}
	public static final String TABLE="ParentTabularOID";

	public static final String ID="ID"; //NO I18N
	public static final int ID_IDX=1;

	public static final String PARENT_OID="PARENT_OID"; //NO I18N
	public static final int PARENT_OID_IDX=2;

	public static final String PARENT_OID_NAME="PARENT_OID_NAME"; //NO I18N
	public static final int PARENT_OID_NAME_IDX=3;

}
