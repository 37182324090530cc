/*
 * Wraps java.util.logging loggers so that each logger name maps to one shared wrapper, cached in a
 * static map and handed out by getLogger. The level a logger had when first wrapped is saved, so
 * setDefaultLevel can undo later setLevel calls.
 */
package com.adventnet.me.opmanager.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultLogger {
	private Logger logger;
	private Level defaultLevel;
	/**
	 * Must stay declared above the static constants below: static fields initialise in text order,
	 * so the map exists before their getLogger calls use it.
	 */
	private static Map<String, DefaultLogger> logMap = new HashMap<String, DefaultLogger>();

	public static final DefaultLogger INTF_DEBUG = DefaultLogger.getLogger(
			"com.adventnet.opmanager.opmintfdebug");
	public static final DefaultLogger AVAIL_DEBUG = DefaultLogger.getLogger(
			"com.adventnet.opmanager.opmavailout");
	public static final DefaultLogger REDISCOVERYINTF_DEBUG = DefaultLogger.getLogger(
			"com.adventnet.opmanager.opmredisintfdebug");
	public static final DefaultLogger DISCOVERY_EE_DEBUG = DefaultLogger.getLogger(
			"com.adventnet.opmanager.opmdiscoverydebug");

	private DefaultLogger() {
		initLogger("com.adventnet.opmanager");
	}

	private DefaultLogger(String logClass) {
		initLogger(logClass);
	}

	private void initLogger(String logClass) {
		this.logger = Logger.getLogger(logClass);
		// Null when no level was set on this name, so setDefaultLevel then sets null and the
		// logger goes back to inheriting its parent's level.
		this.defaultLevel = logger.getLevel();
	}

	public static DefaultLogger getLogger(String logClass) {
		if(!logMap.containsKey(logClass)) {
			logMap.put(logClass, new DefaultLogger(logClass));
		}
		return logMap.get(logClass);
	}

	public void printLog(java.util.logging.Level level, Object msg) {
		logger.log(level, msg.toString());
	}

	public void printErr(java.util.logging.Level level, Object msg, Exception e) {
		logger.log(level, msg.toString(), e);
	}
	
	public void setLevel(Level level) {
		logger.setLevel(level);
	}
	
	public void setDefaultLevel(){
		logger.setLevel(defaultLevel);
	}

}
