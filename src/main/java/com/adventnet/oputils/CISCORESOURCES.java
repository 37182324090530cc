/*
 * Holds the name "CiscoResources" under TABLE and six column-name strings, each followed by an
 * _IDX int; the ints run 1 to 6 in declaration order with no gaps.
 */
package com.adventnet.oputils;

public final class CISCORESOURCES
{
    /**
     * Private constructor plus final class: no instances or subclasses, only static use of the
     * constants.
     */
    private CISCORESOURCES() {}

    public static final java.lang.String TABLE = "CiscoResources";
    public static final java.lang.String RESOURCEID = "RESOURCEID";
    public static final int RESOURCEID_IDX = 1;
    public static final java.lang.String CHASSIS_TYPE = "CHASSIS_TYPE";
    public static final int CHASSIS_TYPE_IDX = 2;
    public static final java.lang.String CHASSIS_VERSION = "CHASSIS_VERSION";
    public static final int CHASSIS_VERSION_IDX = 3;
    public static final java.lang.String CHASSIS_ID = "CHASSIS_ID";
    public static final int CHASSIS_ID_IDX = 4;
    public static final java.lang.String ROM_VERSION = "ROM_VERSION";
    public static final int ROM_VERSION_IDX = 5;
    public static final java.lang.String IOS = "IOS";
    public static final int IOS_IDX = 6;

}
