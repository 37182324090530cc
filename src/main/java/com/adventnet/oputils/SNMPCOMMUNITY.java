/*
 * Names the SnmpCommunity table, with ID at index 1 and COMMUNITY at 2.
 */
package com.adventnet.oputils;

public final class SNMPCOMMUNITY {

public static final String TABLE = "SnmpCommunity";
public static final String ID = "ID";
public static final int ID_IDX = 1;
public static final String COMMUNITY = "COMMUNITY";
public static final int COMMUNITY_IDX = 2;

private SNMPCOMMUNITY(){
}
}
