/*
 * Names the ADDomainComputer table and its six columns at positions 1 to 6. GU_ID through SCANTIME
 * have the same names and positions, 2 to 5, as in ADCOMPUTERS, and DOMAIN_ID at 6 reuses
 * ADDOMAIN's first column name.
 */
package com.adventnet.oputils;

public final class ADDOMAINCOMPUTER{

	private ADDOMAINCOMPUTER(){ }
	public static final String TABLE="ADDomainComputer";
	public static final String ADCOMPUTER_ID="ADCOMPUTER_ID";
	public static final int ADCOMPUTER_ID_IDX=1;
	public static final String GU_ID="GU_ID";
	public static final int GU_ID_IDX=2;
	public static final String COMPUTERNAME="COMPUTERNAME";
	public static final int COMPUTERNAME_IDX=3;
	public static final String OSTYPE="OSTYPE";
	public static final int OSTYPE_IDX=4;
	public static final String SCANTIME="SCANTIME";
	public static final int SCANTIME_IDX=5;
	public static final String DOMAIN_ID="DOMAIN_ID";
	public static final int DOMAIN_ID_IDX=6;
}
