package com.adventnet.me.opmanager.exchange;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.util.DataCollectionForDevice;
import com.adventnet.me.opmanager.server.util.GraphConstants;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * The Exchange and Active Directory services and WMI data of the devices: the service definitions
 * of each application (XCHGSERVICES, ADServicesDefinition over ServicesDefinition), the services
 * monitored on a device (Services) and the WMI data polled for the applications' monitors (the
 * WMIPolledData of the OIDs of the XCHGMONITORS and ADGRAPHS graphs). Changes are sent on to the
 * other servers as the MSSQL services' are (336).
 */
public class ConfigureExchangeMonitors {

    /**
     * These tables hold the application's definition IDs; names and details come from
     * ServicesDefinition through the join.
     */
    private static final String EXCHANGE_SERVICES_TABLE = "XCHGSERVICES";
    private static final String AD_SERVICES_TABLE = "ADServicesDefinition";

    private ConfigureExchangeMonitors() {
    }

    /** All the Exchange service definitions, of every version, by display name. */
    public static DataObject getAllExchangeServiceDefinitions() throws Exception {
        return getServiceDefinitions(EXCHANGE_SERVICES_TABLE);
    }

    /** All the Active Directory service definitions, by display name. */
    public static DataObject getAllADServiceDefinitions() throws Exception {
        return getServiceDefinitions(AD_SERVICES_TABLE);
    }

    private static DataObject getServiceDefinitions(String applicationTable) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table(applicationTable));
        sq.addSelectColumn(new Column(applicationTable, "*"));
        sq.addSelectColumn(new Column("ServicesDefinition", "*"));
        // Inner join: a definition with no ServicesDefinition row is left out.
        sq.addJoin(new Join(applicationTable, "ServicesDefinition", new String[]{"SERVICEDEFINITIONID"}, new String[]{"SERVICEDEFINITIONID"}, Join.INNER_JOIN));
        sq.addSortColumn(new SortColumn("ServicesDefinition", "DISPLAYNAME", true));
        return DataAccess.get(sq);
    }

    /**
     * The Exchange services monitored on the device with their definitions, by display name; null
     * when the device has none (or they cannot be read).
     */
    public static DataObject getExchangeServicesForDevice(String deviceName) {
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("ServicesDefinition"));
            sq.addSelectColumn(new Column("ServicesDefinition", "*"));
            sq.addSelectColumn(new Column(EXCHANGE_SERVICES_TABLE, "*"));
            sq.addSelectColumn(new Column("Services", "*"));
            // Both joins are inner, so only services with an Exchange definition are returned;
            // Active Directory services are not.
            sq.addJoin(new Join("ServicesDefinition", EXCHANGE_SERVICES_TABLE, new String[]{"SERVICEDEFINITIONID"}, new String[]{"SERVICEDEFINITIONID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("ServicesDefinition", "Services", new String[]{"SERVICEDEFINITIONID"}, new String[]{"SERVICEDEFINITIONID"}, Join.INNER_JOIN));
            sq.addSortColumn(new SortColumn("ServicesDefinition", "DISPLAYNAME", true));
            sq.setCriteria(new Criteria(new Column("Services", "PARENTDEVICENAME"), deviceName, QueryConstants.EQUAL));
            DataObject exchangeServicesDO = DataAccess.get(sq);
            // Callers get null, not an empty DataObject, when nothing matches, and must check for
            // null.
            if (exchangeServicesDO.isEmpty()) {
                return null;
            }
            return exchangeServicesDO;
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "ConfigureExchangeMonitors :: cannot read the Exchange services of " + deviceName, e);
        }
        return null;
    }

    /** Stops monitoring a service of a device (its Services row, by SERVICEID). */
    public static void deleteExchangeService(Long serviceID) throws Exception {
        Criteria serviceCri = new Criteria(new Column("Services", "SERVICEID"), serviceID, QueryConstants.EQUAL);
        // The delete is sent on only after it succeeds here; a failed delete throws before any
        // notification.
        DataAccess.delete(serviceCri);
        MonitorNotifier.sendDeleteCriteria(serviceCri, 336);
    }

    /** Stops monitoring the Exchange and Active Directory services of the device. */
    public static void deleteExchangeServicesForDevice(String deviceName) throws Exception {
        // getServiceDefinitionIds returns a new list on each call, so adding to it changes no
        // shared state.
        List definitionIds = getServiceDefinitionIds(EXCHANGE_SERVICES_TABLE);
        definitionIds.addAll(getServiceDefinitionIds(AD_SERVICES_TABLE));
        deleteServicesOfDevice(deviceName, definitionIds);
    }

    /**
     * Removes Active Directory monitoring from a device that is no longer a domain controller:
     * its Active Directory services and the monitors of the ADGRAPHS graphs.
     */
    public static void removeADfromDevice(String deviceName) {
        try {
            // A failure here is logged and the monitors are still removed.
            deleteServicesOfDevice(deviceName, getServiceDefinitionIds(AD_SERVICES_TABLE));
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "ConfigureExchangeMonitors :: cannot remove the AD services of " + deviceName, e);
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        List<Properties> adMonitors = new ArrayList<Properties>();
        try {
            String query = "SELECT PolledData.ID, PolledData.NAME, PolledData.OID FROM GRAPHTOPOLLMAP"
                    + " INNER JOIN PolledData ON GRAPHTOPOLLMAP.POLLID=PolledData.ID"
                    + " INNER JOIN ADGRAPHS ON ADGRAPHS.GRAPHID=GRAPHTOPOLLMAP.GRAPHID WHERE PolledData.AGENT=?";
            // Monitors are read into a list and the statement closed before any is removed, so
            // removal runs with no open result set.
            ps = ConnectionPool.getInstance().getPreparedStatement(query);
            ps.setString(1, deviceName);
            rs = ps.executeQuery();
            while (rs.next()) {
                Properties monitor = new Properties();
                // The id is a Long put directly: read it with get, since getProperty returns null
                // for a value that is not a String.
                monitor.put("id", Long.valueOf(rs.getLong(1)));
                monitor.setProperty("name", rs.getString(2));
                monitor.setProperty("oid", rs.getString(3));
                adMonitors.add(monitor);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "ConfigureExchangeMonitors :: cannot read the AD monitors of " + deviceName, e);
        } finally {
            close(rs, ps);
        }
        // A read that fails partway still removes the monitors read before the failure.
        for (Properties monitor : adMonitors) {
            DataCollectionForDevice.getInstance().removeGraphForDevice(deviceName, monitor);
        }
        OpManagerLogger.printLog(1, "ConfigureExchangeMonitors :: AD monitoring removed from " + deviceName + ", monitors " + adMonitors.size());
    }

    /** The WMI data polled for the Exchange monitors (the WMIPolledData of their OIDs). */
    public static DataObject getAllExchangeWMIPolledData() throws Exception {
        return getWMIPolledData("XCHGMONITORS");
    }

    /** The WMI data polled for the Active Directory monitors (the WMIPolledData of their OIDs). */
    public static DataObject getAllADWMIPolledData() throws Exception {
        return getWMIPolledData("ADGRAPHS");
    }

    private static DataObject getWMIPolledData(String graphsTable) throws Exception {
        List<String> oids = new ArrayList<String>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // graphsTable goes into the SQL text; it must be a table with a GRAPHID column.
            String query = "SELECT DISTINCT POLLDATATEMPLATE." + GraphConstants.getColumnAlias(GraphConstants.OID) + " FROM " + graphsTable
                    + " INNER JOIN POLLDATATEMPLATE ON POLLDATATEMPLATE.GRAPHID=" + graphsTable + ".GRAPHID";
            ps = ConnectionPool.getInstance().getPreparedStatement(query);
            rs = ps.executeQuery();
            while (rs.next()) {
                // DISTINCT drops duplicate OIDs; null OIDs are skipped.
                if (rs.getString(1) != null) {
                    oids.add(rs.getString(1));
                }
            }
        } finally {
            // The statement is closed even when the query fails; the exception still reaches the
            // caller.
            close(rs, ps);
        }
        return DataAccess.get("WMIPolledData", new Criteria(new Column("WMIPolledData", "COLLECTDATANAME"), oids.toArray(new String[oids.size()]), QueryConstants.IN));
    }

    private static List getServiceDefinitionIds(String applicationTable) throws Exception {
        List ids = new ArrayList();
        // A null criteria reads every row of the table.
        DataObject definitions = DataAccess.get(applicationTable, (Criteria) null);
        Iterator rows = definitions.getRows(applicationTable);
        while (rows.hasNext()) {
            ids.add(((Row) rows.next()).get("SERVICEDEFINITIONID"));
        }
        return ids;
    }

    private static void deleteServicesOfDevice(String deviceName, List definitionIds) throws Exception {
        // Returns before building the IN criteria, so nothing is deleted or sent on when the
        // application has no definitions.
        if (definitionIds.isEmpty()) {
            return;
        }
        // Only this device's services of the given applications are deleted; its other services
        // stay.
        Criteria servicesCri = new Criteria(new Column("Services", "PARENTDEVICENAME"), deviceName, QueryConstants.EQUAL)
                .and(new Criteria(new Column("Services", "SERVICEDEFINITIONID"), definitionIds.toArray(), QueryConstants.IN));
        DataAccess.delete(servicesCri);
        MonitorNotifier.sendDeleteCriteria(servicesCri, 336);
    }

    /**
     * The result set is closed before its statement; close errors are only logged.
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
            OpManagerLogger.printLog(3, "ConfigureExchangeMonitors :: " + e);
        }
    }
}
