/*
 * Names the SNMPResources table and its seven columns, each paired with its 1-based position in
 * the row.
 */
package com.adventnet.oputils;

public final class SNMPRESOURCES {

public static final String TABLE = "SNMPResources";
/**
 * RESOURCEID also names the first column of RogueResources, at the same index 1.
 */
public static final String RESOURCEID = "RESOURCEID";
public static final int RESOURCEID_IDX = 1;
public static final String SYSDESCR = "SYSDESCR";
public static final int SYSDESCR_IDX = 2;
public static final String SYSOID = "SYSOID";
public static final int SYSOID_IDX = 3;
public static final String SYSNAME = "SYSNAME";
public static final int SYSNAME_IDX = 4;
public static final String SYSLOCATION = "SYSLOCATION";
public static final int SYSLOCATION_IDX = 5;
public static final String SYSUPTIME = "SYSUPTIME";
public static final int SYSUPTIME_IDX = 6;
public static final String SYSCONTACT = "SYSCONTACT";
public static final int SYSCONTACT_IDX = 7;

private SNMPRESOURCES(){
}
}
