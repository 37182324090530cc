/*
 * Names the SPMCollectorConfig table, with SYSOID at index 1 and COLLECTOR_CLASS at index 2.
 */
package com.adventnet.oputils;

public final class SPMCOLLECTORCONFIG {

public static final String TABLE = "SPMCollectorConfig";
public static final String SYSOID = "SYSOID";
public static final int SYSOID_IDX = 1;
public static final String COLLECTOR_CLASS = "COLLECTOR_CLASS";
public static final int COLLECTOR_CLASS_IDX = 2;

private SPMCOLLECTORCONFIG(){
}
}
