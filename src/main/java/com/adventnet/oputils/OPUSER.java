package com.adventnet.oputils;

/**
  * OpUser table contains all the properties of an OpUser
  */
public final class OPUSER
{

	/**
	 * The private constructor stops instances; the class only holds constants.
	 */
	private OPUSER()
	{
	}
	/**
		The TABLE is OpUser
		*/
	public static final String TABLE = "OpUser";
	/**
		This field defines name of the user
		*/
	public static final String NAME = "NAME";

	/**
		NAME_IDX is 1
		*/
	public static final int NAME_IDX = 1;
	/**
		This field defines password for the user
		*/
	public static final String PASSWORD = "PASSWORD";

	/**
		PASSWORD_IDX is 2
		*/
	public static final int PASSWORD_IDX = 2;
	/**
		This field defines when the user was created
		*/
	public static final String CREATED_TIME = "CREATED_TIME";

	/**
		CREATED_TIME_IDX is 3
		*/
	public static final int CREATED_TIME_IDX = 3;
	/**
		This column defines the mail id of the user
		*/
	public static final String EMAIL = "EMAIL";

	/**
		EMAIL_IDX is 4
		*/
	public static final int EMAIL_IDX = 4;
	/**
		This column defines phone number of the user
		*/
	public static final String PHON_NUMBER = "PHON_NUMBER";

	/**
		PHON_NUMBER_IDX is 5
		*/
	public static final int PHON_NUMBER_IDX = 5;
	/**
		This column defines the description of the user
		*/
	public static final String DESCRIPTION = "DESCRIPTION";

	/**
		DESCRIPTION_IDX is 6
		*/
	public static final int DESCRIPTION_IDX = 6;
	/**
		This column defines the role of the user
		*/
	public static final String ROLE = "ROLE";

	/**
		ROLE_IDX is 7
		*/
	public static final int ROLE_IDX = 7;
}
