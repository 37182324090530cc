/*
 * Keeps one Runnable per managed object name in a static registry and uses it to run periodic
 * VMware inventory rediscovery. The private constructor and each run load the vCenter id, DNS
 * name, scan interval, display-name flag and entity-alert flag from VMwareUtil.getvCenterProps. A
 * run then starts discovery unless the device is in downtime or its HA primary state is down.
 * While the object is still registered, the run also computes the next run time from the scan
 * interval in hours and hands itself back to VMwareUtil.scheduleVMwareRediscovery.
 * deleteServerRediscoveryTask removes the object from both static maps, so later runs stop
 * rescheduling.
 */
package com.calvodex.opmanager.virtual.vmware.util;

import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.virtual.discovery.VMManagerDiscoveryUtil;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VMwareServerObject implements Runnable{
	private String serverMO = null;
	private Long vCenterId = null;
	private String serverDNS = null;
	/**
	 * Consecutive session failures, changed only through getUpdatedSessionFailureCount, which caps
	 * it at 11.
	 */
	private int sessionFailCount = 0;
	private Long updateInterval = null;
	private Boolean displayNameAsEntityName=Boolean.FALSE;
	private boolean raiseEntityAlerts = Boolean.FALSE;
    /**
     * Counter details for this server, which setCountersInfo replaces wholesale. The field is set
     * to null on delete, so getCountersInfo returns null afterwards.
     */
    private Map serverCounters = new HashMap(5);
    /**
     * Registry of live objects keyed by managed object name. run reschedules itself only while its
     * name is still a key here.
     */
    private static HashMap<String, VMwareServerObject> SERVER_HANDLER = new HashMap<String, VMwareServerObject>(5);
    /**
     * Next scheduled run time per managed object name, in epoch milliseconds. It stops run from
     * scheduling again while a pending time is still in the future.
     */
    private static HashMap<String, Long> scheduleHandler = new HashMap<String, Long>(5);
		
	private VMwareServerObject(String moName) {
		this.serverMO = moName;
		Map props = VMwareUtil.getvCenterProps(moName);
		// With no stored properties, the id, DNS name and interval stay null and both flags stay
		// false.
		if (!props.isEmpty()) {
			this.vCenterId = (Long) props.get("VCENTER_ID");
			this.serverDNS = (String) props.get("DNSNAME");
			this.updateInterval = (Long) props.get("SCAN_INTERVAL");
			this.displayNameAsEntityName=(Boolean) props.get("DISPLAYNAME_AS_ENTITYNAME");
			this.raiseEntityAlerts = (Boolean)props.get("RAISE_ENTITY_ALERTS");
		}
	}
		
	/**
	 * Returns the registered object for the name, or creates and registers one. Because the method
	 * is synchronized on the class, two callers asking for the same new name get the same object.
	 */
	public static synchronized VMwareServerObject getInstance(String moName) {
		VMwareServerObject serverObj;
		if (SERVER_HANDLER.containsKey(moName)) {
			serverObj = SERVER_HANDLER.get(moName);
		} else {
			serverObj = new VMwareServerObject(moName);
			try {
			SERVER_HANDLER.put(moName, serverObj);
			}catch(Exception re){
				re.printStackTrace();
			}
		}
		return serverObj;
	}
		
	/**
	 * Unregisters the object before clearing its fields. After that, serverMO is null, so a run
	 * already in progress does not find itself in SERVER_HANDLER and does not reschedule.
	 */
	public void deleteServerRediscoveryTask() {
		SERVER_HANDLER.remove(serverMO);
		scheduleHandler.remove(serverMO);
		this.serverDNS = null;
		this.vCenterId = null;
		this.serverMO = null;
		this.updateInterval = null;
		this.sessionFailCount = 0;
		this.displayNameAsEntityName=null;
		this.raiseEntityAlerts = Boolean.FALSE;
	    if (serverCounters != null) {
	    	serverCounters.clear();
	    	serverCounters = null;
	    }
	}	
	public Map getCountersInfo(){
		return serverCounters;
	}
	    
	public void setCountersInfo(Map countersDetails){
		this.serverCounters = countersDetails;
	}	
	public Long getId() {
		return this.vCenterId;
	}
	public String getDNSName() {
		return this.serverDNS;
	}
	/**
	 * With both flags false, returns the count unchanged. Reset takes priority over update. For
	 * example, a count of 10 becomes 11 on update, and a count of 11 stays 11 on further updates.
	 */
	public synchronized int getUpdatedSessionFailureCount(boolean reset, boolean update) {
		if (!reset && !update) {
			return this.sessionFailCount;
		}

		if (reset) {
			this.sessionFailCount = 0;
		} else if (update) {
			if (this.sessionFailCount < 11) {
				this.sessionFailCount++;
			}
		}

		return this.sessionFailCount;
	}
		
	public void run() {
		// On Standard or Lite editions the run does nothing at all, including rescheduling.
		if (!NmsUtil.isOPMStandardEdition && !NmsUtil.isOPMLiteEdition) {
			boolean isRunningOnNMS = Boolean.TRUE;
			// Properties are read again on every run, so changes to the interval or flags take
			// effect on the next cycle.
			Map props = VMwareUtil.getvCenterProps(this.serverMO);
			if (!props.isEmpty()) {
				this.vCenterId = (Long) props.get("VCENTER_ID");
				this.serverDNS = (String) props.get("DNSNAME");
				this.updateInterval = (Long) props.get("SCAN_INTERVAL");
				this.displayNameAsEntityName=(Boolean) props.get("DISPLAYNAME_AS_ENTITYNAME");
				this.raiseEntityAlerts = (Boolean)props.get("RAISE_ENTITY_ALERTS");
			}
			
			try{
				if(props!=null && !props.isEmpty()){
					if(VirtualizationUtil.isDeviceInDownTime(this.serverMO)){
						VirtualLogger.printLog(1, this.serverMO+" is in downtime... so skipping this schedule for VMware updateinventory");
					}
					else if(VirtualizationUtil.isDevicePrimaryStateDown(this.serverMO)){
						VirtualLogger.printLog(1, this.serverMO+" HA Primary state is down... so skipping this schedule for VMware updateinventory");
					}
					else{
						String[] credArray;
						// Extra credentials come from VMwareConstants.childCredentialsMap keyed by
						// the vCenter id. Without an entry, an empty array is passed.
						if(this.vCenterId!=null && VMwareConstants.childCredentialsMap.containsKey(this.vCenterId)){
							List<String> childCredList = VMwareConstants.childCredentialsMap.get(this.vCenterId);
							credArray = childCredList.toArray(new String[0]);
						}
						else
							credArray = new String[0];

					  	// The scan interval is passed as a decimal string, together with the
					  	// display-name and alert flags.
					  	VMManagerDiscoveryUtil.performVMwareInventoryDiscovery(Boolean.TRUE.booleanValue(), credArray, this.serverDNS, this.serverMO,Boolean.FALSE.booleanValue(),null,Long.toString(this.updateInterval),displayNameAsEntityName, this.raiseEntityAlerts);
					}
				}
			}
			catch(Exception exp){
				exp.printStackTrace();
			}
			if (SERVER_HANDLER.containsKey(this.serverMO)) {
				try {
					// Schedules only when no time is pending or the pending time has already
					// passed. For example, a stored time one hour ahead leaves this run without
					// scheduling another.
					if ((!scheduleHandler.containsKey(this.serverMO)) || (scheduleHandler.get(this.serverMO).longValue() < System.currentTimeMillis())) {
						// The interval falls back to 2 hours when no properties are found.
						Long updtInterval = Long.valueOf(2L);
						Map updtProps = VMwareUtil.getvCenterProps(this.serverMO);
						if (!updtProps.isEmpty()) {
							updtInterval = (Long) updtProps.get("SCAN_INTERVAL");
						}
						// Converts the interval from hours to milliseconds. For example, 2 gives 2
						// × 60 × 60 × 1000 = 7,200,000 ms added to the current time.
						long nextSchedule = System.currentTimeMillis() + updtInterval.longValue() * 60L * 60L * 1000L;
						scheduleHandler.put(this.serverMO, Long.valueOf(nextSchedule));
						VMwareUtil.getInstance().scheduleVMwareRediscovery(this, nextSchedule);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
