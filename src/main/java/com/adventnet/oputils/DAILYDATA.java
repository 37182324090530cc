/*
 * Holds "DailyData" under TABLE and ten column strings with _IDX ints 1 to 10, IFID first.
 */
package com.adventnet.oputils;

public final class DAILYDATA
{
    private DAILYDATA() {}

    public static final java.lang.String TABLE = "DailyData";
    public static final java.lang.String IFID = "IFID";
    public static final int IFID_IDX = 1;
    /**
     * START_TIME at 2 and START_DATETIME at 10 are separate columns; START_DATETIME is declared
     * last, so it carries the highest number rather than sitting beside START_TIME.
     */
    public static final java.lang.String START_TIME = "START_TIME";
    public static final int START_TIME_IDX = 2;
    public static final java.lang.String TIME_INTERVAL = "TIME_INTERVAL";
    public static final int TIME_INTERVAL_IDX = 3;
    /**
     * The six value columns run from 4 to 9: OUT_RELATIVE_VALUE 4 and IN_RELATIVE_VALUE 5
     * alternate, but then both OUT columns come first (unicast 6, broadcast 7) before both IN
     * columns (unicast 8, broadcast 9).
     */
    public static final java.lang.String OUT_RELATIVE_VALUE = "OUT_RELATIVE_VALUE";
    public static final int OUT_RELATIVE_VALUE_IDX = 4;
    public static final java.lang.String IN_RELATIVE_VALUE = "IN_RELATIVE_VALUE";
    public static final int IN_RELATIVE_VALUE_IDX = 5;
    public static final java.lang.String OUT_UNICAST_VALUE = "OUT_UNICAST_VALUE";
    public static final int OUT_UNICAST_VALUE_IDX = 6;
    public static final java.lang.String OUT_BROADCAST_VALUE = "OUT_BROADCAST_VALUE";
    public static final int OUT_BROADCAST_VALUE_IDX = 7;
    public static final java.lang.String IN_UNICAST_VALUE = "IN_UNICAST_VALUE";
    public static final int IN_UNICAST_VALUE_IDX = 8;
    public static final java.lang.String IN_BROADCAST_VALUE = "IN_BROADCAST_VALUE";
    public static final int IN_BROADCAST_VALUE_IDX = 9;
    public static final java.lang.String START_DATETIME = "START_DATETIME";
    public static final int START_DATETIME_IDX = 10;

}
