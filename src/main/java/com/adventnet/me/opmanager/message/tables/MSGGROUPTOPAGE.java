/*
 * String constants naming the MsgGroupToPage table and its five columns, among them display order
 * and permission ID.
 */
package com.adventnet.me.opmanager.message.tables;

public final class MSGGROUPTOPAGE
{
    public static final String TABLE = "MsgGroupToPage";
    public static final String ID = "ID";
    public static final String MSG_GROUP_ID = "MSG_GROUP_ID";
    public static final String PAGE_ID = "PAGE_ID";
    public static final String ORDER_OF_DISPLAY = "ORDER_OF_DISPLAY";
    public static final String PERMISSION_ID = "PERMISSION_ID";
}
