/*
 * Names the OpUtils_API_KEY table and its four columns, NAME, APIKEY, LAST_GENERATED_DATE and
 * EXPIRY_DATE, each paired with its 1-based position 1 to 4.
 */
package com.adventnet.oputils;

public  final class  OPUTILS_API_KEY
{
	private OPUTILS_API_KEY()
	{
	}
	public static final String TABLE="OpUtils_API_KEY";

	public static final String NAME="NAME"; //NO I18N
	public static final int NAME_IDX=1;

	public static final String APIKEY="APIKEY"; //NO I18N
	public static final int APIKEY_IDX=2;

	public static final String LAST_GENERATED_DATE="LAST_GENERATED_DATE"; //NO I18N
	public static final int LAST_GENERATED_DATE_IDX=3;

	public static final String EXPIRY_DATE="EXPIRY_DATE"; //NO I18N
	public static final int EXPIRY_DATE_IDX=4;

}
