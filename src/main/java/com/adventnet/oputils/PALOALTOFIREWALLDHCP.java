/*
 * Names the PaloAltoFirewallDHCP table and its ten columns as string constants, each paired with
 * an _IDX giving its 1-based position, from PaloAltoFirewallDHCP_ID at 1 to REMARKS at 10.
 */
package com.adventnet.oputils;

public  final class  PALOALTOFIREWALLDHCP
{
	private PALOALTOFIREWALLDHCP()
	{
	}
	public static final String TABLE="PaloAltoFirewallDHCP";

	/**
	 * Only this column's value is mixed case; the constant name is the upper-case form of it.
	 */
	public static final String PALOALTOFIREWALLDHCP_ID="PaloAltoFirewallDHCP_ID"; //NO I18N
	public static final int PALOALTOFIREWALLDHCP_ID_IDX=1;

	public static final String IPADDRESS="IPADDRESS"; //NO I18N
	public static final int IPADDRESS_IDX=2;

	/**
	 * ADDRINLONG follows IPADDRESS at position 3; PingScanResult names a similar column
	 * IPADDRINLONG, so the two spellings differ.
	 */
	public static final String ADDRINLONG="ADDRINLONG"; //NO I18N
	public static final int ADDRINLONG_IDX=3;

	public static final String USERNAME="USERNAME"; //NO I18N
	public static final int USERNAME_IDX=4;

	public static final String PASSWORD="PASSWORD"; //NO I18N
	public static final int PASSWORD_IDX=5;

	public static final String APIKEY="APIKEY"; //NO I18N
	public static final int APIKEY_IDX=6;

	public static final String TIMEOUT="TIMEOUT"; //NO I18N
	public static final int TIMEOUT_IDX=7;

	public static final String RETRIES="RETRIES"; //NO I18N
	public static final int RETRIES_IDX=8;

	public static final String LAST_UPDATED_TIME="LAST_UPDATED_TIME"; //NO I18N
	public static final int LAST_UPDATED_TIME_IDX=9;

	public static final String REMARKS="REMARKS"; //NO I18N
	public static final int REMARKS_IDX=10;

}
