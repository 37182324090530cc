/*
 * Defines the table name "UserMsgStatus" and its five column names, each paired with an _IDX
 * constant numbering positions 1 to 5 in declaration order.
 */
package com.adventnet.oputils;

public final class USERMSGSTATUS
{
	private USERMSGSTATUS() {}

	public static final String TABLE = "UserMsgStatus";

	public static final String NAME = "NAME";
	public static final int NAME_IDX = 1;

	public static final String PAGE_ID = "PAGE_ID";
	public static final int PAGE_ID_IDX = 2;

	public static final String MSG_ID = "MSG_ID";
	public static final int MSG_ID_IDX = 3;

	public static final String MSG_STATUS = "MSG_STATUS";
	public static final int MSG_STATUS_IDX = 4;

	public static final String USER_CLOSING_FLAG = "USER_CLOSING_FLAG";
	public static final int USER_CLOSING_FLAG_IDX = 5;


}
