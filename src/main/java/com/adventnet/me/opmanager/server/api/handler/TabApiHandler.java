/*
 * Builds dashboard-style count summaries for a UI tab and sends them back as a single map in the
 * API response. The only method reads the tab name, sub-tab and optional filters from the request.
 * It rejects interface-group users outside their allowed views, and otherwise picks one branch by
 * tab and sub-tab. Each branch fills an insertion-ordered map with counts from the inherited
 * dbUtil helper, or from VLAN, IPSLA and AppManager utilities. Several branches reuse one mutable
 * filter map across consecutive count calls, so the order of the puts decides which filters each
 * call sees.
 */
package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.appmanager.AppManagerAuthUtil;
import com.adventnet.me.appmanager.AppManagerRequestUtil;
import com.adventnet.me.opmanager.ipsla.IPSLADBUtil;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.util.GroupUserUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.UserUtil;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.server.vlan.db.VlanObjectPersistence;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Request handler that inherits dbUtil, util and the response plumbing from DefaultAPIHandler,
 * since none of them are declared here.
 */
public class TabApiHandler extends DefaultAPIHandler {

    /**
     * Writes exactly one response per call: either the privilege error followed by an early
     * return, or the filled map at the end. A tabName or subTab that matches no branch still
     * produces a response, holding an empty map.
     */
    public void getTabViewDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String tabName = request.getParameter("tabName");
        String subTab = request.getParameter("subTab");

        boolean isIntfGrpUser = GroupUserUtil.getInstance().isIntfGroupUser();
        // Interface-group users may only open the inventory tab with subTab "interfaces" or
        // "Counter", matched case-sensitively. For example, tabName=inventory with
        // subTab=interfaces passes, while tabName=maps, or inventory with no subTab, gets error
        // 5050.
        if (isIntfGrpUser && (!"inventory".equals(tabName) || ((!"interfaces".equals(subTab)) && (!"Counter".equals(subTab))))) {
            params.resp.sendResponse(response, params.resp.getErrorResponse(5050, NmsUtil.GetString("webclient.general.noprivilege")));
            return;
        }
        String classification = request.getParameter("classification");
        String categoryList = null;
        if (classification != null) {
            // The category list is resolved once here and shared by the filter map and by the
            // interface and counter queries below. It stays null when no classification is given.
            categoryList = dbUtil.getCategoryListForClassification(classification);
        }
        String customerID = request.getParameter("selCustomerID");
        String regionID = request.getParameter("regionID");
        // A LinkedHashMap keeps its keys in the order the branches add them.
        LinkedHashMap map = new LinkedHashMap();

        if ("inventory".equals(tabName)) {
            if (subTab == null) {
                Map filters = new HashMap();
                if (customerID != null) {
                    filters.put("customerID", customerID);
                }
                if (regionID != null) {
                    filters.put("regionID", regionID);
                }
                String severity = request.getParameter("severity");
                if (severity != null) {
                    filters.put("severity", severity);
                }
                String vendor = request.getParameter("vendor");
                if (vendor != null) {
                    filters.put("vendor", vendor);
                }
                String type = request.getParameter("type");
                if (type != null) {
                    filters.put("type", type);
                }
                String category = request.getParameter("category");
                if (category != null) {
                    filters.put("category", category);
                }
                String businessview = request.getParameter("bvName");
                if (businessview != null) {
                    filters.put("bvName", businessview);
                }
                String group = request.getParameter("groupName");
                if (group != null) {
                    filters.put("groupName", group);
                }
                // The classification first sets categoryName to the resolved list, then some
                // classifications override one more key. Windows and Linux replace any vendor
                // parameter read above, and Wireless swaps categoryName for the caller's category
                // only when one was given.
                if (classification != null) {
                    filters.put("categoryName", categoryList);
                    if ("PhysicalServer".equalsIgnoreCase(classification)) {
                        filters.put("excludeVirtualServers", "PhysicalServer");
                    } else if ("Windows".equalsIgnoreCase(classification)) {
                        filters.put("vendor", "Microsoft");
                    } else if ("Linux".equalsIgnoreCase(classification)) {
                        filters.put("vendor", "net-snmp#Linux");
                    } else if ("Exchange".equalsIgnoreCase(classification)) {
                        filters.put("app", "Exchange");
                    } else if ("MSSQL".equalsIgnoreCase(classification)) {
                        filters.put("app", "MSSQL");
                    } else if ("Wireless".equalsIgnoreCase(classification) && category != null) {
                        filters.put("categoryName", category);
                    } else if ("IPMI".equalsIgnoreCase(classification)) {
                        filters.put("categoryName", "IPMI");
                    }
                }
                // Records the caller's app filter (the app parameter or the classification's), so
                // the per-app loop below can restore the map afterwards.
                String app = request.getParameter("app");
                // An explicit app parameter wins over an app set by the Exchange or MSSQL
                // classification.
                if (app != null) {
                    filters.put("app", app);
                }
                app = (String) filters.get("app");
                boolean isAppEmpty = app == null;
                String protocol = request.getParameter("protocol");
                if (protocol != null) {
                    // The caller's protocol narrows only the severity, type, category, vendor,
                    // business-view, group and per-app counts. The protocol loop below overwrites
                    // it.
                    filters.put("protocol", protocol);
                }
                
                // Every dimension is counted with the full filter map, including that dimension's
                // own filter. For severity, only the bySeverity entry of the returned map is kept.
                map.put("bySeverity", dbUtil.getDeviceCounters("severity", filters).remove("bySeverity"));
                map.put("byType", dbUtil.getDeviceCounters("type", filters));
                map.put("byCategory", dbUtil.getDeviceCounters("category", filters));
                map.put("byVendor", dbUtil.getDeviceCounters("vendor", filters));
                map.put("byBusinessview", dbUtil.getDeviceCounters("businessview", filters));
                map.put("byGroup", dbUtil.getDeviceCounters("group", filters));

                List<String> appNames = new ArrayList<String>();
                appNames.add("Domain Controller"); // No I18N
                // Exchange and MSSQL are counted only when the server's os.name contains
                // "Windows". On Linux, byApps therefore holds just the Domain Controller entry.
                if (System.getProperty("os.name").indexOf("Windows") != -1) { // No I18N
                    appNames.add("Exchange"); // No I18N
                    appNames.add("MSSQL"); // No I18N
                }
                Map appsMap = new LinkedHashMap();
                int len = appNames.size();
                for (int i = 0; i < len; i++) {
                    // Each pass overwrites the shared app filter, so every count is narrowed to
                    // that one app plus the other filters already in place.
                    filters.put("app", appNames.get(i));
                    appsMap.put(appNames.get(i), dbUtil.getDeviceCounters("severity", filters).remove("bySeverity"));
                }
                map.put("byApps", appsMap);

                // Drops the last looped app so the protocol counts are not narrowed to it. When
                // the caller did supply an app filter, the caller's value is put back, so the
                // protocol counts below use it.
                if (isAppEmpty) {
                    filters.remove("app");
                } else {
                    filters.put("app", app);
                }

                // Unlike appsMap, a plain HashMap is used here, so protocol keys keep no
                // particular order. Each protocol is set in turn, and the last one (IPMI) is left
                // in filters, which is not read afterwards.
                Map protocolMap = new HashMap();
                filters.put("protocol", "SNMP");
                protocolMap.put("SNMP", dbUtil.getDeviceCounters("severity", filters).remove("bySeverity")); // No I18N
                // WMI is counted only when the server runs on Windows, the same condition as the
                // Exchange and MSSQL app counts.
                if (System.getProperty("os.name").indexOf("Windows") != -1) { // No I18N
                    filters.put("protocol", "WMI");
                    protocolMap.put("WMI", dbUtil.getDeviceCounters("severity", filters).remove("bySeverity")); // No I18N
                }
                filters.put("protocol", "CLI");
                protocolMap.put("CLI", dbUtil.getDeviceCounters("severity", filters).remove("bySeverity")); // No I18N
                filters.put("protocol", "VIWebService");
                protocolMap.put("VIWebService", dbUtil.getDeviceCounters("severity", filters).remove("bySeverity")); // No I18N
                filters.put("protocol", "XenService");
                protocolMap.put("XenService", dbUtil.getDeviceCounters("severity", filters).remove("bySeverity")); // No I18N
                filters.put("protocol", "VIWMI");
                protocolMap.put("VIWMI", dbUtil.getDeviceCounters("severity", filters).remove("bySeverity")); // No I18N
                filters.put("protocol", "SMI");
                protocolMap.put("SMI", dbUtil.getDeviceCounters("severity", filters).remove("bySeverity")); // No I18N
                filters.put("protocol", "StorageAPI");
                protocolMap.put("StorageAPI", dbUtil.getDeviceCounters("severity", filters).remove("bySeverity")); // No I18N
                filters.put("protocol", "PrismAPI");
                protocolMap.put("PrismAPI", dbUtil.getDeviceCounters("severity", filters).remove("bySeverity")); // No I18N
                filters.put("protocol", "Hardware");
                protocolMap.put("Hardware", dbUtil.getDeviceCounters("severity", filters).remove("bySeverity")); // No I18N
                filters.put("protocol", "IPMI"); // No I18N
                protocolMap.put("IPMI", dbUtil.getDeviceCounters("severity", filters).remove("bySeverity")); // No I18N
                map.put("byProtocol", protocolMap);
            } else if (subTab.equalsIgnoreCase("interfaces")) {
                map.put("bySeverity", dbUtil.getInterfacesByStatus(categoryList, classification, customerID, regionID));
                map.put("byType", dbUtil.getInterfaceTypeByStatus(categoryList, classification, customerID, regionID));
                map.put("idleInterfacesCount", dbUtil.getIdleInterfacesCount(categoryList, classification, customerID, regionID));
            } else if (subTab.equalsIgnoreCase("counter")) {
                // Interface-group users only reach this point with subTab exactly "Counter", and
                // they get just the interface and logical group counts.
                if (isIntfGrpUser) { // For interface group users
                    map.put("allInterfaces", dbUtil.getInterfacesCount(categoryList, classification, customerID, regionID));
                    map.put("allLogicalGroups", dbUtil.getLogicalGroupCount());
                } else {
                    // The user is looked up by the apiKey parameter. USERID has to be a numeric
                    // string for new Long to parse it; otherwise a NumberFormatException is
                    // thrown.
                    Properties userProp = util.getUserDetailsForKey(request.getParameter("apiKey"));
                    String userID = userProp.getProperty("USERID");
                    // For customer logins, the VLAN count is also scoped by the login's user name,
                    // not just the selected customer.
                    if (UserUtil.getInstance().isCustomerLogin(new Long(userID).longValue())) {
                        String userName = userProp.getProperty("USERNAME");
                        map.put("allVlans", VlanObjectPersistence.PERSISTENCE.getAllVlansCount(userName, customerID));
                    } else {
                        map.put("allVlans", VlanObjectPersistence.PERSISTENCE.getAllVlansCount(customerID));
                    }
                    map.put("allDevices", dbUtil.getAllDeviceCount(categoryList, classification, customerID));
                    // The Wireless classification adds three more device counts, each using a
                    // fixed category name in place of the resolved category list.
                    if ("Wireless".equalsIgnoreCase(classification)) {
                        map.put("allWLCDevices", dbUtil.getAllDeviceCount("WirelessLANController", classification, customerID));
                        map.put("allAPs", dbUtil.getAllDeviceCount("AccessPoints", classification, customerID));
                        map.put("allMerakiDevices", dbUtil.getAllDeviceCount("Meraki", classification, customerID));
                    }
                    map.put("allSubnets", dbUtil.getOPMSubNetCount());
                    map.put("allInterfaces", dbUtil.getInterfacesCount(categoryList, classification, customerID, regionID));
                    map.put("allUrls", dbUtil.getURLMonitorsCount(customerID, regionID));
                    map.put("allBusinessViews", dbUtil.getBusinessViewCount());
                    map.put("allLogicalGroups", dbUtil.getLogicalGroupCount());
                    // AppManager is only queried when it is installed, so allAPMMonitors is absent
                    // otherwise. The same call with true fills Containers in the virtual counter
                    // branch.
                    if (AppManagerAuthUtil.isAppManagerInstalled()) {
                        String userName = OpManagerUtil.getInstance().getUserName(request);
                        map.put("allAPMMonitors", AppManagerRequestUtil.getAPMMonitorsCountFromAPMServer(userName, false));
                    }
                }
            } else if (subTab.equalsIgnoreCase("WirelessLANController") || subTab.equalsIgnoreCase("WirelessAccessPoint")) {
                // These wireless sub-tabs filter only by the sub-tab name as the category.
                // Customer, region and all other parameters are ignored.
                Map filters = new HashMap();
                filters.put("categoryName", subTab);
                map.put("bySeverity", dbUtil.getDeviceCounters("severity", filters).remove("bySeverity"));
                map.put("byType", dbUtil.getDeviceCounters("type", filters));
                map.put("byVendor", dbUtil.getDeviceCounters("vendor", filters));
            }
        } else if ("maps".equals(tabName)) { // No I18N
            // The maps tab returns only the business-view list, scoped by customer and region.
            map.put("bvDetails", dbUtil.getMapsBVList(customerID, regionID));
        } else if ("virtualInventory".equals(tabName)) { // No I18N
            // This branch builds its filters without regionID, unlike the virtual counter branch
            // below.
            if (subTab == null) {
                Map filters = new HashMap();
                if (customerID != null) {
                    filters.put("customerID", customerID);
                }
                String severity = request.getParameter("severity");
                if (severity != null) {
                    filters.put("severity", severity);
                }
                String type = request.getParameter("type");
                if (type != null) {
                    filters.put("type", type);
                }
                String app = request.getParameter("app");
                if (app != null) {
                    filters.put("app", app);
                }
                String selVType = request.getParameter("selectedVTypes");
                if (selVType == null) {
                    // With no selectedVTypes parameter, "all" is used, so no virtualization type
                    // is excluded.
                    filters.put("selectedVTypes", "all"); // No I18N
                } else {
                    filters.put("selectedVTypes", selVType); // No I18N
                }
                map.put("bySeverity", dbUtil.getDeviceCounters("severity", filters).remove("bySeverity")); // No I18N
                map.put("byType", dbUtil.getDeviceCounters("type", filters));
                map.put("byVirtualType", dbUtil.getDeviceCounters("virtualType", filters));

                List<String> appNames = new ArrayList<String>();
                appNames.add("Domain Controller"); // No I18N
                if (System.getProperty("os.name").indexOf("Windows") != -1) { // No I18N
                    appNames.add("Exchange"); // No I18N
                    appNames.add("MSSQL"); // No I18N
                }
                Map appsMap = new LinkedHashMap();
                int len = appNames.size();
                for (int i = 0; i < len; i++) {
                    // Overwrites any app parameter the caller gave. That is harmless because
                    // filters is not read after this loop.
                    filters.put("app", appNames.get(i)); // No I18N
                    appsMap.put(appNames.get(i), dbUtil.getDeviceCounters("severity", filters).remove("bySeverity")); // No I18N
                }
                map.put("byApps", appsMap);

            } else if (subTab.equalsIgnoreCase("counter")) {
                // One map is reused for all five counts, with only selectedVTypes changing between
                // calls. Customer and region stay the same across every count.
                Map<String, String> allVirtual = new HashMap<String, String>();
                if (customerID != null) {
                    allVirtual.put("customerID", customerID);
                }
                if (regionID != null) {
                    allVirtual.put("regionID", regionID);
                }
                allVirtual.put("selectedVTypes", "all"); // No I18N
                map.put("AllVirtualDevices", dbUtil.getDevicesCount(allVirtual));
                allVirtual.put("selectedVTypes", "VMware"); // No I18N
                map.put("VMwareDevices", dbUtil.getDevicesCount(allVirtual));
                allVirtual.put("selectedVTypes", "HyperV"); // No I18N
                map.put("HyperVDevices", dbUtil.getDevicesCount(allVirtual));
                allVirtual.put("selectedVTypes", "Xen"); // No I18N
                map.put("XenDevices", dbUtil.getDevicesCount(allVirtual));
                allVirtual.put("selectedVTypes", "Nutanix"); // No I18N
                map.put("NutanixDevices", dbUtil.getDevicesCount(allVirtual));
                if (AppManagerAuthUtil.isAppManagerInstalled()) {
                    String userName = OpManagerUtil.getInstance().getUserName(request);
                    map.put("Containers", AppManagerRequestUtil.getAPMMonitorsCountFromAPMServer(userName, true));
                    userName = null;
                }
            }
        } else if ("ipsla".equals(tabName)) { //No I18N
            if ("counter".equals(subTab)) { //No I18N
                //get counter count for ipsla monitors.
                map.putAll(IPSLADBUtil.getInstance().getAllMonitorsCountByType(customerID));
            } else {
                //get status count for ipsla monitors.
                map.put("bySeverity", dbUtil.getIPSLAMonitorsCountByStatus(request.getParameter("monitorType"), customerID));
            }
        } else if ("performance".equals(tabName) && "customGraph".equals(subTab)) {
            // Counts every row in CustomGraph, with no customer or region filter.
            String countQuery = "SELECT COUNT(*) FROM CustomGraph";
            PreparedStatement stmt = null;
            int count = 0;
            try {
                stmt = ConnectionPool.getInstance().getPreparedStatement(countQuery);
                // If getting or running the statement throws, the trace is printed and count stays
                // 0, so the response reports 0 instead of an error.
                count = dbUtil.execAndReturnCount(stmt);
            } catch(Exception e) {
                e.printStackTrace();
            } finally {
                // The statement is closed in finally whether or not the count succeeded. A failure
                // while closing is printed and does not replace the count.
                if(stmt != null){
                    try {
                        stmt.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            map.put("customGraph", count);
        }
        // Every branch falls through to this single send, including tabs and sub-tabs that added
        // nothing to the map.
        params.resp.sendResponse(response, util.mapToJSON(map));
    }
}
