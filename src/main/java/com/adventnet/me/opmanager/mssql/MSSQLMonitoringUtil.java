/*
 * Manages SQL Server monitoring on managed devices: service definitions and the per-device service
 * rows that use them, named instances with their selected databases, per-instance WMI performance
 * monitors, and alarm and status summaries built from these. A typical add runs through
 * searchAndAddMSSQLMonitors. It discovers instances over WMI or the agent, lists each instance's
 * databases, and stores them through addDatabasesAndMSSQL. It then builds a parameter map with
 * getMSSQLServMonMap and passes it to addMSSQLServicesAndMonitors, which calls addGraph. For a
 * named instance, addGraph first clones the WMI collect-data entries through
 * checkAndAddNamedInstanceWMIEntries. Most writes are followed by a MonitorNotifier call with code
 * 336. Static caches for graph info, graph names and collect-data names are filled lazily and
 * shared by all callers.
 */
package com.adventnet.me.opmanager.mssql;

import com.adventnet.db.adapter.mysql.MysqlSQLGenerator;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.exchange.ExchangeMonitoringUtil;
import com.adventnet.me.opmanager.exchange.ExchangeUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.availability.AvailabilityHandler;
import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.server.hostresource.WMIClassCacheHandler;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.CustomGraphInfoParser;
import com.adventnet.me.opmanager.server.util.DataCollectionForDevice;
import com.adventnet.me.opmanager.server.util.GraphInfoDBUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.ThresholdSupport;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wmi.WMIDataException;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherInterface;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherUtil;
import com.adventnet.nms.alertdb.Alert;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;

import java.net.InetAddress;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.table.DefaultTableModel;

public class MSSQLMonitoringUtil {

    /**
     * Name of the stored select query that getSelectedDatabasesForDevice loads from
     * SelectQueryProps and fills with device and instance values.
     */
    private static String selectQueryName = "getDatabaseNamesSQ";
    /**
     * Instance name used for the unnamed server. Discovery and searchAndAddMSSQLMonitors use this
     * field, but most other methods compare against the literal "DEFAULT", so the two must stay
     * equal.
     */
    public static String default_instance = "DEFAULT";
    /**
     * Holds all the collect data names in the system. It is being used to avoid adding entries that already exist in DB.
     */
    private static Map<String, String> wmiCollectDataNamesMap = null;

    public MSSQLMonitoringUtil() {
    }

    /**
     * Collects the properties of the non-clear alarms raised on deviceName that belong to the
     * given instance. An alarm is matched either by a service definition ID that ends its service
     * ALARMCODE or by a PolledData ID that begins its entity. Returns an empty vector when nothing
     * matches or when any step throws.
     */
    public static Vector getMSSQLAlarms(String deviceName, String instanceName) {
        // Holds the Properties of each matched Alert, not the Alert objects, because
        // getMSSQLStatus reads "severity" and "entity" from those Properties.
        Vector excAlarms = new Vector();
        try {
            // The ALARMCODE pattern depends on the backing database. With MYSQL the underscore is
            // escaped so it matches a literal underscore. With any name other than MYSQL or MSSQL
            // no ALARMCODE filter is set, and only SOURCE narrows the fetch.
            String dbType = PureServerUtils.getDatabaseName();
            Properties excMatchProps = new Properties();
            if (dbType.equals("MYSQL")) {
                excMatchProps.setProperty("ALARMCODE", "*MSSQL\\_*");
            } else if (dbType.equals("MSSQL")) {
                excMatchProps.setProperty("ALARMCODE", "*MSSQL_*");
            }
            excMatchProps.setProperty("SOURCE", deviceName);

            // Fetches alarms whose SOURCE is the device. The instance filter is applied later
            // against the service IDs and PolledData IDs loaded below.
            Vector alertObjs = ((AlertAPI) NmsUtil.getAPI("AlertAPI")).getObjects("Alert", excMatchProps);

            // Both lookups run before the empty-alarm check. The service lookup returns null when
            // the device has no matching service rows, which is why the loop tests it for null.
            DataObject mssqlServiceDO = getMSSQLServicesForDevice(deviceName, instanceName);
            ArrayList mssqlWMIPolledDataIDs = getIDForMSSQLWMIPolledData(deviceName, instanceName);
            
            System.out.println("mssqlServiceDO " + mssqlServiceDO + " mssqlWMIPolledDataIDs " + mssqlWMIPolledDataIDs + " alertObjs " + alertObjs);

            // Returning the empty vector here skips both matching loops when the device has no
            // MSSQL alarms.
            if (alertObjs == null || alertObjs.size() == 0) {
                return excAlarms;
            }
            Enumeration alertEnu = alertObjs.elements();
            while (alertEnu.hasMoreElements()) {
                Alert alertObj = (Alert) alertEnu.nextElement();
                // Alarms with severity 5 are skipped, so they never reach the status summary.
                if (alertObj.getSeverity() == 5) {
                    continue;
                }
                String alarmCode = alertObj.getProperties().getProperty("ALARMCODE");
                String enity = alertObj.getEntity();
                
                System.out.println("alarmCode " + alarmCode + " enity " + enity);

                boolean added = false;

                // A service's alarm codes are "MSSQL_SERVICE_DOWN_<id>" and "MSSQL_SERVICE_UP_<id>",
                // so service definition ID 3 does not match the alarm code of 13 or 31.
                if (mssqlServiceDO != null) {
                    Iterator mssqlServiceIte = mssqlServiceDO.get("MSSQLServicesDefinition", "SERVICEDEFINITIONID");
                    while (mssqlServiceIte.hasNext()) {
                        String serviceID = (mssqlServiceIte.next()) + "";
                        if (alarmCode.startsWith("MSSQL_SERVICE_") && alarmCode.endsWith("_" + serviceID)) {
                            added = true;
                            excAlarms.addElement(alertObj.getProperties());
                            break;
                        }
                    }
                }

                // The PolledData test runs only when no service ID matched, so that path cannot
                // add the same alarm twice. Each loop stops at the first matching ID, so an alarm
                // is added at most once. A monitor's alarm entity is "<id>" or "<id>_<instance>".
                if (!added) {
                    Iterator mssqlWMIPolledDataIte = mssqlWMIPolledDataIDs.iterator();
                    while (mssqlWMIPolledDataIte.hasNext()) {
                        String mssqlWMIPolledDataID = (mssqlWMIPolledDataIte.next()) + "";
                        // Adding "_" to both sides makes this a whole-segment prefix test. With ID
                        // 12, entity "12" gives "12_" and entity "12_SQL2" gives "12_SQL2_", and
                        // both match. Entity "123" gives "123_", which does not start with "12_".
                        if ((enity + "_").startsWith(mssqlWMIPolledDataID + "_")) {
                            excAlarms.addElement(alertObj.getProperties());
                            break;
                        }
                    }
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return excAlarms;
    }

    /**
     * Folds the alarm Properties from getMSSQLAlarms into one summary. The status is the smallest
     * severity number seen, starting from 5. For example, severities 3 and 1 with entities "12"
     * and "14_SQL2" give status 1, numberOfAlarms 2 and alarmEntity "12,14_SQL2". An empty vector
     * gives status 5 and zero alarms. A non-numeric severity makes parseInt throw, and the method
     * then returns null.
     */
    public static Properties getMSSQLStatus(Vector excAlarms) {
        try {
            int maxAlarmStatus = 5;
            String alarmEntity = "";
            String sep = "";
            int noOfAlms = 0;
            Enumeration alertEnu = excAlarms.elements();
            while (alertEnu.hasMoreElements()) {
                Properties alertObj = (Properties) alertEnu.nextElement();
                int currSev = Integer.parseInt(alertObj.getProperty("severity"));

                if (currSev < maxAlarmStatus) {
                    maxAlarmStatus = currSev;
                }

                // The separator is empty for the first entity and a comma after it, so the joined
                // list has no leading comma.
                alarmEntity = alarmEntity + sep + alertObj.getProperty("entity");
                sep = ",";
                ++noOfAlms;
            }

            Properties mssqlStatus = new Properties();

            mssqlStatus.setProperty("applicationName", "MSSQL");
            mssqlStatus.setProperty("monitorType", "WMI");
            mssqlStatus.setProperty("status", maxAlarmStatus + "");
            mssqlStatus.setProperty("numberOfAlarms", noOfAlms + "");
            mssqlStatus.setProperty("alarmEntity", alarmEntity);

            return mssqlStatus;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Loads every WMIPolledData row that has an MSSQLWMIPolledData extension and passes them to
     * the shared application-monitor toggle. Failures are printed and not thrown to the caller.
     */
    public static void enableMSSQLMonitors(boolean enableAD) {
        try {
            DataObject adWMIPolledDataDO = getAllMSSQLWMIPolledData();
            ExchangeMonitoringUtil.enableApplicationMonitors(enableAD, adWMIPolledDataDO);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static DataObject addMSSQLServiceDefinition(String serviceName, String displayName) throws Exception {
        // Passing null for autoAdd and description leaves those columns unset on the new rows.
        return addMSSQLServiceDefinition(serviceName, displayName, null, null);
    }

    public static DataObject addMSSQLServiceDefinition(String serviceName, String displayName, Boolean autoAdd) throws Exception {
        return addMSSQLServiceDefinition(serviceName, displayName, autoAdd, null);
    }

    /**
     * Both rows go into one DataObject so they are stored in a single add. The MSSQL row copies
     * the SERVICEDEFINITIONID held by the new ServicesDefinition row, which links the extension
     * row to its base row.
     */
    public static DataObject addMSSQLServiceDefinition(String serviceName, String displayName, Boolean autoAdd, String description) throws Exception {
        DataObject esdDo = new WritableDataObject();
        Row sdRow = new Row("ServicesDefinition");
        sdRow.set("SERVICENAME", serviceName);
        sdRow.set("DISPLAYNAME", displayName);
        if (description != null) {
            sdRow.set("DESCRIPTION", description);
        }

        Row esdRow = new Row("MSSQLServicesDefinition");
        esdRow.set("SERVICEDEFINITIONID", sdRow.get("SERVICEDEFINITIONID"));
        if (autoAdd != null) {
            esdRow.set("AUTOADD", autoAdd);
        }
        esdDo.addRow(sdRow);
        esdDo.addRow(esdRow);

        // The DataObject returned by the add is the one sent to the notifier and returned to the
        // caller, so callers get the stored rows rather than the ones built here.
        DataObject tempDo = DataAccess.add(esdDo);

        MonitorNotifier.sendData(tempDo, 336);
        return tempDo;
    }

    /**
     * The notifier is sent a clone taken before DataAccess.update, so it receives the state that
     * was built here.
     */
    public static void updateMSSQLServiceDefinition(Long serDefID, String serviceName, String displayName, Boolean autoAdd, String description) throws Exception {
        ArrayList sdTables = new ArrayList();
        sdTables.add("ServicesDefinition");
        sdTables.add("MSSQLServicesDefinition");
        // Loads the base and extension rows for one definition ID. getFirstRow assumes the ID
        // exists.
        DataObject esdDo = DataAccess.get(sdTables, new Criteria(new Column("MSSQLServicesDefinition", "SERVICEDEFINITIONID"), serDefID, QueryConstants.EQUAL));
        Row sdRow = esdDo.getFirstRow("ServicesDefinition");
        // SERVICENAME and DISPLAYNAME are overwritten unconditionally, even with null. DESCRIPTION
        // and AUTOADD change only when a non-null value is given.
        sdRow.set("SERVICENAME", serviceName);
        sdRow.set("DISPLAYNAME", displayName);
        if (description != null) {
            sdRow.set("DESCRIPTION", description);
        }

        Row esdRow = esdDo.getFirstRow("MSSQLServicesDefinition");
        if (autoAdd != null) {
            esdRow.set("AUTOADD", autoAdd);
        }
        // updateRow marks both rows as modified so that DataAccess.update writes them.
        esdDo.updateRow(sdRow);
        esdDo.updateRow(esdRow);

        DataObject cloneDO = (DataObject) esdDo.clone();

        DataAccess.update(esdDo);

        MonitorNotifier.sendData(cloneDO, 336, 1);
    }

    public static void deleteMSSQLServiceDefinition(Long serDefID) throws Exception {
        // Deletes by the extension table's key, and the notifier receives an identical criterion
        // so the receiver removes the same rows.
        DataAccess.delete(new Criteria(new Column("MSSQLServicesDefinition", "SERVICEDEFINITIONID"), serDefID, QueryConstants.EQUAL));

        MonitorNotifier.sendDeleteCriteria(new Criteria(new Column("MSSQLServicesDefinition", "SERVICEDEFINITIONID"), serDefID, QueryConstants.EQUAL), 336);
    }

    /**
     * Stores a new managed-object ID, an availability element and a Services row linking the
     * definition to the parent device, all in one add. It then records the not-monitored state,
     * notifies, and writes an audit entry naming the service.
     */
    public static void addMSSQLService(Integer serviceDefinitionID, String deviceName) throws Exception {

        DataObject esDo = new WritableDataObject();
        Row moidRow = new Row("MANAGEDOBJECTID");
        esDo.addRow(moidRow);

        Row availRow = new Row("AvailabilityElementID");
        // The MOID generated on the new row is reused as ELEMENTID and as Services.MOID, so all
        // three rows share one key in the same add.
        Object moid = moidRow.get("MOID");
        availRow.set("ELEMENTID", moid);
        esDo.addRow(availRow);

        Row esRow = new Row("Services");
        esRow.set("SERVICEDEFINITIONID", serviceDefinitionID);
        esRow.set("PARENTDEVICENAME", deviceName);
        esRow.set("MOID", moid);
        esDo.addRow(esRow);

        // The MOID is read back from the stored result, and that value keys the availability
        // state.
        moid = DataAccess.add(esDo).getRow("MANAGEDOBJECTID").get("MOID");

        AvailabilityHandler.getInstance().storeNotMonitoredState((Long) moid, new Timestamp(System.currentTimeMillis()));

        // Unlike addMSSQLServiceDefinition, this sends the DataObject built here rather than the
        // add's return value.
        MonitorNotifier.sendData(esDo, 336);

        String serviceName = ExchangeUtil.getServiceNameFromServiceDefinitionID(serviceDefinitionID);
        Map auditOperations = OpManagerServerUtil.auditOperations;
        String desc = serviceName + " - " + NmsUtil.GetString("webclient.audit.mssqlservice.associate.success");            //NO OI18N
        Properties auditProps = new Properties();
        auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.adddt") + "");                  //NO OI18N
        Properties auditMap = (Properties) APIThreadLocal.get();
        // USERNAME and CLIENTADDRESS fall back to "System" and this host's canonical name only
        // when the thread-local map is missing or holds neither key. If it holds just one of them,
        // neither is set here.
        if (auditMap == null || (auditMap != null && (!auditMap.containsKey("USERNAME") && !auditMap.containsKey("CLIENTADDRESS")))) {
            auditProps.put("USERNAME", "System");           //NO OI18N
            auditProps.put("CLIENTADDRESS", InetAddress.getLocalHost().getCanonicalHostName());                    //NO OI18N
        }
        // The audit MOID belongs to the parent device, not to the new service row.
        auditProps.put("MOID", MODBUtil.getInstance().getMoID(deviceName) + "");                            //NO OI18N
        auditProps.put("LEVEL", 3);           //NO OI18N
        auditProps.put("DESCRIPTION", desc);           //NO OI18N
        auditProps.put("TIME", System.currentTimeMillis() + "");                      //NO OI18N
        AuditUtil.getInstance().auditEntry(auditProps);
    }

    public static void updateMSSQLServiceStatus(Long serviceID, Integer status) throws Exception {
        // Passing null for definition and device leaves those columns as stored, so only STATUS
        // changes.
        updateMSSQLService(serviceID, null, null, status);
    }

    /**
     * Each non-null argument overwrites its column on the single Services row. As with
     * definitions, the row is cloned before the update and the clone is what the notifier
     * receives.
     */
    public static void updateMSSQLService(Long serviceID, Long serviceDefinitionID, String deviceName, Integer status) throws Exception {
        DataObject esDo = DataAccess.get("Services", new Criteria(new Column("Services", "SERVICEID"), serviceID, QueryConstants.EQUAL));
        Row esRow = esDo.getFirstRow("Services");
        if (serviceDefinitionID != null) {
            esRow.set("SERVICEDEFINITIONID", serviceDefinitionID);
        }
        if (deviceName != null) {
            esRow.set("PARENTDEVICENAME", deviceName);
        }
        if (status != null) {
            esRow.set("STATUS", status);
        }
        esDo.updateRow(esRow);

        DataObject cloneDO = (DataObject) esDo.clone();
        DataAccess.update(esDo);

        MonitorNotifier.sendData(cloneDO, 336, 1);
    }

    public static void deleteMSSQLService(Long serviceID) throws Exception {
        // Deletes one service row by ID and sends the identical criterion to the notifier.
        DataAccess.delete(new Criteria(new Column("Services", "SERVICEID"), serviceID, QueryConstants.EQUAL));
        MonitorNotifier.sendDeleteCriteria(new Criteria(new Column("Services", "SERVICEID"), serviceID, QueryConstants.EQUAL), 336);
    }

    public static void deleteMSSQLServicesForDevice(String parentDeviceName) throws Exception {
        // Removes every Services row whose parent device is the given name, for all instances
        // together.
        DataAccess.delete(new Criteria(new Column("Services", "PARENTDEVICENAME"), parentDeviceName, QueryConstants.EQUAL));
        MonitorNotifier.sendDeleteCriteria(new Criteria(new Column("Services", "PARENTDEVICENAME"), parentDeviceName, QueryConstants.EQUAL), 336);
    }

    public static void deleteMSSQLServiceforInstance(int serviceDefID, String deviceName) throws Exception {
        // Removes only the given definition's service rows on one device, so other instances on
        // that device keep theirs. deleteInstanceForDevice uses this after resolving the
        // instance's definition ID.
        DataAccess.delete(new Criteria(new Column("Services", "SERVICEDEFINITIONID"), serviceDefID, QueryConstants.EQUAL).and(new Column("Services", "PARENTDEVICENAME"), deviceName, QueryConstants.EQUAL));
        MonitorNotifier.sendDeleteCriteria(new Criteria(new Column("Services", "SERVICEDEFINITIONID"), serviceDefID, QueryConstants.EQUAL).and(new Column("Services", "PARENTDEVICENAME"), deviceName, QueryConstants.EQUAL), 336);
    }

    /**
     * Returns the PolledData IDs, as strings, for the device whose OID matches the instance's
     * naming. The default instance matches OIDs beginning "MSSQL.". A named instance such as SQL2
     * matches 'MSSQL$SQL2%SQL2', which covers OIDs built by addGraph such as
     * "MSSQL$SQL2.Buffer.SQL2". On failure the list holds whatever was read before the error.
     */
    public static ArrayList getIDForMSSQLWMIPolledData(String deviceName, String instanceName) {
        ArrayList mssqlWMIPolledDataIDs = new ArrayList();

        PreparedStatement mssqlWMIPolledDataIDsPS = null;
        ResultSet mssqlWMIPolledDataIDsRS = null;
        try {

            String query = "SELECT ID FROM PolledData WHERE AGENT=? AND OID LIKE ?";

            // A null instanceName makes equals throw. The catch then returns an empty list.
            if (instanceName.equals("DEFAULT")) {
                query = "SELECT ID FROM PolledData WHERE AGENT=? AND OID LIKE 'MSSQL.%'";
            }

            mssqlWMIPolledDataIDsPS = ConnectionPool.getInstance().getPreparedStatement(query);
            mssqlWMIPolledDataIDsPS.setString(1, deviceName);
            if (!instanceName.equals("DEFAULT")) {
                // The second placeholder exists only in the named-instance query, so it is bound
                // only in that case.
                mssqlWMIPolledDataIDsPS.setString(2, "MSSQL$" + instanceName + "%" + instanceName);
            }
            mssqlWMIPolledDataIDsRS = mssqlWMIPolledDataIDsPS.executeQuery();
            while (mssqlWMIPolledDataIDsRS.next()) {
                // The ID is turned into a string here. deleteInstanceForDevice parses it back to a
                // Long.
                String pollid = mssqlWMIPolledDataIDsRS.getObject(1) + "";
                System.out.println("pollid "+pollid);
                mssqlWMIPolledDataIDs.add(pollid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Both JDBC objects are closed in the finally block whether or not the query failed. A
            // failure while closing is printed and not rethrown.
            try {
                if (mssqlWMIPolledDataIDsPS != null) {
                    mssqlWMIPolledDataIDsPS.close();
                }
                if (mssqlWMIPolledDataIDsRS != null) {
                    mssqlWMIPolledDataIDsRS.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mssqlWMIPolledDataIDs;
    }

    /**
     * Joins definitions, their MSSQL extension and this device's Services rows, sorted by display
     * name. A named instance keeps only the service named "MSSQL$" plus the instance. Null or
     * "DEFAULT" drops every service whose name matches "MSSQL$*". An empty result or an error
     * returns null, which getMSSQLAlarms tests for.
     */
    public static DataObject getMSSQLServicesForDevice(String deviceName, String instanceName) {
        try {

            SelectQuery serviceDefSQ = new SelectQueryImpl(new Table("ServicesDefinition"));
            serviceDefSQ.addSelectColumn(new Column("ServicesDefinition", "*"));
            serviceDefSQ.addSelectColumn(new Column("MSSQLServicesDefinition", "*"));
            serviceDefSQ.addSelectColumn(new Column("Services", "*"));
            serviceDefSQ.addJoin(new Join("ServicesDefinition", "MSSQLServicesDefinition", new String[]{"SERVICEDEFINITIONID"}, new String[]{"SERVICEDEFINITIONID"}, Join.INNER_JOIN));
            serviceDefSQ.addJoin(new Join("ServicesDefinition", "Services", new String[]{"SERVICEDEFINITIONID"}, new String[]{"SERVICEDEFINITIONID"}, Join.INNER_JOIN));
            serviceDefSQ.addSortColumn(new SortColumn("ServicesDefinition", "DISPLAYNAME", true));
            Criteria serviceCri = new Criteria(new Column("Services", "PARENTDEVICENAME"), deviceName, QueryConstants.EQUAL);
            
            if (instanceName != null && !instanceName.equals("DEFAULT")) {
                serviceCri = serviceCri.and(new Criteria(new Column("ServicesDefinition", "SERVICENAME"), "MSSQL$" + instanceName, QueryConstants.EQUAL));
            } else {
                serviceCri = serviceCri.and(new Criteria(new Column("ServicesDefinition", "SERVICENAME"), "MSSQL$*", QueryConstants.NOT_LIKE));
            }

            serviceDefSQ.setCriteria(serviceCri);

            // The MySQL SQL text is generated only for the printed trace. The query itself runs
            // through DataAccess.get.
            System.out.println("serviceDefSQ "+serviceDefSQ+" getSQLForSelect "+new MysqlSQLGenerator().getSQLForSelect(serviceDefSQ));
            DataObject exDO = DataAccess.get(serviceDefSQ);
            System.out.println("exDO "+exDO);
            if (exDO.isEmpty()) {
                exDO = null;
            }

            return exDO;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same join without an instance filter, so it covers every MSSQL service of the device. Unlike
     * the two-argument form, an empty result is returned as an empty DataObject rather than null.
     */
    public static DataObject getMSSQLServicesForDevice(String deviceName) {
        try {

            SelectQuery serviceDefSQ = new SelectQueryImpl(new Table("ServicesDefinition"));
            serviceDefSQ.addSelectColumn(new Column("ServicesDefinition", "*"));
            serviceDefSQ.addSelectColumn(new Column("MSSQLServicesDefinition", "*"));
            serviceDefSQ.addSelectColumn(new Column("Services", "*"));
            serviceDefSQ.addJoin(new Join("ServicesDefinition", "MSSQLServicesDefinition", new String[]{"SERVICEDEFINITIONID"}, new String[]{"SERVICEDEFINITIONID"}, Join.INNER_JOIN));
            serviceDefSQ.addJoin(new Join("ServicesDefinition", "Services", new String[]{"SERVICEDEFINITIONID"}, new String[]{"SERVICEDEFINITIONID"}, Join.INNER_JOIN));
            serviceDefSQ.addSortColumn(new SortColumn("ServicesDefinition", "DISPLAYNAME", true));
            Criteria serviceCri = new Criteria(new Column("Services", "PARENTDEVICENAME"), deviceName, QueryConstants.EQUAL);

            serviceDefSQ.setCriteria(serviceCri);

            DataObject exDO = DataAccess.get(serviceDefSQ);

            return exDO;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Counts the Services rows and treats any STATUS other than 5 as down. For example, statuses
     * 5, 2 and 5 give TotalServices 3 and DownServices 1. Both counts are set after the loop, so a
     * failing row, such as a null STATUS that cannot unbox, leaves the returned Properties empty.
     */
    public static Properties getMSSQLServicesStatusFromDO(DataObject excServiceDO) {
        Properties mssqlSerProps = new Properties();
        try {
            int totSer = 0;
            int totDown = 0;

            Iterator excIte = excServiceDO.getRows("Services");
            while (excIte.hasNext()) {
                Row excSerRow = (Row) excIte.next();
                // getOriginalValue reads the value as it was loaded, not a value changed on the
                // row since.
                int excServStat = (Integer) excSerRow.getOriginalValue("STATUS");
                ++totSer;
                if (excServStat != 5) {
                    ++totDown;
                }
            }

            mssqlSerProps.setProperty("TotalServices", totSer + "");
            mssqlSerProps.setProperty("DownServices", totDown + "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mssqlSerProps;
    }

    public static DataObject getAllMSSQLWMIPolledData() throws Exception {
        SelectQuery exWMIPollDataSQ = new SelectQueryImpl(new Table("WMIPolledData"));
        exWMIPollDataSQ.addSelectColumn(new Column("WMIPolledData", "*"));
        exWMIPollDataSQ.addSelectColumn(new Column("MSSQLWMIPolledData", "*"));
        // The inner join limits the result to WMI polled data that has an MSSQL extension row.
        exWMIPollDataSQ.addJoin(new Join("WMIPolledData", "MSSQLWMIPolledData", new String[]{"COLLECTDATAID"}, new String[]{"COLLECTDATAID"}, Join.INNER_JOIN));

        DataObject exWMIPollDataDO = DataAccess.get(exWMIPollDataSQ);

        return exWMIPollDataDO;
    }

    public static DataObject getAllMSSQLServiceDefinitions() throws Exception {
        // Returns every MSSQL service definition with its base row, sorted by display name.
        // Exceptions propagate to the caller.
        SelectQuery mssqlServicesDefinitionSQ = new SelectQueryImpl(new Table("MSSQLServicesDefinition"));
        mssqlServicesDefinitionSQ.addSelectColumn(new Column("MSSQLServicesDefinition", "*"));
        mssqlServicesDefinitionSQ.addSelectColumn(new Column("ServicesDefinition", "*"));

        mssqlServicesDefinitionSQ.addJoin(new Join("MSSQLServicesDefinition", "ServicesDefinition", new String[]{"SERVICEDEFINITIONID"}, new String[]{"SERVICEDEFINITIONID"}, Join.INNER_JOIN));
        mssqlServicesDefinitionSQ.addSortColumn(new SortColumn("ServicesDefinition", "DISPLAYNAME", true));
        DataObject mssqlServicesDefinitionDO = DataAccess.get(mssqlServicesDefinitionSQ);

        return mssqlServicesDefinitionDO;
    }

    /**
     * Lists database names by reading the Name column of the SQL Server databases performance
     * class, renamed for a named instance. For instance SQL2 the class becomes
     * "Win32_PerfRawData_MSSQLSQL2_MSSQLSQL2Databases". Agent-monitored devices are queried
     * through the agent. Other devices use a direct WMI fetch, where a WMIDataException is printed
     * and an empty list returned.
     */
    public static List getAvailableDatabasesInDevice(String deviceName, String instanceName) throws com.adventnet.me.opmanager.wmi.WMIDataException {
        System.out.println("getAvailableDatabasesInDevice "+deviceName);
        WMIDataFetcherInterface wdfi = WMIDataFetcherUtil.getWMIDataFetcherInterface();
        HRDetails hrd = HostResourceAPI.getInstance().getHRDetails(deviceName);
        ArrayList al = new ArrayList();
        al.add("Name");
        String className = "Win32_PerfRawData_MSSQLSERVER_SQLServerDatabases";
        className = getNamedInstanceAppendedClassName(className, instanceName);

        String dnsName = APIUtil.getInstance().getPollUsing(deviceName, true);
        String namespace = "ROOT\\CIMV2";

        if (APIUtil.getInstance().isAgentMonitoredDevice(deviceName)) {
            String wmiQuery = "SELECT "; //NO I18N
            // Builds "SELECT Name FROM <class>" from the same column list used by the WMI path, so
            // the agent reply is read by the same column key.
            wmiQuery = wmiQuery + String.join(",", al) + " FROM " + className; //NO I18N

            hrd = null;
            return getAvailableDatabasesInAgent(deviceName, wmiQuery, namespace, instanceName, al);
        }

        Properties dataFetProps = WMIDataFetcherUtil.getDataFetcherProps(dnsName, hrd, namespace, className, al, null, true);

        List databases = new ArrayList();

        try {
            DefaultTableModel dataTable = wdfi.getWMIDataAsTableModel(dataFetProps);
            System.out.println(className+"dataTable "+dataTable.getDataVector());
            int rowCnt = dataTable.getRowCount();
            for (int i = 0; i < rowCnt; i++) {
                // Column 0 holds the single requested property, Name, and each row is one
                // database.
                databases.add((String) dataTable.getValueAt(i, 0));
            }

            System.out.println("databases "+databases);
        } catch (WMIDataException ex) {
            ex.printStackTrace();
        }
        hrd = null;
        dataFetProps = null;

        return databases;
    }
    
    /**
     * Rewrites a default-instance performance class name into the named-instance form. The input
     * is returned unchanged for a null class, a null, blank or "DEFAULT" instance, or a class that
     * contains neither prefix. The raw prefix is tested before the formatted one. Any text before
     * the found prefix is dropped. For example, the formatted prefix plus "Locks" with instance
     * "My_Inst" gives "Win32_PerfFormattedData_MSSQLMyInst_MSSQLMyInstLocks".
     */
    public static String getNamedInstanceAppendedClassName(String className,String instanceName){
	if(className == null || instanceName == null || (instanceName.trim().equals(""))  || instanceName.equals("DEFAULT")){
	    return className;
	}
	int si = className.indexOf("Win32_PerfRawData_MSSQLSERVER_SQLServer");
	int formattedIndex = className.indexOf("Win32_PerfFormattedData_MSSQLSERVER_SQLServer");
	if(si != -1){
	    // The remaining suffix after the prefix, for example "Databases", is carried over
	    // unchanged onto the new instance prefix.
	    String functionalClassName = className.substring(si+"Win32_PerfRawData_MSSQLSERVER_SQLServer".length(),className.length());
	    String mssqlInstance = formatInstanceWithSplChar(instanceName);
	    return "Win32_PerfRawData_MSSQL"+mssqlInstance+"_MSSQL"+mssqlInstance+functionalClassName;
	}
	else if(formattedIndex != -1){
	    String functionalClassName = className.substring(formattedIndex+"Win32_PerfFormattedData_MSSQLSERVER_SQLServer".length(),className.length());
	    String mssqlInstance = formatInstanceWithSplChar(instanceName);
	    return "Win32_PerfFormattedData_MSSQL"+mssqlInstance+"_MSSQL"+mssqlInstance+functionalClassName;
	}
	return className;
    }
    
    /**
     * Builds the OID pattern for one instance, matching the pattern used in
     * getIDForMSSQLWMIPolledData. Null or blank input returns null rather than a pattern.
     */
    public static Properties getMSSQLMatchProps(String instanceName) {
        if (instanceName == null || instanceName.trim().equals("")) {
            return null;
        }
        Properties matchProps = new Properties();
        if (instanceName.equals("DEFAULT")) {
            matchProps.setProperty("oid", "MSSQL.%");
        } else {
            matchProps.setProperty("oid", "MSSQL$" + instanceName + "%" + instanceName);
        }
        return matchProps;
    }

    /**
     * Runs the stored query named by selectQueryName after filling its DEVICENAME and INSTANCENAME
     * placeholders, and collects the DATABASENAME values. Errors are printed and the list holds
     * whatever was read before them. A null instanceName fails on replace and yields an empty
     * list.
     */
    public static List getSelectedDatabasesForDevice(String deviceName, String instanceName) {
        List selDatabases = new ArrayList();
        try {

            DataObject selectQueryPropsDO = DataAccess.get("SelectQueryProps", new Criteria(new Column("SelectQueryProps", "QUERYNAME"), selectQueryName, QueryConstants.EQUAL));
            Long selQueryID = (Long) selectQueryPropsDO.getFirstValue("SelectQueryProps", "QUERYID");
            SelectQuery databseSQ = QueryUtil.getSelectQuery(selQueryID);
            System.out.println("databseSQ "+databseSQ);
            Criteria cri = databseSQ.getCriteria();

            HashMap criteriaReplaceProps = new HashMap();
            criteriaReplaceProps.put("DEVICENAME", deviceName);
            // Each "$" in the instance name is escaped with a backslash before template
            // replacement.
            criteriaReplaceProps.put("INSTANCENAME", instanceName.replace("$", "\\$"));

            cri = QueryUtil.getTemplateReplacedCriteria(cri, criteriaReplaceProps);

            databseSQ.setCriteria(cri);

            System.out.println("databseSQ "+databseSQ);
            DataObject databaseObjDO = DataAccess.get(databseSQ);

            Iterator databasesIte = databaseObjDO.get("DatabaseObject", "DATABASENAME");
            while (databasesIte.hasNext()) {
                selDatabases.add(databasesIte.next());
            }
            System.out.println("getSelectedDatabasesForDevice "+selDatabases);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return selDatabases;
    }
    
    /**
     * Lazily loaded graph definitions for MSSQL. A failed load leaves the field null, so the next
     * call tries again.
     */
    private static Map mssqlGraphInfo;

    public static Map getAllMSSQLGraphInfo() {
        if (mssqlGraphInfo == null) {
            try {
                mssqlGraphInfo = CustomGraphInfoParser.getInstance().getAllGraphForMSSQL();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return mssqlGraphInfo;
    }
    private static List<String> mssqlGraphNames = null;

    /**
     * The graph names are cached after the first non-null result. A null result is not cached, so
     * the next call queries again.
     */
    public static List<String> getAllMSSQLGraphNames() {
        if (mssqlGraphNames != null) {
            return mssqlGraphNames;
        }
        mssqlGraphNames = GraphInfoDBUtil.getInstance().getApplicationGraphNames("MSSQLGRAPHS");
        return mssqlGraphNames;
    }
    
    /**
     * Three parallel rows, index for index: module keys, localized display names and image paths,
     * seven entries each. getMSSQLModulesAndDispNamesAsProps pairs rows 0 and 1 by index, so all
     * rows must keep the same length and order. The display names are resolved once, when the
     * class loads.
     */
    private static Object[] mssqlModuleDispName = {
        new String[]{"MSSQLGeneral", "MSSQLDatabase", "MSSQLBuffer", "MSSQLCache", "MSSQLLocks", "MSSQLMemory", "MSSQLResourcePoolStats"},
        new String[]{NmsUtil.GetString("General"), NmsUtil.GetString("Database"), NmsUtil.GetString("Buffer"), NmsUtil.GetString("Cache"), NmsUtil.GetString("Locks related"), NmsUtil.GetString("Memory"), NmsUtil.GetString("Resource Pool Stats")},
        new String[]{"/webclient/devices/images/mssql_general_monitors.gif", "/webclient/devices/images/mssql_database_monitors.gif", "/webclient/devices/images/mssql_buffer_monitors.gif", "/webclient/devices/images/mssql_cache_monitors.gif", "/webclient/devices/images/mssql_lock_monitors.gif", "/webclient/devices/images/mssql_memory_monitors.gif", "/webclient/devices/images/mssql_memory_monitors.gif"}
    };
    public static Properties getMSSQLModulesAndDispNamesAsProps() {
        Properties dispProps = new Properties();
        String[] keys = (String[]) mssqlModuleDispName[0];
        String[] values = (String[]) mssqlModuleDispName[1];
        for (int i = 0; i < keys.length; i++) {
            dispProps.setProperty(keys[i], values[i]);
        }
        return dispProps;
    }
    /**
     * Returns the array itself rather than a copy, so callers share the same rows.
     */
    public static Object[] getMSSQLModulesAndDispNamesAsArray() {
        return mssqlModuleDispName;
    }

    public static void deleteNamedInstanceobjRow(String parentDevName) throws Exception {
	try {
	    // Failures are printed and swallowed here, so callers of either overload see no exception
	    // despite the throws clause.
	    DataAccess.delete(new Criteria(new Column("NamedInstanceObject", "PARENTDEVICENAME"), parentDevName, QueryConstants.EQUAL));
	}
	catch(Exception e){
	    e.printStackTrace();
	}
    }
    
    public static void deleteNamedInstanceobjRow(String[] parentDevArray) throws Exception {
	try {
            // The IN criterion removes the rows of every listed device in one delete.
            DataAccess.delete(new Criteria(new Column("NamedInstanceObject", "PARENTDEVICENAME"), parentDevArray, QueryConstants.IN));
	}
	catch(Exception e){
	    e.printStackTrace();
	}
    }
    
    /**
     * Lists SQL Server instances from running services. "MSSQLSERVER", in any case, maps to the
     * default instance. "MSSQL$SQLEXPRESS" maps to "SQLEXPRESS". Names such as "MSSQLFDLauncher"
     * are skipped. Devices whose agent type is MON-AGENT are queried through the agent. Otherwise
     * a WMI failure is thrown to the caller, unlike in getAvailableDatabasesInDevice.
     */
    public static List getAvailableInstancesFromDevice(final String nameOfTheMO) throws WMIDataException{
        
        WMIDataFetcherInterface wdfi = WMIDataFetcherUtil.getWMIDataFetcherInterface();
        HRDetails hrd = HostResourceAPI.getInstance().getHRDetails(nameOfTheMO);
        final ArrayList al = new ArrayList();
        al.add("Name");
        String dnsName = APIUtil.getInstance().getPollUsing(nameOfTheMO, true);
        String namespace  = "ROOT\\CIMV2";
        String className = "Win32_BaseService";
        String criteria = "STATE='Running'";
        
        String agentType = APIUtil.getInstance().getDeviceAgentType(nameOfTheMO);
        if(agentType != null && agentType.equalsIgnoreCase("MON-AGENT")) {
            String wmiQuery = "SELECT "; //NO I18N
            // The agent receives the query as text, with the running-state filter appended as a
            // WHERE clause, for example "SELECT Name FROM Win32_BaseService WHERE
            // STATE='Running'".
            wmiQuery = wmiQuery + String.join(",", al) + " FROM " + className + " WHERE " + criteria; //NO I18N
            hrd = null;
            return getAvailableInstancesFromAgent(nameOfTheMO, wmiQuery, namespace, al);
        }
        
        Properties dataFetProps = WMIDataFetcherUtil.getDataFetcherProps(dnsName, hrd, namespace, className, al,criteria, true);

        long startTime = System.currentTimeMillis();
        List namedInstances = new ArrayList();
        DefaultTableModel dataTable = wdfi.getWMIDataAsTableModel(dataFetProps);
        long endTime = System.currentTimeMillis();
        int rowCnt = dataTable.getRowCount();
        for(int i=0;i<rowCnt;i++){
            String serviceName = (String)dataTable.getValueAt(i, 0);
            if(serviceName.startsWith("MSSQL")){
                int instanceNameStartIndex = serviceName.indexOf("$");
                if(instanceNameStartIndex==-1){
                    if(serviceName.toUpperCase().equals("MSSQLSERVER")){
                        namedInstances.add(default_instance);
                    }
                }
                else if(serviceName.startsWith("MSSQL$")){
                    namedInstances.add(serviceName.substring(instanceNameStartIndex+1, serviceName.length()));
                }
            }
        }
        hrd = null;
        dataFetProps = null;
        return(namedInstances);
    }
    
    
    /**
     * Runs the stored query "getNamedInstancesSQ" with the device name filled in and returns the
     * NAMEDINSTANCENAME values. Errors are printed and the list holds whatever was read before
     * them.
     */
    public static List getSelectedInstancesForDevice(String nameOfTheMO) {
        long startTime = System.currentTimeMillis();
        List selNamedInstances = new ArrayList();
        try {

            DataObject selectQueryPropsDO = DataAccess.get("SelectQueryProps", new Criteria(new Column("SelectQueryProps", "QUERYNAME"), "getNamedInstancesSQ",QueryConstants.EQUAL));
            Long selQueryID = (Long) selectQueryPropsDO.getFirstValue("SelectQueryProps", "QUERYID");
            SelectQuery databseSQ = QueryUtil.getSelectQuery(selQueryID);
            Criteria cri = databseSQ.getCriteria();

            HashMap criteriaReplaceProps = new HashMap();
            criteriaReplaceProps.put("DEVICENAME", nameOfTheMO);

            cri = QueryUtil.getTemplateReplacedCriteria(cri, criteriaReplaceProps);

            databseSQ.setCriteria(cri);
            DataObject namedInstanceObjDO = DataAccess.get(databseSQ);

            Iterator namedInstancesIte = namedInstanceObjDO.get("NamedInstanceObject", "NAMEDINSTANCENAME");
            while (namedInstancesIte.hasNext()) {
                selNamedInstances.add(namedInstancesIte.next());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return selNamedInstances;
    }
    
    public static void deleteInstanceForDevice(String deviceName, String instanceName) {
        // The PolledData IDs are read first, before any rows for the instance are removed.
        ArrayList mssqlWMIPolledDataIDs = getIDForMSSQLWMIPolledData(deviceName, instanceName);
        PreparedStatement mssqlWMIPolledDataDeletePS = null;
        try {
            // With both arrays null, this only makes sure a NamedInstanceObject row exists,
            // creating and notifying one if needed. The next step deletes that row.
            addDatabasesAndMSSQL(deviceName, instanceName, null, null);
            Criteria namedInstanceCri = new Criteria(new Column("NamedInstanceObject","NAMEDINSTANCENAME"), instanceName, QueryConstants.EQUAL);
            namedInstanceCri = namedInstanceCri.and( new Column("NamedInstanceObject","PARENTDEVICENAME"), deviceName, QueryConstants.EQUAL );
            DataAccess.delete(namedInstanceCri);
            // Each matched PolledData row is deleted by its ID, one statement per ID.
            Iterator mssqlWMIPolledDataIte = mssqlWMIPolledDataIDs.iterator();
            while (mssqlWMIPolledDataIte.hasNext()) {
                Long mssqlWMIPolledDataID = new Long((String)mssqlWMIPolledDataIte.next());
                String query = "DELETE FROM PolledData WHERE ID='"+mssqlWMIPolledDataID+"'";
                mssqlWMIPolledDataDeletePS = NmsUtil.relapi.getPreparedStatement(query);
                NmsUtil.relapi.executeUpdate(mssqlWMIPolledDataDeletePS);
            }
            // Maps the instance to its service name using the same naming as discovery: "DEFAULT"
            // becomes MSSQLSERVER and SQL2 becomes "MSSQL$SQL2".
            String instance = instanceName != null && instanceName.equals("DEFAULT") ? "MSSQLSERVER" : "MSSQL$"+instanceName;
            // Uses the first matching definition's ID to delete that instance's service rows on
            // the device. If any step throws, the remaining steps are skipped and the error is
            // printed.
            int serviceDefID = Integer.valueOf(DataAccess.get("ServicesDefinition", new Criteria(new Column("ServicesDefinition", "SERVICENAME"), instance, QueryConstants.EQUAL)).getFirstValue("ServicesDefinition", "SERVICEDEFINITIONID")+"");
            deleteMSSQLServiceforInstance(serviceDefID,deviceName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reconciles stored databases for one instance against a selection. The comparison list is the
     * stored selection, or removedDatabases when that is given. Selected names found in that list
     * are skipped and the rest are added. Deletes happen only when removedDatabases is non-null.
     * For example, stored [a, b] with selected [b, c] and no removed array adds c and deletes
     * nothing. Removed [a, b] with selected [b, c] adds c and deletes a.
     */
    public static void addDatabasesAndMSSQL(String deviceName, String instanceName, String[] selDatabases, String[] removedDatabases) throws Exception {
        // Makes sure the instance row exists first, because new DatabaseObject rows reference its
        // NAMEDINSTANCEID.
        DataObject namedInstanceObject = addNamedInstanceAndWMIData(deviceName, instanceName);
	Object namedInstanceID = namedInstanceObject.getFirstValue("NamedInstanceObject", "NAMEDINSTANCEID");

	List oldSelDatabasesList = getSelectedDatabasesForDevice(deviceName, instanceName);
	if(removedDatabases != null){
	    ArrayList removedDatabaseList = new ArrayList();
	    removedDatabaseList.addAll(Arrays.asList(removedDatabases));
	    oldSelDatabasesList = removedDatabaseList;
	}
	
	if(selDatabases != null && selDatabases.length > 0){
	    DataObject dbDO = new WritableDataObject();
	    for (int i = 0; i < selDatabases.length; i++) {
                String selDatabase = selDatabases[i];
                // remove returns true only when the name was present, and it also takes the name
                // out of the list, so the name is not deleted in the second pass.
                if (oldSelDatabasesList.remove(selDatabase)) {
                    continue;
                }

                Row databaseRow = new Row("DatabaseObject");
                databaseRow.set("DATABASENAME", selDatabase);
                databaseRow.set("NAMEDINSTANCEID", namedInstanceID);
                dbDO.addRow(databaseRow);
            }
            // All new database rows are stored in one add and one notification.
            DataAccess.add(dbDO);
            MonitorNotifier.sendData(dbDO, 336);
	}
	
        if (removedDatabases != null) {
            Iterator oldSelDatabasesListIte = oldSelDatabasesList.iterator();
            while (oldSelDatabasesListIte.hasNext()) {

                String deleteDatabase = (String) oldSelDatabasesListIte.next();

                Criteria databaseNameCri = new Criteria(new Column("DatabaseObject", "DATABASENAME"), deleteDatabase, QueryConstants.EQUAL);
                Criteria parentDeviceCri = new Criteria(new Column("DatabaseObject", "NAMEDINSTANCEID"), namedInstanceID, QueryConstants.EQUAL);
                // The delete is scoped to this instance's ID, so a database with the same name
                // under another instance is kept.
                DataAccess.delete("DatabaseObject", databaseNameCri.and(parentDeviceCri));

                MonitorNotifier.sendDeleteCriteria(databaseNameCri.and(parentDeviceCri),336);
            }
        }
    }
    
    /**
     * Does nothing on the standard edition. Service definition IDs come from "mssqlservices" and
     * each is added separately, so one failing service does not stop the others. Monitor names
     * come from "mssqlmonitors". An exception from addGraph propagates and stops the remaining
     * monitors.
     */
    public static void addMSSQLServicesAndMonitors(String deviceName, String instanceName, Map params) throws Exception {
        if (NmsUtil.isOPMStandardEdition) {
            return;
        }
        Object[] eServices = (Object[]) params.get("mssqlservices");
        if (eServices != null) {
            List eServicesList = new ArrayList(Arrays.asList(eServices));

            try {
                String serDefID = DataAccess.get("ServicesDefinition", new Criteria(new Column("ServicesDefinition", "SERVICENAME"), "MSSQLSERVER", QueryConstants.EQUAL)).getFirstValue("ServicesDefinition", "SERVICEDEFINITIONID") + "";
                // If the MSSQLSERVER definition ID is in the list, it is moved to the end so that
                // service is added last. The match needs the ID as a String, which is the form
                // getMSSQLServMonMap supplies.
                if (eServicesList.remove(serDefID)) {
                    eServicesList.add(serDefID);
                }
                Iterator eServicesIte = eServicesList.iterator();
                while (eServicesIte.hasNext()) {
                    try {
                        Integer serDefID1 = new Integer((eServicesIte.next()) + "");
                        addMSSQLService(serDefID1, deviceName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Object[] mssqlMonitors = (Object[]) params.get("mssqlmonitors");
        if (mssqlMonitors != null) {
            for (int i = 0; i < mssqlMonitors.length; i++) {
                String graphName = mssqlMonitors[i].toString();
                addGraph(graphName, params, deviceName, instanceName);
            }
        }
    }
    
    /**
     * Adds one WMI monitor to the device from the parsed graph template. Its parameters are
     * one-element String arrays keyed "<graph>_ThresholdValue" and "<graph>_PollInterval", and the
     * poll interval must be present. For a named instance, the instance's WMI entries are created
     * first and the OID is rewritten. If that fails, the monitor is skipped with a log line and no
     * exception.
     */
    public static void addGraph(String graphName, Map params, String deviceName, String namedInstanceName) throws Exception {
        String tValStr = params.get(graphName + "_ThresholdValue") != null ? ((String[]) params.get(graphName + "_ThresholdValue"))[0] : "";
        String pollIntStr = ((String[]) params.get(graphName + "_PollInterval"))[0];

        // The template is cloned so that the changes below do not alter the shared parsed graph
        // info.
        Properties graphProps = (Properties) CustomGraphInfoParser.getInstance().getSingleGraphInfo(graphName).clone();
        graphProps.put("interval", pollIntStr);
        graphProps.put("Provider", "WMI");
        graphProps.put("GROUPNAME", "WMI");
	
	String oldOID = graphProps.getProperty("oid");
	if(!namedInstanceName.equals("DEFAULT")){
	    if(!checkAndAddNamedInstanceWMIEntries(oldOID,namedInstanceName)){
		OpManagerLogger.printLog(4, "Unable to associate the MSSQL monitor 2222::: "+graphName+" for OID::: "+oldOID+" for Instance::: "+namedInstanceName);
		return;
	    }
	    // Drops the first five characters of the base OID and wraps the rest with the instance.
	    // For example, "MSSQL.Buffer" with SQL2 becomes "MSSQL$SQL2.Buffer.SQL2", the same formula
	    // checkAndAddNamedInstanceWMIEntries uses, so both refer to the same collect-data name.
	    graphProps.put("oid","MSSQL$"+namedInstanceName+oldOID.substring(5)+"."+namedInstanceName);
	}
	
        Set thresProps = null;
        boolean addThreshold = false;
        // The existing threshold is looked up by the graph's "name" property, not by a generated
        // threshold name.
        Properties thresProps1 = ThresholdSupport.getInstance().getThresholdObjectProps(graphProps.get("name") + "");
        try {
            // An empty or non-numeric value, including the empty default when no threshold was
            // passed, jumps to the catch and disables the threshold. A value of "80" gives a rearm
            // value of 79.
            long tVal = Long.parseLong(tValStr + "");
            long realarmVal = tVal - 1;

            String thresholdName = ThresholdSupport.getInstance().getThresholdName(1);
            // With no existing threshold object, a new one is built with severity 1, type max,
            // clear messages and the instance name in its text.
            if (thresProps1 == null) {
                graphProps.put("THRESHOLDNAME", thresholdName);
                graphProps.put("THRESHOLDENABLED", "true");

                thresProps1 = new Properties();
                thresProps1.put("clrMessage", namedInstanceName + " Named instance of MSSQL " + graphProps.getProperty("DISPLAYNAME") + " back to normal.");
                thresProps1.put("severity", "1");
                thresProps1.put("thresholdType", "max");
                thresProps1.put("kind", "long");
                thresProps1.put("sendClear", "true");
                thresProps1.put("message", namedInstanceName + " Named instance of MSSQL " + graphProps.getProperty("DISPLAYNAME") + " reached the threshold level.");
                thresProps1.put("name", thresholdName);
                thresProps1.put("thresholdValue", tValStr);
                thresProps1.put("rearmValue", realarmVal + "");

                thresProps = new HashSet();
                thresProps.add(thresProps1);
                graphProps.put("thresholdSet", thresProps);

                addThreshold = true;
            } else if (!thresProps1.getProperty("thresholdValue").equals(tValStr)) {
                graphProps.put("THRESHOLDNAME", thresholdName);

                thresProps1.put("name", thresholdName);
                thresProps1.put("thresholdValue", tValStr);
                thresProps1.put("rearmValue", realarmVal + "");
		
		thresProps1.put("clrMessage", namedInstanceName + " Named instance of "+thresProps1.get("clrMessage"));
		thresProps1.put("message", namedInstanceName + " Named instance of "+thresProps1.get("message"));

                thresProps = new HashSet();
                thresProps.add(thresProps1);
                graphProps.put("thresholdSet", thresProps);

                addThreshold = true;
            }
        } catch (NumberFormatException e) {
            // Disabling also removes the threshold name and properties, so the graph is added with
            // no threshold attached.
            graphProps.put("THRESHOLDENABLED", "false");
            graphProps.remove("THRESHOLDNAME");
            graphProps.remove("thresholdProp");
        }

        try {
            // The graph is added before the threshold object. A failure in either step is printed
            // and rethrown so the caller stops.
            DataCollectionForDevice.getInstance().addGraphForDevice(deviceName, graphProps);
            if (addThreshold) {
                thresProps1.put("category", "MSSQL_Threshold");
                ThresholdSupport.getInstance().addThresholdObject(thresProps1.getProperty("name"), thresProps1);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
            throw exc;
        }
    }
    
    /**
     * Returns the NamedInstanceObject row for the device and instance, creating, storing and
     * notifying it when none exists. A null or blank instance name is treated as "DEFAULT". When
     * the row exists, the loaded DataObject is returned unchanged.
     */
    public static DataObject addNamedInstanceAndWMIData(String deviceName,String instanceName) throws Exception {
	if(instanceName == null || (instanceName.trim().equals(""))){
	    instanceName = "DEFAULT";
	}
        ArrayList namedInstanceTable = new ArrayList();
        namedInstanceTable.add("NamedInstanceObject");
        Criteria namedInstanceCri = new Criteria(new Column("NamedInstanceObject", "NAMEDINSTANCENAME"), instanceName, QueryConstants.EQUAL);
        namedInstanceCri = namedInstanceCri.and(new Column("NamedInstanceObject", "PARENTDEVICENAME"), deviceName, QueryConstants.EQUAL);
        DataObject namedInstanceObject = DataAccess.get(namedInstanceTable, namedInstanceCri);
        // A missing table in the result means no row matched, so a new one is created.
        if (!namedInstanceObject.containsTable("NamedInstanceObject")) {
            namedInstanceObject = new WritableDataObject();
            Row namedInstanceObjectRow = new Row("NamedInstanceObject");
            namedInstanceObjectRow.set("NAMEDINSTANCENAME", instanceName);
            namedInstanceObjectRow.set("PARENTDEVICENAME", deviceName);
            namedInstanceObject.addRow(namedInstanceObjectRow);

            DataAccess.add(namedInstanceObject);
	    MonitorNotifier.sendData(namedInstanceObject, 336);
        }
	return namedInstanceObject;
    }
    
    /**
     * Discovers instances and sets up monitoring for them. If the first selected entry is the
     * default instance, only the default is added, and only if it was discovered. Otherwise every
     * discovered instance is added and the other selected entries are not consulted. Each instance
     * gets all its databases, its services and the auto-add monitors. The method returns false
     * when nothing is discovered, the default is absent, or any step throws, including an empty
     * selectedInstances list.
     */
    public static boolean searchAndAddMSSQLMonitors(String deviceName, List selectedInstances){
	try {
	    List availableInstances = getAvailableInstancesFromDevice(deviceName);
	    if(availableInstances == null || availableInstances.size() == 0){
		return false;
	    }
	    List instancesToAdd = null;
	    if(selectedInstances.get(0).toString().equals(default_instance)){
		if(availableInstances.contains(default_instance)){
		    instancesToAdd = new ArrayList();
		    instancesToAdd.add(default_instance);
		}	
	    }
	    else{
		instancesToAdd = availableInstances;
	    }

	    if(instancesToAdd == null){
		return false;
	    }

	    for(int i=0;i<instancesToAdd.size();i++){
		String instanceName = instancesToAdd.get(i).toString();
		List<String> availDatabases = getAvailableDatabasesInDevice(deviceName, instanceName);
		if(availDatabases == null){
		    return false;
		}
		// Every discovered database is treated as selected, and no removal list is passed, so
		// nothing already stored is deleted.
		String[] selDatabases = availDatabases.toArray(new String[availDatabases.size()]);
		addDatabasesAndMSSQL(deviceName, instanceName, selDatabases, null);
		Map params = getMSSQLServMonMap(instanceName);
		addMSSQLServicesAndMonitors(deviceName, instanceName, params);
	    }
	    return true;
	}
	catch(Exception e){
	    e.printStackTrace();
	}
	return false;
    }

    /**
     * Builds the parameter map for addMSSQLServicesAndMonitors. "mssqlservices" holds definition
     * IDs as Strings from getMSSQLServObj. "mssqlmonitors" holds every graph whose autoadd flag is
     * true, across all categories. Threshold values and poll intervals go in as one-element String
     * arrays, the shape addGraph reads. On error the map is returned as filled so far.
     */
    public static Map getMSSQLServMonMap(String instanceName) {
        Map toReturn = new HashMap();
        try {
            DataObject mssqlServObject = getMSSQLServObj(instanceName);

            ArrayList servList = new ArrayList();
            Iterator it = mssqlServObject.getRows("ServicesDefinition");

            while (it.hasNext()) {
                Row servDefRow = (Row) it.next();
                servList.add(servDefRow.get("SERVICEDEFINITIONID").toString());
            }
            toReturn.put("mssqlservices", servList.toArray());

            Map graphMap = CustomGraphInfoParser.getInstance().getAllGraphForMSSQL();

            ArrayList mssqlMonitors = new ArrayList();
            Iterator it1 = graphMap.keySet().iterator();
            while (it1.hasNext()) {
                String key = it1.next().toString();
                Map catMap = (Map) graphMap.get(key);
                Iterator it11 = catMap.keySet().iterator();
                while (it11.hasNext()) {
                    String graphName = it11.next().toString();
                    Map graphProp = (Map) catMap.get(graphName);
                    if (Boolean.valueOf(graphProp.get("autoadd").toString())) {
                        mssqlMonitors.add(graphName);
                        Properties threshProp = (Properties) graphProp.get("thresholdProp");
                        if (threshProp != null) {
                            toReturn.put(graphName + "_ThresholdValue", new String[]{threshProp.get("thresholdValue").toString()});
                        }
                        // The stored interval is divided by 60 with integer division, so 300 gives
                        // "5" and 90 gives "1".
                        toReturn.put(graphName + "_PollInterval", new String[]{String.valueOf(Integer.parseInt(graphProp.get("interval").toString()) / 60)});
                    }
                }
            }
            toReturn.put("mssqlmonitors", mssqlMonitors.toArray());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return toReturn;
    }
    
    /**
     * Fetches both tables with no criteria, so every row of each comes back.
     */
    public static DataObject getWMIMSSQLPollData() throws Exception {
        ArrayList wmiPollDataTables = new ArrayList();
        wmiPollDataTables.add("WMIPolledData");
        wmiPollDataTables.add("MSSQLWMIPolledData");
        return DataAccess.get(wmiPollDataTables, (Criteria) null);
    }
    
    public static DataObject getMSSQLServObj(String instanceName)throws Exception {
	// Defaults to the non-snapshot case, which keeps only auto-add definitions for the default
	// instance.
	return getMSSQLServObj(instanceName, false);
    }
    
    /**
     * For a blank or "DEFAULT" instance, selects definitions not named "MSSQL$*", and unless
     * called from the snapshot page, only those with AUTOADD true. For a named instance it selects
     * the exact "MSSQL$<name>" definition. If none exists, it creates one with AUTOADD false and
     * runs the same query again, so the result always includes that definition.
     */
    public static DataObject getMSSQLServObj(String instanceName, boolean isFromDeviceSnapshotPage)throws Exception {
        SelectQuery serviceDefSQ = new SelectQueryImpl(new Table("ServicesDefinition"));
        serviceDefSQ.addSelectColumn(new Column("ServicesDefinition", "*"));
        serviceDefSQ.addSelectColumn(new Column("MSSQLServicesDefinition", "*"));
        serviceDefSQ.addJoin(new Join("ServicesDefinition", "MSSQLServicesDefinition", new String[]{"SERVICEDEFINITIONID"}, new String[]{"SERVICEDEFINITIONID"}, Join.INNER_JOIN));
        Criteria instanceCri = null;
        if (instanceName.trim().equals("") || instanceName.equals("DEFAULT")) {
            // Normalizing a blank name to "DEFAULT" makes the check below skip creating a
            // definition for it.
            instanceName = "DEFAULT"; 
	    if(isFromDeviceSnapshotPage){
		instanceCri = new Criteria(new Column("ServicesDefinition", "SERVICENAME"), "MSSQL$*", QueryConstants.NOT_LIKE);
	    }
	    else{
		instanceCri = new Criteria(new Column("ServicesDefinition", "SERVICENAME"), "MSSQL$*", QueryConstants.NOT_LIKE).and(new Column("MSSQLServicesDefinition", "AUTOADD"), Boolean.TRUE, QueryConstants.EQUAL);
	    }
        } else {
            instanceCri = new Criteria(new Column("ServicesDefinition", "SERVICENAME"), "MSSQL$" + instanceName, QueryConstants.EQUAL);
        }
        serviceDefSQ.setCriteria(instanceCri);
        DataObject mssqlServiceObjs = DataAccess.get(serviceDefSQ);
	if(!instanceName.equals("DEFAULT") && !mssqlServiceObjs.containsTable("ServicesDefinition")){
	    addMSSQLServiceDefinition("MSSQL$"+instanceName, "MSSQL - "+instanceName, Boolean.FALSE, "This service is "+instanceName+" Named instance of MSSQL Server.");
	    mssqlServiceObjs = DataAccess.get(serviceDefSQ);
	}
        return mssqlServiceObjs;
    }
    
    /**
     * Collects the monitors, instance name and selected databases for a dashboard. The trimmed
     * instance name builds the OID match, while the untrimmed name is used for the database lookup
     * and the returned value. On error the map holds whatever was added before it.
     */
    public static Map getMSSQLDashboardDetails(String nameOfTheMO, String instanceName){
	Map toReturn = new HashMap();
	APIUtil util = APIUtil.getInstance();
	try {
	    Properties mssqlProps = util.getMSSQLAssociatedMonitors(nameOfTheMO, MSSQLMonitoringUtil.getMSSQLMatchProps(instanceName.trim()), MSSQLMonitoringUtil.getMSSQLModulesAndDispNamesAsArray());
	    toReturn.put("MSSQLInstanceName", instanceName);
	    toReturn.put("MSSQLMonitors", mssqlProps);
	    toReturn.put("MSSQLDatabases", getSelectedDatabasesForDevice(nameOfTheMO, instanceName));
	} 
	catch (Exception e) {
	    e.printStackTrace();
	}
	return toReturn;
    }

    /**
     * Makes an instance name usable in a WMI class name by removing underscores and dollar signs
     * and replacing "#" with "Number". For example, "A_B$#2" becomes "ABNumber2".
     */
    public static String formatInstanceWithSplChar(String mssqlInstance) {
         String wmiClass=mssqlInstance.replaceAll("_","");
         wmiClass = wmiClass.replaceAll("\\$","");
         wmiClass = wmiClass.replaceAll("#","Number");
         return wmiClass;
    }
    
    /**
     * Agent version of instance discovery. The request names the monitor "MSSQLINSTANCE_LIST", and
     * the reply carries a list of row maps under that same key, each keyed by column name. A null,
     * empty or ErrMsg reply gives an empty list. Names map to instances by the same rules as the
     * WMI path. Exceptions are logged and the list is returned as gathered.
     */
    public static List getAvailableInstancesFromAgent(final String devMOName, String wmiQuery, final String namespace, final List columns) {
        Map mssqlProps = Collections.emptyMap();
        List namedInstances = new ArrayList();
        try {
            final Properties requestDetails = new Properties();
            requestDetails.setProperty("REQUEST_TYPE", "PROPERTY_UPDATE"); //NO I18N
            requestDetails.setProperty("NAMESPACE", namespace); //NO I18N
            requestDetails.setProperty("WMIQUERY", wmiQuery); //NO I18N
            requestDetails.setProperty("MONITOR_NAME", "MSSQLINSTANCE_LIST"); //NO I18N
            requestDetails.setProperty("actionToCall", "discover"); //NO I18N

            mssqlProps = (Map) AgentUtil.getDataforRequestViaAgent(requestDetails, devMOName, Boolean.TRUE);
            if (mssqlProps == null || mssqlProps.isEmpty()) {
                return namedInstances;
            }
            if (mssqlProps.containsKey("ErrMsg")) {
                AgentLogger.printLog(1, "Unable to Fetch MSSQL Instances Using Agent for device " + devMOName + " Error Msg : " + mssqlProps.get("ErrMsg")); //NO I18N
                return namedInstances;
            }

            List instList = (List) mssqlProps.get("MSSQLINSTANCE_LIST"); //NO I18N

            Iterator iter = instList.iterator();
            while (iter.hasNext()) {
                Map dataMap = (Map) iter.next();
                // columns.get(0) is the "Name" column requested by the caller, so it matches the
                // key in each reply row.
                String serviceName = (String) dataMap.get(columns.get(0));
                if (serviceName.startsWith("MSSQL")) { //NO I18N
                    int instanceNameStartIndex = serviceName.indexOf("$"); //NO I18N
                    if (instanceNameStartIndex == -1) {
                        if (serviceName.toUpperCase().equals("MSSQLSERVER")) { //NO I18N
                            namedInstances.add(default_instance);
                        }
                    } else if (serviceName.startsWith("MSSQL$")) { //NO I18N                    
                        namedInstances.add(serviceName.substring(instanceNameStartIndex + 1, serviceName.length()));
                    }
                }
            }
        } catch (Exception e) {
            AgentLogger.printLog(1, "Exception when Fetching MSSQL Instances Using Agent for device " + devMOName); //NO I18N
            e.printStackTrace();
        }
        return (namedInstances);
    }
    
    /**
     * Agent version of database listing. The instance name is sent as MONITOR_NAME, and the
     * database rows come back under that same key. A null, empty or ErrMsg reply gives an empty
     * list. Exceptions are logged and the list is returned as gathered.
     */
    public static List getAvailableDatabasesInAgent(final String devMOName, String wmiQuery, final String namespace, final String instanceName, final List columns) {
        Map mssqlProps = Collections.emptyMap();
        List databases = new ArrayList();
        try {
            final Properties requestDetails = new Properties();
            requestDetails.setProperty("REQUEST_TYPE", "PROPERTY_UPDATE"); // NO I18N
            requestDetails.setProperty("NAMESPACE", namespace); // NO I18N
            requestDetails.setProperty("WMIQUERY", wmiQuery); // NO I18N
            requestDetails.setProperty("MONITOR_NAME", instanceName); // NO I18N
            requestDetails.setProperty("actionToCall", "discover"); // NO I18N

            mssqlProps = (Map) AgentUtil.getDataforRequestViaAgent(requestDetails, devMOName, Boolean.TRUE);
            if (mssqlProps == null || mssqlProps.isEmpty()) {
                return databases;
            }
            if (mssqlProps.containsKey("ErrMsg")) { // NO I18N
                AgentLogger.printLog(1, "Unable to Fetch MSSQL databases Using Agent for device " + devMOName + " Error Msg : " + mssqlProps.get("ErrMsg")); //NO I18N
                return databases;
            }

            List dList = (List) mssqlProps.get(instanceName);
            Iterator iter = dList.iterator();
            while (iter.hasNext()) {
                Map dataMap = (Map) iter.next();
                databases.add((String) dataMap.get(columns.get(0)));
            }
        } catch (Exception e) {
            AgentLogger.printLog(1, "Exception when Fetching MSSQL databases Using Agent for device " + devMOName); //NO I18N
            e.printStackTrace();
        }
        return (databases);
    }
    
    /**
     * Makes sure a WMI collect-data entry exists for the instance form of a base OID. It returns
     * true when the entry is already known or has just been copied. It returns false when the name
     * cache cannot load, no template row is found for the base OID, or the copy fails. The copy
     * duplicates the template's class, with the instance class name, and its polled-data row, then
     * stores them together with MSSQL and custom extension rows.
     */
    public static boolean checkAndAddNamedInstanceWMIEntries(String oid, String namedInstanceName) {
	try {
	    initializeWMICollectDataNamesMap();
	}
	catch (Exception ex) {
	    OpManagerLogger.printErr(1, "Exception while initializing WMICollectDataMames map", ex);
	    return false;
	}
	
	boolean toRet = false;
	// Uses the same formula as addGraph. For example, "MSSQL.Buffer" with SQL2 becomes
	// "MSSQL$SQL2.Buffer.SQL2", which is the key checked in the map.
	String instanceOid = "MSSQL$"+namedInstanceName+oid.substring(5)+"."+namedInstanceName;
	if(!wmiCollectDataNamesMap.containsKey(instanceOid)){ // Instance Oid Not Present. Add Entries
	    try {
		SelectQuery wmiPollDataSQ = new SelectQueryImpl(new Table("WMIClass"));
		wmiPollDataSQ.addSelectColumn(new Column("WMIClass", "*"));
		wmiPollDataSQ.addSelectColumn(new Column("WMIPolledData", "*"));
		wmiPollDataSQ.addSelectColumn(new Column("MSSQLWMIPolledData", "*"));
		wmiPollDataSQ.addSelectColumn(new Column("CustomWMIPolledData", "*"));
		wmiPollDataSQ.addJoin(new Join("WMIClass", "WMIPolledData", new String[] { "CLASSID" }, new String[] { "CLASSID" }, Join.INNER_JOIN));
		wmiPollDataSQ.addJoin(new Join("WMIPolledData", "MSSQLWMIPolledData", new String[] { "COLLECTDATAID" }, new String[] { "COLLECTDATAID" }, Join.INNER_JOIN));
		wmiPollDataSQ.addJoin(new Join("MSSQLWMIPolledData", "CustomWMIPolledData", new String[] { "COLLECTDATAID" }, new String[] { "COLLECTDATAID" }, Join.LEFT_JOIN));
		// With the left join, a null CustomWMIPolledData key picks base MSSQL entries that have no
		// custom row. The copies made below get a custom row, so later template lookups exclude
		// them.
		wmiPollDataSQ.setCriteria(new Criteria(new Column("CustomWMIPolledData", "COLLECTDATAID"), null, QueryConstants.EQUAL).
					    and(new Criteria(new Column("WMIPolledData", "COLLECTDATANAME"), oid, QueryConstants.EQUAL)));
		
		DataObject wmiPollDataObj = DataAccess.get(wmiPollDataSQ);
		WritableDataObject namedInstanceWMIPolledData = new WritableDataObject();
		
		Iterator wmiPolledDataIte = wmiPollDataObj.getRows("WMIClass");
		// Only the first class row is used as the template. With no row, nothing is added and
		// false is returned.
		if(wmiPolledDataIte.hasNext()){
		    Row wmiClassRow = (Row)wmiPolledDataIte.next();
		    String wmiClassName = (String) wmiClassRow.getOriginalValue("CLASSNAME");
		    
		    Row namedInstanceWMIClassRow = new Row("WMIClass");
                    // wmiProps mirrors the new class and polled-data values so the WMI class cache
                    // can be updated without reloading them.
                    Properties wmiProps = new Properties();
		    String className = getNamedInstanceAppendedClassName(wmiClassName, namedInstanceName);
		    namedInstanceWMIClassRow.set("CLASSNAME", className);
		    namedInstanceWMIClassRow.set("NAMESPACE", wmiClassRow.getOriginalValue("NAMESPACE"));
                    wmiProps.setProperty("CLASSNAME", className);
                    wmiProps.setProperty("NAMESPACE", (String) wmiClassRow.getOriginalValue("NAMESPACE"));
		    namedInstanceWMIPolledData.addRow(namedInstanceWMIClassRow);
		    
		    // Picks the template polled-data row that belongs to the chosen class.
		    Row wmiPolledDataRow = wmiPollDataObj.getRow("WMIPolledData", new Criteria(new Column("WMIPolledData", "CLASSID"), wmiClassRow.getOriginalValue("CLASSID"), QueryConstants.EQUAL));
		    String collectDataName = (String) wmiPolledDataRow.get("COLLECTDATANAME");
		    
		    Row namedInstanceWMIPolledDataRow = new Row("WMIPolledData");
		    namedInstanceWMIPolledDataRow.set("COLLECTDATANAME", instanceOid);
                    wmiProps.setProperty("COLLECTDATANAME", instanceOid);
		    // The new polled-data row takes its CLASSID from the new class row, which links the
		    // two rows within the same add.
		    namedInstanceWMIPolledDataRow.set("CLASSID", namedInstanceWMIClassRow.get("CLASSID"));
		    namedInstanceWMIPolledDataRow.set("EXPRESSION", wmiPolledDataRow.get("EXPRESSION"));
                    wmiProps.setProperty("EXPRESSION", (String) wmiPolledDataRow.get("EXPRESSION"));
		    String wmiCriteria = (String)wmiPolledDataRow.get("CRITERIA");
		    namedInstanceWMIPolledDataRow.set("CRITERIA",wmiCriteria);
                    if (wmiCriteria != null) {
                        wmiProps.setProperty("CRITERIA", wmiCriteria);
                    }
		    String wmiInstance = (String)wmiPolledDataRow.get("INSTANCE");
		    namedInstanceWMIPolledDataRow.set("INSTANCE",wmiInstance);
                    if (wmiInstance != null) {
                        wmiProps.setProperty("INSTANCE", wmiInstance);
                    }
		    
		    Row namedInstanceMSSQLWMIPolledDataRow = new Row("MSSQLWMIPolledData");
		    // The MSSQL and custom extension rows reuse the new row's COLLECTDATAID, so all four
		    // rows are stored together as one entry.
		    namedInstanceMSSQLWMIPolledDataRow.set("COLLECTDATAID", namedInstanceWMIPolledDataRow.get("COLLECTDATAID"));

		    Row namedInstanceCustomWMIPolledDataRow = new Row("CustomWMIPolledData");
		    namedInstanceCustomWMIPolledDataRow.set("COLLECTDATAID", namedInstanceMSSQLWMIPolledDataRow.get("COLLECTDATAID"));
		    
		    namedInstanceWMIPolledData.addRow(namedInstanceWMIPolledDataRow);
		    namedInstanceWMIPolledData.addRow(namedInstanceMSSQLWMIPolledDataRow);
		    namedInstanceWMIPolledData.addRow(namedInstanceCustomWMIPolledDataRow);

		    DataAccess.add(namedInstanceWMIPolledData);
                    WMIClassCacheHandler.getInstance().addToWMIClassCache(wmiProps);
		    // Recording the new name keeps the cache in step, so later calls for this instance OID
		    // return true without querying.
		    wmiCollectDataNamesMap.put(instanceOid, instanceOid);
		    toRet= true;
		}
	    }
	    catch(Exception ex){
		OpManagerLogger.printErr(1, "Exception while adding MSSQL Instance WMI PolledData", ex);
		return false;
	    }
	}
	else{ //Already present in map. Return true.
	    toRet = true;
	}
	return toRet;
    }
    
    /**
     * Loads every WMIPolledData COLLECTDATANAME into the shared map on the first call, and later
     * calls return at once. Because the method is synchronized, a thread that waits here sees the
     * map only after the loading thread has filled it.
     */
    private static synchronized void initializeWMICollectDataNamesMap() throws Exception {
	if (wmiCollectDataNamesMap != null) {
	    return;
	}

	wmiCollectDataNamesMap = new ConcurrentHashMap<String, String>();
	DataObject wmiPollDataObj = DataAccess.get("WMIPolledData", (Criteria) null);
	Iterator wmiPollDataIter = wmiPollDataObj.getRows("WMIPolledData");
	while (wmiPollDataIter.hasNext()) {
	    Row wmiPollDataRow = (Row)wmiPollDataIter.next();
	    String collectDataName = (String) wmiPollDataRow.get("COLLECTDATANAME");
	    wmiCollectDataNamesMap.put(collectDataName, collectDataName);
	}
    }
}
