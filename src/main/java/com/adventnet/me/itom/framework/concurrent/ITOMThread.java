package com.adventnet.me.itom.framework.concurrent;

import com.adventnet.me.itom.framework.FrameworkUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * The framework's thread: a named Thread whose uncaught exceptions are logged instead of being
 * printed to the console only.
 */
public class ITOMThread extends Thread {

	/**
	 * One handler is shared by every ITOMThread. The thread name in the log tells which thread
	 * failed.
	 */
	private static final Thread.UncaughtExceptionHandler LOG_HANDLER = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread t, Throwable e) {
			OpManagerLogger.printErr(1, "Uncaught exception in the thread " + t.getName(), e);
		}
	};

	public ITOMThread() {
		super();
		// The handler is set in every constructor, so a subclass gets the logging whichever
		// constructor it calls.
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

	/**
	 * The products the thread is meant for, each with the contexts it runs in (a flag string
	 * indexed by product context, as in the REST API tables; null for every context). A thread
	 * with none is meant for every product.
	 */
	private final Map<Integer, String> applicableProducts = new HashMap<Integer, String>();

	/** The thread is meant for these products (FrameworkUtil ids) in every context. */
	protected void addApplicableProduct(Integer... productIds) {
		// A null context means every context. Adding a product again replaces its earlier context
		// string.
		for (Integer productId : productIds) {
			applicableProducts.put(productId, null);
		}
	}

	/** The thread is meant for the product in the contexts flagged '1' in the context string. */
	protected void addApplicableProduct(Integer productId, String context) {
		// The context string is indexed by product context. For example "0110" allows central (1)
		// and probe (2) but not standalone (0).
		applicableProducts.put(productId, context);
	}

	/** Whether the thread is meant for the product and context this server runs as. */
	private boolean isApplicable() {
		// With no products added, the thread is applicable everywhere, as pool threads from
		// ITOMThreadFactory are.
		if (applicableProducts.isEmpty()) {
			return true;
		}
		Integer productId = Integer.valueOf(FrameworkUtil.getProductId());
		if (!applicableProducts.containsKey(productId)) {
			return false;
		}
		String context = applicableProducts.get(productId);
		int productContext = FrameworkUtil.getProductContext();
		// A context past the end of the string counts as not applicable. With "011", a server in
		// context 5 (RMM central) is refused.
		return context == null || (productContext < context.length() && context.charAt(productContext) == '1');
	}

	/** Starts the thread only where it is applicable; elsewhere it is not started. */
	@Override
	public synchronized void start() {
		// The check is made at start rather than in the constructor, so a subclass can add its
		// products first. A refused thread is never started and its run never executes.
		if (!isApplicable()) {
			OpManagerLogger.printLog(1, "The thread " + getName() + " is not applicable to the product " + FrameworkUtil.getProductName(FrameworkUtil.getProductId()) + " and is not started");
			return;
		}
		super.start();
	}
}
