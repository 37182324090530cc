package com.adventnet.me.opmanager.server.services;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.applnfw.discovery.server.ResourceTypeIfc;
import com.adventnet.nms.applnfw.discovery.server.model.DiscoveryInfo;

import java.util.Properties;
import java.util.Vector;

/**  
 * <p>This  class is used to discover Expect Script services.
 * <p> The algorithm for discoverying an Expect Script Service :
 * <ul>
 * <li> Run the expect script test against the port specified in 
 * the discovery info within the given timeout.
 * <li> If discovery port is not provided, then the port from the 
 * "number" property is used.
 *
 */

public class ExpectScriptDiscovery implements ResourceTypeIfc {

	/**
	 * Fields are shared with DiscoveryThread, so one instance must not run two checkResourceType
	 * calls at once.
	 */
	String target = "localhost";
	int portNo = 7;
	String protocol = "tcp";
	int timeout = 1; 
	Vector scripts = new Vector();

	class DiscoveryThread extends Thread {
		boolean result = false;
		public void run() {
			long stime = System.currentTimeMillis();
			try {
				OpManagerLogger.printLog(4, "Target ="+target + " PORT ="+portNo);
				ExpectScriptTester esTester = new ExpectScriptTester();
				// scripts is never filled in this class, so the tester runs with an empty script
				// list and success means only that the connection opened and closed.
				esTester.setParams(portNo, protocol, timeout, scripts);
				int rt = esTester.test(target);
				if ( rt >= 0 ) { 
					result = true;
				}
			}catch(Exception e) {
				e.printStackTrace();
				result = false;
			}
		}	
	}
	
	/**
     * <p>Checks whether the Expect Script service is available on the
     * target host and port given in the discovery info.<br>
     * @param discInfo - a DiscoveryInfo object that contains class name ,
     * timeout and other props of disc
     * <br><br>
     * @param timeout - a int specifying timeout for discovery.
     * <br><br>
     * @return boolean - true if disc is successful and false otherwise.
     */
	public boolean checkResourceType(DiscoveryInfo discInfo, int timeout) {
		boolean discoveredOrNot = false;
		target = discInfo.getTargetAddress();
		this.timeout = timeout;

		//set port from discInfo 
		portNo = discInfo.getPortNo();
		Properties discProps = discInfo.getProperties();

		// Port 0 means none was given; the "number" property must then hold an integer or parseInt
		// throws out of this method.
		if (portNo == 0 ) {
			portNo =  Integer.parseInt(discProps.getProperty("number")); 
		}
	
		OpManagerLogger.printLog(4,"Disc Props For ExpectScript"+discProps +" discInfo.getPortNo() "+discInfo.getPortNo());

		protocol = discProps.getProperty("protocol");
		String serviceName = discProps.getProperty("serviceName");


		/****** Get the result through a disc Thread ******/
		DiscoveryThread thread = new DiscoveryThread();

		// timeout is in seconds; 3 gives a 3000 ms wait.
		long tout = timeout * 1000;

		// Start Discovery Thread
		thread.start();

		long time = System.currentTimeMillis();

		try { 
			// Waits at most timeout seconds plus one nanosecond; an interrupt of this wait is
			// ignored and the result is read as it stands.
			thread.join( (timeout * 1000), 1);
		}catch(Exception e) {
		}

		if( thread.isAlive() || ((System.currentTimeMillis() - time) > (timeout * 1000)) ) {
			try {
				if( thread.isAlive() ) {
					// The discovery thread is only asked to stop; a blocked socket call may keep
					// it running after this method returns.
					thread.interrupt();
				}
			}catch(Exception e) {
				OpManagerLogger.printErr(4,"ExpectScriptDISC Exception in thread closing for "+discInfo.getTargetAddress(), e);
			}
		}
		if( thread.isAlive() ) {
			OpManagerLogger.printLog(4,"ExpectScript DISC QUITTING:"+discInfo.getTargetAddress());
		}
		// result is read without synchronisation, so a thread still running is treated as not
		// discovered unless it already set true.
		if ( thread.result) {
			discoveredOrNot = true;
			// Writes back the port actually tested, which differs from the input when it came from
			// "number".
			discInfo.setPortNo(portNo);
		}
		thread = null;
		return discoveredOrNot;

	}

	public static void main(String [] args) {
		// The tool's results are logged at level 4, which the server's logging settings leave out;
		// this tool's own JVM shows them.
		OpManagerLogger.OpManagerOutLogger.setLevel(4);

		if (args.length <4) {
			OpManagerLogger.printLog(4, "Usage: java class <targetAddress> <portNo> <timeout> <serviceName>");
			return;
		}
		
		ExpectScriptDiscovery expectScriptDisc = new ExpectScriptDiscovery();
		DiscoveryInfo  d = new DiscoveryInfo();
		d.setTargetAddress(args[0]);
		d.setPortNo(Integer.parseInt(args[1]));

		Properties prop = new Properties();
		prop.setProperty("timeout", "1");
		prop.setProperty("serviceName", args[3]);
		prop.setProperty("protocol", "tcp");

		d.setProperties(prop);

		boolean result = expectScriptDisc.checkResourceType(d,Integer.parseInt(args[2]));

		OpManagerLogger.printLog(4,"RESULT ="+ result);

	}

}
