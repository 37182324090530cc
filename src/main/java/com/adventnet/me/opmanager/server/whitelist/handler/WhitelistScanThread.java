/*
 * Runs one on-demand file integrity scan in its own thread: it primes the scan utility's state,
 * scans with the flag set to true (the scheduled task passes false), clears that state and logs
 * the elapsed milliseconds.
 */
package com.adventnet.me.opmanager.server.whitelist.handler;

import com.adventnet.me.opmanager.server.whitelist.util.WhitelistScanUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

public class WhitelistScanThread extends Thread {
	
	private static WhitelistScanThread instance=null;
	
	/**
	 * Lazily creates one shared thread object; instantScan in WhitelistHandler builds a new thread
	 * instead of using this one.
	 */
	public static synchronized WhitelistScanThread getInstance() {
		if(instance==null) {
			instance = new WhitelistScanThread();
		}
		return instance;
	}

	/**
	 * Any exception is only printed, and a failed scan skips clearVariables and the timing log.
	 */
	@Override
	public void run() {
		try {
			final long startTime = System.currentTimeMillis();
			WhitelistScanUtil.getInstance().updateVariables();
			WhitelistScanUtil.getInstance().scanForBlackListFiles(true);
			WhitelistScanUtil.getInstance().clearVariables();
			OpManagerLogger.printLog(0, " File Integrity Manual Scan Time : " + (System.currentTimeMillis() - startTime));
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}
	
}
