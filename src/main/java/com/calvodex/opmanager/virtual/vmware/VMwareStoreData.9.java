package com.calvodex.opmanager.virtual.vmware;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.SuppressAlarmDBUtil;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.virtual.util.VMDiscoveryStatus;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.calvodex.opmanager.virtual.vcache.VirtualDeviceCacheHandler;
import com.calvodex.opmanager.virtual.vmware.util.VMwareDBUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds the state of one discovery run for targetDev. Polls built for its entities collect in
 * viEntityPDList, alerts are raised or cleared for its NICs and HBAs, and MO names and IDs are
 * gathered for the cache update.
 */
public class VMwareStoreData {
	private Object vCenterIdObj= null;
	private String targetDev = null ; 
	private boolean discServerESX = Boolean.FALSE;
	private List<PolledData> viEntityPDList = null;
	private TopoAPI topoAPI = null;
	private ManagedObject mgdObj = null;
	private AlertAPI alertAPI = null;
	private List<String> newMOToCache = new ArrayList<String>();
	private List<Long> deleteFromCache = new ArrayList<Long>();
	
	/**
	 * Appends to viEntityPDList, which is shared across calls, so polls for several entities build
	 * up until addVirtualEntityPolls runs. Returns null when the type has no graphs, but the list
	 * built so far is left as it is. A graph with a missing GRAPHID or TIMEINTERVAL throws, and
	 * that one graph is skipped.
	 */
	private List<PolledData> updateVIEntityPDList(String entType, String entMOName, String datastoreType){
		VMwareUtil viUtil = VMwareUtil.getInstance(); 
                List<Map<String,Object>> graphLists = viUtil.getGraphNamesForVMwareEntity(entType);
		if(graphLists==null){
			return null;
		}
		List<String> esxBasedDefPDList = new ArrayList<String>();
		esxBasedDefPDList.add("VMware-datastoreSummaryFreeSpace");
		esxBasedDefPDList.add("VMware-datastoreSummaryFreeSpacePercentage");
		if(viEntityPDList == null){
			viEntityPDList = new ArrayList<PolledData>();
		}
		PolledData pd = null;
		for(Map<String,Object> graphDetails : graphLists){
			try{
                            String graphName = (String)graphDetails.get("GRAPHNAME");
                            // ESX servers and vSAN datastores only get the free space polls
                            if(discServerESX && !esxBasedDefPDList.contains(graphName)){
                                    continue;
                            }
                            if("VSAN".equals(datastoreType) && !esxBasedDefPDList.contains(graphName)){
                                continue;
                            }
                            pd = new PolledData();
                            pd.setParentObj(entMOName);
                            pd.setName((String)graphDetails.get("GRAPHNAME"));
                            pd.setGraphID(graphDetails.get("GRAPHID").toString());
                            pd.setPolicyName((String)graphDetails.get("GRAPHNAME"));
                            pd.setAgent(entMOName);
                            pd.setDnsName(entMOName);
                            pd.setReportingServer(VMDiscoveryStatus.getInstance().getParentMOName(targetDev));
                            pd.setOid((String)graphDetails.get("OID"));
                            pd.setActive(true);
                            pd.setProtocol("VIWebService");
                            // TIMEINTERVAL must be a Long. intValue truncates it to the int period
                            // the poll takes.
                            Long timeInterval = (Long)graphDetails.get("TIMEINTERVAL");
                            int period = timeInterval.intValue();
                            pd.setPeriod(period);
                            pd.setCommunity(entType);

                            viEntityPDList.add(pd);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return viEntityPDList;
	}
	
	/**
	 * Each poll is added on its own, so one failure is logged and the rest are still added. The
	 * list is not cleared here, so calling this again would add the same polls again.
	 */
	private void addVirtualEntityPolls(){
		if(viEntityPDList == null){
			return;
		}
		try {
                    PollAPI pollAPI= (PollAPI) NmsUtil.getAPI("PollAPI");
                    for(PolledData pdToAdd : viEntityPDList){
                        try {
                            pollAPI.addPoll(pdToAdd);
                        } catch (Exception ex) {
                            VirtualLogger.printErr(1,(pdToAdd.getOid()) +"Error occured on adding polleddata : "+pdToAdd.getKey()+" : error : "+ex.getMessage(), null);
                        }
                    }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Renames the MO only when its cached display name differs from the entity name. Blank or null
	 * names, or a missing topoAPI, make this a no-op. The object is checked out before the update
	 * and unlocked after it. The catch also tries to unlock so the lock is not left held.
	 */
	private void checkAndUpdateDisplaynameAsEntityName(String moName, String newEntityName) {
		String displayName = "";
		try {
			if (moName != null && topoAPI != null && newEntityName !=null && !newEntityName.equals("") 
					&& !moName.equals("")) {
				displayName = DeviceCacheHandler.getInstance().getDevice(moName).getDisplayName();
				if (displayName != null && !displayName.equals(newEntityName)) {
					mgdObj = topoAPI.checkOut(moName, 5);
					if (mgdObj != null) {
						mgdObj.setDisplayName(newEntityName);
						topoAPI.updateObject(mgdObj);
						topoAPI.unlock(mgdObj);
						VirtualLogger.printLog(4,"updated displayname of "+moName + " from "+displayName +" to "+newEntityName);
					}
				}
			}
		}catch (Exception ex) {
			try {
				topoAPI.unlock(mgdObj);
			} catch (Exception e) {
				VirtualLogger.printErr(1, "Exception while unlocking " + moName + " updating displayname of "+moName + " from "+displayName +" to "+newEntityName, e);
			}
			VirtualLogger.printErr(1, "Exception in updating displayname of "+moName + " from "+displayName +" to "+newEntityName,ex);
		}
	}
	
    /**
     * Picks the address to poll a VM by, taking the first non-blank value. With pollUsingIPAddress
     * the order is vmIP, then the resolved DNS name, then the entity name. Otherwise it is the
     * resolved DNS name, then vmIP, then the entity name. Returns "" when all are blank. On any
     * exception, including a null flag, it falls back to vmIP.
     */
    private String getCollectMachineNameforVM(String vmIP, String vmDNS,String vmEntityName,Boolean pollUsingIPAddress) {
        String collectMachineName = "";
        try {
            if (pollUsingIPAddress) {
                if (!VirtualizationUtil.isNullOrBlank(vmIP)) {
                    collectMachineName = vmIP;
                } else {
                    String ipAddress = checkAndGetIPAdressFromDNS(vmDNS, vmEntityName);
                    if (!VirtualizationUtil.isNullOrBlank(ipAddress)) {
                        collectMachineName = ipAddress;
                    } else if (!VirtualizationUtil.isNullOrBlank(vmEntityName)) {
                        collectMachineName = vmEntityName;
                    }
                }
            } else {
                String ipAddress = checkAndGetIPAdressFromDNS(vmDNS, vmEntityName);
                if (!VirtualizationUtil.isNullOrBlank(ipAddress)) {
                    collectMachineName = ipAddress;
                } else if (!VirtualizationUtil.isNullOrBlank(vmIP)) {
                    collectMachineName = vmIP;
                } else if (!VirtualizationUtil.isNullOrBlank(vmEntityName)) {
                    collectMachineName = vmEntityName;
                }
            }
        } catch (Exception ex) {
            if(!VirtualizationUtil.isNullOrBlank(vmIP)){
                collectMachineName = vmIP;
            }
            VirtualLogger.printErr(1,"Exception while setting collectMachineName for "+vmEntityName,ex);
        } 
        return collectMachineName;
    }
    
    /**
     * Resolves vmDNS, or the entity name when vmDNS is blank. If resolution fails, the original
     * vmDNS comes back unchanged. A resolvable hostname like "vm01" gives its IP, but an
     * unresolvable one is returned as "vm01", not an IP.
     */
    private String checkAndGetIPAdressFromDNS(String vmDNS, String vmEntityName ) {
        String ipAddress = vmDNS;
        try {                
            if (VirtualizationUtil.isNullOrBlank(vmDNS)) {
                vmDNS = vmEntityName;
            }
            InetAddress inAddr = InetAddress.getByName(vmDNS);
            ipAddress = inAddr.getHostAddress();
        } catch (Exception ex) {
            VirtualLogger.printErr(4, "Exception while resolving dns to ip for " + vmDNS, ex);
        }
        return ipAddress;
    }    
	
	/**
	 * No NIC or HBA alerts are raised while the parent device is unmanaged or its alarms are
	 * suppressed.
	 */
	private void checkForEntityAlerts(){
		try{
			String parentMOName = VMDiscoveryStatus.getInstance().getParentMOName(targetDev);
			boolean isAlarmSuppressed = SuppressAlarmDBUtil.isDeviceInSuppressionState(parentMOName);
			if(!(VirtualizationUtil.isDeviceInManagedState(parentMOName))||isAlarmSuppressed){
				return;
			}
			checkNICStatusForAlert();
			checkHBAStatusForAlert();
		}catch(Exception e){
			VirtualLogger.printErr(1, "Exception while checking Entity Alerts for device "+targetDev , e);
		}
	}
	
	/**
	 * The entity key must match the one used when raising, "VMware_HBA_" or "VMware_NIC_" plus the
	 * row ID. For example, UPLINK_ID 42 gives "VMware_NIC_42".
	 */
	private void deleteEntityAlert(List<Long> entityIDList, String entityType) {
		try {
			String toAppend = null;
			if (entityType.equalsIgnoreCase("HostBusAdapter")) {
				toAppend = "VMware_HBA_";
			} else if (entityType.equalsIgnoreCase("PhysicalNic")) {
				toAppend = "VMware_NIC_";
			}
			for (Long entityID : entityIDList) {
				String alertEntity = toAppend + entityID;
				deleteAlert(alertEntity);
			}
		} catch (Exception e) {
			VirtualLogger.printErr(1, "Exception while deleting Alerts for device "
					+ targetDev + " for entity type " + entityType, e);
		}
	}
	
	/**
	 * A removed host is looked up by its host ID in the host-system network and HBA tables.
	 */
	private void deleteEntityAlertForRemovedHost(Long hostID) {
		try {
			DataObject hostNetDO = VMwareDBUtil.getInstance().getHostSystemNetworkDO(hostID);
			if(hostNetDO!= null && !hostNetDO.isEmpty()){
				Iterator nicItr = hostNetDO.getRows("VwPhysicalNicProps");
				while (nicItr.hasNext()) {
					Long nicId = (Long) ((Row) nicItr.next()).get("UPLINK_ID");
					String alertNICEntity = "VMware_NIC_" + nicId;
					deleteAlert(alertNICEntity);
				}
			}
			DataObject hostHbaDO = VMwareDBUtil.getInstance().getHostSystemHBASCSITargetDO(hostID);
			if(hostHbaDO!= null && !hostHbaDO.isEmpty()){
				Iterator hbaItr = hostHbaDO.getRows("VwHostBusAdapters");
				while (hbaItr.hasNext()) {
					Long hbaId = (Long) ((Row) hbaItr.next()).get("VHOSTHBA_ID");
					String alertHBAEntity = "VMware_HBA_" + hbaId;
					deleteAlert(alertHBAEntity);
				}
			}
		} catch (Exception e) {
			VirtualLogger.printErr(1, "Exception while deleting Alerts for removed host device hostID "
					+ hostID + " for parent device "+targetDev, e);
		}
	}
	
	/**
	 * A duplicate host is looked up by its MOID through the vCenter NIC and HBA queries.
	 */
	private void deleteEntityAlertForDupHost(Long hostMoid) {
		try{
			DataObject allNICDO = VMwareDBUtil.getInstance().getvCenterNICDO(hostMoid);
			Iterator it = null;
			if (allNICDO != null && !allNICDO.isEmpty()) {
				it = allNICDO.getRows("VwPhysicalNicProps");
				while (it.hasNext()) {
					Long nicId = (Long) ((Row) it.next()).get("UPLINK_ID");
					String alertNICEntity = "VMware_NIC_" + nicId;
					deleteAlert(alertNICEntity);
				}
			}
			DataObject allHBADO = VMwareDBUtil.getInstance().getvCenterHBADO(hostMoid);
			if(allHBADO!=null && !allHBADO.isEmpty()){
				Iterator itr = allHBADO.getRows("VwHostBusAdapters");
				while(itr.hasNext()){
					Long hbaid = (Long)((Row) itr.next()).get("VHOSTHBA_ID");
					String alertHBAEntity = "VMware_HBA_" + hbaid;
					deleteAlert(alertHBAEntity);
				}
			}
		}catch(Exception e){
			VirtualLogger.printErr(1, "Exception while deleting Alerts for duplicate host device MOID "
					+ hostMoid, e);
		}
	}
	
	/**
	 * With discovery type 1, only disconnected NICs raise an event and earlier alerts are not
	 * consulted. Otherwise an event is raised only when the clear and critical state flips against
	 * the existing alert. With no existing alert, only a disconnect is raised, so a "connected"
	 * event is sent only to clear an earlier alert.
	 */
	private void checkNICStatusForAlert() {
		try {
			String parentMOName = VMDiscoveryStatus.getInstance().getParentMOName(targetDev);
			Long serverMoid = VMDiscoveryStatus.getInstance().getParentMOID(targetDev);
			DataObject allNICDO = VMwareDBUtil.getInstance().getvCenterNICDO(serverMoid);
			Iterator it = null;
			int clearSeverity = SeverityInfo.getInstance().getClear();
			int criticalSeverity = SeverityInfo.getInstance().getValue("Critical");
			if (allNICDO != null && !allNICDO.isEmpty()) {
				it = allNICDO.getRows("VwPhysicalNicProps");
				DeviceCache mo = DeviceCacheHandler.getInstance().getDevice(parentMOName);
				while (it.hasNext()) {
					Boolean raiseAlert = Boolean.FALSE;
					Row nicRow = ((Row) it.next());
					String nicName = (String) nicRow.get("UPLINK_NAME");
					boolean status = (Boolean) nicRow.get("CONNECT_STATUS");
					Long nicId = (Long) nicRow.get("UPLINK_ID");
					int severity = clearSeverity;
					if (!status) {
						severity = criticalSeverity;
					}
					String eventEntity = "VMware_NIC_" + nicId;
					String eventMsg = "Physical NIC "+nicName +" connected";
					if (VMDiscoveryStatus.getInstance().getDiscoveryType(targetDev) == 1) {
						if (severity != clearSeverity) {
							eventMsg = "Physical NIC "+nicName +" disconnected";
							raiseAlert = Boolean.TRUE;
						}
					} else {
						Alert alert = getAlert(eventEntity);
						if (alert != null) {
							int prevSeverity = alert.getSeverity();
							if(severity == clearSeverity && prevSeverity != clearSeverity){
								eventMsg = "Physical NIC "+nicName +" connected";
								raiseAlert = Boolean.TRUE;
							} else if(severity != clearSeverity && prevSeverity == clearSeverity){
								eventMsg = "Physical NIC "+nicName +" disconnected";
								raiseAlert = Boolean.TRUE;
							}
						} else {
							if(severity != clearSeverity){
								eventMsg = "Physical NIC "+nicName +" disconnected";
								raiseAlert = Boolean.TRUE;
							}
						}
					}
					if (raiseAlert) {
						VirtualLogger.printLog(4,"Physical NIC Alert : " + nicName
								+ " with severity : " + severity + " for "
								+ targetDev);
						OpManagerServerUtil.generateEvent(parentMOName, severity, eventEntity,
								mo.getCategory(), eventMsg,
								"VMware-Discovery", mo.getDisplayName(),
								"VMware-Discovery");
					}
				}
			}
		} catch (Exception e) {
			VirtualLogger.printErr(1, "Exception while checking NIC Alerts for device "
					+ targetDev, e);
		}
	}

	/**
	 * Online maps to clear, Unbound or Offline to Attention, and Fault to Trouble. The same rules
	 * as for NICs decide when to raise. Because only clear and non-clear are compared, a move
	 * between Attention and Trouble while an alert exists raises nothing.
	 */
	private void checkHBAStatusForAlert() {
		try {
			String parentMOName = VMDiscoveryStatus.getInstance().getParentMOName(targetDev);
			Long serverMoid = VMDiscoveryStatus.getInstance().getParentMOID(targetDev);
			Iterator it = null;
			DataObject allHBADO = VMwareDBUtil.getInstance().getvCenterHBADO(serverMoid);
			int clearSev = SeverityInfo.getInstance().getClear();
			int attentionSev = SeverityInfo.getInstance().getValue("Attention");
			int troubleSev = SeverityInfo.getInstance().getValue("Trouble");
			if (allHBADO != null && !allHBADO.isEmpty()) {
				it = allHBADO.getRows("VwHostBusAdapters");
				DeviceCache mo = DeviceCacheHandler.getInstance().getDevice(parentMOName);
				while (it.hasNext()) {
					Boolean raiseAlert = Boolean.FALSE;
					Row hbaRow = ((Row) it.next());
					Map hbaProperties = new HashMap();
					String hbaDevice = (String) (String) hbaRow.get("HBA_DEVICE");
					String hbaStatus = (String) (String) hbaRow.get("HBA_STATUS");
					Long hbaid = (Long) (Long) hbaRow.get("VHOSTHBA_ID");
					int severity = clearSev;
					// Unknown adapter states raise no alert
					if (hbaStatus.equalsIgnoreCase("Online")) {
						severity = clearSev;
					} else if (hbaStatus.equalsIgnoreCase("Unbound")
							|| hbaStatus.equalsIgnoreCase("Offline")) {
						severity = attentionSev;
					} else if (hbaStatus.equalsIgnoreCase("Fault")) {
						severity = troubleSev;
					} else {
						continue;
					}
					String eventEntity = "VMware_HBA_" + hbaid;
					String eventMsg = "Host Bus Adapter " + hbaDevice + " status changed to "+hbaStatus;
					if (VMDiscoveryStatus.getInstance().getDiscoveryType(targetDev) == 1) {
						if (severity != clearSev) {
							raiseAlert = Boolean.TRUE;
						}
					} else {
						Alert alert = getAlert(eventEntity);
						if (alert != null) {
							int prevSeverity = alert.getSeverity();
							if(severity == clearSev){
								if(prevSeverity != clearSev){
									raiseAlert = Boolean.TRUE;
								}
							}else if(severity != clearSev){
								if(prevSeverity == clearSev){
									raiseAlert = Boolean.TRUE;
								}
							}
						} else {
							if(severity != clearSev){
								raiseAlert = Boolean.TRUE;
							}
						}
					}
					if (raiseAlert) {
						VirtualLogger.printLog(4,"Storage Adapter Alert : "
								+ hbaDevice + " with severity : " + severity
								+ " for " + targetDev);
						OpManagerServerUtil.generateEvent(parentMOName, severity, eventEntity,
								mo.getCategory(), eventMsg,
								"VMware-Discovery", mo.getDisplayName(),
								"VMware-Discovery");
					}
				}
			}

		} catch (Exception e) {
			VirtualLogger.printErr(1, "Exception while checking HBA Alerts for device "
					+ targetDev, e);
		}
	}
	
	/**
	 * Looks up AlertAPI once and keeps it for later calls. Returns null when the API or the lookup
	 * fails, and callers treat that as no earlier alert, so a non-clear status is raised again.
	 */
	private Alert getAlert(String entity) {
		if (alertAPI == null) {
			try {
				alertAPI = (AlertAPI) NmsUtil.getAPI("AlertAPI");
			} catch (Exception e) {
				return null;
			}
		}
		Alert alert = null;
		try {
			alert = alertAPI.getAlert(entity);
		} catch (Exception e) {
			VirtualLogger.printErr(1, "Exception while getting previous NIC/HBA Alerts for device "
					+ targetDev, e);
		}
		return alert;
	}
	
	/**
	 * A missing alert is a no-op. A checked-out alert stays locked until the finally block, which
	 * unlocks it even after it has been deleted.
	 */
	private void deleteAlert(String entity) {
		if (alertAPI == null) {
			try {
				alertAPI = (AlertAPI) NmsUtil.getAPI("AlertAPI");
			} catch (Exception e) {
				return;
			}
		}
		Alert alert = null;
		try {
			alert = alertAPI.checkOutIfAvailable(entity);
			if (alert != null) {
				alertAPI.deleteAlert(alert, true);
				OpManagerServerUtil.sendNotification(entity,38, null, "rmiuser", null);
			} 
		} 
		catch (Exception e) {
			VirtualLogger.printErr(1, "Exception while deleting NIC/HBA Alerts for device "
					+ targetDev+" Alert Entity : "+entity, e);
		} finally {
			if (alert != null) {
				try {
					alertAPI.unlock(alert);
				} catch (Exception ex) {
					VirtualLogger.printErr(1, "Exception: " + "unlock Alert Object", ex);
				}
			}
		}
	}
	
        /**
         * Only discovery type 2 passes vCenterIdObj as the parent ID, and it must hold a Long.
         * Every other type passes -1.
         */
        public void handleVMwareCacheUpdate(){
            try {
                int disType = VMDiscoveryStatus.getInstance().getDiscoveryType(targetDev);
                Long parentID = -1L;
                if(disType == 2){
                    parentID = (Long)vCenterIdObj;
                }
                VirtualDeviceCacheHandler.getInstance().updateVMwareCacheDisc(newMOToCache, deleteFromCache, parentID,disType);
            } catch (Exception e) {
                VirtualLogger.printErr(1, "Exception: while handling VMware cache update during discovery/rediscovery", e);
            }
        }
}
