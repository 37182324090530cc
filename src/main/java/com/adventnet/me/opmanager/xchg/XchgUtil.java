package com.adventnet.me.opmanager.xchg;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.exchange.ExchangeMonitoringUtil;
import com.adventnet.me.opmanager.exchange.ExchangeUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.availability.AvailabilityHandler;
import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.util.GraphInfoDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wmi.ConfigureWMIPolledData;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherInterface;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherUtil;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/**
 * The Exchange server versions, modules, default services and monitors, and the store locations
 * of the devices.
 * <p>
 * The Exchange version of a device is found from the Exchange services running on it (through
 * WMI): the Mailbox Replication service comes with Exchange 2010, the Transport service with
 * 2007, the Information Store alone with 2003. The disk space monitors of the public folder and
 * mailbox stores (ISPUsedDiskSpace, ISMUsedDiskSpace) poll a WMI data of their own for each
 * device, whose criteria names the drives of the store; the store locations of a device are read
 * from there.
 */
public class XchgUtil {

    public static final String PUBLIC_STORE_MONITOR = "ISPUsedDiskSpace";
    public static final String MAILBOX_STORE_MONITOR = "ISMUsedDiskSpace";

    /**
     * Looked up in this order, and the first service found decides, so the newest version comes
     * first. A device running both the Mailbox Replication and the Information Store services
     * counts as 2010. The versions are kept as strings and parsed back when found.
     */
    private static final String[][] VERSION_SERVICES = {
        {"MSExchangeMailboxReplication", String.valueOf(ExchangeMonitoringUtil.EXCHANGE_2010_SUPPORT)},
        {"MSExchangeTransport", String.valueOf(ExchangeMonitoringUtil.EXCHANGE_2007_SUPPORT)},
        {"MSExchangeIS", String.valueOf(ExchangeMonitoringUtil.EXCHANGE_2003_SUPPORT)},
    };

    private static XchgUtil xchgUtil = null;

    private XchgUtil() {
    }

    /**
     * Synchronized so that two threads calling this first at the same time still share one
     * instance.
     */
    public static synchronized XchgUtil getInstance() {
        if (xchgUtil == null) {
            xchgUtil = new XchgUtil();
        }
        return xchgUtil;
    }

    /**
     * The Exchange version of the device (ExchangeMonitoringUtil's EXCHANGE_*_SUPPORT), from the
     * Exchange services it runs, asked through WMI with the device's host resource credentials;
     * NONE when it runs none. A WMI failure (the device does not answer) is thrown on.
     */
    public static int getXchgVersion(String nameOfTheMO, HRDetails hrd) throws Exception {
        String hostIP = APIUtil.getInstance().getPollUsing(nameOfTheMO, true);
        ArrayList variableColumns = new ArrayList();
        variableColumns.add("NAME");
        StringBuilder criteria = new StringBuilder();
        for (int i = 0; i < VERSION_SERVICES.length; i++) {
            // Builds one WMI filter for all three services, e.g.
            // NAME='MSExchangeMailboxReplication' OR NAME='MSExchangeTransport' OR
            // NAME='MSExchangeIS'. The names are constants, so none needs quoting.
            criteria.append(i == 0 ? "" : " OR ").append("NAME='").append(VERSION_SERVICES[i][0]).append("'");
        }
        Properties dataFetchProps = WMIDataFetcherUtil.getDataFetcherProps(hostIP, hrd, null, "Win32_Service", variableColumns, criteria.toString());
        WMIDataFetcherInterface wmiDFInterface = WMIDataFetcherUtil.getWMIDataFetcherInterface();
        DefaultTableModel services = wmiDFInterface.getWMIDataAsTableModel(dataFetchProps);
        Set<String> running = new HashSet<String>();
        Vector rows = services.getDataVector();
        for (Object row : rows) {
            // NAME is the only column asked for, hence element 0. Names are trimmed and lower
            // cased so that a difference of case or blanks still matches below.
            running.add(String.valueOf(((Vector) row).elementAt(0)).trim().toLowerCase());
        }
        // Walks the table rather than the WMI rows, so the answer does not depend on the order in
        // which WMI returns them.
        for (String[] versionService : VERSION_SERVICES) {
            if (running.contains(versionService[0].toLowerCase())) {
                int version = Integer.parseInt(versionService[1]);
                OpManagerLogger.printLog(4, "XchgUtil :: Exchange version of " + nameOfTheMO + " is " + version + " (" + versionService[0] + ")");
                return version;
            }
        }
        // Also returned when WMI finds none of the services and returns no rows.
        return ExchangeMonitoringUtil.NONE;
    }

    /** The Exchange versions monitored (1 for 2003, 2 for 2007, 3 for 2010). */
    public List getXchgVersions() {
        List versions = new ArrayList();
        // Integer.valueOf throws NumberFormatException for a version string that is not a whole
        // number.
        for (String version : ExchangeMonitoringUtil.EXCHANGE_VERSIONS) {
            versions.add(Integer.valueOf(version));
        }
        return versions;
    }

    /** The modules of the version: "modulesInfo", "modulesDispInfo" and "exchangeVersionStr". */
    public Map getXchgModulesDetails(int exchangeVersion) {
        return ExchangeMonitoringUtil.getExchangeModulesDetails(exchangeVersion);
    }

    /** The modules of every version by name, with their display names. */
    public Map getAllXchgModulesAndDispNamesAsProps() {
        return ExchangeMonitoringUtil.getAllExchangeModulesAndDispNamesAsProps();
    }

    /** The modules of the version, each "monitorName" and "displayName", in order. */
    public List getExchangeModules(int exchangeVersion) {
        List modules = new ArrayList();
        // The modules come in the iteration order of this map.
        Map dispNames = ExchangeMonitoringUtil.getAllExchangeModulesAndDispNamesAsProps(exchangeVersion);
        for (Iterator it = dispNames.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            Properties module = new Properties();
            module.put("monitorName", entry.getKey());
            // The stored value is a message key, which GetString turns into the text shown.
            module.put("displayName", NmsUtil.GetString(String.valueOf(entry.getValue())));
            modules.add(module);
        }
        return modules;
    }

    /** The service definitions added by default to the devices of the version (XCHGSERVICES.AUTOADD). */
    public List getDefaultServiceDefinitionIdsForVersion(int exchangeVersion) throws Exception {
        List ids = new ArrayList();
        // Both must hold: the version matches and AUTOADD is true.
        Criteria criteria = new Criteria(new Column("XCHGSERVICES", "VERSION"), Integer.valueOf(exchangeVersion), QueryConstants.EQUAL)
                .and(new Criteria(new Column("XCHGSERVICES", "AUTOADD"), Boolean.TRUE, QueryConstants.EQUAL));
        DataObject servicesDO = DataAccess.get("XCHGSERVICES", criteria);
        Iterator rows = servicesDO.getRows("XCHGSERVICES");
        while (rows.hasNext()) {
            ids.add(((Row) rows.next()).get("SERVICEDEFINITIONID"));
        }
        return ids;
    }

    /**
     * Monitors the services of the definitions given on the device, those not yet monitored
     * there: each a Services row with a managed object id of its own, starting not monitored.
     */
    public void addServices(List serviceDefinitionIds, String deviceName, long deviceMoid) throws Exception {
        // Ids are compared by their string form, since the ids given and the stored
        // SERVICEDEFINITIONID need not be of the same type.
        Set existing = new HashSet();
        DataObject deviceServices = DataAccess.get("Services", new Criteria(new Column("Services", "PARENTDEVICENAME"), deviceName, QueryConstants.EQUAL));
        Iterator rows = deviceServices.getRows("Services");
        while (rows.hasNext()) {
            existing.add(String.valueOf(((Row) rows.next()).get("SERVICEDEFINITIONID")));
        }
        for (Object id : serviceDefinitionIds) {
            // Null ids are skipped. An id given twice is added once, because each added id joins
            // the existing set after its add.
            if (id == null || existing.contains(String.valueOf(id))) {
                continue;
            }
            // A non-numeric id throws NumberFormatException here and ends the method; services
            // added for earlier ids stay.
            Integer definitionId = Integer.valueOf(String.valueOf(id).trim());
            DataObject serviceDO = new WritableDataObject();
            Row moidRow = new Row("MANAGEDOBJECTID");
            serviceDO.addRow(moidRow);
            // This MOID ties the availability and Services rows to the new managed object row
            // within the same add. The id kept afterwards is the one read back from the added data
            // object.
            Object moid = moidRow.get("MOID");
            Row availRow = new Row("AvailabilityElementID");
            availRow.set("ELEMENTID", moid);
            serviceDO.addRow(availRow);
            Row serviceRow = new Row("Services");
            serviceRow.set("SERVICEDEFINITIONID", definitionId);
            serviceRow.set("PARENTDEVICENAME", deviceName);
            serviceRow.set("MOID", moid);
            serviceDO.addRow(serviceRow);
            moid = DataAccess.add(serviceDO).getRow("MANAGEDOBJECTID").get("MOID");
            // A new service begins in the not monitored state, stamped with the current time. The
            // cast needs MOID to come back as a Long.
            AvailabilityHandler.getInstance().storeNotMonitoredState((Long) moid, new Timestamp(System.currentTimeMillis()));
            // The same code 336 goes with the delete in deleteStoreDetails.
            MonitorNotifier.sendData(serviceDO, 336);
            existing.add(String.valueOf(id));

            Properties auditProps = new Properties();
            // One audit entry per service added, filed against the device's MOID rather than the
            // new service's.
            auditProps.put("OPERATIONID", OpManagerServerUtil.auditOperations.get("webclient.audit.adddt") + "");
            auditProps.put("MOID", deviceMoid + "");
            auditProps.put("LEVEL", Integer.valueOf(3));
            auditProps.put("DESCRIPTION", ExchangeUtil.getServiceNameFromServiceDefinitionID(definitionId) + " - "
                    + NmsUtil.GetString("webclient.device.addexchangemonitor.exchangeAddSuccess"));
            auditProps.put("TIME", System.currentTimeMillis() + "");
            AuditUtil.getInstance().auditEntry(auditProps);
        }
    }

    /** The graph properties of the Exchange monitors of the version (XCHGMONITORS). */
    public List getPropertiesForGraph(int exchangeVersion) throws Exception {
        List<String> graphNames = new ArrayList<String>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // DISTINCT, so a graph shared by several monitors of the version is fetched once.
            ps = ConnectionPool.getInstance().getPreparedStatement("SELECT DISTINCT GRAPHDETAILS.GRAPHNAME FROM XCHGMONITORS"
                    + " INNER JOIN GRAPHDETAILS ON GRAPHDETAILS.GRAPHID=XCHGMONITORS.GRAPHID WHERE XCHGMONITORS.VERSION=?");
            ps.setInt(1, exchangeVersion);
            rs = ps.executeQuery();
            while (rs.next()) {
                graphNames.add(rs.getString(1));
            }
        } finally {
            // The statement is closed even when the query throws; the exception still reaches the
            // caller.
            close(rs, ps);
        }
        // No monitors for the version gives an empty list, without asking GraphInfoDBUtil.
        if (graphNames.isEmpty()) {
            return new ArrayList();
        }
        return GraphInfoDBUtil.getInstance().getGraphDetails(graphNames.toArray(new String[graphNames.size()]));
    }

    /**
     * The store locations of the device: "PublicStoreLocations" and "MailboxStoreLocations", each
     * the drives of the store, comma separated (absent when the store is not monitored).
     */
    public Map<String, String> getStoreLocation(long moID) {
        Map<String, String> storeLocations = new HashMap<String, String>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Polled data is joined to its device through the AGENT column, which holds the
            // device's name.
            ps = ConnectionPool.getInstance().getPreparedStatement("SELECT PolledData.NAME, PolledData.OID FROM PolledData"
                    + " INNER JOIN ManagedObject ON PolledData.AGENT=ManagedObject.NAME WHERE ManagedObject.MOID=? AND PolledData.NAME IN (?,?)");
            ps.setLong(1, moID);
            ps.setString(2, PUBLIC_STORE_MONITOR);
            ps.setString(3, MAILBOX_STORE_MONITOR);
            rs = ps.executeQuery();
            while (rs.next()) {
                // The query admits only the two monitor names, so anything other than the public
                // store is the mailbox store. A second row with the same name overwrites the
                // first.
                String key = PUBLIC_STORE_MONITOR.equals(rs.getString(1)) ? "PublicStoreLocations" : "MailboxStoreLocations";
                try {
                    // The polled data's OID is the name of its WMI data, whose criteria holds the
                    // store's drives. A failure for one store is logged, and the other store is
                    // still read.
                    storeLocations.put(key, ConfigureWMIPolledData.getCriteriaForCollectDataName(rs.getString(2)));
                } catch (Exception e) {
                    OpManagerLogger.printLog(2, "XchgUtil :: no WMI data for the store of " + moID + " " + rs.getString(2));
                }
            }
        } catch (Exception e) {
            // Never throws: on failure the caller gets whatever was read so far, possibly an empty
            // map.
            OpManagerLogger.printErr(1, "XchgUtil :: cannot read the store locations of " + moID, e);
        } finally {
            close(rs, ps);
        }
        return storeLocations;
    }

    /** Removes the device's own WMI data of the public folder store monitor (when the monitor goes). */
    public void deletePublicStoreDetails(long moID, String oid) {
        deleteStoreDetails(moID, oid);
    }

    /** Removes the device's own WMI data of the mailbox store monitor (when the monitor goes). */
    public void deleteMailboxStoreDetails(long moID, String oid) {
        deleteStoreDetails(moID, oid);
    }

    /** The WMI data of a store monitor of the device, the name the device's own: the template's OID and the device's id. */
    public static String getStoreCollectDataName(String templateOid, long moID) {
        // For example, template OID abc and moID 42 give abc_42. deleteStoreDetails removes only
        // names ending this way.
        return templateOid + "_" + moID;
    }

    private void deleteStoreDetails(long moID, String oid) {
        // Only the device's own WMI data goes; the templates' are shared.
        if (oid == null || !oid.endsWith("_" + moID)) {
            return;
        }
        try {
            Criteria criteria = new Criteria(new Column("WMIPolledData", "COLLECTDATANAME"), oid, QueryConstants.EQUAL);
            DataAccess.delete(criteria);
            // Sent only after the delete succeeds; any failure is logged, not thrown.
            MonitorNotifier.sendDeleteCriteria(criteria, 336);
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "XchgUtil :: cannot delete the store WMI data " + oid, e);
        }
    }

    /**
     * Sets the Exchange version of a device sent from another server: "MOID" (the device) and
     * "EXCHANGE" (the version).
     */
    public void updateExchangeVersionInOpMangerObjectUsingMOID(Properties reqProps) {
        String moID = reqProps.getProperty("MOID");
        String version = reqProps.getProperty("EXCHANGE");
        // A request missing either value is logged and dropped.
        if (moID == null || version == null) {
            OpManagerLogger.printLog(2, "XchgUtil :: Exchange version update without MOID or EXCHANGE " + reqProps);
            return;
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        String deviceName = null;
        try {
            ps = ConnectionPool.getInstance().getPreparedStatement("SELECT NAME FROM ManagedObject WHERE MOID=?");
            // A MOID that is not a number fails here, is logged by the catch below, and ends as
            // "no device".
            ps.setLong(1, Long.parseLong(moID.trim()));
            rs = ps.executeQuery();
            if (rs.next()) {
                deviceName = rs.getString(1);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "XchgUtil :: cannot find the device " + moID, e);
        } finally {
            close(rs, ps);
        }
        if (deviceName == null) {
            OpManagerLogger.printLog(2, "XchgUtil :: no device of id " + moID + " for the Exchange version update");
            return;
        }
        // Unlike a bad MOID, an EXCHANGE value that is not a number throws NumberFormatException
        // to the caller.
        updateExchangeVersion(deviceName, Integer.parseInt(version.trim()));
    }

    /** Sets the Exchange version of the device in the topology (OpManagerObject). */
    public boolean updateExchangeVersion(String deviceName, int version) {
        TopoAPI topoAPI = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        try {
            OpManagerObject opmObj = (OpManagerObject) topoAPI.checkOut(deviceName);
            // Returns false when the device is not in the topology; any error is logged and also
            // gives false.
            if (opmObj == null) {
                return false;
            }
            opmObj.setExchangeVersion(version);
            return topoAPI.updateObject(opmObj, false, true);
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "XchgUtil :: cannot set the Exchange version of " + deviceName, e);
            return false;
        }
    }

    /**
     * The result set is closed before its statement. Failures are only logged, so a close inside a
     * finally never hides the exception that got there first.
     */
    private static void close(ResultSet rs, PreparedStatement ps) {
        try {
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
        } catch (Exception e) {
            OpManagerLogger.printLog(3, "XchgUtil :: " + e);
        }
    }
}
