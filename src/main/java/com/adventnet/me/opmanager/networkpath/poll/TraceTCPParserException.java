package com.adventnet.me.opmanager.networkpath.poll;

/**
 * The output of the tracetcp command is not in the form the parser reads.
 */
public class TraceTCPParserException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The message quotes the line, or states what was missing.
	 */
	public TraceTCPParserException(String message) {
		super(message);
	}
}
