/*
 * Names the QuickLinkTools table and its three columns, each paired with its 1-based position in
 * the row.
 */
package com.adventnet.oputils;

public final class QUICKLINKTOOLS {

public static final String TABLE = "QuickLinkTools";
public static final String TOOL_ID = "TOOL_ID";
public static final int TOOL_ID_IDX = 1;
public static final String GROUP_ID = "GROUP_ID";
public static final int GROUP_ID_IDX = 2;
public static final String VIEW_ORDER = "VIEW_ORDER";
public static final int VIEW_ORDER_IDX = 3;

private QUICKLINKTOOLS(){
}
}
