/*
 * Names the Settings table, with its ID column at index 1 and USER_NAME at 2.
 */
package com.adventnet.oputils;

public final class SETTINGS {

public static final String TABLE = "Settings";
public static final String ID = "ID";
public static final int ID_IDX = 1;
public static final String USER_NAME = "USER_NAME";
public static final int USER_NAME_IDX = 2;

private SETTINGS(){
}
}
