/*
 * One instance polls one interface as a scheduled task. Each run builds an SNMP target from the
 * cached device settings and reads the admin and oper status at the interface's ifIndex. It
 * records the values with the poll time in the InterfaceCache, then passes them to
 * RouterInterfaceStatusPoller. abortTask sets a flag and cancels the future: a run that starts
 * after that returns at once, while one already past the check finishes.
 */
package com.me.opmanager.server.poll;

import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.me.opmanager.server.wan.RouterInterfaceStatusPoller;
import com.adventnet.nms.applnfw.services.server.ApplnLogManager;
import com.adventnet.snmp.beans.SnmpTarget;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.InterfaceCache;

import java.util.concurrent.ScheduledFuture;

/**
 * The periodic poll of one interface by the light polling engine: reads the interface's admin and
 * oper status (IF-MIB ifAdminStatus and ifOperStatus) from its device over SNMP and hands them to
 * the interface status processing; a device that does not answer is logged as a failed poll.
 */
public class IntfDataPoller implements Runnable {

	/**
	 * The ifIndex is appended to each prefix; ifIndex 3 gives .1.3.6.1.2.1.2.2.1.7.3.
	 */
	private static final String IF_ADMIN_STATUS = ".1.3.6.1.2.1.2.2.1.7.";
	private static final String IF_OPER_STATUS = ".1.3.6.1.2.1.2.2.1.8.";

	private final InterfaceCache intf;
	/**
	 * Volatile because the scheduling thread calls setTask after scheduling, while run and
	 * abortTask may execute on other threads.
	 */
	private volatile ScheduledFuture<?> task;
	private volatile boolean aborted = false;

	public IntfDataPoller(InterfaceCache intf) {
		this.intf = intf;
	}

	void setTask(ScheduledFuture<?> task) {
		this.task = task;
	}

	/** Stops the polls of the interface. */
	public void abortTask() {
		aborted = true;
		// The task is null if abort comes before setTask.
		if (task != null) {
			task.cancel(false);
		}
	}

	private static int snmpVersion(String version) {
		if (version == null) {
			return 0;
		}
		String v = version.trim().toLowerCase();
		// Text starting "v3" gives 3 and "v2" (such as "v2c") gives 1; null or anything else gives
		// 0.
		return v.startsWith("v3") ? 3 : v.startsWith("v2") ? 1 : 0;
	}

	@Override
	public void run() {
		if (aborted) {
			return;
		}
		DeviceCache device = intf.getDevice();
		try {
			// Skipped devices get no poll time or collected value recorded.
			if (!device.getManaged() || !device.getIsSNMP()) {
				return;
			}
			// Uses the IP address only when the device asks for it and has one; otherwise the
			// device name.
			String host = "true".equalsIgnoreCase(device.getPollUsingIPAddress()) && device.getIpAddress() != null ? device.getIpAddress() : device.getName();
			SnmpTarget target = new SnmpTarget();
			target.setTargetHost(host);
			target.setTargetPort(device.getSnmpport() == null ? 161 : device.getSnmpport());
			target.setSnmpVersion(snmpVersion(device.getVersion()));
			if (device.getCommunity() != null) {
				target.setCommunity(device.getCommunity());
			}
			if (device.getUserName() != null) {
				target.setPrincipal(device.getUserName());
			}
			if (device.getContextName() != null) {
				target.setContextName(device.getContextName());
			}
			if (device.getSnmpTimeout() != null) {
				target.setTimeout(device.getSnmpTimeout());
			}
			if (device.getSnmpRetries() != null) {
				target.setRetries(device.getSnmpRetries());
			}
			target.setObjectIDList(new String[] {IF_ADMIN_STATUS + intf.getIfIndex(), IF_OPER_STATUS + intf.getIfIndex()});
			String[] values = target.snmpGetList();
			long now = System.currentTimeMillis();
			// A failed poll stores null values, so the next updateCollectedValue hands back null
			// as the previous values.
			if (values == null || values.length < 2 || values[0] == null || values[1] == null) {
				intf.updateCollectedValue(now, null);
				DataCollectionAudit.getInstance().logFailure(intf, "No response from " + host + " for the interface " + intf.getName());
				return;
			}
			// A non-numeric answer throws here and reaches the catch, so nothing is recorded for
			// that run.
			int admin = Integer.parseInt(values[0].trim());
			int oper = Integer.parseInt(values[1].trim());
			intf.updateCollectedValue(now, new long[] {admin, oper});
			RouterInterfaceStatusPoller.getInstance().processData(admin, oper, intf);
		} catch (Exception e) {
			ApplnLogManager.APPLNERR.fail("IntfDataPoller: poll of the interface " + intf.getName() + " failed", e);
		}
	}
}
