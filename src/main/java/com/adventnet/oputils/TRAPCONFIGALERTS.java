/*
 * Defines the table "TrapConfigAlerts" with columns ID, ALERT_STATUS and TO_ADDRESS, each matched
 * by an _IDX constant counting positions from 1.
 */
package com.adventnet.oputils;

public final class TRAPCONFIGALERTS
{
	private TRAPCONFIGALERTS() {}

	public static final String TABLE = "TrapConfigAlerts";

	public static final String ID = "ID";
	public static final int ID_IDX = 1;

	public static final String ALERT_STATUS = "ALERT_STATUS";
	public static final int ALERT_STATUS_IDX = 2;

	public static final String TO_ADDRESS = "TO_ADDRESS";
	public static final int TO_ADDRESS_IDX = 3;


}
