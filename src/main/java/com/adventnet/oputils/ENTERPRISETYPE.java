/*
 * Holds "EnterpriseType" under TABLE and two column strings, OID at 1 and TYPE at 2.
 */
package com.adventnet.oputils;

public final class ENTERPRISETYPE
{
    private ENTERPRISETYPE() {}

    public static final java.lang.String TABLE = "EnterpriseType";
    public static final java.lang.String OID = "OID";
    public static final int OID_IDX = 1;
    public static final java.lang.String TYPE = "TYPE";
    public static final int TYPE_IDX = 2;

}
