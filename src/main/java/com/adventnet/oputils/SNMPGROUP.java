/*
 * Names the SnmpGroup table, with GROUP_ID at index 1 and NAME at index 2.
 */
package com.adventnet.oputils;

public final class SNMPGROUP {

public static final String TABLE = "SnmpGroup";
public static final String GROUP_ID = "GROUP_ID";
public static final int GROUP_ID_IDX = 1;
public static final String NAME = "NAME";
public static final int NAME_IDX = 2;

private SNMPGROUP(){
}
}
