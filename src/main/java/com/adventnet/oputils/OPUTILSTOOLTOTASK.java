/*
 * Names the OpUtilsToolToTask table and its five columns, each with a 1-based _IDX position in
 * declaration order.
 */
package com.adventnet.oputils;

public  final class  OPUTILSTOOLTOTASK
{
	private OPUTILSTOOLTOTASK()
	{
	}
	public static final String TABLE="OpUtilsToolToTask";

	/**
	 * TOOL_ID here is upper case, while the OpUUserScope tables give a constant of the same name
	 * the value Tool_ID.
	 */
	public static final String TOOL_ID="TOOL_ID"; //NO I18N
	public static final int TOOL_ID_IDX=1;

	public static final String TOOLNAME="TOOLNAME"; //NO I18N
	public static final int TOOLNAME_IDX=2;

	public static final String WFTOOL_ID="WFTOOL_ID"; //NO I18N
	public static final int WFTOOL_ID_IDX=3;

	public static final String TASK_ID="TASK_ID"; //NO I18N
	public static final int TASK_ID_IDX=4;

	public static final String TYPE="TYPE"; //NO I18N
	public static final int TYPE_IDX=5;

}
