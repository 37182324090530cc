/*
 * Names the OSType table and its four columns, OSID, OSNAME, ICON and BASE_TYPE, each paired with
 * its 1-based position 1 to 4.
 */
package com.adventnet.oputils;

public  final class  OSTYPE
{
	private OSTYPE()
	{
	}
	public static final String TABLE="OSType";

	public static final String OSID="OSID"; //NO I18N
	public static final int OSID_IDX=1;

	public static final String OSNAME="OSNAME"; //NO I18N
	public static final int OSNAME_IDX=2;

	public static final String ICON="ICON"; //NO I18N
	public static final int ICON_IDX=3;

	public static final String BASE_TYPE="BASE_TYPE"; //NO I18N
	public static final int BASE_TYPE_IDX=4;

}
