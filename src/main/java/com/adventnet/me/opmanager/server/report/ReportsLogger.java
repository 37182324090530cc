/*
 * Prefixes each message with the bracketed name given at construction; warnings and exceptions go
 * to the error log at level 1, info goes to the output log at level 1, and fine, finer and finest
 * all go to the output log at level 4.
 */
package com.adventnet.me.opmanager.server.report;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

public class ReportsLogger {
	
	private String logName = null;
	
	public ReportsLogger(String name) { 
		logName = name;
	}
	
	public void warning(String msg) {
		OpManagerLogger.REPORTSERR.log("[" + logName + "]" + msg, 1);
	}
	
	public void info(String msg) {
		OpManagerLogger.REPORTSOUT.log("[" + logName + "]" + msg, 1);
	}
	
	public void fine(String msg) {
		OpManagerLogger.REPORTSOUT.log("[" + logName + "]" + msg, 4);
	}
	
	public void finest(String msg) {
		OpManagerLogger.REPORTSOUT.log("[" + logName + "]" + msg, 4);
	}
	
	public void finer(String msg) {
		OpManagerLogger.REPORTSOUT.log("[" + logName + "]" + msg, 4);
	}
	
	public void throwing(Throwable e) {
		OpManagerLogger.REPORTSERR.logException(e, 1);
	}

}
