/*
 * Names the RecentlyUsedTools table and its four columns; each _IDX value is the 1-based position
 * of the column named just above it, running from 1 to 4.
 */
package com.adventnet.oputils;

public final class RECENTLYUSEDTOOLS {

public static final String TABLE = "RecentlyUsedTools";
public static final String NAME = "NAME";
public static final int NAME_IDX = 1;
public static final String TOOL_ID = "TOOL_ID";
public static final int TOOL_ID_IDX = 2;
public static final String GROUP_ID = "GROUP_ID";
public static final int GROUP_ID_IDX = 3;
public static final String SELECTED_TIME = "SELECTED_TIME";
public static final int SELECTED_TIME_IDX = 4;

private RECENTLYUSEDTOOLS(){
}
}
