/*
 * Names the OpUUserScopeSettings table and its three columns, Tool_ID, USER_ID and OPTIONS,
 * sharing the first two names and positions with the scope-for-device and scope-for-group classes.
 */
package com.adventnet.oputils;

public  final class  OPUUSERSCOPESETTINGS
{
	private OPUUSERSCOPESETTINGS()
	{
	}
	public static final String TABLE="OpUUserScopeSettings";

	public static final String TOOL_ID="Tool_ID"; //NO I18N
	public static final int TOOL_ID_IDX=1;

	public static final String USER_ID="USER_ID"; //NO I18N
	public static final int USER_ID_IDX=2;

	public static final String OPTIONS="OPTIONS"; //NO I18N
	public static final int OPTIONS_IDX=3;

}
