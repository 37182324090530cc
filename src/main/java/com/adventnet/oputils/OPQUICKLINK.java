/*
 * Names the OPQuickLink table and its six columns as string constants, each with a 1-based _IDX
 * position from 1 to 6.
 */
package com.adventnet.oputils;

public  final class  OPQUICKLINK
{
	private OPQUICKLINK()
	{
	}
	public static final String TABLE="OPQuickLink";

	/**
	 * ARTICLE_ID sits at position 1 and PAGE_ID at 2; PAGE_ID is also a column name in OPUIPage,
	 * OPQuickLinkDisplayStatus and PageDetails.
	 */
	public static final String ARTICLE_ID="ARTICLE_ID"; //NO I18N
	public static final int ARTICLE_ID_IDX=1;

	public static final String PAGE_ID="PAGE_ID"; //NO I18N
	public static final int PAGE_ID_IDX=2;

	public static final String ARTICLE_TYPE="ARTICLE_TYPE"; //NO I18N
	public static final int ARTICLE_TYPE_IDX=3;

	public static final String DISPLAY_NAME="DISPLAY_NAME"; //NO I18N
	public static final int DISPLAY_NAME_IDX=4;

	public static final String ARTICLE_URL="ARTICLE_URL"; //NO I18N
	public static final int ARTICLE_URL_IDX=5;

	public static final String DISPLAY_ORDER="DISPLAY_ORDER"; //NO I18N
	public static final int DISPLAY_ORDER_IDX=6;

}
