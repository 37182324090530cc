/*
 * Names the READ_COMMUNITY table and its two columns, READINDEX at position 1 and READ at position
 * 2.
 */
package com.adventnet.oputils;

public final class READ_COMMUNITY {

public static final String TABLE = "READ_COMMUNITY";
public static final String READINDEX = "READINDEX";
public static final int READINDEX_IDX = 1;
public static final String READ = "READ";
public static final int READ_IDX = 2;

private READ_COMMUNITY(){
}
}
