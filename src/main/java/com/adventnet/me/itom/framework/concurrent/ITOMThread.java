package com.adventnet.me.itom.framework.concurrent;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

/**
 * The framework's thread: a named Thread whose uncaught exceptions are logged instead of being
 * printed to the console only.
 */
public class ITOMThread extends Thread {

	private static final Thread.UncaughtExceptionHandler LOG_HANDLER = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread t, Throwable e) {
			OpManagerLogger.printErr(1, "Uncaught exception in the thread " + t.getName(), e);
		}
	};

	public ITOMThread() {
		super();
		setUncaughtExceptionHandler(LOG_HANDLER);
	}

	public ITOMThread(String name) {
		super(name);
		setUncaughtExceptionHandler(LOG_HANDLER);
	}

	public ITOMThread(Runnable target) {
		super(target);
		setUncaughtExceptionHandler(LOG_HANDLER);
	}

	public ITOMThread(Runnable target, String name) {
		super(target, name);
		setUncaughtExceptionHandler(LOG_HANDLER);
	}
}
