/*
 * Names the OPUIPage table and its four columns, each string constant paired with an _IDX giving
 * its 1-based position, from PAGE_ID at 1 to PAGE_DESC at 4.
 */
package com.adventnet.oputils;

public  final class  OPUIPAGE
{
	private OPUIPAGE()
	{
	}
	public static final String TABLE="OPUIPage";

	public static final String PAGE_ID="PAGE_ID"; //NO I18N
	public static final int PAGE_ID_IDX=1;

	public static final String MODULE_NAME="MODULE_NAME"; //NO I18N
	public static final int MODULE_NAME_IDX=2;

	public static final String PAGE_NAME="PAGE_NAME"; //NO I18N
	public static final int PAGE_NAME_IDX=3;

	public static final String PAGE_DESC="PAGE_DESC"; //NO I18N
	public static final int PAGE_DESC_IDX=4;

}
