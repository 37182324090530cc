/*
 * Names the SoftwareScan table and its six columns, each paired with its 1-based position.
 */
package com.adventnet.oputils;

public final class SOFTWARESCAN {

public static final String TABLE = "SoftwareScan";
public static final String ID = "ID";
public static final int ID_IDX = 1;
public static final String NAME = "NAME";
public static final int NAME_IDX = 2;
/**
 * NAME, SNAME and SOFTWARE_NAME are three distinct columns, at 2, 3 and 4.
 */
public static final String SNAME = "SNAME";
public static final int SNAME_IDX = 3;
public static final String SOFTWARE_NAME = "SOFTWARE_NAME";
public static final int SOFTWARE_NAME_IDX = 4;
public static final String DOFINSTAL = "DOFINSTAL";
public static final int DOFINSTAL_IDX = 5;
public static final String TYPE = "TYPE";
public static final int TYPE_IDX = 6;

private SOFTWARESCAN(){
}
}
