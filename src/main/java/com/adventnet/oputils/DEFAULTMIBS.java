/*
 * Holds "DefaultMibs" under TABLE and three column strings numbered 1 to 3; MIBID at 1 and
 * DEFAULTMIB_ID at 3 are separate columns.
 */
package com.adventnet.oputils;

public final class DEFAULTMIBS
{
    private DEFAULTMIBS() {}

    public static final java.lang.String TABLE = "DefaultMibs";
    public static final java.lang.String MIBID = "MIBID";
    public static final int MIBID_IDX = 1;
    public static final java.lang.String MIBNAME = "MIBNAME";
    public static final int MIBNAME_IDX = 2;
    public static final java.lang.String DEFAULTMIB_ID = "DEFAULTMIB_ID";
    public static final int DEFAULTMIB_ID_IDX = 3;

}
