/*
 * Runs one shallow interface discovery on its own thread for the given device list and filter
 * settings.
 */
package com.adventnet.me.opmanager.server.discovery;

import com.me.opmanager.server.discovery.intf.ShallowInterfaceDiscovery;
import com.me.opmanager.server.discovery.intf.ShallowIntfFilterObject;

import java.util.List;

class InterfaceDiscoveryScheduler extends Thread {

	List deviceList;
	ShallowInterfaceDiscovery intfDiscovery;
	ShallowIntfFilterObject intfObj;

	public InterfaceDiscoveryScheduler(ShallowInterfaceDiscovery intfDiscovery, List deviceList, ShallowIntfFilterObject intfObj) {
		this.intfDiscovery = intfDiscovery;
		this.deviceList = deviceList;
		this.intfObj = intfObj;
	}

	public void run() {
		// The discovery instance is also passed to itself as the third argument.
		this.intfDiscovery.startIntfDiscovery(this.deviceList, this.intfObj, this.intfDiscovery);
	}
}
