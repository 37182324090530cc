/*
 * String constants naming the MsgGroup table and its MSG_GROUP_ID and ACTION_NAME columns.
 */
package com.adventnet.me.opmanager.message.tables;

public final class MSGGROUP
{
    public static final String TABLE = "MsgGroup";
    public static final String MSG_GROUP_ID = "MSG_GROUP_ID";
    public static final String ACTION_NAME = "ACTION_NAME";
}
