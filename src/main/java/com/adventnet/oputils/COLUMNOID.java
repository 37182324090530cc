/*
 * Holds "ColumnOID" under TABLE and two column strings; TABLE_ID, unlike TABLE, is a column,
 * numbered 1, with OID_ID at 2.
 */
package com.adventnet.oputils;

public final class COLUMNOID
{
    private COLUMNOID() {}

    public static final java.lang.String TABLE = "ColumnOID";
    public static final java.lang.String TABLE_ID = "TABLE_ID";
    public static final int TABLE_ID_IDX = 1;
    public static final java.lang.String OID_ID = "OID_ID";
    public static final int OID_ID_IDX = 2;

}
