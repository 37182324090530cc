/*
 * Names the RelatedTools table and its four columns as string constants, each with a 1-based
 * position index; the class holds no state and cannot be instantiated.
 */
package com.adventnet.oputils;

public final class RELATEDTOOLS {

public static final String TABLE = "RelatedTools";
public static final String PARENT_TOOL_ID = "PARENT_TOOL_ID";
public static final int PARENT_TOOL_ID_IDX = 1;
public static final String TOOL_ID = "TOOL_ID";
public static final int TOOL_ID_IDX = 2;
public static final String GROUP_ID = "GROUP_ID";
public static final int GROUP_ID_IDX = 3;
public static final String VIEW_ORDER = "VIEW_ORDER";
public static final int VIEW_ORDER_IDX = 4;

private RELATEDTOOLS(){
}
}
