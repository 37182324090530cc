package com.adventnet.me.opmanager.server.ucs.fault;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The event channels (eventSubscribe) open to UCS managers that push their faults: one listener
 * thread per device.
 */
public class UCSEventChannelHandler
{
	private static UCSEventChannelHandler handler = null;

	private final Map<String, UCSEventChannelListener> listeners = new ConcurrentHashMap<String, UCSEventChannelListener>();

	private UCSEventChannelHandler()
	{
	}

	public static synchronized UCSEventChannelHandler getInstance()
	{
		if(handler == null) {
			handler = new UCSEventChannelHandler();
		}
		return handler;
	}

	/** Opens the device's event channel, after closing one that is open. */
	public synchronized void registerEventChannel(String deviceName)
	{
		// The old channel is closed first so that a device has at most one listener. Both methods
		// are synchronized, so registering and deregistering never interleave.
		deRegisterEventChannel(deviceName);
		UCSEventChannelListener listener = new UCSEventChannelListener(deviceName);
		listeners.put(deviceName, listener);
		Thread t = new Thread(listener, "UCSEventChannel-" + deviceName);
		// As a daemon, this thread does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
	}

	/** Stops listening to the device's event channel. */
	public synchronized void deRegisterEventChannel(String deviceName)
	{
		UCSEventChannelListener listener = listeners.remove(deviceName);
		if(listener != null) {
			// This only flags the listener; its thread is not interrupted here.
			listener.setStop(Boolean.TRUE);
		}
	}
}
