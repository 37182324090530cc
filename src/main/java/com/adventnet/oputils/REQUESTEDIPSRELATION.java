/*
 * Names the RequestedIPsRelation table and its three columns with 1-based indexes; RELATION_ID,
 * REQUESTID and ADDRINLONG sit at positions 1, 2 and 3.
 */
package com.adventnet.oputils;

public final class REQUESTEDIPSRELATION {

public static final String TABLE = "RequestedIPsRelation";
public static final String RELATION_ID = "RELATION_ID";
public static final int RELATION_ID_IDX = 1;
public static final String REQUESTID = "REQUESTID";
public static final int REQUESTID_IDX = 2;
public static final String ADDRINLONG = "ADDRINLONG";
public static final int ADDRINLONG_IDX = 3;

private REQUESTEDIPSRELATION(){
}
}
