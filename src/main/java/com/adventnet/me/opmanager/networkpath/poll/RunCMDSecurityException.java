package com.adventnet.me.opmanager.networkpath.poll;

/**
 * The command of a network path poll was refused: its file changed or its destination is not a valid host name or IP address.
 */
public class RunCMDSecurityException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Only a message is carried; no cause exception is kept.
	 */
	public RunCMDSecurityException(String message) {
		super(message);
	}
}
