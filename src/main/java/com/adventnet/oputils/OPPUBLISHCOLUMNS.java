/*
 * Names the OPPublishColumns table and its nine columns; each name string is paired with an _IDX
 * constant giving its 1-based position, running 1 to 9 in declaration order.
 */
package com.adventnet.oputils;

public  final class  OPPUBLISHCOLUMNS
{
	private OPPUBLISHCOLUMNS()
	{
	}
	public static final String TABLE="OPPublishColumns";

	/**
	 * The value keeps mixed case (OPPublishColumns_ID), as do the other column strings here except
	 * TOOL_ID, so the constant name does not spell the column name.
	 */
	public static final String OPPUBLISHCOLUMNS_ID="OPPublishColumns_ID"; //NO I18N
	public static final int OPPUBLISHCOLUMNS_ID_IDX=1;

	public static final String TOOL_ID="TOOL_ID"; //NO I18N
	public static final int TOOL_ID_IDX=2;

	public static final String COLUMNNAME="ColumnName"; //NO I18N
	public static final int COLUMNNAME_IDX=3;

	public static final String COLUMNALIAS="ColumnAlias"; //NO I18N
	public static final int COLUMNALIAS_IDX=4;

	public static final String DISPLAYNAME="DisplayName"; //NO I18N
	public static final int DISPLAYNAME_IDX=5;

	public static final String ISVISIBLE="IsVisible"; //NO I18N
	public static final int ISVISIBLE_IDX=6;

	public static final String VIEWORDER="ViewOrder"; //NO I18N
	public static final int VIEWORDER_IDX=7;

	public static final String ISCUSTOMCOLUMN="IsCustomColumn"; //NO I18N
	public static final int ISCUSTOMCOLUMN_IDX=8;

	public static final String DUMMY_COLUMN="Dummy_Column"; //NO I18N
	public static final int DUMMY_COLUMN_IDX=9;

}
