/*
 * Names the ADDomain table and its twelve columns, each with a position from 1 to 12 in
 * declaration order. The private constructor leaves the class as a holder of constants only. Being
 * constant expressions, these values are copied into the code that reads them, so renumbering a
 * column means rebuilding that code as well.
 */
package com.adventnet.oputils;

public final class ADDOMAIN{

	private ADDOMAIN(){ }
	public static final String TABLE="ADDomain";
	public static final String DOMAIN_ID="DOMAIN_ID";
	public static final int DOMAIN_ID_IDX=1;
	public static final String USER_NAME="USER_NAME";
	public static final int USER_NAME_IDX=2;
	public static final String PASSWORD="PASSWORD";
	public static final int PASSWORD_IDX=3;
	public static final String DOMAIN_NAME="DOMAIN_NAME";
	public static final int DOMAIN_NAME_IDX=4;
	public static final String DOMAIN_CONTROLLER_NAME="DOMAIN_CONTROLLER_NAME";
	public static final int DOMAIN_CONTROLLER_NAME_IDX=5;
	public static final String DELETE_STATUS="DELETE_STATUS";
	public static final int DELETE_STATUS_IDX=6;
	public static final String LAST_SUCCESS_SCAN_TIME="LAST_SUCCESS_SCAN_TIME";
	public static final int LAST_SUCCESS_SCAN_TIME_IDX=7;
	public static final String LAST_SCAN_STATUS="LAST_SCAN_STATUS";
	public static final int LAST_SCAN_STATUS_IDX=8;
	public static final String REMARKS="REMARKS";
	public static final int REMARKS_IDX=9;
	/**
	 * REMARKS_I18NKEY and REMARKS_I18NARGS sit right after REMARKS, at 10 and 11. This is the same
	 * name, then KEY, then ARGS run that AUDIT uses for DESCRIPTION at 7 to 9.
	 */
	public static final String REMARKS_I18NKEY="REMARKS_I18NKEY";
	public static final int REMARKS_I18NKEY_IDX=10;
	public static final String REMARKS_I18NARGS="REMARKS_I18NARGS";
	public static final int REMARKS_I18NARGS_IDX=11;
	public static final String USER_ADMIN_STATUS="USER_ADMIN_STATUS";
	public static final int USER_ADMIN_STATUS_IDX=12;
}
