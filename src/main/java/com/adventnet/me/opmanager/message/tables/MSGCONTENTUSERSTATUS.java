/*
 * String constants naming the MsgContentUserStatus table and its five columns: message content,
 * user, page, status and display count.
 */
package com.adventnet.me.opmanager.message.tables;

public final class MSGCONTENTUSERSTATUS
{
    public static final String TABLE = "MsgContentUserStatus";
    public static final String MSG_CONTENT_ID = "MSG_CONTENT_ID";
    public static final String USER_ID = "USER_ID";
    public static final String PAGE_ID = "PAGE_ID";
    public static final String MSG_STATUS = "MSG_STATUS";
    public static final String MSG_DISPLAY_COUNT = "MSG_DISPLAY_COUNT";
}
