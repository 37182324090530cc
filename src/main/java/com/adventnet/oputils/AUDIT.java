/*
 * Names the Audit table and its nine columns, each paired with a position from 1 to 9 in
 * declaration order. TOOL_ID here sits at 3, not at the 1 it holds in ALLTABTOOL.
 */
package com.adventnet.oputils;

public final class AUDIT{

	private AUDIT(){ }
	public static final String TABLE="Audit";
	public static final String AUDIT_ID="AUDIT_ID";
	public static final int AUDIT_ID_IDX=1;
	public static final String USERNAME="USERNAME";
	public static final int USERNAME_IDX=2;
	public static final String TOOL_ID="TOOL_ID";
	public static final int TOOL_ID_IDX=3;
	public static final String ACTION="ACTION";
	public static final int ACTION_IDX=4;
	public static final String SOURCE_OBJECT="SOURCE_OBJECT";
	public static final int SOURCE_OBJECT_IDX=5;
	public static final String TIME="TIME";
	public static final int TIME_IDX=6;
	public static final String DESCRIPTION="DESCRIPTION";
	public static final int DESCRIPTION_IDX=7;
	/**
	 * DESCRIPTION_I18NKEY and DESCRIPTION_I18NARGS follow DESCRIPTION at 8 and 9, so the three
	 * description columns stay next to each other.
	 */
	public static final String DESCRIPTION_I18NKEY="DESCRIPTION_I18NKEY";
	public static final int DESCRIPTION_I18NKEY_IDX=8;
	public static final String DESCRIPTION_I18NARGS="DESCRIPTION_I18NARGS";
	public static final int DESCRIPTION_I18NARGS_IDX=9;
}
