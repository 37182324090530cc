package com.me.opmanager.extranet.remote.communication.fw.probe;

/** The probe's session with its central server. */
public class SPPRegionalSession {

	/**
	 * Set when the upgrade of this probe to the central's build failed: changes are then refused
	 * until the probe is upgraded.
	 */
	public static volatile boolean isUpgradeFailed = false;
}
