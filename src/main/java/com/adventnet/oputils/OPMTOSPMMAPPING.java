/*
 * Names the OPMToSPMMapping table and its two columns, MOID at position 1 and CONFIGID at position
 * 2.
 */
package com.adventnet.oputils;

public  final class  OPMTOSPMMAPPING
{
	private OPMTOSPMMAPPING()
	{
	}
	public static final String TABLE="OPMToSPMMapping";

	public static final String MOID="MOID"; //NO I18N
	public static final int MOID_IDX=1;

	public static final String CONFIGID="CONFIGID"; //NO I18N
	public static final int CONFIGID_IDX=2;

}
