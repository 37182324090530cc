/*
 * Names the ParentTab table and its four columns, PTAB_ID, DISPLAY, DISPLAY_I18NKEY and
 * VIEW_ORDER, each paired with its 1-based position 1 to 4.
 */
package com.adventnet.oputils;

public  final class  PARENTTAB
{
	private PARENTTAB()
	{
	}
	public static final String TABLE="ParentTab";

	public static final String PTAB_ID="PTAB_ID"; //NO I18N
	public static final int PTAB_ID_IDX=1;

	public static final String DISPLAY="DISPLAY"; //NO I18N
	public static final int DISPLAY_IDX=2;

	public static final String DISPLAY_I18NKEY="DISPLAY_I18NKEY"; //NO I18N
	public static final int DISPLAY_I18NKEY_IDX=3;

	public static final String VIEW_ORDER="VIEW_ORDER"; //NO I18N
	public static final int VIEW_ORDER_IDX=4;

}
