/*
 * Runs one expect-script check as a TestData poll and turns its outcome into a TestResult. test
 * takes the target and timeout from the base class and the port, protocol and service name from
 * user properties. It fetches that service's scripts from ExpectScriptInfoParser and hands
 * everything to ExpectScriptTester. A non-negative return is success at clear severity; -1 is
 * failure at warning severity.
 */
package com.adventnet.me.opmanager.server.services;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.applnfw.statuspoll.server.TestData;
import com.adventnet.nms.applnfw.statuspoll.server.TestResult;
import com.adventnet.nms.poll.PollingInfo;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.severity.SeverityIterator;

import java.util.Properties;
import java.util.Vector;

/**
* <p>This class is used to do Expect Script monitoring of devices
* @see ExpectScriptTester
*/

public class ExpectScriptTest extends TestData {

	/**
	 * These are static but set by every constructor call, so each new instance rewrites them for
	 * all instances.
	 */
	private static int clearSeverity;
	private static int warningSeverity;

	public ExpectScriptTest() {
		SeverityIterator iter=SeverityInfo.getInstance().getIterator();
		iter.moveToClear();
		clearSeverity=iter.getCurrent();
		// Warning is the severity one step before clear in the iterator's order.
		warningSeverity=iter.getPrevious(1);
	}

	/**
	 * Passes no PollingInfo, so the tester skips its timing bookkeeping.
	 */
	public TestResult test() {
		return test(null);
	}


	public TestResult test(PollingInfo pInfo) {

		TestResult result=new TestResult();
	
		try {
			ExpectScriptTester esTester = new ExpectScriptTester();
			String target = getTargetAddress();
			int timeout = getTimeout();
			// A missing or non-numeric portNo throws here; the catch logs it and returns the
			// result without the success flag, severity or message this method would set.
			int portNo = Integer.parseInt(getUserProperty("portNo"));
			String protocol=getUserProperty("protocol");
				String serviceName = getUserProperty("serviceName");

				OpManagerLogger.printLog(4,"target "+target+"portNo  " +portNo+"protocol "+protocol+"timeout "+timeout+"serviceName "+serviceName);

			Vector scripts = ExpectScriptInfoParser.getInstance().getExpectScriptForService(serviceName);

			esTester.setParams(portNo, protocol, timeout, scripts);


			int rt = esTester.test(target, pInfo);
			// rt is the elapsed milliseconds on success and -1 on any failure, and it is stored
			// either way.
			result.setResponseTime(rt);
			if ( rt >= 0 ) { 
				result.setTestSucceded(true);
				result.setTestSeverity(clearSeverity);
				result.setMessageToMgr("Success");
			}
			else {
				result.setTestSucceded(false);
				result.setTestSeverity(warningSeverity);
				result.setMessageToMgr("Failed");
			}
		}catch(Exception e) {
			OpManagerLogger.printErr(2, "Exception while testing expect script", e);
		}
		return result;
	}

	public void setProperties(Properties prop) {
		super.setProperties(prop);
	}

	public static void main(String[] args) {
		// The tool's results are logged at level 4, which the server's logging settings leave out;
		// this tool's own JVM shows them.
		OpManagerLogger.OpManagerOutLogger.setLevel(4);
		if (args.length <4) {
			OpManagerLogger.printLog(4, "Usage: java class <targetAddress> <portNo> <timeout> <serviceName>");
			return;
		}
		ExpectScriptTest expectScriptTest = new ExpectScriptTest();
		expectScriptTest.setTargetAddress(args[0]);
		Properties prop = new Properties();
		prop.setProperty("portNo", args[1]);
		prop.setProperty("timeout", args[2]);
		prop.setProperty("serviceName", args[3]);
		prop.setProperty("protocol", "tcp");
		expectScriptTest.setProperties(prop);
		TestResult result = expectScriptTest.test();     	
		OpManagerLogger.printLog(4,"RESULT "+result.getTestSucceded());	    	
		OpManagerLogger.printLog(4,"Response Time "+result.getResponseTime());  

    }

}
