/*
 * Renames managed objects' display names in bulk by handing each device to an UpdateMOProperties
 * task on a three-thread pool. The constructor only stores the inputs. run picks the mode by
 * comparing type case-insensitively: "csv" reads the map of IP address to display name, while
 * "FQDN", "SysName" and "HostName" read the device name array and pass only the mode name to each
 * task.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class DisplayNameUpdater implements Runnable {
	
	private String devicesArray[];
	private Map<String,String> csvDevices;
	private String type;
	public DisplayNameUpdater(String[] devicesArray,Map<String,String> csvDevices,String type) {
		this.devicesArray = devicesArray;
		this.csvDevices = csvDevices;
		this.type = type;
	}

	@Override
	public void run() {
		// Each branch calls shutdown after queuing, so the queued tasks still run, but run()
		// returns without waiting for them.
		ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(3);
		String MOName = null;
		if(type.equalsIgnoreCase("csv")) {
			for (String ipAddress : csvDevices.keySet()) {
				MOName = DiscoveryUtil.getMOName(ipAddress);
				String displayName = csvDevices.get(ipAddress);
				// An entry with a null or empty display name is skipped silently; only a usable
				// display name whose IP has no MO name is logged.
				if(displayName != null && !displayName.equals("")) {
					if(MOName != null && !MOName.equals("")) {
						UpdateMOProperties csvThread = new UpdateMOProperties(MOName, displayName, "csv");
						executor.execute(csvThread);
					} else {
						OpManagerLogger.printLog(1,"MOName is null or empty for the device: "+ipAddress);
					}
				}
			}
			executor.shutdown();
		} else if (type.equalsIgnoreCase("FQDN")) {
			for (int ind = 0; ind < devicesArray.length; ind++) {
				MOName = devicesArray[ind].trim();
				UpdateMOProperties dnsThread = new UpdateMOProperties(MOName, "FQDN");
				executor.execute(dnsThread);
			}
			executor.shutdown();
		} else if (type.equalsIgnoreCase("SysName")) {
			for (int ind = 0; ind < devicesArray.length; ind++) {
				MOName = devicesArray[ind].trim();
				UpdateMOProperties sysNameThread = new UpdateMOProperties(MOName, "SysName");
				executor.execute(sysNameThread);
			}
			executor.shutdown();
		} else if (type.equalsIgnoreCase("HostName")) {
			for (int ind = 0; ind < devicesArray.length; ind++) {
				MOName = devicesArray[ind].trim();
				UpdateMOProperties hNameThread = new UpdateMOProperties(MOName, "HostName");
				executor.execute(hNameThread);
			}
			executor.shutdown();
		}
	}
	

}
