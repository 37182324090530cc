/*
 * Names the OPQuickLinkDisplayStatus table and its two columns, PAGE_ID at position 1 and
 * VISUAL_STATE at position 2.
 */
package com.adventnet.oputils;

public  final class  OPQUICKLINKDISPLAYSTATUS
{
	private OPQUICKLINKDISPLAYSTATUS()
	{
	}
	public static final String TABLE="OPQuickLinkDisplayStatus";

	public static final String PAGE_ID="PAGE_ID"; //NO I18N
	public static final int PAGE_ID_IDX=1;

	public static final String VISUAL_STATE="VISUAL_STATE"; //NO I18N
	public static final int VISUAL_STATE_IDX=2;

}
