/*
 * Pulls VMware statistics for polled data through vSphere sessions held by VMwareSessionHandler,
 * and turns them into CollectedInfo maps or stored hardware sensor rows. Each entry point first
 * reads the per-target session failure count from VMwareServerObject. When the watchdog is off and
 * that count exceeds 10, it discards the poll. Otherwise it obtains a ServiceInstance and updates
 * the count again once a session exists. Datastore and VM disk values come from direct API
 * lookups, hardware sensors from the host health system, and performance counters from one batched
 * PerformanceManager query whose results are matched back to polled data by managed-object
 * reference value and counter path. Counter metadata is cached per target and filled lazily by a
 * synchronized refresher.
 */
package com.calvodex.opmanager.virtual.vmware.poll;

import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.me.opmanager.server.audit.PollDataCollAudit;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDUtil;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.MultiplePolledData;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.PollingInfo;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareSensorUtil;
import com.calvodex.opmanager.virtual.util.MathUtil;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.vcache.VirtualDeviceCacheHandler;
import com.calvodex.opmanager.virtual.vmware.VMwareAPIUtil;
import com.calvodex.opmanager.virtual.vmware.util.VICounterInfo;
import com.calvodex.opmanager.virtual.vmware.util.VMwareServerObject;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;
import com.vmware.vim25.ElementDescription;
import com.vmware.vim25.HealthSystemRuntime;
import com.vmware.vim25.HostCommunication;
import com.vmware.vim25.HostHardwareElementInfo;
import com.vmware.vim25.HostHardwareStatusInfo;
import com.vmware.vim25.HostListSummary;
import com.vmware.vim25.HostNumericSensorInfo;
import com.vmware.vim25.HostRuntimeInfo;
import com.vmware.vim25.HostStorageElementInfo;
import com.vmware.vim25.HostSystemHealthInfo;
import com.vmware.vim25.InvalidArgument;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.PerfEntityMetric;
import com.vmware.vim25.PerfEntityMetricBase;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfMetricIntSeries;
import com.vmware.vim25.PerfMetricSeries;
import com.vmware.vim25.PerfProviderSummary;
import com.vmware.vim25.PerfQuerySpec;
import com.vmware.vim25.PerfSampleInfo;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.VirtualMachineConfigSummary;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.VirtualMachineSummary;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.PerformanceManager;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Every collection entry point is static, so callers need no instance; the per-target state they
 * consult is reached through the getInstance accessors of VMwareServerObject, VMwareSessionHandler
 * and the audit classes.
 */
public class VMwareRequestServer {

	private String serverName = null;
	private String serverType = null;

	public void setTargetDevice(String devName) {
		this.serverName = devName;
	}

	public void setAgentType(String type) {
		this.serverType = type;
	}

	/**
	 * The second argument goes to String.split, so it is read as a regular expression and trailing
	 * empty pieces are dropped; with " b", a value such as "32768 b" yields the single element
	 * "32768".
	 */
	public static String[] splitSensorNameAndValue(String sensorName, String regex) {
		String splittedString[] = sensorName.split(regex);
		return splittedString;
	}

	/**
	 * Collects datastore free space and VM disk used space values for the given polled data.
	 *
	 * @return Map of entity MO name to its collected info
	 */
	public static Map<String, CollectedInfo> getNonPerformanceStatistics(List<PolledData> pdList) throws Exception {
		// Results are keyed by each polled data's parent object, so several oids of one entity
		// fill a shared CollectedInfo; entities that produce no value never get an entry.
		Map<String, CollectedInfo> toRet = new HashMap<String, CollectedInfo>();
		// Caches entity details by parent object for this call only, so polled data of the same
		// entity trigger one cache-handler lookup instead of one each.
		Map<String, Properties> tempCache = new HashMap<String, Properties>();
		for (PolledData pollData : pdList) {
			String pdOid = pollData.getOid();
			String agentDNS = VMwareServerObject.getInstance(pollData.getReportingServer()).getDNSName();
			String agentMO = pollData.getReportingServer();
			int failCount = 0;
			ServiceInstance sInst = null;
			long reqSentTime = System.currentTimeMillis();
			try {
				VMwareSessionHandler sessionMgr = VMwareSessionHandler.getInstance();
				// The count is first read with both flags FALSE; each session failure path below
				// repeats the call with the second flag TRUE, and after a session is obtained a
				// nonzero count is updated once with the first flag TRUE.
				failCount = VMwareServerObject.getInstance(agentMO).getUpdatedSessionFailureCount(Boolean.FALSE, Boolean.FALSE);
				// Completely discarding polls when reached maximum failures
				if (!FailedPDUtil.isWatchDogEnabled() && failCount > 10) {
					DataCollectionAudit.getInstance().logFailure(pollData, "Discarding Poll, Target Credential filed more than 10 times");
					VirtualLogger.printErr(4, "Entity " + agentDNS + " polling for oid " + pollData.getOid() + " discarded. Check credential for target " + agentMO, null);
					continue;
				}
				else if (sessionMgr.getVimServiceIfExists(agentMO) == null && getVimServiceForDC(agentMO) == null) {
					VMwareServerObject.getInstance(agentMO).getUpdatedSessionFailureCount(Boolean.FALSE, Boolean.TRUE);
					VirtualLogger.printErr(4, "Discarding non-performance statistics for :::" + pollData.getOid() + " No session cache :" + agentDNS, null);
					continue;
				}
				sInst = sessionMgr.getServerConnection(agentMO).getServiceInstance();
				if (sInst==null) {
					VMwareServerObject.getInstance(agentMO).getUpdatedSessionFailureCount(Boolean.FALSE, Boolean.TRUE);
					VirtualLogger.printErr(4, "Discarding non-performance statistics for :::" + pollData.getOid() + " No session cache :" + agentDNS, null);
					continue;
				}
			}
			catch (Exception ex) {
				VMwareServerObject.getInstance(agentMO).getUpdatedSessionFailureCount(Boolean.FALSE, Boolean.TRUE);
				VirtualLogger.printErr(1, "DataCollection : Exception in establishing the session for vCenter : " + agentMO, ex);
				continue;
			}
			// Reached only once a ServiceInstance exists, so the first-flag update runs only when
			// failures were recorded before this poll.
			if (failCount != 0) {
				VMwareServerObject.getInstance(agentMO).getUpdatedSessionFailureCount(Boolean.TRUE, Boolean.FALSE);
			}
			long reqbufStrtTime = System.currentTimeMillis();
			try {
				Properties entityDetails = null;
				// A null detail lookup is not cached, so a missing entity is looked up again for
				// each of its polled data and logged each time.
				if (tempCache.containsKey(pollData.getParentObj())) {
					entityDetails = tempCache.get(pollData.getParentObj());
				} else {
					entityDetails = VirtualDeviceCacheHandler.getInstance().getVMwareEntityDetails(pollData.getParentObj());
					if (entityDetails != null) {
						tempCache.put(pollData.getParentObj(), entityDetails);
					}
				}
				if (entityDetails != null) {
					CollectedInfo collectedInfo = null;

					// Reuses the CollectedInfo already built for this parent so values of
					// different oids accumulate on one object; the agent and time are set only
					// when it is first created.
					if (toRet.containsKey(pollData.getParentObj())) {
						collectedInfo = toRet.get(pollData.getParentObj());
					} else {
						collectedInfo = new CollectedInfo();
						collectedInfo.setAgent(pollData.getParentObj());
						collectedInfo.setTime(System.currentTimeMillis());
					}
					// Taken just before the API call, so the buffer window recorded later spans
					// from after the session checks to the start of the lookup.
					long reqbufEndTime = System.currentTimeMillis();
					String entityMorId = (String) entityDetails.get("ENTITY_REFID");
					if (pollData.getOid().equals("datastore.summary.freeSpace")) {
						// FALSE asks for the raw free space and TRUE below for a percentage. A
						// null or negative result skips this polled data without an audit entry,
						// and because continue jumps past the put, a newly created CollectedInfo
						// for this parent is dropped.
						Double freeSpace = VMwareAPIUtil.getDatastoreFreeSpace(sInst.getRootFolder(), entityMorId, Boolean.FALSE);
						if (freeSpace == null || freeSpace < 0) {
							continue;
						}
						// Numeric type 3 takes the double overload; any other type gets longValue,
						// which truncates, so 12.9 is stored as 12.
						if (pollData.getNumericType() == 3) {
							collectedInfo.setValue(pollData, freeSpace.doubleValue(), entityMorId);
						} else {
							collectedInfo.setValue(pollData, freeSpace.longValue(), entityMorId);
						}
					}
					else if (pollData.getOid().equals("datastore.summary.freeSpace.percentage")) {
						Double freeSpaceinPercent = VMwareAPIUtil.getDatastoreFreeSpace(sInst.getRootFolder(), entityMorId, Boolean.TRUE);
						if (freeSpaceinPercent == null || freeSpaceinPercent < 0) {
							continue;
						}
						if (pollData.getNumericType() == 3) {
							collectedInfo.setValue(pollData, freeSpaceinPercent.doubleValue(), entityMorId);
						} else {
							collectedInfo.setValue(pollData, freeSpaceinPercent.longValue(), entityMorId);
						}
					}
					else if (pdOid != null && pdOid.equals("vm.disk.used.space")) {
						Double usedSpaceinPercent = VMwareAPIUtil.getVMDiskUsedSpace(sInst.getRootFolder(), (String) entityDetails.get("ENTITY_NAME"), pollData.getName());
						if (usedSpaceinPercent == null || usedSpaceinPercent < 0) {
							// Only this branch records an audit failure for an unusable value; the
							// two datastore branches skip silently.
							DataCollectionAudit.getInstance().logFailure(pollData, "Unable to fetch VMware-VM's used disk space", true);
							continue;
						}
						if (pollData.getNumericType() == 3) {
							collectedInfo.setValue(pollData, usedSpaceinPercent.doubleValue(), pollData.getName());
						} else {
							collectedInfo.setValue(pollData, usedSpaceinPercent.longValue(), pollData.getName());
						}
					}
					else{
						// Oids other than the three handled ones produce nothing and are not
						// audited.
						continue;
					}
					long respRecTime = System.currentTimeMillis();
					// Every PollingInfo for this parent shares reqSentTime from the top of this
					// iteration, so session setup time is counted in the process offset.
					if (pollData.isStatsEnabled()) {
						PollingInfo pinfo = new PollingInfo(pollData.getScheduleTime(), pollData.getProtocol(), pollData.getParentObj(), pollData.getName(),
								pollData.getPeriod());
						pinfo.setReqProcessOffset(reqSentTime, respRecTime);
						pinfo.setReqProcessBufferTime(reqbufStrtTime, reqbufEndTime);
						pinfo.setReqToDevTime(reqSentTime);
						pinfo.setMinID(pollData.getId());
						pinfo.setRespFromDevTime(respRecTime);
						collectedInfo.addPollingInfo(pinfo);
					}
					toRet.put(pollData.getParentObj(), collectedInfo);
				} else {
					VirtualLogger.printErr(4,"ENTITY DETAILS NOT FOUND for  " + pollData.getParentObj() + "::: under agent : " + pollData.getReportingServer(), null);
				}
			} catch (Exception eee) {
				DataCollectionAudit.getInstance().logFailure(pollData, "Problem in collecting data from this entity", true);
				VirtualLogger.printErr(4,"Problem in collecting data for entity " + pollData.getParentObj() + "::: under agent : " + pollData.getReportingServer(), eee);
			}
		}
		// The cache lives only for one call, so entity details changed between polls are always
		// read fresh.
		tempCache.clear();
		tempCache = null;
		return toRet;
	}

	/**
	 * Resolves the host MO name to its numeric id through MODBUtil and delegates all checks,
	 * collection and storing to the id overload.
	 */
	public static void getESXHardwareStatistics(String vCenterDns, String hostMO, String reportServer, PollingInfo pinfo) throws Exception {
		VirtualLogger.printLog(4, "Hardware Sensor Statistics :: Host statistics collected :: " + hostMO);
		VMwareRequestServer.getESXHardwareStatistics(vCenterDns, MODBUtil.getInstance().getMoID(hostMO), reportServer, pinfo);
	}

	/**
	 * pinfo may be null, and every audit call here is guarded by a null check. Each early return
	 * before the store step logs and, when pinfo is present, audits by its poll id; most session
	 * and data failures carry code 31.
	 */
	public static void getESXHardwareStatistics(String vCenterDns, Long hostMoid, String reportServer, PollingInfo pinfo) throws Exception {

		// A host without hardware monitoring is audited with FALSE and code 0, unlike the session
		// failures below.
		if (!HardwareSensorUtil.isMonitored(hostMoid)) {
			VirtualLogger.printLog(4, "Hardware Sensor Statistics :: Host Hardware Monitoring is not enabled :hostMoid :: " + hostMoid);
			if (pinfo != null) {
				DataCollectionAudit.getInstance().logFailureUsingPollID(pinfo.getMinID(), "Host Hardware Monitoring is not enabled", false, 0);
			}
			return;
		}

		VirtualLogger.printLog(4, "Hardware Sensor Statistics :: Host statistics collection :: " + hostMoid);
		ServiceInstance sInst = null;
		ServiceContent content = null;
		int failCount = 0;
		try {
			VMwareSessionHandler sessionMgr = VMwareSessionHandler.getInstance();

			failCount = VMwareServerObject.getInstance(reportServer).getUpdatedSessionFailureCount(Boolean.FALSE, Boolean.FALSE);

			// Completely discarding polls when reached maximum failures
			if (!FailedPDUtil.isWatchDogEnabled() && failCount > 10) {
				// When the count is exceeded, the discard is reported through FailedPDUtil under
				// the host's MO name rather than through the poll-id audit.
				FailedPDUtil.getInstance().errorHandlingHWPD("VMware_HardwareMonitoring", MODBUtil.getInstance().getMONameForId(hostMoid), "HW : Check credential for target", false);
				VirtualLogger.printErr(4, "Entity " + hostMoid + " Hardware Polling discarded. Check credential for target " + reportServer, null);
				return;
			} else if (sessionMgr.getVimServiceIfExists(reportServer) == null) {
				if (getVimServiceForDC(reportServer) == null) {
					VMwareServerObject.getInstance(reportServer).getUpdatedSessionFailureCount(Boolean.FALSE, Boolean.TRUE);
					VirtualLogger.printErr(4, "Discarding Hardware statistics : No session :" + vCenterDns, null);
					if (pinfo != null) {
						DataCollectionAudit.getInstance().logFailureUsingPollID(pinfo.getMinID(), "Unable to establish a session with the device", true, 31);
					}
					return;
				} else {
					VirtualLogger.printLog(4, "Hardware statistics : vCenter session available :" + vCenterDns);
				}
			}

			sInst = sessionMgr.getServerConnection(reportServer).getServiceInstance();
			if (sInst == null) {
				VMwareServerObject.getInstance(reportServer).getUpdatedSessionFailureCount(Boolean.FALSE, Boolean.TRUE);
				VirtualLogger.printErr(1, "Discarding Hardware statistics : No session :" + vCenterDns, null);
				if (pinfo != null) {
					DataCollectionAudit.getInstance().logFailureUsingPollID(pinfo.getMinID(), "Unable to establish a session with the device", true, 31);
				}
				return;
			}

			// Service content is only checked for presence here; the lookups below go through the
			// ServiceInstance itself.
			content = sInst.getServiceContent();

			if (content == null) {
				VirtualLogger.printErr(1, "Discarding Hardware statistics : Could not get Service Content :" + vCenterDns, null);
				if (pinfo != null) {
					DataCollectionAudit.getInstance().logFailureUsingPollID(pinfo.getMinID(), "Service content is not available", true, 31);
				}
				return;
			}
		} catch (Exception ex) {
			VMwareServerObject.getInstance(reportServer).getUpdatedSessionFailureCount(Boolean.FALSE, Boolean.TRUE);
			VirtualLogger.printErr(1, "ESX Hardware DataCollection : Exception in establishing the session for vCenter :" + vCenterDns + ":targetMO:" + reportServer, ex);
			if (pinfo != null) {
				DataCollectionAudit.getInstance().logFailureUsingPollID(pinfo.getMinID(), "Unable to establish a session with the device", true, 31);
			}
			return;
		}
		if (failCount != 0) {
			VMwareServerObject.getInstance(reportServer).getUpdatedSessionFailureCount(Boolean.TRUE, Boolean.FALSE);
		}

		// The cached details supply ENTITY_NAME, which is the only key used to locate the
		// HostSystem below.
		Properties esxDetails = VirtualDeviceCacheHandler.getInstance().getVMwareEntityDetails(hostMoid);
		if (esxDetails == null) {
			VirtualLogger.printErr(1, "Discarding Hardware statistics : Could not get HostSystem details hostMoid:" + hostMoid + " vCenterDNS " + vCenterDns, null);
			if (pinfo != null) {
				DataCollectionAudit.getInstance().logFailureUsingPollID(pinfo.getMinID(), "Host system details not found", true, 31);
			}
			return;
		}
		String hostEntName = (String) esxDetails.get("ENTITY_NAME");

		// vCenter Connection Count
		DataCollectionAudit.getInstance().incrementHardwareVMWarePollCount();

		Folder rootFolder = sInst.getRootFolder();

		// vCenter Connection Count
		DataCollectionAudit.getInstance().incrementHardwareVMWarePollCount();

		// None of the code from here on runs inside a try block, so an exception from this lookup,
		// the cast or the health system calls propagates to the caller without an audit entry for
		// pinfo.
		HostSystem hostEntity = (HostSystem) VMwareAPIUtil.getServerManagedEntity(rootFolder, "HostSystem", hostEntName);

		HostRuntimeInfo hostRunTimeInfo = hostEntity.getRuntime();
		HealthSystemRuntime hostHealthSystem = hostRunTimeInfo.getHealthSystemRuntime();

		// A host without a health system runtime yields no rows at all, so previously stored
		// sensor values are not updated on this poll.
		if (hostHealthSystem == null) {
			VirtualLogger.printErr(1, "[Hardware statistics] HealthSystemRuntime :: HealthSystemRuntime is null for host :" + hostEntName, null);
			if (pinfo != null) {
				DataCollectionAudit.getInstance().logFailureUsingPollID(pinfo.getMinID(), "Unable to get hardware related metrics", true, 31);
			}
			return;
		}

		HostSystemHealthInfo hostHealthInfo = hostHealthSystem.getSystemHealthInfo();
		HostNumericSensorInfo[] hostNumericSensorInfo = hostHealthInfo.getNumericSensorInfo();

		// Returning here also skips the CPU, storage and memory element statuses, even though
		// those come from a separate part of the health system.
		if (hostNumericSensorInfo == null) {
			VirtualLogger.printErr(1, "[Hardware statistics] HostNumericSensorInfo :: numericSensorInfo is null", null);
			if (pinfo != null) {
				DataCollectionAudit.getInstance().logFailureUsingPollID(pinfo.getMinID(), "Unable to get hardware related metrics", true, 31);
			}
			return;
		}

		// The category list is matched against lowercased sensor types, so it must hold lower-case
		// names to match.
		List categoryTypeList = HardwareSensorUtil.getHardwareSensorType();
		List<Properties> hardwareSensorList = new ArrayList<Properties>();
		for (int i = 0; i < hostNumericSensorInfo.length; i++) {
			String sensorType = hostNumericSensorInfo[i].getSensorType().toLowerCase();
			String sensorUnits = hostNumericSensorInfo[i].getBaseUnits().toLowerCase();
			// Processor sensors always get units "block cache". Empty units on storage or memory
			// sensors become "na", and because && binds tighter than ||, "unspecified" units
			// become "na" for any sensor type.
			if (sensorType.equals("processors")) {
				sensorUnits = "block cache";
			} else if ((sensorType.equals("storage") || sensorType.equals("memory")) && sensorUnits.equals("") || ("unspecified").equals(sensorUnits)) {
				sensorUnits = "na";
			}
			// A sensor whose type is outside the category list, or whose units are still empty,
			// produces no row.
			if (categoryTypeList.contains(sensorType) && !sensorUnits.equals("")) {
				Properties hardwareProp = new Properties();
				ElementDescription description = hostNumericSensorInfo[i].getHealthState();
				// The status number comes from the health state key, not from the summary text.
				long sensorStatus = HardwareSensorUtil.getHealthStateValue(description.getKey());
				String sensorName = hostNumericSensorInfo[i].name.toLowerCase();
				long sensorValue = hostNumericSensorInfo[i].getCurrentReading();
				String statusString = "";

				// The name is split on " cache is ": the first part yields the sensor name and
				// status text through splitSensorName, and the second part's leading number
				// replaces the reading. For "... cache is 32768 b" the value becomes 32768.
				// Without that phrase only the first part exists, so the raw current reading is
				// kept and, unlike other types, is not divided by 100.
				if (sensorType.equals("processors")) {
					// cache sizes
					String procRegex = " cache is ";
					String[] procStringArr = sensorName.split(procRegex);
					for (int k = 0; k < procStringArr.length; k++) {
						if (k == 0) {
							String[] splittedSensorString = HardwareSensorUtil.splitSensorName(procStringArr[k]);
							if (splittedSensorString.length > 1) {
								sensorName = splittedSensorString[0];
								statusString = splittedSensorString[1];
							} else {
								sensorName = splittedSensorString[0];
								statusString = "";
							}
						} else if (k == 1) {
							String[] valueString = VMwareRequestServer.splitSensorNameAndValue(procStringArr[k], " b");
							try {
								// A part that is not a plain number is logged and the value keeps
								// its earlier reading.
								sensorValue = Long.parseLong(valueString[0]);
							} catch (Exception ex) {
								VirtualLogger.printErr(2, "[vimonitor exception] Error occured while splitting the Processor Block Cache value : " + valueString[0], ex);
							}
						}
					}
				} else {
					String[] splittedSensorString = HardwareSensorUtil.splitSensorName(sensorName);
					if (splittedSensorString.length > 1) {
						sensorName = splittedSensorString[0];
						statusString = splittedSensorString[1];
					} else {
						sensorName = splittedSensorString[0];
						statusString = "";
					}

					// Integer division truncates, so a reading of 4550 becomes 45 and any reading
					// below 100 becomes 0.
					sensorValue = sensorValue / 100;
				}
				// Storage, memory and discrete-unit sensors are stored with value -1 whatever they
				// read, so only their status is meaningful.
				if (sensorType.equals("storage") || sensorType.equalsIgnoreCase("memory") || sensorUnits.contains("discrete")) {
					sensorValue = -1;
				}

				// These keys form the row format that addOrUpdateSensorDetails receives, and the
				// element-status helpers below produce rows with the same keys.
				hardwareProp.put("categoryType", sensorType.toLowerCase());
				hardwareProp.put("sensorName", sensorName.toLowerCase());
				hardwareProp.put("unitName", sensorUnits.toLowerCase());
				hardwareProp.put("sensorStatus", sensorStatus);
				hardwareProp.put("sensorTimeStamp", new java.sql.Timestamp(System.currentTimeMillis()));
				hardwareProp.put("value", sensorValue);
				hardwareProp.put("statustr", statusString);

				hardwareSensorList.add(hardwareProp);
			}
		}
		// t1 and t2 bracket all three element-status fetches, so pinfo records one combined device
		// time for them.
		long t1 =System.currentTimeMillis();
		VirtualLogger.printLog(4, "[VMwareHardwareMonitor] Hardware Monitor Sending CPU Status info request for host :"+hostEntName +" at : "+ VMwareUtil.getVIDateFormat().format(System.currentTimeMillis()));
		// Each helper appends to the same list and returns it. A failure inside a helper is logged
		// there and keeps the rows already added, so one failing category does not stop the
		// others.
		hardwareSensorList = VMwareRequestServer.getCPUStatusInfo(hardwareSensorList, hostHealthSystem, hostEntName, pinfo);
		VirtualLogger.printLog(4, "[VMwareHardwareMonitor] Hardware Monitor CPU Status info Data recieved and processed for host :"+hostEntName +" at : "+ VMwareUtil.getVIDateFormat().format(System.currentTimeMillis()));

		VirtualLogger.printLog(4, "[VMwareHardwareMonitor] Hardware Monitor Storage Status info request for host :"+hostEntName +" at : "+ VMwareUtil.getVIDateFormat().format(System.currentTimeMillis()));
		hardwareSensorList = VMwareRequestServer.getStorageStatusInfo(hardwareSensorList, hostHealthSystem, hostEntName, pinfo);
		VirtualLogger.printLog(4, "[VMwareHardwareMonitor] Hardware Monitor Storage Status info Data recieved and processed for host :"+hostEntName +" at : "+ VMwareUtil.getVIDateFormat().format(System.currentTimeMillis()));

		VirtualLogger.printLog(4, "[VMwareHardwareMonitor] Hardware Monitor Memory Status info request for host :"+hostEntName +" at : "+ VMwareUtil.getVIDateFormat().format(System.currentTimeMillis()));
		hardwareSensorList = VMwareRequestServer.getMemoryStatusInfo(hardwareSensorList, hostHealthSystem, hostEntName, pinfo);
		VirtualLogger.printLog(4, "[VMwareHardwareMonitor] Hardware Monitor Memory Status info Data recieved and processed for host :"+hostEntName +" at : "+ VMwareUtil.getVIDateFormat().format(System.currentTimeMillis()));
		long t2=System.currentTimeMillis();
		if(pinfo != null) {
			pinfo.setReqToDevTime(t1);  //req to dev time w.r.t both cpu and storage memory apis
			pinfo.setReqProcessOffset(t1, t2,true);
		}

		long storeTime = System.currentTimeMillis();
		// The sensor rows and the store timing are handled here even when all three helpers added
		// nothing, so a host with only numeric sensors is still stored.
		HardwareSensorUtil.addOrUpdateSensorDetails(hardwareSensorList, hostMoid);
		// storeTime is taken before the database write, so the threshold check measures the write
		// duration for this host.
		PollDataCollAudit.getInstance().checkThresholdAndWrite(pinfo, System.currentTimeMillis(), storeTime, Boolean.TRUE.booleanValue());
		VirtualLogger.printLog(4, "[VMwareHardwareMonitor] Hardware Monitor  for host :"+hostEntName +" sotred in DB at : "+ VMwareUtil.getVIDateFormat().format(System.currentTimeMillis()));

		// Resume suspended PD after successful poll
		if (FailedPDUtil.isWatchDogEnabled() && pinfo != null) {
			FailedPDUtil.getInstance().resumeFailedPD(Long.valueOf(pinfo.getMinID()));
		}
		// Clearing after the store leaves no rows held once the method returns.
		hardwareSensorList.clear();
	}

	/**
	 * Adds one "processors" row per CPU hardware element, with value -1 and units "na", the status
	 * number from the element's status key and statustr from its summary text. A null array or an
	 * exception returns the list unchanged from that point.
	 */
	private static List getCPUStatusInfo(List hardwareSensorList, HealthSystemRuntime hostHealthSystem, String vhostName, PollingInfo pinfo) {
		try {
			long startTime = System.currentTimeMillis();
			HostHardwareStatusInfo hostHardwareStatusInfo = hostHealthSystem.getHardwareStatusInfo();
			HostHardwareElementInfo[] hardwareElementInfo = hostHardwareStatusInfo.getCpuStatusInfo();
			if (hardwareElementInfo == null) {
				VirtualLogger.printLog(2, "[Hardware CPU Statistics] :: HostHardwareElementInfo[] (hardwareElementInfo) is null for the Host : " + vhostName);
				return hardwareSensorList;
			}

			for (int i = 0; i < hardwareElementInfo.length; i++) {
				ElementDescription description = hardwareElementInfo[i].getStatus();
				long sensorStatus = HardwareSensorUtil.getHealthStateValue(description.getKey());
				long value = -1;
				Properties hardwareElementProp = new Properties();
				hardwareElementProp.put("categoryType", "processors");
				hardwareElementProp.put("sensorName", hardwareElementInfo[i].getName());
				hardwareElementProp.put("unitName", "na");
				hardwareElementProp.put("sensorStatus", sensorStatus);
				hardwareElementProp.put("sensorTimeStamp", new java.sql.Timestamp(System.currentTimeMillis()));
				hardwareElementProp.put("value", value);
				hardwareElementProp.put("statustr", description.getSummary());
				hardwareSensorList.add(hardwareElementProp);
			}
		} catch (Exception ex) {
			VirtualLogger.printErr(2, "[Hardware CPU Statistics] Error occured while fetching the Hardware CPUStatusInformation for the Host : " + vhostName, ex);
		}
		return hardwareSensorList;
	}

	/**
	 * Same row shape as the CPU helper, with category "storage", built from the storage status
	 * elements; a null array or an exception returns the list as it stands.
	 */
	private static List getStorageStatusInfo(List hardwareSensorList, HealthSystemRuntime hostHealthSystem, String vhostName, PollingInfo pinfo) {
		try {
			long startTime = System.currentTimeMillis();
			HostHardwareStatusInfo hostHardwareStatusInfo = hostHealthSystem.getHardwareStatusInfo();
			HostStorageElementInfo[] storageElementInfo = hostHardwareStatusInfo.getStorageStatusInfo();
			if (storageElementInfo == null) {
				VirtualLogger.printLog(2, "[Hardware Storage Statistics] Converter :: HostStorageElementInfo[] (hardwareStorageInfo) is null for the Host : " + vhostName);
				return hardwareSensorList;
			}
			for (int i = 0; i < storageElementInfo.length; i++) {
				ElementDescription description = storageElementInfo[i].getStatus();
				long sensorStatus = HardwareSensorUtil.getHealthStateValue(description.getKey());
				long value = -1;
				Properties hardwareElementProp = new Properties();
				hardwareElementProp.put("categoryType", "storage");
				hardwareElementProp.put("sensorName", storageElementInfo[i].getName());
				hardwareElementProp.put("unitName", "na");
				hardwareElementProp.put("sensorStatus", sensorStatus);
				hardwareElementProp.put("sensorTimeStamp", new java.sql.Timestamp(System.currentTimeMillis()));
				hardwareElementProp.put("value", value);
				hardwareElementProp.put("statustr", description.getSummary());
				hardwareSensorList.add(hardwareElementProp);
			}
		} catch (Exception ex) {
			VirtualLogger.printErr(2, "[Hardware Storage Statistics] Error occured while fetching the Hardware StorageStatusInformation...", ex);
		}
		return hardwareSensorList;
	}

	/**
	 * Same row shape as the CPU helper, with category "memory", built from the memory status
	 * elements of the same hardware status info.
	 */
	private static List getMemoryStatusInfo(List hardwareSensorList, HealthSystemRuntime hostHealthSystem, String vhostName, PollingInfo pinfo) {
		try {
			long startTime = System.currentTimeMillis();
			HostHardwareStatusInfo hostHardwareStatusInfo = hostHealthSystem.getHardwareStatusInfo();
			HostHardwareElementInfo[] hardwareElementInfo = hostHardwareStatusInfo.getMemoryStatusInfo();
			if (hardwareElementInfo == null) {
				VirtualLogger.printLog(2, "[Hardware Memory Statistics] HostHardwareElementInfo :: HostHardwareElementInfo[] (hardwareElementInfo) is null for the Host : " + vhostName);
				return hardwareSensorList;
			}
			for (int i = 0; i < hardwareElementInfo.length; i++) {
				ElementDescription description = hardwareElementInfo[i].getStatus();
				long sensorStatus = HardwareSensorUtil.getHealthStateValue(description.getKey());
				long value = -1;
				Properties hardwareElementProp = new Properties();
				hardwareElementProp.put("categoryType", "memory");
				hardwareElementProp.put("sensorName", hardwareElementInfo[i].getName());
				hardwareElementProp.put("unitName", "na");
				hardwareElementProp.put("sensorStatus", sensorStatus);
				hardwareElementProp.put("sensorTimeStamp", new java.sql.Timestamp(System.currentTimeMillis()));
				hardwareElementProp.put("value", value);
				hardwareElementProp.put("statustr", description.getSummary());
				hardwareSensorList.add(hardwareElementProp);
			}
		} catch (Exception ex) {
			VirtualLogger.printErr(2, "[Hardware Memory Statistics] Error occured while fetching the Hardware MemoryStatusInformation...", ex);
		}
		return hardwareSensorList;
	}

	/**
	 * Synchronized on the class, so concurrent pollers of any target run
	 * VMwareSessionHandler.getVimService one at a time. It refuses whenever the failure count
	 * exceeds 10, regardless of the watchdog setting, and the null result is treated by callers as
	 * having no session.
	 */
	private static synchronized VimPortType getVimServiceForDC(String devMOName) throws Exception {
		int failCount = VMwareServerObject.getInstance(devMOName).getUpdatedSessionFailureCount(Boolean.FALSE, Boolean.FALSE);
		if (failCount > 10) {
			VirtualLogger.printErr(1, "vCenter " + devMOName + " entity polling discarded. Check credential for target " + devMOName, null);
			return null;
		}
		return VMwareSessionHandler.getInstance().getVimService(devMOName);
	}

	/**
	 * getPerformanceStatistics - Returns the performance counters made under various entity by the adapter polling cycle.
	 */
	public static Map<String, CollectedInfo> getPerformanceStatistics(String devName, String targetMO, VIPollEntityInfo entityInfo) throws Exception {
		// A null entityInfo returns null without any audit entry, since there are no polled data
		// to report against.
		if (entityInfo == null) {
			return null;
		}

		DataCollectionAudit audit = DataCollectionAudit.getInstance();
		ServiceInstance sInst=null;
		long reqSentTime = 0;
		long respRecTime = 0;
		long reqbufStrtTime = 0;
		long reqbufEndTime = 0;
		// All polled data of all entities are flattened into pdsList, so session-level failures
		// and missing-data handling apply to the whole batch at once.
		Map<String, List<PolledData>> entityPdMap = (HashMap<String, List<PolledData>>) entityInfo.getEntityPDataList();
		Collection<List<PolledData>> coll = entityPdMap.values();
		List<PolledData> pdsList = new ArrayList<PolledData>();
		List<Long> responseReceivedPDs = new ArrayList<Long>();
		Iterator<List<PolledData>> ite = coll.iterator();
		while(ite.hasNext()) {
			List<PolledData> list = ite.next();
			pdsList.addAll(list);
		}
		int failCount = 0;

		try {
			VMwareSessionHandler sessionMgr = VMwareSessionHandler.getInstance();

			failCount = VMwareServerObject.getInstance(targetMO).getUpdatedSessionFailureCount(Boolean.FALSE, Boolean.FALSE);

			// Completely discarding polls when reached maximum failures
			if (!FailedPDUtil.isWatchDogEnabled() && failCount > 10) {
				VirtualLogger.printErr(1, "Entity " + devName + " Polling discarded. Check credential for target " + targetMO, null);
				audit.logFailure(pdsList, "Discarding Poll, Due to continuous connection failures.");
				return null;
			}
			else if (sessionMgr.getVimServiceIfExists(targetMO) == null) {
				VirtualLogger.printLog(4, "Performance statistics : vcenter session not available in cache :" + entityInfo.getAllEntityMONames() + " with targetMO " + targetMO);
					if (getVimServiceForDC(targetMO) == null) {
						VMwareServerObject.getInstance(targetMO).getUpdatedSessionFailureCount(Boolean.FALSE, Boolean.TRUE);
						audit.logFailure(pdsList, "Unable to establish a session with the device", true);
						VirtualLogger.printErr(4, "Discarding performance statistics : No session established for entities :" + entityInfo.getAllEntityMONames() + " with targetMO " + targetMO, null);
						return null;
					} else {
						VirtualLogger.printLog(4, "Performance statistics : vcenter session available for entities :" + entityInfo.getAllEntityMONames() + " with targetMO " + targetMO);
					}
			}
			// reqSentTime and reqbufStrtTime bracket getServerConnection. reqbufEndTime and
			// respRecTime are overwritten for each entity below, so every PollingInfo carries the
			// values of the last entity processed.
			reqSentTime = System.currentTimeMillis();
			sInst = sessionMgr.getServerConnection(targetMO).getServiceInstance();
			reqbufStrtTime=System.currentTimeMillis();
			if (sInst == null) {
				VMwareServerObject.getInstance(targetMO).getUpdatedSessionFailureCount(Boolean.FALSE, Boolean.TRUE);
				VirtualLogger.printErr(1, "Discarding performance statistics : No session :" + devName, null);
				audit.logFailure(pdsList, "Unable to establish a session with the device", true);
				return null;
			}
		}
		catch (Exception ex) {
			VMwareServerObject.getInstance(targetMO).getUpdatedSessionFailureCount(Boolean.FALSE, Boolean.TRUE);
			audit.logFailure(pdsList, "Unable to establish a session with the device", true);
			VirtualLogger.printErr(1, "DataCollection : Exception in establishing the session for vCenter :" + devName + ":targetMO:" + targetMO, ex);
			return null;
		}
		if (failCount != 0) {
			VMwareServerObject.getInstance(targetMO).getUpdatedSessionFailureCount(Boolean.TRUE, Boolean.FALSE);
		}

		List<String> entityMONameList = entityInfo.getAllEntityMONames();
		Map<String, String>  entityNameInfo = entityInfo.getEntityNameInfo();
		Map entityMapRefreshRate = new HashMap(entityMONameList.size());
		Map<String, ManagedObjectReference> entityMORMap = new HashMap<String, ManagedObjectReference>(entityMONameList.size());
		Map<String, String> entitymoridMap = new HashMap<String, String>();

		// Counter metadata is cached per target. If it is missing or empty, the synchronized
		// refresher loads it, and if it is still empty the whole batch is audited and dropped.
		Map counterInfoMap = VMwareServerObject.getInstance(targetMO).getCountersInfo();
		if (counterInfoMap == null || counterInfoMap.isEmpty()) {
			counterInfoMap = VMwareRequestServer.updateCountersInfoMap(targetMO);
			if (counterInfoMap == null || counterInfoMap.isEmpty()) {
				audit.logFailure(pdsList, "Counter value is not available", true);
				VirtualLogger.printErr(1, "Discarding performance statistics : CounterInfo not found :" + devName + ":targetMO:" + targetMO, null);
				return null;
			}
		}

		Map<String, Map<String, Object>> entityInventProps = new HashMap<String, Map<String, Object>>(entityMONameList.size());
		// Entities lacking a type or name are skipped here and never get a reference, so their
		// polled data receive no values.
		for (String entityMO : entityMONameList) {
			String entityName = entityNameInfo.get(entityMO);
			String entityType = entityInfo.getEntityType(entityMO);
			if (entityType != null && entityName != null) {
				// Entities of an unhandled type keep this empty map and a refresh rate of -1, and
				// they are never queried.
				Map<String, Object> inventProps = Collections.EMPTY_MAP;
				ManagedEntity mEntity = null;
				PerfProviderSummary summary = null;
				ManagedObjectReference vmMOR = null;
				try {
					// -1 means no refresh rate is known; getPerfQuerySpec sets an interval id only
					// for positive values.
					Integer refreshInterval = new Integer(-1);
					if (entityType.equals("HostSystem")) {
						reqbufEndTime=System.currentTimeMillis();
						mEntity = VMwareAPIUtil.getServerManagedEntity(sInst.getRootFolder(), entityType, entityName);
						HostSystem hostRef = (HostSystem) mEntity;
						summary = sInst.getPerformanceManager().queryPerfProviderSummary(hostRef);
						respRecTime= System.currentTimeMillis();
						ManagedObjectReference hostMOR = hostRef.getMOR();
						String hostMorId = hostMOR.getVal();
						HostListSummary hostSummary = hostRef.getSummary();
						inventProps = new HashMap<String, Object>(4);
						inventProps.put("UUID", hostSummary.getHardware().getUuid());
						HostRuntimeInfo hsRunTimeInfo = hostSummary.getRuntime();
						inventProps.put("POWER_STATE", hsRunTimeInfo.getPowerState().name());
						inventProps.put("CONNECTION_STATE", hsRunTimeInfo.getConnectionState().name());
						inventProps.put("MAINTENANCE_MODE", hsRunTimeInfo.isInMaintenanceMode());
						// The stored unique key must equal the one recomputed from the current
						// UUID and state values. On a mismatch the reference is not registered, so
						// the entity is left out of the query and its polled data get nothing.
						String newUKey = VMwareUtil.getEntityUniqueKey(entityType, inventProps);
						String oldUKey = entityInfo.getMOUnikeyKey(entityMO);
						if (oldUKey != null && oldUKey.equals(newUKey)) {
							entityMORMap.put(entityMO, hostMOR);
							entitymoridMap.put(hostMorId, entityMO);
						} else {
							inventProps.clear();
							VirtualLogger.printErr(1, "Discarding performance statistics : UniqueKey Mismatch :" + entityName + " type :" + entityType, null);
						}
					} else if (entityType.equals("VirtualMachine")) {
						reqbufEndTime=System.currentTimeMillis();
						mEntity = VMwareAPIUtil.getServerManagedEntity(sInst.getRootFolder(), entityType, entityName);
						VirtualMachine vmRef = (VirtualMachine) mEntity;
						summary = sInst.getPerformanceManager().queryPerfProviderSummary(vmRef);
						respRecTime= System.currentTimeMillis();
						ManagedObjectReference vmMORRef = vmRef.getMOR();
						vmMOR = vmMORRef;
						String vmMorId = vmMOR.getVal();
						VirtualMachineSummary vmSummaryInfo = vmRef.getSummary();
						VirtualMachineConfigSummary vmCfngSummary = vmSummaryInfo.getConfig();
						inventProps = new HashMap<String, Object>(4);
						inventProps.put("UUID", vmCfngSummary.getUuid());
						inventProps.put("INSTANCE_UUID", vmCfngSummary.getInstanceUuid());
						VirtualMachineRuntimeInfo vmRunTimeInfo = vmSummaryInfo.getRuntime();
						inventProps.put("POWER_STATE", vmRunTimeInfo.getPowerState().name());
						inventProps.put("CONNECTION_STATE", vmRunTimeInfo.getConnectionState().name());
						String newUKey = VMwareUtil.getEntityUniqueKey(entityType, inventProps);
						String oldUKey = entityInfo.getMOUnikeyKey(entityMO);
						if (oldUKey != null && oldUKey.equals(newUKey)) {
							entityMORMap.put(entityMO, vmMOR);
							entitymoridMap.put(vmMorId, entityMO);
						} else {
							inventProps.clear();
							VirtualLogger.printErr(4, "Discarding performance statistics : UniqueKey Mismatch :" + entityName + " type :" + entityType, null);
							// Unlike the host branch, a VM mismatch is audited against every
							// polled data of the batch, not only this VM's.
							audit.logFailure(pdsList, "UniqueKey Mismatch.");
						}
					} else if (entityType.equals("Datastore")) {
						String dsUuid;
						String dsMorId;
						// The stored key is expected as "uuid:refId"; the datastore is located by
						// those two parts, not by its name.
						String oldKey = entityInfo.getMOUnikeyKey(entityMO);
						// These checks only log and do not stop. A null key or one without a colon
						// then throws at the split below, and the catch records an empty inventory
						// map for the entity.
						if (oldKey == null || oldKey.equals("") || oldKey.equals("-1")) {
							VirtualLogger.printErr(4, "Discarding performance statistics : Datastore Unique Key Details Props not found for :" + entityName, null);
						}
						int colIndex = oldKey.lastIndexOf(":");
						if (colIndex == -1) {
							VirtualLogger.printErr(4, "Discarding performance statistics : Datastore Unique Key Details uuid and refId props not found for :" + entityName, null);
						}
						// Splitting at the last colon keeps any earlier colons in the uuid, so
						// "u1:ds-7" gives uuid "u1" and reference id "ds-7".
						dsUuid = oldKey.substring(0, colIndex);
						dsMorId = oldKey.substring(colIndex + 1, oldKey.length());
						reqbufEndTime=System.currentTimeMillis();
						// No provider summary is queried for datastores, so their refresh rate
						// stays -1 and the query spec gets no interval id.
						Datastore dsRef = VMwareAPIUtil.getDatastoreManagedEntity(sInst.getRootFolder(), dsUuid, dsMorId);
						respRecTime= System.currentTimeMillis();
						if (dsRef != null) {
							ManagedObjectReference dsMOR = dsRef.getMOR();
							inventProps = new HashMap<String, Object>(1);
							inventProps.put("UUID", dsUuid);
							inventProps.put("ENTITY_REFID", dsMorId);
							entityMORMap.put(entityMO, dsMOR);
							entitymoridMap.put(dsMOR.getVal(), entityMO);
						} else {
							VirtualLogger.printErr(1, "Discarding performance statistics : UniqueKey Mismatch :" + entityName + " type :" + entityType, null);
						}
					}

					entityInventProps.put(entityMO, inventProps);

					// The provider's refresh rate becomes the query interval id for this entity's
					// spec.
					if (summary != null) {
						refreshInterval = new Integer(summary.getRefreshRate().intValue());
						VirtualLogger.printErr(4, "getting summary refreshInterval :devName:" + entityMO + "::" + refreshInterval, null);
					}
					entityMapRefreshRate.put(entityMO, refreshInterval);
				} catch (Exception e) {
					VirtualLogger.printErr(1, "Exception in getting ManagedEntity & Provider Summary for :" + entityType + " ::" + entityMO, e);
					entityInventProps.put(entityMO, Collections.EMPTY_MAP);
				}
			}
		}

		PerfQuerySpec pqSpec = null;
		List<PerfQuerySpec> perfQuerySpecList = new ArrayList<PerfQuerySpec>();
		// Maps each reference value back to its MO name so query results, which only carry the
		// reference, can be attributed.
		Map<String, String> moRefIdVsMOMap = new HashMap<String, String>(2);
		Map<String, Map<String,List<PolledData>>> moOidVsPDMap = new HashMap<String, Map<String,List<PolledData>>>(entityMONameList.size());
		for (String moName : entityMONameList) {
			ManagedObjectReference entityMORef = entityMORMap.get(moName);
			List<PolledData> pdList = entityInfo.getEntityPDList(moName);
			if (entityMORef != null && pdList != null) {
				List countersList = new ArrayList(pdList.size());
				Map<String, Integer> entityPIntervalInfo = new HashMap<String, Integer>(pdList.size());
				Map<String, List<PolledData>> counterOidVsPDMap = new HashMap<String, List<PolledData>>(pdList.size());
				// The 300 default is always replaced by the first polled data's period, so every
				// counter of the entity is queried over that one window.
				Integer pdInterval = 300;
				for (PolledData pdata : pdList) {
					String pdCounterOid = pdata.getOid();
					Integer pdInterva = pdata.getPeriod();
					countersList.add(pdCounterOid);
					entityPIntervalInfo.put(pdCounterOid, pdInterva);
					// Groups polled data by counter oid, since one counter may feed two polled
					// data, which the result loop handles as the two-entry case.
					List<PolledData> existingPD = counterOidVsPDMap.get(pdCounterOid);
					if (existingPD != null && existingPD.size() > 0) {
						existingPD.add(pdata);
					} else {
						List<PolledData> pdlist = new ArrayList<PolledData>();
						pdlist.add(pdata);
						counterOidVsPDMap.put(pdCounterOid, pdlist);
					}
				}
				pdInterval = pdList.get(0).getPeriod();
				if (entitymoridMap.containsKey(entityMORef.getVal())) {
					moOidVsPDMap.put(entityMORef.getVal(), counterOidVsPDMap);
				}
				String[] counterPathArr = (String[]) countersList.toArray(new String[countersList.size()]);
				// The window is measured on the server's clock, not the local one, so clock skew
				// between the hosts does not shift it.
				Calendar vcCalendar = sInst.currentTime();
				pqSpec = getPerfQuerySpec(entityMORef, counterPathArr, vcCalendar, counterInfoMap, pdInterval, (Integer) entityMapRefreshRate.get(moName));
				if (pqSpec != null) {
					perfQuerySpecList.add(pqSpec);
				}
				// Registered whether or not a spec was built, so a result can always be named once
				// its reference is known.
				moRefIdVsMOMap.put(entityMORef.getVal(), moName);
			}
		}
		int resultSize = 0;
		int noOfEntities = perfQuerySpecList.size();
		PerfEntityMetricBase[] pembsArr = null;

		// All entities go into a single queryPerf call. HostCommunication and InvalidArgument are
		// audited for the whole batch, while other exceptions are only logged. In each case
		// pembsArr stays null and an empty map is returned.
		if (noOfEntities > 0) {
			try {
				PerfQuerySpec[] perfquerySpecArr = perfQuerySpecList.toArray(new PerfQuerySpec[noOfEntities]);
				PerformanceManager perfMgr = sInst.getPerformanceManager();
				pembsArr = getPerfEntityMetricBase(perfMgr, perfquerySpecArr);
			} catch (HostCommunication hcomm) {
				VirtualLogger.printErr(1, "Cannot Get PerfEntityMetricBase: HostCommunication Failure:devName:" + devName + "::" + entityMONameList, null);
				audit.logFailure(pdsList, "Unable to fetch data due to host communication failure", true);
			} catch (InvalidArgument inv) {
				VirtualLogger.printErr(1, "Cannot Get PerfEntityMetricBase: InvalidArgument Failure:devName:" + devName + "::" + inv.getInvalidProperty() + ":::::::" + entityMONameList, null);
				audit.logFailure(pdsList, "Unable to fetch metrics data", true);
			} catch (Exception e) {
				VirtualLogger.printErr(1, "Performance Metrics :: Cannot Get PerfEntityMetricBase for devName:" + devName + ":: with targetMO :" + targetMO, e);
			}
		}
		if (pembsArr != null) {
			resultSize = pembsArr.length;
		} else if (noOfEntities > 0) {
			VirtualLogger.printErr(4, "PerfEntityMetricBase not found for " + entityInfo.toString(), null);
		}
		Map<String, CollectedInfo> toRet = new HashMap<String, CollectedInfo>(2);
		for (int i = 0; i < resultSize; i++) {
			boolean dataCollected = Boolean.FALSE;
			String objectType = pembsArr[i].getEntity().getType();
			String morIdPerfProp = pembsArr[i].getEntity().getVal();
			String collectedEntityMO = moRefIdVsMOMap.get(morIdPerfProp);
			Map<String,List<PolledData>> oidPolledDataMap = moOidVsPDMap.get(morIdPerfProp);
			// Results whose reference was not registered above are ignored.
			if (oidPolledDataMap == null || collectedEntityMO == null) {
			} else {
				PerfMetricSeries[] vals = ((PerfEntityMetric) pembsArr[i]).value;

				PerfSampleInfo[] infos = ((PerfEntityMetric) pembsArr[i]).sampleInfo;
				// A result with no samples or no series adds nothing, and its polled data count as
				// missing for the watchdog.
				if (infos != null && infos.length != 0) {
					int metricSize = vals.length;
					if (metricSize != 0) {

						CollectedInfo collectedInfo = null;

						if (toRet.containsKey(collectedEntityMO)) {
							collectedInfo = toRet.get(collectedEntityMO);
						} else {
							collectedInfo = new CollectedInfo();
							collectedInfo.setAgent(collectedEntityMO);
							collectedInfo.setTime(System.currentTimeMillis());
						}
						// averageVal is declared once per entity result and carried across its
						// series. A fractional average with numeric type 3 is not reset, so a
						// nonzero leftover also sends later series of this entity through the
						// double overload.
						double averageVal = 0;
						for (int vi = 0; vi < metricSize; vi++) {
							int counterId = vals[vi].getId().getCounterId();
							// Looked up here by numeric counter id, while getPerfQuerySpec looks
							// up the same map by counter path.
							VICounterInfo cinfo = (VICounterInfo) counterInfoMap.get(counterId);
							String counterName = cinfo.counterFormat;
							String instanceName = vals[vi].id.instance;
							// An empty instance means an aggregate value: datastores use their
							// reference id as instance name, while other entities use their MO
							// name. A non-empty instance on a counter whose format contains "cpu"
							// gets a prefix, so "0" becomes "CPU0".
							if (instanceName == null || instanceName.equals("")) {
								if (objectType.equals("Datastore")) {
									instanceName = morIdPerfProp;
								} else {
									instanceName = entitymoridMap.get(morIdPerfProp);
								}
							} else if (counterName.indexOf("cpu") != -1) {
								instanceName = "CPU" + instanceName;
							}
							long val = -1;

							// Only integer series are read; any other series type keeps val at -1.
							if (vals[vi] instanceof PerfMetricIntSeries) {
								PerfMetricIntSeries metricInt = (PerfMetricIntSeries) vals[vi];
								long[] longs = metricInt.value;
								String metricRollupType = cinfo.rollupType;
								int valSize = longs.length;
								// The counter's rollup type selects the reduction over the
								// samples, so {2,3,5} gives 10 under "summation". Any other rollup
								// uses the last sample and raises a negative one to 0, so {7,-1}
								// gives 0.
								if ((metricRollupType.equals("average"))) {
									val = MathUtil.average(longs);
								} else if (metricRollupType.equals("summation")) {
									val = MathUtil.sum(longs);
								} else if (metricRollupType.equals("maximum")) {
									val = MathUtil.max(longs);
								} else if (metricRollupType.equals("minimum")) {
									val = MathUtil.min(longs);
								}else if (valSize > 0) {
									val = longs[valSize - 1];
									if(val < 0) {
										val = 0;
									}
								}
							}

							// Series whose counter no polled data asked for are dropped.
							if (oidPolledDataMap != null && oidPolledDataMap.containsKey(counterName)) {

								List<PolledData> pds = oidPolledDataMap.get(counterName);
								int pdSize = pds.size();

								if (pdSize == 1) {
									 PolledData pd=pds.get(0);
									String oid = pd.getOid();
									// Integer division keeps two fewer digits, so 2534 becomes 25.
									if (oid.equals("mem.usage.average") || oid.equals("cpu.usage.average")) {
										val = val / 100;
									}
									// For the host CPU average policy, per-instance values are
									// summed and only the last series stores their mean, under
									// instance "-1". For values 10, 20 and 30 it stores
									// (10+20+30)/3 = 20.
									if (pd.getPolicyName().equals("VMware-hostCPUAvgUtilization")) {
										if (vi < metricSize - 1) {
											averageVal = averageVal + val;
											continue;
										} else {
											averageVal = (averageVal + val) / metricSize;
											// With numeric type 3 the fractional mean stays in
											// averageVal and goes to the double overload; any
											// other type is truncated into val and averageVal is
											// reset.
											if (pd.getNumericType() != 3) {
												val = (long) averageVal;
												averageVal = 0;
											}
											instanceName = "-1";
										}
									}
									if (averageVal > 0) {
										dataCollected = updateDataToCollectInfo(pd, reqSentTime, respRecTime, reqbufStrtTime, reqbufEndTime, collectedInfo,averageVal, instanceName, responseReceivedPDs);
									} else {
										dataCollected = updateDataToCollectInfo(pd, reqSentTime, respRecTime, reqbufStrtTime, reqbufEndTime, collectedInfo, val, instanceName, responseReceivedPDs);
									}
								} else if (pdSize == 2) {
									// Both polled data of a pair get the value divided by 100,
									// whatever their oid, so 7350 becomes 73.
									val = val / 100;
									// The host CPU average policy is always taken as pd2, so the
									// other polled data gets every per-instance value.
									 int avgIndex = pds.get(0).getPolicyName().equals("VMware-hostCPUAvgUtilization") ? 0 : 1;
									 PolledData pd1=pds.get(1 - avgIndex);
									 PolledData pd2=pds.get(avgIndex);
									// This branch is taken only when both entries carry the
									// average policy; otherwise pd1 gets every per-instance value
									// in the else branch below.
									if (pd1.getPolicyName().equals("VMware-hostCPUAvgUtilization")) {
										if (vi < metricSize - 1) {
											averageVal = averageVal + val;
											continue;
										} else {
											averageVal = (averageVal + val) / metricSize;
											instanceName = "-1";
											if (pd1.getNumericType() != 3) {
												val = (long) averageVal;
												averageVal = 0;
											}
											if (averageVal > 0) {
												dataCollected = updateDataToCollectInfo(pd1, reqSentTime, respRecTime, reqbufStrtTime, reqbufEndTime, collectedInfo, averageVal, instanceName, responseReceivedPDs);
											} else {
												dataCollected = updateDataToCollectInfo(pd1, reqSentTime, respRecTime, reqbufStrtTime, reqbufEndTime, collectedInfo, val, instanceName, responseReceivedPDs);
											}

										}
									}else{
											dataCollected = updateDataToCollectInfo(pd1, reqSentTime, respRecTime, reqbufStrtTime, reqbufEndTime, collectedInfo, val, instanceName, responseReceivedPDs);
										}

									// Unlike the pd1 branch this does not continue, so pd1 still
									// receives each per-instance value while pd2 accumulates. For
									// 40 and 60, pd1 gets 40 and 60 and pd2 gets (40+60)/2 = 50
									// under instance "-1".
									if (pd2.getPolicyName().equals("VMware-hostCPUAvgUtilization")) {
										if (vi < metricSize - 1) {
											averageVal = averageVal + val;
										} else {
											averageVal = (averageVal + val) / metricSize;
											instanceName ="-1";
											if (pd2.getNumericType() != 3) {
												val = (long) averageVal;
												averageVal = 0;
											}

											if (averageVal > 0) {
												dataCollected = updateDataToCollectInfo(pd2, reqSentTime, respRecTime, reqbufStrtTime, reqbufEndTime, collectedInfo, averageVal, instanceName, responseReceivedPDs);
											} else {
												dataCollected = updateDataToCollectInfo(pd2, reqSentTime, respRecTime, reqbufStrtTime, reqbufEndTime, collectedInfo, val, instanceName, responseReceivedPDs);
											}

										}
									} else {
										dataCollected = updateDataToCollectInfo(pd2, reqSentTime, respRecTime, reqbufStrtTime, reqbufEndTime, collectedInfo, val, instanceName, responseReceivedPDs);
									}
								}

							}

						}

						// Both update overloads always return true, so the entity's CollectedInfo
						// is kept once any series reached an update.
						if (dataCollected) {
							toRet.put(collectedEntityMO, collectedInfo);
						}
					}
				}
			}
		}
		// Duplicate ids are removed before counting, so polled data recorded once per instance are
		// not mistaken for complete coverage; any shortfall is handed to FailedPDUtil.
		if(FailedPDUtil.isWatchDogEnabled() && pdsList.size() > new HashSet<Long>(responseReceivedPDs).size()) {
			FailedPDUtil.getInstance().handleMissingPDs(pdsList, responseReceivedPDs, null, true);
		}
		VirtualLogger.printLog(4, "Collected the data for the entities :" + entityNameInfo);
		return toRet;
	}

	/**
	 * Records one value and, when stats are on, a PollingInfo built from the shared batch timings.
	 * The polled data id is always appended to responseReceivedPDs, which feeds the watchdog's
	 * missing-data check.
	 */
	static boolean updateDataToCollectInfo(PolledData pd, long reqSentTime, long respRecTime, long reqbufStrtTime, long reqbufEndTime, CollectedInfo collectedInfo, long val, String instanceName, List<Long> responseReceivedPDs) {
		boolean dataCollected = false;
		if (pd.isStatsEnabled()) {
			PollingInfo pinfo = new PollingInfo(pd.getScheduleTime(), pd.getProtocol(), pd.getAgent(), pd.getName(), pd.getPeriod());
			pinfo.setReqToDevTime(reqSentTime);
			pinfo.setMinID(pd.getId());
			pinfo.setReqProcessOffset(reqSentTime, respRecTime);
			pinfo.setReqProcessBufferTime(reqbufStrtTime, reqbufEndTime);
			collectedInfo.addPollingInfo(pinfo);
		}
		// A polled data flagged as multiple but not yet of that class is wrapped in a new
		// MultiplePolledData sharing its id and properties, so CollectedInfo stores it as
		// multi-instance data.
		if (pd.getIsMultiplePolledData() && !(pd instanceof MultiplePolledData)) {
			MultiplePolledData mpd = new MultiplePolledData();
			mpd.setId(pd.getId());
			mpd.setProperties(pd.getProperties());
			dataCollected = true;
			collectedInfo.setValue(mpd, val, instanceName);
			responseReceivedPDs.add(mpd.getId());
		} else {
			collectedInfo.setValue(pd, val, instanceName);
			dataCollected = true;
			responseReceivedPDs.add(pd.getId());
		}
		return dataCollected;
	}

	/**
	 * Same steps as the long overload, but it calls CollectedInfo's double setValue so fractional
	 * averages are kept.
	 */
	static boolean updateDataToCollectInfo(PolledData pd, long reqSentTime, long respRecTime, long reqbufStrtTime, long reqbufEndTime, CollectedInfo collectedInfo, double val, String instanceName, List<Long> responseReceivedPDs) {
		boolean dataCollected = false;
		if (pd.isStatsEnabled()) {
			PollingInfo pinfo = new PollingInfo(pd.getScheduleTime(), pd.getProtocol(), pd.getAgent(), pd.getName(), pd.getPeriod());
			pinfo.setReqToDevTime(reqSentTime);
			pinfo.setMinID(pd.getId());
			pinfo.setReqProcessOffset(reqSentTime, respRecTime);
			pinfo.setReqProcessBufferTime(reqbufStrtTime, reqbufEndTime);
			collectedInfo.addPollingInfo(pinfo);
		}
		if (pd.getIsMultiplePolledData() && !(pd instanceof MultiplePolledData)) {
			MultiplePolledData mpd = new MultiplePolledData();
			mpd.setId(pd.getId());
			mpd.setProperties(pd.getProperties());
			dataCollected = true;
			collectedInfo.setValue(mpd, val, instanceName);
			responseReceivedPDs.add(mpd.getId());
		} else {
			collectedInfo.setValue(pd, val, instanceName);
			dataCollected = true;
			responseReceivedPDs.add(pd.getId());
		}
		return dataCollected;
	}

	/**
	 * Raises the VM poll counter once per batched query, not once per entity.
	 */
	private static PerfEntityMetricBase[] getPerfEntityMetricBase(PerformanceManager perfManager, PerfQuerySpec[] perfQuerySpecArr) throws HostCommunication, InvalidArgument, Exception {
		DataCollectionAudit audit = DataCollectionAudit.getInstance();
		audit.incrementVMPollCount();
		return perfManager.queryPerf(perfQuerySpecArr);
	}

	/**
	 * Builds one query spec for an entity covering every known counter path, with all instances,
	 * over the last pollInterval seconds of server time. It returns null when no path is known or
	 * any step throws, and the caller then leaves the entity out of the query.
	 */
	private static PerfQuerySpec getPerfQuerySpec(ManagedObjectReference entityMor, String[] counterPathArr, Calendar serverCurrtime, Map counterInfoMap, Integer pollInterval, Integer refreshInterval) {
		try {
			int counterId = -1;
			int numOfCounters = counterPathArr.length;
			List<PerfMetricId> perfMetricIdList = new ArrayList();
			for (int j = 0; j < numOfCounters; j++) {
				String perfCounter = counterPathArr[j];
				// Paths absent from the counter map are skipped silently, so a polled data with an
				// unknown oid simply gets no value.
				if (counterInfoMap.containsKey(perfCounter)) {
					VICounterInfo cinfo = (VICounterInfo) counterInfoMap.get(perfCounter);
					counterId = cinfo.id;
					PerfMetricId pmid = new PerfMetricId();
					// "*" requests every instance of the counter, which is why results carry
					// per-CPU and other per-instance series.
					pmid.setInstance("*");
					pmid.setCounterId(counterId);
					perfMetricIdList.add(pmid);
				}
			}
			Calendar startTime = (Calendar) serverCurrtime.clone();
			// Field 13 is Calendar.SECOND, so with a 300 second period and a server time of
			// 12:05:00 the window starts at 12:00:00.
			startTime.add(13, pollInterval.intValue() * -1);
			if (perfMetricIdList.isEmpty()) {
				return null;
			}
			PerfMetricId[] perfArray = perfMetricIdList.toArray(new PerfMetricId[perfMetricIdList.size()]);
			PerfQuerySpec pqSpec = new PerfQuerySpec();
			pqSpec.setEntity(entityMor);
			pqSpec.setMetricId(perfArray);
			pqSpec.setStartTime(startTime);
			pqSpec.setEndTime(serverCurrtime);
			// Without a positive refresh rate no interval id is sent, and the query spec carries
			// only the time window.
			if (refreshInterval.intValue() > 0) {
				pqSpec.setIntervalId(refreshInterval);
			}
			return pqSpec;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Synchronized and re-checked, so when several pollers find the cache empty only the first
	 * fetches counters from the server and the others reuse its result.
	 */
	private static synchronized Map updateCountersInfoMap(String targetMO) {
		Map counterInfoMap = VMwareServerObject.getInstance(targetMO).getCountersInfo();
		String debug = "VMwareRequestServer.updateCountersInfoMap() :: Counters info not obtained from device : ";
		if (counterInfoMap == null || counterInfoMap.isEmpty()) {
			counterInfoMap = VMwareAPIUtil.getServerAvailablePerfCounters(targetMO);
			// Only a non-empty result is cached, so an empty fetch is retried on the next poll.
			if (!counterInfoMap.isEmpty()) {
				VMwareServerObject.getInstance(targetMO).setCountersInfo(counterInfoMap);
				debug = "VMwareRequestServer.updateCountersInfoMap() :: Updated Counters info for the device : ";
			}
		}

		// The log line says whether the counters were updated or not obtained, based on whether a
		// non-empty map was stored.
		VirtualLogger.printLog(1, debug + targetMO);
		return counterInfoMap;
	}
}
