package com.adventnet.me.opmanager.server.hostresource;

import java.util.Vector;

/**
 * The output of one command run on a host: its lines when it ran, else the reason it did not.
 */
public class ProcessOutput
{
	private boolean collectedStatus = false;
	private String errorMessage = null;
	private Vector outputData = new Vector();

	/** A command that ran; its output lines in order. */
	public ProcessOutput(Vector outputData)
	{
		this.collectedStatus = true;
		// A null output is kept as an empty Vector, so getOutputData and toString never meet a
		// null for a command that ran.
		this.outputData = outputData != null ? outputData : new Vector();
	}

	/** A command that could not be run, with the reason. */
	public ProcessOutput(String errorMessage)
	{
		this.collectedStatus = false;
		// The output stays the empty Vector of the field, so getOutputData of a failed command is
		// empty, not null.
		this.errorMessage = errorMessage;
	}

	public boolean getCollectedStatus()
	{
		return collectedStatus;
	}

	/** Null when the command ran. */
	public String getErrorMessage()
	{
		return errorMessage;
	}

	public Vector getOutputData()
	{
		return outputData;
	}

	public String toString()
	{
		return collectedStatus ? "collected " + outputData.size() + " lines" : "failed: " + errorMessage;
	}
}
