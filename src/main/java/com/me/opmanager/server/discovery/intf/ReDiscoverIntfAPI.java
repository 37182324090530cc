/*
 * Rediscovers one device's interfaces and applies the results to the topology, either adding every
 * newly found interface or acting on a chosen subset. Each instance is bound to the device found
 * by name at construction, and its methods pass that device and a TopoAPI to the
 * RediscoverInterfaces singleton. A static cache keyed by device name holds discovered details
 * from setIntfDetails until one getIntfDetails call, and removeIntfDetails evicts stale entries.
 * When addIntfDetails adds interfaces and NmsUtil.leeEnabled is set, it also makes sure an
 * inactive IntfStats polled-data entry exists for the device.
 */
package com.me.opmanager.server.discovery.intf;

import com.adventnet.me.opmanager.server.InterfaceConstants;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataPollHandler;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfTemplatesDBUtil;
import com.adventnet.me.opmanager.server.util.InterfaceHandlingDBUtil;
import com.adventnet.me.opmanager.server.wan.RediscoverInterfaces;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.DefaultLogger;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PollMgr;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

public class ReDiscoverIntfAPI implements InterfaceConstants {
	
	/**
	 * The casts to OpManagerObject elsewhere require the lookup to return that subtype.
	 */
	final ManagedObject moName;
	/**
	 * Field initializers run before the constructor body, so tApi is already set when the
	 * constructor calls getByName.
	 */
	final TopoAPI tApi = NmsWrapperUtil.getTopoAPI();
	/**
	 * Shared by all instances; each cached map must carry its insertion time as a Long under key
	 * -1L for removeIntfDetails.
	 */
	private static ConcurrentHashMap<String, Map> deviceIntfDetailsMap = new ConcurrentHashMap<String, Map>();
	
	public ReDiscoverIntfAPI (String deviceName) throws Exception {
		moName = tApi.getByName(deviceName);
	}
	
	/**
	 * Writes only the interfaces whose ifStatusFlag is 3 or 4 from the full rediscovery result.
	 */
	public void doRediscover(){
		TreeMap interfaceProps = RediscoverInterfaces.getInstance().rediscoveryForInterfacesOrPorts(moName.getName(), tApi);
			addToDB(interfaceProps);
	}
	
	/**
	 * Updates the discovered details for further usage
	 * @param intfDetails	Discovered Interface all details
	 */
	public void setIntfDetails(Map intfDetails) {
		deviceIntfDetailsMap.put(moName.getName(), intfDetails);
		DefaultLogger.REDISCOVERYINTF_DEBUG.printLog(Level.FINE, "Discovered Interface Details ::: "+intfDetails+" of the device ::: "+moName.getName());
	}
	
	/**
	 * Returns the interface details of the device and removes from map
	 * @return	Discovered Interface details
	 */
	public Map getIntfDetails() {
		// Removing rather than reading makes the details single-use: a second call for the same
		// device returns null until setIntfDetails stores them again.
		Map intfDetails = deviceIntfDetailsMap.remove(moName.getName());
		DefaultLogger.REDISCOVERYINTF_DEBUG.printLog(Level.FINE, "Fetched Interface Details ::: "+intfDetails+" of the device ::: "+moName.getName());
		return intfDetails;
	}
	
	/**
	 * Removes the interface details of the device and from map after 10 mins
	 */
	public static void removeIntfDetails() {
		try {
			// 600000 ms, so an entry stamped at time t is evicted by the first sweep after t +
			// 600000.
			int intfDiscTimeout = 10 * 60 * 1000;
			// Removing inside the keySet loop is allowed by ConcurrentHashMap's weakly consistent
			// iterators; a map without a Long at -1L throws on unboxing, and the catch ends the
			// whole sweep.
			for (String devMOName : deviceIntfDetailsMap.keySet()) {
				long addedTime = (Long) deviceIntfDetailsMap.get(devMOName).get(-1L);
				if ((System.currentTimeMillis() - addedTime) > intfDiscTimeout) {
					deviceIntfDetailsMap.remove(devMOName);
					DefaultLogger.REDISCOVERYINTF_DEBUG.printLog(Level.INFO, "Interface Details of the device " + devMOName + " have been removed from cache due to timeout.");
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public Map getAllInterfacesFromDevice(){
		TreeMap interfaceProps = RediscoverInterfaces.getInstance().rediscoveryForInterfacesOrPorts(moName.getName(), tApi);
		return interfaceProps;
	}
	
	/**
	 * Passes intfList through to the rediscovery call and returns the result without writing to
	 * the database.
	 */
	public Map getAllInterfacesFromDevice(List intfList) {
		TreeMap interfaceProps = RediscoverInterfaces.getInstance().rediscoveryForInterfacesOrPorts(moName.getName(), tApi, intfList);
		return interfaceProps;
	}
	
	public void updatedetails(List intfProps,HashMap<String,String> interfacesettings){
		try {
			// Collects moid to name for updated interfaces with positive IFSPEEDIN, so
			// IntfDataPollHandler is called once after the loop.
			Map<Long, String> idleIntfMap = new HashMap<Long, String>();
			for(Object prop : intfProps){
				Properties ifProps = (Properties)prop;
				int status = Integer.parseInt(ifProps.getProperty("ifStatusFlag"));
				String interfacemanaged  = ifProps.getProperty("managed");
				// Only flag 5 entries are updated: sub-interfaces when SUBINTERFACE updates are
				// enabled, or else interfaces whose managed property is true; both paths pass
				// interfacesettings.
				if(status == 5 && ifProps.getProperty("isSubInterface").equalsIgnoreCase("true") && RediscoverInterfaces.getInstance().isUpdateEnabled("SUBINTERFACE")){
					RediscoverInterfaces.getInstance().updateThisInterface(ifProps, tApi, (OpManagerObject)moName,interfacesettings);
					long ifspeedin = Long.parseLong(ifProps.getProperty("IFSPEEDIN", "0"));
					if(ifspeedin>0){
						long moid = Long.parseLong(ifProps.getProperty("moid"));
						String intfName = ifProps.getProperty("INTERFACENAME");
						idleIntfMap.put(moid, intfName);
					}
				}
				else if(status == 5 && interfacemanaged != null && interfacemanaged.equalsIgnoreCase("true")){
					RediscoverInterfaces.getInstance().updateThisInterface(ifProps, tApi, (OpManagerObject)moName,interfacesettings);
					long ifspeedin = Long.parseLong(ifProps.getProperty("IFSPEEDIN", "0"));
					if(ifspeedin>0){
						long moid = Long.parseLong(ifProps.getProperty("moid"));
						String intfName = ifProps.getProperty("INTERFACENAME");
						idleIntfMap.put(moid, intfName);
					}
				}
			}
			if (!idleIntfMap.isEmpty()) {
				IntfDataPollHandler.getInstance().updateIdleIntfs(idleIntfMap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	public boolean addIntfDetails(Map intfProps, List<String> selectedIntfs) {
		boolean isAdded = false;
		boolean isExceeded = false;
		boolean limitExceeded = false;
		try {
			Map<Long, String> idleIntfMap = new HashMap<Long, String>();
			DefaultLogger.REDISCOVERYINTF_DEBUG.printLog(Level.FINE, "Selected Interface IDs "+selectedIntfs+" for addition");
			// The interface list sits under key -3L of the discovery map; only entries whose id is
			// in selectedIntfs are processed.
			List intfList = (List) intfProps.get(-3L);
			for (Object prop : intfList) {
				Properties ifProps = (Properties) prop;
				if(selectedIntfs.contains(ifProps.getProperty("id"))){
					int status = Integer.parseInt(ifProps.getProperty("ifStatusFlag"));
					switch (status) {
					case 1:
						IntfTemplatesDBUtil.getInstance().checkAndUpdateSeverity(tApi, 
								ifProps.getProperty("INTERFACENAME"),
								Integer.parseInt(ifProps.getProperty("AdminStatus")),
								Integer.parseInt(ifProps.getProperty("OperStatus")));
					  break;
					case 2:
						// An existing object is deleted, with the per-device and global counters
						// decremented; a name not in the topology goes to the deleted-interfaces
						// table instead.
						ManagedObject intfObj = tApi.getByName(ifProps.getProperty("INTERFACENAME"));
						if (intfObj != null) {
							InterfaceHandlingDBUtil.decrementDevIntfCount(moName.getName());
							tApi.deleteObject(intfObj, false, false);
							InterfaceHandlingDBUtil.decrementIntfCount();
						}
						else {
							InterfaceHandlingDBUtil.getInstance().checkAndUpdateDeletedInterfacesTable(ifProps.getProperty("INTERFACENAME"));
						}
					  break;
					case 3:
					case 4:
						// addThisToDB returns true when a limit stops the add; across several
						// interfaces, isExceeded and isAdded can both end up true.
						limitExceeded = RediscoverInterfaces.getInstance().addThisToDB(ifProps, tApi, (OpManagerObject) moName);
						if (limitExceeded) {
							isExceeded = true;
						} else {
							isAdded = true;
						}
						break;
					case 5:
						RediscoverInterfaces.getInstance().updateThisInterface(ifProps, tApi, (OpManagerObject) moName);
						long ifspeedin = Long.parseLong(ifProps.getProperty("IFSPEEDIN", "0"));
						if (ifspeedin > 0) {
							long moid = Long.parseLong(ifProps.getProperty("moid"));
							String intfName = ifProps.getProperty("INTERFACENAME");
							idleIntfMap.put(moid, intfName);
						}

						break;
					default:
					  break;
					}
				}
			}
			// This sits inside the try, so an earlier exception skips the remaining interfaces and
			// this idle update, while the flags set so far still drive the code below.
			if (!idleIntfMap.isEmpty()) {
				IntfDataPollHandler.getInstance().updateIdleIntfs(idleIntfMap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (NmsUtil.leeEnabled && isAdded) {
			checkAndAddIntfPD((OpManagerObject) moName);
		}
		return isExceeded;
	}
	
	private void checkAndAddIntfPD(OpManagerObject opmObj) {
		try {
			if (isIntfPDExists(opmObj.getName())) {
				return;
			}
			// Created inactive and unsaved, copying agent, community, port, SNMP version,
			// credentials, timeout and retries from the device.
			PolledData pd = new PolledData();
			pd.setName("IntfStats");
			pd.setId(PollMgr.getNextPollId());
			pd.setAgent(opmObj.getName());
			pd.setCommunity(opmObj.getCommunity());
			pd.setPeriod(opmObj.getPollInterval());
			pd.setActive(false);
			pd.setOid("2.2.1.10");
			pd.setSave(false);
			pd.setPort(opmObj.getSnmpport());
			pd.setWebNMS("NULL");
			pd.setTimeVal(System.currentTimeMillis());
			pd.setPolicyName("IntfTemplate_InterfaceTraffic");
			pd.setDnsName(opmObj.getDnsName());
			pd.setStatsDataTableName("");
			pd.setFailureThreshold(opmObj.getFailureThreshold());
			pd.setOwnerName("NULL");
			pd.setParentObj(opmObj.getName());
			pd.setProtocol("INTF");
			pd.setSnmpVersion(opmObj.getVersion());
			pd.setUserName(opmObj.getUserName());
			pd.setContextName(opmObj.getContextName());
			pd.setSnmpTimeout(opmObj.getSnmpTimeout());
			pd.setSnmpRetries(opmObj.getSnmpRetries());
			PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
			pollAPI.addPoll(pd);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns true on a query error or when no row comes back, so checkAndAddIntfPD then skips
	 * creating a poll entry.
	 */
	private boolean isIntfPDExists(String moName) {
		ResultSet rs = null;
		try {
			// quotes are doubled so the name stays inside the SQL literal
			String agent = moName == null ? null : moName.replace("'", "''");
			String qry = "Select count(ID) from Polleddata where AGENT='" + agent + "' and PROTOCOL='INTF'";
			rs = NmsUtil.relapi.query(qry);
			if(rs.next()) {
				return (rs.getInt(1)>0);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return true;
	}

	private void addToDB(TreeMap interfaceProps){
		if(interfaceProps==null || interfaceProps.isEmpty()){
			return;
		}
		Iterator itr = interfaceProps.values().iterator();
		      while (itr.hasNext()) {
		       // Each entry has its own try, so a malformed entry is skipped and the rest are
		       // still considered.
		       try {
		      		Properties intfProp = (Properties)itr.next();
		      		int status = Integer.parseInt(intfProp.getProperty("ifStatusFlag"));
		      		if (status == 3 || status == 4) {
		      			 RediscoverInterfaces.getInstance().addThisToDB(intfProp,  tApi , (OpManagerObject)moName);
		      		 }
				} catch (Exception x) {
					x.printStackTrace(); 
				}
		      } 
		return;
	 }
}
