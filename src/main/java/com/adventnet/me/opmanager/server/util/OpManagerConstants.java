/*
 * Holds integer codes for device, rack and floor categories, binary byte-size multipliers and one
 * device type label.
 */
package com.adventnet.me.opmanager.server.util;

public class OpManagerConstants {

	public final static int WINDOWS_DEVICES = 1;
	public final static int UNIX_DEVICES = 2;
	public final static int NETWORKING_DEVICES = 3;
	public final static int ALL_DEVICES = 4;
	public final static int NON_NETWORKING_DEVICES = 5;
	public final static int LAYER2_DEVICES = 6;
	public static final int ALL_RACKS = 7;
	public static final int ALL_FLOORS = 8;
	public static final int VIRTUAL_DEVICES = 11;
	public static final int VMWARE_AGENTS = 12;
	public static final int SNMP_PROTOCOL = 13;
	public static final int HYPERV_VM = 14;
	
	public static final long KILOBYTES = 1024L ;

	public static final long MEGABYTES = 1024L * KILOBYTES ;

	/**
	 * The L suffix keeps the products in long, so GIGABYTES is 1024 × 1024 × 1024 = 1,073,741,824,
	 * and multiples of it stay in long arithmetic.
	 */
	public static final long GIGABYTES = 1024L * MEGABYTES;
	
	public static final String OPM_VIRTUALTYPE = "OPM-DEVICE";
}
