/*
 * Connects Nutanix inventory rows for clusters, hosts, VMs, disks and storage with OpManager
 * managed objects (MOs), their polled data (PDs) and several in-memory caches. Mapping, unmapping
 * and deletion flows find the MO for an entity, change its virtual type and selection state, and
 * then re-point, create or disable its PDs, writing the same changes into the caches. Rediscovery
 * tasks for parent servers go onto one shared scheduler. The read helpers turn DataObject rows
 * into lists of string-keyed maps, dividing capacities by 1024 and formatting them with the shared
 * two-decimal pattern. populateCache fills the MO-name-to-UUID map, the all-VM UUID set and the
 * device credential cache at start, and the mutating methods below add to and remove from them.
 */
package com.calvodex.opmanager.nutanix;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.management.transaction.UserTransactionException;
import com.adventnet.me.opmanager.adaptivethresholds.AdaptiveThresholdDBUtil;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.poll.NmsPollException;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.store.NmsStorageException;
import com.adventnet.nms.topodb.DBServer;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.AccessDeniedException;
import com.adventnet.nms.util.IPv6UtilManager;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.TimeoutException;
import com.adventnet.nms.util.WatchUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;

import java.rmi.RemoteException;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Instance methods such as updateMO, unMapEntity, mapVMWithMO, the ID lookups and the credential
 * helpers are reached through getInstance. The other helpers are static and share the static
 * fields below.
 */
public class NutanixUtil {
	/**
	 * Fetched from NmsUtil on first use by updateVirtualType or checkDevicePresentInOPM and reused
	 * afterwards, so both methods share one TopoAPI handle.
	 */
	private static TopoAPI topoAPI = null;
	private static NutanixUtil nxUtil = null;
	/**
	 * The pattern keeps at most two fraction digits and drops trailing zeros. With the division by
	 * 1024 used throughout, 1536 becomes "1.5", 2048 becomes "2" and 1000 becomes "0.98".
	 */
	private static DecimalFormat df = new DecimalFormat("###.##");

	private NutanixUtil() {}

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static NutanixUtil getInstance(){
		if(nxUtil == null) {
			nxUtil = new NutanixUtil();
		}
		return nxUtil;
	}

	/**
	 * Queues one rediscovery task per parent server UUID found in the database. A failure while
	 * building or scheduling one server's task is logged, and the loop moves on to the next UUID.
	 * The outer catch covers the UUID lookup itself.
	 */
	public void scheduleNutanixRediscovery() {
		try {
			// Returns an empty list when the lookup fails, so a database error here schedules
			// nothing.
			List<String> nutanixInfo = getAllParentServerInfo();
			for (String uuid : nutanixInfo) {
				try {
					NutanixServerObject serverObj = NutanixServerObject.getInstance(uuid);
					// The server object itself is handed over as the runnable task. Its start time
					// is 30 added to the current epoch milliseconds.
					scheduleNutanixRediscovery(serverObj, (System.currentTimeMillis()+30));
				} catch(Exception e) {
					NutanixLogger.printErr(1, "Exception in scheduleNutanixRediscovery", e);
				}
			}
		} catch(Exception e) {
			NutanixLogger.printErr(1, "Exception in scheduleNutanixRediscovery", e);
		}
	}

	/**
	 * All Nutanix rediscovery tasks share one scheduler named NUTANIX_REDISCOVERY. It is created
	 * and started only when the lookup finds none, so later calls just add tasks to the running
	 * scheduler.
	 */
	public static void scheduleNutanixRediscovery(Runnable rediscTask, long timeToSchedule){
		String schName = "NUTANIX_REDISCOVERY";
		Scheduler sch = Scheduler.getScheduler(schName);

		NutanixLogger.printLog(1, "Scheduling the rediscovery task" );

		if(sch==null) {
			// A configured thread count is used when one exists. -1 from the lookup means none is
			// set, and the pool falls back to 10 threads.
			int maxThreadNo = Scheduler.getNoOfThreadsSpecified(schName);
			if (maxThreadNo == -1)
				maxThreadNo = 10;
			sch = Scheduler.createScheduler(schName, maxThreadNo);
			// The scheduler is started before the first task is added, so that task is queued on a
			// running scheduler.
			sch.start();
		}
		sch.scheduleTask( rediscTask, timeToSchedule);
	}

	/**
	 * Instance form that passes null as the display name, so only type, vendor, category and
	 * virtual type can change.
	 */
	public void updateVirtualType(String moName,String virtualType,String type) {
		updateVirtualType(moName, virtualType, type, null);
	}

	/**
	 * Checks out the MO, changes fields in memory and writes back only when at least one field
	 * changed; the finally block unlocks in every path. Type, vendor and category "Server" are set
	 * only when the current type is blank or the unknown type, and the display name only when a
	 * non-blank name differs ignoring case. Example: an MO of unknown type, same virtual type and
	 * a null name has its type and vendor set and gets one updateObject call.
	 */
	public static void updateVirtualType(String moName,String virtualType,String type, String name) {
		boolean updateDone = Boolean.FALSE;
		OpManagerObject opmObj = null;
		if(topoAPI == null) {
			topoAPI = (TopoAPI)NmsUtil.getAPI("TopoAPI");
		}
		try {
			// checkOut hands back the object locked, which is why every exit, the early return
			// included, passes through the unlock in finally.
			opmObj = (OpManagerObject)topoAPI.checkOut(moName,5);
			if(opmObj==null){
				topoAPI.unlock(opmObj);
				return;
			}
			String deviceType = opmObj.getType();
			String dispName = opmObj.getDisplayName();
			String oldVirtualType = opmObj.getVirtualType();

			// The vendor and the category are set even when the type argument is blank. A blank
			// type therefore leaves the device type unchanged but still assigns the Nutanix vendor
			// and the Server category.
			if(isNullOrBlank(deviceType) || NutanixConstants.unknown_TYPE.equalsIgnoreCase(deviceType)){
				Long vendorID = DevicePackageHandler.getInstance().getVendorID(NutanixConstants.nutanix_VENDOR);
				if(!isNullOrBlank(type)){
					opmObj.setType(type);
				}
				opmObj.setVendorID(vendorID);
				updateDone = Boolean.TRUE;
				opmObj.setCategory("Server");
			}
			// The name check ignores case, so "HostA" against "hosta" causes no write.
			if(!isNullOrBlank(name)&&!dispName.equalsIgnoreCase(name)) {
				opmObj.setDisplayName(name);
				updateDone = Boolean.TRUE;
			}
			// An MO with no virtual type yet is treated as differing from the given one.
			if(oldVirtualType == null || !oldVirtualType.equalsIgnoreCase(virtualType)) {
				opmObj.setVirtualType(virtualType);
				updateDone = Boolean.TRUE;
			}
			// Logs the managed state at error level on every call, whether or not an update
			// follows.
			NutanixLogger.printErr(1, moName+" its managed state is :"+opmObj.getManaged() ,null );
			if(updateDone){
				// Runs only when one of the three checks above changed a field. A call that
				// changes nothing costs only the checkout and the unlock.
				topoAPI.updateObject(opmObj,Boolean.FALSE.booleanValue(),Boolean.TRUE.booleanValue());
			}
		}
		catch(RemoteException| AccessDeniedException| TimeoutException| NmsStorageException| UserTransactionException | NullPointerException e){
			// Topology failures, including a NullPointerException from a missing field, are logged
			// and not rethrown, so the caller continues as if the update had happened.
			NutanixLogger.printErr(1, "Exception while updating virtual Type for mo :" + moName, e);
		}
		finally{
			try{
				// Runs after both the early return and the exception path. A failure to unlock is
				// only logged.
				topoAPI.unlock(opmObj);
			}
			catch(Exception e){
				NutanixLogger.printErr(1, "Exception while updating virtual Type for mo :" + moName, e);
			}
		}

	}

	/**
	 * Returns the MOID of the device at the given address after tagging it with the entity's
	 * virtual type and polled data. It returns -1 when no MO matches, when the MO is already a
	 * Nutanix host or cluster, or when it is a VM whose selection state is above -2. updateProps
	 * must carry uuid, template, virtualType and parentMO. osType is optional and falls back to
	 * template.
	 */
	public long updateMO(String ipAddress, String devName, Map updateProps) throws Exception {
		// An absent or invalid address is replaced by the address resolved from devName, so a
		// caller may pass only a device name.
		if(ipAddress == null || !VirtualizationUtil.isValidIPAddress(ipAddress)) {
			ipAddress = WatchUtil.getIP(devName);
		}

		// IPv6 addresses are rewritten through the IPv6 utility before the topology lookup.
		if(ipAddress != null && IPv6UtilManager.getIpv6Util().isIpv6Address(ipAddress)) {
			ipAddress = IPv6UtilManager.getIpv6Util().getIpv6Address(ipAddress);
		}

		// Only the first MO matching the address is considered.
		Map moDetails = checkDevicePresentInOPM(ipAddress);
		NutanixLogger.printLog(1, "updateMO:: devName: "+devName+" moDetails: "+moDetails);

		// moDetails always carries moid as a Long, -1 when nothing matched, so this unboxing never
		// meets null.
		long moid = (Long)moDetails.get("moid");
		String moName = (String)moDetails.get("moName");
		if(moid == -1 || moName == null) {
			return moid;
		}

		String vType = (String)moDetails.get("virtualType");

		// A blank virtual type marks a plain OPM device and skips straight to tagging.
		if(!isNullOrBlank(vType)) {
			// The MO of a Nutanix host or cluster is never re-tagged as another entity.
			if(vType.equals(NutanixConstants.nutanix_HOST) || vType.equals(NutanixConstants.nutanix_CLUSTER)) {
				return -1;
			}

			if(vType.equals(NutanixConstants.nutanix_VM)) {
				DataObject vmDO = NutanixDBUtil.getInstance().getVMDO(moid);
				// An MO typed as a VM but without a Nutanix VM row is managed again and then
				// re-tagged below.
				if(vmDO.isEmpty()) {
					APIUtil.getInstance().setManaged(null, moName, "Device", true);
				}
				else {
					int selState = (int)vmDO.getRow("NXVMPROPS").get("SELECTIONSTATE");
					// -5 marks an orphaned VM
					if(selState == -5) {
						// The orphaned VM's MO is managed again and its old VM-to-MO row deleted,
						// so the MO can be attached to the new entity below. On server role 2 the
						// same delete criteria is also forwarded through MonitorNotifier.
						APIUtil.getInstance().setManaged(null, moName, "Device", true);
						Long entID = Long.parseLong(vmDO.getRow("NXVMPROPS").get("VM_ID").toString());
						Criteria delCrit = new Criteria(new Column("NXVMTOMOMAP", "VM_ID"),entID, QueryConstants.EQUAL );
						MickeyLiteUtil.getPersistence().delete(delCrit);
						if ( NmsUtil.getServerRole() == 2 ) {
							MonitorNotifier.sendDeleteCriteria(delCrit, 365);
						}
					}
					else if(selState > -2) {
						return -1;
					}
				}
			}
		}
		// The cache entry is written before the MO update, so the UUID is cached even when
		// updateVirtualType only logs a failure.
		NutanixConstants.moNameVsUuid.put(moName, updateProps.get("uuid").toString());
		String template = updateProps.get("template").toString();
		// Example: osType "Linux" gives the type Linux, while an absent or empty osType gives the
		// template name.
		String type = (updateProps.get("osType")!=null && !updateProps.get("osType").toString().equals(""))?updateProps.get("osType").toString():template;
		String parentMo = (String)updateProps.get("parentMO");
		updateVirtualType(moName, updateProps.get("virtualType").toString(), type,devName);

		// Polled data follows the virtual type change. Existing PDs are pointed at parentMo, or
		// new ones are created from the template.
		checkAndUpdatePDs(moName, template, parentMo);

		NutanixLogger.printLog(1, "updateMO:: After virtual type and PDs update for moName: "+moName+" having moid "+moid+" of virtualtype: "+updateProps.get("virtualType"));
		return moid;
	}

	/**
	 * Re-points or creates Nutanix polled data for moName. PDs are found by protocol and agent,
	 * and only the first one's reporting server is tested. If it is null, empty or differs from
	 * parentMo, every PD gets parentMo, no owner and active state; if it already equals parentMo,
	 * nothing is modified. With no PDs the template is applied and adaptive-threshold PDs are
	 * registered. parentMo must be non-null whenever the first PD has a non-empty reporting
	 * server.
	 */
	public static void checkAndUpdatePDs(String moName, String template, String parentMo) {
		Properties match = new Properties();
		match.setProperty("protocol", NutanixConstants.nutanix_PROTOCOL);
		match.setProperty("agent", moName);
		Vector<PolledData> existPDs = VirtualizationUtil.getVirtualEntityPolledData(match);
		if(existPDs!=null && !existPDs.isEmpty()){
			PollAPI pollAPI = (PollAPI)NmsUtil.getAPI("PollAPI");
			PolledData testPD = existPDs.get(0);
			String checkRServer = testPD.getReportingServer();
			if(checkRServer == null || "".equals(checkRServer) || !parentMo.equals(checkRServer)){
				for(PolledData pd : existPDs) {
					pd.setOwnerName(null);
					pd.setReportingServer(parentMo);
					pd.setActive(true);
					try {
						// A failed modification is logged for that PD, and the remaining PDs are
						// still modified.
						pollAPI.modifyPoll(pd);
					} catch (RemoteException|NmsPollException|UserTransactionException ex) {
						NutanixLogger.printErr(1, "[Nutanix.exception] couldn't update polleddata for "+pd.getKey()+" : error : ", ex);
					}
				}
			}
		}
		else {
			// Applying the template creates the MO's PDs. The adaptive-threshold registration
			// comes second so that it sees them.
			VirtualizationUtil.applyMOType(moName, template, null, null, true);
			AdaptiveThresholdDBUtil.getInstance().addNewATPDsToATDetails(moName);
		}
	}

	/**
	 * Looks up a node by IP and returns a map with the keys moName, moid, virtualType and message,
	 * using only the first match. Example: no match gives a null moName, moid -1, a null
	 * virtualType and the add-failed message followed by the address. A match gives its name, MOID
	 * and virtual type with the existing-device message.
	 */
	public static Map checkDevicePresentInOPM(String ipAddress) throws Exception {
		Map resultMap = new HashMap(2);
		if (topoAPI == null) {
			topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
		}
		Properties criteria = new Properties();
		criteria.put("ipAddress", ipAddress);
		// Both criteria must hold, so only objects flagged as nodes with this exact address are
		// returned.
		criteria.put("isNode", "true");
		Vector devicesInDB = topoAPI.getObjectNamesWithProps(criteria);
		int size = devicesInDB.size();
		String returnString = NmsUtil.GetString("webclient.ipmonitoring.add.failed")+" : "+ipAddress;
		Long moid = -1L;
		String moName = null;
		String virtualType = null;
		if (size > 0) {
			String objectName = (String) devicesInDB.elementAt(0);
			OpManagerObject obj = (OpManagerObject) topoAPI.getByName(objectName);
			moName = objectName;
			moid = obj.getMoID();
			virtualType = obj.getVirtualType();
			returnString = NmsUtil.GetString("webclient.vimonitor.devices.vm.discovery.existingdevice");
		}
		resultMap.put("moName", moName);
		resultMap.put("moid", moid);
		resultMap.put("virtualType", virtualType);
		resultMap.put("message",returnString);
		return resultMap;
	}

	/**
	 * Clears Nutanix state when an MO is removed, choosing the branch by its virtual type. MOs
	 * whose virtual type is null or does not contain the Nutanix vendor text return at once.
	 * Errors in any branch are logged and not thrown.
	 */
	public static void checkAndDeleteNutanixDeviceInfo(OpManagerObject obj) {
		String vType = obj.getVirtualType();
		if (vType == null || !(obj.getVirtualType().contains(NutanixConstants.nutanix_VENDOR))) {
			return;
		}
		long moid = obj.getMoID();
		String moName = obj.getName();
		// A cluster MO loses its cache entry and is reset to the plain OPM device type. The
		// cascade below runs only when the cluster's entity ID equals its parent ID, that is, when
		// the row is the parent server record itself.
		if(vType.equalsIgnoreCase(NutanixConstants.nutanix_CLUSTER)) {
			try {
				DataObject clusterDO = NutanixDBUtil.getInstance().getClusterDO(moid);
				if (!clusterDO.isEmpty()) {
					Row entRow = clusterDO.getRow("NXENTITYPROPS");
					long entID = Long.parseLong(entRow.get("ENTITY_ID").toString());
					long parentID = Long.parseLong(entRow.get("PARENT_ID").toString());
					NutanixConstants.moNameVsUuid.remove(moName);
					getInstance().updateVirtualType(moName, NutanixConstants.nutanix_OPM_DEVICE, null);
					// Cascade order: forget the discovery entry, reset and disable the PDs of
					// every host and VM MO under the parent, drop all its VM UUIDs from
					// allVMsList, delete the parent properties row, and then remove the
					// rediscovery task.
					if(entID == parentID) {
						String parentUuid = entRow.get("ENTITY_UUID").toString();
						NutanixConstants.discoveryMap.remove(parentUuid);
						DataObject hostsDO = NutanixDBUtil.getInstance().getHostsMoDO(parentID);
						Iterator<Row> hostItr = hostsDO.getRows("ManagedObject");
						while(hostItr.hasNext()) {
							Row moRow = hostItr.next();
							String name = moRow.get("NAME").toString();
							NutanixConstants.moNameVsUuid.remove(name);
							getInstance().updateVirtualType(name, NutanixConstants.nutanix_OPM_DEVICE, null);
							disablePDs(name);
						}
						DataObject vmsDO = NutanixDBUtil.getInstance().getVMsMoDO(parentID);
						Iterator<Row> vmItr = vmsDO.getRows("ManagedObject");
						while(vmItr.hasNext()) {
							Row moRow = vmItr.next();
							String name = moRow.get("NAME").toString();
							NutanixConstants.moNameVsUuid.remove(name);
							getInstance().updateVirtualType(name, NutanixConstants.nutanix_OPM_DEVICE, null);
							disablePDs(name);
						}
						// This pass covers all VM entities of the parent, mapped or not, while the
						// pass above covers only VMs that have MOs.
						DataObject allVMsDO = NutanixDBUtil.getInstance().getVMDetailsDO(parentID);
						Iterator<Row> allVMsItr = allVMsDO.getRows("NXENTITYPROPS");
						while(allVMsItr.hasNext()) {
							Row vmRow = allVMsItr.next();
							String uuid = vmRow.get("ENTITY_UUID").toString();
							NutanixConstants.allVMsList.remove(uuid);
						}
						// Deletes the parent properties row by entity ID. On server role 2 the
						// same criteria is forwarded through MonitorNotifier.
						Criteria delCrit = new Criteria(new Column("NXPARENTPROPS", "ID"), entID, QueryConstants.EQUAL );
						MickeyLiteUtil.getPersistence().delete(delCrit);
						if ( NmsUtil.getServerRole() == 2 ) {
							MonitorNotifier.sendDeleteCriteria(delCrit, 365);
						}
						// The rediscovery task is removed last, after the parent row is gone.
						NutanixServerObject.getInstance(parentUuid).deleteRediscoveryTask();
					}
				}
			}
			catch(DataAccessException | NumberFormatException ex) {
				NutanixLogger.printErr(1,"Exception while handling MO deletion for the Cluster:"+moName, ex);
			}
			catch(Exception e){
				NutanixLogger.printErr(1,"Exception while handling MO deletion for the Cluster:"+moName, e);
			}
			return;
		}
		else if(vType.equalsIgnoreCase(NutanixConstants.nutanix_HOST)) {
			try {
				DataObject hostDO = NutanixDBUtil.getInstance().getHostDO(moid);
				Row host = hostDO.getRow("NXHOSTPROPS");
				long entID = Long.parseLong(host.get("HOST_ID").toString());
				UpdateQueryImpl updt = new UpdateQueryImpl("NXHOSTPROPS");
				updt.setCriteria(new Criteria(new Column("NXHOSTPROPS","HOST_ID"), entID, QueryConstants.EQUAL));
				updt.setUpdateColumn("SELECTIONSTATE", -1);
				NutanixConstants.moNameVsUuid.remove(moName);
				MickeyLiteUtil.getPersistence().update(updt);
				if ( NmsUtil.getServerRole() == 2 ) {
					// The same update query is forwarded on server role 2, as in the other
					// branches.
					MonitorNotifier.sendUpdateQuery(updt,365);
				}
			}
			catch(DataAccessException | NumberFormatException ex) {
				NutanixLogger.printErr(1,"Exception while handling MO deletion for the Host:"+moName, ex);
			}
			catch(Exception e){
				NutanixLogger.printErr(1,"Exception while handling MO deletion for the Host:"+moName, e);
			}
		}
		else if(vType.equalsIgnoreCase(NutanixConstants.nutanix_VM)) {
			try {
				DataObject vmDO = NutanixDBUtil.getInstance().getVMDO(moid);
				Row vm = vmDO.getRow("NXVMPROPS");
				long entID = Long.parseLong(vm.get("VM_ID").toString());
				int vmSelState = (int)vm.get("SELECTIONSTATE");
				// An orphaned VM (-5) has its entity row deleted and its UUID removed from
				// allVMsList. Any other VM keeps its rows and only moves to selection state -1.
				if(vmSelState == -5) {
					String uuid = vmDO.getRow("NXENTITYPROPS").get("ENTITY_UUID").toString();
					NutanixConstants.allVMsList.remove(uuid);
					Criteria vmDelCrit = new Criteria(new Column("NXENTITYPROPS", "ENTITY_ID"),entID, QueryConstants.EQUAL );
					MickeyLiteUtil.getPersistence().delete(vmDelCrit);
					if ( NmsUtil.getServerRole() == 2 ) {
						MonitorNotifier.sendDeleteCriteria(vmDelCrit, 365);
					}
				}
				else {
					UpdateQueryImpl updt = new UpdateQueryImpl("NXVMPROPS");
					updt.setCriteria(new Criteria(new Column("NXVMPROPS","VM_ID"), entID, QueryConstants.EQUAL));
					updt.setUpdateColumn("SELECTIONSTATE", -1);
					MickeyLiteUtil.getPersistence().update(updt);
					if ( NmsUtil.getServerRole() == 2 ) {
						MonitorNotifier.sendUpdateQuery(updt,365);
					}
				}
				// The cache entry goes in both VM cases, after the database change succeeds.
				NutanixConstants.moNameVsUuid.remove(moName);
			}
			catch(DataAccessException | NumberFormatException ex) {
				NutanixLogger.printErr(1,"Exception while handling MO deletion for the VM:"+moName, ex);
			}
			catch(Exception e){
				NutanixLogger.printErr(1,"Exception while handling MO deletion for the VM:"+moName, e);
			}
			return;
		}
	}

	/**
	 * Returns the MO name linked to a VM or host entity. It returns an empty name for any other
	 * type, a missing row or an error.
	 */
	public String getMoNameFromEntityId(long entityId, String vType){
		String moName = "";
		try {
			if(vType.equals(NutanixConstants.nutanix_VM)) {
				DataObject vmDO = NutanixDBUtil.getInstance().getNxVMMoDO(entityId);
				Row vmRow = vmDO.getFirstRow("ManagedObject");
				moName = vmRow.get("NAME").toString();
			}
			else if(vType.equals(NutanixConstants.nutanix_HOST)) {
				DataObject hostDO = NutanixDBUtil.getInstance().getNxHostMoDo(entityId);
				Row hostRow = hostDO.getFirstRow("ManagedObject");
				moName = hostRow.get("NAME").toString();
			}
		}
		catch(Exception ex) {
			NutanixLogger.printErr(1,"Exception while getting moname for entityid" + entityId, ex);
		}
		return moName;
	}

	/**
	 * Builds string properties for a cluster UUID: entID, moName, updtIntervel, autoVMDiscovery,
	 * dnsName and ipAddress. A UUID that is unknown or belongs to another entity type gives an
	 * empty map. An error partway leaves only the keys filled before it.
	 */
	public Map getServerProps(String uuid){
		Map<String, String> serverProps = new HashMap<String, String>();
		DataObject serverDO = NutanixDBUtil.getInstance().getIDFromUUID(uuid);
		NutanixLogger.printLog(1, "Getting server props for the uuid :"+uuid);
		if(serverDO!=null && !serverDO.isEmpty()){
			try {
				String type = serverDO.getRow("NXENTITYPROPS").get("ENTITY_TYPE").toString();
				if(type.equalsIgnoreCase(NutanixConstants.nutanix_CLUSTER)){
					long entID = Long.parseLong(serverDO.getRow("NXENTITYPROPS").get("ENTITY_ID").toString());
					DataObject clusterDO = NutanixDBUtil.getInstance().getClusterDOFromEntID(entID);
					serverProps.put("entID", entID+"");
					String moName = clusterDO.getRow("ManagedObject").get("NAME").toString();
					serverProps.put("moName", moName);
					serverProps.put("updtIntervel", clusterDO.getRow("NXPARENTPROPS").get("UPDATE_INTERVAL").toString());
					serverProps.put("autoVMDiscovery", clusterDO.getRow("NXPARENTPROPS").get("VM_DISCOVERY").toString());
					// The DNS name and IP come from the live topology object, not from the Nutanix
					// tables.
					OpManagerObject opObj = DBServer.comapi.comtorel.getOpManagerObject(moName);
					serverProps.put("dnsName", opObj.getDnsName());
					serverProps.put("ipAddress", opObj.getIpAddress());
					NutanixLogger.printLog(1, "Server props for the uuid :"+uuid+" moName: "+moName+" updtInterval: "+clusterDO.getRow("NXPARENTPROPS").get("UPDATE_INTERVAL")+" autoVMDiscovery: "+clusterDO.getRow("NXPARENTPROPS").get("VM_DISCOVERY"));
				}
			}
			catch(DataAccessException | NumberFormatException ex) {
				NutanixLogger.printErr(1,"Exception while retrieving server props from uuid :"+uuid, ex);
			}
			catch(Exception e){
				NutanixLogger.printErr(1,"Exception while retrieving server props from uuid :"+uuid, e);
			}
		}
		return serverProps;
	}
	/**
	 * Finds the parent cluster MO name through the cached UUID of moName, the parent ID stored for
	 * that UUID and the cluster's MO row. It returns null when any step fails, including when
	 * moName is not in the cache.
	 */
	public static String getParentMOName(String moName, String vType, long moid) {
		String parentMO = null;
		String uuid = NutanixConstants.moNameVsUuid.get(moName);
		try {
			long parentID = NutanixDBUtil.getInstance().getParentIDFromUUID(uuid);
			DataObject clusterDO = NutanixDBUtil.getInstance().getClusterDOFromEntID(parentID);
			Row moRow = clusterDO.getRow("ManagedObject");
			parentMO = moRow.get("NAME").toString();
		}catch(Exception e) {
			NutanixLogger.printErr(1, "Exception while retrieving parent mo name for MO : "+moName+" UUID is : "+uuid, e);
		}
		return parentMO;
	}

	/**
	 * Example: null, "" and "  " give true, while " a " gives false.
	 */
	public static boolean isNullOrBlank(String validateString){
		return (validateString == null || validateString.trim().equals(""));
	}

	public static String getUuidFromMO(String moName) {
		String uuid = "";

		return uuid;
	}

	/**
	 * Builds left-panel status entries for the clusters, hosts and VMs visible to the request.
	 * Each MO adds its own entry with Count "1", its status number as text and the severity label.
	 * Three MOs with the same status therefore give three entries, not one entry with count 3.
	 */
	public Map getNutanixLeftTabDetails(HttpServletRequest request) throws Exception {
		Map toReturn = new HashMap();
		ArrayList<Map> clusterList = new ArrayList<Map>();
		ArrayList<Map> hostList = new ArrayList<Map>();
		ArrayList<Map> vmList = new ArrayList<Map>();
		DataObject nxClusterMo = NutanixDBUtil.getInstance().getClusterMOs(request);
		if (nxClusterMo != null && !nxClusterMo.isEmpty()) {
			Iterator<Row> nxIter = nxClusterMo.getRows("ManagedObject");
			while (nxIter.hasNext()) {
				Row r = nxIter.next();
				Map im = new HashMap();
				im.put("Status", ((Integer) r.get("STATUS")).toString());
				im.put("Count", "1");
				im.put("Label", SeverityInfo.getInstance().getName((Integer) r.get("STATUS")));
				clusterList.add(im);
			}
		}
		DataObject nxHostsMo = NutanixDBUtil.getInstance().getHostsMOs(request);
		if(nxHostsMo != null && !nxHostsMo.isEmpty()) {
			Iterator<Row> nxHostIter = nxHostsMo.getRows("ManagedObject");
			while (nxHostIter.hasNext()) {
				Row r = nxHostIter.next();
				Map im = new HashMap();
				im.put("Status", ((Integer) r.get("STATUS")).toString());
				im.put("Count", "1");
				im.put("Label", SeverityInfo.getInstance().getName((Integer) r.get("STATUS")));
				hostList.add(im);
			}
		}
		DataObject nxVmMo = NutanixDBUtil.getInstance().getVMsMOs(request);
		if(nxVmMo != null && !nxVmMo.isEmpty()) {
			Iterator<Row> nxVmIter = nxVmMo.getRows("ManagedObject");
			while (nxVmIter.hasNext()) {
				Row r = nxVmIter.next();
				Map im = new HashMap();
				im.put("Status", ((Integer) r.get("STATUS")).toString());
				im.put("Count", "1");
				im.put("Label", SeverityInfo.getInstance().getName((Integer) r.get("STATUS")));
				vmList.add(im);
			}
		}
		// Each list is stored as an Object array, and a type with no MOs maps to an empty array.
		toReturn.put("Nutanix-Cluster", clusterList.toArray());
		toReturn.put("Nutanix-Host", hostList.toArray());
		toReturn.put("Nutanix-VM", vmList.toArray());
		return toReturn;

	}

	/**
	 * Collects ENTITY_UUID from every parent server row, skipping null rows. A database error
	 * yields the list built so far, which may be empty.
	 */
	public static List<String> getAllParentServerInfo() {
		List<String> parentUuids = new ArrayList<String>();
		try {
			DataObject parentDO = NutanixDBUtil.getInstance().getParentServersDO();
			if (parentDO!= null && !parentDO.isEmpty()) {
				Iterator outputIter = parentDO.getRows("NXENTITYPROPS");
				while(outputIter.hasNext()) {
					Row r = (Row) outputIter.next();
					if(r != null) {
						parentUuids.add((String) r.get("ENTITY_UUID"));
					}
				}
			}
		}
		catch (Exception e) {
			NutanixLogger.printErr(1, "Exception in getting Parent Uuids Info for Rediscovery schedule", e);
		}

		return parentUuids;
	}

	/**
	 * Fills the MO-to-UUID map, together with the cluster credentials, before the all-VM UUID set.
	 */
	public static void populateCache(){
		populateMOvsUUIDCache();
		populateAllVMsListCache();
	}

	/**
	 * Adds each VM UUID found to allVMsList. A bad row is logged and skipped without stopping the
	 * rest.
	 */
	public static void populateAllVMsListCache(){
		try {
			DataObject vmsDO = NutanixDBUtil.getInstance().getAllVMsListDO();
			if(vmsDO!=null && !vmsDO.isEmpty()){
				Iterator<Row> itr = vmsDO.getRows("NXENTITYPROPS");
				while(itr.hasNext()){
					try {
						Row entRow = itr.next();
						String uuid = entRow.get("ENTITY_UUID").toString();
						NutanixConstants.allVMsList.add(uuid);
					}
					catch(Exception ex) {
						NutanixLogger.printErr(1, "Exception while populating Nutanix VMs cache for a VM ", ex);
					}
				}

			}
		}
		catch(Exception e) {
			NutanixLogger.printErr(1, "Exception while populating Nutanix VMs cache", e);
		}
	}

	/**
	 * Fills moNameVsUuid from clusters, hosts and VMs in that order, following each entity row
	 * through its MO map row to the MO name. For clusters it also caches the server credential's
	 * port and timeout. Row errors are logged per row, but a DataAccessException from one of the
	 * three reads skips the reads after it.
	 */
	public static void populateMOvsUUIDCache(){
		try {
			DataObject clustersMOs = NutanixDBUtil.getInstance().getClusterMOs();
			Iterator<Row> itr = clustersMOs.getRows("NXENTITYPROPS");
			while(itr.hasNext()){
				try {
					Row entRow = itr.next();
					String uuid = entRow.get("ENTITY_UUID").toString();
					// The map row links the entity row to its ManagedObject row. An entity without
					// one fails at the name lookup and is logged as a row error.
					Row moMap = clustersMOs.getRow("NXCLUSTERTOMOMAP", entRow);
					Row moRow = clustersMOs.getRow("ManagedObject", moMap);
					String moName = moRow.get("NAME").toString();
					NutanixConstants.moNameVsUuid.put(moName, uuid);
					// updateDeviceCredCache ignores a null credential, so a cluster without one
					// gets no port or timeout entry.
					NutanixCredential nxCred = NutanixCredentialUtil.getInstance().getNutanixServerMOCredential(moName);
					getInstance().updateDeviceCredCache(moName, nxCred);
				}
				catch(Exception e) {
					NutanixLogger.printErr(1, "Exception while populating cache of MO vs UUID for cluster", e);
				}
			}
			DataObject hostsMOs = NutanixDBUtil.getInstance().getHostsMOs();
			Iterator<Row> hostItr = hostsMOs.getRows("NXENTITYPROPS");
			while(hostItr.hasNext()){
				try {
					Row entRow = hostItr.next();
					String uuid = entRow.get("ENTITY_UUID").toString();
					Row moMap = hostsMOs.getRow("NXHOSTTOMOMAP", entRow);
					Row moRow = hostsMOs.getRow("ManagedObject", moMap);
					String moName = moRow.get("NAME").toString();
					NutanixConstants.moNameVsUuid.put(moName, uuid);
				}
				catch(Exception e) {
					NutanixLogger.printErr(1, "Exception while populating cache of MO vs UUID for host", e);
				}
			}
			DataObject vmsMOs = NutanixDBUtil.getInstance().getVMsMOs();
			Iterator<Row> vmItr = vmsMOs.getRows("NXENTITYPROPS");
			while(vmItr.hasNext()){
				try {
					Row entRow = vmItr.next();
					String uuid = entRow.get("ENTITY_UUID").toString();
					Row moMap = vmsMOs.getRow("NXVMTOMOMAP", entRow);
					Row moRow = vmsMOs.getRow("ManagedObject", moMap);
					String moName = moRow.get("NAME").toString();
					NutanixConstants.moNameVsUuid.put(moName, uuid);
				}
				catch(Exception e) {
					NutanixLogger.printErr(1, "Exception while populating cache of MO vs UUID for VM", e);
				}
			}
		}
		catch(DataAccessException ex) {
			NutanixLogger.printErr(1,"Exception while populating cache of MO vs UUID", ex);
		}
	}

	/**
	 * Finds PDs whose parent object is moName and whose protocol is Nutanix, then deactivates each
	 * one with an empty reporting server and no owner. A failed lookup leaves nothing to modify. A
	 * failed modification is logged and the loop continues.
	 */
	public static void disablePDs(String moName) {
		PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
		Properties match = new Properties();
		match.setProperty("parentObj",moName);
		match.setProperty("protocol", NutanixConstants.nutanix_PROTOCOL);
		Vector<PolledData> pdKeys = null;
		try {
			pdKeys = (Vector<PolledData>)pollAPI.getObjects("PolledData", match);
		} catch (UserTransactionException|NmsPollException|RemoteException ex) {
			NutanixLogger.printErr(1, "Exception while getting pds with props:"+match.toString(), ex);
		}
		if(pdKeys!=null) {
			for(PolledData pd : pdKeys) {
				try {
					pd.setOwnerName(null);
					pd.setReportingServer("");
					pd.setActive(false);
					pollAPI.modifyPoll(pd, true);
				} catch (RemoteException|NmsPollException|UserTransactionException ex) {
					NutanixLogger.printErr(1, "Exception while disabling the pd :"+pd.getKey(), ex);
				}
			}
		}

	}
	/**
	 * Counterpart of disablePDs that re-activates each matching PD with reportServer. When none
	 * exist, the template is applied and adaptive-threshold PDs are registered, as in
	 * checkAndUpdatePDs. Unlike that method, every PD is rewritten, and PDs are matched by parent
	 * object instead of agent.
	 */
	public static void enablePDs(String moName, String reportServer, String template ) {
		PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
		Properties match = new Properties();
		match.setProperty("parentObj",moName);
		match.setProperty("protocol", NutanixConstants.nutanix_PROTOCOL);
		Vector<PolledData> pdKeys = null;
		try {
			pdKeys = (Vector<PolledData>)pollAPI.getObjects("PolledData", match);
		} catch (UserTransactionException|NmsPollException|RemoteException ex) {
			NutanixLogger.printErr(1, "Exception while getting pds with props:"+match.toString(), ex);
		}
		if(pdKeys!=null && !pdKeys.isEmpty()) {
			for(PolledData pd : pdKeys) {
				try {
					pd.setOwnerName(null);
					pd.setActive(true);
					pd.setReportingServer(reportServer);
					pollAPI.modifyPoll(pd, true);
				} catch (RemoteException|NmsPollException|UserTransactionException ex) {
					NutanixLogger.printErr(1, "Exception while disabling the pd :"+pd.getKey(), ex);
				}
			}
		}
		else {
			VirtualizationUtil.applyMOType(moName, template, null, null, true);
			AdaptiveThresholdDBUtil.getInstance().addNewATPDsToATDetails(moName);
		}

	}

	/**
	 * Builds a topology graph for a cluster MO. ENTITY_DETAILS maps entity IDs to Properties, and
	 * LINKS maps link type names to lists of START_ID/END_ID pairs. A cluster without hosts gives
	 * an empty map.
	 */
	public static Map getNutanixRelationshipMappings(String moName) {
		Map toRet = new HashMap();
		try {
			String uuid = NutanixConstants.moNameVsUuid.get(moName);
			// The ID comes through the cached UUID of moName, so an MO missing from the cache ends
			// in a logged error and an empty map.
			Long id = (Long) NutanixDBUtil.getInstance().getIDFromUUID(uuid).getRow("NXENTITYPROPS").get("ENTITY_ID");
			List<Map<String,Long>> allLinks = new ArrayList<Map<String,Long>>();
			try {
				DataObject hostMapDO = NutanixDBUtil.getInstance().getHostDetailsDO(id);
				DataObject vmMapDO = NutanixDBUtil.getInstance().getVMDetailsDO(id);
				if(!hostMapDO.isEmpty()){
					// Key for the cluster node: 1 unless the cluster row supplies its CLUSTER_ID.
					// Every cluster-to-host link starts from this key.
					Long dummyId = new Long(1);
					Map<Long, Properties> entityDetails = new HashMap<Long,Properties>();
					DataObject parentDO = NutanixDBUtil.getInstance().getClusterDOFromEntID(id);
					if(parentDO!=null && !parentDO.isEmpty()) {
						Iterator<Row> clusterRow = parentDO.getRows("NXCLUSTERPROPS");
						if(clusterRow.hasNext()) {
							Row cluR = clusterRow.next();
							Properties detail = new Properties();
							detail.put("CLUSTER_ID",id);
							detail.setProperty("isCluster","true");
							dummyId = (Long) cluR.get("CLUSTER_ID");
							detail.setProperty("ENTITY_TYPE", "HostSystem");
							Row moMap = parentDO.getRow("NXCLUSTERTOMOMAP",cluR);
							Row moRow = parentDO.getRow("ManagedObject",moMap);
							detail.setProperty("DISPLAY_NAME",(String) moRow.get("DISPLAYNAME"));
							entityDetails.put(dummyId,detail);
						}
					}
					Iterator<Row> hostRows = hostMapDO.getRows("NXHOSTPROPS");
					Map<String,List<Map<String,Long>>> parentToChildLinks = new HashMap<String,List<Map<String,Long>>>();
					List<Map<String,Long>> clusterTypeLinks = new ArrayList<Map<String,Long>>();

					// Every host is linked from the cluster key. When the host has an MO, the MO's
					// name and display name replace the host row name.
					while(hostRows.hasNext()){
						Row hostRow = hostRows.next();
						Long entId = (Long) hostRow.get("HOST_ID");
						Properties detail = new Properties();
						detail.put("ENTITY_ID", entId);
						detail.setProperty("DISPLAY_NAME", (String) hostRow.get("NAME"));
						detail.setProperty("ENTITY_TYPE","HostSystem");
						Row moMap = hostMapDO.getRow("NXHOSTTOMOMAP",hostRow);
						Row moRow = hostMapDO.getRow("ManagedObject",moMap);
						if(moRow != null) {
							detail.setProperty("NAME", (String) moRow.get("NAME"));
							detail.setProperty("DISPLAY_NAME",(String) moRow.get("DISPLAYNAME"));
						}
						Map link = new HashMap(2);
						link.put("START_ID",dummyId);
						link.put("END_ID",entId);
						clusterTypeLinks.add(link);
						allLinks.add(link);
						entityDetails.put(entId, detail);
					}
					parentToChildLinks.put("ClusterToHost",clusterTypeLinks);
					// The host-to-VM link list is added only when the cluster has VM rows.
					if(!(vmMapDO == null || vmMapDO.isEmpty())){
						String linkType = "HostToVM";
						List<Map<String,Long>> hostTypeLinks = new ArrayList<Map<String,Long>>();
						Iterator<Row> vmRows = vmMapDO.getRows("NXVMPROPS");
						while(vmRows.hasNext()){
							Row vmRow = vmRows.next();
							Long vmId = (Long) vmRow.get("VM_ID");
							Properties detail = new Properties();
							detail.put("ENTITY_ID", vmId);
							detail.setProperty("DISPLAY_NAME",(String) vmRow.get("NAME"));
							detail.setProperty("ENTITY_TYPE","VirtualMachine");
							Row moMap = hostMapDO.getRow("NXVMTOMOMAP",vmRow);
							Row moRow = hostMapDO.getRow("ManagedObject",moMap);
							if(moRow != null) {
								detail.setProperty("NAME", (String) moRow.get("NAME"));
								detail.setProperty("DISPLAY_NAME",(String) moRow.get("DISPLAYNAME"));
							}
							Map link = new HashMap(2);
							// A VM without a host mapping row gets no link and no detail entry.
							if(vmMapDO.getRow("NXVMTOHOSTMAP",vmRow)==null){
								continue;
							}

							Long entId = (Long) vmMapDO.getRow("NXVMTOHOSTMAP",vmRow).get("HOST_ID");
							link.put("START_ID",entId);
							link.put("END_ID",vmId);
							hostTypeLinks.add(link);
							allLinks.add(link);
							entityDetails.put(vmId, detail);
						}
						parentToChildLinks.put(linkType,hostTypeLinks);
					}
					// Receives every node, the cluster included, and every link. After it returns,
					// the cluster node is removed, so the result holds only hosts and VMs.
					VMwareUtil.getResponseWithCoordinates(entityDetails,allLinks );
					entityDetails.remove(dummyId);
					parentToChildLinks.remove("clusterLinks");
					toRet.put("ENTITY_DETAILS", entityDetails);
					toRet.put("LINKS", parentToChildLinks);
				}
			}
			catch(Exception e) {
				NutanixLogger.printErr(1, "Exception while getting Cluster Relation mapping",e);
			}
		}
		catch(DataAccessException ex) {
			NutanixLogger.printErr(1, "Exception while getting Cluster Relation mapping",ex);
		}
		return toRet;
	}

	/**
	 * Sets SELECTIONSTATE to -5 for each VM row in the given DataObject, then unmanages the VM's
	 * MO when one is mapped. Each VM's state change is written before its unmanage, so a failed
	 * unmanage leaves the VM marked orphaned but still managed. A DataAccessException ends the
	 * loop and leaves the later VMs untouched.
	 */
	public static void markVMsAsOrphaned (DataObject orphanedVMs) {
		try {
			Iterator<Row> itr = orphanedVMs.getRows("NXVMPROPS");
			while(itr.hasNext()){
				Row vmRow = itr.next();
				long vmId = (long)vmRow.get("VM_ID");
				UpdateQueryImpl updt = new UpdateQueryImpl("NXVMPROPS");
				updt.setCriteria(new Criteria(new Column("NXVMPROPS","VM_ID"), vmId, QueryConstants.EQUAL));
				updt.setUpdateColumn("SELECTIONSTATE", -5);
				MickeyLiteUtil.getPersistence().update(updt);
				NutanixLogger.printLog(1, "The VM: "+vmRow.get("NAME")+" has been marked orphaned during rediscovery ");
				Row entRow = orphanedVMs.getRow("NXENTITYPROPS", vmRow);
				entRow.get("ENTITY_UUID").toString();
				Row moMap = orphanedVMs.getRow("NXVMTOMOMAP", vmRow);
				// A VM that was never mapped to an MO stops after the state update.
				if(moMap==null){
					continue;
				}
				Row moRow = orphanedVMs.getRow("ManagedObject", moMap);
				String moName = moRow.get("NAME").toString();
				try {
					APIUtil.getInstance().setManaged(null, moName, "Device", false);
					NutanixLogger.printLog(1, "The VM: "+moName+" has been unmanaged and marked orphaned during rediscovery ");
				}
				catch(Exception ex) {
					NutanixLogger.printErr(1, "Exception while unmanaging mo :"+moName, ex);
				}
			}
		}
		catch(DataAccessException ex) {
			NutanixLogger.printErr(1, "Exception while marking vm as orphaned ",ex);
		}
	}

	/**
	 * Same as the three-argument form, with no request.
	 */
	public static List<Map> getNxClusterList(boolean getAllCluster, long clusterId) {
		return getNxClusterList(getAllCluster, clusterId, null);
	}
	/**
	 * Lists clusters as maps: all visible clusters, or only the given cluster ID when
	 * getAllCluster is false. A cluster whose MO the current user may not access is left out. That
	 * check runs only when a user name is set and the cluster has an MO. Any exception ends the
	 * loop and returns the clusters gathered so far.
	 */
	public static List<Map> getNxClusterList(boolean getAllCluster, long clusterId, HttpServletRequest request) {
		List<Map> nxClusterList = new ArrayList<Map>();
		DataObject nxClusterDO = null;
		try {
			if(getAllCluster){
				nxClusterDO = NutanixDBUtil.getInstance().getNxClusterListDO(request);
			} else if(!getAllCluster){
				nxClusterDO = NutanixDBUtil.getInstance().getNxClusterListDOForClusterId(clusterId);
			}
			if(!nxClusterDO.isEmpty()){
				Iterator nxClusterIter =nxClusterDO.getRows("NXCLUSTERPROPS");
				while(nxClusterIter.hasNext()){
					Row nxClusterRow = (Row)nxClusterIter.next();
					Row nxClusterToMoMap = (Row)nxClusterDO.getRow("NXCLUSTERTOMOMAP",nxClusterRow);
					Row moRow = (Row)nxClusterDO.getRow("ManagedObject",nxClusterToMoMap);
					boolean proceed = Boolean.TRUE;
					if(moRow!=null && APIUtil.getInstance().getUserName() != null  && !APIDBUtil.getInstance().isAuthorised((String)moRow.get("NAME")) ) {
						proceed = Boolean.FALSE;
					}
					if(proceed) {
						Map nxClusterMap = new HashMap();
						long nxClusterId = ((Long)nxClusterRow.get("CLUSTER_ID")).longValue();
						nxClusterMap.put("CLUSTER_ID",nxClusterId);
						nxClusterMap.put("NCC_VERSION",nxClusterRow.get("NCC_VERSION"));
						nxClusterMap.put("AOSVERSION",nxClusterRow.get("AOSVERSION"));
						if(nxClusterRow.get("STORAGECAPACITY")!=null){
							// Example: a STORAGECAPACITY of 3072 becomes "3", and 2500 becomes
							// "2.44".
							Double disk= ((Long)nxClusterRow.get("STORAGECAPACITY")).longValue()/1024.00;
							nxClusterMap.put("STORAGECAPACITY",df.format(disk));
						}

						nxClusterMap.put("REDUNDANCYFACTOR",nxClusterRow.get("REDUNDANCYFACTOR"));
						nxClusterMap.put("LASTUPDATEDTIME",nxClusterRow.get("LASTUPDATEDTIME"));
						nxClusterMap.put("DISPLAYNAME",nxClusterRow.get("NAME"));
						Row entRow = nxClusterDO.getRow("NXENTITYPROPS", nxClusterRow);
						nxClusterMap.put("uuid", entRow.get("ENTITY_UUID"));

						// topoRow is null for a cluster without an MO, and then the IP address
						// is left out.
						Row topoRow = nxClusterDO.getRow("TopoObject",moRow);
						if(moRow!=null){
							nxClusterMap.put("deviceName",moRow.get("NAME"));
							// The MO display name replaces the cluster row name set above. STATUS
							// holds an HTML image tag with the severity name, and statusNum holds
							// the raw number.
							nxClusterMap.put("DISPLAYNAME",moRow.get("DISPLAYNAME"));
							nxClusterMap.put("type",moRow.get("TYPE"));
							int status = (Integer)moRow.get("STATUS");
							nxClusterMap.put("statusNum", status);
							nxClusterMap.put("statusStr",NmsUtil.GetString(SeverityInfo.getInstance().getName(status)));
							String statusStr = "<img src='/images/devices/status"+status+".gif'>&nbsp;"+NmsUtil.GetString(SeverityInfo.getInstance().getName(status));
							nxClusterMap.put("STATUS",statusStr);
							nxClusterMap.put("statusStr",NmsUtil.GetString(SeverityInfo.getInstance().getName(status)));
						}

						if(topoRow!=null){
							nxClusterMap.put("IPADDRESS",topoRow.get("IPADDRESS"));
						}
						// Counts come from a separate count query per cluster, with the numeric ID
						// placed in the SQL text. Each result is a list whose first map holds the
						// value under "count".
						String qry = "select count(*) AS \"count\" from NxHostToClusterMap where CLUSTER_ID=" + nxClusterId;
						List hostList = MODBUtil.getInstance().executeQueryAsPreparedStmt(NmsUtil.relapi.getPreparedStatement(qry));
						HashMap countMap = (HashMap) hostList.get(0);
						nxClusterMap.put("NoOfHost", countMap.get("count"));
						qry = "select count(*) AS \"count\" from NxVmToClusterMap where CLUSTER_ID=" + nxClusterId;
						List vmList = MODBUtil.getInstance().executeQueryAsPreparedStmt(NmsUtil.relapi.getPreparedStatement(qry));
						countMap = (HashMap) vmList.get(0);
						nxClusterMap.put("NoOfVm", countMap.get("count"));

						// MonitoringVm counts only the cluster's VMs whose VM-to-MO row has a MOID
						// above 0.
						qry="select count(*) as \"count\" from NxVmProps join NxVmToMoMap on NxVmProps.VM_ID=NxVmToMoMap.VM_ID join NxVmToClusterMap on NxVmProps.VM_ID=NxVmToClusterMap.VM_ID where NxVmToClusterMap.CLUSTER_ID="+nxClusterId + " and NxVmToMoMap.MOID>0";
						List monitorVmList = MODBUtil.getInstance().executeQueryAsPreparedStmt(NmsUtil.relapi.getPreparedStatement(qry));
						countMap = (HashMap) monitorVmList.get(0);
						nxClusterMap.put("MonitoringVm", countMap.get("count"));

						qry = "select count(*) as \"count\" from NXDISKTOCLUSTERMAP where CLUSTER_ID=" + nxClusterId;
						List diskList = MODBUtil.getInstance().executeQueryAsPreparedStmt(NmsUtil.relapi.getPreparedStatement(qry));
						countMap = (HashMap) diskList.get(0);
						nxClusterMap.put("NoOfDisk", countMap.get("count"));

						qry = "select count(*) as \"count\" from NxStorageContainerToClusterMap where CLUSTER_ID=" + nxClusterId;
						List scList = MODBUtil.getInstance().executeQueryAsPreparedStmt(NmsUtil.relapi.getPreparedStatement(qry));
						countMap = (HashMap) scList.get(0);
						nxClusterMap.put("NoOfStorageContainer", countMap.get("count"));

						nxClusterList.add(nxClusterMap);
					}
				}
			}
		}catch(Exception ex){
			NutanixLogger.printErr(1,"Exception while getting nutanix clusterlist from db",ex);
		}
		return nxClusterList;
	}

	public static List<Map> getNxHostList(boolean getAllHost, long hostId) {
		return getNxHostList(getAllHost, hostId, null);
	}
	/**
	 * Lists hosts: all visible hosts, or the complete details of one host ID. Capacities are
	 * divided by 1024 and formatted. MO fields, IP, cluster name and VM and disk counts are added
	 * when present. The cluster MO's display and MO names are looked up only in the single-host
	 * case.
	 */
	public static List<Map> getNxHostList(boolean getAllHost, long hostId, HttpServletRequest request) {
		List<Map> hostList = new  ArrayList<Map>();
		DataObject hostDO = null;
		try {
			if(getAllHost){
				hostDO = NutanixDBUtil.getInstance().getNxHostListDO(request);
			} else if(!getAllHost){
				hostDO = NutanixDBUtil.getInstance().getCompleteHostDetails(hostId);
			}
			if(!hostDO.isEmpty()){
				Iterator hostItr = hostDO.getRows("NXHOSTPROPS");
				while(hostItr.hasNext()){
					Map hostMap = new HashMap();
					Row hostRow = (Row) hostItr.next();
					long hostID = ((Long) hostRow.get("HOST_ID")).longValue();
					hostMap.put("HOST_ID", hostID);
					if(hostRow.get("DISKCAPACITY")!=null){
						Double disk = ((Long) hostRow.get("DISKCAPACITY")).longValue()/1024.00;
						hostMap.put("DISKCAPACITY", df.format(disk));
					}
					if(hostRow.get("MEMORYCAPACITY")!=null){
						Double mem =  ((Long)hostRow.get("MEMORYCAPACITY")).longValue()/1024.00;
						hostMap.put("MEMORYCAPACITY",df.format(mem));
					}

					hostMap.put("TYPE",hostRow.get("TYPE"));
					hostMap.put("HYPERVISORDETAIL",hostRow.get("HYPERVISORDETAIL"));
					hostMap.put("BOOTTIME",hostRow.get("BOOTTIME"));
					hostMap.put("SSDCAPACITY",hostRow.get("SSDCAPACITY"));
					hostMap.put("NUMCPUCORES",hostRow.get("NUMCPUCORES"));
					hostMap.put("CPUMODEL",hostRow.get("CPUMODEL"));
					hostMap.put("DISPLAYNAME",hostRow.get("NAME"));
					Row entRow = hostDO.getRow("NXENTITYPROPS",hostRow);
					String uuid = (String) entRow.get("ENTITY_UUID");
					hostMap.put("uuid",uuid);
					Row hostToMoMap = hostDO.getRow("NXHOSTTOMOMAP",hostRow);
					// A host without an MO map row has no MO row, so it keeps its own name as
					// DISPLAYNAME and gets no status fields.
					Row moRow = hostDO.getRow("ManagedObject",hostToMoMap);
					if(moRow!=null){
						hostMap.put("MOID",(Long)moRow.get("MOID"));
						hostMap.put("deviceName",moRow.get("NAME").toString());
						hostMap.put("DISPLAYNAME",moRow.get("DISPLAYNAME").toString());
						int status = (Integer)moRow.get("STATUS");
						String statusStr = "<img src='/images/devices/status"+status+".gif'>&nbsp;"+NmsUtil.GetString(SeverityInfo.getInstance().getName(status));
						hostMap.put("STATUS",statusStr);
						hostMap.put("statusNum", status);
						hostMap.put("statusStr",NmsUtil.GetString(SeverityInfo.getInstance().getName(status)));
					}
					Row topoRow = hostDO.getRow("TopoObject",moRow);
					if(topoRow!=null){
						hostMap.put("IPADDRESS",topoRow.get("IPADDRESS"));
					}
					Row clusterRow= hostDO.getRow("NXHOSTTOCLUSTERMAP",hostRow);
					Row clusterPropsRow = hostDO.getRow("NXCLUSTERPROPS",clusterRow);
					if(clusterPropsRow != null) {
						hostMap.put("CLUSTERNAME",clusterPropsRow.get("NAME"));
						if(!getAllHost){
							long clusterID = (Long) clusterPropsRow.get("CLUSTER_ID");
							DataObject clusterDO =	NutanixDBUtil.getInstance().getClusterDOFromEntID(clusterID);
							Row clusterMoRow = clusterDO.getRow("ManagedObject");
							hostMap.put("clusterName", clusterMoRow.get("DISPLAYNAME"));
							hostMap.put("clusterMoName", clusterMoRow.get("NAME"));
						}
					}
					// TotalVms and TotalDisks come from count queries on the host ID, one query
					// per host.
					String qry = "select count(*) AS \"count\" from NxVmToHostMap where HOST_ID=" + hostID;
					List vmList = MODBUtil.getInstance().executeQueryAsPreparedStmt(NmsUtil.relapi.getPreparedStatement(qry));
					Map countMap = (HashMap) vmList.get(0);
					hostMap.put("TotalVms", countMap.get("count"));
					qry = "select count(*) AS \"count\" from NXDISKTOHOSTMAP where HOST_ID=" + hostID;
					List diskList = MODBUtil.getInstance().executeQueryAsPreparedStmt(NmsUtil.relapi.getPreparedStatement(qry));
					countMap = (HashMap) diskList.get(0);
					hostMap.put("TotalDisks", countMap.get("count"));
					hostList.add(hostMap);
				}
			}
		}catch(Exception ex){
			NutanixLogger.printErr(1,"Exception while getting nutanix hostlist from db",ex);
		}
		return hostList;
	}

	public static List<Map> getNxVmList(boolean getAllVms, long vmId) {
		return getNxVmList(getAllVms, vmId, null);
	}
	/**
	 * Lists VMs, all of them or one by ID, with capacities divided by 1024, cluster and host MO
	 * names, and MO status when the VM is mapped. Any exception ends the loop and returns the VMs
	 * gathered so far.
	 */
	public static List<Map> getNxVmList(boolean getAllVms, long vmId, HttpServletRequest request) {
		List<Map> vmList = new ArrayList<Map>();
		DataObject vmDO = null;
		try{
			if(getAllVms){
				vmDO = NutanixDBUtil.getInstance().getNxVmListDO(request);
			} else if(!getAllVms){
				vmDO = NutanixDBUtil.getInstance().getCompleteVmDetails(vmId);
			}
			if(!vmDO.isEmpty()){
				Iterator vmItr = vmDO.getRows("NXVMPROPS");
				while(vmItr.hasNext()){
					Map vmMap = new HashMap();
					Row vmRow = (Row)vmItr.next();
					vmMap.put("VM_ID",vmRow.get("VM_ID"));
					vmMap.put("OS_NAME",vmRow.get("GUESTOS"));
					vmMap.put("VM_POWERSTATE",vmRow.get("POWERSTATE").toString());
					if(vmRow.get("MEMORYCAPACITY")!=null){
						Double mem = ((Long) vmRow.get("MEMORYCAPACITY")).longValue()/1024.00;
						vmMap.put("MEMORYCAPACITY", df.format(mem));
					}
					if(vmRow.get("DISKCAPACITY")!=null){
						Double disk= ((Long)vmRow.get("DISKCAPACITY")).longValue()/1024.00;
						vmMap.put("DISKCAPACITY",df.format(disk));
					}
					if(vmRow.get("MEMRESERVEDCAPACITY")!=null){
						Double memReserved=((Long)vmRow.get("MEMRESERVEDCAPACITY")).longValue()/1024.00;
						vmMap.put("MEMRESERVEDCAPACITY",df.format(memReserved));
					}

					// Capitalises the first letter of the text form. Example: true gives "True"
					// and false gives "False".
					String isControllerVM=String.valueOf(vmRow.get("ISCONTROLLERVM"));
					isControllerVM = isControllerVM.substring(0,1).toUpperCase()+isControllerVM.substring(1);
					vmMap.put("ISCONTROLLERVM",isControllerVM);
					vmMap.put("VCPUCOUNT",vmRow.get("VCPUCOUNT"));
					vmMap.put("NOOFNETWORKADAPTERS",vmRow.get("NUMNETWORKADAPTERS"));
					vmMap.put("TOOLSMOUNTED",vmRow.get("TOOLSMOUNTED"));
					vmMap.put("TOOLSVERSION",vmRow.get("TOOLSVERSION"));
					vmMap.put("ENTITYNAME",vmRow.get("NAME"));
					Row entRow = vmDO.getRow("NXENTITYPROPS",vmRow);
					String uuid = (String) entRow.get("ENTITY_UUID");
					vmMap.put("uuid",uuid);
					Row vmToMoMap = vmDO.getRow("NXVMTOMOMAP",vmRow);
					Row moRow = vmDO.getRow("ManagedObject",vmToMoMap);
					Row topoRow = vmDO.getRow("TopoObject",moRow);
					Row vmToHostMap = vmDO.getRow("NXVMTOHOSTMAP",vmRow);
					Row vmtoClusterMap = vmDO.getRow("NXVMTOCLUSTERMAP",vmRow);
					// Cluster and host names come from their MO rows through separate lookups, so
					// they are added only when those entities have MOs.
					if (vmtoClusterMap != null) {
						long clusterId = ((Long) vmtoClusterMap.get("CLUSTER_ID")).longValue();
						DataObject clusterDO = NutanixDBUtil.getInstance().getClusterMoDetailsFromClusterId(clusterId);
						if(!clusterDO.isEmpty()) {
							Row row = clusterDO.getFirstRow("ManagedObject");
							vmMap.put("clusterName", row.get("DISPLAYNAME"));
							vmMap.put("clusterMoName", row.get("NAME"));
						}
					}
					if(vmToHostMap!=null) {
						long hostId = (Long) vmToHostMap.get("HOST_ID");
						DataObject hostDO = NutanixDBUtil.getInstance().getHostMoDetailsFromHostId(hostId);
						if (hostDO != null && !hostDO.isEmpty()) {
							Row row = hostDO.getFirstRow("ManagedObject");
							vmMap.put("hostName", row.get("DISPLAYNAME"));
							vmMap.put("hostMoName", row.get("NAME"));
						}
					}
					else {
						Row hostPropsRow = vmDO.getRow("NXHOSTPROPS",vmToHostMap);
						if(hostPropsRow!=null) {
							vmMap.put("hostName",hostPropsRow.get("NAME"));
						}
					}
					if(moRow!=null){
						vmMap.put("deviceName",moRow.get("NAME"));
						vmMap.put("DISPLAYNAME",moRow.get("DISPLAYNAME"));
						vmMap.put("MOID",moRow.get("MOID"));
						vmMap.put("IPADDRESS",topoRow.get("IPADDRESS"));
						int status = (Integer)moRow.get("STATUS");
						String statusStr = "<img src='/images/devices/status"+status+".gif'>&nbsp;"+NmsUtil.GetString(SeverityInfo.getInstance().getName(status));
						vmMap.put("STATUS",statusStr);
						vmMap.put("statusNum", status);
						vmMap.put("statusStr",NmsUtil.GetString(SeverityInfo.getInstance().getName(status)));
					}
					vmList.add(vmMap);
				}
			}
		}catch(Exception e){
			NutanixLogger.printErr(1,"Exception in getting VM details", e);
		}

		return vmList;
	}

	/**
	 * Detaches a host or VM entity from its MO, returns "result" and "status" strings and audits
	 * success or failure against the parent MO. It fails when the entity has no rows or its stored
	 * type differs from vType. An orphaned VM's entity record is deleted first; with no MO that
	 * counts as success, while a non-orphaned entity without an MO fails. Otherwise the MO map row
	 * is removed, the selection state set to -1, the MO reset to a plain device and its PDs
	 * disabled.
	 */
	public Map<String, String> unMapEntity(Long entityId, String vType) throws Exception {
		Map auditOperations = OpManagerServerUtil.auditOperations;
		Properties auditMap = (Properties)APIThreadLocal.get();
		// The parent and device names are resolved before any check, so failure audits can name
		// them.
		String parentMoName = NutanixDBUtil.getInstance().getParentMoNameFromEntityId(entityId);
		String deviceMoName = getMoNameFromEntityId(entityId, vType);
		String operationID="";
		String auditMessage = "";
		Map<String, String> rsltMap = new HashMap<String, String>();
		DataObject vmDO;
		if(vType.equals(NutanixConstants.nutanix_HOST)){
			vmDO = NutanixDBUtil.getInstance().getCompleteHostDetails(entityId);
		}
		else{
			vmDO = NutanixDBUtil.getInstance().getCompleteVmDetails(entityId);
		}
		if(vmDO.isEmpty()) {
			rsltMap.put("status", NmsUtil.GetString("webclient.virtual.vm.monitor.stop.failed"));
			rsltMap.put("result", "false");
			operationID =auditOperations.get("webclient.audit.nutanix.unmap.failure")+"";
			auditMessage=NmsUtil.GetString("webclient.audit.nutanix.unmap.failure");
			NutanixDiscoveryUtil.auditForNxDevice(parentMoName,operationID,auditMessage+" "+deviceMoName,auditMap);
			return rsltMap;
		}

		String entityMO = null;
		boolean isOrph = Boolean.FALSE;
		int selectionState = 0;
		if(vType.equals(NutanixConstants.nutanix_VM)) {
			Iterator vmchkIter = vmDO.getRows("NXVMPROPS");
			if(vmchkIter.hasNext()) {
				Row chRow = (Row) vmchkIter.next();

				// Only VMs go through the orphan check, so a host never counts as orphaned.
				selectionState = (int)chRow.get("SELECTIONSTATE");
				isOrph = selectionState == -5;
			}
		}

		Row r = vmDO.getFirstRow("NXENTITYPROPS");
		String eType = (String) r.get("ENTITY_TYPE");

		// Example: vType VM with a stored entity type of host fails with the stop-failed status
		// and a failure audit.
		if(!eType.equals(NutanixConstants.nutanix_VM) && vType.equals(NutanixConstants.nutanix_VM)) {
			rsltMap.put("status", NmsUtil.GetString("webclient.virtual.vm.monitor.stop.failed"));
			rsltMap.put("result", "false");
			operationID =auditOperations.get("webclient.audit.nutanix.unmap.failure")+"";
			auditMessage=NmsUtil.GetString("webclient.audit.nutanix.unmap.failure");
			NutanixDiscoveryUtil.auditForNxDevice(parentMoName,operationID,auditMessage+" "+deviceMoName,auditMap);
			return rsltMap;
		}
		if(!eType.equals(NutanixConstants.nutanix_HOST) && vType.equals(NutanixConstants.nutanix_HOST)) {
			rsltMap.put("status", NmsUtil.GetString("webclient.virtual.vm.monitor.stop.failed"));
			rsltMap.put("result", "false");
			operationID =auditOperations.get("webclient.audit.nutanix.unmap.failure")+"";
			auditMessage=NmsUtil.GetString("webclient.audit.nutanix.unmap.failure");
			NutanixDiscoveryUtil.auditForNxDevice(parentMoName,operationID,auditMessage+" "+deviceMoName,auditMap);
			return rsltMap;
		}
		Row moMapRow = null;
		String entityName = "";
		if(vType.equals(NutanixConstants.nutanix_VM)) {
			Row entPropsRow = vmDO.getRow("NXVMPROPS", r);
			entityName = (String)entPropsRow.get("NAME");
			moMapRow = vmDO.getRow("NXVMTOMOMAP", entPropsRow);
		}
		else if(vType.equals(NutanixConstants.nutanix_HOST)) {
			Row entPropsRow = vmDO.getRow("NXHOSTPROPS", r);
			entityName = (String)entPropsRow.get("NAME");
			moMapRow = vmDO.getRow("NXHOSTTOMOMAP", entPropsRow);
		}
		Row moRow = vmDO.getRow("ManagedObject", moMapRow);
		if (moRow != null) {
			entityMO = (String) moRow.get("NAME");
		}
		if(isOrph) {
			// Orphaned VM records leave both the database and the all-VM set before the MO check
			// below.
			VirtualizationUtil.deleteEntityIdDetails("NXENTITYPROPS", "ENTITY_ID", entityId);
			String uuid = NutanixDBUtil.getInstance().getUUIDFromID(entityId);
			if(NutanixConstants.allVMsList.contains(uuid)){
				NutanixConstants.allVMsList.remove(uuid);
			}
		}
		// Without an MO there is nothing to reset, so the result depends only on whether the
		// entity was orphaned.
		if (entityMO == null) {
			if(isOrph) {
				rsltMap.put("result", "true");
				rsltMap.put("status", NmsUtil.GetString("webclient.virtual.vm.monitor.stop.success"));
				operationID =auditOperations.get("webclient.audit.nutanix.unmap.success")+"";
				auditMessage=NmsUtil.GetString("webclient.audit.nutanix.unmap.success");
				NutanixDiscoveryUtil.auditForNxDevice(parentMoName,operationID,auditMessage+" "+deviceMoName,auditMap);
			}
			else {
				rsltMap.put("result", "false");
				rsltMap.put("status", NmsUtil.GetString("webclient.virtual.vm.noip"));
				operationID =auditOperations.get("webclient.audit.nutanix.unmap.failure")+"";
				auditMessage=NmsUtil.GetString("webclient.audit.nutanix.unmap.failure");
				NutanixDiscoveryUtil.auditForNxDevice(parentMoName, operationID, auditMessage+" "+entityName, auditMap);
			}
			return rsltMap;
		}

		if(vType.equals(NutanixConstants.nutanix_VM)) {
			// The map row is removed before the MO is reset, and -1 is the same state that
			// checkAndDeleteNutanixDeviceInfo sets when an MO is deleted.
			NutanixDBUtil.getInstance().removeNxMoMap("NXVMTOMOMAP", "VM_ID", entityId);
			NutanixDBUtil.getInstance().updateSelectionState("NXVMPROPS", "VM_ID", entityId,-1);
		}
		else if(vType.equals(NutanixConstants.nutanix_HOST)) {
			NutanixDBUtil.getInstance().removeNxMoMap("NXHOSTTOMOMAP", "HOST_ID", entityId);
			NutanixDBUtil.getInstance().updateSelectionState("NXHOSTPROPS", "HOST_ID", entityId,-1);
		}
		updateVirtualType(entityMO, NutanixConstants.nutanix_OPM_DEVICE,null);

		// PDs are disabled after the virtual type change, so the MO stays as a plain device with
		// inactive Nutanix PDs.
		disablePDs(entityMO);

		// Removes the cache entry under the name resolved at the start from the entity ID.
		NutanixConstants.moNameVsUuid.remove(deviceMoName);
		rsltMap.put("result", "true");
		rsltMap.put("status", NmsUtil.GetString("webclient.virtual.vm.monitor.stop.success"));
		operationID =auditOperations.get("webclient.audit.nutanix.unmap.success")+"";
		auditMessage=NmsUtil.GetString("webclient.audit.nutanix.unmap.success");
		NutanixDiscoveryUtil.auditForNxDevice(parentMoName,operationID,auditMessage+" "+deviceMoName,auditMap);
		return rsltMap;
	}

	/**
	 * Discovers a device at ipAddress, given as an address or a resolvable name, and links it to a
	 * host or VM entity. Discovery runs only when the entity has no MO with a MOID above 0 and is
	 * not orphaned; otherwise the call fails with the monitor-failed status. On success the
	 * vendor, virtual type, MO map, selection state 1, caches and PDs are set up in that order.
	 */
	public Map<String, String> mapVMWithMO(String ipAddress, Long entityId, String[] selCredentials, String netmask, String vType) throws Exception {
		Map auditOperations = OpManagerServerUtil.auditOperations;
		Properties auditMap = (Properties)APIThreadLocal.get();
		String parentMO = NutanixDBUtil.getInstance().getParentMoNameFromEntityId(entityId);
		String deviceMoName=ipAddress;
		String operationID="";
		String auditMessage = "";
		Map<String, String> rsltMap = new HashMap<String, String>();

		String resolvedIP = ipAddress;
		// A name is resolved first. One that cannot be resolved fails with the not-reachable
		// status and a failure audit, before any entity read.
		if(!VirtualizationUtil.isValidIPAddress(ipAddress)) {
			resolvedIP = WatchUtil.getIP(ipAddress);
			if(!VirtualizationUtil.isValidIPAddress(resolvedIP)) {
				rsltMap.put("result", "false");
				rsltMap.put("status", MessageFormat.format(NmsUtil.GetString("webclient.audit.addnode.error.notreachable"), ipAddress));
				operationID =auditOperations.get("webclient.audit.nutanix.map.failure")+"";
				auditMessage=NmsUtil.GetString("webclient.audit.nutanix.map.failure");
				NutanixDiscoveryUtil.auditForNxDevice(parentMO,operationID,auditMessage+" "+deviceMoName,auditMap);
				return rsltMap;
			}
		}
		// A blank netmask is replaced by the default netmask constant.
		if(VirtualizationUtil.isNullOrBlank(netmask)){
			netmask = NutanixConstants.default_NETMASK;
		}
		String propsTable = "";
		String propsColumn = "";
		String mapTable = "";
		String deviceType = "";
		String template = "";
		DataObject vmDO = null;
		// Table, key column, template and device type are chosen together, and any vType other
		// than the host type is treated as a VM.
		if(vType.equals(NutanixConstants.nutanix_HOST)){
			propsTable = "NXHOSTPROPS";
			propsColumn = "HOST_ID";
			mapTable = "NXHOSTTOMOMAP";
			template = NutanixConstants.nutanix_HOST_MOTYPE;
			deviceType = NutanixConstants.nutanix_HOST;
			vmDO = NutanixDBUtil.getInstance().getHostEntityProps(entityId);
		} else {
			propsTable = "NXVMPROPS";
			propsColumn = "VM_ID";
			mapTable = "NXVMTOMOMAP";
			template = NutanixConstants.nutanix_VM_MOTYPE;
			deviceType = NutanixConstants.nutanix_VM;
			vmDO = NutanixDBUtil.getInstance().getVmEntityProps(entityId);
		}

		// An entity missing from the database returns the stale status without an audit entry. The
		// missing-props-row case below does write an audit.
		if(vmDO.isEmpty()) {
			rsltMap.put("result", "false");
			rsltMap.put("status", NmsUtil.GetString("webclient.virtual.vm.stale"));
			return rsltMap;
		}
		String displayName = null;
		Iterator iter = vmDO.getRows("NXENTITYPROPS");
		String existMOName = null;
		Row eR =null;
		String osType = null;
		boolean isOrph = false;
		int selectionState = -1;
		long existMoID = 0l;
		if(iter.hasNext()) {
			eR = (Row) iter.next();
			Row vmrow = vmDO.getRow(propsTable,eR);

			if(vmrow==null) {
				rsltMap.put("result", "false");
				rsltMap.put("status",NmsUtil.GetString("webclient.virtual.vm.stale"));
				operationID =auditOperations.get("webclient.audit.nutanix.map.failure")+"";
				auditMessage=NmsUtil.GetString("webclient.audit.nutanix.map.failure");
				NutanixDiscoveryUtil.auditForNxDevice(parentMO,operationID,auditMessage+" "+deviceMoName,auditMap);
				return rsltMap;
			}
			displayName = vmrow.get("NAME").toString();
			if(vType.equals(NutanixConstants.nutanix_VM)){
				selectionState =(int)vmrow.get("SELECTIONSTATE");
				isOrph = (selectionState==-5);
			}

			Row mapRow = vmDO.getRow(mapTable, vmrow);
			if(mapRow !=null) {
				existMoID = (long)mapRow.get("MOID");
			}
			if(vType.equals(NutanixConstants.nutanix_HOST)){
				osType = NutanixConstants.nutanix_HOST;
			}
			else{
				// An empty guest OS falls back to the VM type. Example: GUESTOS null gives the VM
				// constant as osType.
				osType = (String)vmrow.get("GUESTOS");
				if(osType==null || osType.equals("")){
					osType = NutanixConstants.nutanix_VM;
				}
			}

			Map updateProps = new HashMap();
			updateProps.put("devCategory","Server");
			// Discovery receives an empty virtual type. The Nutanix virtual type is written
			// afterwards with vType.
			updateProps.put("virtualType","");
			if(displayName!=null){
				updateProps.put("displayName", displayName);
			}
			if(osType!=null){
				updateProps.put("osType", osType);
			}

			String newMOName="";
			if(!(existMoID>0l) && !isOrph) {
				Map discoveryResult = VirtualizationUtil.discoverDevice(displayName, resolvedIP, selCredentials, netmask, updateProps);
				Long newMoid = (Long)discoveryResult.get("moID");
				newMOName = (String)discoveryResult.get("name");
				boolean discRes = (Boolean)discoveryResult.get("result");
				if(newMOName!=null && discRes){
					try{
						// When discovery reports vendor ID -1, the new MO's vendor is set to
						// Nutanix.
						if (((Long)discoveryResult.get("vendorID")) == -1) {
							NutanixDBUtil.getInstance().updateVendorAsNutanix(newMOName);
						}
						NutanixDBUtil.getInstance().updateVirtualType(newMOName, vType);
						NutanixDBUtil.getInstance().addNxMoMap(mapTable, propsColumn, entityId,newMoid);
						// Selection state 1 is stored on mapping, against -1 on unmapping and -5
						// for orphans.
						NutanixDBUtil.getInstance().updateSelectionState(propsTable,propsColumn,entityId,1);
						String uuid = NutanixDBUtil.getInstance().getUUIDFromID(entityId);
						NutanixConstants.moNameVsUuid.put(newMOName, uuid);

						// A VM UUID is added to allVMsList only when it is not already there, so
						// mapping the same VM twice leaves one entry.
						if(vType.equals(NutanixConstants.nutanix_VM) && !NutanixConstants.allVMsList.contains(uuid)){
							NutanixConstants.allVMsList.add(uuid);
						}
						// The parent MO resolved at the start becomes the reporting server for the
						// new MO's PDs.
						checkAndUpdatePDs(newMOName,template,parentMO);
						rsltMap.put("result", "true");
						rsltMap.put("status",MessageFormat.format(NmsUtil.GetString("webclient.virtual.vm.monitor.success"), displayName,ipAddress));
						operationID =auditOperations.get("webclient.audit.nutanix.map.success")+"";
						auditMessage=NmsUtil.GetString("webclient.audit.nutanix.map.success");
						NutanixDiscoveryUtil.auditForNxDevice(parentMO,operationID,auditMessage+" "+deviceMoName,auditMap);
					}catch(Exception e){
						// An error after discovery is logged, and the map is returned as filled up
						// to that point.
						NutanixLogger.printErr(1, "Exception in mapping entity for entityId "+entityId, e);
					}
					return rsltMap;
				}
				else {
					rsltMap.put("result", "false");
					rsltMap.put("status", (String)discoveryResult.get("message"));
					operationID =auditOperations.get("webclient.audit.nutanix.map.failure")+"";
					auditMessage=NmsUtil.GetString("webclient.audit.nutanix.map.failure");
					NutanixDiscoveryUtil.auditForNxDevice(parentMO,operationID,auditMessage+" "+deviceMoName,auditMap);
					return rsltMap;
				}
			}
			else {
				rsltMap.put("result", "false");
				rsltMap.put("status",MessageFormat.format(NmsUtil.GetString("webclient.virtual.vm.monitor.failed"), displayName,ipAddress));
				operationID =auditOperations.get("webclient.audit.nutanix.map.failure")+"";
				auditMessage=NmsUtil.GetString("webclient.audit.nutanix.map.failure");
				NutanixDiscoveryUtil.auditForNxDevice(parentMO,operationID,auditMessage+" "+deviceMoName,auditMap);
				return rsltMap;
			}
		}
		// Reached when the entity DataObject has no entity property row.
		rsltMap.put("result", "false");
		rsltMap.put("status",NmsUtil.GetString("webclient.virtual.vm.stale"));
		return rsltMap;
	}

	/**
	 * Returns the cluster ID mapped to moName, or -1 when none is found or the lookup fails.
	 * getHostId and getVMId follow the same pattern with their own map tables.
	 */
	public  long getClusterId(String moName) {
		Long clusterid=-1l;
		DataObject dO = null;
		try {
			dO = NutanixDBUtil.getInstance().getNxClusterIdDO(moName);
			if(dO!=null && !dO.isEmpty())
			{
				Row clusterRow=(Row)dO.getFirstRow("NXCLUSTERTOMOMAP");
				clusterid=((Long)clusterRow.get("CLUSTER_ID")).longValue();
			}
		} catch (Exception e) {
			NutanixLogger.printErr(1, "Exception in getting clusterid from moName " + moName,e);
		}

		return clusterid;
	}
	public  long getHostId(String moName){
		Long hostId=-1l;
		DataObject hostIdDO=null;
		try {
			hostIdDO= NutanixDBUtil.getInstance().getNxHostIdDO(moName);
			if(hostIdDO!=null && !hostIdDO.isEmpty())
			{
				Row hostRow=(Row)hostIdDO.getFirstRow("NXHOSTTOMOMAP");
				hostId=((Long)hostRow.get("HOST_ID")).longValue();
			}
		} catch (Exception e) {
			NutanixLogger.printErr(1, "Exception in getting hostid from moName " + moName,e);
		}

		return hostId;
	}
	public  long getVMId(String moName){
		Long vmId=-1l;
		DataObject vmIdDO = null;
		try {
			vmIdDO = NutanixDBUtil.getInstance().getNxVMIdDO(moName);
			if(vmIdDO!=null && !vmIdDO.isEmpty())
			{
				Row vmRow=(Row)vmIdDO.getFirstRow("NXVMTOMOMAP");
				vmId=((Long)vmRow.get("VM_ID")).longValue();
			}
		} catch (Exception e) {
			NutanixLogger.printErr(1, "Exception in getting vmid from moName " + moName,e);
		}

		return vmId;
	}
	/**
	 * Lists a cluster's hosts, with statusStr taken from the MO status colour. An unmapped host
	 * shows its own name as DISPLAYNAME and has no status or IP.
	 */
	public static List<Map> getHostDetailsForCluster(long clusterId) {
		List<Map> hostList = new ArrayList<Map>();
		try{
			DataObject hostDO = NutanixDBUtil.getInstance().getClusterHostPropsDO(clusterId);
			if(!hostDO.isEmpty()){
				Iterator hostItr = hostDO.getRows("NXHOSTPROPS");
				while(hostItr.hasNext()){
					Map hostMap = new HashMap();
					Row hostRow = (Row)hostItr.next();
					Row entityRow = hostDO.getRow("NXHOSTTOMOMAP",hostRow);
					hostMap.put("TYPE", hostRow.get("TYPE"));
					hostMap.put("HYPERVISORDETAIL", hostRow.get("HYPERVISORDETAIL"));
					if(hostRow.get("DISKCAPACITY")!=null){
						Double diskCapGB=((Long)hostRow.get("DISKCAPACITY")).longValue()/1024.00;
						hostMap.put("DISKCAPACITY",df.format(diskCapGB));
					}
					if(hostRow.get("MEMORYCAPACITY")!=null){
						Double memCapGB = ((Long)hostRow.get("MEMORYCAPACITY")).longValue()/1024.00;
						hostMap.put("MEMORYCAPACITY",df.format(memCapGB));
					}
					hostMap.put("NUMCPUCORES",hostRow.get("NUMCPUCORES"));
					hostMap.put("CPUMODEL",hostRow.get("CPUMODEL"));
					hostMap.put("BOOTTIME",hostRow.get("BOOTTIME"));
					hostMap.put("HOST_ID",hostRow.get("HOST_ID"));
					hostMap.put("SELECTIONSTATE",hostRow.get("SELECTIONSTATE"));
					if(entityRow !=null){
						Row moRow = hostDO.getRow("ManagedObject", entityRow);
						if(moRow!=null){
							Row topoRow = hostDO.getRow("TopoObject", moRow);
							if(topoRow!=null){
								hostMap.put("IPADDRESS", topoRow.get("IPADDRESS"));
							}
						}
						if(moRow!=null){
							int status = (int)moRow.get("STATUS");
							hostMap.put("statusNum",status);
							hostMap.put("statusStr", OpManagerObject.getStatusColor(status));
							hostMap.put("NAME",moRow.get("NAME"));
							hostMap.put("DISPLAYNAME",moRow.get("DISPLAYNAME"));
						}
					}
					else{
						hostMap.put("DISPLAYNAME",hostRow.get("NAME"));

					}
					hostList.add(hostMap);
				}
			}
		}catch(Exception e) {
			NutanixLogger.printErr(1, "Exception in getting host details for cluster with clusterId "+clusterId, e);
		}

		return hostList;
	}

	/**
	 * Lists a cluster's VMs, and the orphaned ones when wantOrphaned is true. Capacities are
	 * divided by 1024. A VM without an MO map row gets the fixed status 7 only in the orphaned
	 * listing; in the other listing it has no status fields.
	 */
	public static List<Map> getVMDetailsForCluster(long clusterId,boolean wantOrphaned){
		List<Map> vmList = new ArrayList<Map>();
		try {
			DataObject vmDO = null;
			if(wantOrphaned){
				vmDO = NutanixDBUtil.getInstance().getClusterOrphanedVMPropsDO(clusterId);
			}
			else if(!wantOrphaned){
				vmDO = NutanixDBUtil.getInstance().getClusterVMPropsDO(clusterId);
			}
			if(!vmDO.isEmpty()){
				Iterator vmItr = vmDO.getRows("NXVMPROPS");
				while(vmItr.hasNext()){
					Map vmMap = new HashMap();
					Row vmRow = (Row)vmItr.next();
					Row entityRow = vmDO.getRow("NXVMTOMOMAP",vmRow);
					vmMap.put("VMSTATE",vmRow.get("POWERSTATE"));
					vmMap.put("ISCONTROLLERVM", vmRow.get("ISCONTROLLERVM"));
					if(vmRow.get("DISKCAPACITY")!=null){
						Double diskCapGB = ((Long)vmRow.get("DISKCAPACITY")).longValue()/1024.00;
						vmMap.put("DISKCAPACITY", df.format(diskCapGB));
					}
					if(vmRow.get("MEMORYCAPACITY") != null) {
						Double memCapGB = ((Long)vmRow.get("MEMORYCAPACITY")).longValue()/1024.00;
						vmMap.put("MEMORYCAPACITY",df.format(memCapGB));
					}
					vmMap.put("VCPUCOUNT",vmRow.get("VCPUCOUNT"));
					vmMap.put("GUESTOS", vmRow.get("GUESTOS"));
					vmMap.put("VM_ID", vmRow.get("VM_ID"));
					vmMap.put("NUMNETWORKADAPTERS", vmRow.get("NUMNETWORKADAPTERS"));
					vmMap.put("SELECTIONSTATE", vmRow.get("SELECTIONSTATE"));
					vmMap.put("DISPLAYNAME", vmRow.get("NAME"));
					if(entityRow!=null){
						Row moRow = vmDO.getRow("ManagedObject", entityRow);
						if(moRow!=null){
							Row topoRow = vmDO.getRow("TopoObject", moRow);
							if(topoRow!=null){
								vmMap.put("IPADDRESS", topoRow.get("IPADDRESS"));
							}
						}
						if(moRow!=null){
							int status = (int)moRow.get("STATUS");
							vmMap.put("statusNum",status);
							vmMap.put("statusStr", OpManagerObject.getStatusColor(status));
							vmMap.put("NAME",moRow.get("NAME"));
							vmMap.put("DISPLAYNAME",moRow.get("DISPLAYNAME"));
							vmMap.put("OS", moRow.get("TYPE"));
						}
					}
					else if(wantOrphaned){
						int status = 7;
						vmMap.put("statusNum",status);
						vmMap.put("statusStr", OpManagerObject.getStatusColor(status));
					}
					vmList.add(vmMap);
				}
			}
		}catch(Exception e) {
			NutanixLogger.printErr(1, "Exception in getting VM details for cluster with clusterId "+clusterId, e);
		}

		return vmList;
	}

	/**
	 * Same as getVMDetailsForCluster, but for the VMs of one host.
	 */
	public static List<Map> getVMDetailsForHost(long hostId,boolean wantOrphaned){
		List<Map> vmList = new ArrayList<Map>();
		try {
			DataObject vmDO = null;
			if(wantOrphaned){
				vmDO = NutanixDBUtil.getInstance().getHostOrphanedVMPropsDO(hostId);
			}
			else if(!wantOrphaned){
				vmDO = NutanixDBUtil.getInstance().getHostVMPropsDO(hostId);
			}
			if(!vmDO.isEmpty()){
				Iterator vmItr = vmDO.getRows("NXVMPROPS");
				while(vmItr.hasNext()){
					Map vmMap = new HashMap();
					Row vmRow = (Row)vmItr.next();
					Row entityRow = vmDO.getRow("NXVMTOMOMAP",vmRow);
					vmMap.put("VMSTATE",vmRow.get("POWERSTATE"));
					vmMap.put("ISCONTROLLERVM", vmRow.get("ISCONTROLLERVM"));
					if(vmRow.get("DISKCAPACITY")!=null){
						Double diskCapGB = ((Long)vmRow.get("DISKCAPACITY")).longValue()/1024.00;
						vmMap.put("DISKCAPACITY", df.format(diskCapGB));
					}
					if(vmRow.get("MEMORYCAPACITY") != null) {
						Double memCapGB = ((Long)vmRow.get("MEMORYCAPACITY")).longValue()/1024.00;
						vmMap.put("MEMORYCAPACITY",df.format(memCapGB));
					}
					vmMap.put("VCPUCOUNT",vmRow.get("VCPUCOUNT"));
					vmMap.put("GUESTOS", vmRow.get("GUESTOS"));
					vmMap.put("VM_ID", vmRow.get("VM_ID"));
					vmMap.put("NUMNETWORKADAPTERS", vmRow.get("NUMNETWORKADAPTERS"));
					vmMap.put("SELECTIONSTATE", vmRow.get("SELECTIONSTATE"));
					vmMap.put("DISPLAYNAME", vmRow.get("NAME"));
					if(entityRow!=null){
						Row moRow = vmDO.getRow("ManagedObject", entityRow);
						if(moRow!=null){
							Row topoRow = vmDO.getRow("TopoObject", moRow);
							if(topoRow!=null){
								vmMap.put("IPADDRESS", topoRow.get("IPADDRESS"));
							}
						}
						if(moRow!=null){
							int status = (int)moRow.get("STATUS");
							vmMap.put("statusNum",status);
							vmMap.put("statusStr", OpManagerObject.getStatusColor(status));
							vmMap.put("NAME",moRow.get("NAME"));
							vmMap.put("DISPLAYNAME",moRow.get("DISPLAYNAME"));
							vmMap.put("OS", moRow.get("TYPE"));
						}
					}
					else if(wantOrphaned){
						int status = 7;
						vmMap.put("statusNum",status);
						vmMap.put("statusStr", OpManagerObject.getStatusColor(status));
					}
					vmList.add(vmMap);
				}
			}
		}catch(Exception e) {
			NutanixLogger.printErr(1, "Exception in getting VM details for hostId "+hostId, e);
		}

		return vmList;
	}

	/**
	 * Lists storage containers, with CAPACITY and USAGE divided by 1024 and formatted when
	 * present. Example: a USAGE of 512 gives "0.5".
	 */
	public static List<Map> getClusterSCProps(long clusterId){
		List<Map> scList = new ArrayList<Map>();
		try {
			DataObject scDO = NutanixDBUtil.getInstance().getClusterSCPropsDO(clusterId);
			if(!scDO.isEmpty()){
				Iterator scItr = scDO.getRows("NXSTORAGECONTAINERPROPS");
				while(scItr.hasNext()){
					Map scMap = new HashMap();
					Row scRow = (Row)scItr.next();
					scMap.put("NAME", scRow.get("NAME"));
					scMap.put("RF",scRow.get("RF"));
					scMap.put("CACHEDUPLICATION",scRow.get("CACHEDEDUPLICATION"));
					scMap.put("COMPRESSION",scRow.get("COMPRESSION"));
					scMap.put("ERASUREENCODING",scRow.get("ERASUREENCODING"));
					if(scRow.get("CAPACITY") !=null){
						Double capgb = ((Long)scRow.get("CAPACITY")).longValue()/1024.00;
						scMap.put("CAPACITY",df.format(capgb));
					}
					if(scRow.get("USAGE")!=null){
						Double used = ((Long) scRow.get("USAGE")).longValue() / 1024.00;
						scMap.put("USAGE", df.format(used));
					}
					scMap.put("SC_ID", scRow.get("SC_ID"));
					scList.add(scMap);
				}
			}
		} catch (Exception e) {
			NutanixLogger.printErr(1, "Exception in getting storage container details for cluster with clusterId "+clusterId, e);
		}

		return scList;
	}

	/**
	 * Lists storage pools. MAXSIZE is divided by 1024 and stored under CAPACITY.
	 */
	public static List<Map> getClusterSPProps(long clusterId){
		List<Map> spList = new ArrayList<Map>();
		try{
			DataObject spDO = NutanixDBUtil.getInstance().getClusterSPPropsDO(clusterId);
			if(!spDO.isEmpty()){
				Iterator spItr = spDO.getRows("NXSTORAGEPOOLPROPS");
				while(spItr.hasNext()){
					Map spMap = new HashMap();
					Row spRow = (Row)spItr.next();
					spMap.put("NAME",spRow.get("NAME"));
					spMap.put("DISKS",spRow.get("DISKS"));
					if(spRow.get("MAXSIZE")!=null){
						Double capgb = ((Long)spRow.get("MAXSIZE")).longValue()/1024.00;
						spMap.put("CAPACITY",df.format(capgb));
					}
					spMap.put("SP_ID", spRow.get("SP_ID"));
					spList.add(spMap);
				}
			}
		}	catch (Exception e) {
			NutanixLogger.printErr(1, "Exception in getting storage pool details for cluster with clusterId "+clusterId, e);
		}
		return spList;
	}

	/**
	 * Lists disks for the entity types "Nutanix-Cluster" and "Nutanix-Host". Any other type leaves
	 * no DataObject, so the exception is logged and the list comes back empty.
	 */
	public static List<Map> getEntityDiskProps(long entityId,String entityType){
		List<Map> diskList = new ArrayList<Map>();
		DataObject diskDO = null;
		try{
			if (entityType.equals("Nutanix-Cluster")) {
				diskDO = NutanixDBUtil.getInstance().getClusterDiskPropsDO(entityId);
			} else if(entityType.equals("Nutanix-Host")) {
				diskDO = NutanixDBUtil.getInstance().getHostDiskPropsDO(entityId);
			}
			if(!diskDO.isEmpty()){
				Iterator diskItr = diskDO.getRows("NXDISKPROPS");
				while(diskItr.hasNext()){
					Map diskMap = new HashMap();
					Row diskRow = (Row)diskItr.next();
					diskMap.put("SERIALNUMBER", diskRow.get("SERIALNUMBER"));
					diskMap.put("STATUS",diskRow.get("STATUS"));
					if(diskRow.get("CAPACITY")!=null){
						Double capGB = ((Long)diskRow.get("CAPACITY")).longValue()/1024.00;
						diskMap.put("CAPACITY", df.format(capGB));
					}
					if(diskRow.get("USAGE")!=null){
						Double capGB = ((Long)diskRow.get("USAGE")).longValue()/1024.00;
						diskMap.put("USAGE", df.format(capGB));
					}
					diskMap.put("TIER",diskRow.get("TIER"));
					diskMap.put("MOUNTED",diskRow.get("MOUNTED"));
					diskMap.put("BOOTDISK",diskRow.get("BOOTDISK"));
					diskMap.put("DISK_ID",diskRow.get("DISK_ID"));
					diskMap.put("MOUNTPATH",diskRow.get("MOUNTPATH"));
					diskMap.put("MODEL", diskRow.get("MODEL"));
					diskMap.put("VENDOR", diskRow.get("VENDOR"));
					diskList.add(diskMap);
				}
			}
		}catch(Exception e){
			NutanixLogger.printErr(1, "Exception in getting disk details for entityId "+entityId, e);
		}

		return diskList;
	}

	/**
	 * Lists volume groups, with CAPACITY divided by 1024 and formatted when present.
	 */
	public static List<Map> getClusterVGProps(long clusterId){
		List<Map> vgList = new ArrayList<Map>();
		try {
			DataObject vgDO = NutanixDBUtil.getInstance().getClusterVGPropsDO(clusterId);
			if(!vgDO.isEmpty()){
				Iterator vgItr = vgDO.getRows("NXVOLGROUPPROPS");
				while(vgItr.hasNext()){
					Map vgMap = new HashMap();
					Row vgRow = (Row)vgItr.next();
					vgMap.put("NAME", vgRow.get("NAME"));
					vgMap.put("DISKS",vgRow.get("DISKS"));
					if(vgRow.get("CAPACITY") !=null){
						Double capgb = ((Long)vgRow.get("CAPACITY")).longValue()/1024.00;
						vgMap.put("CAPACITY",df.format(capgb));
					}
					vgMap.put("VG_ID", vgRow.get("VG_ID"));
					vgList.add(vgMap);
				}
			}
		} catch (Exception e) {
			NutanixLogger.printErr(1, "Exception in getting volume group details for cluster with clusterId "+clusterId, e);
		}

		return vgList;
	}

	/**
	 * Lists the virtual disks of a VM, with CAPACITY divided by 1024 and formatted.
	 */
	public static List<Map> getVDiskProps(long vmID){
		List<Map> vgList = new ArrayList<Map>();
		try {
			DataObject vDiskDO = NutanixDBUtil.getInstance().getVMVDiskPropsDO(vmID);
			if(!vDiskDO.isEmpty()){
				Iterator vDiskItr = vDiskDO.getRows("NXVDISKPROPS");
				while(vDiskItr.hasNext()){
					Map vDiskMap = new HashMap();
					Row vDiskRow = (Row)vDiskItr.next();
					vDiskMap.put("DISKADDRESS",vDiskRow.get("DISKADDRESS"));
					vDiskMap.put("CAPACITY",df.format(((Long)vDiskRow.get("CAPACITY")).longValue()/1024.00));
					vDiskMap.put("FLASHMODE",vDiskRow.get("FLASHMODE"));
					vDiskMap.put("NFSFILEPATH",vDiskRow.get("NFSFILEPATH"));
					vDiskMap.put("UUID",vDiskRow.get("UUID"));
					vDiskMap.put("VDISK_ID",vDiskRow.get("VDISK_ID"));
					vgList.add(vDiskMap);
				}
			}
		} catch (Exception e) {
			NutanixLogger.printErr(1, "Exception in getting vdisk details for VM with vmID "+vmID, e);
		}

		return vgList;
	}

	public static List getAllVMsHostMapping(Long customerSiteId) {
		List toRet = new ArrayList();
		try {
			String siteAppendClause = "";
			if (customerSiteId != null) {
				siteAppendClause = " WHERE ManagedObject.SITEID=" + customerSiteId;
			}
		} catch (Exception e) {
		}

		return toRet;
	}

	/**
	 * Returns the credential name of the server MO, or an empty name when no credential is found
	 * or the lookup fails.
	 */
	public String getNutanixServerCredName(String moName) {
		String credName = "";
		try {
			NutanixCredential nxCred = NutanixCredentialUtil.getInstance().getNutanixServerMOCredential(moName);
			if(nxCred!=null) {
				credName = nxCred.getCredentialName();
			}
		}
		catch(Exception e){
			NutanixLogger.printErr(1, "Exception in getting credential name for " + moName, e);
		}
		return credName;
	}

	/**
	 * Writes the port and timeout for every device that uses the credential into the device
	 * credential cache, replacing each device's previous entry. The timeout is stored as a boxed
	 * Integer, and the port as the given string.
	 */
	public void updateCredCacheForDevices(Long credentialID,String port,int  timeout){
		try{
			List<String> devices = NutanixCredentialUtil.getInstance().getDevicesAssocForCred(credentialID);
			for(String devMOName:devices){
				Properties credProp=new Properties();
				credProp.put("Port",port);
				credProp.put("Timeout",timeout);
				NutanixDiscoveryUtil.deviceCredCache.put(devMOName,credProp);
			}
		}catch(Exception e){
			NutanixLogger.printErr(1, "Exception in updating timeout and port cache for credentialID  "+credentialID, e);
		}
	}

	/**
	 * Caches the credential's port and timeout under the device MO name. A null credential leaves
	 * the cache as it was.
	 */
	public void updateDeviceCredCache(String devMOName, NutanixCredential nxCred) {
		try {
			if(nxCred!=null) {
				Properties credProp = new Properties();
				credProp.put("Port", nxCred.getPort());
				credProp.put("Timeout", nxCred.getTimeout());
				NutanixDiscoveryUtil.deviceCredCache.put(devMOName,credProp);
			}
		}catch(Exception e) {
			NutanixLogger.printErr(1, "Exception in adding/updating timeout and port cache for device  "+devMOName, e);
		}
	}

	/**
	 * Delegates to NutanixDBUtil for the given customer site and returns its list.
	 */
	public static List getAllVMList(Long customerSiteId){
		List<List> reptData = new ArrayList<List>();
		reptData = NutanixDBUtil.getInstance().getAllVMList(customerSiteId);
		return reptData;
	}
}
