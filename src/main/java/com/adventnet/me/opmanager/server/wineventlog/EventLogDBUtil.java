/*
 * Keeps the database side of event log monitoring: log file names, rules, links between devices
 * and rules, per-device poll settings and a table of devices with their next run time. A lazily
 * built singleton registers its SQL texts once as pooled prepared statement handles. Most methods
 * fetch the wrapper for a handle, bind parameters, run it through NmsUtil.relapi and hand the
 * wrapper back in a finally block; the rest use plain statements or DataAccess queries. New log
 * file and rule IDs come from in-memory counters seeded from the tables' maximum IDs at start, and
 * a cached ID-to-name map of log files backs the rule listings. addLogFile, addRule and updateRule
 * build XML notifications for GetModuleListener, and rule adds, updates and association changes
 * write audit entries through AuditUtil. The bulk and profile association methods chain these
 * steps: check host resource details, link rules, create or activate the device row, then add or
 * move the device's runnable entry.
 */
package com.adventnet.me.opmanager.server.wineventlog;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.CriteriaUtil;
import com.adventnet.me.opmanager.server.util.GetModuleListener;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.NotificationHandler;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.probe.NOCServerCommAPI;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;

import java.net.InetAddress;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class to handle all operations related to DB.
 */
public class EventLogDBUtil
{

    /**
     * Single shared instance, created by getInstance on its first call. It is public and not
     * final, so code that reassigns it changes the instance that later callers of getInstance
     * receive.
     */
    public static EventLogDBUtil handle = null;

    /**
     * Counter behind getLogFileID. initialize sets it to the stored maximum ID when EventLogFile
     * has rows and otherwise leaves it at 1; it is pre-incremented for every new file.
     */
    private int uniqueLogFileID = 1;

    /**
     * Counter behind getRuleID, seeded from max(ID) of EventLogRule in the same way and
     * independent of the log file counter.
     */
    private int uniqueRuleID = 1;

    /**
     * Stays true unless updateFreshStart finds at least one EventLogFile row. While it is true,
     * initialize skips seeding both counters and loading the log file cache.
     */
    private boolean isFreshStart = true;

    private TopoAPI topoApi = null;

    /**
     * Integer handles returned by NmsUtil.relapi.getPreparedStatementID for the SQL texts built in
     * initialize. They are static but are assigned from the private constructor, so they hold real
     * values only after getInstance has run once. A handle is passed to fetchPreparedStatement,
     * and the wrapper it returns must go back through returnPreparedStatement.
     */
    private static int prepareStmtForInsertLogFileID;
    private static int prepareStmtForInsertRuleID;
    private static int prepareStmtForUpdateRuleID;
    private static int prepareStmtForDeleteRuleAssociationID;
    private static int prepareStmtForAssignRuleID;
    private static int prepareStmtForRemoveRuleFromDeviceID;
    private static int prepareStmtForGetRulesForDeviceID;
    private static int prepareStmtForGetActiveDevicesID;
    private static int prepareStmtForGetAllEventLogRulesID;
    private static int prepareStmtForGetAllEventLogRuleNamesID;
    private static int prepareStmtForGetAllEventLogRuleNamesByID;

    private static int prepareStmtForGetObjectID;
    private static int prepareStmtForGetObjectName;
    private static int prepareStmtForCheckRuleID;

    private static int prepareStmtForAddDeviceDetailsID;
    private static int prepareStmtForUpdateDeviceDetailsID;
    private static int prepareStmtForUpdateLastPolledTimeID;
    private static int prepareStmtForGetDeviceDetailsID;
    private static int prepareStmtForCheckStateID;
    private static int prepareStmtForCheckRunnableID;
    private static int prepareStmtForAddIntoRunnableID;
    private static int prepareStmtForUpdateInRunnableID;
    private static int prepareStmtForDeleteFromRunnableID;
    private static int prepareStmtForGetScheduledDevicesID;

    private static int prepareStmtForDeleteDeviceDetailsID;
    private static int prepareStmtForDeleteRuleAssociationToDevID;
    private static int prepareStmtForGetCategoryID;
    private static int prepareStmtForGetDevices;
    private static int prepareStmtToOptimizedPoll;
    private static int prepareStmtForCheckingLogFileID;

    /**
     * Cache mapping a log file ID, as a decimal string, to its file name, read from EventLogFile.
     * fetchLogFileProps fills it only while it is null, and getLogFileProperties replaces it on
     * every call. A file added after the cache was filled stays unknown to the readers of this map
     * until a reload.
     */
    private Properties logFileProps = null;

    /**
     * Maps audit operation keys to IDs. The looked-up value is concatenated with an empty string
     * for the OPERATIONID field, so an absent key is written as the text null.
     */
    Map auditOperations = OpManagerServerUtil.auditOperations;

    /**
     * Constructor
     */
    private EventLogDBUtil()
    {

        // Registers every statement and, on an existing install, seeds the counters and the cache
        // before getInstance publishes the instance through handle.
        initialize();
    }

    /**
     * Get the single instance of EventLogDBUtil
     * 
     * @return EventLogDBUtil
     */
    public synchronized static EventLogDBUtil getInstance()
    {

        // The method is synchronized on the class, so concurrent first calls build only one
        // instance and run initialize once.
        if (handle == null)
        {
            handle = new EventLogDBUtil();
        }
        return handle;
    }

    /*
     * Method to initialise the tables and variables
     */
    private void initialize()
    {

        // Each SQL text below is registered once and kept only as an integer handle. The
        // positional ? order in each text fixes the order in which the methods bind their values.
        String sqlStringForInsertLogFile = new String("insert into EventLogFile values(?,?)");
        prepareStmtForInsertLogFileID = NmsUtil.relapi.getPreparedStatementID(sqlStringForInsertLogFile);

        // No column list is given, so the twelve values must follow the table's column order.
        // addRule and addRuleInDE bind ID, name, logFileID, eventID, source, category, userName,
        // message, eventType, status, FAILURETHRESHOLD and THRESHOLDINTERVAL in that order.
        String sqlStringForInsertRule = new String("insert into EventLogRule values(?,?,?,?,?,?,?,?,?,?,?,?)");
        prepareStmtForInsertRuleID = NmsUtil.relapi.getPreparedStatementID(sqlStringForInsertRule);

        // The rule ID is the last placeholder, as the WHERE key. The name is not among the updated
        // columns, so updateRule cannot rename a rule.
        String sqlStringForUpdateRule = new String("update EventLogRule set logFileID=?,eventID=?,source=?,category=?,userName=?,message=?,eventType=?,status=?,FAILURETHRESHOLD=?,THRESHOLDINTERVAL=? where ID=?");
        prepareStmtForUpdateRuleID = NmsUtil.relapi.getPreparedStatementID(sqlStringForUpdateRule);

        String sqlStringForDeleteRuleAssociation = new String("delete from DeviceToEventLogRuleMap where ruleID=?");
        prepareStmtForDeleteRuleAssociationID = NmsUtil.relapi.getPreparedStatementID(sqlStringForDeleteRuleAssociation);

        String sqlStringForAssignRule = new String("insert into DeviceToEventLogRuleMap values (?,?)");
        prepareStmtForAssignRuleID = NmsUtil.relapi.getPreparedStatementID(sqlStringForAssignRule);

        String sqlStringForRemoveRuleFromDevice = new String("delete from DeviceToEventLogRuleMap where deviceName=? and ruleID=?");
        prepareStmtForRemoveRuleFromDeviceID = NmsUtil.relapi.getPreparedStatementID(sqlStringForRemoveRuleFromDevice);

        String sqlStringForGetRulesForDevice = new String("select ruleID from DeviceToEventLogRuleMap where deviceName=?");
        prepareStmtForGetRulesForDeviceID = NmsUtil.relapi.getPreparedStatementID(sqlStringForGetRulesForDevice);

        // Inner join with ManagedObject on the device name, so a linked device with no
        // ManagedObject row is left out of getDevicesForRules.
        String sqlStringForGetDevices = new String("select deviceName,DISPLAYNAME from DeviceToEventLogRuleMap,ManagedObject where DeviceToEventLogRuleMap.deviceName=ManagedObject.NAME and ruleID=?");
        prepareStmtForGetDevices = NmsUtil.relapi.getPreparedStatementID(sqlStringForGetDevices);

        // active is stored as text; only the exact value 'true' counts here, matching the strings
        // written by addDeviceDetails and compared in canBeScheduled.
        String sqlStringForGetActiveDevices = new String("select deviceName,period from EventLogDeviceInfo where active='true'");
        prepareStmtForGetActiveDevicesID = NmsUtil.relapi.getPreparedStatementID(sqlStringForGetActiveDevices);

        String sqlStringForGetAllRules = new String("select ID,name,logFileID,eventID,source,category,userName,message,eventType,status,FAILURETHRESHOLD,THRESHOLDINTERVAL from EventLogRule");
        prepareStmtForGetAllEventLogRulesID = NmsUtil.relapi.getPreparedStatementID(sqlStringForGetAllRules);

        String sqlStringForGetObject = new String("select name,logFileID,eventID,source,category,userName,message,eventType,status,FAILURETHRESHOLD,THRESHOLDINTERVAL from EventLogRule where ID=?");
        prepareStmtForGetObjectID = NmsUtil.relapi.getPreparedStatementID(sqlStringForGetObject);

        String sqlStringForGetObjectName = new String("select ID,logFileID,eventID,source,category,userName,message,eventType,status,FAILURETHRESHOLD,THRESHOLDINTERVAL from EventLogRule where name=?");
        prepareStmtForGetObjectName = NmsUtil.relapi.getPreparedStatementID(sqlStringForGetObjectName);

        String sqlStringForGetAllRuleNames = new String("select ID,name,logFileID from EventLogRule order by ID");
        prepareStmtForGetAllEventLogRuleNamesID = NmsUtil.relapi.getPreparedStatementID(sqlStringForGetAllRuleNames);

        String sqlStringForGetAllRuleNamesByID = new String("select ID,name from EventLogRule where logFileID=?");
        prepareStmtForGetAllEventLogRuleNamesByID = NmsUtil.relapi.getPreparedStatementID(sqlStringForGetAllRuleNamesByID);

        // The rule name check below uses plain equality unless the database is PostgreSQL.
        String criteriaStr = "=";

        if (PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL"))
        {
            // ilike makes the name match case-insensitive, so "App Rule" and "app rule" count as
            // the same name on PostgreSQL.
            criteriaStr = " ilike ";
        }

        String sqlStringForCheckRule = new String("select name from EventLogRule where name" + criteriaStr + "?");
        prepareStmtForCheckRuleID = NmsUtil.relapi.getPreparedStatementID(sqlStringForCheckRule);

        String sqlStringForGetDeviceDetails = new String("select active,period from EventLogDeviceInfo where deviceName=?");
        prepareStmtForGetDeviceDetailsID = NmsUtil.relapi.getPreparedStatementID(sqlStringForGetDeviceDetails);

        String sqlStringForAddDeviceDetails = new String("insert into EventLogDeviceInfo values(?,?,?,?)");
        prepareStmtForAddDeviceDetailsID = NmsUtil.relapi.getPreparedStatementID(sqlStringForAddDeviceDetails);

        String sqlStringForUpdateDeviceDetails = new String("update EventLogDeviceInfo set active=?,period=? where deviceName=?");
        prepareStmtForUpdateDeviceDetailsID = NmsUtil.relapi.getPreparedStatementID(sqlStringForUpdateDeviceDetails);

        String sqlStringForUpdateLastPolledTime = new String("update EventLogDeviceInfo set lastPolledTime=? where deviceName=?");
        prepareStmtForUpdateLastPolledTimeID = NmsUtil.relapi.getPreparedStatementID(sqlStringForUpdateLastPolledTime);

        // A row exists only when the device has both an EventLogDeviceInfo row and a ManagedObject
        // row; canBeScheduled reads active and MANAGED from it.
        String sqlStringForCheckState = new String("select active,MANAGED from EventLogDeviceInfo,ManagedObject where EventLogDeviceInfo.deviceName=ManagedObject.NAME AND EventLogDeviceInfo.deviceName=?");
        prepareStmtForCheckStateID = NmsUtil.relapi.getPreparedStatementID(sqlStringForCheckState);

        String sqlStringForCheckRunnable = new String("select deviceName from EventLogRunnable where deviceName=?");
        prepareStmtForCheckRunnableID = NmsUtil.relapi.getPreparedStatementID(sqlStringForCheckRunnable);

        String sqlStringForAddIntoRunnable = new String("insert into EventLogRunnable values(?,?)");
        prepareStmtForAddIntoRunnableID = NmsUtil.relapi.getPreparedStatementID(sqlStringForAddIntoRunnable);

        String sqlStringForUpdateInRunnable = new String("update EventLogRunnable set timeVal=? where deviceName=?");
        prepareStmtForUpdateInRunnableID = NmsUtil.relapi.getPreparedStatementID(sqlStringForUpdateInRunnable);

        String sqlStringForDeleteFromRunnable = new String("delete from EventLogRunnable where deviceName=?");
        prepareStmtForDeleteFromRunnableID = NmsUtil.relapi.getPreparedStatementID(sqlStringForDeleteFromRunnable);

        // Selects the half-open window timeVal >= start and < end in run-time order. Devices whose
        // AGENTTYPE equals the bound value are dropped, while a null AGENTTYPE is kept explicitly
        // because != alone does not match null in SQL.
        String sqlStringForGetScheduledDevices = new String("select deviceName from EventLogRunnable elr "
            +"INNER JOIN OpManagerObject oo on elr.deviceName=oo.NAME where timeVal>=? and timeVal<? and (oo.AGENTTYPE!=? or oo.AGENTTYPE is null) order by timeVal");
        prepareStmtForGetScheduledDevicesID = NmsUtil.relapi.getPreparedStatementID(sqlStringForGetScheduledDevices);

        String sqlStringForDeleteDeviceDetails = new String("delete from EventLogDeviceInfo where deviceName=?");
        prepareStmtForDeleteDeviceDetailsID = NmsUtil.relapi.getPreparedStatementID(sqlStringForDeleteDeviceDetails);

        String sqlStringForDeleteRuleAssociationToDev = new String("delete from DeviceToEventLogRuleMap where deviceName=?");
        prepareStmtForDeleteRuleAssociationToDevID = NmsUtil.relapi.getPreparedStatementID(sqlStringForDeleteRuleAssociationToDev);

        String sqlStringForGetCategory = new String("select CATEGORY from OpManagerObject where NAME=?");
        prepareStmtForGetCategoryID = NmsUtil.relapi.getPreparedStatementID(sqlStringForGetCategory);

        String sqlStringForCheckingLogFile = new String("select count(*) from EventLogFile where logFile=?");
        prepareStmtForCheckingLogFileID = NmsUtil.relapi.getPreparedStatementID(sqlStringForCheckingLogFile);

        // Joins device links to rules and rules to log files, so one query yields each log file
        // and event ID monitored on a device, sorted so that rows for the same file arrive
        // together.
        String sqlStringToOptimizedPoll = new String ("SELECT logfile,eventid FROM devicetoeventlogrulemap dem INNER JOIN eventlogrule er ON dem.ruleid=er.id INNER JOIN eventlogfile ef ON er.logfileid=ef.id where devicename=? ORDER BY logfile,eventid");
        prepareStmtToOptimizedPoll = NmsUtil.relapi.getPreparedStatementID(sqlStringToOptimizedPoll);

        // Must run before the fetch calls, because it decides whether there is stored data to seed
        // from.
        updateFreshStart();
        if (!isFreshStart)
        {
            // Counters continue from the stored maxima, so newly issued IDs come after the
            // existing rows.
            fetchEventLogIDFromDB();
            fetchRuleIDFromDB();

            fetchLogFileProps();
        }

    }

    /**
     * Loads the log file cache once. It is synchronized so that two threads finding the cache null
     * do not both query, and later calls leave an existing cache untouched.
     */
    public synchronized void fetchLogFileProps()
    {
        if (logFileProps == null)
        {
            logFileProps = getLogFileProps();
        }
    }

    /*
     * Method to get the latest ID for the Log File stored in DB
     */
    private void fetchEventLogIDFromDB()
    {

        ResultSet rs = null;
        Statement stmt = null;

        try
        {
            // max(ID) always returns one row. On an empty table its value is SQL NULL, which
            // getInt reads as 0.
            String query = "select max(ID) from EventLogFile";
            stmt = ConnectionPool.getInstance().getConnection().createStatement();

            rs = stmt.executeQuery(query);
            if (rs.next())
            {
                uniqueLogFileID = rs.getInt(1);
            }

        }
        catch (Exception e)
        {
            // On any failure the counter keeps its current value.
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
            }
            catch (Exception e)
            {

            }
            try
            {
                if (stmt != null)
                {
                    stmt.close();
                }
            }
            catch (Exception e)
            {

            }
        }
    }

    /*
     * Method to get the latest ID for the Rule stored in DB
     */
    private void fetchRuleIDFromDB()
    {

        ResultSet rs = null;
        Statement stmt = null;

        try
        {
            String query = "select max(ID) from EventLogRule";
            stmt = ConnectionPool.getInstance().getConnection().createStatement();

            rs = stmt.executeQuery(query);
            if (rs.next())
            {
                uniqueRuleID = rs.getInt(1);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
            }
            catch (Exception e)
            {

            }
            try
            {
                if (stmt != null)
                {
                    stmt.close();
                }
            }
            catch (Exception e)
            {

            }
        }
    }

    /*
     * Method to get a unique id for each logFile
     */
    private synchronized int getLogFileID()
    {

        // Pre-increment under the instance lock: with the counter seeded at 7, the next call
        // returns 8 and stores 8, so two threads never receive the same value.
        return ++uniqueLogFileID;
    }

    /*
     * Method to get a unique id for each monitor/rule
     */
    private synchronized int getRuleID()
    {

        // Same scheme as getLogFileID, applied to rule IDs.
        return ++uniqueRuleID;
    }

    /**
     * Method to add a Non-standard log file into the DB
     * 
     * @param logFileName
     *            (String)
     * @return ID for the instance stored in the DB
     */
    public int addLogFile(String logFileName)
    {

        // Delegates with fromCentral set to false, so the new file is also passed to
        // sendDataToAll.
        return addLogFile(logFileName, false);
    }

    /**
     * Method to add a Non-standard log file into the DB and send its data to
     * the central server unless fromCentral is set
     * 
     * @param logFileName
     *            (String)
     * @param fromCentral
     *            (boolean)
     * @return ID for the instance stored in the DB
     */
    public int addLogFile(String logFileName, boolean fromCentral)
    {

        // The ID is taken before the insert and is not given back on failure, so a failed insert
        // leaves a gap in the sequence.
        int id = getLogFileID();

        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForInsertLogFileID);

        try
        {
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            preparedStmt.setInt(1, id);
            preparedStmt.setString(2, logFileName);
            NmsUtil.relapi.executeUpdate(preparedStmt);

            Properties toBeSent = new Properties();
            toBeSent.setProperty("name", logFileName);
            // The notification is sent only after the insert has run; if the insert throws,
            // nothing is sent and -1 is returned.
            sendDataToAll(toBeSent, fromCentral, "File");

        }
        catch (Exception e)
        {
            e.printStackTrace();
            id = -1;
        }
        finally
        {
            // The wrapper is returned on both the success and the failure path, so the pooled
            // statement is available to the next caller.
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return id;
    }

    /**
     * Method to add a Non-standard log file into the DE local DB
     * 
     * @param logFileName
     *            (String)
     */
    public void addLogFileInDE(String logFileName)
    {

        // Inserts the file under a new ID but sends no notification and reports nothing to the
        // caller; a failure is only printed.
        int id = getLogFileID();

        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForInsertLogFileID);

        try
        {
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            preparedStmt.setInt(1, id);
            preparedStmt.setString(2, logFileName);
            NmsUtil.relapi.executeUpdate(preparedStmt);

        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;

        }
        finally
        {
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
    }

    /**
     * Method to add a Rule into the DB
     * 
     * @param rule
     *            (EventLogRule)
     * @return ID for the instance stored in the DB
     */
    public int addRule(EventLogRule rule)
    {

        return addRule(rule, false);
    }

    /**
     * Method to add a Rule into the DB and send its data to the central
     * server unless fromCentral is set
     * 
     * @param rule
     *            (EventLogRule)
     * @param fromCentral
     *            (boolean)
     * @return ID for the instance stored in the DB
     */
    public int addRule(EventLogRule rule, boolean fromCentral)
    {

        // The rule ID is reserved up front. On failure it is not reused and the caller receives
        // -1.
        int id = getRuleID();

        // Sending Audit Params
        Properties auditProps = new Properties();
        // A null thread-local map means no API request context is attached; in that case the
        // finally block adds the System user and the local host as the client.
        Properties auditMap = (Properties) APIThreadLocal.get();
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForInsertRuleID);

        try
        {
            // OPERATIONID, TIME and MOID are set before the insert, so the audit entry written in
            // finally has them whether the insert succeeds or not. MOID is fixed at -1 here, while
            // the association methods look up the device's ID.
            auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.addeventrule") + "");
            auditProps.put("TIME", System.currentTimeMillis() + "");
            auditProps.put("MOID", -1);

            PreparedStatement preparedStmt = ps.getPreparedStatement();
            preparedStmt.setInt(1, id);
            preparedStmt.setString(2, rule.getName());
            preparedStmt.setInt(3, rule.getLogFile());
            preparedStmt.setString(4, rule.getEventID());
            preparedStmt.setString(5, rule.getSource());
            preparedStmt.setString(6, rule.getCategory());
            preparedStmt.setString(7, rule.getUser());
            preparedStmt.setString(8, rule.getMessage());
            preparedStmt.setInt(9, rule.getEventType());
            preparedStmt.setInt(10, rule.getStatus());
            preparedStmt.setInt(11, rule.getFailureThreshold());
            // THRESHOLDINTERVAL is bound as a long; the other numeric fields are bound as ints.
            preparedStmt.setLong(12, rule.getThresholdInterval());

            NmsUtil.relapi.executeUpdate(preparedStmt);
            // The notification payload carries every rule column except the local ID.
            Properties toBeSent = new Properties();
            toBeSent.setProperty("name", rule.getName());
            toBeSent.setProperty("logFileID", String.valueOf(rule.getLogFile()));
            toBeSent.setProperty("eventID", rule.getEventID());
            toBeSent.setProperty("source", rule.getSource());
            toBeSent.setProperty("category", rule.getCategory());
            toBeSent.setProperty("userName", rule.getUser());
            toBeSent.setProperty("message", rule.getMessage());
            toBeSent.setProperty("eventType", String.valueOf(rule.getEventType()));
            toBeSent.setProperty("status", String.valueOf(rule.getStatus()));
            toBeSent.setProperty("FAILURETHRESHOLD", String.valueOf(rule.getFailureThreshold()));
            toBeSent.setProperty("THRESHOLDINTERVAL", String.valueOf(rule.getThresholdInterval()));

            sendDataToAll(toBeSent, fromCentral, "Rule");

            // The success description formats the rule name into the localized message with LEVEL
            // 3; the failure branch uses LEVEL 1.
            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.eventlog.add.success"), rule.getName()));
            auditProps.put("LEVEL", 3);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            id = -1;

            auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.eventlog.add.failure"));
            auditProps.put("LEVEL", 1);
        }
        finally
        {
            try
            {
                // The System user and the local host address are added only when there is no
                // thread-local context; with a context, this method adds neither field.
                if (auditMap == null)
                {
                    auditProps.put("USERNAME", "System");
                    auditProps.put("CLIENTADDRESS", InetAddress.getLocalHost().toString());
                }
                AuditUtil.getInstance().auditEntry(auditProps);
                NmsUtil.relapi.returnPreparedStatement(ps);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

        }

        return id;
    }

    /**
     * Method to add a Rule into the DB by setting a new id into the given
     * query and executing it
     * 
     * @param qry
     *            (PreparedStatement)
     */
    @Deprecated
    public void addRuleInDE(PreparedStatement qry)
    {

        // The caller must supply a statement whose first parameter is the rule ID and whose other
        // parameters are already bound; this method sets only parameter 1 before running it.
        int id = getRuleID();

        try
        {
            qry.setInt(1, id);
            NmsUtil.relapi.executeUpdate(qry);
            Vector v = new Vector();
            v.addElement(id + "");
            // After the insert, the new ID is passed as a one-element string vector to
            // NotificationHandler.insertEventLogRules, and CriteriaUtil.updateRules is called.
            // Both steps are skipped if the insert throws.
            NotificationHandler.getInstance().insertEventLogRules(v);
            CriteriaUtil.getInstance().updateRules();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Method to add a Rule described by the given properties into the DB
     * with a new id
     * 
     * @param props
     *            (Properties)
     */
    public void addRuleInDE(Properties props)
    {
        // Builds the insert from the property keys name, logFileID, eventID, source, category,
        // userName, message, eventType, status, FAILURETHRESHOLD and THRESHOLDINTERVAL, which are
        // the same keys addRule sends.
        int id = getRuleID();
        PreparedStatementWrapper psw = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForInsertRuleID);
        PreparedStatement ps;
        try
        {
            ps = psw.getPreparedStatement();

            ps.setLong(1, id);
            ps.setString(2, props.getProperty("name"));
            // A missing or non-numeric value under a numeric key makes valueOf throw before the
            // insert, so no row is written and the error is only logged.
            ps.setInt(3, Integer.valueOf(props.getProperty("logFileID")));
            ps.setString(4, props.getProperty("eventID"));
            ps.setString(5, props.getProperty("source"));
            ps.setString(6, props.getProperty("category"));
            ps.setString(7, props.getProperty("userName"));
            ps.setString(8, props.getProperty("message"));
            ps.setInt(9, Integer.valueOf(props.getProperty("eventType")));
            ps.setInt(10, Integer.valueOf(props.getProperty("status")));
            ps.setInt(11, Integer.valueOf(props.getProperty("FAILURETHRESHOLD")));
            ps.setLong(12, Long.valueOf(props.getProperty("THRESHOLDINTERVAL")));

            // Runs the statement directly instead of through NmsUtil.relapi.executeUpdate.
            ps.executeUpdate();
            Vector v = new Vector();
            v.addElement(id + "");
            // The post-insert steps here are the same as in the statement-based overload.
            NotificationHandler.getInstance().insertEventLogRules(v);
            CriteriaUtil.getInstance().updateRules();
        }
        catch (Exception ex)
        {
            OpManagerLogger.printErr(1, "EventLogDBUtil::Exception while executing query in addRuleInDE", ex);
        }
        finally
        {
            NmsUtil.relapi.returnPreparedStatement(psw);
        }
    }

    /**
     * Method to update a rule
     * 
     * @param rule
     *            (EventLogRule)
     */
    public void updateRule(EventLogRule rule)
    {

        // Overwrites every stored column except name and ID with the rule's values. The row is
        // found by getRuleID, so that must hold an existing ID; otherwise no row changes and the
        // success audit is still written.
        Properties auditProps = new Properties();
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForUpdateRuleID);
        try
        {
            auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.updateeventrule") + "");
            auditProps.put("TIME", System.currentTimeMillis() + "");
            auditProps.put("MOID", -1);
            PreparedStatement preparedStmt = ps.getPreparedStatement();

            preparedStmt.setInt(1, rule.getLogFile());
            preparedStmt.setString(2, rule.getEventID());
            preparedStmt.setString(3, rule.getSource());
            preparedStmt.setString(4, rule.getCategory());
            preparedStmt.setString(5, rule.getUser());
            preparedStmt.setString(6, rule.getMessage());
            preparedStmt.setInt(7, rule.getEventType());
            preparedStmt.setInt(8, rule.getStatus());
            preparedStmt.setInt(9, rule.getFailureThreshold());
            preparedStmt.setLong(10, rule.getThresholdInterval());
            // Parameter 11 is the WHERE key and must stay last to match the update text.
            preparedStmt.setInt(11, rule.getRuleID());

            NmsUtil.relapi.executeUpdate(preparedStmt);

            // notifying the other servers about the change
            Properties toBeSent = new Properties();
            toBeSent.setProperty("logFileID", String.valueOf(rule.getLogFile()));
            toBeSent.setProperty("eventID", rule.getEventID());
            toBeSent.setProperty("source", rule.getSource());
            toBeSent.setProperty("category", rule.getCategory());
            toBeSent.setProperty("userName", rule.getUser());
            toBeSent.setProperty("message", rule.getMessage());
            toBeSent.setProperty("eventType", String.valueOf(rule.getEventType()));
            toBeSent.setProperty("status", String.valueOf(rule.getStatus()));
            toBeSent.setProperty("FAILURETHRESHOLD", String.valueOf(rule.getFailureThreshold()));
            toBeSent.setProperty("THRESHOLDINTERVAL", String.valueOf(rule.getThresholdInterval()));
            toBeSent.setProperty("ID", String.valueOf(rule.getRuleID()));
            // The change is sent only when the server role is 1, through sendUpdateDeleteDataToAll
            // with module 221, operation "update" and operation type 1. On any other role the
            // update stays local.
            if (NmsUtil.getServerRole() == 1)
            {
                sendUpdateDeleteDataToAll(toBeSent, 221, "update", 1);
            }
            // The description is prefixed with the rule name from the passed object, not from the
            // table.
            auditProps.put("DESCRIPTION", rule.getName() + " - " + NmsUtil.GetString("webclient.admin.eventlog.modify.success"));
            auditProps.put("LEVEL", 3);
        }
        catch (Exception e)
        {
            e.printStackTrace();

            auditProps.put("DESCRIPTION", rule.getName() + " - " + NmsUtil.GetString("webclient.audit.eventlog.modify.failure"));
            auditProps.put("LEVEL", 1);
        }
        finally
        {
            try
            {
                // The audit entry is written in finally, so both the success description and the
                // failure description are recorded.
                AuditUtil.getInstance().auditEntry(auditProps);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
    }

    /**
     * Method to assign a monitor to a device
     * 
     * @param deviceName
     *            (String)
     * @param ruleID
     *            (int)
     * @return status of the opertion
     */
    public boolean assignRuleToDevice(String deviceName, int ruleID)
    {

        // Starts true and is cleared only by an exception, so the method returns true when the
        // insert and the name lookup both complete.
        boolean isRule = true;

        // Sending Audit Params
        Properties auditProps = new Properties();
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForAssignRuleID);

        auditProps.put("OPERATIONID", (Long) auditOperations.get("webclient.audit.addeventrule") + "");
        auditProps.put("TIME", System.currentTimeMillis() + "");
        // MOID is the device's ID from MODBUtil, written as a string.
        auditProps.put("MOID", MODBUtil.getInstance().getMoID(deviceName) + "");

        try
        {

            PreparedStatement preparedStmt = ps.getPreparedStatement();

            preparedStmt.setString(1, deviceName);
            preparedStmt.setInt(2, ruleID);
            NmsUtil.relapi.executeUpdate(preparedStmt);

            // The rule is read back only to put its name in the audit description.
            EventLogRule er = getRuleObject(ruleID);
            String monName = er.getName() + " - ";
            auditProps.put("DESCRIPTION", monName + NmsUtil.GetString("webclient.audit.eventlogmon.associate.success"));
            auditProps.put("LEVEL", 3);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            isRule = false;

            // The failure text carries the numeric rule ID instead of the name.
            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.eventlog.associate.failure"), ruleID));
            auditProps.put("LEVEL", 1);
        }
        finally
        {
            Properties auditMap = (Properties) APIThreadLocal.get();
            // Defaults are added when there is no context, or when the context holds neither
            // USERNAME nor CLIENTADDRESS; a context with either key leaves both unset. The client
            // here is the canonical host name, while addRule uses InetAddress.toString.
            if ((auditMap == null) || ((auditMap != null) && !auditMap.containsKey("USERNAME") && !auditMap.containsKey("CLIENTADDRESS")))
            {
                auditProps.put("USERNAME", "System");
                try
                {
                    auditProps.put("CLIENTADDRESS", InetAddress.getLocalHost().getCanonicalHostName());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            AuditUtil.getInstance().auditEntry(auditProps);
            NmsUtil.relapi.returnPreparedStatement(ps);

        }
        return isRule;
    }

    /**
     * Method to remove a rule from device
     * 
     * @param deviceName
     *            (String)
     * @param ruleID
     *            (int)
     * @return status of the operation
     */
    public boolean removeRuleFromDevice(String deviceName, int ruleID)
    {

        boolean isRule = true;

        // Sending Audit Params
        Properties auditProps = new Properties();
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForRemoveRuleFromDeviceID);
        // Uses the same OPERATIONID key as assignRuleToDevice and addRule; MOID is the device's
        // ID.
        auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.addeventrule") + "");
        auditProps.put("TIME", System.currentTimeMillis() + "");
        auditProps.put("MOID", MODBUtil.getInstance().getMoID(deviceName) + "");

        try
        {
            PreparedStatement preparedStmt = ps.getPreparedStatement();

            preparedStmt.setString(1, deviceName);
            preparedStmt.setInt(2, ruleID);
            // Deleting a link that does not exist affects no rows and still counts as success.
            NmsUtil.relapi.executeUpdate(preparedStmt);
            EventLogRule er = getRuleObject(ruleID);
            String monName = er.getName() + " - ";
            auditProps.put("DESCRIPTION", monName + NmsUtil.GetString("webclient.audit.eventlogmon.dissociate.success"));
            auditProps.put("LEVEL", 3);
        }
        catch (Exception e)
        {
            isRule = false;
            e.printStackTrace();

            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.eventlog.remove.failure"), ruleID));
            auditProps.put("LEVEL", 3);
        }
        finally
        {
            try
            {
                AuditUtil.getInstance().auditEntry(auditProps);
                NmsUtil.relapi.returnPreparedStatement(ps);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        return isRule;
    }

    /**
     * Method to retrieve all rules stored in the DB
     * 
     * @return Hashtable containing EventLogRule objects
     */
    public Hashtable getAllEventLogRules()
    {

        // Fills the log file cache if it is empty, because each rule is grouped under its file's
        // name from that cache.
        if (logFileProps == null)
        {
            fetchLogFileProps();
        }
        Hashtable toReturn = new Hashtable();

        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetAllEventLogRulesID);
        ResultSet rs = null;

        try
        {

            PreparedStatement preparedStmt = ps.getPreparedStatement();
            rs = NmsUtil.relapi.executeQuery(preparedStmt);

            while (rs.next())
            {

                EventLogRule rule = new EventLogRule();
                rule.setRuleID(rs.getInt(1));
                rule.setName(rs.getString(2));

                int logFileID = rs.getInt(3);
                rule.setLogFile(logFileID);
                rule.setEventID(rs.getString(4));
                rule.setSource(rs.getString(5));
                rule.setCategory(rs.getString(6));
                rule.setUser(rs.getString(7));
                rule.setMessage(rs.getString(8));
                rule.setEventType(rs.getInt(9));
                rule.setStatus(rs.getInt(10));
                rule.setFailureThreshold(rs.getInt(11));
                rule.setThresholdInterval(rs.getLong(12));

                // A rule whose logFileID has no cached name is printed and skipped, so it is
                // absent from the result.
                String logFileName = logFileProps.getProperty(logFileID + "");
                if (logFileName == null)
                {
                    System.err.println("logFileName not found for the Rule " + rule.getName());
                    continue;
                }

                // The result has two levels: log file name to a Hashtable of rule ID string to
                // EventLogRule. For example, rules 3 and 5 on file ID 1 named Application give
                // {Application={3=rule3, 5=rule5}}.
                Hashtable ruleHash = (Hashtable) toReturn.get(logFileName);
                if (ruleHash == null)
                {
                    ruleHash = new Hashtable();
                    ruleHash.put(rule.getRuleID() + "", rule);
                    toReturn.put(logFileName, ruleHash);
                }
                else
                {
                    ruleHash.put(rule.getRuleID() + "", rule);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
            }
            catch (Exception e)
            {

            }
            NmsUtil.relapi.returnPreparedStatement(ps);

        }
        return toReturn;
    }
    
    
    /**
     * Method to checking the log file is exists.
     * 
     * @param logFileName
     *            (String)
     * @return status of the operation
     */
    public boolean isLogFileExists(String logFileName)
    {
        
        // count(*) returns one row; the flag is set when that count is above zero, and any error
        // leaves the answer false.
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForCheckingLogFileID);
        ResultSet rs = null;
        boolean isExists = false;

        try
        {
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            
            preparedStmt.setString(1, logFileName);
            rs = NmsUtil.relapi.executeQuery(preparedStmt);

            while (rs.next())
            {
              int logFileCount = rs.getInt(1);
              if (logFileCount > 0) {
                isExists = true;
              }
            }
        }
        catch (Exception excep)
        {
            excep.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (Exception excep)
                {
                    System.err.println("Exception occured while trying to close the resultSet");
                    excep.printStackTrace();
                }
            }
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return isExists;
    }

    /**
     * Method to get a Rule object for the corresponding ID stored in DB
     * 
     * @param ruleID
     *            (int)
     * @return EventLogRule object
     */
    public EventLogRule getRuleObject(int ruleID)
    {

        EventLogRule rule = null;
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetObjectID);
        ResultSet rs = null;
        try
        {

            PreparedStatement preparedStmt = ps.getPreparedStatement();

            preparedStmt.setInt(1, ruleID);
            rs = NmsUtil.relapi.executeQuery(preparedStmt);

            // Only the first row is used. The method returns null when no rule has this ID or the
            // query fails.
            if (rs.next())
            {

                rule = new EventLogRule();
                // The ID is copied from the argument because the query does not select it.
                rule.setRuleID(ruleID);
                rule.setName(rs.getString(1));
                rule.setLogFile(rs.getInt(2));
                rule.setEventID(rs.getString(3));
                rule.setSource(rs.getString(4));
                rule.setCategory(rs.getString(5));
                rule.setUser(rs.getString(6));
                rule.setMessage(rs.getString(7));
                rule.setEventType(rs.getInt(8));
                rule.setStatus(rs.getInt(9));
                rule.setFailureThreshold(rs.getInt(10));
                rule.setThresholdInterval(rs.getLong(11));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
            }
            catch (Exception e)
            {

            }
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return rule;
    }

    /**
     * Method to get a Rule object for the corresponding name stored in DB
     * 
     * @param ruleName
     *            (String)
     * @return EventLogRule object
     */
    public EventLogRule getRuleObjectForRuleName(String ruleName)
    {

        EventLogRule rule = null;
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetObjectName);
        ResultSet rs = null;
        try
        {

            PreparedStatement preparedStmt = ps.getPreparedStatement();

            // Matches the name with exact equality, unlike the ilike check that isEventRulePresent
            // uses on PostgreSQL. If several rules share the name, the first row returned wins.
            preparedStmt.setString(1, ruleName);
            rs = NmsUtil.relapi.executeQuery(preparedStmt);

            if (rs.next())
            {

                rule = new EventLogRule();
                rule.setRuleID(rs.getInt(1));
                rule.setName(ruleName);
                rule.setLogFile(rs.getInt(2));
                rule.setEventID(rs.getString(3));
                rule.setSource(rs.getString(4));
                rule.setCategory(rs.getString(5));
                rule.setUser(rs.getString(6));
                rule.setMessage(rs.getString(7));
                rule.setEventType(rs.getInt(8));
                rule.setStatus(rs.getInt(9));
                rule.setFailureThreshold(rs.getInt(10));
                rule.setThresholdInterval(rs.getLong(11));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
            }
            catch (Exception e)
            {
            }
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return rule;
    }

    /**
     * Method to get all Rule names stored in the DB
     * 
     * @return Hashtable
     */
    public Hashtable getAllEventLogRuleNames()
    {

        if (logFileProps == null)
        {
            fetchLogFileProps();
        }
        Hashtable toReturn = new Hashtable();

        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetAllEventLogRuleNamesID);
        ResultSet rs = null;

        try
        {

            PreparedStatement preparedStmt = ps.getPreparedStatement();
            rs = NmsUtil.relapi.executeQuery(preparedStmt);

            while (rs.next())
            {
                Properties ruleProp = new Properties();
                ruleProp.setProperty("ruleID", rs.getInt(1) + "");
                ruleProp.setProperty("name", rs.getString(2));

                // Groups by the numeric log file ID as a string, not by file name as
                // getAllEventLogRules does. The query orders by ID, so each list is in ascending
                // rule ID: rows (2,A,1) and (4,B,1) give
                // {"1"=[{ruleID=2,name=A},{ruleID=4,name=B}]}.
                String logFileID = (rs.getInt(3) + "");

                ArrayList rulesList = (ArrayList) toReturn.get(logFileID);
                if (rulesList == null)
                {
                    rulesList = new ArrayList();
                    toReturn.put(logFileID, rulesList);
                }

                rulesList.add(ruleProp);

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
            }
            catch (Exception e)
            {

            }
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return toReturn;
    }

    /**
     * Method to get the Rule names for a log file ID stored in the DB
     * 
     * @param logID
     *            (int)
     * @return Properties
     */
    public Properties getAllEventLogRuleNamesByLogID(int logID)
    {

        if (logFileProps == null)
        {
            fetchLogFileProps();
        }
        Properties toReturn = new Properties();

        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetAllEventLogRuleNamesByID);
        ResultSet rs = null;

        Vector list = new Vector();
        Vector disList = new Vector();
        try
        {

            PreparedStatement preparedStmt = ps.getPreparedStatement();
            // list and displayList are parallel: index i of each describes the same rule.
            preparedStmt.setInt(1, logID);
            rs = NmsUtil.relapi.executeQuery(preparedStmt);

            while (rs.next())
            {
                list.add((rs.getInt(1) + ""));
                // list keeps the raw ID string, while displayList holds the rule name after
                // NmsUtil.GetString.
                disList.add(NmsUtil.GetString((rs.getString(2))));
            }

            // Both keys are set only when the query succeeds. On failure the returned Properties
            // is empty, so a caller reading "list" gets null.
            toReturn.put("list", list);
            toReturn.put("displayList", disList);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
            }
            catch (Exception e)
            {

            }
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return toReturn;

    }

    /**
     * Method to reload and get the ID and logFileName for each log file
     * stored
     * 
     * @return Properties mapping ID to logFileName
     */
    public Properties getLogFileProperties()
    {
        // Unlike fetchLogFileProps, this always rereads the table and replaces the cache, and it
        // is not synchronized.
        logFileProps = getLogFileProps();
        return logFileProps;
    }

    /**
     * Reads EventLogFile into pairs of ID string to file name. On an error it returns whatever
     * rows were read before the failure, which may be none.
     */
    private Properties getLogFileProps()
    {
        Properties toReturn = new Properties();

        ResultSet rs = null;
        Statement stmt = null;

        try
        {
            String query = "select ID,logFile from EventLogFile";
            stmt = ConnectionPool.getInstance().getConnection().createStatement();

            rs = stmt.executeQuery(query);
            while (rs.next())
            {

                toReturn.setProperty(rs.getInt(1) + "", rs.getString(2));

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
            }
            catch (Exception e)
            {

            }
            try
            {
                if (stmt != null)
                {
                    stmt.close();
                }
            }
            catch (Exception e)
            {

            }
        }
        return toReturn;

    }

    /**
     * Method to retrieve the monitors associated with a device
     * 
     * @param deviceName
     *            (String)
     * 
     * @return ArrayList containing the monitorID strings
     */
    public ArrayList getRulesForDevice(String deviceName)
    {

        // Rule IDs are returned as strings such as "3"; associateFromMonitorProfile relies on this
        // when it removes them from its own list of strings.
        ArrayList toReturn = new ArrayList();

        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetRulesForDeviceID);
        ResultSet rs = null;
        try
        {

            PreparedStatement preparedStmt = ps.getPreparedStatement();
            preparedStmt.setString(1, deviceName);
            rs = NmsUtil.relapi.executeQuery(preparedStmt);
            while (rs.next())
            {

                toReturn.add(rs.getString(1));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (Exception e)
                {

                }
            }
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return toReturn;
    }

    /**
     * Method to get all devices linked to a particular eventlog rule
     * 
     * @param ruleID
     * @return Properties with the device names and display names
     */
    public Properties getDevicesForRules(String ruleID)
    {
        Properties toReturn = new Properties();
        Vector list = new Vector();
        Vector displayList = new Vector();
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetDevices);
        ResultSet rs = null;
        try
        {
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            // A non-numeric ruleID throws inside the try, so the result still holds both keys,
            // with empty lists.
            preparedStmt.setInt(1, Integer.parseInt(ruleID));
            rs = NmsUtil.relapi.executeQuery(preparedStmt);
            while (rs.next())
            {
                String name = rs.getString(1);
                String displayName = rs.getString(2);
                list.add(name);
                displayList.add(displayName);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (Exception e)
                {

                }
            }
            NmsUtil.relapi.returnPreparedStatement(ps);
        }

        // The keys are set after finally, so both are present on every return; the two lists are
        // parallel.
        toReturn.put("list", list);
        toReturn.put("displayList", displayList);

        return toReturn;

    }

    /**
     * Method to get the active devices stored in DB
     * 
     * @return Properties containing deviceName and Period for every device
     */
    public Properties getActiveDevices()
    {

        Properties toReturn = new Properties();
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetActiveDevicesID);
        ResultSet rs = null;
        try
        {

            PreparedStatement preparedStmt = ps.getPreparedStatement();

            rs = NmsUtil.relapi.executeQuery(preparedStmt);

            while (rs.next())
            {
                // Maps device name to period string. If a name appeared twice, the later
                // setProperty would replace the earlier one.
                toReturn.setProperty(rs.getString(1), rs.getInt(2) + "");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (Exception e)
                {

                }
            }
            NmsUtil.relapi.returnPreparedStatement(ps);
        }

        return toReturn;
    }

    /**
     * Method to add device details into the DB
     * 
     * @param deviceProp
     *            (Properties)
     */
    public void addDeviceDetails(Properties deviceProp)
    {

        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForAddDeviceDetailsID);

        try
        {

            PreparedStatement preparedStmt = ps.getPreparedStatement();
            // Expects deviceName, active, period and lastPolledTime. A missing or non-numeric
            // period or lastPolledTime makes parsing throw, and no row is written.
            preparedStmt.setString(1, deviceProp.getProperty("deviceName"));
            preparedStmt.setString(2, deviceProp.getProperty("active"));
            preparedStmt.setInt(3, Integer.parseInt(deviceProp.getProperty("period")));
            preparedStmt.setLong(4, Long.parseLong(deviceProp.getProperty("lastPolledTime")));

            NmsUtil.relapi.executeUpdate(preparedStmt);

        }
        catch (Exception e)
        {
            e.printStackTrace();

        }
        finally
        {
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
    }

    /**
     * Method to add a device to the runnables table in DB
     * 
     * @param deviceName
     *            (String)
     * @param timeVal
     *            (long)
     */
    public void addIntoRunnable(String deviceName, long timeVal)
    {

        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForAddIntoRunnableID);
        try
        {

            PreparedStatement preparedStmt = ps.getPreparedStatement();
            // timeVal is the absolute time in milliseconds of the next run, computed by callers as
            // the current time plus an offset.
            preparedStmt.setString(1, deviceName);
            preparedStmt.setLong(2, timeVal);
            NmsUtil.relapi.executeUpdate(preparedStmt);

        }
        catch (Exception e)
        {
            e.printStackTrace();

        }
        finally
        {
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
    }

    /**
     * Method to update a device entry in the runnables table in DB
     * 
     * @param deviceName
     *            (String)
     * @param timeVal
     *            (long)
     */
    public void updateInRunnable(String deviceName, long timeVal)
    {

        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForUpdateInRunnableID);
        try
        {

            PreparedStatement preparedStmt = ps.getPreparedStatement();

            // Changes only an existing row; callers check isInRunnable first and call
            // addIntoRunnable otherwise.
            preparedStmt.setLong(1, timeVal);
            preparedStmt.setString(2, deviceName);
            NmsUtil.relapi.executeUpdate(preparedStmt);

        }
        catch (Exception e)
        {
            e.printStackTrace();

        }
        finally
        {
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
    }

    /**
     * Method to delete a device entry from the runnables table of DB
     * 
     * @param deviceName
     *            (String)
     */
    public void deleteFromRunnable(String deviceName)
    {

        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForDeleteFromRunnableID);

        try
        {

            PreparedStatement preparedStmt = ps.getPreparedStatement();
            preparedStmt.setString(1, deviceName);
            NmsUtil.relapi.executeUpdate(preparedStmt);

        }
        catch (Exception e)
        {
            e.printStackTrace();

        }
        finally
        {
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
    }

    /**
     * Method to delete the details of a device from DB
     * 
     * @param deviceName
     *            (String)
     */
    public void deleteDeviceDetails(String deviceName)
    {

        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForDeleteDeviceDetailsID);

        try
        {

            PreparedStatement preparedStmt = ps.getPreparedStatement();
            preparedStmt.setString(1, deviceName);
            NmsUtil.relapi.executeUpdate(preparedStmt);

        }
        catch (Exception e)
        {
            e.printStackTrace();

        }
        finally
        {
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
    }

    /**
     * Method to delete the details of list of devices from DB
     * 
     * @param deviceList
     *            (String)
     */
    public void deleteDeviceDetailsList(String deviceList)
    {

        // deviceList is a quoted, comma-separated string such as 'r1','r2'. It is parsed and each
        // name is bound as a parameter, not pasted into the SQL.
        deleteForDeviceList("delete from EventLogDeviceInfo where deviceName in", deviceList);
    }

    /**
     * Method to delete the association details of a device from DB
     * 
     * @param deviceName
     *            (String)
     */
    public void deleteRuleAssociationForDevice(String deviceName)
    {

        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForDeleteRuleAssociationToDevID);
        try
        {

            PreparedStatement preparedStmt = ps.getPreparedStatement();
            preparedStmt.setString(1, deviceName);
            NmsUtil.relapi.executeUpdate(preparedStmt);

        }
        catch (Exception e)
        {
            e.printStackTrace();

        }
        finally
        {
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
    }

    /**
     * Method to delete the association details of list of devices from DB
     * 
     * @param deviceList
     *            (String)
     */
    public void deleteRuleAssociationForDevices(String deviceList)
    {

        // Same list format and parsing as deleteDeviceDetailsList, applied to the rule link table.
        deleteForDeviceList("delete from DeviceToEventLogRuleMap where deviceName in", deviceList);
    }

    /**
     * Method to delete the entries from runnables table for devices list
     * 
     * @param deviceList
     *            (String)
     */
    public void deleteDevicesFromRunnable(String deviceList)
    {

        // Same list format and parsing, applied to the runnable table.
        deleteForDeviceList("delete from EventLogRunnable where deviceName in", deviceList);
    }

    /*
     * Method to execute a delete for the devices of a quoted, comma separated list
     */
    private void deleteForDeviceList(String sqlPrefix, String deviceList)
    {
        // A null, empty or malformed list is rejected with a printed message, and nothing is
        // deleted.
        List<String> names = parseQuotedList(deviceList);
        if (names == null || names.isEmpty())
        {
            System.err.println("Invalid device list : " + deviceList);
            return;
        }
        // Adds one placeholder per parsed name; for three names the text ends with in (?,?,?).
        StringBuilder query = new StringBuilder(sqlPrefix).append(" (");
        for (int i = 0; i < names.size(); i++)
        {
            query.append(i > 0 ? ",?" : "?");
        }
        query.append(")");

        PreparedStatement stmt = null;
        try
        {
            // A new statement is prepared on every call because the number of placeholders varies
            // with the list.
            stmt = ConnectionPool.getInstance().getConnection().prepareStatement(query.toString());
            for (int i = 0; i < names.size(); i++)
            {
                stmt.setString(i + 1, names.get(i));
            }
            stmt.executeUpdate();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (stmt != null)
                {
                    stmt.close();
                }
            }
            catch (Exception e)
            {

            }
        }
    }

    /*
     * Method to split a list of quoted strings such as 'a','b' into its values
     */
    private List<String> parseQuotedList(String list)
    {
        // Parses single-quoted values separated by commas, with optional whitespace around them; a
        // doubled quote inside a value stands for one quote. For example, " 'a' , 'b''c' " yields
        // [a, b'c]. Null is returned for null input, an empty string, text outside quotes, an
        // unclosed quote, a separator other than a comma, or a trailing comma.
        if (list == null)
        {
            return null;
        }
        List<String> values = new ArrayList<String>();
        int i = 0;
        int len = list.length();
        while (true)
        {
            // Skips whitespace before each value; the next character must be the opening quote.
            while (i < len && Character.isWhitespace(list.charAt(i)))
            {
                i++;
            }
            if (i >= len || list.charAt(i) != '\'')
            {
                return null;
            }
            i++;
            StringBuilder sb = new StringBuilder();
            boolean closed = false;
            while (i < len)
            {
                char c = list.charAt(i++);
                if (c == '\'')
                {
                    // A quote followed by another quote is an escaped quote, and a lone quote ends
                    // the value. In 'b''c', the pair after b adds one quote and the final quote
                    // closes the value.
                    if (i < len && list.charAt(i) == '\'')
                    {
                        sb.append('\'');
                        i++;
                    }
                    else
                    {
                        closed = true;
                        break;
                    }
                }
                else
                {
                    sb.append(c);
                }
            }
            // The text ended inside a value, as in 'abc with no closing quote.
            if (!closed)
            {
                return null;
            }
            values.add(sb.toString());
            while (i < len && Character.isWhitespace(list.charAt(i)))
            {
                i++;
            }
            // The end of the text right after a value is the only successful exit.
            if (i >= len)
            {
                return values;
            }
            // Anything other than a comma after a value, such as 'a' 'b', makes the whole list
            // invalid.
            if (list.charAt(i) != ',')
            {
                return null;
            }
            i++;
        }
    }

    /**
     * Method to update a device info in DB
     * 
     * @param deviceProp
     *            (Properties)
     */
    public void updateDeviceDetails(Properties deviceProp)
    {

        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForUpdateDeviceDetailsID);

        try
        {

            PreparedStatement preparedStmt = ps.getPreparedStatement();

            // Binds active, period and then deviceName to match the update text; lastPolledTime is
            // not changed here.
            preparedStmt.setString(1, deviceProp.getProperty("active"));
            preparedStmt.setInt(2, Integer.parseInt(deviceProp.getProperty("period")));
            preparedStmt.setString(3, deviceProp.getProperty("deviceName"));

            NmsUtil.relapi.executeUpdate(preparedStmt);

        }
        catch (Exception e)
        {
            e.printStackTrace();

        }
        finally
        {
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
    }

    /**
     * Method to update the last polled time of a device info in DB
     * 
     * @param deviceName
     *            (string)
     * @param timeVal
     *            (long)
     */
    public void updateLastPolledTime(String deviceName, long timeVal)
    {

        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForUpdateLastPolledTimeID);
        try
        {

            PreparedStatement preparedStmt = ps.getPreparedStatement();

            // Binds the time first and the device name second, matching the update text.
            preparedStmt.setLong(1, timeVal);
            preparedStmt.setString(2, deviceName);
            NmsUtil.relapi.executeUpdate(preparedStmt);

        }
        catch (Exception e)
        {
            e.printStackTrace();

        }
        finally
        {
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
    }

    /**
     * Method to get the info of a device stored in DB
     * 
     * @param deviceName
     *            (String)
     * @return Properties containing deviceInfo
     */
    public Properties getDeviceDetails(String deviceName)
    {

        Properties toReturn = null;
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetDeviceDetailsID);
        ResultSet rs = null;
        try
        {

            PreparedStatement preparedStmt = ps.getPreparedStatement();
            preparedStmt.setString(1, deviceName);
            rs = NmsUtil.relapi.executeQuery(preparedStmt);

            // Returns null when the device has no EventLogDeviceInfo row, which callers use to
            // choose between adding and updating. The returned map has no lastPolledTime key.
            if (rs.next())
            {
                toReturn = new Properties();
                toReturn.setProperty("active", rs.getString(1));
                toReturn.setProperty("period", rs.getInt(2) + "");
                toReturn.setProperty("deviceName", deviceName);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (Exception e)
                {

                }
            }
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return toReturn;
    }

    /**
     * Method to say whether an Event Rule is present in the DB
     * 
     * @param name
     *            (String)
     * @return status of the operation
     */
    public boolean isEventRulePresent(String name)
    {

        boolean toRet = false;
        // On PostgreSQL this comparison is case-insensitive through ilike; on other databases it
        // uses plain equality.
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForCheckRuleID);
        ResultSet rs = null;
        try
        {
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            preparedStmt.setString(1, name);
            rs = NmsUtil.relapi.executeQuery(preparedStmt);

            if (rs.next())
            {
                toRet = true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (Exception e)
                {

                }
            }
            NmsUtil.relapi.returnPreparedStatement(ps);
        }

        return toRet;
    }

    /**
     * Method to say whether a device is present in the runnables table in DB
     * 
     * @param name
     *            (String)
     * @return status of the opertion
     */
    public boolean isInRunnable(String name)
    {

        boolean toRet = false;
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForCheckRunnableID);
        ResultSet rs = null;

        try
        {

            PreparedStatement preparedStmt = ps.getPreparedStatement();
            preparedStmt.setString(1, name);
            rs = NmsUtil.relapi.executeQuery(preparedStmt);

            // Any row means the device is present; a query error reports false.
            if (rs.next())
            {
                toRet = true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (Exception e)
                {

                }
            }
            NmsUtil.relapi.returnPreparedStatement(ps);
        }

        return toRet;
    }

    /**
     * Method to say whether a device can be added or not to the runnables table
     * depending on its managed state
     * 
     * @param name
     *            (String)
     * @return status of the operation
     */
    public boolean canBeScheduled(String name)
    {

        boolean toRet = false;
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForCheckStateID);
        ResultSet rs = null;

        try
        {

            PreparedStatement preparedStmt = ps.getPreparedStatement();
            preparedStmt.setString(1, name);
            rs = NmsUtil.relapi.executeQuery(preparedStmt);

            if (rs.next())
            {
                // The device can be scheduled only when both the stored active flag and the
                // MANAGED value are exactly the text "true". No row, meaning the device is missing
                // from either table, gives false.
                toRet = (rs.getString(1).equals("true")) && (rs.getString(2).equals("true"));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (Exception e)
                {

                }
            }
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return toRet;
    }

    /**
     * Method to get all devices scheduled in given time range
     * 
     * @param startTime
     *            (long)
     * @param endTime
     *            (long)
     * 
     * @return ArrayList containing devices
     */
    public ArrayList getScheduledDevicesInRange(long startTime, long endTime)
    {

        ArrayList toReturn = new ArrayList();
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetScheduledDevicesID);
        ResultSet rs = null;

        try
        {

            PreparedStatement preparedStmt = ps.getPreparedStatement();
            // startTime is inclusive and endTime exclusive, so a device due exactly at endTime
            // falls into the next window.
            preparedStmt.setLong(1, startTime);
            preparedStmt.setLong(2, endTime);
            // Devices whose agent type is MON-AGENT are excluded from this list.
            preparedStmt.setString(3, "MON-AGENT");
            rs = NmsUtil.relapi.executeQuery(preparedStmt);

            while (rs.next())
            {
                toReturn.add(rs.getString(1));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (Exception e)
                {

                }
            }
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return toReturn;
    }

    /**
     * Method to get details of a deivce from the DB
     * 
     * @param deviceName
     *            (String)
     * @return DeviceDetails object
     */
    public DeviceDetails getCompleteDeviceDetails(String deviceName)
    {

        DeviceDetails toReturn = null;

        try
        {
            // Starts from HRDetails and inner-joins EventLogDeviceInfo and Node on the agent name,
            // so the method returns null unless the device has a row in all three tables.
            SelectQuery selectQuery = new SelectQueryImpl(new Table("HRDetails"));
            selectQuery.addSelectColumn(new Column("EventLogDeviceInfo", "*"));
            selectQuery.addSelectColumn(new Column("HRDetails", "*"));
            selectQuery.addSelectColumn(new Column("Node", "*"));
            selectQuery.addJoin(new Join("HRDetails", "EventLogDeviceInfo", new String[] { "AGENTNAME" }, new String[] { "deviceName" }, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("HRDetails", "Node", new String[] { "AGENTNAME" }, new String[] { "NAME" }, Join.INNER_JOIN));
            selectQuery.setCriteria(new Criteria(new Column("EventLogDeviceInfo", "deviceName"), deviceName, QueryConstants.EQUAL));
            DataObject dataObj = DataAccess.get(selectQuery);
            Iterator itr = dataObj.getRows("HRDetails");
            Row row;
            Row eventLogRow;
            Row nodeRow;

            // Only the first joined row is read.
            if (itr.hasNext())
            {
                row = (Row) itr.next();
                eventLogRow = dataObj.getRow("EventLogDeviceInfo", row);
                nodeRow = dataObj.getRow("Node", row);

                toReturn = new DeviceDetails();
                toReturn.setDeviceName(deviceName);
                // The casts expect period as an Integer and lastPolledTime as a Long. Any other
                // type throws ClassCastException, which the catch below prints, and null is
                // returned.
                toReturn.setPeriod(((Integer) eventLogRow.get("period")).intValue());
                toReturn.setLastPolledTime(((Long) eventLogRow.get("lastPolledTime")).longValue());
                toReturn.setUserName((String) row.get("USERNAME"));
                toReturn.setPassword((String) row.get("PASSWORD"));
                toReturn.setDNSName((String) nodeRow.get("DNSNAME"));
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return toReturn;
    }

    /**
     * Method to set the lastPolledTime of all entries in the deviceInfo table
     * 
     * @param timeVal
     *            (long)
     * @return status of the operation
     */
    public boolean setLastPolledTime(long timeVal)
    {

        // Applies to every EventLogDeviceInfo row. It returns false only when the statement
        // throws.
        return executeUpdate("update EventLogDeviceInfo set lastPolledTime=" + timeVal);
    }

    /**
     * method to clear the rows from the runnables table in DB
     * 
     * @return status of the operation
     */
    public boolean clearRunnables()
    {

        // Empties the whole runnable table.
        return executeUpdate("delete from EventLogRunnable");
    }

    /*
     * Method to execute query and return the status
     */
    private boolean executeUpdate(String query)
    {

        Statement stmt = null;
        // Stays true unless execution throws; a statement that matches no rows still returns true.
        boolean toRet = true;
        try
        {
            stmt = ConnectionPool.getInstance().getConnection().createStatement();

            stmt.executeUpdate(query);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            toRet = false;
        }
        finally
        {
            try
            {
                if (stmt != null)
                {
                    stmt.close();
                }
            }
            catch (Exception e)
            {

            }
        }
        return toRet;
    }

    /**
     * Method to return whether EventLog is freshly installed or not
     * 
     * @return status of the operation
     */
    public boolean isFreshStart()
    {

        return isFreshStart;
    }

    /*
     * Method to update the status on whether its a fresh start or not
     */
    private void updateFreshStart()
    {

        ResultSet rs = null;
        Statement stmt = null;
        String query = "select ID from EventLogFile";
        try
        {
            stmt = ConnectionPool.getInstance().getConnection().createStatement();
            rs = stmt.executeQuery(query);
            // One row is enough, since the result only tells whether EventLogFile is non-empty. On
            // a query error, isFreshStart stays true.
            if (rs.next())
            {
                isFreshStart = false;
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
            }
            catch (Exception e)
            {

            }
            try
            {
                if (stmt != null)
                {
                    stmt.close();
                }
            }
            catch (Exception e)
            {

            }
        }
    }

    /**
     * Method to get a category of a device
     * 
     * @param deviceName
     *            (String)
     * @return the category for the deviceName given
     */
    public String getCategoryForDevice(String deviceName)
    {

        // Returns the first matching CATEGORY, or null when there is no row or the query fails.
        String toRet = null;
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForGetCategoryID);
        ResultSet rs = null;

        try
        {
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            preparedStmt.setString(1, deviceName);
            rs = NmsUtil.relapi.executeQuery(preparedStmt);

            if (rs.next())
            {
                toRet = rs.getString(1);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (Exception e)
                {

                }
            }
            NmsUtil.relapi.returnPreparedStatement(ps);
        }

        return toRet;
    }

    /**
     * Builds an EventLogNotification XML document from props and sends it with operation "add" to
     * module 362. When fromCentral is true it does nothing. Send failures are logged, not thrown,
     * so the caller's local change stands.
     */
    public void sendDataToAll(Properties props, boolean fromCentral, String type)
    {
        if (!fromCentral)
        {
            Document doc = XmlParseUtil.createNewDocument();
            Element root = doc.createElement("EventLogNotification");
            // probeID comes from NmsUtil.getBatch_StartID; regionID is added only when the server
            // role is 2.
            root.setAttribute("probeID", NmsUtil.getBatch_StartID() + "");
            if (NmsUtil.getServerRole() == 2)
            {
                String region = NOCServerCommAPI.getInstance().getRegionID();
                root.setAttribute("regionID", region);
            }
            root.setAttribute("OperationType", type);
            doc.appendChild(root);

            Element request = doc.createElement("EventLogDetails");
            // Each property becomes an attribute of a single EventLogDetails child; for example,
            // name=Application gives <EventLogDetails name="Application"/>. Properties enumerates
            // keys in hash order, so the order in which attributes are added is not fixed.
            Enumeration en = props.keys();
            while (en.hasMoreElements())
            {
                String key = (String) en.nextElement();
                request.setAttribute(key, props.getProperty(key));
            }
            root.appendChild(request);
            com.me.opmanager.extranet.remote.communication.fw.DataObject sendDo = DataObjectUtil.getDataObject(root);

            try
            {
                // The whole root element is converted by DataObjectUtil before sending; an
                // exception here is logged through DISTERR.
                GetModuleListener.getInstance().sendData("add", sendDo, 362, null);

            }
            catch (Exception e)
            {
                OpManagerLogger.DISTERR.fail("Unable to notify Event Log Addition to CENTRAL SERVER : " + e.getMessage(),e);
            }
        }
    }

    /**
     * Uses the same document layout as sendDataToAll, but with Operation and EventLogOperationType
     * attributes in place of OperationType, and sends to the given module with the given
     * operation. There is no fromCentral check, so the caller decides whether to send.
     */
    public void sendUpdateDeleteDataToAll(Properties props, int moduleID, String operation, int operationType)
    {
        Document doc = XmlParseUtil.createNewDocument();
        Element root = doc.createElement("EventLogNotification");
        root.setAttribute("probeID", NmsUtil.getBatch_StartID() + "");
        if (NmsUtil.getServerRole() == 2)
        {
            String region = NOCServerCommAPI.getInstance().getRegionID();
            root.setAttribute("regionID", region);
        }

        root.setAttribute("Operation", operation);
        root.setAttribute("EventLogOperationType", operationType + "");
        doc.appendChild(root);

        Element request = doc.createElement("EventLogDetails");
        Enumeration en = props.keys();
        while (en.hasMoreElements())
        {
            String key = (String) en.nextElement();
            request.setAttribute(key, props.getProperty(key));
        }
        root.appendChild(request);
        com.me.opmanager.extranet.remote.communication.fw.DataObject sendDo = DataObjectUtil.getDataObject(root);

        try
        {
            GetModuleListener.getInstance().sendData(operation, sendDo, moduleID, null);

        }
        catch (Exception e)
        {
            OpManagerLogger.DISTERR.fail("Unable to notify Event log Update/Delete to CENTRAL SERVER : " + e.getMessage(),e);
        }
    }

    /**
     * Returns every rule joined to its log file row, sorted by logFileID and then ID in ascending
     * order. The left join keeps rules whose logFileID matches no file.
     */
    public DataObject getEventLogRules() throws Exception
    {
        String[] logFileIds =
        { "logFileID" };
        String[] ids =
        { "ID" };
        SelectQuery selQ = new SelectQueryImpl(new Table("EventLogRule"));
        selQ.addSelectColumn(new Column("EventLogRule", "*"));
        selQ.addSelectColumn(new Column("EventLogFile", "*"));
        selQ.addJoin(new Join("EventLogRule", "EventLogFile", logFileIds, ids, Join.LEFT_JOIN));

        List sortColumns = new ArrayList();
        sortColumns.add(new SortColumn("EventLogRule", "logFileID", true));
        sortColumns.add(new SortColumn("EventLogRule", "ID", true));
        selQ.addSortColumns(sortColumns);
        DataObject dataObj = DataAccess.get(selQ);
        return dataObj;
    }

    /**
     * Uses the same join, restricted by an IN criteria on rule ID. templateIds is passed straight
     * to the criteria, and no sort order is set.
     */
    public DataObject getEventLogRules(Object templateIds) throws Exception
    {
        String[] logFileIds =
        { "logFileID" };
        String[] ids =
        { "ID" };
        SelectQuery selQ = new SelectQueryImpl(new Table("EventLogRule"));
        selQ.addSelectColumn(new Column("EventLogRule", "*"));
        selQ.addSelectColumn(new Column("EventLogFile", "*"));
        selQ.addJoin(new Join("EventLogRule", "EventLogFile", logFileIds, ids, Join.LEFT_JOIN));
        selQ.setCriteria(new Criteria(new Column("EventLogRule", "ID"), templateIds, QueryConstants.IN));
        DataObject dataObj = DataAccess.get(selQ);
        return dataObj;
    }

    /**
     * Bulk Associate and Dissociate of EventLog Monitors
     * 
     * @param selectedKey
     * @param addedList
     * @param removedList
     * @return Properties with the status and response key
     */
    public Properties bulkEventLogAssociation(String selectedKey, Vector addedList, Vector removedList)
    {
        // These flags record which outcomes occurred across all devices in the call; the response
        // key is chosen from their combination after both loops.
        boolean hasWMICreds = false;
        boolean hasNoWMICreds = false;
        boolean dissociateSuccess = false;
        boolean dissociateFailure = false;
        boolean associateSuccess = false;
        boolean associateFailure = false;

        Properties ret = new Properties();
        try
        {
            // Throws if selectedKey is not numeric or names no rule. The catch then returns status
            // false with no response key, and no device is changed.
            String eventLogName = getRuleObject(Integer.parseInt(selectedKey)).getName();

            if (!addedList.isEmpty())
            {
                Enumeration en = addedList.elements();
                while (en.hasMoreElements())
                {
                    String deviceName = (String) en.nextElement();
                    Properties props = new Properties();
                    // Devices that APIUtil does not know are skipped without setting any flag.
                    OpManagerObject obj = APIUtil.getInstance().getMO(deviceName);
                    if (obj == null)
                    {
                        continue;
                    }
                    // A device without host resource details sets hasNoWMICreds and is skipped
                    // without being linked.
                    HRDetails hrDetails = HostResourceAPI.getInstance().getObject(deviceName, obj.getType());
                    if (hrDetails == null)
                    {
                        hasNoWMICreds = true;
                        continue;
                    }
                    hrDetails = null;

                    hasWMICreds = true;
                    if (assignRuleToDevice(deviceName, Integer.parseInt(selectedKey)))
                    {
                        associateSuccess = true;
                        // After a successful link, the device row is activated and its runnable
                        // entry is added or moved.
                        addOrUpdateEventLogRunnables(deviceName);
                    }
                    else
                    {
                        associateFailure = true;
                    }
                }
            }

            // Removals run even when additions were made; each result sets one of the two
            // dissociate flags.
            Enumeration en = removedList.elements();
            while (en.hasMoreElements())
            {
                String deviceName = (String) en.nextElement();
                Properties props = new Properties();
                if (removeRuleFromDevice(deviceName, Integer.parseInt(selectedKey)))
                {
                    dissociateSuccess = true;
                }
                else
                {
                    dissociateFailure = true;
                }
            }

            // status starts as true and is set to false only by the failure branches below.
            ret.setProperty("status", "true");

            // Only removals: the result is partial if some succeeded and some failed, success if
            // any succeeded and none failed, and otherwise failure with status false.
            if (addedList.isEmpty() && !removedList.isEmpty())
            {
                if (dissociateSuccess && dissociateFailure)
                {
                    ret.setProperty("response", "webclient.api.eventlogrule.dissociate.partial");
                }
                else if (dissociateSuccess)
                {
                    ret.setProperty("response", "webclient.api.eventlogrule.dissociate.success");
                }
                else
                {
                    ret.setProperty("status", "false");
                    ret.setProperty("response", "webclient.api.eventlogrule.dissociate.failure");
                }
            }
            else if (!addedList.isEmpty() && removedList.isEmpty())
            {
                // Only additions. For example, three devices where two are linked and one lacks
                // host resource details set associateSuccess, hasWMICreds and hasNoWMICreds,
                // giving the partial no-credential key. If nothing was linked and nothing failed,
                // every device was unknown or lacked details, which gives the no-credential
                // failure key.
                if (associateSuccess && associateFailure)
                {
                    ret.setProperty("response", "webclient.api.eventlogrule.associate.partial");
                }
                else if (associateSuccess)
                {
                    if (hasWMICreds && hasNoWMICreds)
                    {
                        ret.setProperty("response", "webclient.api.eventlogrule.associate.partial.nocredential");
                    }
                    else
                    {
                        ret.setProperty("response", "webclient.eventlog.associated");
                    }
                }
                else if (associateFailure)
                {
                    ret.setProperty("status", "false");
                    ret.setProperty("response", "webclient.api.eventlogrule.associate.failure");
                }
                else
                {
                    ret.setProperty("status", "false");
                    ret.setProperty("response", "webclient.api.eventlogrule.associate.failure.nocredential");
                }
            }
            else if (!addedList.isEmpty() && !removedList.isEmpty())
            {
                // Both lists are non-empty: the result is failure only when nothing was linked and
                // at least one device lacked details. Removal outcomes are not consulted here.
                if (!associateSuccess && hasNoWMICreds)
                {
                    ret.setProperty("status", "false");
                    ret.setProperty("response", "webclient.api.eventlogrule.associate.failure.nocredential");
                }
                else
                {
                    ret.setProperty("response", "webclient.eventlog.associated");
                }
            }
            else
            {
                // Reached when both lists are empty; it reports the plain associated key.
                ret.setProperty("response", "webclient.eventlog.associated");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ret.setProperty("status", "false");
        }
        return ret;
    }

    /**
     * Check and add/update monitor runnable for the given deviceName.
     * 
     * @param deviceName - MO name
     * @throws Exception
     */
    public void addOrUpdateEventLogRunnables(String deviceName) throws Exception
    {
        // Precondition: deviceName must resolve to an object, as bulkEventLogAssociation checks
        // before calling. A device without host resource details is left unchanged.
        OpManagerObject obj = APIUtil.getInstance().getMO(deviceName);
        HRDetails hrDetails = HostResourceAPI.getInstance().getObject(deviceName, obj.getType());
        if (hrDetails == null)
        {
            return;
        }
        hrDetails = null;
        // A device with no row gets defaults of period 300, active true and lastPolledTime now. An
        // existing row keeps its period and is only marked active.
        Properties deviceDetails = getDeviceDetails(deviceName);
        if (deviceDetails == null)
        {
            deviceDetails = new Properties();
            deviceDetails.setProperty("deviceName", deviceName);
            deviceDetails.setProperty("period", "300");
            deviceDetails.setProperty("active", "true");
            deviceDetails.setProperty("lastPolledTime", System.currentTimeMillis() + "");
            addDeviceDetails(deviceDetails);
        }
        else
        {
            deviceDetails.setProperty("active", "true");
            getInstance().updateDeviceDetails(deviceDetails);
        }
        // The next run is now plus the period in seconds times 1000, so a period of 300 puts it
        // 300000 ms ahead. An existing entry is updated in place, otherwise a new one is inserted;
        // a device that cannot be scheduled gets no entry.
        if (getInstance().canBeScheduled(deviceName))
        {
            if (getInstance().isInRunnable(deviceName))
            {
                getInstance().updateInRunnable(deviceName, (System.currentTimeMillis() + Integer.parseInt(deviceDetails.getProperty("period")) * 1000));
            }
            else
            {
                addIntoRunnable(deviceName, (System.currentTimeMillis() + Integer.parseInt(deviceDetails.getProperty("period")) * 1000));
            }
        }
        // The scheduler is marked active even when no runnable entry was written.
        EventLogScheduler.getInstance().setActive(true);
    }

    private String getDisplayName(String name)
    {
        String toReturn = "";
        try
        {
            if (topoApi == null)
            {
                topoApi = (TopoAPI) NmsUtil.getAPI("TopoAPI");
            }
            ManagedObject mObj = topoApi.getByName(name);
            if (mObj != null)
            {
                toReturn = mObj.getDisplayName();
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return toReturn;
    }

    /**
     * Method for getting monitored LogFiles and eventIDs for a device in the form of Map.
     * deviceName - MO name
     * 
     */
    public Map getMonitoredLogFilesAndEventIDForDevice(String deviceName)
    {
        // Builds a map from log file name to a set of event IDs for the device, using the ordered
        // join. Both the map and the sets keep the query's order, and an event ID shared by
        // several rules appears once.
        PreparedStatementWrapper ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToOptimizedPoll);
        ResultSet rs = null;
        Map<String, Set<String>> assocatedLogsAndRules = new LinkedHashMap();
        String logFileName = null;
        String ruleID = null;
        Set<String> assocatedEventIds = null;

        try
        {
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            preparedStmt.setString(1, deviceName);
            rs = NmsUtil.relapi.executeQuery(preparedStmt);
            while (rs.next())
            {
                logFileName = rs.getString(1);
                ruleID = rs.getString(2);
                try
                {
                    // A blank event ID becomes ALL, and numeric IDs outside 0 to 65535 are logged
                    // and skipped. For example, rows (Application, ""), (Application, "1000") and
                    // (System, "70000") give {Application=[ALL, 1000]}.
                    if ("".equals(ruleID.trim()))
                    {
                        ruleID = "ALL";
                    }
                    else if (Integer.parseInt(ruleID) < 0 || Integer.parseInt(ruleID) > 65535)
                    {
                        OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("EventLog Monitor ::" + deviceName + " - The given Event ID is invalid  : " + ruleID, 3);
                        continue;
                    }
                }
                catch (Exception e)
                {
                    // Non-numeric IDs such as "10a" reach this catch and are skipped; a null ID
                    // also lands here because trim throws.
                    OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("EventLog Monitor ::" + deviceName + " - The given Event ID is not an integer : " + ruleID, 3);
                    continue;
                }

                // The file name must be non-empty and contain none of < > ' " & ^ | % ? ; : * or a
                // backslash; otherwise the row is logged and skipped.
                if (!logFileName.matches("[^<>'\"&^|%?;:*\\\\]+"))
                {
                    OpManagerLogger.WMI_SCRIPT_EVENTLOG.log("EventLog Monitor ::" + deviceName + " - The given Event log file name is invalid : " + logFileName, 3);
                    continue;
                }

                // The first row for a file creates its set, and later rows for the same file add
                // to it.
                if (assocatedLogsAndRules.containsKey(logFileName))
                {
                    assocatedEventIds = assocatedLogsAndRules.get(logFileName);
                }
                else
                {
                    assocatedEventIds = new LinkedHashSet();
                    assocatedLogsAndRules.put(logFileName, assocatedEventIds);
                }
                assocatedEventIds.add(ruleID);

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (Exception e)
                {

                }
            }
            NmsUtil.relapi.returnPreparedStatement(ps);
        }
        return assocatedLogsAndRules;
    }

    /**
     * Check the given rule name already exists or not.
     * 
     */
    public boolean checkRuleNameAlreadyExists(String ruleName)
    {
        // Queries by name with a Criteria whose fourth argument is false. Returns true when any
        // row matches, and false when none match or the query fails.
        try
        {
            SelectQuery sq = new SelectQueryImpl(new Table("EventLogRule"));
            sq.addSelectColumn(new Column("EventLogRule", "*"));
            Criteria selCrit = new Criteria(new Column("EventLogRule", "name"), ruleName, QueryConstants.EQUAL, false);
            sq.setCriteria(selCrit);
            DataObject dobj = DataAccess.get(sq);

            if (!dobj.isEmpty())
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Associate eventlog rules with the selected WMI devices. The keys of eventLogsMap are the rule IDs,
     * devicesList holds the devices to associate. If overwriteExisting is true, an existing inactive device
     * entry is set active; otherwise its status is kept.
     * 
     * @param eventLogsMap
     * @param devicesList
     * @param overwriteExisting
     */
    public void associateFromMonitorProfile(Map eventLogsMap, List<String> devicesList, boolean overwriteExisting)
    {
        // The map's keys must be rule ID strings. They are joined with commas here and split again
        // for each device.
        String ruleIds = String.join(",", (Set<String>) eventLogsMap.keySet());
        List<String> toAssociate = null;
        List<String> associatedRules = null;
        for (String deviceName : devicesList)
        {
            // Devices without host resource details are skipped, and so are devices whose host
            // resource type is not WMI.
            HRDetails hrDetails = HostResourceAPI.getInstance().getHRDetails(deviceName);
            if (hrDetails == null)
            {
                continue;
            }
            Long vendorID = HostResourceAPI.getInstance().getVendorID(deviceName, hrDetails.getType());
            String hrType = HostResourceAPI.getInstance().getHRType(hrDetails.getType(), vendorID);
            if (!hrType.equals("WMI")) {continue;}
            hrDetails = null;

            // Devices that APIUtil reports as agent monitored get no links, row or schedule
            // change.
            boolean isAgentDevice = APIUtil.getInstance().isAgentMonitoredDevice(deviceName);
            if (isAgentDevice)
            {
                continue;
            }
            toAssociate = new ArrayList<String>();
            if (ruleIds != null)
            {
                // A new list is built for each device because removeAll below modifies it.
                toAssociate = new ArrayList<>(Arrays.asList(ruleIds.split(",")));
            }

            // Copies the device's current links, which are rule ID strings in the same decimal
            // form as the map keys.
            associatedRules = new ArrayList(getInstance().getRulesForDevice(deviceName));

            // Only rules not yet linked are assigned. Keys {3,5,7} with existing links ["5"]
            // assign 3 and 7; the string comparison works because both sides use the same decimal
            // text.
            toAssociate.removeAll(associatedRules);
            for (String ruleId : toAssociate)
            {
                getInstance().assignRuleToDevice(deviceName, Integer.parseInt(ruleId));
            }

            // A missing device row gets the same defaults that addOrUpdateEventLogRunnables uses.
            Properties deviceDetails = getInstance().getDeviceDetails(deviceName);
            if (deviceDetails == null)
            {
                deviceDetails = new Properties();
                deviceDetails.setProperty("deviceName", deviceName);
                deviceDetails.setProperty("period", "300");
                deviceDetails.setProperty("active", "true");
                deviceDetails.setProperty("lastPolledTime", System.currentTimeMillis() + "");
                getInstance().addDeviceDetails(deviceDetails);
            }
            else
            {
                // An existing inactive row is activated only when overwriteExisting is true. The
                // default "false" makes a row with no active value count as inactive.
                if (overwriteExisting && !"true".equalsIgnoreCase(deviceDetails.getProperty("active", "false")))
                {
                    deviceDetails.setProperty("active", "true");
                    getInstance().updateDeviceDetails(deviceDetails);
                }
            }
            // When the device can be scheduled, lastPolledTime is set to now and the next run to
            // now plus 300000 ms, a fixed offset that does not depend on the stored period.
            if (getInstance().canBeScheduled(deviceName))
            {
                getInstance().updateLastPolledTime(deviceName,System.currentTimeMillis());
                if (getInstance().isInRunnable(deviceName))
                {
                    getInstance().updateInRunnable(deviceName,
                                                   (System.currentTimeMillis() + 300000L));
                }
                else
                {
                    addIntoRunnable(deviceName, (System.currentTimeMillis() + 300000L));
                }
            }
        }
    }

    /**
     * Deletes the device associations of the Eventlog monitor with the given ruleID.
     *
     * @param ruleID
     * @return true if the operation is successful else returns false.
     */
    public boolean deleteFromDeviceToEventLogRuleMapUsingRuleID(int ruleID)
    {
        // Removes every device link for the rule. It returns true once the statement has run, even
        // if no row matched, and it executes the statement directly rather than through
        // NmsUtil.relapi.
        boolean status = false;
        PreparedStatementWrapper psw = NmsUtil.relapi.fetchPreparedStatement(prepareStmtForDeleteRuleAssociationID);
        PreparedStatement ps;
        try {
            ps = psw.getPreparedStatement();
            ps.setInt(1, ruleID);
            ps.executeUpdate();
            status = true;
        } catch (Exception ex) {
           OpManagerLogger.printErr(1, "EventLogDBUtil::Exception while executing query in deleteFromDeviceToEventLogRuleMapUsingRuleID", ex);
        }finally{
            NmsUtil.relapi.returnPreparedStatement(psw);
        }
        return status;
    }

    /**
     * Deletes the device associations of the Eventlog monitor whose RuleID is given in props.
     * 
     * @param props
     */
    public void deleteFromDeviceToEventLogRuleMapUsingRuleID(Properties props)
    {
        // Reads RULEID from the properties. A null, empty or non-numeric value is logged and
        // nothing is deleted.
        String ruleIDStr = props.getProperty("RULEID");
        if(ruleIDStr != null && !ruleIDStr.isEmpty()){
            int ruleID = -1;
            try{
            ruleID = Integer.parseInt(ruleIDStr);
            }
            catch(NumberFormatException ex){
                OpManagerLogger.printErr(1, "EventLogDBUtil::Exception in parsing RuleID in deleteFromDeviceToEventLogRuleMapUsingRuleID. ruleIDStr:: "+ruleIDStr, ex);
                return;
            }
            deleteFromDeviceToEventLogRuleMapUsingRuleID(ruleID);
        }
        else{
           OpManagerLogger.printLog(1, "EventLogDBUtil:: RuleID is null or empty in deleteFromDeviceToEventLogRuleMapUsingRuleID. ruleIDStr:: "+ruleIDStr);
        }
    }

    /**
     * Deletes the entry in EventLogRule table whose ID is given in props.
     * 
     * @param props
     */
    public void deleteFromEventLogRuleUsingID(Properties props)
    {
        // Reads ID with the same null, empty and non-numeric handling as the RULEID variant, then
        // deletes the EventLogRule row through DataAccess. Device links are not touched here.
        String idStr = props.getProperty("ID");
        if(idStr != null && !idStr.isEmpty()){
            int id = -1;
            try{
                id = Integer.parseInt(idStr);
            }
            catch(NumberFormatException ex){
                OpManagerLogger.printErr(1, "EventLogDBUtil::Exception in parsing RuleID in deleteFromDeviceToEventLogRuleMapUsingRuleID. idStr:: "+idStr, ex);
                return;
            }
            try{
                DataAccess.delete("EventLogRule", new Criteria(new Column("EventLogRule", "ID"), id, QueryConstants.EQUAL));
            } catch(Exception ex){
                OpManagerLogger.printErr(1, "EventLogDBUtil::Exception while executing query in deleteFromDeviceToEventLogRuleMapUsingRuleID", ex);
           }
        }
        else{
           OpManagerLogger.printLog(1, "EventLogDBUtil:: ID is null or empty in deleteFromEventLogRuleUsingID. idStr:: "+idStr);
        }
    }

    /**
     * Looks up the cached name for a log file ID, loading the cache first if it is empty. Returns
     * null for an ID not in the cache; a file added after loading stays unknown until
     * getLogFileProperties reloads the cache.
     */
    public String getLogFileNameUsingID(int logFileID){
        if (logFileProps == null)
        {
            fetchLogFileProps();
        }
        return logFileProps.getProperty(logFileID + "");
    }
}
