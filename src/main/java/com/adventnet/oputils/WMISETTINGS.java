/*
 * Holds the table name "WMISettings" and its five column names, each paired with a 1-based _IDX
 * constant in declaration order.
 */
package com.adventnet.oputils;

public final class WMISETTINGS
{
	/**
	 * The private constructor stops instantiation, since the class exists only to hold static
	 * constants.
	 */
	private WMISETTINGS() {}

	public static final String TABLE = "WMISettings";

	public static final String ID = "ID";
	public static final int ID_IDX = 1;

	public static final String LOGIN_NAME = "LOGIN_NAME";
	public static final int LOGIN_NAME_IDX = 2;

	public static final String PASSWORD = "PASSWORD";
	public static final int PASSWORD_IDX = 3;

	public static final String DOMAIN_NAME = "DOMAIN_NAME";
	public static final int DOMAIN_NAME_IDX = 4;

	public static final String DOMAIN_CONTROLLER_NAME = "DOMAIN_CONTROLLER_NAME";
	public static final int DOMAIN_CONTROLLER_NAME_IDX = 5;


}
