/*
 * String constants naming the MsgPageConfig table and its page ID, message count and data fetcher
 * class columns.
 */
package com.adventnet.me.opmanager.message.tables;

public final class MSGPAGECONFIG
{
    public static final String TABLE = "MsgPageConfig";
    public static final String PAGE_ID = "PAGE_ID";
    public static final String MSG_COUNT = "MSG_COUNT";
    public static final String PAGE_DATA_FETCHER_CLASS = "PAGE_DATA_FETCHER_CLASS";
}
