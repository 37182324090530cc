package com.adventnet.me.opmanager.wmi;

/**
 * Raised when WMI data cannot be fetched from a machine: the fetcher cannot run, the machine does
 * not answer, or WMI reports an error for the query. The error code is the one WMI gave (a hex
 * code, "0" when none was given).
 */
public class WMIDataException extends Exception
{
	private static final long serialVersionUID = 1L;

	private String errorCode = null;

	public WMIDataException(String message)
	{
		super(message);
	}

	public void setErrorCode(String errorCode)
	{
		this.errorCode = errorCode;
	}

	/** The message, followed by WMI's error code when there is one. */
	@Override
	public String toString()
	{
		String text = super.toString();
		if (errorCode != null && !errorCode.equals("0"))
		{
			text = text + " (error code " + errorCode + ")";
		}
		return text;
	}
}
