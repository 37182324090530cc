package com.adventnet.servicedesk;

public class ServiceDeskException extends Exception
{

	/**
	 * Stays -1 unless setErrorCode is called; none of the constructors assign it, so -1 reads as
	 * "no code set".
	 */
	int errorCode = -1;

	/**
	 * Default constructor.
	 */
	public ServiceDeskException()
	{
	}

	/**
	 * Constructs an exception object with the specified message string.
	 * 
	 * @param msg The exception specific message string.
	 */
	public ServiceDeskException(String msg)
	{
		super(msg);
	}

	/**
	 * Constructs an exception object with the specified message string and
	 * exception cause.
	 * 
	 * @param msg The exception specific message string.
	 * @param cause The exception cause.
	 */
	public ServiceDeskException(String msg, Throwable cause)
	{
		super(msg, cause);
	}

	/**
	 * Constructs an exception object with the specified exception cause.
	 * 
	 * @param cause The exception cause.
	 */
	public ServiceDeskException(Throwable cause)
	{
		super(cause);
	}
	
	/**
	 * Any int is accepted and later calls overwrite earlier ones.
	 */
	public void setErrorCode(int error){
		errorCode=error;
	}
	
	public int getErrorCode(){
		return errorCode;
	}

}
