/*
 * Names the OpUUserScopeForGroup table and its three columns, Tool_ID, USER_ID and GROUP_ID, at
 * positions 1 to 3; it matches the device scope class except for its last column.
 */
package com.adventnet.oputils;

public  final class  OPUUSERSCOPEFORGROUP
{
	private OPUUSERSCOPEFORGROUP()
	{
	}
	public static final String TABLE="OpUUserScopeForGroup";

	public static final String TOOL_ID="Tool_ID"; //NO I18N
	public static final int TOOL_ID_IDX=1;

	public static final String USER_ID="USER_ID"; //NO I18N
	public static final int USER_ID_IDX=2;

	public static final String GROUP_ID="GROUP_ID"; //NO I18N
	public static final int GROUP_ID_IDX=3;

}
