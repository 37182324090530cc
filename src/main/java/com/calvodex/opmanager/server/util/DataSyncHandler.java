/*
 * Pushes data held on this probe to the central server: alerts, devices with their interfaces,
 * polled data and attached monitors, virtual machines, UCS and wireless-controller records, and
 * device templates. invokeDataSync is the entry point and picks a sync routine by transfer type. A
 * device sync reads the topology object through TopoAPI, turns its properties into an XML element
 * marked requestID "Added", and sends it through RegionalTopoListener. It then goes on to the
 * device's monitors, interfaces, any vendor-specific tables, and finally its alerts. Table-shaped
 * data is read with SelectQuery and DataAccess and sent through MonitorNotifier with numeric
 * codes, while polled data goes through NOCServerCommAPI. All routines share the three API handles
 * that the singleton resolves once, when it is built.
 */
package com.calvodex.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.discovery.NetworkDiscovery;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.dynamictables.TableParams;
import com.adventnet.me.opmanager.server.filefolder.FileMonitorDBUtil;
import com.adventnet.me.opmanager.server.process.ProcessMonitorDBUtil;
import com.adventnet.me.opmanager.server.util.GetModuleListener;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.wan.RediscoverInterfaces;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.urlmonitor.UrlObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.meraki.restapi.MerakiConstants;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.applnfw.discovery.server.model.InetService;
import com.adventnet.nms.eventdb.Event;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.sdn.ACIUtil;
import com.calvodex.opmanager.virtual.hyperv.util.HyperVUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareDBUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;
import com.calvodex.opmanager.virtual.xen.util.XenDBUtil;
import com.calvodex.opmanager.virtual.xen.util.XenUtil;
import com.me.opmanager.extranet.remote.communication.di.probe.RegionalAlertFilter;
import com.me.opmanager.extranet.remote.communication.di.probe.RegionalTopoListener;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.services.probe.DistributedProbeUtil;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Singleton holder for the probe-to-central sync routines. Get it through getInstance so that the
 * API handles below are resolved before any sync runs.
 */
public class DataSyncHandler 
{

	/**
	 * Created lazily on the first getInstance call and reused by every later caller.
	 */
	private static DataSyncHandler dataSync = null;
	
	/**
	 * Looked up by name from NmsUtil only in the constructor. The methods below use these handles
	 * without looking them up again.
	 */
	AlertAPI alertAPI = null;
	TopoAPI topoAPI = null;
	PollAPI pollAPI = null;
	
	/**
	 * Private, so getInstance is the only way to build the object. It resolves the alert, topology
	 * and poll APIs once.
	 */
	private DataSyncHandler(){
		alertAPI = (AlertAPI)NmsUtil.getAPI("AlertAPI");
		topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
		pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
	}
	
	/**
	 * The method is synchronized, so two threads making the first call at the same moment cannot
	 * each build a separate instance.
	 */
	public static synchronized DataSyncHandler getInstance()
	{
	    if(dataSync==null)
	    {
	    	dataSync = new DataSyncHandler();
	    }
	    return dataSync;
	}
	
	/**
	 * Dispatches on an exact, case-sensitive match of transferType. "Alerts" ignores deviceName
	 * and syncs every alert. "Devices" and "Interfaces" accept a device name or "all".
	 * "DeviceTemplate" treats deviceName as a numeric type id. Any other value, including null,
	 * returns false and does nothing.
	 */
	public boolean invokeDataSync(String transferType, String deviceName)
	{
		if("Alerts".equals(transferType)){
			// "ALL" is the value syncAlertsFromProbetoCentral checks, case-sensitively, to fetch
			// alerts with no SOURCE filter.
			return syncAlertsFromProbetoCentral("ALL");
		}else if("Devices".equals(transferType)){
			// The "all" value is matched ignoring case inside the called method. For example,
			// "ALL" and "all" both sync every device.
			return syncDevicesFromProbetoCentral(deviceName);
		}
		else if("Interfaces".equals(transferType)){
			return syncInterfacesFromProbetoCentral(deviceName);
		}
		else if("DeviceTemplate".equals(transferType)){
			return syncDeviceTemplateFromProbetoCentral(deviceName);
		}
		return false;
	}
	
	/**
	 * With "ALL" it fetches every alert using empty criteria; any other value fetches only alerts
	 * whose SOURCE equals that value. Each alert is rebuilt into an Event and passed to the
	 * regional alert filter. The result is false if the fetch failed or if any single alert
	 * failed. A null source throws inside the try block, so the method returns false.
	 */
	public boolean syncAlertsFromProbetoCentral(String source){
		
		Alert alert = null;
		boolean operationSuccess = true;
		try{
			Vector alertObjs;
			if(source.equals("ALL")){
				alertObjs = alertAPI.getObjects("Alert",new Properties());
			}else{
				Properties props = new Properties();
				props.setProperty("SOURCE",source);
				alertObjs = alertAPI.getObjects("Alert",props);
			}
			
			// A single filter instance is reused for every alert in the loop.
			RegionalAlertFilter ral = new RegionalAlertFilter();
			// An empty result skips the loop, and the method returns true.
			for(int i=0;i<alertObjs.size();i++){
				try {
					// The filter setting is checked once per alert. When it is disabled the loop
					// sends nothing and the method still returns true.
					if(DistributedProbeUtil.isAlertFilterEnabled()) {
						alert = (Alert) alertObjs.get(i);
						// The alert's own properties are relabelled as event fields. "node" is the
						// source, "text" is the message, "time" is the modification time in
						// milliseconds as a string, and "strTime" is the same instant formatted
						// with the pattern below.
						Properties eventProps = alert.getProperties();
						eventProps.setProperty("node", alert.getSource());
						eventProps.setProperty("text", alert.getMessage());
						eventProps.setProperty("time", alert.getModTime()+"");
						DateFormat simple = new SimpleDateFormat("MMM dd,yyyy hh:mm:ss a");
						Date d = new Date(alert.getModTime());		
						eventProps.setProperty("strTime", simple.format(d));
						// Removing "id" means the Event built from these properties carries no id
						// entry.
						eventProps.remove("id");
						
						Event tempEvent = new Event();
						tempEvent.setProperties(eventProps);
						// The synthetic Event is attached before filtering, so the filter receives
						// the alert together with event-shaped fields.
						alert.setEvent(tempEvent);
						
						ral.filter(alert);
						
					}
				} catch (Exception e) {
					// A failure here only flags the overall result. The loop goes on with the
					// remaining alerts.
					operationSuccess = false;
					OpManagerLogger.DISTERR.fail("DataSync ::"+alert.getEntity() + " alert sync failed.", e);					
				}				
			}
		}catch(Exception e){
			// Reached when fetching the alert list fails, or when an exception escapes the
			// per-alert handler.
			operationSuccess = false;
			OpManagerLogger.DISTERR.fail("DataSync :: Alerts sync failed.", e);
		}
		
		OpManagerLogger.DISTOUT.log("DataSync :: Alerts sync done successfully.", 1);
		return operationSuccess;
	}

	/**
	 * Sends one alert, identified by entity, using the same event rebuild as the bulk alert sync.
	 * It returns true only when the alert was found and the filter call finished. A missing alert
	 * or any exception returns false, and exceptions are only printed.
	 */
	public boolean sendAlertToCentral(String entity){
		
		Alert alert = null;
		RegionalAlertFilter ral = new RegionalAlertFilter();
		
		try {
			// The checked-out alert is unlocked in the finally block on every path, including the
			// early return below.
			alert = alertAPI.checkOut(entity, 5);
			if(alert != null){
				Properties eventProps = alert.getProperties();
				eventProps.setProperty("node", alert.getSource());
				eventProps.setProperty("text", alert.getMessage());
				eventProps.setProperty("time", alert.getModTime()+"");
				DateFormat simple = new SimpleDateFormat("MMM dd,yyyy hh:mm:ss a");
				Date d = new Date(alert.getModTime());		
				eventProps.setProperty("strTime", simple.format(d));
				eventProps.remove("id");
				
				Event tempEvent = new Event();
				tempEvent.setProperties(eventProps);
				alert.setEvent(tempEvent);
				
				ral.filter(alert);
				// The finally block still runs before this value is returned, so the alert is
				// unlocked here too.
				return true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// Errors from unlocking are swallowed so that they cannot replace the method's return
			// value.
			try{
				if(alert!=null){
					alertAPI.unlock(alert);
				}
			}catch(Exception e1){
				
			}
		}
		return false;
	}
	
	/**
	 * With "all", matched ignoring case, it walks every NAME in the OpManagerObject table;
	 * otherwise it handles the single named device. In "all" mode a device with no interfaces is
	 * logged and skipped. In single mode the same case returns false. An exception in "all" mode
	 * stops the remaining devices, and the error names the last device read.
	 */
	public boolean syncInterfacesFromProbetoCentral(String deviceName){
		
		Vector interfaces = null;
		boolean operationSuccess = true;
		if("all".equalsIgnoreCase(deviceName)) {
			ResultSet rs = null;
			try {
				// The device list comes straight from the database table, not from the topology
				// API.
				rs = APIDBUtil.getInstance().getResultSet("SELECT NAME FROM OpManagerObject");
				while(rs.next()) {
					deviceName = rs.getString("NAME");																		
					interfaces = RediscoverInterfaces.getInstance().getPortsOrInterfacesFromDB(deviceName, topoAPI);
					if(interfaces==null || interfaces.isEmpty()){
						OpManagerLogger.DISTERR.fail("DataSync :: No interfaces found for "+deviceName,null);
					}
					// syncInterface returns at once for a null or empty list, so the logged device
					// above simply moves on.
					syncInterface(interfaces);
				}
			}catch (Exception e) {
				operationSuccess = false;
				OpManagerLogger.DISTERR.fail("DataSync :: Interfaces sync failed for "+deviceName, e);
			}finally {
				// Closes the result set even when the loop threw.
				OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);
			}						
		}else {
			interfaces = RediscoverInterfaces.getInstance().getPortsOrInterfacesFromDB(deviceName, topoAPI);
			if(interfaces==null || interfaces.isEmpty()){
				OpManagerLogger.DISTOUT.log("DataSync :: No interfaces found for "+deviceName, 1);
				return false;
			}
			// syncInterface catches its own errors, so once interfaces exist this branch returns
			// true.
			syncInterface(interfaces);
		}
		
		OpManagerLogger.DISTOUT.log("DataSync :: Interfaces sync done successfully.", 1);
		return operationSuccess;
	}

	/**
	 * For each SnmpInterface, looks up the topology object of the same name and sends it as a
	 * ManagedObject element, then sends that interface's statistics polled data. Each interface
	 * has its own catch, so one bad entry does not stop the rest. The return value is null on
	 * every path.
	 */
	public String syncInterface(List interfaces){
		try{
			if(interfaces==null || interfaces.isEmpty()){
				return null;
			}
			
			for(int i=0; i<interfaces.size();i++){
				SnmpInterface si = (SnmpInterface)interfaces.get(i);
				
				try {
					// An interface with no matching topology object makes obj null. The resulting
					// exception is absorbed by the per-interface catch.
					ManagedObject obj = topoAPI.getByName(si.getName()); 
					Properties prop = new Properties();
					// prop is a new Properties object, so adding requestID here does not write
					// into the map returned by getProperties.
					prop.putAll(obj.getProperties());
					prop.put("requestID","Added");
					Element elt = XmlParseUtil.createNodeFromProperties(prop, "ManagedObject");
					// Records the runtime class of the topology object, which may be a subclass,
					// next to its properties.
					elt.setAttribute("implClassName",obj.getClass().getName());
					elt.setAttribute("requestID", "Added");
					// Wraps the node in a document element, the form RegionalTopoListener.sendData
					// is given throughout this class.
					Element element  = XmlParseUtil.createDocElement(elt);
					
					RegionalTopoListener.getInstance().sendData(element, null);

					PolledData pd = null;
					//to send the interface statistics polled data
					String intfPollKey = "IntfStats"+"\t"+si.getParentNode()+"\t2.2.1.10."+obj.getMoID();
					// If no polled data has this key, pd is null and syncPolledDatas throws. The
					// catch below takes that exception.
					pd = pollAPI.getPolledData(intfPollKey);
					syncPolledDatas(pd);
				}catch (Exception e) {
					e.printStackTrace();
				}
			}			
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Adds the probe's region id and type "ADDED" to the polled data's properties, serializes them
	 * as a PolledData element, and sends it through NOCServerCommAPI with the codes 11 and 1. A
	 * null argument throws to the caller. Callers in this class wrap the call in their own catch
	 * blocks.
	 */
	public void syncPolledDatas(PolledData tempPD) {
		// The two setProperty calls below write into the Properties object that getProperties
		// returned. No separate copy is made here.
		Properties pdProp = tempPD.getProperties();
		pdProp.setProperty("regionID",NOCServerCommAPI.getInstance().getRegionID());
		pdProp.setProperty("type","ADDED");
		Element eltPD = XmlParseUtil.createNodeFromProperties(pdProp, "PolledData");
		Element elementPD  = XmlParseUtil.createDocElement(eltPD);
		DataObject dataObj = DataObjectUtil.getDataObject(elementPD);
		NOCServerCommAPI.getInstance().sendData(dataObj,11,1);
	}
	
	/**
	 * Works like the interface sync, but each device gets the full sendDeviceDataToCentral
	 * treatment. In "all" mode, the first device that throws stops the rest of the loop and the
	 * result is false. In single mode an exception also gives false, but it is logged and not
	 * rethrown.
	 */
	public boolean syncDevicesFromProbetoCentral(String deviceName){
		
		boolean operationSuccess = true;
		if("all".equalsIgnoreCase(deviceName)) {
			ResultSet rs = null;
			try {
				rs = APIDBUtil.getInstance().getResultSet("SELECT NAME FROM OpManagerObject");
				while(rs.next()) {
					deviceName = rs.getString("NAME");																		
					// Each device here also triggers monitor, interface, vendor-table and alert
					// sync inside sendDeviceDataToCentral.
					sendDeviceDataToCentral(deviceName);
				}
			}catch (Exception e) {
				operationSuccess = false;
				OpManagerLogger.DISTERR.fail("DataSync :: Device sync failed for "+deviceName, e);
			}finally {
				OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);
			}						
		}else {
			try{
				sendDeviceDataToCentral(deviceName);
			}catch(Exception e){
				operationSuccess = false;
				OpManagerLogger.DISTERR.fail("DataSync :: Device sync failed for "+deviceName, e);
			}
		}
		
		OpManagerLogger.DISTOUT.log("DataSync :: Devices sync done successfully.",1);
		return operationSuccess;
	}
	
	/**
	 * Returns true when discovery is configured to skip the device, when its category is a Meraki
	 * category, or when its type is an SDN device type that has an ACI parent. Because && binds
	 * tighter than ||, the parent lookup only qualifies the SDN type test.
	 */
	private boolean skipSyncDevice(OpManagerObject opmObj) {
		if(NetworkDiscovery.getInstance().skipDeviceDiscovery(opmObj) || MerakiConstants.MERAKI_DEVICE_CATEGORIES.contains(opmObj.getCategory()) || ACIUtil.getInstance().isSDNDT(opmObj.getType())&&ACIUtil.getInstance().getParentACI(opmObj.getMoID())!=null){
			OpManagerLogger.DISTOUT.log("DataSync >> Device ::: "+opmObj.getName()+" sync is skipped as its ACI or Meraki or its children ::: "+opmObj.getCategory(), 1);
			return true;
		}
		return false;
	}	
	
	/**
	 * Order of work: skip check, access-point details, the device element, its monitors, its
	 * interfaces, a default interface entry, then at most one of the virtualization, UCS or
	 * wireless-controller branches, and last the alerts whose source is this device. Exceptions
	 * that escape here propagate to syncDevicesFromProbetoCentral, which logs them. A name with no
	 * topology object throws on the skip check.
	 */
	private void sendDeviceDataToCentral(String deviceName) throws Exception
	{
		OpManagerObject opmObj = (OpManagerObject) topoAPI.getByName(deviceName);
		if(skipSyncDevice(opmObj)) {
			return;
		}
		// Access-point details are sent before the device element itself. The category match is
		// exact and case-sensitive.
		if(opmObj.getCategory().equals("WirelessAccessPoint")){
			syncAPData(deviceName);
		}
		// Kept because the UCS branch below uses the MoID as its UCS_ID filter.
		Long deviceMoID = opmObj.getMoID();
		Properties prop = new Properties();
		// Copied into a new Properties object so that requestID is not added to the map returned
		// by the topology object.
		prop.putAll(opmObj.getProperties());
		prop.put("requestID","Added");
		Element elt = XmlParseUtil.createNodeFromProperties(prop, "OpManagerObject");
		elt.setAttribute("implClassName",opmObj.getClass().getName());
		elt.setAttribute("requestID", "Added");
		Element element  = XmlParseUtil.createDocElement(elt);
		
		RegionalTopoListener.getInstance().sendData(element, null);
		
		// Monitors are synced after the device element has been sent and before the device's
		// interfaces.
		syncDeviceAssociatedMonitors(opmObj);
		
		Vector interfaces = RediscoverInterfaces.getInstance().getPortsOrInterfacesFromDB(deviceName,topoAPI);

		syncInterface(interfaces);
		String parentNet = DiscoveryUtil.getInstance().getParentNet(opmObj);
		// The default interface name is the device name with an "IF-" prefix. For example,
		// "router1" gives "IF-router1". The string "NULL" is passed as a literal.
		DiscoveryUtil.getInstance().sendDefaultInterfaceToCentral("IF-"+deviceName, deviceName, parentNet, "NULL", "add");
		
		String virtualType = opmObj.getVirtualType();		
		// The test uses contains, so any virtual type mentioning VMware, HyperV or Xen takes this
		// branch. syncVirtualServers loads a VM list only for the exact types "VMware-Host",
		// "HyperV-Host" and "Xen-Host".
		if(virtualType!=null && (virtualType.contains("VMware") || virtualType.contains("HyperV") || virtualType.contains("Xen"))){
			syncVirtualServers(deviceName,virtualType);
		}
		else if(opmObj.getCategory().equals("UCS"))
		{
			// UCS data is looked up with the device's MoID in place of a UCS id.
			syncUCSMonitorData(deviceMoID);
		}else if(opmObj.getCategory().equals("WirelessLANController")){
			syncWLCData(deviceName);
		}
		
		// Uses the device name as the alert SOURCE filter. The boolean result is not used.
		syncAlertsFromProbetoCentral(deviceName);
	}
	
	/**
	 * Sends the WLCObject row for this controller, then the details of every access point that
	 * reports to it, each joined with its MANAGEDOBJECTID row. It then syncs each access point by
	 * itself. An access point with advanced monitoring gets a full device sync; any other gets
	 * only its ManagedObject element. Any exception ends the remaining work, is logged, and the
	 * method returns false. The normal path returns false too.
	 */
	private boolean syncWLCData(String deviceName){
		try {
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("WLCObject"));
			sqi.addSelectColumn(new Column("WLCObject", "*"));
			sqi.setCriteria(new Criteria(new Column("WLCObject", "NAME"), deviceName, QueryConstants.EQUAL));
			com.adventnet.persistence.DataObject wlcDO = DataAccess.get(sqi);
			com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier.sendData(wlcDO, 318, 1);
			
			
			sqi = new SelectQueryImpl(new Table("APDetails"));
			sqi.addSelectColumn(new Column("APDetails", "*"));
			// Selects the joined MANAGEDOBJECTID columns as well, so the rows that are sent carry
			// the access point's managed-object data.
			sqi.addSelectColumn(new Column("MANAGEDOBJECTID", "*"));
			sqi.addJoin(new Join("APDetails", "MANAGEDOBJECTID", new String[] {"MOID"}, new String[] {"MOID"}, Join.INNER_JOIN));
			// Selects access points whose REPORTSERVER equals this controller's name.
			sqi.setCriteria(new Criteria(new Column("APDetails", "REPORTSERVER"), deviceName, QueryConstants.EQUAL));
			com.adventnet.persistence.DataObject apDetailsDO = DataAccess.get(sqi);
			
			com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier.sendData(apDetailsDO, 318, 0,1);
			Iterator<Row> itr = apDetailsDO.getRows("APDetails");
			while(itr.hasNext()){
				Row row = itr.next();
				// A null NAME or ADVANCEMONITORING value throws here, which ends the loop through
				// the outer catch.
				String apName = row.get("NAME").toString();
				String advanceMonitoring = row.get("ADVANCEMONITORING").toString();
				// Only the exact lowercase string "true" selects the full device sync.
				if("true".equals(advanceMonitoring)){
					try {
						// Goes through the public dispatcher, so the access point gets the skip
						// check, its monitors, interfaces and alerts. Errors are caught so that
						// the remaining access points are still processed.
						getInstance().invokeDataSync("Devices", apName);
					}catch (Exception x){
						x.printStackTrace();
					}
				}
				else{
					// Sent the same way as interfaces: copied properties with requestID "Added"
					// and the runtime class name.
					ManagedObject mObj = topoAPI.getByName(apName);
					Properties prop = new Properties();
					prop.putAll(mObj.getProperties());
					prop.put("requestID","Added");
					Element elt = XmlParseUtil.createNodeFromProperties(prop, "ManagedObject");
					elt.setAttribute("implClassName",mObj.getClass().getName());
					elt.setAttribute("requestID", "Added");
					Element element  = XmlParseUtil.createDocElement(elt);
					RegionalTopoListener.getInstance().sendData(element, null);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			OpManagerLogger.DISTERR.fail("DataSync :: "+deviceName + " sync failed.", e);
		}
		return false;
	}
	/**
	 * Sends the APDetails row for one access point, joined with its MANAGEDOBJECTID row, using
	 * different trailing codes from the controller path. Failures are logged. Both the normal path
	 * and the failure path return false.
	 */
	private boolean syncAPData(String apName){
		try {
			com.adventnet.persistence.DataObject apDetailsDO;
			SelectQueryImpl  sqi = new SelectQueryImpl(new Table("APDetails"));
			sqi.addSelectColumn(new Column("APDetails", "*"));
			sqi.addSelectColumn(new Column("MANAGEDOBJECTID", "*"));
			sqi.addJoin(new Join("APDetails", "MANAGEDOBJECTID", new String[] {"MOID"}, new String[] {"MOID"}, Join.INNER_JOIN));
			sqi.setCriteria(new Criteria(new Column("APDetails", "NAME"), apName, QueryConstants.EQUAL));
			apDetailsDO = DataAccess.get(sqi);
			
			com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier.sendData(apDetailsDO, 318, 0,2);
		} catch (Exception e) {
			e.printStackTrace();
			OpManagerLogger.DISTERR.fail("DataSync :: "+apName + " sync failed.", e);
		}
		return false;
	}
	
	/**
	 * Resolves the host id for the exact host type, loads the VM list, and collects the VM names.
	 * For each VM it then sends the VM element, its monitors and interfaces, and the vendor tables
	 * filtered by that VM's MoID. Any exception stops the remaining VMs and gives false; true
	 * means every VM was processed.
	 */
	private boolean syncVirtualServers(String deviceName, String virtualType) {
		try
		{
			List vmwareMoNames = new ArrayList();
			com.adventnet.persistence.DataObject dObj = null;
			// Stays -1 and dObj stays null when virtualType is none of the three exact host types.
			Long vhostId = -1L;					
			if(virtualType.equals("VMware-Host"))
			{
				vhostId =  VMwareUtil.getHostID(deviceName);
				dObj = VMwareDBUtil.getInstance().getVHostMappedVirtualMachineDO(vhostId);
			}else if(virtualType.equals("HyperV-Host")){
				vhostId = HyperVUtil.getInstance().getHyperVHostID(deviceName);
				dObj = HyperVUtil.getInstance().getHyperVVMListForHostDO(vhostId);
			}else if(virtualType.equals("Xen-Host")){
				vhostId = XenUtil.getInstance().getXenServerID(deviceName);
				dObj = XenDBUtil.getInstance().getXenServerVMDO(vhostId);
			}
			 
			// Names are collected first, and all database and topology work runs in the second
			// loop.
			Iterator it = dObj.getRows("ManagedObject");
			while(it.hasNext()){
				Row row = (Row)it.next();
				vmwareMoNames.add(row.get("NAME"));
			}
			for(int k=0;k<vmwareMoNames.size();k++){
				String vmwareDeviceName = (String) vmwareMoNames.get(k);															
				// Each name is resolved again through TopoAPI, so the VM's current topology
				// properties are what get sent.
				OpManagerObject vmwareMo = (OpManagerObject)topoAPI.getByName(vmwareDeviceName) ;
				long vmwareDeviceMoID = vmwareMo.getMoID();					
				
				Properties prop = new Properties();
				prop.putAll(vmwareMo.getProperties());
				prop.put("requestID","Added");
				Element elt = XmlParseUtil.createNodeFromProperties(prop, "OpManagerObject");
				elt.setAttribute("implClassName",vmwareMo.getClass().getName());
				elt.setAttribute("requestID", "Added");
				Element element  = XmlParseUtil.createDocElement(elt);
				RegionalTopoListener.getInstance().sendData(element, null);														
				
				// The same monitor sync as for physical devices: polled data, services, processes,
				// URLs and others.
				syncDeviceAssociatedMonitors(vmwareMo);													
				
				Vector interfaces = RediscoverInterfaces.getInstance().getPortsOrInterfacesFromDB(vmwareDeviceName,topoAPI);
				syncInterface(interfaces);
				
				SelectQuery sq = null;
				// The vendor branch is chosen by the host's virtualType prefix, not by the VM's
				// own type.
				if(virtualType.startsWith("VMware"))
				{
					sq = new SelectQueryImpl(new Table("VwVCENTERPROPS"));
					sq.addSelectColumn(new Column("VwVCENTERPROPS","*"));
					sq.addSelectColumn(new Column("VwENTITYMOMAPPING","*"));
					sq.addSelectColumn(new Column("VwENTITYPARENTMAPPING","*"));
					sq.addSelectColumn(new Column("VwFOLDERPROPS","*"));
					sq.addSelectColumn(new Column("VwDATACENTERPROPS","*"));
					sq.addSelectColumn(new Column("VwCLUSTERPROPS","*"));
					sq.addSelectColumn(new Column("VwHOSTPROPS","*"));
					sq.addSelectColumn(new Column("VwVMProps","*"));
					sq.addSelectColumn(new Column("VwDATASTOREPROPS","*"));
					sq.addSelectColumn(new Column("VwRESOURCEPOOLPROPS","*"));
					sq.addSelectColumn(new Column("VwVirtualAppProps","*"));
					sq.addSelectColumn(new Column("VwNETWORKPROPS","*"));
					sq.addSelectColumn(new Column("VwDVSWITCHPROPS","*"));
					sq.addSelectColumn(new Column("VwDVPORTGROUPPROPS","*"));
					sq.addSelectColumn(new Column("VwHostDatastoreMap","*"));
					sq.addSelectColumn(new Column("VwHostNetworkMap","*"));
					sq.addSelectColumn(new Column("VwHostDVPortGroupMap","*"));
					sq.addSelectColumn(new Column("VwVMDVPortGroupMap","*"));
					sq.addSelectColumn(new Column("VwVMDatastoreMap","*"));
					sq.addSelectColumn(new Column("VwVMNetworkMap","*"));
					sq.addSelectColumn(new Column("VwHostCPUProps","*"));
					sq.addSelectColumn(new Column("VwPhysicalNicProps","*"));
					sq.addSelectColumn(new Column("VwHostSwitchProps","*"));
					sq.addSelectColumn(new Column("VwHostPortGroup","*"));
					sq.addSelectColumn(new Column("VwVMNicProps","*"));
					sq.addSelectColumn(new Column("VwHostBusAdapters","*"));
					sq.addSelectColumn(new Column("VwSCSITargetProps","*"));
					sq.addSelectColumn(new Column("VwLUNProps","*"));
					sq.addSelectColumn(new Column("VwLUNMultiPath","*"));
					sq.addSelectColumn(new Column("VwDatastoreExtents","*"));
					sq.addSelectColumn(new Column("VwHostLunMapping","*"));
	
					// Only the link to the vCenter table is an inner join, so an entity mapping
					// with no vCenter row yields nothing. Every other join is a left join, so a
					// missing host, folder or other entity row keeps the mapping row.
					sq.addJoin(new Join("VwENTITYMOMAPPING","VwVCENTERPROPS",new String[]{"VCENTER_ID"},new String[]{"VCENTER_ID"},Join.INNER_JOIN));
					sq.addJoin(new Join("VwENTITYMOMAPPING","VwHOSTPROPS",new String[]{"ENTITY_ID"},new String[]{"VHOST_ID"},Join.LEFT_JOIN));
					sq.addJoin(new Join("VwENTITYMOMAPPING","VwFOLDERPROPS",new String[]{"ENTITY_ID"},new String[]{"FOLDER_ID"},Join.LEFT_JOIN));
					sq.addJoin(new Join("VwENTITYMOMAPPING","VwENTITYPARENTMAPPING",new String[]{"ENTITY_ID"},new String[]{"ENTITY_ID"},Join.LEFT_JOIN));
					sq.addJoin(new Join("VwENTITYMOMAPPING","VwDATACENTERPROPS",new String[]{"ENTITY_ID"},new String[]{"DATACENTER_ID"},Join.LEFT_JOIN));
					  
					sq.addJoin(new Join("VwENTITYMOMAPPING","VwCLUSTERPROPS",new String[]{"ENTITY_ID"},new String[]{"CLUSTER_ID"},Join.LEFT_JOIN));
					sq.addJoin(new Join("VwENTITYMOMAPPING","VwRESOURCEPOOLPROPS",new String[]{"ENTITY_ID"},new String[]{"POOL_ID"},Join.LEFT_JOIN));
					sq.addJoin(new Join("VwENTITYMOMAPPING","VwVirtualAppProps",new String[]{"ENTITY_ID"},new String[]{"VAPP_ID"},Join.LEFT_JOIN));
		
					sq.addJoin(new Join("VwENTITYMOMAPPING","VwDVSWITCHPROPS",new String[]{"ENTITY_ID"},new String[]{"DVSWITCH_ID"},Join.LEFT_JOIN));
					sq.addJoin(new Join("VwENTITYMOMAPPING","VwDVPORTGROUPPROPS",new String[]{"ENTITY_ID"},new String[]{"DVPORTGROUP_ID"},Join.LEFT_JOIN));
					sq.addJoin(new Join("VwENTITYMOMAPPING","VwDATASTOREPROPS",new String[]{"ENTITY_ID"},new String[]{"VDATASTORE_ID"},Join.LEFT_JOIN));
					sq.addJoin(new Join("VwENTITYMOMAPPING","VwNETWORKPROPS",new String[]{"ENTITY_ID"},new String[]{"NETWORK_ID"},Join.LEFT_JOIN));
					sq.addJoin(new Join("VwENTITYMOMAPPING","VwVMProps",new String[]{"ENTITY_ID"},new String[]{"VM_ID"},Join.LEFT_JOIN)); 
					sq.addJoin(new Join("VwENTITYMOMAPPING","ManagedObject",new String[]{"MOID"},new String[]{"MOID"},Join.LEFT_JOIN));
		
					sq.addJoin(new Join("VwHOSTPROPS","VwHostCPUProps",new String[]{"VHOST_ID"},new String[]{"VHOST_ID"},Join.LEFT_JOIN));
					sq.addJoin(new Join("VwHOSTPROPS","VwPhysicalNicProps",new String[]{"VHOST_ID"},new String[]{"VHOST_ID"},Join.LEFT_JOIN));
					sq.addJoin(new Join("VwHOSTPROPS","VwHostSwitchProps",new String[]{"VHOST_ID"},new String[]{"VHOST_ID"},Join.LEFT_JOIN));
					sq.addJoin(new Join("VwHOSTPROPS","VwHostPortGroup",new String[]{"VHOST_ID"},new String[]{"VHOST_ID"},Join.LEFT_JOIN));		  
					sq.addJoin(new Join("VwHOSTPROPS","VwHostBusAdapters",new String[]{"VHOST_ID"},new String[]{"VHOST_ID"},Join.LEFT_JOIN));
					
					sq.addJoin(new Join("VwHOSTPROPS","VwLUNProps",new String[]{"VCENTER_ID"},new String[]{"VCENTER_ID"},Join.LEFT_JOIN));
					sq.addJoin(new Join("VwHOSTPROPS","VwHostLunMapping",new String[]{"VHOST_ID"},new String[]{"VHOST_ID"},Join.LEFT_JOIN));
					sq.addJoin(new Join("VwHOSTPROPS","VwHostDatastoreMap",new String[]{"VHOST_ID"},new String[]{"VHOST_ID"},Join.LEFT_JOIN));
					sq.addJoin(new Join("VwHOSTPROPS","VwHostNetworkMap",new String[]{"VHOST_ID"},new String[]{"VHOST_ID"},Join.LEFT_JOIN));
					
		
					sq.addJoin(new Join("VwHOSTPROPS","VwHostDVPortGroupMap",new String[]{"VHOST_ID"},new String[]{"VHOST_ID"},Join.LEFT_JOIN));
					sq.addJoin(new Join("VwHostBusAdapters","VwSCSITargetProps",new String[]{"VHOSTHBA_ID"},new String[]{"VHOSTHBA_ID"},Join.LEFT_JOIN)); 
					sq.addJoin(new Join("VwHostBusAdapters","VwLUNMultiPath",new String[]{"VHOSTHBA_ID"},new String[]{"VHOSTHBA_ID"},Join.LEFT_JOIN)); 
					sq.addJoin(new Join("VwDVPORTGROUPPROPS","VwVMDVPortGroupMap",new String[]{"DVPORTGROUP_ID"},new String[]{"DVPORTGROUP_ID"},Join.LEFT_JOIN));
					sq.addJoin(new Join("VwDATASTOREPROPS","VwVMDatastoreMap",new String[]{"VDATASTORE_ID"},new String[]{"VDATASTORE_ID"},Join.LEFT_JOIN));
					sq.addJoin(new Join("VwDATASTOREPROPS","VwDatastoreExtents",new String[]{"VDATASTORE_ID"},new String[]{"VDATASTORE_ID"},Join.LEFT_JOIN)); 
		
					// VM NIC rows are linked only through VwVMProps, so they appear only when the
					// entity is a VM.
					sq.addJoin(new Join("VwVMNicProps","VwVMProps",new String[]{"VM_ID"},new String[]{"VM_ID"},Join.LEFT_JOIN));
					sq.addJoin(new Join("VwNETWORKPROPS","VwHostNetworkMap",new String[]{"NETWORK_ID"},new String[]{"NETWORK_ID"},Join.LEFT_JOIN)); 
					sq.addJoin(new Join("VwNETWORKPROPS","VwVMNetworkMap",new String[]{"NETWORK_ID"},new String[]{"NETWORK_ID"},Join.LEFT_JOIN));
					
					/* filter the details only for the given device's MOID */
					Criteria crit = new Criteria(new Column("VwENTITYMOMAPPING","MOID"),vmwareDeviceMoID,QueryConstants.EQUAL);
					sq.setCriteria(crit);
				}
				else if(virtualType.startsWith("HyperV"))
				{
					// The HyperV query is rooted at the host table, and the entity map is joined
					// with HOSTID equal to ENTITYID.
					sq = new SelectQueryImpl(new Table("HyperVHostProps"));
					sq.addSelectColumn(new Column("HyperVHostProps","*"));
					sq.addSelectColumn(new Column("HyperVHostCPUInstance","*"));
					sq.addSelectColumn(new Column("HyperVHostNICProps","*"));
					sq.addSelectColumn(new Column("HyperVVMProps","*"));
					sq.addSelectColumn(new Column("HyperVVMCPUInstance","*"));
					sq.addSelectColumn(new Column("HyperVEntityMOMap","*"));
					sq.addSelectColumn(new Column("HyperVVMNICProps","*"));
					sq.addSelectColumn(new Column("HyperVVMDiskShare","*"));
					sq.addSelectColumn(new Column("HyperVVMResSharing","*"));
					
					// This inner join keeps only hosts that have an entity-map row, and the
					// criterion below narrows those rows to the VM's MoID.
					sq.addJoin(new Join("HyperVHostProps","HyperVEntityMOMap",new String[]{"HOSTID"},new String[]{"ENTITYID"},Join.INNER_JOIN));
					
					sq.addJoin(new Join("HyperVHostProps","HyperVHostCPUInstance",new String[]{"HOSTID"},new String[]{"HOSTID"},Join.LEFT_JOIN));
					sq.addJoin(new Join("HyperVHostProps","HyperVHostDiskProps",new String[]{"HOSTID"},new String[]{"HOSTID"},Join.LEFT_JOIN));
					sq.addJoin(new Join("HyperVHostProps","HyperVHostNICProps",new String[]{"HOSTID"},new String[]{"HOSTID"},Join.LEFT_JOIN));
					sq.addJoin(new Join("HyperVHostProps","HyperVVMProps",new String[]{"HOSTID"},new String[]{"HOSTID"},Join.LEFT_JOIN));
					sq.addJoin(new Join("HyperVVMProps","HyperVVMResSharing",new String[]{"VMID"},new String[]{"VMID"},Join.LEFT_JOIN));
					sq.addJoin(new Join("HyperVVMProps","HyperVVMCPUInstance",new String[]{"VMID"},new String[]{"VMID"},Join.LEFT_JOIN));
					
					sq.addJoin(new Join("HyperVVMProps","HyperVVMNICProps",new String[]{"VMID"},new String[]{"VMID"},Join.LEFT_JOIN));
					sq.addJoin(new Join("HyperVVMProps","HyperVVMDiskShare",new String[]{"VMID"},new String[]{"VMID"},Join.LEFT_JOIN));
					
					sq.setCriteria(new Criteria(new Column("HyperVEntityMOMap","MOID"), vmwareDeviceMoID, QueryConstants.EQUAL));
					
				}
				else if(virtualType.startsWith("Xen"))
				{
					// The Xen query is rooted at the VM table, and the entity map is inner-joined
					// with ENTITY_ID equal to VM_ID.
					sq = new SelectQueryImpl(new Table("XenVMProps"));
					sq.addSelectColumn(new Column("XenServerPools","*"));
					sq.addSelectColumn(new Column("XenServerProps","*"));
					sq.addSelectColumn(new Column("XenNetworkProps","*"));
					sq.addSelectColumn(new Column("XenServerCPUProps","*"));
					sq.addSelectColumn(new Column("XenServerPIFProps","*"));
					sq.addSelectColumn(new Column("XenVMVIFProps","*"));
					sq.addSelectColumn(new Column("XenVDIToVMMap","*"));
					sq.addSelectColumn(new Column("XenVIFToNetworkMap","*"));
					sq.addSelectColumn(new Column("XenSRProps","*"));
					sq.addSelectColumn(new Column("XenSRVDIProps","*"));
					sq.addSelectColumn(new Column("XenSRToHostMap","*"));
					sq.addSelectColumn(new Column("XenVMProps","*"));
					sq.addSelectColumn(new Column("XenVMToHostMap","*"));
					sq.addSelectColumn(new Column("XenEntityMOMap","*"));
					sq.addSelectColumn(new Column("XenPIFToNetworkMap","*"));
								
					// Pool and server rows are left-joined on the same ENTITY_ID, so each one
					// matches only when the entity is of that kind.
					sq.addJoin(new Join("XenEntityMOMap","XenVMProps",new String[]{"ENTITY_ID"},new String[]{"VM_ID"},Join.INNER_JOIN));
					sq.addJoin(new Join("XenEntityMOMap","XenServerPools",new String[]{"ENTITY_ID"},new String[]{"POOL_ID"},Join.LEFT_JOIN));
					sq.addJoin(new Join("XenEntityMOMap","XenServerProps",new String[]{"ENTITY_ID"},new String[]{"XENSERVER_ID"},Join.LEFT_JOIN));
					sq.addJoin(new Join("XenVMProps","XenVMVIFProps",new String[]{"VM_ID"},new String[]{"VM_ID"},Join.LEFT_JOIN));
					sq.addJoin(new Join("XenVMProps","XenVMToHostMap",new String[]{"VM_ID"},new String[]{"VM_ID"},Join.LEFT_JOIN));
					
					sq.addJoin(new Join("XenServerProps","XenServerPIFProps",new String[]{"XENSERVER_ID"},new String[]{"XENSERVER_ID"},Join.LEFT_JOIN));
					sq.addJoin(new Join("XenServerProps","XenServerCPUProps",new String[]{"XENSERVER_ID"},new String[]{"XENSERVER_ID"},Join.LEFT_JOIN));
					
					sq.addJoin(new Join("XenNetworkProps","XenPIFToNetworkMap",new String[]{"NETWORK_ID"},new String[]{"NETWORK_ID"},Join.LEFT_JOIN));
					sq.addJoin(new Join("XenNetworkProps","XenVIFToNetworkMap",new String[]{"NETWORK_ID"},new String[]{"NETWORK_ID"},Join.LEFT_JOIN));
					
					sq.addJoin(new Join("XenSRProps","XenSRToHostMap",new String[]{"SR_ID"},new String[]{"SR_ID"},Join.LEFT_JOIN));
					sq.addJoin(new Join("XenSRProps","XenSRVDIProps",new String[]{"SR_ID"},new String[]{"SR_ID"},Join.LEFT_JOIN));
					
					sq.addJoin(new Join("XenSRVDIProps","XenVDIToVMMap",new String[]{"VDI_ID"},new String[]{"VDI_ID"},Join.LEFT_JOIN));
					
					Criteria cri = new Criteria(new Column("XenEntityMOMap","MOID"),vmwareDeviceMoID,QueryConstants.EQUAL);
					sq.setCriteria(cri);
				}

				// Reuses dObj. The VM list was already copied into vmwareMoNames, so overwriting
				// it here does not affect the loop.
				dObj = DataAccess.get(sq);
				
				// An empty result is not sent, so a VM with no vendor rows produces no message.
				if(!dObj.isEmpty()){
					com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier.sendData(dObj,318,0);
				}
			}
			OpManagerLogger.DISTOUT.log("DataSync :: "+virtualType + " sync done successfully.", 1);
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			OpManagerLogger.DISTERR.fail("DataSync :: "+virtualType + " sync failed.", e);
		}
		
		return false;
	}
	
	/**
	 * Sends everything monitored on the device, in this order: polled data, Windows services, file
	 * and folder monitors, processes, Active Directory services, Exchange services, MSSQL
	 * instances and services, discovered network services, and URL monitors. Only the polled-data
	 * step catches errors one entry at a time. Any other exception skips every later step and is
	 * only logged.
	 */
	private void syncDeviceAssociatedMonitors(OpManagerObject opmObj)
	{
		String deviceName = opmObj.getName();
		
		try{
			Long moID = opmObj.getMoID();
			
			// to send polled datas
			PolledData pd = null;
			
			// Turned false by any failed poll, which suppresses the single success log after the
			// loop.
			boolean perfSync = true;
			// Polls are listed by agent name, and each name is resolved to its PolledData before
			// sending.
			Vector pdVect = pollAPI.getPollsForAgent(deviceName);
			for (int j = 0; j < pdVect.size(); j++) {
				String pdName = (String) pdVect.elementAt(j);
				pd = pollAPI.getPolledData(pdName);
				try{
					syncPolledDatas(pd);
				}catch(Exception e){
					perfSync=false;
					e.printStackTrace();
					OpManagerLogger.DISTERR.fail("DataSync :: Performance/PolledData sync failed for "+deviceName+" with pdName "+pdName, e);
				}
			}
			
			if(perfSync){
				OpManagerLogger.DISTOUT.log("DataSync :: PolledData/Performance sync done successfully", 1);
			}

			String type = opmObj.getType();
			String vendorName = MODBUtil.getInstance().getVendorName(type);
			// Vendor name is lowercased before the search. For example, "Microsoft Corporation"
			// matches. The HyperV test runs only when a vendor name exists, because of the
			// surrounding null check.
			if(vendorName!=null && (vendorName.toLowerCase().indexOf("microsoft")!=-1 || HyperVUtil.isHyperV(opmObj))){
				SelectQuery sq = new SelectQueryImpl(new Table("NTServices"));
				sq.addSelectColumn(new Column("NTServices","*"));
				sq.addSelectColumn(new Column("NTServicesDefinition","*"));
				sq.addJoin(new Join("NTServices","NTServicesDefinition",new String[] {"ntServiceID"},
						new String[] { "ID"}, Join.INNER_JOIN));
		
				// Services are selected by the device's MoID, and each is joined to its definition
				// through ntServiceID equal to ID.
				Criteria crit = new Criteria(new Column("NTServices","deviceMoid"), moID, QueryConstants.EQUAL);
				sq.setCriteria(crit);
				com.adventnet.persistence.DataObject dObj = DataAccess.get(sq);
				
				if(!dObj.isEmpty()){
					com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier.sendData(dObj,361,0);
					OpManagerLogger.DISTOUT.log("DataSync :: Windows Services sync done successfully for "+deviceName, 1);
				}
			}//windows service sync ends
			
			// The heavier file-monitor query runs only when a file monitor is configured for this
			// MoID.
			boolean fileFolderExists = FileMonitorDBUtil.getInstance().isFileMonitorConfigured(moID);
			if(fileFolderExists)
			{
				SelectQuery sq = new SelectQueryImpl(new Table("filemonitors"));
				sq.addSelectColumn(new Column("filemonitors","*"));
				sq.addSelectColumn(new Column("filemonitorstatus","*"));
				sq.addSelectColumn(new Column("FileMonitorRuleList","*"));
				sq.addSelectColumn(new Column("filemonitortemplates","*"));
				sq.addSelectColumn(new Column("filemonitorsvsmoid","*"));
				sq.addSelectColumn(new Column("filemonitorsvstemplateid","*"));
				
				sq.addJoin(new Join("filemonitors","filemonitorsvsmoid",new String[] {"filemonitorid"},
						new String[] { "filefoldermonitorid"}, Join.INNER_JOIN));
			    sq.addJoin(new Join("filemonitorstatus","filemonitors",new String[] {"filemonitorid"},
						new String[] { "filemonitorid"}, Join.INNER_JOIN));
			    
			    // Threshold and "file contains" tables are left-joined, so monitors with no such
			    // rows are still returned.
			    sq.addJoin(new Join("COMMONTHRESHOLDASSOCIATION","filemonitors",new String[] {"COMMONPOLLID"},
						new String[] { "filemonitorid"}, Join.LEFT_JOIN));
			    sq.addJoin(new Join("COMMONTHRESHOLDVALUES","COMMONTHRESHOLDASSOCIATION",new String[] {"COMMONTHRESHOLDID"},
						new String[] { "COMMONASSOCIATIONID"}, Join.LEFT_JOIN));
			    
			    sq.addJoin(new Join("FILECONTAINSASSOCIATION","filemonitors",new String[] {"COMMONPOLLID"},
						new String[] { "filemonitorid"}, Join.LEFT_JOIN));
			    sq.addJoin(new Join("FILECONTAINSVALUES","FILECONTAINSASSOCIATION",new String[] {"FILECONTAINSID"},
						new String[] { "FILEASSOCIATIONID"}, Join.LEFT_JOIN));
			    
				// Only monitors mapped to this device through filemonitorsvsmoid.DEVICEID are
				// selected.
				Criteria crit = new Criteria(new Column("filemonitorsvsmoid","DEVICEID"), moID, QueryConstants.EQUAL);
				sq.setCriteria(crit);
				com.adventnet.persistence.DataObject dObj = DataAccess.get(sq);
			
				if(!dObj.isEmpty())
				{
					com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier.sendData(dObj,318,0);
					OpManagerLogger.DISTOUT.log("DataSync :: File/Folder sync done successfully for "+deviceName, 1);
				}
			}//end of File Folder Monitor
			
			boolean processMonitorsConfigured  = ProcessMonitorDBUtil.getInstance().isProcessConfigured(moID);
			if(processMonitorsConfigured) {
				// The ProcessStatistics dynamic table is registered, with the swap time and
				// monitor id set as shown, before the process rows are read.
				TableParams procTP = new TableParams( "ProcessStatistics" );
				procTP.swapTime=2;
				procTP.monitorID=104;
				DynamicTableHandler.getInstance().register(procTP);
				SelectQuery sqi = new SelectQueryImpl(new Table("ProcessDetails"));
				sqi.addSelectColumn(new Column("ProcessDetails","*"));
				sqi.addSelectColumn(new Column("ProcessStatus","*"));
				// The left join keeps processes that have no status row.
				sqi.addJoin(new Join("ProcessDetails","ProcessStatus",new String[] {"ID"},
						new String[] { "ID"}, Join.LEFT_JOIN));
				
				sqi.setCriteria(new Criteria(new Column("ProcessDetails","DEVICEID"), new Long(moID), QueryConstants.EQUAL));
				com.adventnet.persistence.DataObject proDO = DataAccess.get(sqi);
				if(!proDO.isEmpty()) {
					com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier.sendData(proDO,333,0);
					OpManagerLogger.DISTOUT.log("DataSync :: Process sync done successfully for "+deviceName, 1);
				}
			} else {
				OpManagerLogger.DISTOUT.log("DataSync :: Process Monitors not configured for "+deviceName, 1);
			}
			
			String parentCategory = CategoryHandler.getInstance().getParentCategory(opmObj.getCategory());
			// A case-insensitive match on the parent category. A null parent category does not
			// match.
			if( "DomainController".equalsIgnoreCase( parentCategory ) ) {
				com.adventnet.persistence.DataObject adDO = APIDBUtil.getInstance().getAppServicesForDevice( deviceName, "ADServicesDefinition" );
				if( adDO != null && !adDO.isEmpty() ) {
					com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier.sendData( adDO, 336, 0 );
					OpManagerLogger.DISTOUT.log("DataSync :: Active Directory sync done successfully for "+deviceName, 1);
				}
			}
			
			// A result of -1 skips the Exchange query. Any other value sends the Exchange-linked
			// services for this device.
			int xchgVersion = OpManagerDBUtil.getInstance().getExchangeVersionFromDB(deviceName);
			if(xchgVersion!=-1) {
				SelectQuery exSQ = new SelectQueryImpl( new Table( "Services" ) );
				exSQ.addSelectColumn( new Column( "Services", "*" ) );
				exSQ.addSelectColumn( new Column( "ServicesDefinition", "*" ) );
				exSQ.addSelectColumn( new Column( "XCHGSERVICES", "*" ) );
	
				exSQ.addJoin( new Join( "Services", "ServicesDefinition", new String[] { "SERVICEDEFINITIONID" }, new String[] { "SERVICEDEFINITIONID" }, Join.INNER_JOIN ) );
				// Both joins are inner joins, so only services defined in both ServicesDefinition
				// and XCHGSERVICES are sent.
				exSQ.addJoin( new Join( "Services", "XCHGSERVICES", new String[] { "SERVICEDEFINITIONID" }, new String[] { "SERVICEDEFINITIONID" }, Join.INNER_JOIN ) );
	
				exSQ.setCriteria( new Criteria( new Column( "Services", "PARENTDEVICENAME" ), deviceName, QueryConstants.EQUAL ) );
				com.adventnet.persistence.DataObject exDO = DataAccess.get( exSQ );
				if( !exDO.isEmpty() ) {
					com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier.sendData( exDO, 336, 0 );
					OpManagerLogger.DISTOUT.log("DataSync :: Exchange Services sync done successfully for "+deviceName, 1);
				}
			}
			
			// MSSQL named-instance objects are matched by their parent device name.
			com.adventnet.persistence.DataObject namedInstanceObj = DataAccess.get("NamedInstanceObject", new Criteria(new Column("NamedInstanceObject", "PARENTDEVICENAME"), deviceName, QueryConstants.EQUAL));
			if(!namedInstanceObj.isEmpty()){
				com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier.sendData(namedInstanceObj, 318, 0);
				OpManagerLogger.DISTOUT.log("DataSync :: MSSQL Instances sync done successfully for "+deviceName, 1);
			}
			
			List instanceList = APIUtil.getInstance().getMSSQLInstanceNames(deviceName);
			if(!instanceList.isEmpty()){
				Iterator mssqlItr = instanceList.iterator();
				
				while(mssqlItr.hasNext()){
					String instanceName = mssqlItr.next().toString();
					SelectQuery serviceDefSQ = new SelectQueryImpl( new Table( "MSSQLServicesDefinition" ) );
					serviceDefSQ.addSelectColumn( new Column( "MSSQLServicesDefinition", "*" ) );
					serviceDefSQ.addSelectColumn( new Column( "ServicesDefinition", "*" ) );
					serviceDefSQ.addSelectColumn( new Column( "Services", "*" ) );
	
					serviceDefSQ.addJoin( new Join("MSSQLServicesDefinition", "ServicesDefinition", new String[] { "SERVICEDEFINITIONID" }, new String[] { "SERVICEDEFINITIONID" }, Join.INNER_JOIN ) );
					serviceDefSQ.addJoin( new Join("ServicesDefinition", "Services", new String[] { "SERVICEDEFINITIONID" }, new String[] { "SERVICEDEFINITIONID" }, Join.INNER_JOIN ) );
	
					Criteria serviceCri = new Criteria( new Column( "Services", "PARENTDEVICENAME" ), deviceName, QueryConstants.EQUAL );
					// A named instance matches its service name exactly. For example, "SALES"
					// gives "MSSQL$SALES". For "DEFAULT", every service not LIKE "MSSQL$*" is
					// selected instead.
					if(instanceName!=null && !instanceName.equals("DEFAULT")){
						serviceCri = serviceCri.and(new Criteria( new Column( "ServicesDefinition", "SERVICENAME" ), ("MSSQL$"+instanceName), QueryConstants.EQUAL ));
					}else{
						serviceCri = serviceCri.and(new Criteria( new Column( "ServicesDefinition", "SERVICENAME" ), ("MSSQL$*"), QueryConstants.NOT_LIKE ));
					}
					serviceDefSQ.setCriteria(serviceCri);
					com.adventnet.persistence.DataObject exDO = DataAccess.get( serviceDefSQ );
					if( !exDO.isEmpty() ) {
						// Sent with a trailing 1, where the Exchange and Active Directory sends
						// use 0.
						com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier.sendData( exDO, 336, 1 );
						OpManagerLogger.DISTOUT.log("DataSync :: MSSQL Services sync done successfully for "+deviceName, 1);
					}
				}
			}
			
			// Each discovered service becomes a new InetService managed object, which is sent as a
			// ManagedObject element.
			Vector servObjects = OpManagerServerUtil.getDiscoveredServiceObjects(deviceName);
			Enumeration en = servObjects.elements();
			while(en.hasMoreElements()){
				InetService inetServ = (InetService)en.nextElement();
				String serviceName = inetServ.getName();

				// A fresh instance is created by reflection for each service. Only the name,
				// parent key and properties set below are filled in.
				ManagedObject moObj = (ManagedObject)Class.forName("com.adventnet.nms.applnfw.discovery.server.model.InetService").newInstance();
				
				String queryStr = "SELECT IpAddress FROM TopoObject WHERE NAME = ?";
				// The device's IP address is read again for every service. If the lookup returns
				// null, toString throws and ends the whole monitor sync.
				PreparedStatement ps = ConnectionPool.getInstance().getPreparedStatement(queryStr);
				ps.setString(1, deviceName);
				String ipAddress = OpManagerDBUtil.getInstance().getQueryObject(ps).toString();
				
				Properties moProps = new Properties();
				moProps.setProperty("interfaceName", deviceName);
				moProps.setProperty("targetName", deviceName);
				moProps.setProperty("targetAddress", ipAddress);
				moProps.setProperty("displayName", inetServ.getDisplayName());
				moProps.setProperty("type", inetServ.getType());
				moProps.setProperty("portNo",  ""+inetServ.getPortNo());
				moProps.setProperty("tester","usertest");
				// tester and uClass are fixed strings, identical for every service sent.
				moProps.setProperty("uClass","com.adventnet.me.opmanager.statuspoll.OpManagerStatusPoller");				
				moProps.setProperty("failureThreshold",  ""+inetServ.getFailureThreshold());
				
				moObj.setName(serviceName);
				// The parent key ties the service object to its device name.
				moObj.setParentKey(deviceName);
				moObj.setProperties(moProps);
				
				Properties serviceMOProp = new Properties();
				serviceMOProp.putAll(moObj.getProperties());
				serviceMOProp.put("requestID","Added");
				Element serviceMOElt = XmlParseUtil.createNodeFromProperties(serviceMOProp, "ManagedObject");
				serviceMOElt.setAttribute("implClassName",moObj.getClass().getName());
				serviceMOElt.setAttribute("requestID", "Added");
				Element serviceMOElement  = XmlParseUtil.createDocElement(serviceMOElt);
				
				RegionalTopoListener.getInstance().sendData(serviceMOElement, null);
			}
			if(servObjects.size()>0){
				OpManagerLogger.DISTOUT.log("DataSync :: Services sync done successfully for "+deviceName, 1);
			}
			
			// URL monitors are the topology UrlObjects whose type is "URL" and whose parentKey is
			// this device.
			Properties criteriaProp = new Properties();
			criteriaProp.setProperty("type", "URL");
			criteriaProp.setProperty("parentKey", deviceName);
			Vector v = topoAPI.getObjects("UrlObject",criteriaProp);
			for(int i=0;i<v.size();i++){
				UrlObject url = (UrlObject)v.elementAt(i);
				Properties urlProp = url.getProperties();
				// requestID is put straight into the Properties returned by getProperties, unlike
				// the other senders, which copy into a new object first.
				urlProp.put("requestID","Added");
				Element urlMOElt = XmlParseUtil.createNodeFromProperties(urlProp, "ManagedObject");
				urlMOElt.setAttribute("implClassName",url.getClass().getName());
				urlMOElt.setAttribute("requestID", "Added");
				Element urlMOElement  = XmlParseUtil.createDocElement(urlMOElt);
				RegionalTopoListener.getInstance().sendData(urlMOElement, null);
			}
			if(v.size()>0){
				OpManagerLogger.DISTOUT.log("DataSync :: URL Monitors sync done successfully for "+deviceName, 1);
			}
			
		}catch(Exception e)
		{
			e.printStackTrace();
			OpManagerLogger.DISTERR.fail("DataSync :: Monitors sync failed for "+deviceName,e);
		}
		
	}
	
	/**
	 * Reads every UCS-related table reachable from the UCSDevice row whose UCS_ID equals the
	 * device's MoID, and sends the result once if it is not empty. It returns true unless the
	 * query or the send throws.
	 */
	private boolean syncUCSMonitorData(Long deviceMoID)
	{
		try
		{
			SelectQuery sq = new SelectQueryImpl(new Table("UCSDevice"));
			sq.addSelectColumn(new Column("UCSDevice","*"));
			sq.addSelectColumn(new Column("UCSToChassis","*"));
			sq.addSelectColumn(new Column("ChassisDetails","*"));
			sq.addSelectColumn(new Column("ChassisToServer","*"));
			sq.addSelectColumn(new Column("BladeServer","*"));
			sq.addSelectColumn(new Column("UCSFanModule","*"));
			sq.addSelectColumn(new Column("ChassisToFanModule","*"));
			sq.addSelectColumn(new Column("FanModuleToUCSFan","*"));
			
			sq.addSelectColumn(new Column("UCSFan","*"));
			sq.addSelectColumn(new Column("UCSPSU","*"));
			sq.addSelectColumn(new Column("ChassisToPSU","*"));
			sq.addSelectColumn(new Column("FabricInterConnect","*"));
			sq.addSelectColumn(new Column("UCSToFabricInterConnect","*"));
			sq.addSelectColumn(new Column("FabricToFanModule","*"));
			sq.addSelectColumn(new Column("FabricToPSU","*"));
			
			sq.addSelectColumn(new Column("UCSCredential","*"));
			sq.addSelectColumn(new Column("UCSToRackMountServer","*"));
			sq.addSelectColumn(new Column("FabricPorts","*"));
			sq.addSelectColumn(new Column("UCSCredentialMap","*"));
			sq.addSelectColumn(new Column("UCSDetails","*"));
			sq.addSelectColumn(new Column("UCSToChassisMappings","*"));
		 
			sq.addSelectColumn(new Column("UCSIOModule","*"));
			sq.addSelectColumn(new Column("ChassisToIOModule","*"));
			sq.addSelectColumn(new Column("UCSBackPlanePort","*"));
			
			sq.addSelectColumn(new Column("FEXDetails","*"));
			sq.addSelectColumn(new Column("UCSToFEX","*"));
			sq.addSelectColumn(new Column("FEXtoUCSIOModule","*"));
			
			
			sq.addSelectColumn(new Column("FEXtoUCSFan","*"));
			sq.addSelectColumn(new Column("FEXtoUCSPSU","*"));
			
			sq.addSelectColumn(new Column("UCSFaultDeviceInfo","*"));
			sq.addSelectColumn(new Column("UCSAdaptor","*"));
			sq.addSelectColumn(new Column("BladeServerToUCSAdaptor","*"));
			sq.addSelectColumn(new Column("BladeServersProcessorUnit","*"));
			sq.addSelectColumn(new Column("UCSServiceProfiles","*"));
			
			sq.addSelectColumn(new Column("ChassisPowerStats","*"));
			sq.addSelectColumn(new Column("FabricPortStats","*"));
			sq.addSelectColumn(new Column("UCSFanStats","*"));
			sq.addSelectColumn(new Column("UCSFanModuleStats","*"));
			sq.addSelectColumn(new Column("UCSPowerStats","*"));
			
			// Left joins throughout, so chassis, fans, power supplies, FEX units, fabric
			// interconnects and statistics tables may each be absent without dropping the
			// UCSDevice row.
			sq.addJoin(new Join("UCSCredential","UCSCredentialMap",new String[] {"CRED_ID"}, new String[] {"CRED_ID"}, Join.LEFT_JOIN));
			
			sq.addJoin(new Join("UCSDevice","UCSCredentialMap",new String[] {"UCS_ID"}, new String[] {"UCS_ID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("UCSDevice","UCSToChassisMappings",new String[] {"UCS_ID"}, new String[] {"UCS_ID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("UCSDevice","UCSDetails",new String[] {"UCS_ID"}, new String[] {"UCS_ID"}, Join.LEFT_JOIN));
		
			sq.addJoin(new Join("UCSDevice","UCSToChassis",new String[] {"UCS_ID"},new String[] {"UCS_ID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("UCSToChassis","ChassisDetails",new String[] {"CHASSIS_ID"},new String[] {"CHASSIS_ID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("ChassisDetails","ChassisToServer",new String[] {"CHASSIS_ID"},new String[] {"CHASSIS_ID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("ChassisToServer","BladeServer",new String[] {"SERVER_ID"},new String[] {"SERVER_ID"}, Join.LEFT_JOIN));
			
			sq.addJoin(new Join("ChassisDetails","ChassisToFanModule",new String[] {"CHASSIS_ID"},new String[] {"CHASSIS_ID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("ChassisToFanModule","UCSFanModule",new String[] {"FAN_MODULE_ID"},new String[] {"FAN_MODULE_ID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("UCSFanModule","FanModuleToUCSFan",new String[] {"FAN_MODULE_ID"},new String[] {"FAN_MODULE_ID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("FanModuleToUCSFan","UCSFan",new String[] {"FAN_ID"},new String[] {"FAN_ID"}, Join.LEFT_JOIN));
			
			sq.addJoin(new Join("ChassisDetails","ChassisToPSU",new String[] {"CHASSIS_ID"},new String[] {"CHASSIS_ID"}, Join.LEFT_JOIN));
			
			
			sq.addJoin(new Join("ChassisDetails","ChassisToIOModule",new String[] {"CHASSIS_ID"},new String[] {"CHASSIS_ID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("ChassisToIOModule","UCSIOModule",new String[] {"IO_MODULE_ID"},new String[] {"IO_MODULE_ID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("UCSIOModule","UCSBackPlanePort",new String[] {"IO_MODULE_ID"},new String[] {"IO_MODULE_ID"}, Join.LEFT_JOIN));
			
			sq.addJoin(new Join("FEXtoUCSFan","UCSFan",new String[] {"FAN_ID"},new String[] {"FAN_ID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("FEXtoUCSFan","FEXDetails",new String[] {"FEX_ID"},new String[] {"FEX_ID"}, Join.LEFT_JOIN));
			
			sq.addJoin(new Join("FEXtoUCSPSU","FEXDetails",new String[] {"FEX_ID"},new String[] {"FEX_ID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("FEXtoUCSPSU","UCSPSU",new String[] {"PSU_ID"},new String[] {"PSU_ID"}, Join.LEFT_JOIN));
			
			sq.addJoin(new Join("UCSDevice","UCSToFEX",new String[] {"UCS_ID"},new String[] {"UCS_ID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("UCSToFEX","FEXDetails",new String[] {"FEX_ID"},new String[] {"FEX_ID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("FEXtoUCSIOModule","FEXDetails",new String[] {"FEX_ID"},new String[] {"FEX_ID"}, Join.LEFT_JOIN));
			
			sq.addJoin(new Join("ChassisToPSU","UCSPSU",new String[] {"PSU_ID"},new String[] {"PSU_ID"}, Join.LEFT_JOIN));
			
			sq.addJoin(new Join("UCSDevice","UCSToFabricInterConnect",new String[] {"UCS_ID"},new String[] {"UCS_ID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("UCSToFabricInterConnect","FabricInterConnect",new String[] {"FABRIC_ID"},new String[] {"FABRIC_ID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("FabricInterConnect","FabricPorts",new String[] {"FABRIC_ID"},new String[] {"FABRIC_ID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("FabricInterConnect","FabricToFanModule",new String[] {"FABRIC_ID"},new String[] {"FABRIC_ID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("FabricToFanModule","FabricToPSU",new String[] {"FABRIC_ID"},new String[] {"FABRIC_ID"}, Join.LEFT_JOIN));
			  
			sq.addJoin(new Join("BladeServer","UCSToRackMountServer",new String[] {"SERVER_ID"},new String[] {"SERVER_ID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("BladeServer","BladeServerToUCSAdaptor",new String[] {"SERVER_ID"},new String[] {"SERVER_ID"}, Join.LEFT_JOIN));
			
			
			sq.addJoin(new Join("UCSAdaptor","BladeServerToUCSAdaptor",new String[] {"ADAPTOR_ID"},new String[] {"ADAPTOR_ID"}, Join.LEFT_JOIN));			
			
			
			sq.addJoin(new Join("BladeServer","BladeServersProcessorUnit",new String[] {"SERVER_ID"},new String[] {"SERVER_ID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("BladeServer","BladeServersProcessorUnit",new String[] {"SERVER_ID"},new String[] {"SERVER_ID"}, Join.LEFT_JOIN));
			
			sq.addJoin(new Join("ChassisDetails","ChassisPowerStats",new String[] {"CHASSIS_ID"},new String[] {"CHASSIS_ID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("FabricPortStats","FabricPorts",new String[] {"ID"},new String[] {"FABRIC_ID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("UCSFan","UCSFanStats",new String[] {"FAN_ID"},new String[] {"ID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("UCSFanModule","UCSFanModuleStats",new String[] {"FAN_MODULE_ID"},new String[] {"ID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("UCSPSU","UCSPowerStats",new String[] {"PSU_ID"},new String[] {"ID"}, Join.LEFT_JOIN));
			
			// The only filter: the device's MoID is compared with UCS_ID.
			sq.setCriteria(new Criteria(new Column("UCSDevice","UCS_ID"),deviceMoID,QueryConstants.EQUAL ));
			
			com.adventnet.persistence.DataObject dObj = DataAccess.get(sq);
			
			if(!dObj.isEmpty()){
				com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier.sendData(dObj,318,0);
			}
			
			OpManagerLogger.DISTOUT.log("DataSync :: UCS sync done successfully.", 1);
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			OpManagerLogger.DISTERR.fail("DataSync :: UCS sync failed.", e);
		}
		return false;
	}
	
	/**
	 * typeID must parse as a long. A non-numeric or null value throws, is printed, and gives
	 * false. The package content for that type is wrapped and sent through GetModuleListener with
	 * the action "add" and code 319.
	 */
	public boolean syncDeviceTemplateFromProbetoCentral(String typeID){
		try {
			long typeIdVal = Long.parseLong(typeID);
			Element elem = DevicePackageHandler.getInstance().getNewDevicePackageContent(typeIdVal, true);
			// This DataObject is the imported remote-communication class. The persistence
			// DataObject used elsewhere in this class is always written out in full.
			DataObject dObj = new DataObject();
			dObj.setElementData(elem);
			GetModuleListener.getInstance().sendData("add", dObj, 319, null);
			return true;
		}catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
