/*
 * String constants naming the MsgContentToProduct table and its MSG_CONTENT_ID, PRODUCT_ID and
 * CONTEXT columns.
 */
package com.adventnet.me.opmanager.message.tables;

public final class MSGCONTENTTOPRODUCT
{
    public static final String TABLE = "MsgContentToProduct";
    public static final String MSG_CONTENT_ID = "MSG_CONTENT_ID";
    public static final String PRODUCT_ID = "PRODUCT_ID";
    public static final String CONTEXT = "CONTEXT";
}
