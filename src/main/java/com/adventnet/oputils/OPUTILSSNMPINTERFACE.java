/*
 * Names the OpUtilsSNMPInterface table and its nine columns as string constants, each paired with
 * a 1-based _IDX from RESOURCEID at 1 to DUPLEX at 9.
 */
package com.adventnet.oputils;

public  final class  OPUTILSSNMPINTERFACE
{
	private OPUTILSSNMPINTERFACE()
	{
	}
	public static final String TABLE="OpUtilsSNMPInterface";

	/**
	 * RESOURCEID is also the only column of the OpUtilsResources table; IFDESCR, BAUDRATE, IFTYPE,
	 * IFMTU and DUPLEX reuse the same strings found in PortHistory, though at different positions.
	 */
	public static final String RESOURCEID="RESOURCEID"; //NO I18N
	public static final int RESOURCEID_IDX=1;

	public static final String IFINDEX="IFINDEX"; //NO I18N
	public static final int IFINDEX_IDX=2;

	public static final String PHYSADDR="PHYSADDR"; //NO I18N
	public static final int PHYSADDR_IDX=3;

	public static final String IFSPEED="IFSPEED"; //NO I18N
	public static final int IFSPEED_IDX=4;

	public static final String IFDESCR="IFDESCR"; //NO I18N
	public static final int IFDESCR_IDX=5;

	public static final String BAUDRATE="BAUDRATE"; //NO I18N
	public static final int BAUDRATE_IDX=6;

	public static final String IFTYPE="IFTYPE"; //NO I18N
	public static final int IFTYPE_IDX=7;

	public static final String IFMTU="IFMTU"; //NO I18N
	public static final int IFMTU_IDX=8;

	public static final String DUPLEX="DUPLEX"; //NO I18N
	public static final int DUPLEX_IDX=9;

}
