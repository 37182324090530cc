/*
 * Finds, classifies and tears down Hyper-V hosts and their VMs. It probes a host over WMI to pick
 * the virtualization namespace and confirm it answers. It resolves VM names to addresses in a
 * thread pool and hands only addresses not yet in the topology to network discovery. Once a device
 * is known to be a Hyper-V host or VM, it rewrites its topology object and polled data. Removal
 * enters through deleteVirtualEntity: for a host it clears the polled data of the host's VMs,
 * turns them back into plain devices and deletes the host's entity-map rows; for a VM it deletes
 * or detaches the VM's map row. One lazily built instance holds the WMI fetcher and the topology
 * and poll API handles, which the constructor looks up once.
 */
package com.calvodex.opmanager.virtual.hyperv.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.adaptivethresholds.AdaptiveThresholdDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.me.opmanager.server.discovery.Discovery;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.discovery.NetworkDiscovery;
import com.adventnet.me.opmanager.server.discovery.OSFinder;
import com.adventnet.me.opmanager.server.util.DiscoverySettingsApi;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.MickeyLiteUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherInterface;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherUtil;
import com.adventnet.nms.extranet.utils.server.WindowsScriptExecuter;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.nms.util.WatchUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.nutanix.NutanixConstants;
import com.calvodex.opmanager.virtual.hyperv.etypes.HyperVVMObject;
import com.calvodex.opmanager.virtual.hyperv.events.HyperVEventMonitor;
import com.calvodex.opmanager.virtual.hyperv.util.HyperVTables;
import com.calvodex.opmanager.virtual.hyperv.util.HyperVUtil;
import com.calvodex.opmanager.virtual.util.VMDiscoveryStatus;
import com.calvodex.opmanager.virtual.util.VirtualLogger;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import com.calvodex.opmanager.virtual.vcache.VirtualDeviceCacheHandler;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;

import java.net.InetAddress;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.table.DefaultTableModel;

/**
 * Holds no per-call state besides the three API handles, so concurrent callers share them through
 * the single instance.
 */
public class HyperVDiscoveryUtil {

	/**
	 * Volatile, so a thread that skips the synchronized block in getInstance still sees a fully
	 * constructed instance.
	 */
	private static volatile HyperVDiscoveryUtil util = null;

	/**
	 * Used for every checkOut, updateObject, unlock and node lookup below; objects checked out
	 * through it must be unlocked.
	 */
	private TopoAPI topoAPI = null;
	
	/**
	 * Runs every WMI query in this class; each query returns a DefaultTableModel that callers read
	 * at row 0.
	 */
	private WMIDataFetcherInterface df;
	/**
	 * Used by checkAndUpdatePolledData to remove and modify polls; deletePolledData looks up its
	 * own handle instead.
	 */
	private PollAPI pollAPI;

    /**
     * Double-checked locking: the outer null test avoids taking the lock after the first call, and
     * the inner test stops two threads that both saw null from each building an instance.
     */
    public static HyperVDiscoveryUtil getInstance() {
        if (util == null) {
            synchronized (HyperVDiscoveryUtil.class) {
                util = util == null ? new HyperVDiscoveryUtil() : util;
            }
        }
        return util;
    }

    private HyperVDiscoveryUtil() {
    	this.df = WMIDataFetcherUtil.getWMIDataFetcherInterface();
        this.topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
    }
    
    /**
     * Inner-joins CredentialManager to CommonCredential on CREDENTIALID and keeps rows whose name
     * is in the given array and whose TYPE is Windows; the result may be empty, and
     * isHyperVConnectable walks its CommonCredential rows.
     */
    public DataObject getWMICredentialDO(String[] credentialName) throws DataAccessException {
    	SelectQuery sq = new SelectQueryImpl(new Table("CredentialManager"));
    	sq.addSelectColumn(new Column("CredentialManager", "*"));
    	sq.addSelectColumn(new Column("CommonCredential", "*"));
    	// An inner join, so a credential name with no CommonCredential row is dropped from the
    	// result.
    	sq.addJoin(new Join("CredentialManager", "CommonCredential", new String[]{"CREDENTIALID"}, new String[]{"CREDENTIALID"}, Join.INNER_JOIN));
    	Criteria criteria = new Criteria(new Column("CredentialManager", "CREDENTIALNAME"), credentialName, QueryConstants.IN);
    	criteria = criteria.and(new Criteria(new Column("CredentialManager", "TYPE"), "Windows", QueryConstants.EQUAL));
    	sq.setCriteria(criteria);
    	return DataAccess.get(sq);
    }    
	
	/**
	 * Passing a null type makes the other overload spend an extra WMI query to find the Hyper-V
	 * type first.
	 */
	public boolean isHyperVMachine(String ipAddress, Properties props) {
		return isHyperVMachine(ipAddress, props, null);
	}
	
	/**
	 * Returns true only if the Msvm_ComputerSystem query in the chosen namespace yields a row with
	 * a Description column. An empty result, a missing column or any WMI failure throws inside the
	 * try and leaves the result false. A null type triggers getHyperVType, whose result is never
	 * null.
	 */
	public boolean isHyperVMachine(String ipAddress, Properties props, String type) {
		boolean isHyperV = false;
		ArrayList<String> variableColumns = new ArrayList<String>();
		variableColumns.add("Description");
		Properties dataFetchProps = WMIDataFetcherUtil.getDataFetcherProps(ipAddress, props, "Msvm_ComputerSystem", variableColumns);
		try {
			// Callers that already know the type pass it in, which skips the build-number query.
			if(type == null) {
				type = getHyperVType(ipAddress, props);
				VirtualLogger.logHyperVOut(1, "HyperV Server type for host "+ipAddress+" is "+type);
			}
			// Only the exact string HYPERV2 selects the V2 namespace; HYPERV1 or any other value
			// falls to the older namespace.
			if(type.equals("HYPERV2")) {
				dataFetchProps.setProperty("NAME_SPACE", "ROOT\\VIRTUALIZATION\\V2");
			} else {
				dataFetchProps.setProperty("NAME_SPACE", "ROOT\\VIRTUALIZATION");
			}
			// The namespace set above replaces whatever getDataFetcherProps put in the properties.
			DefaultTableModel wmiOpTableModel = df.getWMIDataAsTableModel(dataFetchProps);
			// The description is only logged. Reaching the next line is the proof, because row 0
			// of an empty model throws, and so does a column that findColumn cannot find, since it
			// returns -1.
			String description = wmiOpTableModel.getValueAt(0, wmiOpTableModel.findColumn("Description")).toString();
			VirtualLogger.logHyperVOut(1, "HyperV Server description for host "+ipAddress+" is "+description);
			isHyperV = true;
		} catch(Exception ex) {
			VirtualLogger.logHyperVError(1, "Exception while validating HyperV Server.", ex);
		}
		return isHyperV;
	}      
	
	/**
	 * Returns string flags that default to FALSE. vmExist and isHyperV turn TRUE together, and
	 * EnabledState is added only when the VM whose Name equals uuid comes back with a non-empty
	 * ElementName. type must not be null, because type.equals is called on it directly.
	 */
	public Map isVMExistInEnvironment(String collectMachineName, Properties props, String type, String uuid) {
		Map<String, String> toRet = new HashMap<String, String>();
		toRet.put("vmExist", "FALSE");
		toRet.put("isHyperV", "FALSE");
		ArrayList<String> variableColumns = new ArrayList<String>();
		variableColumns.add("ElementName");
		variableColumns.add("EnabledState");
		// WQL filter on the VM's Name. uuid is placed inside the single quotes exactly as given.
		String criteria = "Name = '" + uuid + "'";
		String nameSpace = "ROOT\\VIRTUALIZATION\\V2";
		String className = "Msvm_ComputerSystem";
		// Overwrites the initial namespace in both branches, so only this choice takes effect.
		if (type.equals("HYPERV2")) {
			nameSpace = "ROOT\\VIRTUALIZATION\\V2";
		} else {
			nameSpace = "ROOT\\VIRTUALIZATION";
		}
		Properties dataFetchProps = WMIDataFetcherUtil.getDataFetcherProps(collectMachineName, props, nameSpace, className, variableColumns, criteria);
		try {
			DefaultTableModel wmiOpTableModel = df.getWMIDataAsTableModel(dataFetchProps);
			// No matching VM means an empty model, so row 0 throws and the catch logs it as not
			// existing while the defaults stay FALSE.
			String elementName = wmiOpTableModel.getValueAt(0, wmiOpTableModel.findColumn("ElementName")).toString();
			String enabledState = wmiOpTableModel.getValueAt(0, wmiOpTableModel.findColumn("EnabledState")).toString();
			// ElementName comes from toString, so it is never null here; only the empty-string
			// test can fail.
			if(elementName != null && !elementName.equals("")) {
				toRet.put("vmExist", "TRUE");
				toRet.put("isHyperV", "TRUE");
				toRet.put("EnabledState", enabledState);
				VirtualLogger.logHyperVOut(1, elementName + " exist in " + collectMachineName + " with enabledstate as " + enabledState);
			}
		} catch (Exception ex) {
			VirtualLogger.logHyperVError(1, "The VM does not exist in " + collectMachineName, ex);
		}
		return toRet;
	}      
	
	/**
	 * Reads BuildNumber from Win32_OperatingSystem and compares it with 9600. For example, "9600"
	 * gives HYPERV2 and "9200" gives HYPERV1. A WMI failure, an empty result or a non-numeric
	 * build leaves the flag false, so the method answers HYPERV1 rather than throwing.
	 */
	public String getHyperVType(String ipAddress, Properties props) {
		boolean isHyperV2 = false;
		try {
			ArrayList<String> variableColumns = new ArrayList<String>();
			variableColumns.add("BuildNumber");
			Properties dataFetchProps = WMIDataFetcherUtil.getDataFetcherProps(ipAddress, props, "Win32_OperatingSystem", variableColumns);
			// The build number lives in ROOT\CIMV2, not in the virtualization namespaces, so the
			// namespace is set explicitly.
			dataFetchProps.setProperty("NAME_SPACE", "ROOT\\CIMV2");
			DefaultTableModel wmiOpTableModel = df.getWMIDataAsTableModel(dataFetchProps);
			String buildNumber = wmiOpTableModel.getValueAt(0, wmiOpTableModel.findColumn("BuildNumber")).toString();
			// hosts from build 9600 on are treated as HYPERV2 (V2 virtualization namespace)
			if(Integer.valueOf(buildNumber).intValue() >= 9600) {
				isHyperV2 = true;
			}
			VirtualLogger.logHyperVOut(1, "HyperV Server buildNumber HyperVType for host "+ipAddress+" is "+buildNumber);
		} catch(Exception ex) {
			VirtualLogger.logHyperVError(1, "Exception while finding HyperV Server type.", ex);
		}
		// Never returns null, which lets callers such as isHyperVMachine call equals on the
		// result.
		String hyperVType = isHyperV2 ? "HYPERV2" : "HYPERV1";
		VirtualLogger.logHyperVOut(1, "HyperV Discovery hyperVType for " + ipAddress + " is " + hyperVType);
		return hyperVType;
	}
	    
    /**
     * Returns isDeviceDiscovered, isDeviceExists, moName, moId and possibly message. For a VM on
     * first discovery whose IP passes checkIP, it looks up an existing node by IP. In every other
     * case both flags start true, which rules out forced discovery. It then optionally forces
     * discovery and finally finds the managed object by DNS name. Lookup failures in WatchUtil or
     * checkDeviceExists propagate to the caller.
     */
    public Map<String, Object> checkAndDiscoverDevice(String deviceName, String netMask, String[] credentials, boolean isVM, boolean forceDiscover, boolean isRediscovery) throws Exception {
		boolean isDeviceDiscovered = false;
		boolean isDeviceExists = false;	
		Map<String, Object> valuesMap = new HashMap<String, Object>(3);
		// Returned as moId whenever the DNS-name lookup below finds no managed object.
		valuesMap.put("moId", -4l);
		if (!isRediscovery && isVM) {
			String resolvedIp = WatchUtil.getIP(deviceName);
			// When checkIP rejects the address, isDeviceExists stays false, so forced discovery
			// can still run below.
			if (DiscoverySettingsApi.getHandle().checkIP(resolvedIp)) {
				Map<String, String> valMap = checkDeviceExists(deviceName);
				String moName = valMap.get("moName");
				String message = valMap.get("message");
				// checkDeviceExists fills only moName, so message read above is null; the keys put
				// below are later overwritten with the same values.
				isDeviceExists = moName != null; 

				if (isDeviceExists) {
					valuesMap.put("isDeviceExists", isDeviceExists);
					valuesMap.put("isDeviceDiscovered", isDeviceDiscovered);
					valuesMap.put("message", message);
				}
			}
		} else {
			// Hosts and rediscoveries are treated as already present, so they go straight to the
			// managed-object lookup.
			isDeviceDiscovered = true;
			isDeviceExists = true;
		}

		String dnsName = deviceName;
		if (!isRediscovery && isVM) {
			// The lookup below matches Node.DNSNAME, so the canonical host name is used.
			// getDnsName hands back the input unchanged when resolution fails.
			dnsName = getDnsName(deviceName);
		}

		// Runs only when no node was found, nothing has been discovered yet, and the caller asked
		// for forced discovery.
		if (!isDeviceExists && !isDeviceDiscovered && forceDiscover) {
			VirtualLogger.logHyperVOut(4, "HyperV device not exists and not discovered and trying force discovery::::");
			Map<String, Object> discoverMap = discoverDevice(deviceName, credentials, netMask, isVM);
			VirtualLogger.logHyperVOut(4, "HyperV discovery discoverMap::::" + discoverMap);
			isDeviceDiscovered = (Boolean) discoverMap.get("isDeviceDiscovered");
			// Re-resolves only after a successful discovery; otherwise the earlier name is kept
			// for the lookup.
			dnsName = isDeviceDiscovered ? getDnsName(deviceName) : dnsName;
			valuesMap.put("message", discoverMap.get("message"));
		}

		
		// An empty map when nothing matches, so moName becomes null and moId falls back to -4 on
		// the next lines.
		Map<String, Object> moProps = getManagedObjectProps(dnsName);
		VirtualLogger.logHyperVOut(4, "HyperV moProps for dnsName " + dnsName + " is ::::" + moProps);
		String moName = (String) moProps.get("moName");
		Long moId = (Long) moProps.get("moId");
		moId = moId != null ? moId : -4l;
		valuesMap.put("isDeviceDiscovered", isDeviceDiscovered);
		valuesMap.put("isDeviceExists", isDeviceExists);
		valuesMap.put("moName", moName);
		valuesMap.put("moId", moId);
		return valuesMap;
	}  
    
    /**
     * For each VM in vmObjMap whose uuid is listed in toBeDiscoveredVMs, it takes the name from
     * discoverVMMap (filled by getResolvedVMsforDiscover) or else the VM name. It resolves those
     * names concurrently and records the resolved names as discovered for the host. It drops
     * addresses already in TopoObject and sends the rest to network discovery with mask
     * 255.255.255.0. Every exception is logged and swallowed.
     */
    public void discoveryAllVMs(Map<String, HyperVVMObject> vmObjMap, Map<String, String> discoverVMMap, String[] credentialList, List toBeDiscoveredVMs, String hostDnsName) {
		try {
			VirtualLogger.logHyperVOut(4, "[HyperVNetworkDiscovery]:::toBeDiscoveredVMs are " + toBeDiscoveredVMs);
			VirtualLogger.logHyperVOut(4, "[HyperVNetworkDiscovery]:::discoverVMMap are " + discoverVMMap);
			List<String> vms = new ArrayList<String>();
			for (Map.Entry<String, HyperVVMObject> vmObjEntry : vmObjMap.entrySet()) {
				HyperVVMObject vmObj = vmObjEntry.getValue();
				String vmName = vmObj.getVmName();
				String uuid = vmObj.getUUID();
				if (toBeDiscoveredVMs.contains(uuid)) {
					if (discoverVMMap.containsKey(uuid)) {
						vms.add(discoverVMMap.get(uuid));
					} else {
						vms.add(vmName);
					}
				}
			}
			VirtualLogger.logHyperVOut(1, "[HyperVNetworkDiscovery]:::Devices to be sent " + vms);
			if(vms.size() > 0) {
				// Names that fail to resolve appear in neither list. The two lists stay
				// index-aligned, but their order follows completion order, not input order.
				Map<String, List<String>> vmList = getResolvedAddrList(vms);
				List<String> vmIpList = vmList.get("resolvedAddrs");
				List<String> vmNameList = vmList.get("resolvedVms");
				VirtualLogger.logHyperVOut(4, "[HyperVNetworkDiscovery]:::HyperV resolved vmIpList " + vmIpList);
				VirtualLogger.logHyperVOut(4, "[HyperVNetworkDiscovery]:::HyperV resolved vmNameList " + vmNameList);
				// Asks TopoObject which of the resolved addresses are already known, so that only
				// new devices reach network discovery.
				List<String> existIpList = getExistingIPLists(vmIpList);
				// Records every resolved name for the host, including those whose address is
				// filtered out on the next lines.
				VMDiscoveryStatus.getInstance().setDiscoveredDevicesList(hostDnsName, vmNameList);
				if (existIpList != null) {
					for (String existingIp : existIpList) {
						// remove(Object) drops only the first occurrence, so a duplicated address
						// loses one copy per match.
						if (vmIpList.contains(existingIp)) {
							vmIpList.remove(existingIp);
						}
					}
				}
				VirtualLogger.logHyperVOut(4, "[HyperVNetworkDiscovery]:::HyperV Network discovery initiated for vms host " + hostDnsName);
				if(vmIpList.size() > 0) {
					VirtualLogger.logHyperVOut(1, "[HyperVNetworkDiscovery]::: Devices actually sent " + vmIpList);
					// Only runs when at least one address is new; otherwise the log line below
					// records that nothing was sent.
					NetworkDiscovery.getInstance().startDevicesDiscovery(vmIpList, credentialList, "255.255.255.0", true);
				} else {
					VirtualLogger.logHyperVOut(1, "[HyperVNetworkDiscovery]:::HyperV Network discovery not initiated as vms count is zero ");
				}
			} else {
				VirtualLogger.logHyperVOut(1, "[HyperVNetworkDiscovery]:::HyperV Network discovery not initiated as vms count is zero due to no vms selected/resolved");
			}
		} catch (Exception ex) {
			VirtualLogger.logHyperVError(1, "[HyperVNetworkDiscovery]:::HyperV Discovery Error occurred while adding VMs ", ex);
		}
	}
    
    /**
     * Runs a single-device discovery, then registers the result through
     * DiscoverySettingsApi.addDevice. isDeviceDiscovered becomes true only when the add result
     * contains "success" or "Node already exists in the database", and in that case the message is
     * replaced with localized text. An empty discovery result leaves the message null and the flag
     * false; any exception sets the not-reachable message.
     */
    public Map<String, Object> discoverDevice(String deviceName, String[] credentials, String netMask, boolean isVM) {
		String message = null;
		boolean isDeviceDiscovered = false;
		Map<String, Object> discoverMap = new HashMap<String, Object>();
		try {
			Discovery disc = new Discovery();
			// A null or blank mask defaults to 255.255.255.0.
			netMask = VirtualizationUtil.isNullOrBlank(netMask) ? "255.255.255.0" : netMask;
			// When the isVMManagerPlus flag is set, both the discovery and the addDevice call run
			// without credentials.
			if (NmsUtil.isVMManagerPlus) {
				credentials = null;
			}
			// The network ID read on the next lines is taken from this same Discovery instance
			// after the call.
			HashMap masterMap = disc.performNmapDiscoveryForADevice(deviceName, netMask, credentials);
			if (masterMap != null && !masterMap.isEmpty()) {
				long rangeID = disc.getNetworkID();
				Properties resProp = DiscoverySettingsApi.getHandle().addDevice(masterMap, deviceName, credentials, rangeID);
				if (resProp != null && !resProp.isEmpty()) {
					message = resProp.getProperty("result");
					// The success check comes first, so a result containing both phrases is
					// reported as a new device.
					if (!VirtualizationUtil.isNullOrBlank(message) && (message.contains("success") || message.contains("Node already exists in the database"))) {
						if (message.contains("success")) {
							message = NmsUtil.GetString("webclient.vimonitor.devices.vm.discovery.newdevice");
						} else if (message.contains("Node already exists in the database")) {
							message = NmsUtil.GetString("webclient.vimonitor.devices.vm.discovery.existingdevice");
						}
						// Reached only for the two accepted results; any other result text keeps
						// the raw message and a false flag.
						isDeviceDiscovered = Boolean.TRUE;
					}
				}
			}
		} catch (Exception ex) {
			// Any exception, including one from addDevice, is reported to the user as the device
			// being unreachable.
			message = NmsUtil.GetString("webclient.admin.addnode.error.notreachable");
			VirtualLogger.logHyperVError(1, "Exception while discoverting HyperV device " + deviceName + " and isVM "+isVM, ex);
		}
		discoverMap.put("message", message);
		discoverMap.put("isDeviceDiscovered", isDeviceDiscovered);
		return discoverMap;
	}
    
    /**
     * Only inputs that isItDNSName accepts are looked up. The name is resolved to an IP, and the
     * topology is asked for node objects carrying that IP. The first match becomes moName;
     * otherwise the map is empty. An UnknownHostException from resolution propagates.
     */
    public Map<String, String> checkDeviceExists(String deviceName) throws Exception {
		Map<String, String> deviceProps = new HashMap<String, String>(2);
		if (DiscoverySettingsApi.getHandle().isItDNSName(deviceName)) {
			// Matching by IP lets a device stored under a different name still be recognized.
			String ipAddress = InetAddress.getByName(deviceName).getHostAddress();
			Properties criteria = new Properties();
			criteria.put("ipAddress", ipAddress);
			criteria.put("isNode", "true");
			Vector devicesInDB = topoAPI.getObjectNamesWithProps(criteria);
			int size = devicesInDB.size();
			if (size > 0) {
				// Only the first matching object is returned, even when several nodes share the
				// IP.
				String objectName = (String) devicesInDB.elementAt(0);
				deviceProps.put("moName", objectName);
			}
		}
		return deviceProps;
	}
    
    /**
     * Reverse-resolves to the canonical host name. getCanonicalHostName returns the textual IP
     * when no name is found, and a failed getByName returns the input. getResolvedVMsforDiscover
     * relies on this: the result differs from the input only when a real name came back.
     */
    public String getDnsName(String deviceName) {
		String dnsName = deviceName;
		try {
			InetAddress inetAddr = InetAddress.getByName(deviceName);
			// May perform a reverse DNS lookup, so the call can block for the resolver's timeout.
			dnsName = inetAddr.getCanonicalHostName();
		} catch (Exception ex) {
			VirtualLogger.logHyperVError(1, "Exception while getting dnsname for " + deviceName);
			VirtualLogger.logHyperVError(4, "Exception while getting dnsname for " + deviceName, ex);
		}
		return dnsName;
	}

    /**
     * Joins ManagedObject to Node by NAME and matches Node.DNSNAME against the given name. Only
     * the first row is used. No match or any SQL error gives an empty map.
     */
    public Map<String, Object> getManagedObjectProps(String name) {
		Map<String, Object> moProps = new HashMap<String, Object>();
		ResultSet rs = null;
		PreparedStatement ps = null;
		String dbType = PureServerUtils.getDatabaseName();
		// LIKE is case-sensitive on PostgreSQL while ILIKE is not, so the PostgreSQL path matches
		// regardless of case.
		String like = "POSTGRESQL".equals(dbType) ? "ilike" : "like";
		String query = "select ManagedObject.NAME,ManagedObject.MOID from ManagedObject, Node WHERE ManagedObject.NAME=Node.NAME and Node.DNSNAME " + like + " ?";
		try {
			ps = ConnectionPool.getInstance().getPreparedStatement(query);
			// Bound as a LIKE pattern, so any % or _ in the name acts as a wildcard.
			ps.setString(1, name);
			rs = ps.executeQuery();
			// Reads only the first row; further matches are ignored.
			if (rs.next()) {
				moProps.put("moName", rs.getString(1));
				moProps.put("moId", rs.getLong(2));
			}
		} catch (Exception ex) {
			VirtualLogger.logHyperVError(1, "HyperV Discovery Error while getting ManagedObjectProperies for " + name, ex);
		} finally {
			// The statement is closed before its result set, and both closes share one try, so a
			// failure in the first skips the second.
			try {
				if (ps != null) {
					ps.close();
				}
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return moProps;
	}
    
    /**
     * Checks out the host object. If its virtual type is not already HyperV-Host, it fills Unknown
     * category and type, sets the vendor, the status-poller class and disabled status polling, and
     * sets the virtual type unless the host is a Nutanix host. It saves and unlocks the object,
     * removes matching VIWMI polled data, and applies the HyperV-Host template when applyPd is
     * set. Failures are logged and rethrown as a generic Exception.
     */
    public void updateHyperVHostMO(String hostName, boolean applyPd) throws Exception {
		OpManagerObject opmObj = null;
		try {
			// Checks out with a lock that must be released; the finally blocks unlock it.
			opmObj = (OpManagerObject) topoAPI.checkOut(hostName, 10);
			VirtualLogger.logHyperVOut(1, "HyperV Discovery apply motype for host " + hostName);
			// Hosts already typed HyperV-Host are left alone, including their polled data. A
			// Nutanix host keeps its own type, so it passes this test again on every call.
			if (opmObj != null && !opmObj.getVirtualType().equals("HyperV-Host")) {
				opmObj.getDnsName();
				String moName = opmObj.getName();
				VirtualLogger.logHyperVOut(1, "HyperV Discovery appy moType for moName " + moName);
				opmObj.setDisplayName(opmObj.getDisplayName());
				if (opmObj.getCategory().equalsIgnoreCase("Unknown")) {
					opmObj.setCategory("Server");
				}
				if (opmObj.getType().equalsIgnoreCase("Unknown")) {
					opmObj.setType("HyperV-Host");
				}
				// Looks up the vendor ID for "Microsoft"; when none exists, -1 is stored instead.
				Long vendorID = DevicePackageHandler.getInstance().getVendorID("Microsoft");
				if (vendorID == null) {
					vendorID = -1L;
				}
				opmObj.setVendorID(vendorID);
				opmObj.setUClass("com.adventnet.me.opmanager.statuspoll.OpManagerStatusPoller");
				opmObj.setStatusPollEnabled(Boolean.FALSE);
				// A host already typed as a Nutanix host keeps that virtual type; only the other
				// fields change.
				if (!opmObj.getVirtualType().equals(NutanixConstants.nutanix_HOST)) {
					opmObj.setVirtualType("HyperV-Host");
				}
				try {
					topoAPI.updateObject(opmObj, false, true);
				} catch (Exception ex) {
					VirtualLogger.logHyperVError(1, "HyperV Discovery Error while updating mo type for host " + hostName, ex);
				} finally {
					if (opmObj != null) {
						topoAPI.unlock(opmObj);
					}
				}
				// Selects VIWMI polled data whose parent is this host, whose reporting server is
				// empty and whose community is the HostSystem value from vmcomprop.
				Properties match = new Properties();
				match.setProperty("reportServer", "");
				match.setProperty("protocol", "VIWMI");
				match.setProperty("parentObj", moName);
				match.setProperty("community", VirtualizationUtil.vmcomprop.getProperty("HostSystem"));
				// This removal runs whether or not applyPd is set; only the template step depends
				// on it.
				VirtualizationUtil.removePolledDatas(match);
				if (applyPd) {
					VirtualizationUtil.applyMOType(moName, "HyperV-Host");
					VirtualLogger.logHyperVOut(1, "HyperV Discovery moType applied successfully for " + hostName);
				}
			}
		} catch(Exception ex) {
			VirtualLogger.logHyperVError(1, "HyperV Discovery Error while updating mo type for host "+hostName, ex);
			// The cause is logged on the line above; the caller receives only this generic
			// message.
			throw new Exception("Exception while updating mo properties of HyperV Host");
		} finally {
			if (opmObj != null) {
				try {
					topoAPI.unlock(opmObj);
				} catch(Exception e) {
				}
			}
		}
	}
    
    /**
     * Checks out the VM object and reworks it when its virtual type is not HyperV-VM, or whenever
     * isMigratedVM is true. It sets category, type, vendor, status poller and virtual type, saves
     * and unlocks, then reconciles its polled data against the host. Every exception is logged and
     * swallowed.
     */
    public void updateHyperVVMMO(String vmName, Long hostMoid, Boolean isMigratedVM, String osType) {
		OpManagerObject opmObj = null;
		try {
			opmObj = (OpManagerObject) topoAPI.checkOut(vmName, 5);
			VirtualLogger.logHyperVOut(1, "HyperV Discovery apply motype for vm " + vmName);

			String moName = null;
			// When isMigratedVM is true, an object already typed HyperV-VM is reworked so that its
			// polled data is re-pointed at the new host.
			if ((opmObj != null && !opmObj.getVirtualType().equals("HyperV-VM")) || isMigratedVM) {
				moName = opmObj.getName();
				VirtualLogger.logHyperVOut(1, "HyperV Discovery moType applied successfully for moName " + moName);
				opmObj.setDisplayName(opmObj.getDisplayName());
				if (opmObj.getCategory().equalsIgnoreCase("Unknown")) {
					opmObj.setCategory("Server");
				}
				// Type and vendor are derived from osType by HyperVUtil instead of being fixed as
				// they are for hosts.
				HyperVUtil.getInstance().updateTypeAndVendorForHyperVVM(osType, opmObj);
				opmObj.setUClass("com.adventnet.me.opmanager.statuspoll.OpManagerStatusPoller");
				opmObj.setStatusPollEnabled(Boolean.FALSE);
				opmObj.setVirtualType("HyperV-VM");
				try {
					topoAPI.updateObject(opmObj, false, true);
				} catch (Exception ex) {
					VirtualLogger.logHyperVError(1, "HyperV Discovery Error while updating mo type for vm " + vmName + ": mo :" + moName, ex);
				} finally {
					if (opmObj != null) {
						topoAPI.unlock(opmObj);
					}
				}
				VirtualLogger.logHyperVOut(1, "HyperV Discovery mo Type applied successfully for vm " + moName);
			}
			// moName stays null when the update branch was skipped, so polled data is only
			// reconciled for objects reworked here.
			if(moName != null) {
				checkAndUpdatePolledData(moName, "HyperV-VM", hostMoid);
			}
		} catch (Exception ex) {
			VirtualLogger.logHyperVError(1, "HyperV discovery Error while updating mo type for " + vmName, ex);
		} finally {
			if (opmObj != null) {
				try {
					topoAPI.unlock(opmObj);
				} catch(Exception e) {
				}
			}
		}
	}
	
    /**
     * With no VIWMI polled data under the object, it applies the template and registers the new
     * data for adaptive thresholds. Otherwise, data whose name lacks "HyperV-vm" is removed, and
     * the rest is re-pointed to the host when its reporting server differs. For example, with the
     * host resolving to hostA, "HyperV-vm-CPU" reporting to hostB moves to hostA and "Disk" is
     * removed. Per-item failures are ignored.
     */
    private void checkAndUpdatePolledData(String moName, String moVirtualTemplateType, Long hostMoid) {
		try {
			Properties matchProps = new Properties();
			matchProps.setProperty("protocol", "VIWMI");
			matchProps.setProperty("parentObj", moName);
			Vector<PolledData> existPDs = VirtualizationUtil.getVirtualEntityPolledData(matchProps);
			// A null or empty result both count as no polled data, which triggers full template
			// application.
			if (existPDs == null || existPDs.size() == 0) {
				// No Polled Data exist for HyperV Devices
				VirtualizationUtil.applyMOType(moName, moVirtualTemplateType, null, null, true);
				AdaptiveThresholdDBUtil.getInstance().addNewATPDsToATDetails(moName);
			} else {
				// Resolved once, before the loop, as the reporting-server name that every kept
				// polled data item must carry.
				String hostMO = MODBUtil.getInstance().getMONameForId(hostMoid);
				for (PolledData pd : existPDs) {
					String checkRServer = pd.getReportingServer();
					// A case-sensitive substring test, so a name containing "HyperV-VM" with
					// different case is removed.
					if (pd.getName().indexOf("HyperV-vm") == -1) {
						try {
							pollAPI.removePoll(pd.getKey());
						} catch (Exception e) {
						}
						continue;
					}
					// Clears the owner, sets the host as reporting server and reactivates the
					// item; items already reporting to this host are left unmodified.
					if (checkRServer == null || "".equals(checkRServer) || !hostMO.equals(checkRServer)) {
						pd.setOwnerName(null);
						pd.setReportingServer(hostMO);
						pd.setActive(Boolean.TRUE);
						try {
							pollAPI.modifyPoll(pd);
						} catch (Exception e) {
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns the COLLECTDATANAME values of WMIPolledData rows matched with LIKE against the
	 * prefix followed by *, sorted ascending. Returns an empty list on error.
	 */
	public List<String> getCollectDataNames(String collectDataPrefix) {
		List<String> collectDataList = new ArrayList<String>();
		Iterator<Row> itr;
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("WMIPolledData"));
			sq.addSelectColumn(new Column("WMIPolledData", "COLLECTDATAID"));
			sq.addSelectColumn(new Column("WMIPolledData", "COLLECTDATANAME"));
			Column sortCol = new Column("WMIPolledData", "COLLECTDATANAME");
			sq.addSortColumn(new SortColumn(sortCol, true));
			// The prefix is used as given, so any pattern characters in it take part in the match.
			Criteria criteria = new Criteria(new Column("WMIPolledData", "COLLECTDATANAME"), collectDataPrefix+"*", QueryConstants.LIKE);
			sq.setCriteria(criteria);
			DataObject dObj = DataAccess.get(sq);
			itr = dObj.getRows("WMIPolledData");
			while(itr.hasNext()) {
				Row collectDataRow = itr.next();
				collectDataList.add((String)collectDataRow.get("COLLECTDATANAME"));
			}
		} catch(Exception ex) {
			VirtualLogger.logHyperVError(1, "Exception while getting collectData", ex);
		}
		return collectDataList;
	}
	
	/**
	 * Loads rows from WMIClass and WMIPolledData for the exact collect-data name. Returns null on
	 * failure, so callers must check for null.
	 */
	public DataObject getCollectDataDO(String collectDataName) {
		try {
			List<String> tableList = new ArrayList<String>();
			tableList.add("WMIClass");
			tableList.add("WMIPolledData");
			// The criteria applies to WMIPolledData; related WMIClass rows come back in the same
			// DataObject.
			DataObject dObj = DataAccess.get(tableList, new Criteria(new Column("WMIPolledData", "COLLECTDATANAME"), collectDataName, QueryConstants.EQUAL));
			return dObj;
		} catch(Exception ex) {
			VirtualLogger.logHyperVError(1, "Exception while getting collectData for prefix name"+collectDataName, ex);
		}
		return null;
	}
	
	/**
	 * For each entry, removes the VIWMI polled data whose agent is the entry's object name; the
	 * map keys are not used. An error while fetching polled data for one entry ends the loop, so
	 * later entries are skipped.
	 */
	public void deleteHyperVPolledData(Map<Long, Object> moMap) {
		Long moId = null;
		String moName = null;

		try {
			for (Map.Entry<Long, Object> moVm : moMap.entrySet()) {
				moId = moVm.getKey();
				moName = (String) moVm.getValue();

				Properties matchProp = new Properties();
				matchProp.setProperty("agent", moName);
				matchProp.setProperty("protocol", "VIWMI");
				// Matching is by agent name, so polled data of every kind under that object with
				// protocol VIWMI is removed.
				deletePolledData(matchProp);
			}
		} catch (Exception ex) {
			VirtualLogger.logHyperVError(1, "Exception while deleting HyperV polledData for moMap::::"+moMap, ex);
		}
	}
	
	/**
	 * Fetches the matching polled data through a fresh PollAPI handle and removes each item. Each
	 * removal failure is logged and the loop continues.
	 */
	private void deletePolledData(Properties matchProp) throws Exception {
		PollAPI pollAPI = (PollAPI) NmsUtil.getAPI("PollAPI");
		Vector<PolledData> pdKeyVector = pollAPI.getObjects("PolledData", matchProp);
		// A null result means nothing matched, so there is nothing to remove.
		if (pdKeyVector == null) {
			return;
		}

		for (PolledData pd : pdKeyVector) {
			try {
				pollAPI.removePoll(pd.getKey());
			} catch (Exception ex) {
				VirtualLogger.logHyperVError(1, "Exception while deleting polledData for ::::"+matchProp, ex);
			}
		}
	}
	
	/**
	 * Deletes every entity-map row with this MOID. When the server role is 2, the same criteria is
	 * also sent through MonitorNotifier with code 367.
	 */
	public void deleteEntityMOMap(Long moId) throws Exception {
		DataAccess.delete(HyperVTables.HYPERVENTITYMOMAP.NAME(), new Criteria(new Column(HyperVTables.HYPERVENTITYMOMAP.NAME(), "MOID"), moId, QueryConstants.EQUAL));
		// The local delete happens first; the notification is only sent for server role 2.
		if(NmsUtil.getServerRole() == 2) {
			MonitorNotifier.sendDeleteCriteria(new Criteria(new Column(HyperVTables.HYPERVENTITYMOMAP.NAME(), "MOID"), moId, QueryConstants.EQUAL), 367);
		}
	}

	private String getCommaSeparatedForWhereClause(List<String> whereList) {
		try {
			if (whereList == null || whereList.size() == 0) {
				return null;
			}
			StringBuffer toRet = new StringBuffer();
			// Each value is wrapped in single quotes exactly as given.
			for(int k=0; k< whereList.size(); k++) {
				if(k != 0) {
					toRet.append(",");
				}
				toRet.append(" '");
				toRet.append(whereList.get(k));
				toRet.append("' ");
			}
			return toRet.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	} 
	
	/**
	 * Returns the subset of the given addresses that already exist in TopoObject. For null or
	 * empty input, or when the query fails, it returns the input list itself rather than a copy.
	 */
	public List<String> getExistingIPLists(List<String> checkIPLists) {
		String whereClause = getCommaSeparatedForWhereClause(checkIPLists);
		// Skipping the query for an empty list avoids building "IN ()".
		if(whereClause == null) {
			return checkIPLists;
		}
		
		// Values are embedded in the SQL text rather than bound as parameters.
		String query = "SELECT IPADDRESS FROM TopoObject WHERE IPADDRESS IN ("+whereClause+")";
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<String> toRet = new ArrayList<String>();
		try {
			ps = NmsUtil.relapi.getPreparedStatement(query);
			rs = NmsUtil.relapi.executeQuery(ps);
			while (rs.next()) {
				toRet.add(rs.getString(1));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// On failure the caller gets back its own list, so every address is treated as
			// existing.
			toRet = checkIPLists;
		}
		finally {
			try {
				if(rs != null) rs.close();
				} catch (Exception e) {}
		}
		return toRet;
	}

	/**
	 * Resolves each name on a fixed thread pool sized by DiscoveryUtil.getThreadCount. It collects
	 * name and address pairs in completion order, so the two lists stay index-aligned even though
	 * their order may differ from the input. Unresolvable names are omitted. An outer failure
	 * returns an empty map with neither key.
	 */
	public Map<String, List<String>> getResolvedAddrList(List<String> vms) {
		List<Future<Map<String, Object>>> futures = new ArrayList<Future<Map<String, Object>>>();
		List<String> resolvedAddrs = new ArrayList<String>();
		List<String> resolvedVms = new ArrayList<String>();
		ExecutorService inetAddrExecutor = null;
		Map<String, List<String>> vmList = new HashMap<String, List<String>>();
		try {
			int numOfVms = vms.size();
			// The pool size depends on the VM count together with the two bounds passed here.
			int executorCount = DiscoveryUtil.getInstance().getThreadCount(numOfVms, 5, 10);
			AtomicInteger remAddrToResolve = new AtomicInteger(0);
			inetAddrExecutor = Executors.newFixedThreadPool(executorCount);
			// The completion service lets results be taken as each lookup finishes, instead of
			// waiting on them in submission order.
			CompletionService<Map<String, Object>> ecs = new ExecutorCompletionService<Map<String, Object>>(inetAddrExecutor);
			for (String vm : vms) {
				Future<Map<String, Object>> future = ecs.submit(new ResolveInetAddr(vm));
				remAddrToResolve.incrementAndGet();
				futures.add(future);
			}
			// Takes exactly one result per submitted task; take blocks with no timeout until the
			// next lookup finishes.
			for (int i = 0; i < numOfVms; i++) {
				Map<String, Object> resolvedAddr = null;
				try {
					// A task that throws is printed and skipped, so its name is missing from both
					// lists.
					resolvedAddr = ecs.take().get();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// ResolveInetAddr returns null on lookup failure; such entries are dropped here.
				if (resolvedAddr != null) {
					resolvedVms.add((String) resolvedAddr.get("name"));
					resolvedAddrs.add((String) resolvedAddr.get("address"));
				}
			}
			vmList.put("resolvedVms", resolvedVms);
			vmList.put("resolvedAddrs", resolvedAddrs);
		} catch (Exception ex) {
			VirtualLogger.logHyperVError(1, "Exception while resolving vms", ex);
		} finally {
			// After a full loop the futures are already done and cancel has no effect; it only
			// interrupts tasks when an exception cut the collection short.
			for (Future<Map<String, Object>> future : futures) {
				future.cancel(true);
			}
			if (inetAddrExecutor != null) {
				inetAddrExecutor.shutdown();
			}
		}
		return vmList;
	}

	/**
	 * A non-static inner class; each instance resolves one name and returns a map with "name" and
	 * "address".
	 */
	class ResolveInetAddr implements Callable<Map<String, Object>> {

		String devName;

		ResolveInetAddr(String devName) {
			this.devName = devName;
		}

		@Override
		public Map<String, Object> call() {
			// Stays null when resolution fails, which getResolvedAddrList treats as unresolved.
			Map<String, Object> deviceToAdd = null;
			try {
				InetAddress inAddr = InetAddress.getByName(devName);
				String address = inAddr.getHostAddress();
				deviceToAdd = new HashMap<String, Object>(2);
				deviceToAdd.put("name", devName);
				deviceToAdd.put("address", address);
			} catch (Exception ex) {
				// Only the name is logged; the exception itself is not passed to the logger.
				VirtualLogger.logHyperVError(1, "Exception while resolving ::::" + devName, null);
			}
			return deviceToAdd;
		}
	}

	/**
	 * Dispatches on virtual type. A host goes to handleHostEntity, then its event-monitor task is
	 * deleted and its discovery-status resources are released by DNS name. A VM goes to
	 * handleVmEntity. Any other type is ignored, and errors, including a failed cast, are logged.
	 */
	public void deleteVirtualEntity(ManagedObject mObj) {
		try {
			Properties moProps = mObj.getProperties();
			VirtualLogger.logHyperVOut(1, "Going to delete " + NmsUtil.getLogMOProps(moProps));
			OpManagerObject opmObj = (OpManagerObject) mObj;
			String virtualType = opmObj.getVirtualType();
			// The event-monitor and status cleanup run only after handleHostEntity returns
			// normally; an exception there skips them.
			if (virtualType.equals("HyperV-Host")) {
				handleHostEntity(moProps);
				HyperVEventMonitor.deleteEventMonitorTask(opmObj.getName());
				VMDiscoveryStatus.getInstance().releaseResources(opmObj.getDnsName());
			} else if (virtualType.equals("HyperV-VM")) {
				handleVmEntity(moProps);
			}

		} catch (Exception ex) {
			VirtualLogger.logHyperVError(1, "Exception while deleting virtual entity", ex);
		}
	}

	/**
	 * Finds the host's map row by moID and returns early when there is none. Otherwise it loads
	 * every VM whose HYPERVVMPROPS.HOSTID is the host's ENTITYID, joined to its ManagedObject, and
	 * drops each from the device cache. It then removes their polled data, reverts them to
	 * OPM-DEVICE, deletes the host's map rows and discovery future task, and drops the host from
	 * the cache.
	 */
	private void handleHostEntity(Properties moProps) throws Exception {
		Long moId = Long.parseLong(moProps.getProperty("moID"));
		String hostMOName = (String)moProps.get("name");
		SelectQuery sq = new SelectQueryImpl(new Table(HyperVTables.HYPERVENTITYMOMAP.NAME()));
		Criteria criteria = new Criteria(new Column(HyperVTables.HYPERVENTITYMOMAP.NAME(), "MOID"), moId, QueryConstants.EQUAL);
		sq.addSelectColumn(new Column(HyperVTables.HYPERVENTITYMOMAP.NAME(), "*"));
		sq.setCriteria(criteria);
		// A missing or non-numeric moID fails in parseLong above and propagates to
		// deleteVirtualEntity, where it is logged.
		DataObject dObj = DataAccess.get(sq);
		if(dObj.isEmpty()) {
			return;
		}
		Row moMapRow = dObj.getRow(HyperVTables.HYPERVENTITYMOMAP.NAME());
		// getRow returns the first map row for this MOID; its ENTITYID is the host ID that the VM
		// properties refer to.
		Long hostId = (Long)moMapRow.get("ENTITYID");
		Long hostMO = (Long)moMapRow.get("MOID");
		sq = new SelectQueryImpl(new Table(HyperVTables.HYPERVENTITYMOMAP.NAME()));
		sq.addSelectColumn(new Column(HyperVTables.HYPERVENTITYMOMAP.NAME(), "*"));
		sq.addSelectColumn(new Column(HyperVTables.HYPERVVMPROPS.NAME(), "*"));
		sq.addSelectColumn(new Column("ManagedObject", "*"));
		// Inner joins, so a VM without both a properties row and a ManagedObject row is not
		// collected.
		sq.addJoin(new Join(HyperVTables.HYPERVENTITYMOMAP.NAME(), HyperVTables.HYPERVVMPROPS.NAME(), new String[]{"ENTITYID"}, new String[]{"VMID"}, Join.INNER_JOIN)); 
		sq.addJoin(new Join(HyperVTables.HYPERVENTITYMOMAP.NAME(), "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN));
		// Selects VMs by the host's entity ID, not by the host's MOID.
		criteria = new Criteria(new Column(HyperVTables.HYPERVVMPROPS.NAME(), "HOSTID"), hostId, QueryConstants.EQUAL);
		sq.setCriteria(criteria);
		DataObject moMapDO = DataAccess.get(sq);
		Map<Long, Object> moMap = new HashMap<Long, Object>();
		Iterator<Row> itr = moMapDO.getRows("ManagedObject");
		while (itr.hasNext()) {
			Row moRow = itr.next();
			Long id = (Long) moRow.get("MOID");
			String name = (String) moRow.get("NAME");
			moMap.put(id, name);
			VirtualDeviceCacheHandler.getInstance().removeHyperVDevice(id);
		}
		// These run in order, so polled data is removed before the objects are retyped, and the
		// host map row is deleted last.
		deleteHyperVPolledData(moMap);
		updateNonVirtualObject(moMap);
		deleteEntityMOMap(hostMO);
		HyperVDiscoveryHandler.getInstance().removeFutureTask(hostMOName);
		VirtualDeviceCacheHandler.getInstance().removeHyperVDevice(moId);

	}

	/**
	 * Loads the VM's map row joined to its properties and ManagedObject. If MARKFORDELETE is set,
	 * it deletes the map rows with that ENTITYID; otherwise it sets MOID to -5 and saves, keeping
	 * the entity row. Either path notifies when the server role is 2, and the VM is then dropped
	 * from the device cache.
	 */
	private void handleVmEntity(Properties moProps) throws Exception {
		Long moId = Long.parseLong(moProps.getProperty("moID"));
		SelectQuery sq = new SelectQueryImpl(new Table(HyperVTables.HYPERVENTITYMOMAP.NAME()));
		Criteria criteria = new Criteria(new Column(HyperVTables.HYPERVENTITYMOMAP.NAME(), "MOID"), moId, QueryConstants.EQUAL);
		sq.addSelectColumn(new Column(HyperVTables.HYPERVENTITYMOMAP.NAME(), "*"));
		sq.addSelectColumn(new Column("ManagedObject", "*"));
		sq.addSelectColumn(new Column(HyperVTables.HYPERVVMPROPS.NAME(), "*"));
		sq.addJoin(new Join(HyperVTables.HYPERVENTITYMOMAP.NAME(), HyperVTables.HYPERVVMPROPS.NAME(), new String[]{"ENTITYID"}, new String[]{"VMID"}, Join.INNER_JOIN)); 
		sq.addJoin(new Join(HyperVTables.HYPERVENTITYMOMAP.NAME(), "ManagedObject", new String[]{"MOID"}, new String[]{"MOID"}, Join.INNER_JOIN));
		sq.setCriteria(criteria);
		DataObject dObj = DataAccess.get(sq);
		if(dObj.isEmpty()) {
			return;
		}
		Row moMapRow = dObj.getRow(HyperVTables.HYPERVENTITYMOMAP.NAME());
		// Picks the properties row joined to this specific map row.
		Row vmpropsRow = dObj.getRow(HyperVTables.HYPERVVMPROPS.NAME(), moMapRow);
		boolean markedForDel = (Boolean)vmpropsRow.get("MARKFORDELETE");
		// The flag decides between removing the entity entirely and only detaching it from the
		// deleted managed object.
		if(markedForDel) {
			DataAccess.delete(new Criteria(new Column(HyperVTables.HYPERVENTITYMOMAP.NAME(),"ENTITYID"), (Long)moMapRow.get("ENTITYID"), QueryConstants.EQUAL));
			if(NmsUtil.getServerRole() == 2) {
				MonitorNotifier.sendDeleteCriteria(new Criteria(new Column(HyperVTables.HYPERVENTITYMOMAP.NAME(),"ENTITYID"), (Long)moMapRow.get("ENTITYID"), QueryConstants.EQUAL), 367);
			}
		} else {
			// The row stays, but its MOID no longer matches the deleted object.
			moMapRow.set("MOID", -5l);
			dObj.updateRow(moMapRow);
			// The clone is taken before DataAccess.update, so the notification carries the row
			// exactly as modified here.
			DataObject dObjClone = (DataObject) dObj.clone();
			DataAccess.update(dObj);
			if(NmsUtil.getServerRole() == 2) {
				MonitorNotifier.updateData(dObjClone, 367);
			}
		}
		VirtualDeviceCacheHandler.getInstance().removeHyperVDevice(moId);
	}


	/**
	 * Reverts each object named in the map; failures are handled per object, so one bad name does
	 * not stop the rest.
	 */
	public void updateNonVirtualObject(Map<Long, Object> moMap) {
		Long moId = null;
		String moName = null;
		for (Map.Entry<Long, Object> moVm : moMap.entrySet()) {
			moId = moVm.getKey();
			moName = (String) moVm.getValue();
			updateNonVirtualObject(moName);
		}
	}

	/**
	 * Checks out the object, turns category VirtualDevice into Server (other categories are kept),
	 * sets virtual type OPM-DEVICE and saves. The lock is released in finally, and unlock failures
	 * are logged.
	 */
	private void updateNonVirtualObject(String moName) {
		OpManagerObject opmObj = null;
		try {
			opmObj = (OpManagerObject) topoAPI.checkOut(moName, 5);
			if(opmObj != null) {
				String oldCategory = opmObj.getCategory();
				Boolean isNoDisplay = false;
				// Constant-first equals, so a null category is left unchanged instead of throwing.
				if("VirtualDevice".equals(oldCategory)) {
					opmObj.setCategory("Server");
				}
				opmObj.setVirtualType("OPM-DEVICE");
				topoAPI.updateObject(opmObj, false, true);
			}
		} catch(Exception ex) {
			VirtualLogger.logHyperVError(1, "HyperV Discovery Error while updating mo type for vms after removing host"+moName, ex);
		} finally {
			if (opmObj != null) {
				try {
					topoAPI.unlock(opmObj);
				} catch (Exception ex) {
					VirtualLogger.logHyperVError(1,"Exception while unlock topoAPI after removing host::::"+moName, ex);
				}
			}
		}
		
	}

	/**
	 * Chooses, for each VM uuid, the name that discovery should use, and stores it in
	 * discoverVMMap. If any listed IP resolves, IP-based choice applies; otherwise the DNS name is
	 * used, or else the VM name. Any exception falls back to the VM name for that VM.
	 */
	public void getResolvedVMsforDiscover(Map<String, Object> vmInfo, Map<String, String> discoverVMMap) {
        for (Map.Entry<String, Object> vmPropEntry : vmInfo.entrySet()) {
            String uuid = vmPropEntry.getKey();
            String vmDiscName = null;
            String vmName = "";
            try{
                Properties vmProps = (Properties) vmPropEntry.getValue();
                String vmIps = null;
                boolean ipBasedDisc = Boolean.FALSE;
                vmName = vmProps.getProperty("vmName");
                String vmDns = vmProps.getProperty("dnsName");
                vmIps = vmProps.getProperty("vmIpAddresses");
                // Without a non-blank vmIpAddresses value, the choice falls through to the DNS
                // name or VM name below.
                if (vmIps != null && !vmIps.trim().equals("")) {
                    List<String> currVMIpList = new ArrayList<String>();
                    // Split on commas without trimming, so surrounding spaces stay part of each
                    // entry.
                    currVMIpList.addAll(Arrays.asList(vmIps.split(",")));
                    List<String> vmResolIpList = getInstance().getResolvedAddrList(currVMIpList).get("resolvedAddrs");
                    if(!vmResolIpList.isEmpty()){
                        ipBasedDisc = Boolean.TRUE;
                        // With several resolved addresses, the first whose reverse lookup yields a
                        // name wins; "first" follows resolution completion order.
                        if(vmResolIpList.size()>1){
                            boolean dnsResolved = Boolean.FALSE;
                            for(String vmIP : vmResolIpList){
                                // getDnsName returns its input when no reverse name exists, so a
                                // different value means a name was found.
                                if(!vmIP.equals(getInstance().getDnsName(vmIP))){
                                    vmDiscName = vmIP;
                                    dnsResolved = Boolean.TRUE;
                                    break;
                                }
                            }
                            if(!dnsResolved){
                                if(vmDns == null){
                                    vmDiscName = vmResolIpList.get(0);
                                }else{
                                    ipBasedDisc = Boolean.FALSE;
                                }
                            }
                        }else{
                            vmDiscName = vmResolIpList.get(0);
                        }
                    }
                }
                // Reached when no IP was usable; the DNS name takes precedence over the VM name.
                if(!ipBasedDisc){
                    if(vmDns != null){
                        vmDiscName = vmDns;
                    }else{
                        vmDiscName = vmName;
                    }
                }
            }catch(Exception ex){
                // Keeps discoverVMMap filled for every uuid even when properties are malformed.
                vmDiscName = vmName;
                VirtualLogger.logHyperVError(1,  "Exception Occured while resolving Vm "+vmName+" for Network Discovery", ex);
            }
            discoverVMMap.put(uuid, vmDiscName);
        }
	}

	/**
	 * For a local device it first tries WMI OS detection with empty credentials and returns
	 * immediately on success with isLocalHost TRUE. Otherwise it tries each Windows credential.
	 * Success means TYPE is set and is not Unknown. result stays "false" when nothing passes, and
	 * errors are logged without the exception.
	 */
	public Map isHyperVConnectable(String devName, String[] credentials) {
		Map toRet = new HashMap();
		toRet.put("result", "false");
		String deviceType = null;
		Properties props = new Properties();
		try {
			// Local detection uses the empty props object, which is also what is returned as
			// credentials on success.
			boolean isLocalHost = new WindowsScriptExecuter().isResourceLocalHost(devName);
			if(isLocalHost) {
				Properties osProps = OSFinder.getInstance().getTypeUsingWMI(devName, props);
				deviceType = osProps.getProperty("TYPE");
				if (deviceType != null && !deviceType.equalsIgnoreCase("Unknown")) {
					VirtualLogger.logHyperVOut(1, "Hyperv localhost----WMI is getting passed "+devName);
					toRet.put("result", "true");
					toRet.put("isLocalHost", Boolean.TRUE);
					toRet.put("credentials", props);
					return toRet;
				}
			}
				
			// Reached for non-local devices and for local devices whose empty-credential check
			// failed.
			DataObject dObj = getWMICredentialDO(credentials);
			if(!dObj.isEmpty()) {
				Iterator<Row> itr = dObj.getRows("CommonCredential");
				// The loop does not stop at the first success, so each passing credential
				// overwrites the last. For example, if A fails and B and C pass, C is returned.
				while(itr.hasNext()) {
					Row credentialRow = itr.next();
					String userName = (String)credentialRow.get("USERNAME");
					String password = (String)credentialRow.get("PASSWORD");
					props = new Properties();
					props.setProperty("userName", userName);
					props.setProperty("password", password);
					Properties osProps = OSFinder.getInstance().getTypeUsingWMI(devName, props);
					deviceType = osProps.getProperty("TYPE");
					// A failed credential leaves earlier results untouched, so result reports
					// whether any credential passed.
					if (deviceType != null && !deviceType.equalsIgnoreCase("Unknown")) {
						VirtualLogger.logHyperVOut(1, "HyperV credential passed for the device "+devName);
						toRet.put("result", "true");
						toRet.put("isLocalHost", Boolean.FALSE);
						toRet.put("credentials", props);
					}
				}
			}
		} catch (Exception he) {
			VirtualLogger.logHyperVError(1, "Exception while checking credential for the HyperV Device "+devName);
		}
		return toRet;
	}

	/**
	 * Chooses credentials, detects the Hyper-V type, fetches the host-to-VM inventory, confirms
	 * the machine answers as Hyper-V, and reshapes each VM entry for display. It adds the host's
	 * scan interval, auto-discovery flag and already selected VM uuids. Any failure, or a machine
	 * that is not Hyper-V, returns a map holding ErrorMessage.
	 */
	public Map getHyperVInventoryDetails(String dnsName, String moName, Map credentialsMap) {
		Map toRet = new HashMap();
		List existingVMList = new ArrayList();
		Map inventoryDetails = new HashMap();
		List vmList = new ArrayList();
		Properties credentialProps = new Properties();
		boolean isHyperVLocalHost = false;
		try{
			// Without a credentials map, a local poll-using machine needs no credentials; a remote
			// one uses the credential stored for the host.
			if(credentialsMap == null){
				String collectMachineName = APIUtil.getInstance().getPollUsing(moName, true);
				// An empty poll-using value becomes the DNS name, while null stays null.
				collectMachineName = collectMachineName != null?(collectMachineName.equals("")?dnsName:collectMachineName):collectMachineName;
				boolean isLocalHost = new WindowsScriptExecuter().isResourceLocalHost(collectMachineName);
				if (!isLocalHost) {
					credentialProps = HyperVUtil.getInstance().getAssociatedHyperVHostCredential(moName);
				} else {
					isHyperVLocalHost = true;
				}
			}else{
				// Credentials from the map are used only when isLocalHost is explicitly false and
				// credentials are present; anything else is treated as local.
				Boolean isLocalHost = (Boolean)credentialsMap.get("isLocalHost");
				if(isLocalHost != null && !isLocalHost && credentialsMap.containsKey("credentials")){
					credentialProps = (Properties)credentialsMap.get("credentials");
				}else{
					isHyperVLocalHost = true;
				}
			}

			// Recomputed here for both branches, since the collect machine is needed for all
			// queries below.
			String collectMachineName = APIUtil.getInstance().getPollUsing(moName, true);
			collectMachineName = collectMachineName != null?(collectMachineName.equals("")?dnsName:collectMachineName):collectMachineName;
			// The type decides the WMI namespace used by the inventory query and the Hyper-V
			// check.
			String hyperVType = getHyperVType(collectMachineName, credentialProps);
			HyperVDiscoveryServer discServer = new HyperVDiscoveryServer();
			// The inventory is fetched before the Hyper-V check, so a non-Hyper-V machine still
			// incurs this call.
			inventoryDetails = discServer.getHostVsVMDetails(collectMachineName, hyperVType, credentialProps, isHyperVLocalHost);
			discServer = null;
			// Reuses the already known hyperVType only indirectly; this overload looks the type up
			// again.
			Boolean isHyperV = isHyperVMachine(collectMachineName, credentialProps);
			if(!isHyperV){
				toRet.put("ErrorMessage", NmsUtil.GetString("webclient.virtual.hyperv.credential.failed"));
				VirtualLogger.logHyperVError(1, moName+" Not a HyperV Server");
				return toRet;
			}
			String hostName = "";
			boolean isHost = true;
			// the first key of the inventory is the host, the remaining keys are VM uuids
			for(Iterator itr = inventoryDetails.keySet().iterator(); itr.hasNext();){
				if(isHost){
					hostName = (String)itr.next();
					hostName = hostName != null?(hostName.equals("")?dnsName:hostName):hostName;
					isHost = false;
				}else{
					String uuid = (String)itr.next();
					Properties entityProps = (Properties)inventoryDetails.get(uuid);
					if(!entityProps.containsKey("dnsName")){
						entityProps.setProperty("dnsName", "");
					}
					// ipAddress is dropped from every VM entry, and missing dnsName becomes an
					// empty string.
					if(entityProps.containsKey("ipAddress")){
						entityProps.remove("ipAddress");
					}
					if(entityProps.containsKey("vmIpAddresses")){
						String vmIP = (entityProps.getProperty("vmIpAddresses").split(",")) [0];
						entityProps.setProperty("vmIpAddress", vmIP);
						entityProps.remove("vmIpAddresses");
					}else{
						entityProps.setProperty("vmIpAddress", "");
					}
					String powerState = "OFF";
					if(entityProps.containsKey("PowerState")){
						// Only the value "2" maps to ON; any other value, or a missing one, gives
						// OFF.
						powerState = entityProps.getProperty("PowerState").equals("2")?"ON":"OFF";
						entityProps.setProperty("PowerState",powerState);
					}else{
						entityProps.setProperty("PowerState",powerState);
					}
					vmList.add(entityProps);
				}
			}
			// The host's stored settings supply its entity ID, scan interval and auto-discovery
			// flag.
			Properties hostProps =  HyperVUtil.getInstance().getHyperVHostProps(moName);
			existingVMList = HyperVUtil.getInstance().getAlreadyDiscoveredVMUUIDForHost(((Long)hostProps.get("HOSTID")).longValue());
			Integer scanInterval = (Integer)hostProps.get("SCAN_INTERVAL");
			Boolean autoVMDiscovery = (Boolean)hostProps.get("AUTOVM_DISCOVERY");
			toRet.put("hostName", hostName);
			toRet.put("vmList", vmList);
			// A stored interval of -1 is reported as 2; any other value is passed through.
			toRet.put("scanInterval", scanInterval.intValue() == -1 ? 2 : scanInterval.intValue());
			toRet.put("autoVMDiscovery", autoVMDiscovery);
			toRet.put("vmSelectedList", existingVMList);
		}catch(Exception ex){
			toRet.put("ErrorMessage", "Exception while retrieving inventory details for HyperV Server::"+dnsName);
			VirtualLogger.logHyperVError(1, "Exception while retrieving inventory details for HyperV Server "+moName, ex);
		}
		return toRet;
	}

	/**
	 * Adds the HyperV-Host entity-map row for a newly discovered host, using the moid, hostName
	 * and moName keys of hostMap. Returns false if a row with that MOID already exists or if
	 * anything fails; otherwise returns true.
	 */
	public boolean addHyperVHostInitialData(Map hostMap) {
		try{
			SelectQuery selQ = new SelectQueryImpl(new Table(HyperVTables.HYPERVENTITYMOMAP.NAME()));
			selQ.addSelectColumn(new Column(HyperVTables.HYPERVENTITYMOMAP.NAME(), "*"));
			Criteria moCrit = new Criteria(new Column(HyperVTables.HYPERVENTITYMOMAP.NAME(), "MOID"), hostMap.get("moid"), QueryConstants.EQUAL);
			selQ.setCriteria(moCrit);
			DataObject dObj = DataAccess.get(selQ);
			// An existing row for this MOID blocks the insert, so repeated discovery does not add
			// duplicate host rows.
			if(!dObj.isEmpty()){
				VirtualLogger.logHyperVError(1,"Already same MOID exists in HYPERVENTITYMOMAP table for device: "+hostMap.get("moName")+" with MOID: "+hostMap.get("moid"), null);
				return Boolean.FALSE;
			}
			// Only type, name and MOID are set; any other columns are left to their defaults.
			DataObject hostDO = new WritableDataObject();
			Row hostEntityRow = new Row(HyperVTables.HYPERVENTITYMOMAP.NAME());
			hostEntityRow.set("ENTITYTYPE", "HyperV-Host");
			hostEntityRow.set("ENTITYNAME", (String)hostMap.get("hostName"));
			hostEntityRow.set("MOID", (Long)hostMap.get("moid"));
			hostDO.addRow(hostEntityRow);
			MickeyLiteUtil.getPersistence().add(hostDO);
			// The row is persisted locally first; for server role 2 the same DataObject is also
			// sent through MonitorNotifier with code 367.
			if(NmsUtil.getServerRole() == 2){
				MonitorNotifier.sendData(hostDO, 367);
			}
		}catch(Exception e){
			VirtualLogger.logHyperVError(1, "Exception while adding initial Host data during fresh discovery "+hostMap.get("moName") , e);
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}
}
