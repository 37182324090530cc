/*
 * Names the Owner table and its six columns, each string constant paired with an _IDX from OWNERID
 * at 1 to PHON_NUMBER at 6.
 */
package com.adventnet.oputils;

public  final class  OWNER
{
	private OWNER()
	{
	}
	public static final String TABLE="Owner";

	public static final String OWNERID="OWNERID"; //NO I18N
	public static final int OWNERID_IDX=1;

	public static final String NAME="NAME"; //NO I18N
	public static final int NAME_IDX=2;

	public static final String LOCATION="LOCATION"; //NO I18N
	public static final int LOCATION_IDX=3;

	public static final String DESIGNATION="DESIGNATION"; //NO I18N
	public static final int DESIGNATION_IDX=4;

	/**
	 * EMAIL and PHON_NUMBER also name columns of the OpUser table, where they sit at positions 4
	 * and 5 rather than 5 and 6.
	 */
	public static final String EMAIL="EMAIL"; //NO I18N
	public static final int EMAIL_IDX=5;

	public static final String PHON_NUMBER="PHON_NUMBER"; //NO I18N
	public static final int PHON_NUMBER_IDX=6;

}
