package com.adventnet.me.opmanager.server.api;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.message.MessageProvider;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.CustomFieldsDBUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OIDDataUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.DefaultLogger;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.virtual.vmware.util.VMwareDBUtil;
import com.me.opstor.license.SANLicenseChecker;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.logging.Level;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Device listing: builds the device list with its optional interface, monitor,
 * custom field and printer details, and fetches the controller details of
 * access points.
 */
public class APIDBUtil {

	
	public static Long ipToNumeric(String ip){
		Scanner sc = new Scanner(ip).useDelimiter("\\.");
	      // you must know how many ints you are expecting:
		Long val = (sc.nextLong() << 24) + (sc.nextLong() << 16) + 
	      (sc.nextLong() << 8) + sc.nextLong();
		sc.close();
	      return val;
	}
	/**
	 * Returns null when the query could not be built or run.
	 */
	public List getOnlyDevices(Map<String, String> filters) {
		return (List) getDevices(filters).get("rows");
	}
	/**
	 * This method will return map where key = rows,page,total,records
	 * 
	 * @param filters
	 * @return devices that includes reachable,possiblyreachable,notreachable
	 *         device
	 */

	@SuppressWarnings("unchecked")
	public Map getDevices(Map<String, String> filters) {
		Map toRet = new LinkedHashMap();
		ResultSet rs1 = null;
		ResultSet rs = null;
		PreparedStatement ps1 = null;
		PreparedStatement ps = null;
		Hashtable deviceTypeVsIconMap = null;
		Map<Map, String> deviceVsIntfMap = null;
		Map<String, Map> deviceAvailMap = null;
		long startTime = System.currentTimeMillis();
		List deviceList = new ArrayList();
		String osName = System.getProperty("os.name");
		boolean skipLocalhost = false;
		if (filters.get("skipLocalhost") != null) {
			skipLocalhost = filters.get("skipLocalhost").equalsIgnoreCase(
					"true");
		}
		boolean isMapView = false;
		if (filters.get("isMapView") != null) {
			// remove, not get, so isMapView and isFluidic never reach getDevicesQuery. The
			// caller's filters map must be mutable and loses these keys.
			if (filters.remove("isMapView").equals("true")) {
				isMapView = true;
				deviceTypeVsIconMap = OIDDataUtil.getInstance()
						.getDeviceTypeVsIconMap();
			}
		}
		String app = filters.get("app");
		// Any value, even "false", makes isFluidic non-null and skips the map name, HTML status
		// and app columns further down.
		String isFluidic = filters.remove("isFluidic");
		String sortColmn = filters.get("sortByColumn");
		String sortType = filters.get("sortByType");
		Map devMap = null;
		String classification = filters.get("classification") != null ? filters
				.get("classification").trim() : "";
		if (sortColmn != null && !"".equals(sortColmn) && sortColmn.equalsIgnoreCase("ipaddress") ) {
			devMap = new TreeMap(new Comparator<String>() {
				@Override
				public int compare(String ip1, String ip2) {
					
					if (sortType.equals("desc")) {
						return ipToNumeric(ip2).compareTo(ipToNumeric(ip1));
					} else {
						return ipToNumeric(ip1).compareTo(ipToNumeric(ip2));
					}
				}
			});
		}
		String[] queryDetArr = getDevicesQuery(filters);
		// queryDetArr holds the query or an error marker at [0], then current page, page count and
		// record count at [1] to [3].
		if (!queryDetArr[0].contains("InvalidCustomField")
				&& !queryDetArr[0].equalsIgnoreCase("ErrorInFetchingCustomFields")) {
			String category = filters.get("categoryName") != null ? filters
					.get("categoryName").trim() : "";
			boolean getInterfaces = filters.get("getInterfaces") != null
					&& filters.get("getInterfaces").equalsIgnoreCase("true");

			boolean getMonitors = filters.get("getMonitors") != null
					&& filters.get("getMonitors").equalsIgnoreCase("true");
			boolean deviceProps = filters.get("deviceProps") != null
					&& filters.get("deviceProps").equalsIgnoreCase("true");
			String selectedMonType = filters.get("selectedMonType");
			String hideEmptyDevices = filters.get("hideEmptyDevices");
			String query = queryDetArr[0];
			try {
				long currentPage = Long.valueOf(queryDetArr[1]);
				long pages = Long.valueOf(queryDetArr[2]);
				long total = Long.valueOf(queryDetArr[3]);
				if(getInterfaces){
					deviceVsIntfMap = new LinkedHashMap(getDeviceVsIntfMap(category));
				}
				if(deviceProps){
					deviceAvailMap = new LinkedHashMap(getDeviceAvailMap());
				}
				
				NmsUtil.relapi.getConnectionPool();
				ps = ConnectionPool.getInstance().getRestAPIConnection()
						.prepareStatement(query);
				// bind query parameters
				int i = 1;
				String userName = APIUtil.getInstance().getUserName();
				if (userName != null) {
					ps.setString(i++, userName);
					ps.setString(i++, userName);
				}
				if (filters.get("bvName") != null) {
					String str = filters.get("bvName");
					for (String elem : str.split(",")) {
						ps.setString(i++, elem + "_bv");
					}
				}
				if (filters.get("groupName") != null
						&& filters.get("groupDevicesNames") != null) {
					String groupDevices = filters.get("groupDevicesNames");
					for (String device : groupDevices.split(",")) {
						ps.setString(i++, device);
					}
				}
				JSONArray searchFilters = new JSONArray();
				if (filters.get("rulesList") != null) {
					searchFilters = new JSONArray(String.valueOf(filters
							.get("rulesList")));
				}
				i = setDevicesWhereClause(filters, ps, i);

				if (searchFilters != null && searchFilters.length() != 0) {

					for (int j = 0; j < searchFilters.length(); j++) {
						JSONObject obj = new JSONObject(String.valueOf(searchFilters.get(j)));
						// Count and status rules bind as exact numbers and category binds its map
						// display name. Every other field, vendorName included, binds as a %data%
						// substring pattern.
						if (obj.get("field").equals("interfaceCount")
								|| obj.get("field").equals("statusNum")) {
							ps.setLong(i++, Long.valueOf(obj.getString("data")));
						} else if (obj.getString("field").equals("vendorName")
								&& "unknown".contains(obj.getString("data").toLowerCase())) {
							ps.setString(
									i++,
									"%" + obj.getString("data") + "%");
						} else if (obj.getString("field").equals("category")) {
							ps.setString(
								i++,
								CategoryHandler.getInstance().getMapDisplay(obj.getString("data").toString())
							);
						}
						else {
							ps.setString(
									i++,
									"%" + obj.getString("data") + "%");
						}
					}

				}
				DefaultLogger.INTF_DEBUG.printLog(Level.FINE,
						"DEBUG :: listDevices query : " + ps);
				rs = getResultSet(ps);
				Map deviceMap = null;
				boolean firstTime = true;
				StringBuffer deviceStr = new StringBuffer();
				Map<String,ArrayList> deviceVsMonitorsMap = new HashMap<String,ArrayList>();
				List opmDeviceList = VMwareDBUtil.getInstance().getOPMDEVICEList();
				Map<String, Long> deviceDiskCountMap = null;
				if (NmsUtil.isOPMPLUS && Boolean.valueOf(filters.getOrDefault("isLicenseView", "false"))) 
					deviceDiskCountMap = SANLicenseChecker.getInstance().getStorageDeviceDiskCount(false);
				while (rs.next()) {
					deviceMap = new LinkedHashMap();
					String deviceName = rs.getString("MONAME");
					// localhost is skipped only when the server runs on Windows and skipLocalhost
					// is "true".
					if (skipLocalhost
							&& osName.toLowerCase().indexOf("windows") != -1
							&& NmsUtil.localhostDeviceName.equals(deviceName)) {
						continue;
					}
					deviceMap.put("deviceName", deviceName);
					deviceMap.put("displayName", rs.getString("DEVICENAME"));
					String deviceCategory = rs.getString("CATEGORY");
					deviceMap.put("category", NmsUtil.GetString(deviceCategory));
					deviceMap.put("ipaddress", rs.getString("IPADDRESS"));
					if (deviceDiskCountMap != null) {
						long diskCount = deviceDiskCountMap.getOrDefault(deviceName, 0L);
						// FC switches and tape libraries with no counted disks are still counted
						// as one disk.
						if (diskCount == 0 && (deviceCategory.equalsIgnoreCase("FCSwitch") || deviceCategory.equalsIgnoreCase("TapeLibrary"))) {
							diskCount = 1;
						}
						deviceMap.put("diskCount", diskCount);
					}
					if ("AccessPoints".equalsIgnoreCase(category)) {					
						// Devices with no controller row get empty parentName and parentNode.
						Map<String, Properties> controllerDetails = getAPControllerDetails();
						String ctrlrName = "";
						String ctrlrDispName = "";
						
						Properties ctrlrProps = controllerDetails.get(deviceName);
	
						if (ctrlrProps != null && !ctrlrProps.isEmpty()) {
							ctrlrName = ctrlrProps.getProperty("controllerMOName");
							ctrlrDispName = ctrlrProps.getProperty("controllerDispName");
						}
						deviceMap.put("parentName", ctrlrDispName);
						deviceMap.put("parentNode", ctrlrName);
					} 
					else if ("Meraki".equalsIgnoreCase(category)) {
						String macAddr = rs.getString("MACADDRESS");
						deviceMap.put("macAddress", (macAddr == null) ? "" : macAddr);
					}
					if ("Unknown".equals(rs.getString("TYPE"))) {
						deviceMap.put("type",
								NmsUtil.GetString(rs.getString("TYPE")));
					} else {
						deviceMap.put("type", rs.getString("TYPE"));
					}
					if ("Unknown".equals(rs.getString("VENDORNAME"))) {
						deviceMap.put("vendorName",
								NmsUtil.GetString(rs.getString("VENDORNAME")));
					} else {
						deviceMap.put("vendorName", rs.getString("VENDORNAME"));
					}
					deviceMap.put("interfaceCount", rs.getInt("INTFCOUNT"));
					String isDeviceReachable = rs.getString("DEVICEREACHABLE");
					// Unreachable devices reuse status number 7, which also means UnManaged, but
					// carry the not-reachable text. Virtual devices are never reported unreachable
					// here.
					if (("no".equalsIgnoreCase(isDeviceReachable) && !"virtualdevice"
							.equalsIgnoreCase(rs.getString("CATEGORY")))) {
						deviceMap.put("statusNum", 7);
						deviceMap.put("statusStr", NmsUtil.GetString(
								"webclient.snapshot.notreachable.title"));
					} else if (rs.getInt("STATUS") == 7) {
						deviceMap.put("statusNum", rs.getString("STATUS"));
						deviceMap.put("statusStr",
								NmsUtil.GetString("UnManaged"));
					} else {
						deviceMap.put("statusNum", rs.getString("STATUS"));
						deviceMap.put(
								"statusStr",
								NmsUtil.GetString(SeverityInfo.getInstance()
										.getName(rs.getInt("STATUS"))));
					}
					long deviceAdditionTime = rs.getLong("ADDED_TIME");
					deviceMap.put("addedTime", ReportUtil.getInstance()
							.formatDefaultTime(deviceAdditionTime));
					deviceMap.put("prettyTime",
							ReportUtil.formatPrettyTime(deviceAdditionTime));
					deviceMap.put("isNew", MODBUtil.getInstance()
							.removeMoidFromList(rs.getLong("MOID")));
					String isSNMP = rs.getString("ISSNMP");
					String isIPV6 = rs.getString("ISIPV6");
					// Probe columns are read only when the server role is 1.
					if (NmsUtil.getServerRole() == 1) {
						String probeName = rs.getString("PROBENAME");
						deviceMap.put("probeName", probeName);
						deviceMap.put("probeDisplayName",
								rs.getString("PROBEDISPLAYNAME"));
					}
					if (classification != null && classification.equals("Server")) {
						if (rs.getString("CPUValue") != null) {
							deviceMap.put("CPUValue",
									rs.getLong("CPUValue"));
						} else {
							deviceMap.put("CPUValue", "-");
						}
						if (rs.getString("MEMValue") != null) {
							deviceMap.put("MEMValue",
									rs.getLong("MEMValue"));
						} else {
							deviceMap.put("MEMValue", "-");
						}
						
					}
						
					// Columns 2 and 7 are read by position, so this depends on the column order of
					// the devices query. Device types with no icon fall back to pc.png.
					if (isMapView) {
						deviceMap.put(
								"compactName",
								APIUtil.getInstance().getCompactName(
										rs.getString(2), 13));
						String imgname = (String) deviceTypeVsIconMap
								.get(rs.getString(7));
						if (imgname == null) {
							deviceMap.put("iconName", "pc.png");
						} else {
							deviceMap.put("iconName", imgname);
						}
					}
					if (isFluidic == null) {
						deviceMap.put("mapName", rs.getString("MAPNAME"));
						String status = "<img src='/images/devices/status"
								+ rs.getInt("STATUS") + ".gif'>&nbsp;"
								+ NmsUtil.GetString(SeverityInfo.getInstance()
										.getName(rs.getInt("STATUS")));
						deviceMap.put("status", status);
						deviceMap.put("numericStatus", rs.getString("STATUS"));
						if (app != null && "Virtual".equals(app)) {
							deviceMap.put("virtualType",
									rs.getString("VIRTUALTYPE"));
						}
						if (app != null && "Exchange".equals(app)) {
							deviceMap.put(
									"exchangeVersion",
									NmsUtil.GetString("exchange."
											+ rs.getInt("XCHGVERSION")));
						}
					}
					if ("true".equals(isSNMP)) {
						deviceMap.put("isSNMP", true);
					} else {
						deviceMap.put("isSNMP", false);
					}
					if(deviceProps){
						deviceMap.put("ramSize", rs.getString("RAMSIZE"));
						deviceMap.put("pollUsing", rs.getString("PollUsing"));
						deviceMap.put("spollProtocol", rs.getString("MonitoredVia"));
						deviceMap.put("state", rs.getString("STATE"));
						deviceMap.put("isDevicePingable", rs.getString("isDevicePingable"));
						deviceMap.put("managed", rs.getString("MANAGED"));
						deviceMap.put("monitoringInterval", rs.getString("PERIOD"));
					
						if(deviceAvailMap.keySet().contains(deviceName))
						{
							deviceMap.put("packetLoss",deviceAvailMap.get(deviceName).get("PACKETLOSS"));
						}
						else
						{
							deviceMap.put("packetLoss",-1);
						}
					}
					if ("true".equalsIgnoreCase(filters.get("isLicenseView"))){
						boolean isDeviceManaged = "true".equalsIgnoreCase(rs.getString("DEVICEMANAGED")) || ("false".equalsIgnoreCase(rs.getString("DEVICEMANAGED")) && "5".equalsIgnoreCase(rs.getString("DEVICESTATE")));
						deviceMap.put("isDeviceManaged", isDeviceManaged);
					}
					if (isMapView && "Printer".equalsIgnoreCase(classification)) {
					 	try {
					 		String name = deviceMap.get("deviceName").toString();
					 		String printerMessage = "";
					 		String printerQuery =  "select DEVICESTATUS, PRINTERSTATUS, PRINTERDETECTEDERRSTATUS, CONSOLEDISPBUFFERTEXT from OPMPrinter where name = ?";
					 		// release the previous printer row's statement before preparing a new one
					 		OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs1, ps1);
					 		NmsUtil.relapi.getConnectionPool();
							ps1 = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(printerQuery);
							ps1.setString(1, name);
							rs1 = getResultSet(ps1);
							if (rs1.next()) {
								String printerStat = getPrinterStatus(rs1.getInt(1),rs1.getInt(2),rs1.getInt(3));
								printerMessage = rs1.getString(4);
								if(printerMessage == null || "NULL".equalsIgnoreCase(printerMessage)) {
									printerMessage="";
								}
								deviceMap.put("printerState", printerStat);
								deviceMap.put("printerMessage", printerMessage);
					 		}		
					 	} catch (Exception ex) {
					 		ex.printStackTrace();
					 	}
					}
					boolean showDevice = true;

					// With hideEmptyDevices, devices with no interface rows, or an interface count
					// of zero, are left out.
					if (getInterfaces) {

						if (rs.getString("MONAME") != null
								&& rs.getInt("INTFCOUNT") > 0) {
							List intfList = getInterfacesForDevice(deviceVsIntfMap,rs.getString("MONAME"));
							if (intfList.size() == 0 && hideEmptyDevices != null && hideEmptyDevices.equals("true"))
								showDevice = false;
							deviceMap.put("interfaces", intfList);
						} else {
							deviceMap.put("interfaces", "");
							if (hideEmptyDevices != null && hideEmptyDevices.equals("true"))
								showDevice = false;
						}
					}
					// Monitors are fetched only when interfaces are not requested. Device names
					// are gathered into one comma-separated list for a single lookup after the
					// loop.
					if(!getInterfaces && getMonitors)
					{
						if(firstTime)
						{
						   deviceStr.append(rs.getString("MONAME"));
						   firstTime = false;
						}
						else
						{
						   deviceStr.append(",");
						   deviceStr.append(rs.getString("MONAME"));
						}
						deviceVsMonitorsMap.put(rs.getString("MONAME"),new ArrayList<Map>());
					}
					if(showDevice){
						// Only IPv4 rows go into the sorted map; IPv6 rows stay in deviceList, so
						// they come before the sorted IPv4 rows when devMap is appended. A second
						// device with the same IP address replaces the first in devMap.
						if(devMap!=null
								&& sortColmn.equalsIgnoreCase("ipaddress")
								&& "false".equalsIgnoreCase(isIPV6)){
							devMap.put(deviceMap.get("ipaddress"),deviceMap);
						}
						else{
							deviceList.add(deviceMap);
						}
						String customFields =  filters
								.get("customFields");
						// Each custom field name is also a column in the result set. These fields
						// are added after deviceMap was placed in the list, and show up there
						// because the same map object is shared.
						if (customFields != null) {
							Map cfMap = CustomFieldsDBUtil.getInstance().getEnabledCustomFieldsWithAliasNames();
							Map cfTypeMap = CustomFieldsDBUtil.getInstance().getCFType(1);
							StringTokenizer st = new StringTokenizer(customFields, ",");
							while (st.hasMoreTokens()) {
								String value = st.nextToken().toString();
								value = value.trim();
								try {
									// Numeric custom fields are formatted from the double value
									// only when the column is not null. All others are copied as
									// strings.
									if (cfMap != null && cfTypeMap.getOrDefault(cfMap.get(value), "").equals("Numeric") && rs.getObject(value) != null) {
										deviceMap.put(NmsUtil.GetString(value), CustomFieldsDBUtil.getInstance().doubleToString(rs.getDouble(value)));
									} else {
										String customFieldsValue = (String) rs
												.getString(value);
										// VMware_Tags is blanked for devices found in the VMware
										// OPM device list.
										if (opmDeviceList != null
												&& opmDeviceList
														.size() > 0
												&& opmDeviceList
														.contains(deviceName)
												&& value != null
												&& value.equals("VMware_Tags")) {
											customFieldsValue = "";
										}
										deviceMap.put(NmsUtil
												.GetString(value),
												customFieldsValue);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
				// Sorted IPv4 devices are appended only after all rows are read, so the monitor
				// step below also sees them.
				if(devMap!=null){
					deviceList.addAll(devMap.values());
				}
				if(!getInterfaces && getMonitors && !deviceStr.toString().equals("") )
				{ 
					if (selectedMonType == null || selectedMonType.trim().equals("")) {
						selectedMonType = "All";
					}
					
					getDeviceVsMonitorsMap(deviceStr.toString(),selectedMonType,deviceVsMonitorsMap);
					Iterator devItr = deviceList.iterator();
					while(devItr.hasNext()){
						Map tempMap = (Map) devItr.next();
						String moName = (String)tempMap.get("deviceName");
						if(moName == null || deviceVsMonitorsMap.get(moName) == null){
							continue;
						}
						tempMap.put("monitors",deviceVsMonitorsMap.get(moName));
						// With hideEmptyDevices, a device that has no monitors is dropped from the
						// final list.
						if (hideEmptyDevices != null && hideEmptyDevices.equals("true")) {
							int len = deviceVsMonitorsMap.get(moName).size();
							if(len==0)
							{
							 	devItr.remove();
							}
						}
					}
				}

				// The add-device prompt is shown again when there are no devices, or when the only
				// device is localhost.
				if (!MessageProvider.getInstance().getStatusForAction("ADD_DEVICE_ACTION")) {
					int devCount = OpManagerDBUtil.getInstance().getDeviceCount();
					if (devCount == 0 || ((devCount == 1) && OpManagerUtil.getInstance().isLocalHostExist()))
						{
						MessageProvider.getInstance().unhideMessageForAction("ADD_DEVICE_ACTION");
						}
				}

				long endTime = System.currentTimeMillis();
				OpManagerLogger.printLog(4,
						"Time taken for listDevices API is "
								+ (endTime - startTime));
				toRet.put("rows", deviceList);
				toRet.put("page", currentPage);
				toRet.put("total", pages);
				toRet.put("records", total);
			} catch (Exception e) {
				OpManagerLogger.printErr(1,
						"Unable to execute listDevices Query is " + query, e);

				// Nothing has been put in toRet yet, so a failure returns an empty map and
				// getOnlyDevices returns null.
				return toRet;
			} finally {
				OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs,
						ps);
				OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs1,
						ps1);

			}
		} else {
			// The result then holds only "error", with no rows, so getOnlyDevices returns null.
			toRet.put("error", queryDetArr[0]);
		}
		return toRet;
	}
	
	/**
	 * Maps each access point or Meraki device name to its controller's name and display name. The
	 * query joins the controller to ManagedObject, so devices whose controller is not a managed
	 * object are left out. If a device appears twice, the last row wins.
	 */
	public Map<String, Properties> getAPControllerDetails() {
		ResultSet rs = null;
		PreparedStatement ps = null;
		Map<String, Properties> parentDetails = new HashMap<String, Properties>();
		try {
			String query = "SELECT ControllerDetails.MOName as DeviceMOName, ControllerDetails.Controller as ControllerMOName, mo.DISPLAYNAME as ControllerDispName "+
			           "from ManagedObject mo INNER JOIN "+
			           "(SELECT NAME as MOName,ReportServer as Controller from APDetails UNION Select DEVICEMONAME as MOName,ControllerMOName as Controller from MerakiDeviceDetails) as ControllerDetails on ControllerDetails.Controller=mo.NAME ";
			NmsUtil.relapi.getConnectionPool();
			ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
			rs = getResultSet(ps);
			while (rs.next()) {
				Properties ctrlrProps = new Properties();
				ctrlrProps.setProperty("controllerMOName", rs.getString("ControllerMOName"));
				ctrlrProps.setProperty("controllerDispName", rs.getString("ControllerDispName"));
				parentDetails.put(rs.getString("DeviceMOName"), ctrlrProps);
			}	
		}catch (Exception e) {
			e.printStackTrace();
		} finally {
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
		}
		return parentDetails;
	}
}
