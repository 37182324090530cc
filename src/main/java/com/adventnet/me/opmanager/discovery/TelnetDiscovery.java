/*
 * Checks whether a host answers as a telnet service: checkResourceType finds the port, runs a
 * DiscoveryThread that connects and waits for a space in the server's output, and waits on it for
 * at most the timeout. The target and port live in instance fields that the thread reads, so each
 * call overwrites them for any thread still running. On success the port used is written back to
 * the DiscoveryInfo.
 */
package com.adventnet.me.opmanager.discovery;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.applnfw.discovery.server.ResourceTypeIfc;
import com.adventnet.nms.applnfw.discovery.server.model.DiscoveryInfo;
import com.adventnet.telnet.TelnetSession;

import java.util.Properties;

public class TelnetDiscovery implements ResourceTypeIfc{
	String target = "";
	int portNo = -1;
	int tout = -1;
	
	 class DiscoveryThread extends Thread {
		 	/**
		 	 * Stays false unless the wait for a space completes without an exception.
		 	 */
		 	boolean result = false;
		 	int timeout = -1;
	        public DiscoveryThread(int tOut, String hName) {
	        	super("Telnet-Discovery--"+hName);
	        	timeout = tOut;
	        }

	        public void run() {
	        	System.currentTimeMillis();
	        	TelnetSession sess = null;
	        	try {
	        		sess = new TelnetSession();

	        		sess.connect(target,portNo);
	        		// The socket timeout is set only after connecting, so it bounds the wait that
	        		// follows, not the connect.
	        		if (timeout != -1) {
	        			sess.setSocketTimeout(timeout * 1000);
	        		}
	        		sess.waitfor(" ");
	        	        result = true;
			        sess.disconnect();
	        	} catch (Exception e) {
	        	        result = false;
	        	        if (sess != null) {
	        	        	try {
	        	        		sess.disconnect();
	        	        	} catch (Exception ex) {
	        	        	}
	        	        }
	        	}
	        }
	        
	    }
	

	public boolean checkResourceType(DiscoveryInfo discInfo, int timeout) {
		boolean discoveredOrNot = false;
		target = discInfo.getTargetAddress();
		portNo = discInfo.getPortNo();
		Properties discProps = discInfo.getProperties();
		
		
		if (portNo == 0) {
			// A port of 0 means none was given, so it comes from the "number" property; a missing
			// or non-numeric value makes parseInt throw.
			portNo = Integer.parseInt(discProps.getProperty("number"));
		}
	    OpManagerLogger.printLog(4,"Disc Props For TELNET"+discProps);
		DiscoveryThread thread = new DiscoveryThread(timeout,discInfo.getTargetAddress());
		tout = timeout*1000;	    	
		thread.start();
		long time = System.currentTimeMillis();
		try {
			// For a timeout of 5 this waits about 5000 ms before checking whether the thread is
			// still running.
			thread.join((timeout*1000),1);
		} catch (Exception e) {
		}
		if (thread.isAlive() || (System.currentTimeMillis() - time > timeout * 1000)){
		    try {
			    if (thread.isAlive()) {
			    	thread.interrupt();
			    }	    	
		    } catch(Exception e) {
			System.err.println("Telnet Disc Exception in thread closing for "+discInfo.getTargetAddress()+":"+e);
		    }
		}
		// If the closing of the thread fails for some reason, print it
		// for debugging purposes
        
		if (thread.isAlive()) {
		    System.err.println("TELNET DISC QUITTING:"+discInfo.getTargetAddress());
		}
	    // The thread may still be running if interrupt did not stop it, so result can be read
	    // before it is set and report false.
	    if ( thread.result == true ) {
		    discoveredOrNot = true;
		    discInfo.setPortNo(portNo);
            }
	    thread = null;
	    return discoveredOrNot;
	}
    
	public static void main(String[] args) {
		// The tool's results are logged at level 4, which the server's logging settings leave out;
		// this tool's own JVM shows them.
		OpManagerLogger.OpManagerOutLogger.setLevel(4);
		if(args.length < 3) { 
			OpManagerLogger.printLog(4,"Usage: java class <targetAddress> <portNo> <timeout>");
			return;
		}
		TelnetDiscovery telnetDisc = new TelnetDiscovery();
		DiscoveryInfo d = new DiscoveryInfo();
		d.setTargetAddress(args[0]);
		d.setPortNo(Integer.parseInt(args[1]));
		// Non-numeric port or timeout arguments make parseInt throw.
		boolean result = telnetDisc.checkResourceType(d,Integer.parseInt(args[2]));
		OpManagerLogger.printLog(4,"RESULT ="+result);
	}
}
