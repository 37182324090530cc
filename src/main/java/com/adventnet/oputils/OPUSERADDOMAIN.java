/*
 * Names the OpUserADDomain table and its two columns, NAME at position 1 and DOMAIN_ID at position
 * 2.
 */
package com.adventnet.oputils;

public  final class  OPUSERADDOMAIN
{
	private OPUSERADDOMAIN()
	{
	}
	public static final String TABLE="OpUserADDomain";

	public static final String NAME="NAME"; //NO I18N
	public static final int NAME_IDX=1;

	public static final String DOMAIN_ID="DOMAIN_ID"; //NO I18N
	public static final int DOMAIN_ID_IDX=2;

}
