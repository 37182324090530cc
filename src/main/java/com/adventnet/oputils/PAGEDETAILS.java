/*
 * Names the PageDetails table and its three columns, PAGE_ID, PAGE_LEVEL and TOOL_ID, at positions
 * 1 to 3.
 */
package com.adventnet.oputils;

public  final class  PAGEDETAILS
{
	private PAGEDETAILS()
	{
	}
	public static final String TABLE="PageDetails";

	public static final String PAGE_ID="PAGE_ID"; //NO I18N
	public static final int PAGE_ID_IDX=1;

	public static final String PAGE_LEVEL="PAGE_LEVEL"; //NO I18N
	public static final int PAGE_LEVEL_IDX=2;

	public static final String TOOL_ID="TOOL_ID"; //NO I18N
	public static final int TOOL_ID_IDX=3;

}
