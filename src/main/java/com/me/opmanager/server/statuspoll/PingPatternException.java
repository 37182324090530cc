package com.me.opmanager.server.statuspoll;

/**
 * PingPatternException is the generic Exception class for the Ping
 */
public class PingPatternException extends Exception
{
    /**
     * Creates the exception with no message.
     */
    public PingPatternException()
    {
    }

    /**
     * Creates the exception with the message
     * 
     * @param msg The Exception Message String
     */
    public PingPatternException(String msg)
    {
        super(msg);
    }

    /**
     * Creates the exception with the message and the cause
     * 
     * @param msg The Exception Message String
     * @param th The Cause Throwable
     */
    public PingPatternException(String msg, Throwable th)
    {
        super(msg, th);
    }
}
