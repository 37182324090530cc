package com.adventnet.me.opmanager.wmi;

/**
 * Raised when WMI data cannot be fetched from a machine: the fetcher cannot run, the machine does
 * not answer, or WMI reports an error for the query. The error code is the one WMI gave (a hex
 * code, "0" when none was given, null when WMI was not reached); the message may be replaced by
 * the text of the code.
 */
public class WMIDataException extends Exception
{
	private static final long serialVersionUID = 1L;

	private String errorCode = null;
	/**
	 * This is held apart from Throwable's message so setMessage can replace it. getMessage returns
	 * it, and getLocalizedMessage and toString follow getMessage.
	 */
	private String message;

	public WMIDataException(String message)
	{
		super(message);
		this.message = message;
	}

	public String getErrorCode()
	{
		return errorCode;
	}

	public void setErrorCode(String errorCode)
	{
		this.errorCode = errorCode;
	}

	@Override
	public String getMessage()
	{
		return message;
	}

	/** Replaces the message, by the text of the error code. */
	public void setMessage(String message)
	{
		this.message = message;
	}
}
