package com.adventnet.me.opmanager.networkpath.poll;

/**
 * The command of a network path poll could not be run or gave no complete output.
 */
public class RunCMDException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Only a message is carried; no cause exception is kept.
	 */
	public RunCMDException(String message) {
		super(message);
	}
}
