/*
 * Adds Exchange monitoring to a managed device and removes it by service. addExchange looks up the
 * device, checks the optional domain controller and settles the Exchange version. It then adds the
 * chosen services through XchgUtil and the chosen monitors through addMonitors. addMonitors sends
 * store disk space monitors one by one to addStoreMonitor and the remaining monitors together to
 * OIDDataUtil. Failures come back as message strings rather than exceptions, and null means
 * success. deleteExchangeServices reads each service's device and display name before removing it,
 * so it can write an audit entry.
 */
package com.adventnet.me.opmanager.exchange;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.server.util.DataCollectionForDevice;
import com.adventnet.me.opmanager.server.util.GraphConstants;
import com.adventnet.me.opmanager.server.util.GraphInfoDBUtil;
import com.adventnet.me.opmanager.server.util.OIDDataUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpmanagerReportCache;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wmi.ConfigureWMIPolledData;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherInterface;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherUtil;
import com.adventnet.me.opmanager.xchg.XchgUtil;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/**
 * Adds and removes the Exchange monitoring of a device: its Exchange services and monitors.
 */
public class ExchangeUtil {

    /**
     * The single shared instance, created on the first getInstance call.
     */
    private static ExchangeUtil exchangeUtil = null;

    private ExchangeUtil() {
    }

    /**
     * Synchronized so two threads making the first call cannot each create an instance.
     */
    public static synchronized ExchangeUtil getInstance() {
        if (exchangeUtil == null) {
            exchangeUtil = new ExchangeUtil();
        }
        return exchangeUtil;
    }

    /**
     * The services of the service definitions in the data object (rows of the table given), by
     * display name: "serviceid" (the device's service, Services.SERVICEID, when the data object
     * holds the device's services; else the definition), "serviceDefinitionID", "serviceName",
     * "displayName", "description" and, for a device's service, "status".
     */
    public List getExchangeServicesForDO(DataObject servicesDO, String tableName) {
        List services = new ArrayList();
        // A null data object gives an empty list, not an exception.
        if (servicesDO == null) {
            return services;
        }
        try {
            Iterator definitions = servicesDO.getRows(tableName);
            while (definitions.hasNext()) {
                Row definition = (Row) definitions.next();
                Object definitionId = definition.get("SERVICEDEFINITIONID");
                Map service = new LinkedHashMap();
                // Starts as the definition id and is replaced by the device's own SERVICEID when a
                // matching Services row is found below.
                service.put("serviceid", definitionId);
                service.put("serviceDefinitionID", definitionId);
                service.put("serviceName", definition.get("SERVICENAME"));
                service.put("displayName", definition.get("DISPLAYNAME"));
                // A missing description becomes "" so callers need no null check.
                service.put("description", definition.get("DESCRIPTION") != null ? definition.get("DESCRIPTION") : "");
                // Device details such as SERVICEID and "status" are added only when the data
                // object carries the Services table; otherwise each entry describes the bare
                // definition.
                if (servicesDO.containsTable("Services")) {
                    Iterator deviceServices = servicesDO.getRows("Services", new Criteria(new Column("Services", "SERVICEDEFINITIONID"), definitionId, QueryConstants.EQUAL));
                    // Only the first Services row of this definition is used, even if the data
                    // object holds several.
                    if (deviceServices.hasNext()) {
                        Row deviceService = (Row) deviceServices.next();
                        service.put("serviceid", deviceService.get("SERVICEID"));
                        service.put("status", deviceService.get("STATUS"));
                    }
                }
                services.add(service);
            }
        } catch (Exception e) {
            // The services read before the failure stay in the list, so the caller may get a
            // partial result.
            OpManagerLogger.printErr(1, "ExchangeUtil :: cannot read the services", e);
        }
        return services;
    }

    /** The name of the service of the definition, or "" when there is none. */
    public static String getServiceNameFromServiceDefinitionID(Integer serviceDefinitionID) {
        try {
            DataObject definitionDO = DataAccess.get("ServicesDefinition",
                    new Criteria(new Column("ServicesDefinition", "SERVICEDEFINITIONID"), serviceDefinitionID, QueryConstants.EQUAL));
            // An unknown id falls through to the "" at the end, like a failure does.
            if (!definitionDO.isEmpty()) {
                Object name = definitionDO.getFirstRow("ServicesDefinition").get("SERVICENAME");
                return name == null ? "" : name.toString();
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "ExchangeUtil :: cannot read the service definition " + serviceDefinitionID, e);
        }
        return "";
    }

    /**
     * Stops monitoring the services (their SERVICEIDs, comma separated) and audits each; false
     * when one cannot be removed (those before it stay removed).
     */
    public boolean deleteExchangeServices(String serviceids) {
        try {
            // StringTokenizer merges repeated commas, so "1,,2" gives 1 and 2. A blank token such
            // as " " trims to "", Long.valueOf throws, and the method returns false.
            StringTokenizer serviceidToks = new StringTokenizer(serviceids, ",");
            while (serviceidToks.hasMoreTokens()) {
                Long serviceid = Long.valueOf(serviceidToks.nextToken().trim());
                // Read before the deletion so the audit entry describes the service as it was.
                Properties service = getServiceDetails(serviceid);
                ConfigureExchangeMonitors.deleteExchangeService(serviceid);
                // When no Services row matches, the deletion is still attempted but no audit entry
                // is written.
                if (service != null) {
                    Properties auditProps = new Properties();
                    auditProps.put("OPERATIONID", OpManagerServerUtil.auditOperations.get("webclient.audit.deletedt") + "");
                    auditProps.put("LEVEL", Integer.valueOf(3));
                    auditProps.put("TIME", System.currentTimeMillis() + "");
                    // getMoID gives -1 when the device is unknown or the lookup fails, so the
                    // audited MOID can be "-1".
                    auditProps.put("MOID", getMoID(service.getProperty("device")) + "");
                    auditProps.put("DESCRIPTION", service.getProperty("displayName") + "-" + NmsUtil.GetString("webclient.device.addexchangemonitor.exchangeDeleteSuccess"));
                    AuditUtil.getInstance().auditEntry(auditProps);
                }
            }
            // Reached only when every id was deleted; any failure skips the cache clearing.
            OpmanagerReportCache.getInstance().clearWidgetCache();
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "ExchangeUtil :: cannot delete the Exchange services " + serviceids, e);
            return false;
        }
        return true;
    }

    /**
     * Adds Exchange monitoring to a device from the request: "name" (the device), "version" (its
     * Exchange version; else the one known or found), "exchangeservices" (service definition ids)
     * and "exchangemonitors" (monitor names, each polled every "&lt;monitor&gt;_PollInterval"
     * minutes), "DomainControllerName" (the domain controller the directory monitors use) and, for
     * the store disk space monitors, "PublicStoreLocation" and "MailboxStoreLocation" (the drives
     * of the stores, comma separated). A store monitor asked for without its location is not added:
     * the drives of the device are put into the request ("PublicStoreDetails",
     * "MailboxStoreDetails") for the user to choose from. Returns null when done, "DC_NOT_EXISTS"
     * when the domain controller is not a managed device, or the error's message.
     */
    public String addExchange(Properties reqProps) {
        String deviceName = reqProps.getProperty("name");
        TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        OpManagerObject opmObj = null;
        try {
            // A managed object that is not an OpManagerObject leaves opmObj null, which is
            // reported below as an unknown device.
            ManagedObject mo = topoAPI.getByName(deviceName);
            if (mo instanceof OpManagerObject) {
                opmObj = (OpManagerObject) mo;
            }
            String dcName = reqProps.getProperty("DomainControllerName");
            // The domain controller is checked only when a non-blank name is given, and it is
            // looked up by its trimmed name.
            if (dcName != null && dcName.trim().length() > 0 && topoAPI.getByName(dcName.trim()) == null) {
                return "DC_NOT_EXISTS";
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "ExchangeUtil :: cannot read the device " + deviceName, e);
            return e.getMessage() != null ? e.getMessage() : e.toString();
        }
        if (opmObj == null) {
            return MessageFormat.format(NmsUtil.GetString("webclient.application.devicename"), new Object[]{deviceName});
        }

        // -1 marks "not chosen yet". Each value of zero or less falls through to the next source:
        // the request, then the stored version, then a detection. For example, "0" in the request
        // moves on to opmObj.getExchangeVersion().
        int version = -1;
        try {
            if (reqProps.getProperty("version") != null) {
                // A non-numeric value such as "abc" stops the whole addition with the message
                // below.
                version = Integer.parseInt(reqProps.getProperty("version").trim());
            }
        } catch (NumberFormatException e) {
            return "Invalid Exchange version " + reqProps.getProperty("version");
        }
        if (version <= 0) {
            version = opmObj.getExchangeVersion();
        }
        if (version <= 0) {
            version = ExchangeMonitoringUtil.getExchangeVersion(deviceName);
        }
        if (version <= 0) {
            return MessageFormat.format(NmsUtil.GetString("webclient.application.device.exchange.false"), new Object[]{deviceName});
        }
        // The stored version is written only when it differs. For example, a stored 0 with a
        // detected 15 updates the device to 15.
        if (version != opmObj.getExchangeVersion()) {
            XchgUtil.getInstance().updateExchangeVersion(deviceName, version);
        }

        String services = reqProps.getProperty("exchangeservices");
        if (services != null && services.trim().length() > 0) {
            List ids = new ArrayList();
            StringTokenizer tokens = new StringTokenizer(services, ",");
            while (tokens.hasMoreTokens()) {
                String id = tokens.nextToken().trim();
                // Empty tokens, such as those from "3, ,5", are dropped.
                if (id.length() > 0) {
                    ids.add(id);
                }
            }
            try {
                XchgUtil.getInstance().addServices(ids, deviceName, opmObj.getMoID());
            } catch (Exception e) {
                OpManagerLogger.printErr(1, "ExchangeUtil :: cannot add the Exchange services to " + deviceName, e);
                return e.getMessage() != null ? e.getMessage() : e.toString();
            }
        }

        // Monitors are added only after the services succeeded, because a service failure has
        // already returned.
        String monitors = reqProps.getProperty("exchangemonitors");
        if (monitors != null && monitors.trim().length() > 0) {
            // The result of addMonitors becomes the result of the whole call: null or an error
            // message.
            return addMonitors(opmObj, monitors.split(","), reqProps);
        }
        return null;
    }

    /**
     * Adds the named monitors to the device and returns null or the first error. Names are trimmed
     * and blanks dropped before their graph details are read in one call.
     */
    private String addMonitors(OpManagerObject opmObj, String[] monitorNames, Properties reqProps) {
        String deviceName = opmObj.getName();
        List graphs;
        try {
            List<String> names = new ArrayList<String>();
            for (String name : monitorNames) {
                if (name.trim().length() > 0) {
                    names.add(name.trim());
                }
            }
            graphs = GraphInfoDBUtil.getInstance().getGraphDetails(names.toArray(new String[names.size()]));
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "ExchangeUtil :: cannot read the Exchange monitors for " + deviceName, e);
            return e.getMessage() != null ? e.getMessage() : e.toString();
        }
        List<Properties> plainGraphs = new ArrayList<Properties>();
        for (Object each : graphs) {
            Properties graph = (Properties) each;
            String name = graph.getProperty(GraphConstants.GRAPHNAME);
            // The interval key uses the graph name read from the database, not the request token.
            // Its value is in minutes and is stored as seconds, so "5" becomes 300.
            String interval = reqProps.getProperty(name + "_PollInterval");
            if (interval != null && interval.trim().length() > 0) {
                try {
                    graph.setProperty(GraphConstants.TIMEINTERVAL, String.valueOf(Long.parseLong(interval.trim()) * 60));
                } catch (NumberFormatException e) {
                    // Stops at the first bad interval. Store monitors handled earlier stay added,
                    // while the plain monitors collected so far are never added.
                    return "Invalid poll interval " + interval + " for " + name;
                }
            } else if (graph.get(GraphConstants.TIMEINTERVAL) != null) {
                // Rewritten as a String because Properties.getProperty returns null for a value
                // that is not a String.
                graph.setProperty(GraphConstants.TIMEINTERVAL, graph.get(GraphConstants.TIMEINTERVAL).toString());
            }
            if (XchgUtil.PUBLIC_STORE_MONITOR.equals(name) || XchgUtil.MAILBOX_STORE_MONITOR.equals(name)) {
                String error = addStoreMonitor(opmObj, graph, reqProps);
                if (error != null) {
                    // The first store monitor error stops the loop, so no plain monitor is added.
                    return error;
                }
            } else {
                plainGraphs.add(graph);
            }
        }
        // All plain monitors are added in one call, after every store monitor has been handled.
        if (!plainGraphs.isEmpty()) {
            try {
                OIDDataUtil.getInstance().addExchangeGraphsForDevice(opmObj, plainGraphs);
            } catch (Exception e) {
                OpManagerLogger.printErr(1, "ExchangeUtil :: cannot add the Exchange monitors to " + deviceName, e);
                return e.getMessage() != null ? e.getMessage() : e.toString();
            }
        }
        return null;
    }

    /**
     * Adds a store disk space monitor with a WMI data of the device's own, on the drives of the
     * store; without them, puts the device's drives into the request for the user to choose.
     */
    private String addStoreMonitor(OpManagerObject opmObj, Properties graph, Properties reqProps) {
        String deviceName = opmObj.getName();
        boolean isPublic = XchgUtil.PUBLIC_STORE_MONITOR.equals(graph.getProperty(GraphConstants.GRAPHNAME));
        // The type-specific location wins; the shared "xchgStoreLocation" is only a fallback.
        String location = reqProps.getProperty(isPublic ? "PublicStoreLocation" : "MailboxStoreLocation");
        if (location == null || location.trim().length() == 0) {
            location = reqProps.getProperty("xchgStoreLocation");
        }
        // Without a location the monitor is skipped and null is returned, so addExchange reports
        // success. The caller must look for the details put into the request.
        if (location == null || location.trim().length() == 0) {
            try {
                Map details = new HashMap();
                details.put("monitorName", graph.getProperty(GraphConstants.GRAPHNAME));
                details.put("storeType", isPublic ? "PublicStoreLocation" : "MailboxStoreLocation");
                details.put("locations", getDrives(deviceName));
                // The value is a Map, so it can be read with get but not with getProperty.
                reqProps.put(isPublic ? "PublicStoreDetails" : "MailboxStoreDetails", details);
                return null;
            } catch (Exception e) {
                OpManagerLogger.printErr(1, "ExchangeUtil :: cannot read the drives of " + deviceName, e);
                return e.getMessage() != null ? e.getMessage() : e.toString();
            }
        }
        String templateOid = graph.getProperty(GraphConstants.OID);
        // The device gets its own collect data name, derived from the template OID and its moID.
        String deviceOid = XchgUtil.getStoreCollectDataName(templateOid, opmObj.getMoID());
        try {
            DataObject deviceData = DataAccess.get("WMIPolledData", new Criteria(new Column("WMIPolledData", "COLLECTDATANAME"), deviceOid, QueryConstants.EQUAL));
            // The per-device WMI data is created from the template only the first time. Later
            // calls reuse the existing row.
            if (deviceData.isEmpty()) {
                DataObject template = DataAccess.get("WMIPolledData", new Criteria(new Column("WMIPolledData", "COLLECTDATANAME"), templateOid, QueryConstants.EQUAL));
                if (template.isEmpty()) {
                    return "No WMI data " + templateOid + " for " + graph.getProperty(GraphConstants.GRAPHNAME);
                }
                Row templateRow = template.getFirstRow("WMIPolledData");
                Properties polledDataProps = new Properties();
                polledDataProps.put("COLLECTDATANAME", deviceOid);
                polledDataProps.put("CLASSID", templateRow.get("CLASSID"));
                polledDataProps.put("EXPRESSION", templateRow.get("EXPRESSION"));
                // Created with empty criteria. The criteria is set from the location below on
                // every call, so repeating an addition replaces the drives.
                polledDataProps.put("CRITERIA", "");
                // INSTANCE is copied only when the template has one.
                if (templateRow.get("INSTANCE") != null) {
                    polledDataProps.put("INSTANCE", templateRow.get("INSTANCE"));
                }
                ConfigureWMIPolledData.addWMIPolledData(polledDataProps);
            }
            ConfigureWMIPolledData.updateCriteriaForCollectDataName(deviceOid, location);
            // The monitor is pointed at the device's own data before it is associated with the
            // device.
            graph.setProperty(GraphConstants.OID, deviceOid);
            DataCollectionForDevice.getInstance().addAssociationForDevice(deviceName, graph);
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "ExchangeUtil :: cannot add the store monitor to " + deviceName, e);
            return e.getMessage() != null ? e.getMessage() : e.toString();
        }
        return null;
    }

    /** The local drives of the device (Win32_LogicalDisk of drive type 3), through WMI. */
    private List getDrives(String deviceName) throws Exception {
        HRDetails hrd = HostResourceAPI.getInstance().getHRDetails(deviceName);
        // The WMI query goes to the address getPollUsing returns for the device.
        String hostIP = APIUtil.getInstance().getPollUsing(deviceName, true);
        ArrayList variableColumns = new ArrayList();
        variableColumns.add("NAME");
        // Only NAME is requested from Win32_LogicalDisk, filtered to DriveType=3.
        Properties dataFetchProps = WMIDataFetcherUtil.getDataFetcherProps(hostIP, hrd, null, "Win32_LogicalDisk", variableColumns, "DriveType=3");
        WMIDataFetcherInterface wmiDFInterface = WMIDataFetcherUtil.getWMIDataFetcherInterface();
        DefaultTableModel disks = wmiDFInterface.getWMIDataAsTableModel(dataFetchProps);
        List drives = new ArrayList();
        for (Object row : disks.getDataVector()) {
            // Column 0 is NAME because it is the only column requested. Each value is trimmed,
            // giving entries such as "C:".
            drives.add(String.valueOf(((Vector) row).elementAt(0)).trim());
        }
        return drives;
    }

    /** The device and display name of a monitored service ("device", "displayName"), or null. */
    private Properties getServiceDetails(Long serviceid) throws Exception {
        List tables = new ArrayList();
        tables.add("Services");
        tables.add("ServicesDefinition");
        // Both tables are read under one criteria on SERVICEID, so the definition row comes with
        // the service row.
        DataObject serviceDO = DataAccess.get(tables, new Criteria(new Column("Services", "SERVICEID"), serviceid, QueryConstants.EQUAL));
        // Null tells deleteExchangeServices to skip the audit entry for this id.
        if (serviceDO.isEmpty() || !serviceDO.containsTable("Services")) {
            return null;
        }
        Row serviceRow = serviceDO.getFirstRow("Services");
        Properties details = new Properties();
        // String.valueOf turns a missing device name into "null".
        details.setProperty("device", String.valueOf(serviceRow.get("PARENTDEVICENAME")));
        Row definition = serviceDO.containsTable("ServicesDefinition") ? serviceDO.getFirstRow("ServicesDefinition") : null;
        // An empty display name is used when the definition row or its DISPLAYNAME is missing.
        details.setProperty("displayName", definition != null && definition.get("DISPLAYNAME") != null ? definition.get("DISPLAYNAME").toString() : "");
        return details;
    }

    private long getMoID(String deviceName) {
        // Returns -1 both when the device is unknown and when the lookup throws, so callers cannot
        // tell the two apart.
        try {
            ManagedObject mo = ((TopoAPI) NmsUtil.getAPI("TopoAPI")).getByName(deviceName);
            return mo == null ? -1 : mo.getMoID();
        } catch (Exception e) {
            return -1;
        }
    }
}
