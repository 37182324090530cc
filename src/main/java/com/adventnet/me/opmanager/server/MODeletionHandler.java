/*
 * Cleans up after managed objects leave the topology, and keeps group, rack and floor status in
 * step with their members. The singleton registers itself with the topology API, and its update
 * callback does three jobs: it refreshes trap caches on IP or property changes, re-polls
 * containing groups and racks on manage or status changes, and clears alerts, caches and stored
 * details for deleted interfaces, services, URLs, groups, racks and floors. deleteObject handles
 * an XML delete notice. It resolves the named device, drops its SNMPv3 credentials, runs
 * handleMODeletion and clears many caches, then may start a thread that deletes service objects in
 * batches. After a deletion, group status is recomputed from the stored status of the remaining
 * members.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.me.opmanager.exchange.ConfigureExchangeMonitors;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.availability.AvailabilityHandler;
import com.adventnet.me.opmanager.server.discovery.AutoDiscovery;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.server.util.InterfaceHandlingDBUtil;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpmanagerLogicalGroupCache;
import com.adventnet.me.opmanager.server.util.OpmanagerReportCache;
import com.adventnet.me.opmanager.server.util.RackViewUtil;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.urlmonitor.UrlObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.discovery.WLCTopoUtil;
import com.adventnet.me.opmanager.wireless.meraki.discovery.MerakiTopoUtil;
import com.adventnet.nms.applnfw.discovery.server.model.InetService;
import com.adventnet.nms.eventdb.EventFilterAPI;
import com.adventnet.nms.eventdb.TrapUtil;
import com.adventnet.nms.server.FilterObject;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.store.relational.RelationalUtil;
import com.adventnet.nms.topodb.ManagedGroupObject;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.Node;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoListener;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.topodb.TopoObserver;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.nms.util.XMLNode;
import com.adventnet.snmp.snmp2.SnmpEngineTable;
import com.adventnet.snmp.snmp2.usm.USMUserEntry;
import com.adventnet.snmp.snmp2.usm.USMUserTable;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.calvodex.opmanager.nutanix.NutanixUtil;
import com.calvodex.opmanager.server.datacenter.FloorObject;
import com.calvodex.opmanager.server.datacenter.RackObject;
import com.calvodex.opmanager.server.layer2.LLDPDiscoveryUtil;
import com.calvodex.opmanager.server.vlan.db.VlanObjectPersistence;
import com.calvodex.opmanager.virtual.hyperv.discovery.HyperVDiscoveryUtil;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import com.me.opmanager.server.cache.AssetDetailsCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import com.me.opstor.performance.testconnection.MonitorInstanceCacheHandler;
import com.me.opstor.utils.SANUtil;

import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Implements both topology callback interfaces, so the one registered instance receives both kinds
 * of notices.
 */
public class MODeletionHandler implements TopoObserver, TopoListener {
	/**
	 * Created by getInstance and reset to null by releaseResources; a later getInstance then
	 * builds and registers a new instance.
	 */
	private static MODeletionHandler handle = null;
	/**
	 * Looked up lazily on the first handleMODeletion call through getEventFilterAPI, and cleared
	 * again by releaseResources.
	 */
	private EventFilterAPI eventFilterAPI = null;

	private MODeletionHandler() {
		NmsWrapperUtil.registerWithTopoAPI(this);
		try {
			// Observer registration above is unguarded, but a failure adding the listener is only
			// printed, which leaves the instance registered as observer without listening.
			NmsWrapperUtil.getTopoAPI().addTopoListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lazily creates the single instance; creation registers it with the topology API as observer
	 * and listener. Synchronized, as the bulk deletion asks for it from several threads at once.
	 */
	public static synchronized MODeletionHandler getInstance() {
		if (handle == null) {
			handle = new MODeletionHandler();
		}
		return handle;
	}

	/**
	 * Name-only notices are ignored; all handling happens in the ManagedObject overload.
	 */
	public void update(String type, String name) throws RemoteException {
	}

	@Override
	public void update(String type, ManagedObject obj) throws RemoteException {
		// Each branch compares the type string exactly and case-sensitively; the ifs are
		// independent, but as each names a different type, at most one of them acts per call.
		if (type.equals("IpAddress Update")) {
			// Casts to TopoObject without a check, so the cache entry keyed by the object name
			// receives the object's current IP address.
			TrapUtil.getInstance().updateTrapIntfCache(obj.getName(), ((TopoObject) obj).getIpAddress());
		}
		if (type.equals("Property Update") && obj instanceof SnmpInterface) {
			// Interfaces are re-added to the trap cache under their parent node, so lookups by
			// node and interface name see the changed properties.
			TrapUtil.getInstance().addTrapIntfCache(((SnmpInterface) obj).getParentNode(), obj.getName(), ((TopoObject) obj).getIpAddress());
		}

		// Only nodes and containers trigger re-polling here; an interface or service status change
		// does not reach pollGroups from this callback.
		if ((type.equals("Manage Update") || type.equals("Status Update")) && (obj instanceof Node || obj instanceof ManagedGroupObject || obj instanceof RackObject || obj instanceof FloorObject)) {
			pollGroups(obj);
		}
		
		// Nodes are not in this list; device deletion goes through deleteObject and
		// handleMODeletion instead.
		if (type.equals("Deleted") && (obj instanceof SnmpInterface || obj instanceof InetService || obj instanceof UrlObject || obj instanceof ManagedGroupObject || obj instanceof RackObject || obj instanceof FloorObject)) { // No i18n
			if(obj instanceof SnmpInterface) {
				SnmpInterface snmpIntf = (SnmpInterface) obj;
				// Alerts are cleared first, keyed by parent node, interface name and moid, and
				// only then is the interface dropped from the device cache.
				InterfaceHandlingDBUtil.getInstance().deleteInterfaceAlerts(((SnmpInterface)obj).getParentNode(), snmpIntf.getName(), snmpIntf.getMoID());
				DeviceCacheHandler.getInstance().removeInterface(snmpIntf);
				// Group status and state are recomputed and the interface is purged from the group
				// caches; a failure here is printed and does not stop the trap cache cleanup or
				// the detail deletion below.
				try {
					LogicalGroupUtil.getInstance().updateStatusOfAGroup(snmpIntf.getName());
					LogicalGroupUtil.getInstance().updateGroupState(snmpIntf.getName());
					OpmanagerLogicalGroupCache.getInstance().deleteMOFromGroupPropsCache(snmpIntf.getName(), snmpIntf.getMoID());
					OpmanagerLogicalGroupCache.getInstance().deleteMoNameFromCache(snmpIntf.getName());
				} catch (Exception e) {
					e.printStackTrace();
				}
				// removeInterface has already run above, so when this flag is set, the device's
				// last interface finds an empty interface map and removes the device's interface
				// polled data.
				if(NmsUtil.leeEnabled){
                    checkAndDeleteIntfPD(snmpIntf);
                }
				TrapUtil.getInstance().deleteInterfaceFromCache(((SnmpInterface) obj).getParentNode(), obj.getName());
			}
			// Runs for every deleted type in the list above, not only for interfaces.
			MODBUtil.getInstance().deleteMODetails(obj.getMoID());
		}
	}

	protected void setManaged(String[] inetServices, boolean isManaged) {
		// Each service is set separately, so a failing name is printed and the remaining names
		// still change.
		for (int i = 0; i < inetServices.length; i++) {
			try {
				NmsWrapperUtil.getTopoAPI().setManaged(inetServices[i], isManaged);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns nothing despite its name; it stores the looked-up API in the field that
	 * handleMODeletion uses.
	 */
	public void getEventFilterAPI() {
		eventFilterAPI = (EventFilterAPI) NmsUtil.getAPI("EventFilterAPI");
	}

	/**
	 * OpManagerObject instances go through wireless, layer-2 (only when isMiMOMaxBuild is "true"),
	 * virtual, VLAN, storage, agent and dependency cleanup. Any object then loses a same-named
	 * event filter, its groups are recomputed, rack and floor status is updated, and an alarm is
	 * raised if configured.
	 */
	public void handleMODeletion(ManagedObject mo) {
		if (eventFilterAPI == null) {
			getEventFilterAPI();
		}
		try {
			if (mo instanceof OpManagerObject) {
				// Unlike the helpers below, this call has no try of its own: an exception here or
				// in the layer-2, virtual-entity, VLAN or agent steps jumps to the outer catch and
				// skips every later step.
				WLCTopoUtil.getInstance().handleMODeletion(mo);
				if("true".equals(NmsUtil.getParameter("isMiMOMaxBuild")))	//No I18N
				{
					LLDPDiscoveryUtil lldpUtil = new LLDPDiscoveryUtil();
					lldpUtil.deleteDeviceEntries(mo);					
				}
				HyperVDiscoveryUtil.getInstance().deleteVirtualEntity(mo);
                //Clear the cache vlan object
				VlanObjectPersistence.PERSISTENCE.deleteVlans(mo.getName());
				// Each platform-specific cleanup has its own try, so one failing helper does not
				// stop the next.
				try{
					VirtualizationUtil.checkAndDeleteXenDeviceInfo((OpManagerObject)mo);
				}catch(Exception e){
					e.printStackTrace();
				}
				try{
					VirtualizationUtil.checkAndDeleteVMwareDeviceInfo((OpManagerObject)mo);
				}catch(Exception e){
					e.printStackTrace();
				}
                try {
                    NutanixUtil.checkAndDeleteNutanixDeviceInfo((OpManagerObject) mo);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
				try{
					SANUtil.checkAndDeleteStorageDeviceInfo((OpManagerObject)mo);
				}catch (Exception ex) {
					ex.printStackTrace();
				}
				// The monitor instance cache is cleared by moid only for devices recognised as
				// storage devices.
				if(SANUtil.isStorageDevice((OpManagerObject)mo)){
					MonitorInstanceCacheHandler.getInstance().clearCacheBymoid(mo.getMoID());
				}
				boolean isAgentMappedDevice = AgentDetailsUtil.isAgentDevice(mo.getName());
				if(isAgentMappedDevice)
				{
					AgentDetailsUtil.handleAgentDeletion(mo.getName(), String.valueOf(mo.getMoID()));
				}
				try {
					MerakiTopoUtil.getInstance().handleMODeletion(mo);
				} catch(Exception ex) {
					ex.printStackTrace();
				}
				// Releases the devices whose DEPENDENT column holds this device's name; see
				// removeDependentDetails.
				removeDependentDetails(mo);
			}
			// The first filter whose name matches the object name, ignoring case, triggers
			// deleteFilters for that name, and the loop stops there.
			FilterObject[] fo = eventFilterAPI.getCompleteList();

			for (int fcount = 0; fcount < fo.length; fcount++) {
				if (fo[fcount].filtername.equalsIgnoreCase(mo.getName())) {
					String[] filter = new String[1];
					filter[0] = mo.getName();
					eventFilterAPI.deleteFilters(filter);
					break;
				}
			}
			// Sets each containing group's status from its other members, leaving out the object
			// being deleted.
			pollStatusGroups(mo);
			
			RackViewUtil.getInstance().updateRackFloorStatusWhenDeletingItsMemberMOString(mo);
			
			//For generating an alarm for all device related action - given by an administrator
        	String propVal = (String) OpManagerServerUtil.getSystemSettings().get("AlertWhenDeviceDeleted");
        	// Only the value true, ignoring case and with no surrounding spaces, raises the delete
        	// alarm; null, blank or other values, such as " true ", do not.
        	if ((propVal != null) && (!propVal.trim().equals("")) && (propVal.equalsIgnoreCase("true"))) {
        		MODBUtil.getInstance().generateAlarmOnDeviceActions(mo, "Delete");
        	}
        	
		} catch (Exception e) {
			OpManagerLogger.printLog(2, "Exception while getting filter object from file " + e);
		}
		// Outside the try, so the trap cache entry is removed even when a step above threw.
		TrapUtil.getInstance().deleteDeviceFromCache(mo.getName());
	}
	
	/**
	 * Removes the SNMP engine entry and every USM user entry found for the device's IP and SNMP
	 * port; other object types are left alone. Errors are printed and true is returned in every
	 * case, so callers cannot tell whether anything was removed.
	 */
	public boolean cleanUpSNMPv3Credentials(ManagedObject mo) {
		try {
			if (mo instanceof OpManagerObject) {
				OpManagerObject deviceMO = (OpManagerObject)mo;
				SnmpEngineTable engineTable = PureServerUtils.getSnmpTarget().getSnmpEngineTable();
				engineTable.removeEntry(deviceMO.getIpAddress(), deviceMO.getSnmpport());
				
				USMUserTable usmTable = PureServerUtils.getSnmpTarget().getUSMTable();
				Vector usmEntries = usmTable.getEntries(deviceMO.getIpAddress(), deviceMO.getSnmpport());
				for (int i = 0; i < usmEntries.size(); i++) {
					usmTable.removeEntry((USMUserEntry)usmEntries.get(i));
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return true;
	}

	/**
	 * Refreshes containers after a status or manage change. First the rack or floor holding the
	 * object is updated (skipped for groups and floors themselves), then each listed group is
	 * polled. Separate try blocks mean a rack failure does not stop the group polling.
	 */
	private void pollGroups(ManagedObject mo) {
		if (mo != null) {

			try {
				if(!"MOGroup".equals(mo.getType()) && !"Floor".equals(mo.getType())){ //No I18N
					String rackOrFloorMOName = null;
					if((rackOrFloorMOName = RackViewUtil.getInstance().getGroupNameFromItsMember(mo)) != null){
						RackViewUtil.getInstance().updateRackandFloorStatus(rackOrFloorMOName);
					}

				}
			} catch (Exception e) {
				OpManagerLogger.printLog(2,"Exception while invoking the pollstatus of the RACK/Floor Object... "+mo.getName());  //No I18N
				e.printStackTrace();
			}
			
			String[] groupNames = mo.getGroupNames();
			if (groupNames != null) {
				try {
					int grpLen = groupNames.length;
					for (int i = 0; i < grpLen; i++) {
						String group = groupNames[i];
						// The cast assumes each group name resolves to a ManagedGroupObject; an
						// exception aborts the remaining groups.
						ManagedGroupObject mgo = (ManagedGroupObject) NmsWrapperUtil.getTopoAPI().getByName(group);
						if (mgo != null) {
							mgo.pollStatus();
						}
					}
				} catch (Exception xcp) {
					OpManagerLogger.printLog(2,"Exception while invoking the pollstatus of the group Object... "+xcp);  //No I18N
					xcp.printStackTrace();
				}
			}

		}
	}

	/**
	 * Unlike pollGroups this does not poll; updateStatus derives each group's status while
	 * excluding the deleted object.
	 */
	private void pollStatusGroups(ManagedObject mo) {
		if (mo != null) {

			String[] groupNames = mo.getGroupNames();
			if (groupNames != null) {
				try {
					int grpLen = groupNames.length;
					for (int i = 0; i < grpLen; i++) {
						String group = groupNames[i];
						ManagedGroupObject mgo = (ManagedGroupObject) NmsWrapperUtil.getTopoAPI().getByName(group);
						if (mgo != null) {
							updateStatus(mo.getName(), mgo);
						}
					}
				} catch (Exception xcp) {
					OpManagerLogger.printLog(2,"Exception while invoking the pollstatus of the group Object... "+xcp);  //No I18N
					xcp.printStackTrace();
				}
			}

		}
	}

	/**
	 * Builds an IN list of every member except objName, doubling single quotes, and asks for the
	 * lowest status among managed members. Example: members a, b and c with c deleted give "in (
	 * 'a' ,'b' )". With no other members, or a null result, the group is set to clear. A number is
	 * applied only if SeverityInfo contains it and it differs from the group's status.
	 */
	private void updateStatus(String objName, ManagedGroupObject mgo) {
		TopoAPI topoAPI = NmsWrapperUtil.getTopoAPI();
		try {
			String[] membersList = mgo.getGroupMembers();
			if (membersList != null && membersList.length > 0) {
				String sqlQuery = "select min(status) from ManagedObject where " + RelationalUtil.getAlias("managed") + "='true' and " + RelationalUtil.getAlias("name") + " in ( ";
				int gLen = membersList.length;
				boolean firstEntry = true;
				for (int i = 0; i < gLen; i++) {
					String member = membersList[i];
					if (!member.equals(objName)) {
						if (firstEntry) {
							firstEntry = false;
						}else{
							sqlQuery += ",";
						}
						sqlQuery += "'" + member.replace("'", "''") + "' ";
					}
				}
				if (firstEntry) {
					setClear(mgo, topoAPI);
					return;
				}
				sqlQuery += ")";
				System.err.println("SQL QUERY " + sqlQuery);
				ResultSet rs = NmsUtil.relapi.executeQuery(NmsUtil.relapi.getPreparedStatement(sqlQuery));

				// Stays -1 when no row comes back; -1 is then parsed and applied only if
				// SeverityInfo contains it.
				String statusString = "-1";
				if (rs.next()) {
					statusString = rs.getString(1);
				}
				// Both a null value and the text "null" mean no managed member has a status, so
				// the group is cleared.
				if (statusString == null || statusString.toLowerCase().equals("null")) {
					setClear(mgo, topoAPI);
					return;
				}
				int status = Integer.parseInt(statusString);

				System.err.println("MAX STATUS for Grooup : " + objName + " IS " + status);
				SeverityInfo sevInfo = SeverityInfo.getInstance();
				if (sevInfo.contains(status)) {
					if (mgo.getStatus() != status) {
						topoAPI.updateStatus(mgo.getName(), status);
					}
				}
			} else {
				setClear(mgo, topoAPI);
			}
		} catch (Exception xx) {
			xx.printStackTrace();
			OpManagerLogger.printErr(2, "Exception occured while getting max status of group ... ", xx); //No I18N
		}
	}

	/**
	 * Writes the clear severity only when the object is not already clear, so an unchanged status
	 * causes no topology update.
	 */
	private void setClear(ManagedObject mo, TopoAPI topoAPI) {
		try {
			SeverityInfo sevInfo = SeverityInfo.getInstance();
			if (mo.getStatus() != sevInfo.getClear()) {
				topoAPI.updateStatus(mo.getName(), sevInfo.getClear());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The last child named PROPS, ignoring case, supplies the attributes. parentkey names the
	 * device to clean up. Classname SnmpInterface with a comma-separated name lists the interfaces
	 * to drop from caches. isNode true with parentNet starts service deletion for that network's
	 * nodes. The method returns true in every case.
	 */
	public boolean deleteObject(XMLNode node) {
		Hashtable attributes = null;
		Vector childNodes = node.getChildNodes();
		for (Enumeration en = childNodes.elements(); en.hasMoreElements();) {
			XMLNode child = (XMLNode) en.nextElement();
			if (child != null && child.getNodeName().equalsIgnoreCase("PROPS")) {
				attributes = child.getAttributeList();
			}
		}
		if (attributes != null) {
			try {
				String moName = (String) attributes.get("parentkey");
				
				if (moName != null) {
					ManagedObject mo = NmsWrapperUtil.getTopoAPI().getByName(moName);
					if (mo != null) {
						// Credentials go first, then handleMODeletion, host resources, exchange
						// services and the caches; an exception anywhere in this try also skips
						// the interface handling below.
						cleanUpSNMPv3Credentials(mo);
						handleMODeletion(mo);
						HostResourceAPI.getInstance().deleteObject(mo.getName(), mo.getType());
						ConfigureExchangeMonitors.deleteExchangeServicesForDevice(mo.getName());
						DeviceCacheHandler.getInstance().removeDevice(mo);
						AssetDetailsCache.getInstance().remove(mo.getName());
						OpmanagerReportCache.getInstance().clearWidgetCache();
						// With alert notification profiles enabled, group status and state are
						// recomputed using the device category; otherwise only the name is used.
						if ( LogicalGroupUtil.alertNotificationProfileEnabled && mo instanceof OpManagerObject ) {
							LogicalGroupUtil.getInstance().updateStatusOfAGroup(mo.getName(), ((OpManagerObject)mo).getCategory());
							LogicalGroupUtil.getInstance().updateGroupState(mo.getName(), ((OpManagerObject)mo).getCategory());
						} else {
						LogicalGroupUtil.getInstance().updateStatusOfAGroup(mo.getName());
						LogicalGroupUtil.getInstance().updateGroupState(mo.getName());
						}
						OpmanagerLogicalGroupCache.getInstance().deleteMOFromGroupPropsCache(mo.getName(), mo.getMoID());
						OpmanagerLogicalGroupCache.getInstance().deleteMoNameFromCache(mo.getName());
						InterfaceHandlingDBUtil.reInitializeIntfCount();
						InterfaceHandlingDBUtil.deleteFromDevIntfCountMap(mo.getName());
						// Update the Auto Discovery property
						AutoDiscovery discovery = new AutoDiscovery();
						discovery.updateSmartDiscoveryProp(mo.getName());
					}
				}
				String classname = (String) attributes.get("classname");

				if (classname != null && classname.equals("SnmpInterface")) {

					String intfNames = (String) attributes.get("name");
					if (intfNames != null) {
						// Names are split on commas without trimming, so "a, b" looks up "a" and "
						// b" with a leading space.
						String[] intfNameArr = intfNames.split(",");
						for (String intfName : intfNameArr) {
							// Repeats the cache and group steps of the interface branch in update,
							// without the alert and trap-cache cleanup.
							SnmpInterface intfMo = (SnmpInterface) NmsWrapperUtil.getTopoAPI().getByName(intfName);
							if (intfMo != null) {
							  DeviceCacheHandler.getInstance().removeInterface(intfMo);
								LogicalGroupUtil.getInstance().updateStatusOfAGroup(intfMo.getName());
								LogicalGroupUtil.getInstance().updateGroupState(intfMo.getName());
								OpmanagerLogicalGroupCache.getInstance().deleteMOFromGroupPropsCache(intfMo.getName(), intfMo.getMoID());
								OpmanagerLogicalGroupCache.getInstance().deleteMoNameFromCache(intfMo.getName());
								if(NmsUtil.leeEnabled){
									checkAndDeleteIntfPD(intfMo);
								}
							}
						}
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Outside the try above, so this part runs even when that block failed.
			String isNode = (String) attributes.get("isNode");
			if (isNode != null && isNode.equals("true")) {

				String parentNet = (String) attributes.get("parentNet");
				if (parentNet != null) {
					Vector nodes = null;
					try {
						// A lookup failure is printed and leaves nodes null, so no deletion thread
						// starts.
						nodes = NmsWrapperUtil.getTopoAPI().getNodesOfNetwork(parentNet);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (nodes != null && nodes.size() > 0) {
						// Passes the nodes of the parent network; the thread uses their names as
						// interfaceName criteria.
						deleteInetServiceObjects(nodes, parentNet);
					}
				}

			}
		}
		return true;
	}

	private void deleteInetServices(String ifcName) {
		Vector toThread = new Vector();
		toThread.addElement(ifcName);
		deleteInetServiceObjects(toThread, ifcName);
	}

	/**
	 * parentKey is not used here; constructing DeleteInetServices starts its thread, so this
	 * returns at once.
	 */
	protected void deleteInetServiceObjects(Vector interfaces, String parentKey) {
		// Delete the services in a new thread
		new DeleteInetServices(interfaces);
	}

	/**
	 * This thread deletes the objects belonging to the given interfaces,
	 * processing the interface names in batches.
	 * 
	 */
	private class DeleteInetServices extends Thread {
		Vector interfaces = null;

		/**
		 * Caps batch size; getStringList puts at most one fewer name than this into each
		 * comma-separated batch.
		 */
		int maxQueryExpr = 100;

		public DeleteInetServices(Vector interfaceList) {
			this.interfaces = interfaceList;
			// The thread starts from its own constructor, so callers only create it.
			start();
		}

		@Override
		public void run() {
			// One Properties object is reused; each batch overwrites interfaceName before its
			// deleteObjects call, and an exception ends all remaining batches.
			Properties criteria = new Properties();
			try {
				// Build comma separated batches of names and delete the
				// objects of each batch.
				Vector interfaceStrList = getStringList(interfaces);
				int size = interfaceStrList.size();
				for (int i = 0; i < size; i++) {

					String interfacesStr = (String) interfaceStrList.elementAt(i);
					criteria.setProperty("interfaceName", interfacesStr);
					NmsWrapperUtil.getTopoAPI().deleteObjects(null, criteria);

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Helper method to build comma separated strings of managed object
		 * names, each holding at most maxQueryExpr - 1 names.
		 * 
		 * @param vec ,list of managed object name.
		 * @return Vector ,list of comma separated interface name strings.
		 */
		private Vector getStringList(Vector vec) {
			// j is the count of names in the buffer plus one, starting at 2 after the first name,
			// and a name is appended while j < maxQueryExpr. With 100, each batch holds 99 names,
			// so 250 names give batches of 99, 99 and 52. Null or empty input yields an empty
			// Vector.
			Vector toReturn = new Vector();
			int size = 0;
			int j = 2;
			if (vec != null && (size = vec.size()) != 0) {
				StringBuffer sb = new StringBuffer((String) vec.elementAt(0));
				for (int i = 1; i < size; i++) {
					if (j < maxQueryExpr) {
						sb.append(",").append((String) vec.elementAt(i));
						j++;
					} else {
						toReturn.addElement(sb.toString());
						sb = new StringBuffer((String) vec.elementAt(i));
						j = 2;
					}
				}
				toReturn.addElement(sb.toString());
				return toReturn;
			}
			return toReturn;
		}
	}
	
    /**
     * Deletes all INTF polled data of the parent device only once the device cache reports no
     * interfaces left for it; quotes in the parent name are doubled for the SQL literal. Errors
     * are printed, not thrown.
     */
    private void checkAndDeleteIntfPD(SnmpInterface snmpIntf){
		try{
        Map intfs = DeviceCacheHandler.getInstance().getDevice(snmpIntf.getParentNode()).getAllInterfaces();
        if(!intfs.isEmpty()){
            return;
        }

        String qry = "delete from PolledData where PROTOCOL='INTF' and AGENT='"+snmpIntf.getParentNode().replace("'", "''")+"'";
        NmsUtil.relapi.execute(qry);
		}catch(Exception ex){
			ex.printStackTrace();
		}
    }
	
    /**
     * Drops the singleton and its filter API; the next getInstance creates and registers a fresh
     * instance.
     */
    public static void releaseResources(){
        handle.eventFilterAPI = null;
        handle = null;
    }

    /**
     * For each device whose DEPENDENT column equals this name, the dependency is removed by that
     * device's name and its dependent-unavailable period ends now, keyed by its moid. The result
     * set and statement are closed in finally even on failure.
     */
    private void removeDependentDetails(ManagedObject mo){
        String query = "select opmobj.name,mo.moid from opmanagerobject opmobj inner join ManagedObject mo on mo.name = opmobj.name where opmobj.DEPENDENT=?";
        ArrayList psStmtValues = new ArrayList();
        ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();
        psStmtValues.add(mo.getName());psStmtValTypes.add(TopoDBUtil.STRING);
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            rs = TopoDBUtil.getInstance().getResultSet(ps,query.toString(),psStmtValues,psStmtValTypes);
            while(rs.next()){
                APIUtil.getInstance().removeDependency(rs.getString(1));
                AvailabilityHandler.getInstance().endDependentUnavailable(rs.getLong(2), System.currentTimeMillis());
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1,"MODeletionHandler :: removeDependentDetails :: Exception in MODeletionHandler.removeDependentDetails " + mo.getName(),e);
        }finally{
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, ps);
        }
    }
}
