/*
 * Names the OpUtilsResources table and its single column, RESOURCEID, at position 1.
 */
package com.adventnet.oputils;

public  final class  OPUTILSRESOURCES
{
	private OPUTILSRESOURCES()
	{
	}
	public static final String TABLE="OpUtilsResources";

	public static final String RESOURCEID="RESOURCEID"; //NO I18N
	public static final int RESOURCEID_IDX=1;

}
