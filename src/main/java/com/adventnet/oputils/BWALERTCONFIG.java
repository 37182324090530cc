/*
 * Names the BWAlertConfig table and its five columns. It shares NAME and SENDERNAME with
 * ALERTCONFIG at 1 and 2, but here TOADDRESS is at 3, and ALERTOPTIONS and MAILOPTION follow at 4
 * and 5.
 */
package com.adventnet.oputils;

public final class BWALERTCONFIG{

	private BWALERTCONFIG(){ }
	public static final String TABLE="BWAlertConfig";
	public static final String NAME="NAME";
	public static final int NAME_IDX=1;
	public static final String SENDERNAME="SENDERNAME";
	public static final int SENDERNAME_IDX=2;
	public static final String TOADDRESS="TOADDRESS";
	public static final int TOADDRESS_IDX=3;
	public static final String ALERTOPTIONS="ALERTOPTIONS";
	public static final int ALERTOPTIONS_IDX=4;
	public static final String MAILOPTION="MAILOPTION";
	public static final int MAILOPTION_IDX=5;
}
