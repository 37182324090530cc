package com.adventnet.me.opmanager.server.commlayer;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.Properties;

/**
 * Routes a client request to its handler by the hundreds of its ID: 1xx (managed objects) and 2xx
 * (names, devices, business views) to RequestHandler2, 3xx (alarms) to RequestHandler3 and 4xx
 * (settings) to RequestHandler4.
 */
public class RequestDispatcher implements OpManagerRequestIDs
{
	private static RequestDispatcher dispatcher = null;

	private RequestHandler2 handler2 = null;
	private RequestHandler3 handler3 = null;
	private RequestHandler4 handler4 = null;

	private RequestDispatcher()
	{
		handler2 = new RequestHandler2();
		handler3 = new RequestHandler3();
	}

	public static synchronized RequestDispatcher getInstance()
	{
		// Synchronized, so concurrent first calls make only one dispatcher.
		if(dispatcher == null) {
			dispatcher = new RequestDispatcher();
		}
		return dispatcher;
	}

	public RequestHandler2 getRequestHandler2()
	{
		return handler2;
	}

	/**
	 * The settings handler waits for the topology module when it is made, so it is made on the
	 * first settings request rather than with the dispatcher.
	 */
	private synchronized RequestHandler4 getRequestHandler4()
	{
		// Synchronized on the dispatcher, so concurrent first settings requests make only one
		// handler.
		if(handler4 == null) {
			handler4 = new RequestHandler4();
		}
		return handler4;
	}

	/**
	 * Answers the request with the handler of its range. The session ID names the client that
	 * asked (0 for the server's own calls) and is only logged. A request that fails in its handler
	 * gets an empty answer; an ID outside the known ranges gets null.
	 */
	public Properties getResultForRequest(Properties reqProps, int requestID, int sessionID)
	{
		OpManagerLogger.printLog(4, "RequestDispatcher : request " + requestID + " from session " + sessionID);
		if(reqProps == null) {
			// An absent request becomes empty properties, so handlers can read it without checking
			// for null.
			reqProps = new Properties();
		}
		try {
			// Both 1xx and 2xx go to handler2. Each range includes its lower bound and excludes
			// its upper one, so 300 is an alarm request.
			if(requestID >= 100 && requestID < 300) {
				return handler2.getResultForRequest(reqProps, requestID);
			}
			else if(requestID >= 300 && requestID < 400) {
				return handler3.getResultForRequest(reqProps, requestID);
			}
			else if(requestID >= 400 && requestID < 500) {
				return getRequestHandler4().getResultForRequest(reqProps, requestID);
			}
		}
		catch(Exception e) {
			OpManagerLogger.printErr(2, "RequestDispatcher : request " + requestID + " failed", e);
			// Empty rather than null, so a failed request can be told apart from an unknown ID; a
			// handler's own null answer still comes back as null.
			return new Properties();
		}
		OpManagerLogger.printLog(2, "RequestDispatcher : unknown request " + requestID);
		return null;
	}
}
