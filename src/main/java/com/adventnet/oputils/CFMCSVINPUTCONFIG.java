/*
 * Names the CFMCSVInputConfig table and its eight columns, numbered 1 to 8 in declaration order.
 * ID comes first, then DEVICENAME, TFTPSERVERIP and ADDEDTIME.
 */
package com.adventnet.oputils;

public final class CFMCSVINPUTCONFIG{

	private CFMCSVINPUTCONFIG(){ }
	public static final String TABLE="CFMCSVInputConfig";
	public static final String ID="ID";
	public static final int ID_IDX=1;
	public static final String DEVICENAME="DEVICENAME";
	public static final int DEVICENAME_IDX=2;
	public static final String TFTPSERVERIP="TFTPSERVERIP";
	public static final int TFTPSERVERIP_IDX=3;
	public static final String ADDEDTIME="ADDEDTIME";
	public static final int ADDEDTIME_IDX=4;
	public static final String REMARKS="REMARKS";
	public static final int REMARKS_IDX=5;
	public static final String STATUSFLAG="STATUSFLAG";
	public static final int STATUSFLAG_IDX=6;
	/**
	 * SNMP_VERSION and CREDENTIALLIST come last, at 7 and 8, after STATUSFLAG, so new columns
	 * added here should go after 8 to leave other indexes unchanged.
	 */
	public static final String SNMP_VERSION="SNMP_VERSION";
	public static final int SNMP_VERSION_IDX=7;
	public static final String CREDENTIALLIST="CREDENTIALLIST";
	public static final int CREDENTIALLIST_IDX=8;
}
