package com.adventnet.me.opmanager.networkpath.poll;

import com.adventnet.me.opmanager.networkpath.server.NetworkPathDetails;

/**
 * Runs the command that collects the data of a network path and returns its output.
 */
public abstract class CMDExecutor {

	protected NetworkPathDetails pathDetails;

	public CMDExecutor(NetworkPathDetails pathDetails) {
		this.pathDetails = pathDetails;
	}

	/**
	 * Returns the command's output; throws RunCMDSecurityException when the command is refused
	 * rather than failed.
	 */
	public abstract String executeCMD() throws RunCMDException, RunCMDSecurityException;
}
