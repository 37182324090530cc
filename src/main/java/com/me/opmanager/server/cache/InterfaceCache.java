package com.me.opmanager.server.cache;

import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.persistence.DataObject;
import com.me.opmanager.server.poll.IntfDataPoller;

import java.util.List;

/**
 * An interface of a cached device, as the light polling engine polls it: its topology details,
 * its thresholds, its poller, the failures counted towards its failure threshold and the values
 * of its last poll.
 */
public class InterfaceCache {

	private final DeviceCache device;
	private final Long moID;
	private final String name;
	private final long ifIndex;
	private int ifAdminStatus;
	private int ifOperStatus;
	private int failureCount;
	private int pollInterval;
	private final IntfThresholdCache thresholds;
	private IntfDataPoller poller;
	private Long pollTime;
	private long[] lastCollectedValue;

	public InterfaceCache(DeviceCache device, SnmpInterface snmpIntf) {
		this.device = device;
		this.moID = snmpIntf.getMoID();
		this.name = snmpIntf.getName();
		this.ifIndex = snmpIntf.getIfIndex();
		this.ifAdminStatus = snmpIntf.getIfAdminStatus();
		this.ifOperStatus = snmpIntf.getIfOperStatus();
		this.failureCount = snmpIntf.getFailureCount();
		this.pollInterval = snmpIntf.getPollInterval();
		// This is built after the other fields are set, because it is given this object.
		this.thresholds = new IntfThresholdCache(this);
	}

	public Long getMoID() {
		return moID;
	}

	public String getName() {
		return name;
	}

	/** The device the interface belongs to. */
	public DeviceCache getDevice() {
		return device;
	}

	public long getIfIndex() {
		return ifIndex;
	}

	public int getIfAdminStatus() {
		return ifAdminStatus;
	}

	public int getIfOperStatus() {
		return ifOperStatus;
	}

	public int getFailureCount() {
		return failureCount;
	}

	public void setFailureCount(int failureCount) {
		this.failureCount = failureCount;
	}

	/** The polls that must fail in a row before the interface is reported down; at least 1. */
	public int getFailureThreshold() {
		Long threshold = thresholds.getFailureThreshold();
		// A missing, zero or negative threshold counts as 1, so one failed poll reports the
		// interface down. A threshold of 3 stays 3.
		return threshold == null || threshold < 1 ? 1 : threshold.intValue();
	}

	/** The seconds between two polls. */
	public int getPollInterval() {
		return pollInterval;
	}

	/** The poll unit of the interface: in the light polling engine the interface itself. */
	public Long getPollID() {
		// This is the same value as moID, so here a poll id and an interface id are the same
		// number.
		return moID;
	}

	/** When the interface was last polled; null before its first poll. */
	public Long getPollTime() {
		return pollTime;
	}

	public IntfDataPoller getPoller() {
		return poller;
	}

	public void setPoller(IntfDataPoller poller) {
		this.poller = poller;
	}

	public void removePoller() {
		// This only drops the reference. The scheduled task keeps running unless abortTask is
		// called on the poller.
		this.poller = null;
	}

	/** Records a poll and its values, returning the values of the poll before. */
	public synchronized long[] updateCollectedValue(long time, long[] values) {
		// This is synchronized so the swap is atomic: two polls at once cannot both get the same
		// previous values.
		long[] previous = lastCollectedValue;
		this.pollTime = time;
		// The array is stored as given, not copied, so callers must not change it afterwards.
		this.lastCollectedValue = values;
		return previous;
	}

	/** Forgets the values of the last poll, so the next poll starts afresh. */
	public synchronized void clearLastCollectedValue() {
		// After this, the next updateCollectedValue returns null, so there are no previous values
		// to compare against.
		this.lastCollectedValue = null;
	}

	/** Takes the changed topology details of the interface. */
	void updateDetails(SnmpInterface snmpIntf, List<String> keysModified) {
		// Keys other than the four below are ignored. Name, moID and ifIndex are fixed at
		// construction.
		for (String key : keysModified) {
			switch (key) {
				case "ifAdminStatus":
					this.ifAdminStatus = snmpIntf.getIfAdminStatus();
					break;
				case "ifOperStatus":
					this.ifOperStatus = snmpIntf.getIfOperStatus();
					break;
				case "failureCount":
					this.failureCount = snmpIntf.getFailureCount();
					break;
				case "pollInterval":
					this.pollInterval = snmpIntf.getPollInterval();
					break;
				default:
					break;
			}
		}
	}

	/** Takes the changed thresholds of the interface. */
	public void updateThresholdDetails(DataObject intfThDO) {
		thresholds.updateDetails(intfThDO);
	}
}
