/*
 * Names the table "VLANInput" with CONFIG_ID at position 1 and VLAN_ID at position 2.
 */
package com.adventnet.oputils;

public final class VLANINPUT
{
	private VLANINPUT() {}

	public static final String TABLE = "VLANInput";

	public static final String CONFIG_ID = "CONFIG_ID";
	public static final int CONFIG_ID_IDX = 1;

	public static final String VLAN_ID = "VLAN_ID";
	public static final int VLAN_ID_IDX = 2;


}
