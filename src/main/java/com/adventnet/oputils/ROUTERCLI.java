/*
 * Names the RouterCLI table and its eight columns, each paired with its 1-based position, from RID
 * at 1 to ENUSERNAME at 8.
 */
package com.adventnet.oputils;

public final class ROUTERCLI {

public static final String TABLE = "RouterCLI";
public static final String RID = "RID";
public static final int RID_IDX = 1;
public static final String DEVICETYPE = "DEVICETYPE";
public static final int DEVICETYPE_IDX = 2;
public static final String USERNAME = "USERNAME";
public static final int USERNAME_IDX = 3;
/**
 * PASSWORD and ENABPASSWORD are only column names here; this class holds no credential values.
 */
public static final String PASSWORD = "PASSWORD";
public static final int PASSWORD_IDX = 4;
public static final String SYSPROMPT = "SYSPROMPT";
public static final int SYSPROMPT_IDX = 5;
public static final String ENABPASSWORD = "ENABPASSWORD";
public static final int ENABPASSWORD_IDX = 6;
public static final String ENABSYSPROMPT = "ENABSYSPROMPT";
public static final int ENABSYSPROMPT_IDX = 7;
public static final String ENUSERNAME = "ENUSERNAME";
public static final int ENUSERNAME_IDX = 8;

/**
 * The private constructor blocks instantiation of this constants holder.
 */
private ROUTERCLI(){
}
}
