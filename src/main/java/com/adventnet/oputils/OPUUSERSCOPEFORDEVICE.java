/*
 * Names the OpUUserScopeForDevice table and its three columns, Tool_ID, USER_ID and DEVICE_ID, at
 * positions 1 to 3.
 */
package com.adventnet.oputils;

public  final class  OPUUSERSCOPEFORDEVICE
{
	private OPUUSERSCOPEFORDEVICE()
	{
	}
	public static final String TABLE="OpUUserScopeForDevice";

	/**
	 * The value is Tool_ID in mixed case, although the constant is named TOOL_ID.
	 */
	public static final String TOOL_ID="Tool_ID"; //NO I18N
	public static final int TOOL_ID_IDX=1;

	public static final String USER_ID="USER_ID"; //NO I18N
	public static final int USER_ID_IDX=2;

	public static final String DEVICE_ID="DEVICE_ID"; //NO I18N
	public static final int DEVICE_ID_IDX=3;

}
