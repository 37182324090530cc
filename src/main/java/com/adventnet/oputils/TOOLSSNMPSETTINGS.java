/*
 * Gathers the table name "ToolsSNMPsettings" and its seven column names, pairing each with a
 * 1-based _IDX position that follows declaration order.
 */
package com.adventnet.oputils;

public final class TOOLSSNMPSETTINGS
{
	/**
	 * The private constructor keeps this holder of constants from being instantiated, even from
	 * inside the package.
	 */
	private TOOLSSNMPSETTINGS() {}

	public static final String TABLE = "ToolsSNMPsettings";

	public static final String ID = "ID";
	public static final int ID_IDX = 1;

	public static final String SNMP_PORT = "SNMP_PORT";
	public static final int SNMP_PORT_IDX = 2;

	public static final String SNMP_TIMEOUT = "SNMP_TIMEOUT";
	public static final int SNMP_TIMEOUT_IDX = 3;

	public static final String SNMP_RETRIES = "SNMP_RETRIES";
	public static final int SNMP_RETRIES_IDX = 4;

	public static final String SNMP_MAX_REP = "SNMP_MAX_REP";
	public static final int SNMP_MAX_REP_IDX = 5;

	public static final String SNMP_NONREP = "SNMP_NONREP";
	public static final int SNMP_NONREP_IDX = 6;

	public static final String SNMP_VERSION = "SNMP_VERSION";
	public static final int SNMP_VERSION_IDX = 7;


}
