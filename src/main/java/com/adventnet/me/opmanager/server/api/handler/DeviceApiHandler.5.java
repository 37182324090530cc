package com.adventnet.me.opmanager.server.api.handler;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.util.DiagnosticsXMLParser;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.ProcessUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.netflow.flow.util.NetFlowUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Each public handler reads its inputs from the request and writes its result or error through
 * params.resp. Missing parameters are named in params.resp.prop before the error response is
 * built.
 */
public class DeviceApiHandler extends DefaultAPIHandler {

    /**
     * Returns the device's routing table as a JSON list of maps, one per route.
     */
    public void getIPRoutingDetails(final APIRequestParams
	    params, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
	final String loadIPAddrRouteTable = request.getParameter("loadIPAddrRouteTable");
	// The feature is on unless the system setting is "false" in any case, so a missing setting
	// counts as enabled. A request flag of TRUE in any case also turns it on. If neither holds,
	// the method returns without sending any response.
	final boolean enableIPAddressAndRoutingTable = !"false".equalsIgnoreCase((String) OpManagerServerUtil.systemSettingsProps.get("enableIPAddressAndRoutingTable"));
	if (enableIPAddressAndRoutingTable || (loadIPAddrRouteTable != null && loadIPAddrRouteTable.equalsIgnoreCase("TRUE"))) {
	    final String nameOfTheMO = request.getParameter("deviceName");
	    // A null name and an empty name get different error codes, and both record deviceName as
	    // the offending parameter.
	    if (nameOfTheMO == null) {
		params.resp.prop.put("params", "deviceName");
		params.resp.sendResponse(response, getResponseData(params.resp, 5003));
		return;
	    } else if ("".equals(nameOfTheMO)) {
		params.resp.prop.put("params", "deviceName");
		params.resp.sendResponse(response, getResponseData(params.resp, 5006));
		return;
	    }
	    // After the null and empty checks this fails only for a whitespace-only name, which then
	    // skips the existence check. A comma-separated name is split and looked up as several
	    // devices, and the error is sent only when none of them exist.
	    if (nameOfTheMO != null && !nameOfTheMO.trim().equals("")) {
		final DataObject dataObj = this.dbUtil.getDevicesDO(nameOfTheMO.split(","));
		if (dataObj.isEmpty()) {
		    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, MessageFormat.format(NmsUtil.GetString("webclient.api.opmanager.devicenotexist"), new Object[]{nameOfTheMO})));
		    return;
		}
	    }
	    final String apiKey = request.getParameter("apiKey");
	    // The user name tied to the API key is passed to the router lookup along with the device
	    // name.
	    final Properties userDetailsForKey = this.util.getUserDetailsForKey(apiKey);
	    final String userName = userDetailsForKey.getProperty("USERNAME");
	    final int requestid = 228;
	    final String info = "ROUTING";
	    final Properties routerDetails = this.util.getRouterInfoDetails(nameOfTheMO, userName, requestid, info);
	    // A null or empty lookup result is reported with the no-SNMP message rather than as an
	    // empty list.
	    if (routerDetails != null && !routerDetails.isEmpty()) {
		final Vector routingTableList = (Vector) routerDetails.get("SNMPData");
		final List toRet = new ArrayList();
		final Iterator itr = routingTableList.iterator();
		boolean isFirst = true;
		while (itr.hasNext()) {
		    // The first entry of SNMPData is always dropped. Each later entry must be a Vector of
		    // at least four elements (route destination, interface, next hop, type), or get()
		    // throws.
		    if (isFirst) {
			itr.next();
			isFirst = false;
		    } else {
			final Vector routingDetails = (Vector) itr.next();
			final Map map = new HashMap();
			map.put("routeDestination", routingDetails.get(0));
			map.put("interfaceName", routingDetails.get(1));
			map.put("nextHop", routingDetails.get(2));
			map.put("type", routingDetails.get(3));
			toRet.add(map);
		    }
		}
		params.resp.sendResponse(response, this.util.listToJSON(toRet));
		return;
	    }
	    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.device.spm.nosnmp")));
	    return;
	}
    }

    /**
     * Returns the device's IP address table as a JSON list of maps, one per address.
     */
    public void getIPAddressTableDetails(final APIRequestParams
	    params, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
	final String loadIPAddrRouteTable = request.getParameter("loadIPAddrRouteTable");
	final boolean enableIPAddressAndRoutingTable = !"false".equalsIgnoreCase((String) OpManagerServerUtil.systemSettingsProps.get("enableIPAddressAndRoutingTable"));
	if (enableIPAddressAndRoutingTable || (loadIPAddrRouteTable != null && loadIPAddrRouteTable.equalsIgnoreCase("TRUE"))) {
	    final String nameOfTheMO = request.getParameter("deviceName");
	    if (nameOfTheMO == null) {
		params.resp.prop.put("params", "deviceName");
		params.resp.sendResponse(response, getResponseData(params.resp, 5003));
		return;
	    } else if ("".equals(nameOfTheMO)) {
		params.resp.prop.put("params", "deviceName");
		params.resp.sendResponse(response, getResponseData(params.resp, 5006));
		return;
	    }
	    if (nameOfTheMO != null && !nameOfTheMO.trim().equals("")) {
		final DataObject dataObj = this.dbUtil.getDevicesDO(nameOfTheMO.split(","));
		if (dataObj.isEmpty()) {
		    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, MessageFormat.format(NmsUtil.GetString("webclient.api.opmanager.devicenotexist"), new Object[]{nameOfTheMO})));
		    return;
		}
	    }
	    final String apiKey = request.getParameter("apiKey");
	    final Properties userDetailsForKey = this.util.getUserDetailsForKey(apiKey);
	    final String userName = userDetailsForKey.getProperty("USERNAME");
	    final int requestid = 228;
	    final String info = "ADDRESS";
	    final Properties ipAddressDetails = this.util.getRouterInfoDetails(nameOfTheMO, userName, requestid, info);
	    if (ipAddressDetails != null && !ipAddressDetails.isEmpty()) {
		final Vector addressTableList = (Vector) ipAddressDetails.get("SNMPData");
		final List toRet = new ArrayList();
		final Iterator itr = addressTableList.iterator();
		boolean isFirst = true;
		while (itr.hasNext()) {
		    // As with routing, the first entry is dropped. Each later entry needs at least three
		    // elements: address, interface, netmask.
		    if (isFirst) {
			itr.next();
			isFirst = false;
		    } else {
			final Vector addressDetails = (Vector) itr.next();
			final Map map = new HashMap();
			map.put("ipAddress", addressDetails.get(0));
			map.put("interfaceName", addressDetails.get(1));
			map.put("netmask", addressDetails.get(2));
			toRet.add(map);
		    }
		}
		params.resp.sendResponse(response, this.util.listToJSON(toRet));
		return;
	    }
	    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.device.spm.nosnmp")));
	    return;
	}
    }

    /**
     * Returns the running processes of one device as a JSON list, or an error when the device is
     * blocked or has no data.
     */
    public void getProcessDetails(final APIRequestParams params, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
	final String nameOfTheMO = request.getParameter("deviceName");
	if (nameOfTheMO == null) {
	    params.resp.prop.put("params", "deviceName");
	    params.resp.sendResponse(response, getResponseData(params.resp, 5003));
	    return;
	} else if ("".equals(nameOfTheMO)) {
	    params.resp.prop.put("params", "deviceName");
	    params.resp.sendResponse(response, getResponseData(params.resp, 5006));
	    return;
	}
	// Agent-monitored devices are refused in the Lite and Standard editions before any protocol
	// lookup is done.
	if (NmsUtil.isOPMLiteEdition && this.util.isAgentMonitoredDevice(nameOfTheMO)) {
	    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.xml.blockedurl.agent.liteedition")));
	    return;
	}
	if (NmsUtil.isOPMStandardEdition && this.util.isAgentMonitoredDevice(nameOfTheMO)) {
	    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.xml.blockedurl.agent.standardedition")));
	    return;
	}

	final Map protocolMap = this.dbUtil.getProtocolsListwithDeviceName(nameOfTheMO);
	final List protocolsList = (List) protocolMap.get("protocolList");
	final Map toRet = this.dbUtil.getProcessDetailsForDevice(nameOfTheMO, protocolsList);
	// There are four outcomes. An empty map gives 5009, and a map with errorMessage is sent back
	// whole. Otherwise the processList entry is sent. A null map gives the wrong-credential
	// message.
	if (toRet != null && toRet.isEmpty()) {
	    params.resp.prop.put("params", "deviceName");
	    params.resp.sendResponse(response, getResponseData(params.resp, 5009));
	    return;
	} else if (toRet != null && toRet.get("errorMessage") != null) {
	    params.resp.sendResponse(response, this.util.mapToJSON(toRet));
	} else if (toRet != null) {
	    final List processList = (List) toRet.get("processList");
	    params.resp.sendResponse(response, this.util.listToJSON(processList));
	} else {
	    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, MessageFormat.format(NmsUtil.GetString("webclient.topo.actions.deviceinfo.wrongcredential"), new Object[]{NmsUtil.GetString("webclient.topo.actions.deviceinfo.activeprocess")})));
	}
    }

    public void getInstalledSoftwareDetails(final APIRequestParams params, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
	final String nameOfTheMO = request.getParameter("deviceName");
	if (nameOfTheMO == null) {
	    params.resp.prop.put("params", "deviceName");
	    params.resp.sendResponse(response, getResponseData(params.resp, 5003));
	    return;
	} else if ("".equals(nameOfTheMO)) {
	    params.resp.prop.put("params", "deviceName");
	    params.resp.sendResponse(response, getResponseData(params.resp, 5006));
	    return;
	}
	if (NmsUtil.isOPMLiteEdition && this.util.isAgentMonitoredDevice(nameOfTheMO)) {
	    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.xml.blockedurl.agent.liteedition")));
	    return;
	}
	if (NmsUtil.isOPMStandardEdition && this.util.isAgentMonitoredDevice(nameOfTheMO)) {
	    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, NmsUtil.GetString("webclient.api.xml.blockedurl.agent.standardedition")));
	    return;
	}
	final Map protocolMap = this.dbUtil.getProtocolsListwithDeviceName(nameOfTheMO);
	final List protocolsList = (List) protocolMap.get("protocolList");
	final Map listToSend = this.dbUtil.getSoftwareDetailsForDevice(nameOfTheMO, protocolsList);
	// The outcomes match getProcessDetails, but the list is read from softwareList.
	if (listToSend != null && listToSend.isEmpty()) {
	    params.resp.prop.put("params", "deviceName");
	    params.resp.sendResponse(response, getResponseData(params.resp, 5009));
	    return;
	} else if (listToSend != null && listToSend.get("errorMessage") != null) {
	    params.resp.sendResponse(response, this.util.mapToJSON(listToSend));
	} else if (listToSend != null) {
	    final List softwareList = (List) listToSend.get("softwareList");
	    params.resp.sendResponse(response, this.util.listToJSON(softwareList));
	} else {
	    params.resp.sendResponse(response, params.resp.getErrorResponse(5000, MessageFormat.format(NmsUtil.GetString("webclient.topo.actions.deviceinfo.wrongcredential"), new Object[]{NmsUtil.GetString("webclient.topo.actions.deviceinfo.activeprocess")})));
	}
    }

    /**
     * Returns up to 10 top processes for a device together with its CPU and memory figures.
     */
    public void getProcessStatistics(final APIRequestParams params, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
	final String deviceName = request.getParameter("deviceName");
	final String diagnosticName = request.getParameter("diagnosticName");
	// Only null is rejected for both parameters. Empty strings go on to the diagnostic lookup.
	if (deviceName == null) {
	    params.resp.prop.put("params", "deviceName");
	    params.resp.sendResponse(response, getResponseData(params.resp, 5003));
	    return;
	} else if (diagnosticName == null) {
	    params.resp.prop.put("params", "diagnosticName");
	    params.resp.sendResponse(response, getResponseData(params.resp, 5003));
	    return;
	}
	final Properties diagProp = DiagnosticsXMLParser.getInstance().getDiagnosticProperties(diagnosticName);
	String monitorType = null;
	// Only these two diagnostic names set a monitor type. Any other name passes a null monitorType
	// to getTopProcesses.
	if (diagnosticName.equals("Lin-Win-Sol-CPU")) {
	    monitorType = "CPU";
	} else if (diagnosticName.equals("Lin-Win-Sol-Memory")) {
	    monitorType = "Memory";
	}
	try {
	    final ProcessUtil procUtil = ProcessUtil.getInstance();
	    Properties hrProp = procUtil.getHRProps(deviceName);
	    if (hrProp == null || hrProp.isEmpty()) {
		params.resp.sendResponse(response, getResponseData(params.resp, 5192));
		return;
	    }
	    // At most 10 processes are requested.
	    LinkedHashMap topProcesses = procUtil.getTopProcesses(hrProp, monitorType, 10, diagProp);
	    hrProp = null;
	    if (topProcesses == null) {
		params.resp.sendResponse(response, getResponseData(params.resp, 5242));
		return;
	    }
	    // The values keep the LinkedHashMap's insertion order, so the list keeps the order
	    // getTopProcesses built.
	    final List procList = new ArrayList(topProcesses.values());
	    final Properties cpuAndMemoryForDevice = this.util.getCPUAndMemoryForDevice(deviceName);
	    final Map output = new HashMap();
	    output.put("process", procList);
	    output.put("cpumemory", cpuAndMemoryForDevice);
	    params.resp.sendResponse(response, this.util.mapToJSON(output));
	} catch (Exception e) {
	    OpManagerLogger.printErr(1, "Exception occured while fetching process statistics", e);
	    params.resp.sendResponse(response, getResponseData(params.resp, 5242));
	}
    }

    public void killProcesses(final APIRequestParams params, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
	final String deviceName = request.getParameter("deviceName");
	final String processId = request.getParameter("processId");
	if (deviceName == null) {
	    params.resp.prop.put("params", "deviceName");
	    params.resp.sendResponse(response, getResponseData(params.resp, 5003));
	    return;
	} else if (processId == null) {
	    params.resp.prop.put("params", "processId");
	    params.resp.sendResponse(response, getResponseData(params.resp, 5003));
	    return;
	}
	// processId and deviceName are passed on as given; only null is rejected.
	final Properties endProcess = this.util.endProcess(processId, deviceName);
	params.resp.sendResponse(response, this.util.propertiesToJson(endProcess));
    }

    public void getVendorList(final APIRequestParams params, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
	final List vendorList = this.dbUtil.getVendorList();
	params.resp.sendResponse(response, this.util.listToJSON(vendorList));
    }

    public void getCategoryList(final APIRequestParams params, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
	// getDefaultCatOnly must be exactly "true" (case-sensitive, untrimmed). The exclude flags
	// below are trimmed and compared ignoring case, except excludeUnknown, which is not trimmed.
	if (request.getParameter("getDefaultCatOnly") != null && request.getParameter("getDefaultCatOnly").equals("true")) {
	    params.resp.sendResponse(response, this.util.mapToJSON(OpManagerDBUtil.getInstance().getDefaultCategoryMap()));
	} else {
	    final boolean excludeUnknown = "true".equalsIgnoreCase(request.getParameter("excludeUnknown"));
	    final String excludeStorageStr = request.getParameter("excludeStorage");
	    final boolean excludeStorage = excludeStorageStr != null && excludeStorageStr.trim().equalsIgnoreCase("true");
	    final String excludeWLCStr = request.getParameter("excludeWLC");
	    final boolean excludeWLC = excludeWLCStr != null && excludeWLCStr.trim().equalsIgnoreCase("true");
	    final String excludeIPMIstr = request.getParameter("excludeIPMI");
	    final boolean excludeIPMI = excludeIPMIstr != null && excludeIPMIstr.trim().equalsIgnoreCase("true");
	    String excludeAPStr = request.getParameter("excludeAP");
	    boolean excludeAP = excludeAPStr != null && excludeAPStr.trim().equalsIgnoreCase("true");
	    String excludeUCSstr = request.getParameter("excludeUCS");
	    boolean excludeUCS = excludeUCSstr != null && excludeUCSstr.trim().equalsIgnoreCase("true");
	    params.resp.sendResponse(response, this.util.mapToJSON(this.dbUtil.getCategoryList(excludeUnknown, excludeStorage, excludeWLC, excludeIPMI, excludeAP, excludeUCS)));
	}
    }

    public void getDevicePackageList(final APIRequestParams params, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
	final String isAssociatedTypesForMaps = request.getParameter("isAssociatedTypesForMaps");
	final String excludeStorageStr = request.getParameter("excludeStorage");
	final String excludeApsStr = request.getParameter("excludeAP");
	final String vendor = request.getParameter("vendor");
	final boolean excludeStorage = excludeStorageStr != null && excludeStorageStr.trim().equalsIgnoreCase("true");
	final boolean excludeAp = excludeApsStr != null && excludeApsStr.trim().equalsIgnoreCase("true");
	List dpList = new ArrayList();
	// In the maps branch, vendor and both exclude flags are ignored.
	if (isAssociatedTypesForMaps != null && "true".equalsIgnoreCase(isAssociatedTypesForMaps)) {
	    dpList = this.dbUtil.getDeviceTypesForMaps();
	} else {
	    dpList = this.dbUtil.getDevicePackageList(excludeStorage, vendor, excludeAp);
	}
	// Both Hyper-V types are taken out of either list, so the list returned by dbUtil must be
	// mutable. remove(Object) drops only the first occurrence of each name.
	dpList.remove("HyperV-VirtualMachine");
	dpList.remove("HyperVServer");
	params.resp.sendResponse(response, this.util.listToJSON(dpList));
    }

    /**
     * Returns the SNMP credential mapped to an NFA router and the full list of SNMP credential
     * names, with "None" first.
     */
    private void getNFASnmpCredential(final APIRequestParams params, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
	SelectQuery snmpcredQuery = null;
	DataObject dObj = null;
	String deviceName = null;
	Long moID = null;
	final Map credList = new HashMap();
	final String rID = request.getParameter("RouterID");
	try {
	    NetFlowUtil.getInstance();
	    // Long.valueOf throws NumberFormatException for a missing or non-numeric RouterID. That
	    // case is caught below and answered with the same 5009 as an unknown router.
	    if (!NetFlowUtil.getIDVSIP().containsKey(Long.valueOf(rID))) {
		params.resp.prop.put("param", "RouterID");
		params.resp.sendResponse(response, getResponseData(params.resp, 5009));
		return;
	    }
	} catch (NumberFormatException ex) {
	    params.resp.prop.put("param", "RouterID");
	    params.resp.sendResponse(response, getResponseData(params.resp, 5009));
	    return;
	}
	snmpcredQuery = new SelectQueryImpl(new Table("SNMPCredentialMap"));
	snmpcredQuery.addSelectColumn(new Column("SNMPCredentialMap", "*"));
	// The join matches credential rows whose MOID maps to the requested RouterID.
	snmpcredQuery.addJoin(new Join("SNMPCredentialMap", "SNMPCredentialMap", "OPMToNFAMapping", "OPMToNFAMapping", new Criteria(new Column("SNMPCredentialMap", "MOID"), new Column("OPMToNFAMapping", "MOID"), 0).and(new Column("OPMToNFAMapping", "ROUTERID"), Long.valueOf(rID), 0), 2));
	dObj = DataAccess.get(snmpcredQuery);
	if (!dObj.isEmpty()) {
	    // If several credential rows match the router, only the first is used.
	    final Row r = dObj.getFirstRow("SNMPCredentialMap");
	    moID = (Long) r.get("MOID");
	}
	// With no mapped row, the name "None" is reported.
	if (moID != null) {
	    final String snmpCredentialName = this.dbUtil.getSnmpCredentialName(moID, "SNMPCredentialMap");
	    credList.put("SnmpCredentialName", snmpCredentialName);
	} else {
	    credList.put("SnmpCredentialName", "None");
	}
	// "None" is put first so the list always offers the same value used above when no credential
	// is mapped. For example, if getCredentials returns "", the string is "None," and split gives
	// just ["None"], because trailing empty strings are dropped.
	final String s = "None," + this.dbUtil.getCredentials("snmp");
	final String[] snmpCredentialList = s.split(",");
	if (snmpCredentialList != null) {
	    credList.put("snmpCredentialList", Arrays.asList(snmpCredentialList));
	}
	params.resp.sendResponse(response, this.util.mapToJSON(credList));
    }

    public void getAssociatedCredentials(final APIRequestParams params, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
	final String deviceName = request.getParameter("name");
	// Only a null name is rejected. An empty name is passed to getAssociatedCredentials.
	if (deviceName == null) {
	    params.resp.prop.put("params", "name");
	    params.resp.sendResponse(response, getResponseData(params.resp, 5003));
	    return;
	}
	final Map credList = this.util.getAssociatedCredentials(deviceName);
	params.resp.sendResponse(response, this.util.mapToJSON(credList));
    }
}
