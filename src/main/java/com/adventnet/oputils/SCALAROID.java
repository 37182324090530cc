/*
 * Names the ScalarOID table with its two columns, GROUP_ID at index 1 and OID_ID at 2.
 */
package com.adventnet.oputils;

public final class SCALAROID {

public static final String TABLE = "ScalarOID";
public static final String GROUP_ID = "GROUP_ID";
public static final int GROUP_ID_IDX = 1;
public static final String OID_ID = "OID_ID";
public static final int OID_ID_IDX = 2;

private SCALAROID(){
}
}
