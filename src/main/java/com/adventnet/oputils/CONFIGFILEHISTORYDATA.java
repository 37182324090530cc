/*
 * Holds "ConfigFileHistoryData" under TABLE and three column strings, ID, STARTUPFILE and
 * RUNNINGFILE, numbered 1 to 3 by their _IDX ints in declaration order.
 */
package com.adventnet.oputils;

public final class CONFIGFILEHISTORYDATA
{
    private CONFIGFILEHISTORYDATA() {}

    public static final java.lang.String TABLE = "ConfigFileHistoryData";
    public static final java.lang.String ID = "ID";
    public static final int ID_IDX = 1;
    public static final java.lang.String STARTUPFILE = "STARTUPFILE";
    public static final int STARTUPFILE_IDX = 2;
    public static final java.lang.String RUNNINGFILE = "RUNNINGFILE";
    public static final int RUNNINGFILE_IDX = 3;

}
