/*
 * Names the RogueConfigAlerts table and its five columns, pairing each column name with its
 * 1-based position.
 */
package com.adventnet.oputils;

public final class ROGUECONFIGALERTS {

public static final String TABLE = "RogueConfigAlerts";
public static final String ID = "ID";
public static final int ID_IDX = 1;
public static final String ALERT_STATUS = "ALERT_STATUS";
public static final int ALERT_STATUS_IDX = 2;
public static final String TO_ADDRESS = "TO_ADDRESS";
public static final int TO_ADDRESS_IDX = 3;
public static final String MAX_RESOURCEID = "MAX_RESOURCEID";
public static final int MAX_RESOURCEID_IDX = 4;
public static final String LASTALERTTIME = "LASTALERTTIME";
public static final int LASTALERTTIME_IDX = 5;

/**
 * The private constructor keeps this holder of constants from being instantiated.
 */
private ROGUECONFIGALERTS(){
}
}
