/*
 * Names the SPMAlerts table and its eight columns, each string constant followed by an _IDX giving
 * its 1-based position.
 */
package com.adventnet.oputils;

public final class SPMALERTS {

public static final String TABLE = "SPMAlerts";
public static final String ALERTID = "ALERTID";
public static final int ALERTID_IDX = 1;
/**
 * SWITCHCONFIGID and IFINDEX sit at positions 2 and 3, right after the ALERTID column.
 */
public static final String SWITCHCONFIGID = "SWITCHCONFIGID";
public static final int SWITCHCONFIGID_IDX = 2;
public static final String IFINDEX = "IFINDEX";
public static final int IFINDEX_IDX = 3;
public static final String CONDITION = "CONDITION";
public static final int CONDITION_IDX = 4;
public static final String LASTUPDATETIME = "LASTUPDATETIME";
public static final int LASTUPDATETIME_IDX = 5;
public static final String SEVERITY = "SEVERITY";
public static final int SEVERITY_IDX = 6;
/**
 * DESCRIPTION_I18NKEY and DESCRIPTION_I18NARGS are the last two columns, at 7 and 8.
 */
public static final String DESCRIPTION_I18NKEY = "DESCRIPTION_I18NKEY";
public static final int DESCRIPTION_I18NKEY_IDX = 7;
public static final String DESCRIPTION_I18NARGS = "DESCRIPTION_I18NARGS";
public static final int DESCRIPTION_I18NARGS_IDX = 8;

private SPMALERTS(){
}
}
