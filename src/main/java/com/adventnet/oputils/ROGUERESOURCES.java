/*
 * Names the RogueResources table and its five columns; the _IDX constants count from 1 in
 * declaration order, so RESOURCEID is 1 and COMMENTS is 5.
 */
package com.adventnet.oputils;

public final class ROGUERESOURCES {

public static final String TABLE = "RogueResources";
public static final String RESOURCEID = "RESOURCEID";
public static final int RESOURCEID_IDX = 1;
public static final String ADDEDTIME = "ADDEDTIME";
public static final int ADDEDTIME_IDX = 2;
public static final String MANAGEDTIME = "MANAGEDTIME";
public static final int MANAGEDTIME_IDX = 3;
public static final String ROGUETYPE = "ROGUETYPE";
public static final int ROGUETYPE_IDX = 4;
public static final String COMMENTS = "COMMENTS";
public static final int COMMENTS_IDX = 5;

/**
 * Private so the class serves only as a set of constants.
 */
private ROGUERESOURCES(){
}
}
