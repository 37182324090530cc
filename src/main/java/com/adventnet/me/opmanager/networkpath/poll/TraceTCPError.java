package com.adventnet.me.opmanager.networkpath.poll;

/**
 * The tracetcp command reported an error instead of a trace.
 */
public class TraceTCPError extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The message is the tracetcp output line that reported the error.
	 */
	public TraceTCPError(String message) {
		super(message);
	}
}
