/*
 * Holds the name "CLISettings" under TABLE and four column strings with _IDX ints 1 to 4, ID
 * first.
 */
package com.adventnet.oputils;

public final class CLISETTINGS
{
    private CLISETTINGS() {}

    public static final java.lang.String TABLE = "CLISettings";
    public static final java.lang.String ID = "ID";
    public static final int ID_IDX = 1;
    /**
     * Each string value matches its constant name exactly, spelling included.
     */
    public static final java.lang.String SYS_PROMT = "SYS_PROMT";
    public static final int SYS_PROMT_IDX = 2;
    public static final java.lang.String LOGIN_PROMT = "LOGIN_PROMT";
    public static final int LOGIN_PROMT_IDX = 3;
    public static final java.lang.String PASSWD_PROMT = "PASSWD_PROMT";
    public static final int PASSWD_PROMT_IDX = 4;

}
