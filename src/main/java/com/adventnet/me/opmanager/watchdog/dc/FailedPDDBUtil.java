/*
 * Keeps the FailedPolldata and FailedCredentials tables in step with the in-memory failure caches,
 * and builds and runs the SQL behind the failed-monitor, failed-interface, failed-credential,
 * audit and diagnostic views. A single lazily created instance registers the fixed statements with
 * NmsUtil.relapi when it is constructed, and at that point picks MSSQL or other-database syntax:
 * TOP or LIMIT, like or ilike, ROW_NUMBER or OFFSET paging. Bulk methods splice numeric poll-id
 * lists into '$' templates and register a new statement on each call. List builders return query
 * text plus a LinkedHashMap of typed parameters, which setPreparedStatementValues binds in
 * insertion order. Reads fill FailedPDCacheHandler's suspended, skip, disabled and remove caches,
 * and several readers skip ids already queued for removal.
 */
package com.adventnet.me.opmanager.watchdog.dc;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.persistence.DataAccess;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Vector;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import org.apache.commons.lang.StringUtils;
import com.adventnet.nms.util.NmsLogMgr;
import java.util.HashMap;
import java.util.Properties;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import java.util.HashSet;
import java.util.Set;
import com.adventnet.management.transaction.UserTransactionException;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.nms.store.NmsStorageException;
import java.sql.SQLException;
import java.util.regex.Pattern;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import java.util.Arrays;
import java.util.Iterator;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;

/**
 * Holds the ids of prepared statements registered with the relational API, plus bulk SQL
 * templates. Everything is built once, when the single instance is constructed.
 *
 * Builds parameterised SQL for the failed-poll views: monitors and interfaces of one device, and
 * failed credentials. Each builder returns a map with the query text and an ordered "psParams" map
 * whose keys "string_0", "string_1", ... match the "?" placeholders in the order they appear.
 *
 * Database helpers for diagnostic settings, prepared statement parameter
 * binding, polling status and diagnostic history lookups.
 */
public class FailedPDDBUtil {

    /**
     * Shared instance, created by the first getInstance call. Building it runs initialize, which
     * registers every fixed statement with NmsUtil.relapi, so relapi must be usable before the
     * first call. The statement ids are static fields, so every caller sees whatever the last
     * construction stored.
     */
    public static FailedPDDBUtil dbUtil = null;
    
    //prepared statement ids registered with the relational API
    private static int prepareStmtToLoadFPDCacheFromDB;
    private static int prepareStmtToGetOtherThanDisabledPDs;
    private static int prepareStmtToGetCurrentSuspendedPDs;
    private static int prepareStmtToGetPDsForDevice;
    private static int prepareStmtToGetPDsForDeviceVsPro;
    private static int prepareStmtToGetPDsForSNMPDevice;
    private static int prepareStmtToGetPDsForWMIDevice;
    private static int prepareStmtToGetPDsForReportingServer;
    private static int prepareStmtToGetPDsForReportingServerAndStatus;
    private static int prepareStmtToGetFailedPDsForDevice;
    private static int prepareStmtToGetFailedPDsForInterface;
    private static int prepareStmtToGetFailedPDsForURL;
    private static int prepareStmtToGetFailedPDsForDeviceVsPro;
    private static int prepareStmtToGetFailedPDsForSNMPDevice;
    private static int prepareStmtToGetFailedPDsForWMIDevice;
    private static int prepareStmtToGetFailedPDsForReportingServer;
    private static int prepareStmtToGetFailedPDsForReportingServerAndStatus;
    private static int prepareStmtToGetFailedPDFromPolleddata;
    private static int prepareStmtToGetNonExistingFailedCredentiles;
    private static int prepareStmtToGetNonExistingFailedPDs;
    private static int prepareStmtToGetContinouslyFailedPDs;
    private static int prepareStmtToTestCredentailDevicesList;
    private static int prepareStmtToLoadFailedCredentailDetails;
    private static int prepareStmtToGetAdminMailIDs;
    private static int prepareStmtToGetMissingDataStoreProps;
    private static int prepareStmtToGetUnManagedPollIds;
    private static int prepareStmtToGetPDsIfPollTimeExpired;
    /**
     * From here down the ids are mixed. This one, prepareStmtToCheckDisabledPollIds,
     * prepareStmtToDeductDeviceFailureFromFPDCache, the bulk next-poll-time, status, audit and
     * insert ids, and the interface MOID id are replaced on every call by a statement registered
     * for that call's IN list. The others are bound once in initialize.
     */
    private static int prepareStmtToFindStalePollIds;
    private static int prepareStmtToCheckDisabledPollIds;
    private static int prepareStmtToDeductDeviceFailureFromFPDCache;
    private static int prepareStmtToDeductDeviceFailureFromFPDDB;
    private static int prepareStmtToGetDeviceDiagnosticInfoFromDB;
    private static int prepareStmtToGetDeviceCredentialFailureInfo;
    /**
     * Left at the int default of 0 by initialize. getOverAllCurentFailedPDsCounts reads 0 as "not
     * yet registered" and registers its query on first use.
     */
    private static int prepareStmtToGetCurentFailedPDsCounts;
    private static int prepareStmtToUpdateNxtPollTimeInBulk;
    private static int prepareStmtToUpdateStatusInBulk;
    private static int prepareStmtToUpdateStatusOfLongFailingPDs;
    private static int prepareStmtToDisableUnManagedDevicePDs;
    private static int prepareStmtToUpdateExpiredPDs;
    private static int prepareStmtToDoAuditInBulk;
    private static int prepareStmtToAddFPDInBulk;
    private static int prepareStmtToRemoveStaleFailedCreds;
    /**
     * initialize stores a fixed delete of unmanaged-device rows here. removeUnManagedDevFPDs later
     * overwrites the field with a batched delete for each IN list it builds.
     */
    private static int prepareStmtToRemoveUnManagedDevFPDs;
    private static int prepareStmtToRemoveAllFPDs;
    private static int prepareStmtToRemoveSuspendedFPDs;
    private static int prepareStmtToRemoveOtherThanDisabledFPDs;
    private static int prepareStmtToRemoveStalePDsWhenWDDisabled;
    private static int prepareStmtToGetInterfaceMOIDusingPollIDs;

    //bulk SQL templates, '$' stands for the IN list
    private String sqlTemplateToCheckStalePDInBulk = null;
    private String sqlTemplateToCheckTempDisabledPDInBulk = null;
    private String sqlTemplateToUpdateNxtPollTimeInBulk = null;
    private String sqlTemplateToUpdateFPDStatusInBulk = null;
    private String sqlTemplateToDetuctDeviceLevelFailure = null;
    /**
     * Unlike the other templates, getMissingDataStoreProps replaces '$' with one '?' per device
     * name. Names are therefore bound as parameters, not spliced into the text as poll ids are.
     */
    private String sqlTemplateToGetMissingDataStoreProps = null;
    private String sqlTemplateToRemoveUnManagedDevFPDs = null;
    private String sqlTemplateToGetInterfaceMOIDusingPollIDs = null;

    //MSSQL defaults, changed in initialize() for other databases
    private static int mssqlVersion = -1;
    
    /**
     * SQL pattern operator used by the search filters. initialize switches it to ilike when the
     * database is not MSSQL, so text searches there ignore case; on MSSQL the plain like operator
     * is used.
     */
    private static String like = "like";
    /**
     * Starts true and is cleared by initialize for any other database. It selects TOP or LIMIT in
     * the audit query, ROW_NUMBER or OFFSET paging, and whether getMSSQLServerVersion queries the
     * server at all. mssqlVersion starts at -1, meaning "not read yet", and is set to 0 for other
     * databases.
     */
    private static boolean isMSSQL = true;
    
    /**
     * Creates the instance on the first call and hands back the same one after that. Every public
     * entry point that uses the fixed statement ids depends on this having run once.
     */
    public static FailedPDDBUtil getInstance() {
        
        if(dbUtil == null) {
            
            dbUtil = new FailedPDDBUtil();
        }
        return dbUtil;
    }
    
    private FailedPDDBUtil() {
        
        initialize();
    }
    
    // Registers the prepared statements and builds the bulk SQL templates.
    private void initialize() {
        
        FailedPDLogger.printLog(1, "DBUtil :: FailedPDDBUtil class Initialization Started !!!");
        String tempQuery = null;
        
        // Loads each failed row's id, next poll time and status. loadExistingFPDsFromDB sorts
        // these rows into the suspended, skip and disabled caches by status.
        tempQuery = new String("select PollID,NextPollTime,Status from FailedPolldata");
        prepareStmtToLoadFPDCacheFromDB = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        tempQuery = new String("select PollID,MonitorType from FailedPolldata where Status=2");
        prepareStmtToGetCurrentSuspendedPDs = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        tempQuery = new String("select PollID,MonitorType from FailedPolldata where Status NOT IN (6,7)");
        prepareStmtToGetOtherThanDisabledPDs = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        // Both placeholders take the device name. The first matches polls whose agent is the
        // device. The second matches URL polls whose managed object's parent key is the device, so
        // URL monitors under a device count as its polls. SPOLL polls are excluded.
        tempQuery = "select id as pollid from polleddata pd inner join managedobject mo on mo.name=pd.parentobj where (pd.agent=? or (mo.parentkey=? and pd.protocol='URL')) and protocol!='SPOLL'";
        prepareStmtToGetPDsForDevice = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        tempQuery = "select id as pollid from PolledData where active='true' and agent=? and protocol=?";
        prepareStmtToGetPDsForDeviceVsPro = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        tempQuery = "select id as pollid from PolledData where active='true' and agent=? and protocol in ('SNMP','INTF','HWMON','IPMI')";
        prepareStmtToGetPDsForSNMPDevice = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        // Both placeholders take the same name. It matches WMI polls by agent and VIWMI polls by
        // reporting server, so polls reported through another server are included.
        tempQuery = "select id as pollid from PolledData where active='true' and (agent=? and protocol='WMI') or (reportserver=? and protocol='VIWMI')";
        prepareStmtToGetPDsForWMIDevice = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        tempQuery = "select id as pollid from PolledData where active='true' and reportserver=? and protocol=?";
        prepareStmtToGetPDsForReportingServer = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        // The third placeholder takes a FailedPolldata status. getPDsOfaReportServer binds
        // DISABLED, so polls that already have a row with that status are left out of the result.
        tempQuery = "select id as pollid from PolledData where active='true' and reportserver=? and protocol=? and id not in (select pollid from FailedPolldata where status=?)";
        prepareStmtToGetPDsForReportingServerAndStatus = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        // Failed-row counterpart of the device statement above, with the same two device-name
        // placeholders. The join through FailedPolldata restricts it to polls that have a failure
        // row.
        tempQuery = "select fpd.pollid from FailedPolldata fpd inner join  polleddata pd on fpd.pollid=pd.id inner join managedobject mo on  mo.name=pd.parentobj where (pd.agent=? or (mo.parentkey=? and pd.protocol='URL')) and protocol!='SPOLL'";
        prepareStmtToGetFailedPDsForDevice = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        tempQuery = "select fpd.pollid from FailedPolldata fpd inner join  polleddata pd on fpd.pollid=pd.id inner join managedobject mo on  mo.name=pd.parentobj where pd.parentobj=?";
        prepareStmtToGetFailedPDsForInterface = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        tempQuery = "select fpd.pollid from FailedPolldata fpd inner join  polleddata pd on fpd.pollid=pd.id inner join managedobject mo on  mo.name=pd.parentobj where mo.name=? and pd.protocol='URL'";
        prepareStmtToGetFailedPDsForURL = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        tempQuery = "select fpd.pollid from FailedPolldata fpd inner join PolledData pd on fpd.pollid=pd.id where active='true' and agent=? and protocol=?";
        prepareStmtToGetFailedPDsForDeviceVsPro = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        tempQuery = "select fpd.pollid from FailedPolldata fpd inner join PolledData pd on fpd.pollid=pd.id where active='true' and agent=? and protocol in ('SNMP','INTF','HWMON','IPMI')";
        prepareStmtToGetFailedPDsForSNMPDevice = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        tempQuery = "select fpd.pollid from FailedPolldata fpd inner join PolledData pd on fpd.pollid=pd.id where active='true' and (agent=? and protocol='WMI') or (reportserver=? and protocol='VIWMI')";
        prepareStmtToGetFailedPDsForWMIDevice = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        tempQuery = "select fpd.pollid from FailedPolldata fpd inner join PolledData pd on fpd.pollid=pd.id where active='true' and reportserver=? and protocol=?";
        prepareStmtToGetFailedPDsForReportingServer = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        // Unlike its neighbours this statement does not require active='true'. Its third
        // placeholder filters on the failed row's own status, which getFailedPDsOfaReportServer
        // sets to PARENT_UNMANAGED.
        tempQuery = "select fpd.pollid from FailedPolldata fpd inner join PolledData pd on fpd.pollid=pd.id where reportserver=? and protocol=? and fpd.status=?";
        prepareStmtToGetFailedPDsForReportingServerAndStatus = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        tempQuery = "select fpd.pollid from FailedPolldata fpd inner join PolledData pd on fpd.pollid=pd.id where active='true' and agent=? and policyname=? and name=?";
        prepareStmtToGetFailedPDFromPolleddata = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        //counts failed credentials of devices that no longer exist
        tempQuery = "select count(fc.DeviceName) StaleCreds from FailedCredentials fc left join "
                + "ManagedObject mo on fc.devicename=mo.name where mo.name is null";
        prepareStmtToGetNonExistingFailedCredentiles = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        // Orphan rows are failure rows whose PolledData row no longer exists. LIMIT caps one call
        // at FailedPDConstants.pdsProcessLimit ids, so a caller must call again to drain a larger
        // backlog.
        tempQuery = "select pollid from FailedPolldata fpd left join PolledData pd on "
                + "fpd.pollid=pd.id where pd.id is null limit " + FailedPDConstants.pdsProcessLimit;
        
        //MSSQL uses TOP instead of LIMIT
        
        if (PureServerUtils.getDatabaseName().equalsIgnoreCase("MSSQL")) {
            
            // MSSQL has no LIMIT clause, so the same cap is written as TOP.
            tempQuery = "select top " + FailedPDConstants.pdsProcessLimit + " pollid from FailedPolldata "
                    + "fpd left join PolledData pd on fpd.pollid=pd.id where pd.id is null";
        } else {
            
            // Only the non-MSSQL branch changes these flags. Searches switch to ilike, and
            // mssqlVersion is fixed at 0 so getMSSQLServerVersion never sends its version query to
            // this database.
            like = "ilike";
            isMSSQL = false;
            mssqlVersion = 0;
        }
        
        prepareStmtToGetNonExistingFailedPDs = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        // Active polls with status 2 whose failure started before the bound time.
        // getLongTimeFailingPDs supplies that cutoff.
        tempQuery = "select fpd.pollid from FailedPolldata fpd inner join PolledData pd on "
                + "fpd.pollid=pd.id where active='true' and fpd.Status in (2) and fpd.StartTime < ?";
        prepareStmtToGetContinouslyFailedPDs = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        // Active polls whose managed object is marked MANAGED='false'. getUnmanagedDevicePDs
        // returns their ids from the id column.
        tempQuery = "select id from polleddata pd inner join managedobject mo on mo.name=pd.parentobj where active='true' and MANAGED='false'";
        prepareStmtToGetUnManagedPollIds = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        tempQuery = "select id from polleddata where active='true' and timeval<?";
        prepareStmtToGetPDsIfPollTimeExpired = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        // Counts active polls per device and protocol, with INTF, HWMON and IPMI folded into SNMP.
        // Polls that have a reporting server are counted under that server instead of the agent.
        // Every FailedCredentials row adds a zero-count row, so a device with a recorded
        // credential failure but no polls left still appears, with moncount 0. Devices whose
        // agenttype is MON-AGENT are dropped. The sort is by devicename, then protocol descending.
        String CreddeviceListQuery = "SELECT devicename,protocol, sum(moncount) AS moncount FROM ( "
                + "SELECT agent AS devicename,CASE WHEN protocol IN ('INTF','HWMON','IPMI') THEN 'SNMP' "
                + "ELSE protocol END AS protocol,count(id) AS moncount FROM polleddata WHERE active='true' "
                + "and protocol NOT IN ('SM_POLL','SPOLL','URL','SCRIPT','VIWMI', 'VIWebService', 'XenService', 'PrismAPI') "
                + "and reportserver='' GROUP BY agent,protocol UNION ALL SELECT reportserver AS devicename,protocol,count(id) AS moncount "
                + "FROM polleddata WHERE active='true' "
                + "and protocol NOT IN ('SPOLL') and reportserver!='' "
                + "GROUP BY reportserver,protocol UNION ALL SELECT devicename,protocol,0 AS moncount FROM failedcredentials "
                + ") AS devices WHERE devicename NOT IN (SELECT name FROM opmanagerobject WHERE agenttype='MON-AGENT') "
                + "GROUP BY devicename,protocol ORDER BY devicename,protocol DESC";
        
        tempQuery = CreddeviceListQuery;
        prepareStmtToTestCredentailDevicesList = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        tempQuery = "select DeviceName,Protocol from FailedCredentials";
        prepareStmtToLoadFailedCredentailDetails = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        // Distinct, non-empty e-mail ids of accounts that hold the Administrator or
        // FullAccessAdmin role, have the OPM module enabled and have no business-view mapping. The
        // LEFT JOIN with bv.LOGIN_ID IS NULL is what excludes accounts restricted to a business
        // view.
        tempQuery = "SELECT DISTINCT cd.EMAILID FROM AAAACCOUNT aa INNER JOIN AAAAUTHORIZEDROLE aar ON aar.ACCOUNT_ID=aa.ACCOUNT_ID INNER JOIN "
                + "AAAROLE ar ON aar.ROLE_ID=ar.ROLE_ID INNER JOIN AAALOGIN al ON aa.LOGIN_ID=al.LOGIN_ID INNER JOIN ContactDetails cd ON al.USER_ID=cd.USERID LEFT JOIN "
                + "USERTOBUSINESSVIEWMAPPINGS bv ON aa.LOGIN_ID=bv.LOGIN_ID LEFT JOIN ITOMUserModules um on um.USER_ID=aa.ACCOUNT_ID WHERE ar.name IN ('Administrator','FullAccessAdmin') AND "
                + "um.MODULE='OPM' AND um.IS_ENABLED=true AND cd.EMAILID IS NOT NULL AND cd.EMAILID!='' AND bv.LOGIN_ID IS NULL";
        
        prepareStmtToGetAdminMailIDs = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        // Distinct agents that own at least one status 2 row. getFailedDeviceListFromFPDTable
        // merges them into the caller's device list.
        tempQuery = "select distinct agent from FailedPolldata fpd inner join PolledData pd on "
                + "fpd.pollid=pd.id where fpd.Status in (2)";
        prepareStmtToDeductDeviceFailureFromFPDDB = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        // All three placeholders take the device name: the FailedCredentials count subquery, the
        // poll agent, and the parent key for URL monitors. The name and protocol exclusions match
        // those of the failed-monitor list queries, so the counts agree with what those lists
        // show.
        tempQuery = "SELECT SUM(CASE WHEN protocol!='INTF' THEN 1 ELSE 0 END) FailedMonitors,SUM(CASE WHEN protocol='INTF' THEN 1 ELSE 0 END) "
                + "FailedInterfaces,(Select count(*) from Failedcredentials where DeviceName=?) FailedCredentials FROM FailedPolldata fpd "
                + "INNER JOIN polleddata pd ON fpd.pollid=pd.id INNER JOIN managedobject mo ON mo.name=pd.parentobj "
                + "WHERE (pd.agent=? OR (mo.parentkey=? AND pd.protocol='URL')) and "
                + "pd.name NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits',"
                + "'esxTotal_RAM','vmUsed_RAM') and pd.protocol in ('SNMP','WMI','CLI','VIWMI','VIWebService','XenService','PrismAPI','UCS','HWMON','SCRIPT','URL','INTF','IPMI')";
        prepareStmtToGetDeviceDiagnosticInfoFromDB = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        tempQuery = "SELECT Protocol FROM FailedCredentials WHERE DeviceName=?";
        prepareStmtToGetDeviceCredentialFailureInfo = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        // Sets active to false for every active poll on an unmanaged object.
        // disableUnManagedDevicePDsAndFPDs returns the number of rows changed.
        tempQuery = "UPDATE polleddata SET active='false' FROM managedobject where managedobject.name=polleddata.parentobj and active='true'and MANAGED='false'";
        prepareStmtToDisableUnManagedDevicePDs = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        // The first placeholder is the current time and the second is the five-minute cutoff.
        // period is multiplied by 1000 so it adds to timeval in milliseconds.
        tempQuery = "update polleddata set timeval=?+period*1000 where active='true' and timeval<?";
        prepareStmtToUpdateExpiredPDs = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        // The first placeholder is the new status and the second is the start-time cutoff. Only
        // status 2 rows are touched.
        tempQuery = "UPDATE FailedPolldata SET Status=? WHERE Status=2 and StartTime < ?";
        prepareStmtToUpdateStatusOfLongFailingPDs = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        // Deletes credential failures for any device name that is not both a ManagedObject and an
        // OpManagerObject.
        tempQuery = "delete from FailedCredentials where devicename not in (Select mo.name from ManagedObject mo inner join OpManagerobject oo on mo.name=oo.name)";
        prepareStmtToRemoveStaleFailedCreds = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        // Fixed delete of failure rows for active polls on unmanaged objects. It is registered
        // once here, and removeUnManagedDevFPDs later reuses the field for its own batched delete.
        tempQuery = "delete from failedpolldata where pollid in (select id from polleddata pd inner join managedobject mo on "
                + "mo.name=pd.parentobj where pd.active='true' and mo.MANAGED='false');";
        prepareStmtToRemoveUnManagedDevFPDs = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        tempQuery = "delete from failedpolldata";
        prepareStmtToRemoveAllFPDs = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        tempQuery = "delete from failedpolldata where Status IN (2)";
        prepareStmtToRemoveSuspendedFPDs = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        tempQuery = "delete from failedpolldata where Status NOT IN (6,7)";
        prepareStmtToRemoveOtherThanDisabledFPDs = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        // Removes monitor-type 1 rows whose poll is still active or has vanished from PolledData.
        // Rows for inactive polls are kept.
        tempQuery = "delete from failedpolldata where pollid in (SELECT PollID FROM FailedPolldata fpd Left JOIN PolledData pd ON "
                + "fpd.PollID=pd.id WHERE monitortype=1 and (active='true' or pd.id IS NULL))";
        prepareStmtToRemoveStalePDsWhenWDDisabled = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        // Returns the ids in a batch that still have a failure row.
        // checkAndCleanStalePDEntriesInCache treats the ids missing from this result as stale.
        sqlTemplateToCheckStalePDInBulk = "SELECT pollid FROM FailedPolldata WHERE pollid IN ($)";
        
        // Returns PollID and Status for active polls that have status 6, 7 or 8.
        // checkAndGetDisabledPDsFromDB then sorts the rows by status.
        sqlTemplateToCheckTempDisabledPDInBulk = "SELECT PollID,Status FROM FailedPolldata fpd INNER JOIN PolledData pd "
                + "ON fpd.PollID=pd.id WHERE active='true' AND Status IN (6,7,8) AND PollID IN ($)";
        
        // The two placeholders are added together in SQL, so NextPollTime becomes the current time
        // plus the interval chosen by updateNextPollTimeInBulk.
        sqlTemplateToUpdateNxtPollTimeInBulk = "UPDATE FailedPolldata SET NextPollTime = ?+? WHERE PollID IN ($)";
        
        sqlTemplateToUpdateFPDStatusInBulk = "UPDATE FailedPolldata SET Status=? WHERE PollID IN ($)";
        
        // Maps a batch of cached failed poll ids to their distinct agents, for
        // getFailedDeviceListFromFailureCache.
        sqlTemplateToDetuctDeviceLevelFailure = "SELECT distinct agent FROM Polleddata WHERE id IN ($)";
        
        // Looks up the category of the server that owns each datastore's vCenter entry. It is used
        // to fill in rows whose own category is null.
        sqlTemplateToGetMissingDataStoreProps="Select dsmo.name devName,oo.category devCategory from vwentitymomapping "
                + "inner join Managedobject dsmo on vwentitymomapping.MOID = dsmo.MOID inner join vwvcenterprops on "
                + "vwvcenterprops.vcenter_id = vwentitymomapping.vcenter_id inner join ManagedObject as parentMO on "
                + "vwvcenterprops.MOID = parentMO.MOID inner join OpManagerObject as oo on parentMO.name = oo.name "
                + "where Entity_type = 'DataStore' and dsmo.name in ($)";
        
        sqlTemplateToRemoveUnManagedDevFPDs = "DELETE FROM FailedPolldata WHERE pollID in ($)";
            
        // Distinct MOIDs of the interface objects behind a batch of INTF poll ids.
        // getInterfaceMOIDforPollIDs uses batches twice the usual size.
        sqlTemplateToGetInterfaceMOIDusingPollIDs = "select distinct mo.moid from polleddata pd inner join managedobject "
                + "mo on mo.name=pd.parentobj where protocol='INTF' and pd.id in ($)";
    
        FailedPDLogger.printLog(1, "DBUtil :: FailedPDDBUtil class Initialization ends !!!");
    }

    /**
     * Runs at most once successfully per process. The flag makes later calls return at once, and
     * synchronized stops two callers from loading together. The flag is set only after the loop
     * ends, so a failure before that leaves it false and a later call loads again.
     */
    public synchronized void loadExistingFPDsFromDB() {
        ResultSet rs = null;
        PreparedStatementWrapper ps = null;
        try {
            if(FailedPDUtil.isFailedPDsLoadedFromDB) {
                return;
            }
            Long pollID = 0L;
            Long nextPollTime = 0L;
            int status = 0;
            Long currentTime = System.currentTimeMillis();
        	ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToLoadFPDCacheFromDB);
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            rs = NmsUtil.relapi.executeQuery(preparedStmt);
            while(rs.next()) {
                pollID = rs.getLong("PollID");
				status = rs.getInt("Status");
                // A status with no case below gets no cache entry, but the row still passes the
                // failedPDs removal that follows.
                switch(status) {
                    // an overdue poll is delayed, but never scheduled later than now
                    case FailedPDConstants.SUSPENDED : nextPollTime = rs.getLong("NextPollTime");
                                                        // Worked example with now 1000 and an interval of
                                                        // 300. A stored time of 900 is overdue; 900+300=1200
                                                        // reaches now, so 1000 is stored. A stored time of
                                                        // 500 gives 800, still before now, so 800 is stored.
                                                        // A future stored time of 1500 fails the first test,
                                                        // and because of short-circuit evaluation the +=
                                                        // never runs, so 1500 is kept.
                                                        if((nextPollTime < currentTime) && ((nextPollTime+=FailedPDConstants.delayedPollIntervalInMS) >= currentTime)) {
                                                            nextPollTime = currentTime;
                                                        }   FailedPDCacheHandler.suspendedPDs.put(pollID, nextPollTime);break;
                    case FailedPDConstants.IGNORE_FAILURE:FailedPDCacheHandler.addToSkipCache(pollID);break;
                    case FailedPDConstants.DISABLED:
                    case FailedPDConstants.OPM_DISABLED : FailedPDCacheHandler.addToDisabledPDsCache(pollID);break;
                }
                // Runs for every row whatever its status. No id that has a failure row remains in
                // the failedPDs cache after the load.
                FailedPDCacheHandler.failedPDs.remove(pollID);
            }
            if(FailedPDConstants.isAdditionalLog) {
                FailedPDLogger.printAdditionalLog(1,"DBUtil :: loadExistingFPDsFromDB :: SuspendedPDsCache::Count::"+FailedPDCacheHandler.suspendedPDs.size()+"::"+FailedPDCacheHandler.suspendedPDs.keySet());
                FailedPDLogger.printAdditionalLog(1,"DBUtil :: loadExistingFPDsFromDB :: SkipPDsCache::Count::"+FailedPDCacheHandler.getPdsToSkip().size()+"::"+FailedPDCacheHandler.getPdsToSkip());
                FailedPDLogger.printAdditionalLog(1,"DBUtil :: loadExistingFPDsFromDB :: DisabledPDsCache::Count::"+FailedPDCacheHandler.getdisabledPDsCache().size()+"::"+FailedPDCacheHandler.getdisabledPDsCache());
            }
            FailedPDLogger.printLog(4, "DBUtil :: loadExistingFPDsFromDB :: PD cache loaded from DB. !!!");
            FailedPDUtil.isFailedPDsLoadedFromDB = true;
        } catch (Exception ex) {
            FailedPDLogger.printErr(1, "DBUtil :: Exception :: loadExistingFPDsFromDB :: " + ex.getMessage(), ex);
        } finally {
        	closeResultSet(rs);
        	returnPreparedStatement(ps);
        }
    }

    /**
     * Returns true whenever the delete call does not throw, including when no row matched the id.
     */
    public boolean removePDFromFailedPolldata(Long pollID) {
        try {
            DataAccess.delete("FailedPolldata", new Criteria(new Column("FailedPolldata", "PollID"), pollID, QueryConstants.EQUAL));
            if(FailedPDConstants.isAdditionalLog) {
                FailedPDLogger.printAdditionalLog(1, "DBUtil :: removePDFromFailedPolldata :: Removed FPD :: " + pollID);
            }
            return true;
        } catch (Exception ex) {
            FailedPDLogger.printErr(1, "DBUtil :: Exception :: removePDFromFailedPolldata :: " + pollID + " :: "+ ex.getMessage(), ex);
        }
        return false;
    }
    
    public boolean removePDsFromFailedPolldataInBulk(List<Long> pollIDs) {
        try {
            // The list is turned into an array for an IN criteria on PollID. A null list throws
            // inside the try, which logs the error and returns false.
            DataAccess.delete("FailedPolldata", new Criteria(new Column("FailedPolldata", "PollID"), pollIDs.toArray(), QueryConstants.IN));
            if(FailedPDConstants.isAdditionalLog) {
            	FailedPDLogger.printAdditionalLog(1, "DBUtil :: removePDsFromFailedPolldataInBulk :: Removed FPD's :: " + pollIDs);
            }
            return true;
        } catch (Exception ex) {
            FailedPDLogger.printErr(1, "DBUtil :: Exception :: removePDsFromFailedPolldataInBulk :: FPD's :: " + pollIDs + " :: "+ ex.getMessage(), ex);
        }
        return false;
    }

    /**
     * Passing false keeps every matching id, failed or not. The result is null only when the
     * statement could not be fetched or run; no matches give an empty vector.
     */
    public Vector<Long> getPDsOfaDevice(String deviceName) {
    	PreparedStatementWrapper ps = null;
		Vector<Long> failedPDs = null;
        try {
        	ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToGetPDsForDevice);
        	PreparedStatement preparedStmt = ps.getPreparedStatement();
        	preparedStmt.setString(1, deviceName);
        	preparedStmt.setString(2, deviceName);
            failedPDs = getFPDsListFromPSWithIgnore(preparedStmt, false);
            if(FailedPDConstants.isAdditionalLog) {
                FailedPDLogger.printAdditionalLog(1, "DBUtil :: getPDsOfaDevice :: " + deviceName + "::" +(failedPDs==null?"null":failedPDs.size()));
            }
        } catch (Exception ex) {
        	FailedPDLogger.printErr(1, "DBUtil :: Exception :: getPDsOfaDevice :: " + deviceName + " :: "+ ex.getMessage(), ex);
        } finally {
        	returnPreparedStatement(ps);
        }
        return failedPDs;
    }

    /**
     * The protocol picks the statement. SNMP and WMI use their fixed protocol lists, and every
     * other protocol binds its own value as the protocol column.
     */
    public Vector<Long> getPDsOfaDeviceAndProtocol(String deviceName, Protocols protocol) {
    	PreparedStatementWrapper ps = null;
    	PreparedStatement preparedStmt = null;
		Vector<Long> failedPDs = null;
        try {
            switch(protocol) {
            	// The statement's fixed list already covers SNMP, INTF, HWMON and IPMI, so only
            	// the device name is bound.
            	case SNMP: 	ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToGetPDsForSNMPDevice);
        						preparedStmt = ps.getPreparedStatement();
        						preparedStmt.setString(1, deviceName);
        						break;
            	// The same name is bound twice, once as the WMI agent and once as the VIWMI
            	// reporting server.
            	case WMI: 	ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToGetPDsForWMIDevice);
								preparedStmt = ps.getPreparedStatement();
								preparedStmt.setString(1, deviceName);
								preparedStmt.setString(2, deviceName);
								break;
            	default:	ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToGetPDsForDeviceVsPro);
								preparedStmt = ps.getPreparedStatement();
								preparedStmt.setString(1, deviceName);
								preparedStmt.setString(2, protocol.getValue());
								break;
            }
            failedPDs = getFPDsListFromPSWithIgnore(preparedStmt, false);
            if(FailedPDConstants.isAdditionalLog) {
                FailedPDLogger.printAdditionalLog(1, "DBUtil :: getPDsOfaDeviceAndProtocol :: " + deviceName + "::" + protocol.getValue() + "::" +(failedPDs==null?"null":failedPDs.size()));
            }
        } catch (Exception ex) {
        	FailedPDLogger.printErr(1, "DBUtil :: Exception :: getPDsOfaDeviceAndProtocol :: " + deviceName + "::" + protocol.getValue() + " :: "+ ex.getMessage(), ex);
        } finally {
        	returnPreparedStatement(ps);
        }
        return failedPDs;
    }

    public Vector<Long> getPDsOfaReportServer(String reportServer, Protocols protocol) {
        return getPDsOfaReportServer(reportServer, protocol, -1);
    }
    
    /**
     * status only matters when it equals PARENT_UNMANAGED. It then switches to the statement that
     * also takes a third placeholder, bound to DISABLED. The two-argument overload passes -1,
     * which always takes the plain statement.
     */
    public Vector<Long> getPDsOfaReportServer(String reportServer, Protocols protocol, int status) {
    	PreparedStatementWrapper ps = null;
		Vector<Long> failedPDs = null;
        try {
        	if(status == FailedPDConstants.PARENT_UNMANAGED) {
        		ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToGetPDsForReportingServerAndStatus);
        	} else {
        		ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToGetPDsForReportingServer);
        	}
        	PreparedStatement preparedStmt = ps.getPreparedStatement();
        	preparedStmt.setString(1, reportServer);
        	preparedStmt.setString(2, protocol.getValue());
        	if(status == FailedPDConstants.PARENT_UNMANAGED) {
        		preparedStmt.setInt(3, FailedPDConstants.DISABLED);
        	}
            failedPDs = getFPDsListFromPSWithIgnore(preparedStmt, false);
            if(FailedPDConstants.isAdditionalLog) {
                FailedPDLogger.printAdditionalLog(1, "DBUtil :: getPDsOfaReportServer :: " + reportServer + "::" + protocol.getValue() + "::" + (failedPDs==null?"null":failedPDs.size()));
            }
        } catch (Exception ex) {
        	FailedPDLogger.printErr(1, "DBUtil :: Exception :: getPDsOfaReportServer :: " + reportServer + "::" + protocol.getValue() + " :: "+ ex.getMessage(), ex);
        } finally {
        	returnPreparedStatement(ps);
        }
        return failedPDs;
    }

    /**
     * Passing true keeps only ids that are also keys of the suspendedPDs cache. A failed row whose
     * poll is not in that cache, for example one only in the skip or disabled cache, is left out.
     */
    public Vector<Long> getFailedPDsOfaDevice(String deviceName) {
    	PreparedStatementWrapper ps = null;
		Vector<Long> failedPDs = null;
        try {
        	ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToGetFailedPDsForDevice);
        	PreparedStatement preparedStmt = ps.getPreparedStatement();
        	preparedStmt.setString(1, deviceName);
        	preparedStmt.setString(2, deviceName);
            failedPDs = getFPDsListFromPSWithIgnore(preparedStmt, true);
            if(FailedPDConstants.isAdditionalLog) {
                FailedPDLogger.printAdditionalLog(1, "DBUtil :: getFailedPDsOfaDevice :: " + deviceName + "::" +(failedPDs==null?"null":failedPDs.size()));
            }
        } catch (Exception ex) {
        	FailedPDLogger.printErr(1, "DBUtil :: Exception :: getFailedPDsOfaDevice :: " + deviceName + " :: "+ ex.getMessage(), ex);
        } finally {
        	returnPreparedStatement(ps);
        }
        return failedPDs;
    }

    /**
     * Same protocol dispatch as getPDsOfaDeviceAndProtocol, but over failed rows only, and
     * filtered against the suspendedPDs cache.
     */
    public Vector<Long> getFailedPDsOfaDeviceAndProtocol(String deviceName, Protocols protocol) {
    	PreparedStatementWrapper ps = null;
    	PreparedStatement preparedStmt = null;
		Vector<Long> failedPDs = null;
        try {
            switch(protocol) {
            	case SNMP: 	ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToGetFailedPDsForSNMPDevice);
        						preparedStmt = ps.getPreparedStatement();
        						preparedStmt.setString(1, deviceName);
        						break;
            	case WMI:		ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToGetFailedPDsForWMIDevice);
								preparedStmt = ps.getPreparedStatement();
								preparedStmt.setString(1, deviceName);
								preparedStmt.setString(2, deviceName);
								break;
            	default:	ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToGetFailedPDsForDeviceVsPro);
								preparedStmt = ps.getPreparedStatement();
								preparedStmt.setString(1, deviceName);
								preparedStmt.setString(2, protocol.getValue());
								break;
            }
            failedPDs = getFPDsListFromPSWithIgnore(preparedStmt, true);
            if(FailedPDConstants.isAdditionalLog) {
                FailedPDLogger.printAdditionalLog(1, "DBUtil :: getFailedPDsOfaDeviceAndProtocol :: " + deviceName + "::" + protocol.getValue() + "::" +(failedPDs==null?"null":failedPDs.size()));
            }
        } catch (Exception ex) {
        	FailedPDLogger.printErr(1, "DBUtil :: Exception :: getFailedPDsOfaDeviceAndProtocol :: " + deviceName + "::" + protocol.getValue() + " :: "+ ex.getMessage(), ex);
        } finally {
        	returnPreparedStatement(ps);
        }
        return failedPDs;
    }

    public Vector<Long> getFailedPDsOfaReportServer(String reportServer, Protocols protocol) {
        return getFailedPDsOfaReportServer(reportServer, protocol, -1);
    }

    public Vector<Long> getFailedPDsOfaReportServer(String reportServer, Protocols protocol, int status) {
    	PreparedStatementWrapper ps = null;
		Vector<Long> failedPDs = null;
        try {
            // For PARENT_UNMANAGED the third placeholder is bound to that same status, and the
            // suspended-cache filter is switched off. Those rows are matched on their status in
            // the table, not on cache contents.
            if(status == FailedPDConstants.PARENT_UNMANAGED) {
        		ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToGetFailedPDsForReportingServerAndStatus);
        	} else {
        		ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToGetFailedPDsForReportingServer);
        	}
        	PreparedStatement preparedStmt = ps.getPreparedStatement();
        	preparedStmt.setString(1, reportServer);
        	preparedStmt.setString(2, protocol.getValue());
        	if(status == FailedPDConstants.PARENT_UNMANAGED) {
        		preparedStmt.setInt(3, FailedPDConstants.PARENT_UNMANAGED);
        		failedPDs = getFPDsListFromPSWithIgnore(preparedStmt, false);
            } else {
            	failedPDs = getFPDsListFromPSWithIgnore(preparedStmt, true);
            }
            if(FailedPDConstants.isAdditionalLog) {
                FailedPDLogger.printAdditionalLog(1, "DBUtil :: getFailedPDsOfaReportServer :: " + reportServer + "::" + protocol.getValue() + "::" +(failedPDs==null?"null":failedPDs.size()));
            }
        } catch (Exception ex) {
        	FailedPDLogger.printErr(1, "DBUtil :: Exception :: getFailedPDsOfaReportServer :: " + reportServer + "::" + protocol.getValue() + " :: "+ ex.getMessage(), ex);
        } finally {
        	returnPreparedStatement(ps);
        }
        return failedPDs;
    }

    /**
     * Looks up a failed poll by agent, policy name and poll name. It returns the first match's id,
     * or null when nothing matches or the query fails.
     */
    public Long getFailedPD(String deviceName, String policyName, String name) {
    	PreparedStatementWrapper ps = null;
    	ResultSet rs = null;
		Long failedPD = null;
        try {
        	ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToGetFailedPDFromPolleddata);
        	PreparedStatement preparedStmt = ps.getPreparedStatement();
        	preparedStmt.setString(1, deviceName);
        	preparedStmt.setString(2, policyName);
        	preparedStmt.setString(3, name);
        	rs = NmsUtil.relapi.executeQuery(preparedStmt);
            if(rs.next()) {
                failedPD = rs.getLong("pollid");
            }
            if(FailedPDConstants.isAdditionalLog) {
                FailedPDLogger.printAdditionalLog(1, "DBUtil :: getFailedPD :: " + deviceName + "::" + policyName + "::::" + name + "::" + failedPD);
            }
        } catch (Exception ex) {
        	FailedPDLogger.printErr(1, "DBUtil :: Exception :: getFailedPD :: " + deviceName + "::" + policyName + "::" + name + " :: "+ ex.getMessage(), ex);
        } finally {
        	closeResultSet(rs);
        	returnPreparedStatement(ps);
        }
        return failedPD;
    }

    /**
     * Shared reader for the list methods. The caller keeps ownership of the statement, and only
     * the result set is closed here. If executeQuery throws, the method returns null. If the row
     * loop throws, it returns the ids read so far.
     */
    private Vector<Long> getFPDsListFromPSWithIgnore(PreparedStatement ps, boolean ignoreSchd) throws Exception {
    	ResultSet rs = null;
		Vector<Long> failedPDs = null;
    	try {
    		rs = NmsUtil.relapi.executeQuery(ps);
    		failedPDs = new Vector<Long>();
			Long pollID = 0L;
			while(rs.next()) {
				pollID = rs.getLong("pollid");
				// With ignoreSchd set, rows are kept only when the id is a suspendedPDs key. A
				// Long key built from the long column matches the cache's boxed keys by value.
				if(ignoreSchd && !FailedPDCacheHandler.suspendedPDs.containsKey(pollID)) {
					continue;
				}
				failedPDs.add(pollID);
			}
        } catch(Exception e) {
        	FailedPDLogger.printErr(1, "DBUtil :: Exception :: getFPDsListFromPSWithIgnore :: " + ps.getQueryTimeout() + "::"+e.getMessage(), e);
        } finally {
			closeResultSet(rs);
        }
		return failedPDs;
    }

    /**
     * At most pdsProcessLimit ids come back per call, because of the LIMIT or TOP in the
     * statement.
     */
    public Vector<Long> getFailedPDsThoseNotExistinPolledData() {
    	PreparedStatementWrapper ps = null;
        ResultSet rs = null;
		Vector<Long> stalePDs = null;
        try {
        	ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToGetNonExistingFailedPDs);
        	PreparedStatement preparedStmt = ps.getPreparedStatement();
        	rs = NmsUtil.relapi.executeQuery(preparedStmt);
            stalePDs = new Vector<Long>();
            while(rs.next()) {
                stalePDs.add(rs.getLong("pollid"));
            }
            if(FailedPDConstants.isAdditionalLog) {
                FailedPDLogger.printAdditionalLog(1, "DBUtil :: getFailedPDsThoseNotExistinPolledData ::" + (stalePDs==null?"null":stalePDs.size()));
            }
        } catch (Exception ex) {
        	FailedPDLogger.printErr(1, "DBUtil :: Exception :: getFailedPDsThoseNotExistinPolledData :: "+ ex.getMessage(), ex);
        } finally {
        	closeResultSet(rs);
        	returnPreparedStatement(ps);
        }
        return stalePDs;
    }

    /**
     * True only when the count of credential rows for devices missing from ManagedObject is above
     * zero. A query failure is logged and reads as false.
     */
    public boolean getStaleFailedCredentialsExists() {
    	PreparedStatementWrapper ps = null;
        ResultSet rs = null;
		boolean isStaleCredExist = false;
        try {
        	ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToGetNonExistingFailedCredentiles);
        	PreparedStatement preparedStmt = ps.getPreparedStatement();
            rs = NmsUtil.relapi.executeQuery(preparedStmt);
            if(rs.next() && (rs.getInt("StaleCreds")) >0) {
                isStaleCredExist = true;
            }
            if(FailedPDConstants.isAdditionalLog) {
                FailedPDLogger.printAdditionalLog(1, "DBUtil :: getStaleFailedCredentialsExists :: idStaleCredExist::" + isStaleCredExist);
            }
        } catch (Exception ex) {
        	FailedPDLogger.printErr(1, "DBUtil :: Exception :: getStaleFailedCredentialsExists :: "+ ex.getMessage(), ex);
        } finally {
        	closeResultSet(rs);
        	returnPreparedStatement(ps);
        }
        return isStaleCredExist;
    }
    
    /**
     * Returns the first failed poll id of the named interface, or -1 when there is none or the
     * query fails, so callers test for -1 and not null.
     */
    public Long getFailedPDsOfanInterface(String interfaceName) {
    	PreparedStatementWrapper ps = null;
    	ResultSet rs = null;
		Long failedIntf = -1L;
        try {
        	ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToGetFailedPDsForInterface);
        	PreparedStatement preparedStmt = ps.getPreparedStatement();
        	preparedStmt.setString(1, interfaceName);
        	rs = NmsUtil.relapi.executeQuery(preparedStmt);
            if (rs.next()) {
                failedIntf = rs.getLong("pollid");
            }
            if(FailedPDConstants.isAdditionalLog) {
                FailedPDLogger.printAdditionalLog(1, "DBUtil :: getFailedPDsOfanInterface :: " + interfaceName + "::" +failedIntf);
            }
        } catch (Exception ex) {
        	FailedPDLogger.printErr(1, "DBUtil :: Exception :: getFailedPDsOfanInterface :: " + interfaceName + " :: "+ ex.getMessage(), ex);
        } finally {
        	closeResultSet(rs);
        	returnPreparedStatement(ps);
        }
        return failedIntf;
    }

    /**
     * Same pattern for a URL monitor: it matches the managed object's name with protocol URL and
     * returns -1 when nothing is found.
     */
    public Long getFailedPDsOfanURL(String urlName) {
    	PreparedStatementWrapper ps = null;
    	ResultSet rs = null;
        Long failedURL = -1l;
        try {
        	ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToGetFailedPDsForURL);
        	PreparedStatement preparedStmt = ps.getPreparedStatement();
        	preparedStmt.setString(1, urlName);
        	rs = NmsUtil.relapi.executeQuery(preparedStmt);
            if (rs.next()) {
                failedURL = rs.getLong("pollid");
            }
            if(FailedPDConstants.isAdditionalLog) {
                FailedPDLogger.printAdditionalLog(1, "DBUtil :: getFailedPDsOfanURL :: " + urlName + "::" +failedURL);
            }
        } catch (Exception ex) {
        	FailedPDLogger.printErr(1, "DBUtil :: Exception :: getFailedPDsOfanURL :: " + urlName + " :: "+ ex.getMessage(), ex);
        } finally {
        	closeResultSet(rs);
        	returnPreparedStatement(ps);
        }
        return failedURL;
    }
    
    // Database helpers that read, add, update and remove failed credential and failed poll data records.
    public Map<String,List<String>> getMonitorsAssociatedProtocolsVsDevicesList() {
        
        PreparedStatementWrapper ps = null;
        ResultSet rs = null;
        String protocol = null, deviceName = null;
        int monCount = 0;
        List<String> devices = null;
        Map<String, List<String>> protocolVsDevices = null;
        
        try {
            
            ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToTestCredentailDevicesList);
            
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            
            rs = NmsUtil.relapi.executeQuery(preparedStmt);
            
            // A LinkedHashMap keeps protocols in the order they first appear. The SQL sorts by
            // device, then protocol descending, so each device's protocols arrive together.
            protocolVsDevices = new LinkedHashMap();
                
            while(rs.next()) {

                try {

                    protocol = rs.getString("protocol");
                    deviceName = rs.getString("devicename");
                    monCount = rs.getInt("moncount");
                    
                    //List of devices which doesn't have associated monitors, will not be credential tested. 
                    //So clear associated credential alerts
                    if(monCount <= 0 && FailedCredentialUtil.isAlreadyCredentilalFailed(deviceName, protocol)) {

                        FailedPDLogger.printLog(1, "DBUtil :: getMonitorsAssociatedProtocolsVsDevicesList "
                                + ":: No active moniotrs :: Clearing previous credential alert :: "+ //No I18N
                                deviceName + "::" + protocol);
                        
                        // Protocols.valueOf needs the upper-cased name to be an enum constant. An
                        // unknown protocol throws here, and the per-row catch logs it and skips
                        // only that row, so the remaining devices are still listed.
                        FailedCredentialUtil.getInstance().notifyFailures(deviceName, 
                                Protocols.valueOf(protocol.toUpperCase()), "Clear", null, null);
                        
                        continue;
                    }

                    // Groups device names under their protocol. A device whose monitor count is 0
                    // and that has no earlier credential failure still goes into the map.
                    if(protocolVsDevices.containsKey(protocol)) {

                        devices = protocolVsDevices.get(protocol);

                    } else {

                        devices = new ArrayList();
                        protocolVsDevices.put(protocol, devices);
                    }
                    devices.add(deviceName);

                } catch(Exception ex) {
                    FailedPDLogger.printLog(1, "DBUtil :: getMonitorsAssociatedProtocolsVsDevicesList "
                            + ":: Skipped :: "+ deviceName + "::" + protocol +  //No I18N
                            " :: Exception ::" + ex.getMessage()); //No I18N
                }
            }
            
            if(FailedPDConstants.isAdditionalLog) {
                FailedPDLogger.printAdditionalLog(1, "DBUtil :: getMonitorsAssociatedProtocolsVsDevicesList :: "+protocolVsDevices);
            }
        } catch (Exception e) {
            FailedPDLogger.printErr(1, "DBUtil :: Exception :: getMonitorsAssociatedProtocolsVsDevicesList :: " + e.getMessage(), e);
        } finally {
            closeResultSet(rs);
            returnPreparedStatement(ps);
        }
        
        return protocolVsDevices;
    }
    
    /**
     * Each entry is "device::protocol", the same shape dumpToFailedCredentialsTable later splits
     * on "::". With updateCache true, each pair is also pushed into FailedCredentialUtil's cache
     * as it is read.
     */
    public List<String> loadFailedCredentialDetailsFromDB(boolean updateCache) {
        
        ResultSet rs = null;
        PreparedStatementWrapper ps = null;
        
        List<String> failedDevVsPro = null;
        
        try {
             
            String deviceName = null,protocol = null;
            
            ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToLoadFailedCredentailDetails);
            
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            
            rs = NmsUtil.relapi.executeQuery(preparedStmt);
            
            failedDevVsPro = new ArrayList();
            
            while(rs.next()) {

                deviceName = rs.getString("DeviceName");
                protocol = rs.getString("Protocol");

                failedDevVsPro.add(deviceName+"::"+protocol);
                
                if(updateCache) {
                    FailedCredentialUtil.addFailedCredentilalInfoToCache(deviceName,protocol);
                }
            }
            
            if(FailedPDConstants.isAdditionalLog) {
                FailedPDLogger.printAdditionalLog(1, "DBUtil :: loadFailedCredentialDetailsFromDB :: "+failedDevVsPro);
            }
        } catch (Exception e) {
            FailedPDLogger.printErr(1, "DBUtil :: Exception :: loadFailedCredentialDetailsFromDB :: " + e.getMessage(), e);
        } finally {
            closeResultSet(rs);
            returnPreparedStatement(ps);
        }
        
        return failedDevVsPro;
    }
    
    /**
     * Returns active status 2 ids whose failure started before startTime. The result is an empty
     * vector when none match and null only when the query could not run.
     */
    public Vector<Long> getLongTimeFailingPDs(Long startTime) {
        
        PreparedStatementWrapper ps = null;
        ResultSet rs = null;
        Vector<Long> longFailingPDs = null;
        
        try {
            
            ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToGetContinouslyFailedPDs);
            
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            preparedStmt.setLong(1, startTime);
            
            rs = NmsUtil.relapi.executeQuery(preparedStmt);
            
            longFailingPDs = new Vector();
                
            while(rs.next()) {

                longFailingPDs.add(rs.getLong("pollid"));
            }
            if(FailedPDConstants.isAdditionalLog) {
                FailedPDLogger.printAdditionalLog(1, "DBUtil :: getLongTimeFailingPDs ::count::"+longFailingPDs.size()+"::"+longFailingPDs);
            }
        } catch (Exception e) {
            FailedPDLogger.printErr(1, "DBUtil :: Exception :: getLongTimeFailingPDs :: " + e.getMessage(), e);
        } finally {
            closeResultSet(rs);
            returnPreparedStatement(ps);
        }
        
        return longFailingPDs;
    }
   
    /**
     * Passes a null Criteria to DataAccess.delete with no device or protocol filter, then reports
     * true when the call did not throw.
     */
    public static boolean removeOldCredentialDetails() {
        
        boolean toRet = false;
        
        try {
            
            DataAccess.delete("FailedCredentials", (Criteria) null);
            
            if(FailedPDConstants.isAdditionalLog) {
                FailedPDLogger.printLog(1, "DBUtil :: removeOldCredentialDetails :: Done");
            }
            toRet = true;
        } catch (Exception e) {
            FailedPDLogger.printErr(1, "DBUtil :: Exception :: removeOldCredentialDetails :: " + e.getMessage(), e);
        } 
        return toRet;
    }
    
    /**
     * Builds one FailedCredentials row and adds it. When reason is null, the stored message is the
     * localized credential-test template formatted with the protocol's friendly name.
     */
    public boolean addFailedCredentialEntryToDB(String deviceName, String protocol, String reason) {
        
        boolean toRet = false;
        
        try {
            
            DataObject dObj = new WritableDataObject();
            
            Row row = new Row("FailedCredentials");
            
            row.set("DeviceName", deviceName);
            row.set("Protocol", protocol);
            // MessageFormat fills the template's first argument with the friendly name that
            // MonitorTypes returns for the protocol.
            row.set("FailureReason", reason != null ? reason : MessageFormat.format(NmsUtil.GetString("opm.perf.watchdog.credential.test.failed.verify"), 
                    MonitorTypes.getInstance().getFriendlyNameOfType(protocol)));
            
            dObj.addRow(row);
            
            DataAccess.add(dObj);
            
            if(FailedPDConstants.isAdditionalLog) {
                FailedPDLogger.printLog(1, "DBUtil :: addFailedCredentialEntryToDB :: Added :: "+deviceName+"::"+protocol);
            }
            
            toRet = true;
            
        } catch (Exception e) {
            FailedPDLogger.printErr(1, "DBUtil :: Exception :: addFailedCredentialEntryToDB :: "+deviceName
                    +"::"+protocol+", "+e.getMessage(), e);
        }
        
        return toRet;
    }
    
    /**
     * Changes only FailureReason on rows that match both device name and protocol. Zero matched
     * rows still counts as success.
     */
    public boolean updateFailedCredentialMessageInDB(String deviceName, String protocol, String reason) {
        
        boolean toRet = false;
        
        try {
            
            UpdateQuery uqi = new UpdateQueryImpl("FailedCredentials");
            uqi.setCriteria((new Criteria(new Column("FailedCredentials", "DeviceName"), deviceName, QueryConstants.EQUAL))
                            .and(new Criteria(new Column("FailedCredentials", "Protocol"), protocol, QueryConstants.EQUAL))); 
            uqi.setUpdateColumn("FailureReason", reason);
            
            DataAccess.update(uqi);
            
            if(FailedPDConstants.isAdditionalLog) {
                FailedPDLogger.printLog(1, "DBUtil :: updateFailedCredentialMessageInDB :: Updated Credential Failure Message :: "
                                    +deviceName+"::"+protocol+"::"+reason);
            }
            
            toRet = true;
            
        } catch (Exception e) {
            FailedPDLogger.printErr(1, "DBUtil :: Exception :: updateFailedCredentialMessageInDB :: "+deviceName+"::"+protocol+", "+e.getMessage(), e);
        }
        
        return toRet;
    }
    
    /**
     * Deletes the row that matches both device name and protocol, and returns true when the call
     * did not throw.
     */
    public boolean removeFailedCredentialEntryFromDB(String deviceName, String protocol) {
        
        boolean toRet = false;
        
        try {
            DataAccess.delete("FailedCredentials",
                    (new Criteria(new Column("FailedCredentials", "DeviceName"), deviceName, QueryConstants.EQUAL)).and
                    (new Criteria(new Column("FailedCredentials","Protocol"),protocol,QueryConstants.EQUAL)));
            
            if(FailedPDConstants.isAdditionalLog) {
                FailedPDLogger.printAdditionalLog(1, "DBUtil :: removeFailedCredentialEntryFromDB :: Removed ::"+deviceName+"::"+protocol);
            }
            toRet = true;
        } catch (Exception e) {
            FailedPDLogger.printErr(1, "DBUtil :: Exception :: removeFailedCredentialEntryFromDB :: " + e.getMessage(), e);
        } 
        
        return toRet;
    }
    
    /**
     * Reads ids from the id column of active polls on unmanaged objects. removeUnManagedDevFPDs
     * takes such a list and deletes their failure rows in batches.
     */
    public Vector<Long> getUnmanagedDevicePDs() {
        
        PreparedStatementWrapper ps = null;
        ResultSet rs = null;
        Vector<Long> unManagedDevPDs = null;
        
        try {
            
            ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToGetUnManagedPollIds);
            
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            rs = NmsUtil.relapi.executeQuery(preparedStmt);
            
            unManagedDevPDs = new Vector();
                
            while(rs.next()) {

                unManagedDevPDs.add(rs.getLong("id"));
            }
            if(FailedPDConstants.isAdditionalLog) {
                FailedPDLogger.printAdditionalLog(1, "DBUtil :: getUnmanagedDevicePDs :: "+unManagedDevPDs);
            }
        } catch (Exception e) {
            FailedPDLogger.printErr(1, "DBUtil :: Exception :: getUnmanagedDevicePDs :: " + e.getMessage(), e);
        } finally {
            closeResultSet(rs);
            returnPreparedStatement(ps);
        }
        
        return unManagedDevPDs;
    }
    
    /**
     * Returns active poll ids whose timeval is more than five minutes in the past.
     * updatePollTimeExpiredPDs uses the same cutoff, so the two see the same set.
     */
    public Vector<Long> getPollTimeExpiredPDs() {
        
        PreparedStatementWrapper ps = null;
        ResultSet rs = null;
        Vector<Long> pollTimeExpiredPDs = null;
        
        try {
            
            ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToGetPDsIfPollTimeExpired);
            
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            // 5*60*1000 is 300000 ms. With the clock at 10,000,000 the cutoff is 9,700,000, and
            // any active poll with a smaller timeval is returned.
            preparedStmt.setLong(1,System.currentTimeMillis()-(5*60*1000));
            
            rs = NmsUtil.relapi.executeQuery(preparedStmt);
            
            pollTimeExpiredPDs = new Vector();
                
            while(rs.next()) {

                pollTimeExpiredPDs.add(rs.getLong("id"));
            }
            if(FailedPDConstants.isAdditionalLog) {
                FailedPDLogger.printAdditionalLog(1, "DBUtil :: getPollTimeExpiredPDs :: "+pollTimeExpiredPDs);
            }
        } catch (Exception e) {
            FailedPDLogger.printErr(1, "DBUtil :: Exception :: getPollTimeExpiredPDs :: " + e.getMessage(), e);
        } finally {
            closeResultSet(rs);
            returnPreparedStatement(ps);
        }
        
        return pollTimeExpiredPDs;
    }
    
    /**
     * An empty or null list returns true at once, without touching the cache or the database.
     * Otherwise the cache is moved first and the table second, so in-memory scheduling changes
     * even if the SQL later fails.
     */
    public boolean updateNextPollTimeInBulk(List<Long> pdsToUpdate, int operationToDO) {
        
        if(pdsToUpdate == null || pdsToUpdate.isEmpty()) {
            return true;
        }
        
        // An operationToDO of 22 uses delayedPollIntervalInMS. Any other value uses
        // allowNextPollAfterInMS. The same value goes to the cache update and to the SQL.
        Long interval = operationToDO == 22 ? FailedPDConstants.delayedPollIntervalInMS : FailedPDConstants.allowNextPollAfterInMS;
        PreparedStatementWrapper ps = null;
        boolean toRet = false;
        
        try {
            
            FailedPDUtil.getInstance().updateTimeInSuspendedCacheInBulk(pdsToUpdate, operationToDO);
            
            String updateQuery = new String(sqlTemplateToUpdateNxtPollTimeInBulk);
            // The '$' is escaped because replaceFirst treats its first argument as a regex. The
            // replacement is only digits and commas, so it has no group references. The list
            // [11,12] gives "WHERE PollID IN (11,12)".
            updateQuery = updateQuery.replaceFirst("\\$", StringUtils.join(pdsToUpdate.iterator(),","));
            
            // A new statement id is registered on every call because the IN list changes. The
            // shared field is overwritten each time.
            prepareStmtToUpdateNxtPollTimeInBulk = NmsUtil.relapi.getPreparedStatementID(updateQuery);
            
            ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToUpdateNxtPollTimeInBulk);
            
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            
            preparedStmt.setLong(1,System.currentTimeMillis());
            preparedStmt.setLong(2, interval);
            
            NmsUtil.relapi.executeUpdate(preparedStmt);
            
            toRet = true;
            
            if(FailedPDConstants.isAdditionalLog) {
                FailedPDLogger.printAdditionalLog(1, "DBUtil :: updateNextPollTimeInBulk : updateQuery :: "+updateQuery+"::"+interval);
            }
            
        } catch (Exception e) {
            
            FailedPDLogger.printErr(1, "DBUtil :: Exception :: updateNextPollTimeInBulk :: "+pdsToUpdate+"::"+interval+"::"+e.getMessage(), e);
            
            // On failure, each id's suspended time is set again with the same interval and false
            // as the last argument, one call per id.
            for(Long pollID : pdsToUpdate) {
                FailedPDUtil.getInstance().updateSuspendedTime(pollID, interval, false);
            }
            
        } finally {
            returnPreparedStatement(ps);
        }
        
        return toRet;
    }
    
    /**
     * Moves every SUSPENDED row that started before startTime to the given status, through the
     * persistence API. It returns nothing, and failures are only logged.
     */
    public void updateFPDStatusInBulkByTime(Long startTime, int status){
        
        try {
            
            UpdateQuery uqi = new UpdateQueryImpl("FailedPolldata");
            uqi.setCriteria((new Criteria(new Column("FailedPolldata", "Status"), Integer.valueOf(FailedPDConstants.SUSPENDED), QueryConstants.EQUAL))
                            .and(new Criteria(new Column("FailedPolldata", "StartTime"), startTime, QueryConstants.LESS_THAN))); 
            uqi.setUpdateColumn("Status", status);
            
            DataAccess.update(uqi);
            
            if(FailedPDConstants.isAdditionalLog) {
                FailedPDLogger.printAdditionalLog(1, "DBUtil :: updateFPDStatusInBulkByTime : Updating FPD Status as "+
                        status+"- For startTime less than :"+FailedPDUtil.dateFrmt.format(startTime));
            }
        
        } catch (Exception e) {
            
            FailedPDLogger.printErr(1, "DBUtil :: Exception :: updateNextPollTimeInBulk :: ::"+status
                    +FailedPDUtil.dateFrmt.format(startTime)+"::"+e.getMessage(), e);
        } 
    }
    
    /**
     * Sets one row's status by PollID. It returns true when the update call did not throw, even if
     * no row had that id.
     */
    public boolean updateFPDStaus(Long pollID, int status){
        
        boolean toRet = false;
        
        try {
            
            UpdateQuery uqi = new UpdateQueryImpl("FailedPolldata");
            uqi.setCriteria((new Criteria(new Column("FailedPolldata", "PollID"), pollID, QueryConstants.EQUAL))); 
            uqi.setUpdateColumn("Status", status);
            
            DataAccess.update(uqi);
            
            if(FailedPDConstants.isAdditionalLog) {
                FailedPDLogger.printAdditionalLog(1, "DBUtil :: updateFPDStaus ::pollid ::"+pollID+"::"+status);
            }
            
            toRet = true;
        } catch (Exception e) {
            
            FailedPDLogger.printErr(1, "DBUtil :: Exception :: updateFPDStaus :: pollid ::"+pollID+"::"+status
                    +"::"+e.getMessage(), e);
        } 
        
        return toRet;
    }
    
    /**
     * Ids are spliced into the template the same way as in updateNextPollTimeInBulk, and only the
     * status is bound. rows, the count the database reports, is logged next to the list size so a
     * mismatch shows up.
     */
    public boolean updateFPDStausInBulkByIds(List<Long> pdsToUpdate, int status) {
        
        if(pdsToUpdate == null || pdsToUpdate.isEmpty()) {
            return true;
        }
        
        PreparedStatementWrapper ps = null;
        boolean toRet = false;
        String updateQuery = null;
        
        try {
            
            updateQuery = new String(sqlTemplateToUpdateFPDStatusInBulk);
            updateQuery = updateQuery.replaceFirst("\\$", StringUtils.join(pdsToUpdate.iterator(),","));
            
            prepareStmtToUpdateStatusInBulk = NmsUtil.relapi.getPreparedStatementID(updateQuery);
            
            FailedPDLogger.printLog(4, "DBUtil :: updateFPDStausInBulkByIds :: updateQuery ::"+updateQuery);
            
            ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToUpdateStatusInBulk);
            
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            preparedStmt.setInt(1, status);
            
            int rows = NmsUtil.relapi.executeUpdate(preparedStmt);
            
            toRet = true;
            
            if(FailedPDConstants.isAdditionalLog) {
                FailedPDLogger.printAdditionalLog(1, "DBUtil :: updateFPDStausInBulkByIds :: rows ::"+rows+"::"+pdsToUpdate.size()+"::"+updateQuery);
            }
            
        } catch (Exception e) {
            
            FailedPDLogger.printErr(1, 
                    "DBUtil :: Exception :: updateFPDStausInBulkByIds :: updateQuery ::"+updateQuery+"::"+status+"::"+e.getMessage(), e);
            
        } finally {
             returnPreparedStatement(ps);
        }
        
        return toRet;
    }
    
    /**
     * Empty or null input returns true with no SQL. The insert copies each poll id from PolledData
     * and binds the other five values once for every row.
     */
    public boolean processBulkAddInFailedPolldataTable(List<Long> pollIDs, int monitorType, Long startTime, Long nextPollTime, int status, String failureReason, List<Long> skipPDs) {
        
        if(pollIDs == null || pollIDs.isEmpty()) {
            return true;
        }
        
        PreparedStatementWrapper ps = null;
        StringBuilder insertQuery = null;
        boolean toRet = false;
        
        try {
            
            // failureReason goes through truncateString with a limit of 1000 before it is bound.
            failureReason = FailedPDUtil.getInstance().truncateString(failureReason,1000);
            
            insertQuery = new StringBuilder("INSERT INTO FailedPolldata ");//No I18N
            // The select list is id followed by five placeholders. Their binding order below must
            // follow the order of the table's columns after PollID.
            insertQuery.append(" SELECT id,?,?,?,?,?");//No I18N
            // The LEFT JOIN with fpd.pollid IS NULL skips ids that already have a failure row.
            // Repeating a call adds no duplicates, and ids missing from PolledData are never
            // inserted.
            insertQuery.append(" FROM PolledData pd LEFT JOIN FailedPolldata fpd ON pd.id=fpd.pollid WHERE fpd.pollid IS NULL AND id IN ").append(" (");//No I18N
            insertQuery.append(StringUtils.join(pollIDs.iterator(),",")).append(")");//No I18N
            
            if(skipPDs != null && !skipPDs.isEmpty()) {
                // skipPDs adds a NOT IN filter, so those ids are left out even when they appear in
                // pollIDs.
                insertQuery.append(" and id not in (").append(StringUtils.join(skipPDs.iterator(),",")).append(")");//No I18N
            }
            
            FailedPDLogger.printLog(4, "DBUtil :: processBulkAddInFailedPolldataTable :: insertQuery ::"+insertQuery);
            
            prepareStmtToAddFPDInBulk = NmsUtil.relapi.getPreparedStatementID(insertQuery.toString());
            
            ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToAddFPDInBulk);
            
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            
            preparedStmt.setInt(1, monitorType);
            preparedStmt.setLong(2, startTime);
            preparedStmt.setLong(3, nextPollTime);
            preparedStmt.setInt(4, status);
            preparedStmt.setString(5, failureReason);
            
            int rows = NmsUtil.relapi.executeUpdate(preparedStmt);
            
            toRet = true;
            
            if(FailedPDConstants.isAdditionalLog) {
                FailedPDLogger.printAdditionalLog(1, "DBUtil :: processBulkAddInFailedPolldataTable :: rows :: "+rows+"::"+
                        pollIDs.size()+"::"+insertQuery);
            }
            
        } catch (Exception e) {
            
            FailedPDLogger.printErr(1, "DBUtil :: Exception :: processBulkAddInFailedPolldataTable :: insertQuery ::"
                    +insertQuery+"::"+e.getMessage(), e);
            
        } finally {
            returnPreparedStatement(ps);
        }
        
        return toRet;
    }
    
    /**
     * Writes one audit row for each id that still exists in PolledData, into the table named by
     * FailedPDUtil.getCurrentPollAuditTableName. Empty input returns true without SQL.
     */
    public boolean processAuditInBulk(List<Long> pdstoAudit,int monitorType, String userName, String hostAddress, Long logTime, String logMessage)
    {
        if(pdstoAudit == null || pdstoAudit.isEmpty())
        {
            return true;
        }
        PreparedStatementWrapper ps = null;
        boolean toRet = false;
        StringBuilder insertQuery = null;
        try {
            insertQuery = new StringBuilder("INSERT INTO ");
            insertQuery.append(FailedPDUtil.getCurrentPollAuditTableName()).append(" SELECT id,?,?,?,?,?");
            insertQuery.append(" FROM polleddata WHERE id in (").append(StringUtils.join(pdstoAudit.iterator(), ",")).append(")");
            FailedPDLogger.printLog(4,"DBUtil :: processAuditInBulk :: insertQuery ::"+insertQuery);
            
            prepareStmtToDoAuditInBulk = NmsUtil.relapi.getPreparedStatementID(insertQuery.toString());
            ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToDoAuditInBulk);
            PreparedStatement preparedStmt =  ps.getPreparedStatement();
            preparedStmt.setInt(1, monitorType);
            preparedStmt.setString(2, userName);
            preparedStmt.setString(3,hostAddress);
            preparedStmt.setLong(4,logTime);
            preparedStmt.setString(5,logMessage);
            
           int rows = NmsUtil.relapi.executeUpdate(preparedStmt);
           toRet = true;
           if(FailedPDConstants.isAdditionalLog)
           {
               FailedPDLogger.printAdditionalLog(1,"DBUtil :: processAuditInBulk :: rows :: "+rows+"::"+pdstoAudit.size()+"::"+insertQuery);
           }

        }catch(Exception e){
            FailedPDLogger.printErr(1,"DBUtil :: Exception :: processAuditInBulk :: insertQuery ::"+insertQuery+"::"+e.getMessage(),e);
        }finally{
            returnPreparedStatement(ps);
        }
        return toRet;
    }
    
    /**
     * Sets OPM_DISABLED on every status 2 row that started before startTime. rows is logged only
     * when additional logging is on.
     */
    public boolean updateFPDsStatusAsDisabled(Long startTime) {
        
        boolean toRet = false;
        PreparedStatementWrapper ps = null;
        try {
            ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToUpdateStatusOfLongFailingPDs);
            PreparedStatement preparedStmt =  ps.getPreparedStatement();
            preparedStmt.setInt(1, FailedPDConstants.OPM_DISABLED);
            preparedStmt.setLong(2,startTime);
           int rows = NmsUtil.relapi.executeUpdate(preparedStmt);
           toRet = true;
           if(FailedPDConstants.isAdditionalLog)
           {
               FailedPDLogger.printAdditionalLog(1,"DBUtil :: updateFPDsStatusAsDisabled :: rows :: "+rows+
                       ":: After Time ::"+FailedPDUtil.dateFrmt.format(startTime));
           }
        
        }catch(Exception e){
            FailedPDLogger.printErr(1,"DBUtil :: Exception :: updateFPDsStatusAsDisabled :: after ::"+
                    FailedPDUtil.dateFrmt.format(startTime)+"::"+e.getMessage(),e);
        }finally{
            returnPreparedStatement(ps);
        }
        return toRet;
    }
    
    /**
     * Returns the number of polls switched to inactive, or -1 when the update fails.
     */
    public int disableUnManagedDevicePDsAndFPDs() {
        int rows = -1;
        PreparedStatementWrapper ps = null;
        try {
            ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToDisableUnManagedDevicePDs);
            PreparedStatement preparedStmt =  ps.getPreparedStatement();
            
           rows = NmsUtil.relapi.executeUpdate(preparedStmt);
           if(FailedPDConstants.isAdditionalLog)
           {
               FailedPDLogger.printAdditionalLog(1,"DBUtil :: disableUnManagedDevicePDsAndFPDs :: rows :: "+rows);
           }
        
        }catch(Exception e){
            FailedPDLogger.printErr(1,"DBUtil :: Exception :: disableUnManagedDevicePDsAndFPDs ::"+e.getMessage(),e);
        }finally{
            returnPreparedStatement(ps);
        }
        return rows;
    }
    
    /**
     * The statement takes now as the base and now minus 300000 as the cutoff. An expired poll with
     * a period of 300 gets timeval now+300000, so it is due again one period from now.
     */
    public int updatePollTimeExpiredPDs() {
        int rows = -1;
        PreparedStatementWrapper ps = null;
        try {
            ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToUpdateExpiredPDs);
            PreparedStatement preparedStmt =  ps.getPreparedStatement();
            Long currentTime = System.currentTimeMillis();
            preparedStmt.setLong(1, currentTime);
            preparedStmt.setLong(2,currentTime - (1000*60*5));
            
           rows = NmsUtil.relapi.executeUpdate(preparedStmt);
           if(FailedPDConstants.isAdditionalLog)
           {
               FailedPDLogger.printAdditionalLog(1,"DBUtil :: updatePollTimeExpiredPDs :: rows :: "+rows);
           }
        
        }catch(Exception e){
            FailedPDLogger.printErr(1,"DBUtil :: Exception :: updatePollTimeExpiredPDs ::"+e.getMessage(),e);
        }finally{
            returnPreparedStatement(ps);
        }
        return rows;
    }
    
    /**
     * Runs the fixed delete of credential rows for devices that are no longer both managed and
     * OpManager objects. It returns true when the update did not throw.
     */
    public boolean removeStaleFailedCredsFromDB()
    {
        boolean toRet = false;
        PreparedStatementWrapper ps = null;
        try {
            ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToRemoveStaleFailedCreds);
            PreparedStatement preparedStmt =  ps.getPreparedStatement();
           int rows = NmsUtil.relapi.executeUpdate(preparedStmt);
           toRet = true;
           if(FailedPDConstants.isAdditionalLog)
           {
               FailedPDLogger.printAdditionalLog(1,"DBUtil :: removeStaleFailedCredsFromDB :: Table Cleared :: rows:: "+rows);
           }
        
        }catch(Exception e){
            FailedPDLogger.printErr(1,"DBUtil :: Exception :: removeStaleFailedCredsFromDB ::"+e.getMessage(),e);
        }finally{
            returnPreparedStatement(ps);
        }
        return toRet;
    }
    
    /**
     * Deletes the failure rows for the given ids in batches of pdsProcessLimit, with a 100 ms
     * pause between batches. A failing batch is logged and the loop moves on to the next.
     */
    public boolean removeUnManagedDevFPDs(Vector<Long> unManagedDevPDs)
    {
        if(unManagedDevPDs == null || unManagedDevPDs.isEmpty())
        {
            return true;
        }
        boolean toRet = false;
        try {
            
            PreparedStatementWrapper ps = null;
            List<Long> subList = new ArrayList<Long>();
            ResultSet rs                          = null;
            int size = unManagedDevPDs.size();
            int startRange=0, endRange=0;
            // With 250 ids and a limit of 100, the batches are [0,100), [100,200) and [200,250).
            // endRange is clamped to size for the last slice.
            while (startRange < size) {
                endRange = startRange + FailedPDConstants.pdsProcessLimit;
                subList = unManagedDevPDs.subList(startRange, endRange < size ? endRange : size);
                if (subList != null && !subList.isEmpty()) {
                    String deleteQuery = null;
                    try {
                        deleteQuery = new String(sqlTemplateToRemoveUnManagedDevFPDs);
                        deleteQuery = deleteQuery.replaceFirst("\\$", StringUtils.join(subList.iterator(), ","));
                        FailedPDLogger.printLog(4,"DBUtil :: removeUnManagedDevFPDs :: subList deleteQuery ::"
                                +deleteQuery);
                        
                        prepareStmtToRemoveUnManagedDevFPDs = NmsUtil.relapi.getPreparedStatementID(deleteQuery.toString());
                        ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToRemoveUnManagedDevFPDs);
                        PreparedStatement preparedStmt = ps.getPreparedStatement();
                        NmsUtil.relapi.executeUpdate(preparedStmt);
                    } catch (Exception e) {
                        FailedPDLogger.printErr(1, "DBUtil :: Exception :: removeUnManagedDevFPDs :: Sublist :: deleteQuery ::"
                                        + deleteQuery + "::" + e.getMessage(), e);
                    } finally {
                        closeResultSet(rs);
                        returnPreparedStatement(ps);
                    }
                    startRange = endRange;
                    // Short pause between batches
                    Thread.sleep(100);
                }
            }
        }catch(Exception e)
        {
            FailedPDLogger.printErr(1,"DBUtil :: Exception :: removeUnManagedDevFPDs :: unManagedDevPDs::"+unManagedDevPDs+"::"+e.getMessage(),e);
            return toRet;
        }
        return toRet;
    }
    
    /**
     * Groups status 2 poll ids by monitor type. Rows (5,type 1), (6,type 1) and (9,type 2) give
     * {1:[5,6], 2:[9]}.
     */
    public Map<Integer,List<Long>> getCurrentSuspendedPDsFromDB() {
        
        ResultSet rs                          = null;
        PreparedStatementWrapper ps = null;
        Map<Integer,List<Long>>  fPDEntries     = null;
        try {
           Long pollID = 0L;
           int monitorType = 0;
           ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToGetCurrentSuspendedPDs);
           PreparedStatement preparedStmt =  ps.getPreparedStatement();
           
           rs = NmsUtil.relapi.executeQuery(preparedStmt);

            fPDEntries     = new HashMap<Integer, List<Long>> ();
            List<Long>  temp = null;
         while(rs.next())
         {
             pollID      =  rs.getLong("PollID");
             monitorType =  rs.getInt("MonitorType");
             
             if((temp=fPDEntries.get(monitorType))==null){
                 temp = new ArrayList<Long>();
                 fPDEntries.put(monitorType, temp);
             }
             temp.add(pollID);
         }
         if(FailedPDConstants.isAdditionalLog)
         {
            FailedPDLogger.printAdditionalLog(1,"DBUtil :: getOtherThanDisabledPDsFromDB :: All fPDEntries size :: "
                                            +fPDEntries.size());
         }
        }catch(Exception e){
            FailedPDLogger.printErr(1,"DBUtil :: Exception :: getAllFailedPolledDataEntriesFromDB ::"
                                                +""+e.getMessage(),e);    
        }
        finally{
            closeResultSet(rs);
            returnPreparedStatement(ps);
        }
        return fPDEntries;
    }
    
    /**
     * Same grouping as getCurrentSuspendedPDsFromDB, but over every row whose status is neither 6
     * nor 7.
     */
    public Map<Integer,List<Long>> getOtherThanDisabledPDsFromDB() {
        
        ResultSet rs                          = null;
        PreparedStatementWrapper ps = null;
        Map<Integer,List<Long>>  fPDEntries     = null;
        try {
           Long pollID = 0L;
           int monitorType = 0;
           ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToGetOtherThanDisabledPDs);
           PreparedStatement preparedStmt =  ps.getPreparedStatement();
           
           rs = NmsUtil.relapi.executeQuery(preparedStmt);

            fPDEntries     = new HashMap<Integer, List<Long>> ();
            List<Long>  temp = null;
         while(rs.next())
         {
             pollID      =  rs.getLong("PollID");
             monitorType =  rs.getInt("MonitorType");
             
             if((temp=fPDEntries.get(monitorType))==null){
                 temp = new ArrayList<Long>();
                 fPDEntries.put(monitorType, temp);
             }
             temp.add(pollID);
         }
         if(FailedPDConstants.isAdditionalLog)
         {
            FailedPDLogger.printAdditionalLog(1,"DBUtil :: getOtherThanDisabledPDsFromDB :: All fPDEntries size :: "
                                            +fPDEntries.size());
         }
        }catch(Exception e){
            FailedPDLogger.printErr(1,"DBUtil :: Exception :: getAllFailedPolledDataEntriesFromDB ::"
                                                +""+e.getMessage(),e);    
        }
        finally{
            closeResultSet(rs);
            returnPreparedStatement(ps);
        }
        return fPDEntries;
    }
    
    /**
     * Deletes every FailedPolldata row and returns true when the delete did not throw.
     */
    public boolean clearFailedPolldataTable() {
        
        boolean toRet = false;
        PreparedStatementWrapper ps = null;
        try {
           ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToRemoveAllFPDs);
           PreparedStatement preparedStmt =  ps.getPreparedStatement();
           int rows = NmsUtil.relapi.executeUpdate(preparedStmt);
           toRet = true;
           if(FailedPDConstants.isAdditionalLog)
           {
               FailedPDLogger.printAdditionalLog(1,"DBUtil :: clearFailedPolldataTable :: Table Cleared :: rows:: "+rows);
           }
        
        }catch(Exception e){
            FailedPDLogger.printErr(1,"DBUtil :: Exception :: clearFailedPolldataTable ::"+
                                    ""+e.getMessage(),e);    
        }
        finally{
            returnPreparedStatement(ps);
        }
        return toRet;
    }
    
    public boolean clearOtherThanDisabledFromFPDTable() {
        
        boolean toRet = false;
        PreparedStatementWrapper ps = null;
        try {
           ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToRemoveOtherThanDisabledFPDs);
           PreparedStatement preparedStmt =  ps.getPreparedStatement();
           int rows = NmsUtil.relapi.executeUpdate(preparedStmt);
           toRet = true;
           if(FailedPDConstants.isAdditionalLog)
           {
               FailedPDLogger.printAdditionalLog(1,"DBUtil :: clearOtherThanDisabledFromFPDTable :: Cleared :: rows:: "+rows);
           }
        
        }catch(Exception e){
            FailedPDLogger.printErr(1,"DBUtil :: Exception :: clearOtherThanDisabledFromFPDTable ::"+
                                    ""+e.getMessage(),e);    
        }
        finally{
            returnPreparedStatement(ps);
        }
        return toRet;
    }
    
    /**
     * Static so it can be called without the instance. The statement id it fetches is set only by
     * initialize, so getInstance must have run before.
     */
    public static boolean clearStalePDsWhenWDDisabled() {
        
        boolean toRet = false;
        PreparedStatementWrapper ps = null;
        try {
           ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToRemoveStalePDsWhenWDDisabled);
           PreparedStatement preparedStmt =  ps.getPreparedStatement();
           int rows = NmsUtil.relapi.executeUpdate(preparedStmt);
           toRet = true;
           if(FailedPDConstants.isAdditionalLog)
           {
               FailedPDLogger.printAdditionalLog(1,"DBUtil :: clearStalePDsWhenWDDisabled :: Cleared :: rows:: "+rows);
           }
        
        }catch(Exception e){
            FailedPDLogger.printErr(1,"DBUtil :: Exception :: clearStalePDsWhenWDDisabled ::"+
                                    ""+e.getMessage(),e);    
        }
        finally{
            // Returns the statement inline rather than through the instance helper, because a
            // static method cannot call the private instance method.
            try{
                if(ps!=null){
                    NmsUtil.relapi.returnPreparedStatement(ps);
                }
            }
            catch(Exception e){
                NmsLogMgr.POLLERR.fail(e.getMessage(),e);
            }
        }
        return toRet;
    }
    
    /**
     * Deletes only status 2 rows, leaving disabled and skipped rows in place.
     */
    public boolean clearSuspendedPDsFromFPDTable() {
        
        boolean toRet = false;
        PreparedStatementWrapper ps = null;
        try {
           ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToRemoveSuspendedFPDs);
           PreparedStatement preparedStmt =  ps.getPreparedStatement();
           int rows = NmsUtil.relapi.executeUpdate(preparedStmt);
           toRet = true;
           if(FailedPDConstants.isAdditionalLog)
           {
               FailedPDLogger.printAdditionalLog(1,"DBUtil :: clearSuspendedPDsFromFPDTable :: Cleared :: rows:: "+rows);
           }
        
        }catch(Exception e){
            FailedPDLogger.printErr(1,"DBUtil :: Exception :: clearSuspendedPDsFromFPDTable ::"+e.getMessage(),e);    
        }
        finally{
            returnPreparedStatement(ps);
        }
        return toRet;
    }
    
    /**
     * Returns null until loadExistingFPDsFromDB has finished, so this method never works against
     * caches that are still empty.
     */
    public Vector<Long> getAndCleanSuspendedPDsListInDB() {
      
        if(!FailedPDUtil.isFailedPDsLoadedFromDB)
        {
            return null;
        }
        ResultSet rs                          = null;
        PreparedStatementWrapper ps = null;
        Vector<Long>  supendedPds     = null;
        try {
           Long pollID = 0L;
           ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToGetCurrentSuspendedPDs);
           PreparedStatement preparedStmt =  ps.getPreparedStatement();
           
           rs = NmsUtil.relapi.executeQuery(preparedStmt);

            supendedPds     = new Vector<Long> ();
         while(rs.next())
         {
             pollID      =  rs.getLong("PollID");
             // A status 2 row in the table means the poll is no longer just failing, so it is
             // removed from failedPDs.
             if(FailedPDCacheHandler.failedPDs.containsKey(pollID))
             {
                 FailedPDCacheHandler.failedPDs.remove(pollID);
             }
             if(! FailedPDCacheHandler.suspendedPDs.containsKey(pollID))
             {
                 // Not suspended in cache: queue the stale pollId for removal
                 if(FailedPDConstants.isAdditionalLog)
                 {
                     FailedPDLogger.printAdditionalLog(1,"Cache:: DBUtil :: Removing Stale SuspendID from DB :: "+pollID); 
                 }
                 // A status 2 id that is not in the suspendedPDs cache is queued for removal, but
                 // it still goes into the returned list.
                 FailedPDCacheHandler.addToRemoveCache(pollID);
             }
             supendedPds.add(pollID);
         }
         if(FailedPDConstants.isAdditionalLog)
         {
            FailedPDLogger.printAdditionalLog(1,"DBUtil :: getAndCleanSuspendedPDsListInDB :: supendedPds::count::"+
                                        supendedPds.size()+"::"+supendedPds);
         }
        }catch(Exception e){
            FailedPDLogger.printErr(1,"DBUtil :: Exception :: getAndCleanSuspendedPDsListInDB ::"+e.getMessage(),e);    
        }
        finally{
            closeResultSet(rs);
            returnPreparedStatement(ps);
        }
        return supendedPds;
    }

    /**
     * Blocks the calling thread for two minutes before checking, then queries the ids in batches
     * of pdsProcessLimit. Ids still present in FailedPolldata are not stale. The rest are removed
     * from the caches.
     */
    public void checkAndCleanStalePDEntriesInCache(Vector<Long> stalePDsInCache) {
      
        if(stalePDsInCache == null || stalePDsInCache.isEmpty())
        {
            return;
        }
        try {
            // Wait for some time to handle Staleness
            Thread.sleep(2 * 60 * 1000);
            
            PreparedStatementWrapper ps = null;
            List<Long> stalePDs         = new Vector<Long>();
            List<Long> subList = null;
            ResultSet rs                          = null;
            int size = stalePDsInCache.size();
            int startRange=0, endRange=0;
            
            while (startRange < size) {
                endRange = startRange + FailedPDConstants.pdsProcessLimit;
                subList = stalePDsInCache.subList(startRange, endRange < size ? endRange : size);
                if (subList != null && !subList.isEmpty()) {
                    String selectQuery = null;
                    try {
                        selectQuery = new String(sqlTemplateToCheckStalePDInBulk);
                        selectQuery = selectQuery.replaceFirst("\\$", StringUtils.join(subList.iterator(), ","));
                        FailedPDLogger.printLog(4,"DBUtil :: checkAndCleanStalePDEntriesInCache :: subList selectQuery ::"
                                +selectQuery);
                        prepareStmtToFindStalePollIds = NmsUtil.relapi.getPreparedStatementID(selectQuery.toString());
                        ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToFindStalePollIds);
                        PreparedStatement preparedStmt = ps.getPreparedStatement();
                        rs = NmsUtil.relapi.executeQuery(preparedStmt);
                        while(rs.next())
                        {
                            stalePDs.add(rs.getLong("PollID"));
                        }
                    } catch (Exception e) {
                        FailedPDLogger.printErr(1, "DBUtil :: Exception :: checkAndCleanStalePDEntriesInCache :: Sublist :: selectQuery ::"
                                        + selectQuery + "::" + e.getMessage(), e);
                    } finally {
                        closeResultSet(rs);
                        returnPreparedStatement(ps);
                    }
                    startRange = endRange;
                    // Short pause between batches
                    Thread.sleep(10);
                }
            }
            if(!stalePDs.isEmpty())
            {
                if(FailedPDConstants.isAdditionalLog)
                {
                    FailedPDLogger.printAdditionalLog(1,"DBUtil :: checkAndCleanStalePDEntriesInCache :: stalePDs:: "+
                                            stalePDs+" :: stalePDsInCache size ::"+stalePDsInCache.size());
                }
                // removeAll edits the caller's vector in place, so afterwards it holds only the
                // ids that had no row in the table.
                stalePDsInCache.removeAll(stalePDs);
                 if(FailedPDConstants.isAdditionalLog)
                 {
                     FailedPDLogger.printAdditionalLog(1,
                           "DBUtil :: checkAndCleanStalePDEntriesInCache :: stalePDsInCache size after remove::"+
                     stalePDsInCache.size());
                 }
            }
            if(!stalePDsInCache.isEmpty())
            {
                // Whatever is left had no failure row after the wait, so it is dropped from every
                // cache through FailedPDUtil.
                FailedPDUtil.getInstance().removePollIdsFromCaches(stalePDsInCache);
            }
        }catch(Exception e){
            FailedPDLogger.printErr(1,"DBUtil :: Exception :: checkAndCleanStalePDEntriesInCache :: stalePDsInCache::"
                    +stalePDsInCache+"::"+e.getMessage(),e);    
        }
    }

	

	/**
	 * Returns null for null or empty input. Otherwise it returns a vector, possibly empty, of ids
	 * whose rows are disabled, checked in batches of pdsProcessLimit with a 10 ms pause between
	 * them.
	 */
	public Vector<Long> checkAndGetDisabledPDsFromDB(Vector<Long> tempPDsToDisable) {
		if (tempPDsToDisable != null && !tempPDsToDisable.isEmpty()) {
			Vector<Long> pdsToDisable = null;
			try {
				PreparedStatementWrapper ps = null;
				pdsToDisable = new Vector<Long>();
				ResultSet rs = null;
	
				int size = tempPDsToDisable.size();
				
				int startRange = 0;
				int endRange = 0;
				int status = -1;
				Long pollID = null;
				List<Long> subList = null;
				while (startRange < size) {
					endRange = startRange + FailedPDConstants.pdsProcessLimit;
					subList = tempPDsToDisable.subList(startRange, (((endRange < size) ? (endRange) : (size))));
					if (subList != null && !subList.isEmpty()) {
						String selectQuery = null;
						try {
							selectQuery = new String(this.sqlTemplateToCheckTempDisabledPDInBulk);
							selectQuery = selectQuery.replaceFirst("\\$", StringUtils.join(subList.iterator(), ","));
							FailedPDLogger.printLog(4,
									"DBUtil :: checkAndGetDisabledPDsFromDB :: subList selectQuery ::" + selectQuery);
							prepareStmtToCheckDisabledPollIds = NmsUtil.relapi.getPreparedStatementID(selectQuery.toString());
							ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToCheckDisabledPollIds);
							PreparedStatement preparedStmt = ps.getPreparedStatement();
							rs = NmsUtil.relapi.executeQuery(preparedStmt);
							while (rs.next()) {
								status = rs.getInt("Status");
								pollID = rs.getLong("PollID");
								// DISABLED and OPM_DISABLED rows are collected for the caller. An
								// IGNORE_FAILURE row is moved from the disabled cache to the skip
								// cache. Any other status the query returns is left alone.
								if (status == FailedPDConstants.DISABLED || status == FailedPDConstants.OPM_DISABLED) {
									pdsToDisable.add(pollID);
								} else if (status == FailedPDConstants.IGNORE_FAILURE) {
									FailedPDCacheHandler.addToSkipCache(pollID);
									FailedPDCacheHandler.removeFromDisabledPDsCache(pollID);
								}
							}
						} catch (Exception e) {
							FailedPDLogger.printErr(1,
									"DBUtil :: Exception :: checkAndGetDisabledPDsFromDB :: Sublist :: selectQuery ::"
											+ selectQuery + "::" + e.getMessage(),
									e);
						} finally {
							closeResultSet(rs);
							returnPreparedStatement(ps);
						}
						startRange = endRange;
						Thread.sleep(10);
					}
				}
				if(FailedPDConstants.isAdditionalLog){
					FailedPDLogger.printAdditionalLog(1,"DBUtil :: checkAndGetDisabledPDsFromDB :: tempDisaledPDs:: " + pdsToDisable 
							+ " :: Temp DisablePDs size ::" +  tempPDsToDisable.size());	
				}
				
			} catch (Exception e) {
				FailedPDLogger.printErr(1,
						"DBUtil :: Exception :: checkAndGetDisabledPDsFromDB :: tempDisaledPDs::" + tempPDsToDisable
								+ "::" + e.getMessage(),
						e);
			} 
			return pdsToDisable;
		}
		return null;
	}

	/**
	 * Maps INTF poll ids to the MOIDs of their interface objects. It returns null for null or
	 * empty input.
	 */
	public Vector<Long> getInterfaceMOIDforPollIDs(Vector<Long> intfPDs) {
		if(intfPDs != null && !intfPDs.isEmpty()){
			Vector<Long> intfMOIDs = null;
			try {
				PreparedStatementWrapper ps = null;
				intfMOIDs = new Vector<Long>();
				ResultSet rs = null;
				int size = intfPDs.size();
				
				int startRange = 0;
				int endRange = 0;
				List<Long> subList = null;
				while (startRange < size) {
					// Batches are twice pdsProcessLimit here. With a limit of 100 and 450 ids, the
					// slices are 0–200, 200–400 and 400–450.
					endRange = startRange + FailedPDConstants.pdsProcessLimit*2;
					subList = intfPDs.subList(startRange, (((endRange < size) ? (endRange) : (size))));
					if (subList != null && !subList.isEmpty()) {
						String selectQuery = null;
						try {
							selectQuery = new String(this.sqlTemplateToGetInterfaceMOIDusingPollIDs);
							selectQuery = selectQuery.replaceFirst("\\$", StringUtils.join(subList.iterator(), ","));
							FailedPDLogger.printLog(4,
									"DBUtil :: getInterfaceMOIDforPollIDs :: subList selectQuery ::" + selectQuery);
							prepareStmtToGetInterfaceMOIDusingPollIDs = NmsUtil.relapi.getPreparedStatementID(selectQuery.toString());
							ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToGetInterfaceMOIDusingPollIDs);
							PreparedStatement preparedStmt = ps.getPreparedStatement();
							rs = NmsUtil.relapi.executeQuery(preparedStmt);
							while (rs.next()) {
								intfMOIDs.add(rs.getLong("moid"));
							}
						} catch (Exception e) {
							FailedPDLogger.printErr(1,
									"DBUtil :: Exception :: getInterfaceMOIDforPollIDs :: Sublist :: selectQuery ::"
											+ selectQuery + "::" + e.getMessage(),
									e);
						} finally {
							closeResultSet(rs);
							returnPreparedStatement(ps);
						}
						startRange = endRange;
						Thread.sleep(10);
					}
				}
				if(FailedPDConstants.isAdditionalLog){
					FailedPDLogger.printAdditionalLog(1,"DBUtil :: getInterfaceMOIDforPollIDs :: intfPDs size:: " + intfPDs.size() 
						 + " :: " + "intfMOIDs size ::" + intfMOIDs.size());
				}
		
			} catch (Exception e) {
				FailedPDLogger.printErr(1,
						"DBUtil :: Exception :: getInterfaceMOIDforPollIDs :: intfPDs::" + intfPDs
								+ "::" + e.getMessage(),
						e);
			} 
			return intfMOIDs;
		}
		return null;
	}

	
	
	/**
	 * Adds the distinct agents of the given failed poll ids to failedDevices, which the caller
	 * owns. It waits 2 seconds first and pauses 100 ms between batches.
	 */
	public void getFailedDeviceListFromFailureCache(Vector<Long> failedPDs,List<String> failedDevices) {
		try {
			Thread.sleep(2000);
			PreparedStatementWrapper ps = null;
			List<Long> subList = null;
			ResultSet rs = null;
			int size = failedPDs.size();
			int startRange = 0;
			int endRange = 0;

			while (startRange < size) {
				endRange = startRange + FailedPDConstants.pdsProcessLimit;
				subList = failedPDs.subList(startRange, (((endRange < size) ? (endRange) : (size))));
				if (subList != null && !subList.isEmpty()) {
					String selectQuery = null;
					try {
						selectQuery = new String(this.sqlTemplateToDetuctDeviceLevelFailure);
						selectQuery = selectQuery.replaceFirst("\\$", StringUtils.join(subList.iterator(), ","));
						FailedPDLogger.printLog(4,
								"DBUtil :: getFailedDeviceListFromFailureCache :: subList selectQuery ::" + selectQuery);
						prepareStmtToDeductDeviceFailureFromFPDCache = NmsUtil.relapi.getPreparedStatementID(selectQuery.toString());
						ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToDeductDeviceFailureFromFPDCache);
						PreparedStatement preparedStmt = ps.getPreparedStatement();
						rs = NmsUtil.relapi.executeQuery(preparedStmt);
						String devName=null;
						while (rs.next()) {
							devName=rs.getString("agent");
							// contains on a List is a linear scan, which keeps the caller's list
							// free of duplicates across batches.
							if(!failedDevices.contains(devName)){
								failedDevices.add(devName);
							}
						}
						if(FailedPDConstants.isAdditionalLog){
							FailedPDLogger.printAdditionalLog(1,"DBUtil :: getFailedDeviceListFromFailureCache :: Sublist :: "
								 + "failedDevices size :: " + failedDevices.size());	
						}
					} catch (Exception e) {
						FailedPDLogger.printErr(1,
								"DBUtil :: Exception :: getFailedDeviceListFromFailureCache :: Sublist :: selectQuery ::"
										+ selectQuery + "::" + e.getMessage(),
								e);
					} finally {
						closeResultSet(rs);
						returnPreparedStatement(ps);
					}
					startRange = endRange;
					Thread.sleep(100);
				}	
			}
			if(FailedPDConstants.isAdditionalLog){
				FailedPDLogger.printAdditionalLog(1,"DBUtil :: getFailedDeviceListFromFailureCache :: failedDevices :: " + failedDevices);
			}
		} catch (Exception e) {
			FailedPDLogger.printErr(1,
					"DBUtil :: Exception :: getFailedDeviceListFromFailureCache :: failedDevices::" + failedDevices.size()
							+ "::" + e.getMessage(),
					e);
		} 
	}

	
	
	/**
	 * Adds, without duplicates, the agents that own status 2 rows to the caller's list. It works
	 * from the table, not from the cache.
	 */
	public void getFailedDeviceListFromFPDTable(List<String> failedDevices) {
		ResultSet rs = null;
		PreparedStatementWrapper ps = null;
		if (failedDevices == null) {
			failedDevices = new Vector<String>();
		}
		try {
			ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToDeductDeviceFailureFromFPDDB);
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			rs = NmsUtil.relapi.executeQuery(preparedStmt);
			String devName=null;
			while (rs.next()) {
				devName=rs.getString("agent");
				if(!failedDevices.contains(devName)){
					failedDevices.add(devName);			
				}
			}
			if(FailedPDConstants.isAdditionalLog){
				FailedPDLogger.printAdditionalLog(1,"DBUtil :: getFailedDeviceListFromFPDTable :: "
						+ "DeviceLeval Failure Devices ::count:: " +  failedDevices.size() + "::" + failedDevices);	
			}
		} catch (Exception e) {
			FailedPDLogger.printErr(1,
					"DBUtil :: Exception :: getFailedDeviceListFromFPDTable :: failedDevices::count::"+failedDevices.size()+"::"
							+e.getMessage(),e);
		} finally {
			closeResultSet(rs);
			returnPreparedStatement(ps);
		}
	}
	
	/**
	 * Returns a null result for a null name, and an empty Properties when the query returns no
	 * row. On success the keys are FailedMonitors, FailedInterfaces and FailedCredentials.
	 */
	public Properties getDeviceDiagnosticsInfo(String deviceName) {
		if(deviceName == null) {
			return null;
		}
		ResultSet rs = null;
		PreparedStatementWrapper ps = null;
		Properties toRet = new Properties();
		
		if(FailedPDConstants.isAdditionalLog){
			FailedPDLogger.printAdditionalLog(1,"DBUtil :: getDeviceDiagnosticsInfo :: " + deviceName);
		}
		
		try {
			ps = NmsUtil.relapi.fetchPreparedStatement(this.prepareStmtToGetDeviceDiagnosticInfoFromDB);
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			// The same name fills all three placeholders in text order: the credential count
			// subquery, pd.agent, and mo.parentkey.
			preparedStmt.setString(1, deviceName);
			preparedStmt.setString(2, deviceName);
			preparedStmt.setString(3, deviceName);
			rs = NmsUtil.relapi.executeQuery(preparedStmt);
			if (rs.next()) {
				// An aggregate SUM over no matching rows is SQL NULL, and ResultSet.getInt returns
				// 0 for NULL, so a device with no failures reports 0 for each count.
				toRet.put("FailedMonitors", rs.getInt("FailedMonitors"));
				toRet.put("FailedInterfaces", rs.getInt("FailedInterfaces"));
				toRet.put("FailedCredentials", rs.getInt("FailedCredentials"));
			}
			if(FailedPDConstants.isAdditionalLog){
				FailedPDLogger.printAdditionalLog(1,"DBUtil :: getDeviceDiagnosticsInfo :: " + "deviceName::"+deviceName
						+ ",DiagnosticsInfo:: " + toRet);
			}
		} catch(Exception e) {
			FailedPDLogger.printErr(1,"DBUtil :: Exception :: getDeviceDiagnosticsInfo :: "
	                 +"Exception::"+deviceName+"::"+e.getMessage(),e);
		} finally {
			closeResultSet(rs);
			returnPreparedStatement(ps);
		}
		return toRet;
	}
	
	/**
	 * Counts failures over the whole table. The LEFT JOIN keeps rows whose poll is gone. Such a
	 * row has a NULL protocol, so neither CASE for the protocol counts it, and it shows up only in
	 * StalePds.
	 */
	public static Properties getOverAllCurentFailedPDsCounts() {
		ResultSet rs = null;
		PreparedStatementWrapper ps = null;
		Properties toRet = new Properties();
		try {
			final String query = "SELECT SUM(CASE WHEN protocol!='INTF' THEN 1 ELSE 0 END) FailedMonitors, "
					+ "SUM(CASE WHEN protocol='INTF' THEN 1 ELSE 0 END) FailedInterfaces, "
					+ "SUM(CASE WHEN (pd.id IS NULL or active='true') THEN 1 ELSE 0 END) StalePds "
					+ "FROM FailedPolldata fpd LEFT JOIN polleddata pd ON fpd.pollid=pd.id "
					+ "Where pd.id IS NULL or ("
					+ "pd.name NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType',"
					+ "'hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM') "
					+ "and pd.protocol in ('SNMP','WMI','CLI','VIWMI','VIWebService','XenService','PrismAPI','UCS','HWMON','SCRIPT','URL','INTF','IPMI'))";
			// The id is registered only once. After that the stored value is reused on every call.
			if (prepareStmtToGetCurentFailedPDsCounts == 0) {
				prepareStmtToGetCurentFailedPDsCounts = NmsUtil.relapi.getPreparedStatementID(query);
			}
			ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToGetCurentFailedPDsCounts);
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			rs = NmsUtil.relapi.executeQuery(preparedStmt);
			if (rs.next()) {
				toRet.put("FailedMonitors", rs.getInt("FailedMonitors"));
				toRet.put("FailedInterfaces", rs.getInt("FailedInterfaces"));
				toRet.put("StalePds", rs.getInt("StalePds"));
			}
			if (FailedPDConstants.isAdditionalLog) {
				FailedPDLogger.printAdditionalLog(1,
						"DBUtil :: getOverAllCurentFailedPDsCounts :: " + "DiagnosticsInfo:: " + toRet);
			}
		} catch (Exception e) {
			FailedPDLogger.printErr(1,
					"DBUtil :: Exception :: getOverAllCurentFailedPDsCounts :: "
							+ "Exception ::" + e.getMessage(), e);
		} finally {
			try {
				if (ps != null) {
					NmsUtil.relapi.returnPreparedStatement(ps);
				}
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
				NmsLogMgr.POLLERR.fail(e.getMessage(), e);
			}
		}
		return toRet;
	}
	
	/**
	 * Lists the protocols with a recorded credential failure for one device. The result is empty
	 * when there are none and null only if the query could not run.
	 */
	public List<String> getDeviceCredentialFailureInfo(String deviceName) {
		ResultSet rs = null;
		PreparedStatementWrapper ps = null;
		List<String> failedCredentials = null;
		if(FailedPDConstants.isAdditionalLog){
			FailedPDLogger.printAdditionalLog(1,"DBUtil :: getDeviceCredentialFailureInfo :: " + deviceName);
		}
		
		try {
			
			ps = NmsUtil.relapi.fetchPreparedStatement(this.prepareStmtToGetDeviceCredentialFailureInfo);
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			preparedStmt.setString(1, deviceName);
			rs = NmsUtil.relapi.executeQuery(preparedStmt);
			failedCredentials = new ArrayList<String>();
			while (rs.next()) {
				failedCredentials.add(rs.getString("Protocol"));
			}
			if(FailedPDConstants.isAdditionalLog){
				FailedPDLogger.printAdditionalLog(1,"DBUtil :: getDeviceCredentialFailureInfo :: "
						 + deviceName + ", failedCredentials::" +failedCredentials);
			}
		} catch(Exception e) {
			FailedPDLogger.printErr(1,"DBUtil :: Exception :: getDeviceCredentialFailureInfo :: "
	                 +"Exception::"+deviceName+"::"+e.getMessage(),e);
		} finally {
			closeResultSet(rs);
			returnPreparedStatement(ps);
		}
		return failedCredentials;
	}

    /**
     * Turns a failed-monitor query into display Properties. reqFrom 2 yields only the three name
     * fields; 1 adds ids, policy, graph and protocol; 3 gives a localized status. Ids queued for
     * removal are skipped. For reqFrom 1, the skipped rows are subtracted from the paging totals
     * in toRetProps.
     */
    public List<Properties> getFailedMoniorsList(String failedMonitorsListQuery, int reqFrom, HashMap toRetProps) {
        PreparedStatement ps = null;
        List<Properties> failedMonsList = null;
        ResultSet rs = null;
        Properties moniProps = null;
        if (!FailedPDConstants.isAdditionalLog) {
            FailedPDLogger.printLog(1, "DBUtil :: getFailedMoniorsList :: query :: " + failedMonitorsListQuery+", reqFrom::"+reqFrom);
        }
        try {
            ps = NmsUtil.relapi.getConnection().prepareStatement(failedMonitorsListQuery);
            if (toRetProps != null && toRetProps.containsKey("psParams")) {
                // psParams is taken out of toRetProps while it is bound, so the map the caller
                // later returns no longer carries the bind values.
                setPreparedStatementValues(ps, (Map) toRetProps.remove("psParams"));
            }
            rs = getResultSet(ps);
            String devCategory = null,devName = null,devType = null,devDispName = null,monTypeName= null;
            String tempType = null,monDispName = null, graphType = null, policyName = null, graphName = null, protocol = null,failureReason = null;
            long pollID = 0L,lastTimeValue = 0L;
            int monTypeID = 0, status = 0,ignoreCount = 0;
            failedMonsList = new ArrayList<Properties>();
            Map<String,String> categories = APIUtil.getInstance().getCategoriesFromCache(false);
            List<Properties> missingDSProps = null;
            Set<String> dataStoreDevName = null;
            Map<String,String> currentMonTypes = new HashMap<String,String>();
            boolean skipCategCheck = false;
            
            while (rs.next()) {
                pollID = rs.getLong("pollID");
                // Ids already queued for removal are not shown. The number skipped is later used
                // to correct the record and page counts.
                if(FailedPDCacheHandler.isPDstoRemoveContains(pollID)) {
                    ignoreCount++;
                    continue;
                }
                devName = rs.getString("devName");
                devDispName = rs.getString("devDispName");
                devCategory = rs.getString("devCategory");
                devType = rs.getString("devType");
                monTypeID = rs.getInt("monTypeID");
                monDispName = rs.getString("monDispName");
                graphType = rs.getString("graphType");
                policyName = rs.getString("policyName");
                graphName = rs.getString("graphName");                
                protocol = rs.getString("protocol");                
                lastTimeValue = rs.getLong("lasttimevalue");
                status = rs.getInt("status");
                failureReason = rs.getString("failurereason");
                // No device name: fall back to the agent name
                if(devName == null) {
                    // When the poll's managed object is missing, the agent name stands in for both
                    // the device name and its display name.
                    devDispName = devName = rs.getString("agentName");
                }
                if(policyName == null || policyName.length() == 0) {
                    policyName = graphName;
                }
                // A graph display name is localized through NmsUtil.GetString. Otherwise the
                // policy name is used, and it has already fallen back to the graph name when
                // empty.
                monDispName = (monDispName != null) ? NmsUtil.GetString(monDispName) : policyName;
                // For multiplenode graphs the instance is appended. Display "Disk Utilization"
                // with graph name "C:" shows as "Disk Utilization-C:". Nothing is appended when
                // the policy name equals the graph name.
                if("multiplenode".equalsIgnoreCase(graphType) && !policyName.equals(graphName)) {
                    monDispName += ("-"+graphName);
                }
                monTypeName = null;
                tempType  = null;
                skipCategCheck = false;
                // WMI polls are split by which graph table the graph appears in: AD, Exchange or
                // MSSQL. MSSQL rows on a device with more than one named instance also get the
                // instance taken from the poll's OID.
                if ("WMI".equals(protocol)) {
                    if (rs.getLong("adgid") != 0) {
                        tempType = "AD";
                    } else if (rs.getLong("xchgid") != 0) {
                        tempType = "EXCHANGE";
                    } else if (rs.getLong("msgid") != 0) {
                        tempType = "MSSQL";
                        if (rs.getString("PARENTDEVICENAME") != null) {
                            monDispName += (" " + FailedPDUtil.getInstance().getMSSQLInstanceFromOID(rs.getString("pdOID")));
                        }
                    }
                } else if("URL".equals(protocol)){
                    // For a URL poll the managed object is the URL itself. Its name becomes the
                    // monitor name and the parent device supplies device name, display name and
                    // category.
                    policyName = devName;
                    monDispName = devDispName;
                    devDispName = rs.getString("parDevDispName");
                    if(devDispName == null){
                        // Parent device no longer exists
                        devDispName = "";
                        devCategory = "";
                        skipCategCheck = true;
                    }else{
                        devCategory = rs.getString("parDevCategory");
                        devName = rs.getString("parDevName");    
                    }
                }
                tempType = (tempType == null) ? protocol : tempType;
                // Friendly type names are cached per call in currentMonTypes. The map is later
                // published as the last used monitor types, which the search filter uses to turn a
                // shown name back into a protocol.
                if(!currentMonTypes.containsKey(tempType)){
                    monTypeName = MonitorTypes.getInstance().getFriendlyNameOfType(tempType);
                    currentMonTypes.put(tempType, monTypeName);
                }else{
                    monTypeName = currentMonTypes.get(tempType);
                }                  
                moniProps = new Properties();
                moniProps.setProperty("monDispName", monDispName);
                moniProps.setProperty("monTypeName", monTypeName);   
                moniProps.setProperty("devDispName", devDispName);
                if (reqFrom != 2) {
                    moniProps.setProperty("lastTimeValue", ReportUtil.formatPrettyTime(lastTimeValue));
                    moniProps.setProperty("status", getStatusString(status, reqFrom));
                    moniProps.setProperty("failureReason", failureReason);                    
                    moniProps.setProperty("devName", devName);
                    if (reqFrom == 1) {
                        moniProps.setProperty("devType", devType);   
                        moniProps.setProperty("pollID", String.valueOf(pollID));
                        moniProps.setProperty("monTypeID", String.valueOf(monTypeID)); 
                        moniProps.setProperty("policyName", policyName);
                        moniProps.setProperty("graphName", graphName);
                        moniProps.setProperty("active", rs.getString("active"));   
                        moniProps.setProperty("protocol", protocol);
                    }
                    // Protocols.valueOf needs the upper-cased protocol to be an enum constant. An
                    // unknown name throws, the outer catch ends the loop, and the rows built so
                    // far are returned.
                    moniProps.setProperty("docPageLink", getDocPageLinkForFailureReason(Protocols.valueOf(protocol.toUpperCase()), failureReason));
                    // A row with no category of its own, except a URL whose parent is gone, is
                    // held back and its device name is collected for a single datastore lookup
                    // after the loop.
                    if((devCategory == null) && !skipCategCheck) {
                        if(missingDSProps == null){
                            missingDSProps = new ArrayList<Properties>();
                            dataStoreDevName = new HashSet<String>();
                        }                         
                        missingDSProps.add(moniProps);
                        dataStoreDevName.add(devName);
                        continue;
                    }
                    moniProps.put("devCategory", (skipCategCheck)?"":categories.get(devCategory));            
                    failedMonsList.add(moniProps);    
                }else {
                    failedMonsList.add(moniProps);
                }
                
            }    
            if (reqFrom != 2) { 
                if(missingDSProps != null && !missingDSProps.isEmpty()) {
                    // The held-back rows are added after all the others, so they appear at the end
                    // of the list whatever sort the query used. A name that the lookup does not
                    // find gets an empty category.
                    Map<String,String> toRet = getMissingDataStoreProps(dataStoreDevName);
                    for(Properties tempProps : missingDSProps) {
                        devCategory = toRet.get(tempProps.getProperty("devName"));
                        tempProps.setProperty("devCategory", (devCategory != null)?categories.get(devCategory):"");
                        failedMonsList.add(tempProps);
                    }
                }

                if (failedMonsList.size() > 0) {
                    // The per-call type map is published only when at least one row was listed, so
                    // an empty result does not wipe the previous mapping.
                    MonitorTypes.setLastUsedMonitorType(currentMonTypes);
                }
            }            
            // Recompute paging totals without the skipped PDs
            if(ignoreCount > 0 && reqFrom == 1 && toRetProps != null){
                // The casts read back the Integers that getOtherQueryProps stored. With 205
                // records, 5 skipped and a page length of 200, records becomes 200 and total
                // becomes 1. With 206 and 5 skipped, 201 gives 2 pages. Zero records still reports
                // one page.
                int records = (int)toRetProps.get("records"),totalPages = (int)toRetProps.get("total"), pageLength = (int)toRetProps.get("pageLength");
                records = records - ignoreCount;
                if(records != 0){
                    totalPages = records / pageLength;
                    totalPages = ((records % pageLength) == 0) ? totalPages : totalPages + 1;
                }else{
                    totalPages = 1;
                }
                toRetProps.put("records", records);
                toRetProps.put("total", totalPages);
            }
            if(FailedPDConstants.isAdditionalLog){
                FailedPDLogger.printAdditionalLog(1, "DBUtil :: getFailedMoniorsList :: failedMonsList ::Count::" + failedMonsList.size());
            }
            
        } catch (Exception e) {
            FailedPDLogger.printErr(1, "DBUtil :: Exception :: getFailedMoniorsList :: query ::" + failedMonitorsListQuery +"::"+e.getMessage(), e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return failedMonsList;
    }

    /**
     * Interface counterpart of getFailedMoniorsList with the same reqFrom levels, skip rule and
     * paging correction. reqFrom 2 reads only the interface name columns. reqFrom 1 adds device,
     * poll id, type name, active flag and document link.
     */
    public List<Properties> getFailedInterfacesList(String failedIntfsListQuery, int reqFrom,HashMap toRetProps) {
        PreparedStatement ps = null;
        List<Properties> failedIntfList = null;
        ResultSet rs = null;
        Properties intfProps = null;
        if (!FailedPDConstants.isAdditionalLog)     {
            FailedPDLogger.printLog(1, "DBUtil :: getFailedInterfacesList :: query :: " + failedIntfsListQuery+", reqFrom::"+reqFrom);
        }
        
        try {

            ps = NmsUtil.relapi.getConnection().prepareStatement(failedIntfsListQuery);
            if (toRetProps != null && toRetProps.containsKey("psParams")) {
                setPreparedStatementValues(ps, (Map) toRetProps.remove("psParams"));
            }
            rs = getResultSet(ps);
            String intfName = null, intfType = null, intfDispName = null,devCategory = null, devName = null, devType = null,devDispName = null, failureReason = null;
            long pollID = 0L,lastTimeValue = 0L;
            int status = 0,ignoreCount = 0;
            failedIntfList = new ArrayList<Properties>();

            while (rs.next()) {
                pollID = rs.getLong("pollID");
                if(FailedPDCacheHandler.isPDstoRemoveContains(pollID)) {
                    ignoreCount++;
                    continue;
                }
                intfDispName = rs.getString("intfDispName");
                intfName = rs.getString("intfName");
                if (reqFrom != 2) {
                    devCategory = rs.getString("devCategory");
                    lastTimeValue = rs.getLong("lasttimevalue");
                    status = rs.getInt("status");
                    failureReason = rs.getString("failurereason");
                    devType = rs.getString("devType");
                    intfType = rs.getString("intfType");

                    devDispName = rs.getString("devDispName");
                    devName = rs.getString("devName");
                    // No device name: fall back to the agent name
                    if (devName == null) {
                        devDispName = devName = rs.getString("agentName");
                    }
                }
                // An interface with no display name is shown by its object name.
                intfDispName = (intfDispName == null)?intfName:intfDispName; 
                intfProps = new Properties();
                intfProps.setProperty("intfDispName", intfDispName);
                
                if (reqFrom != 2) {
                    intfProps.setProperty("intfName", intfName);
                    intfProps.setProperty("intfType", intfType);
                    intfProps.setProperty("devDispName", devDispName);
                    intfProps.setProperty("devCategory", devCategory);
                    intfProps.setProperty("lastTimeValue", ReportUtil.formatPrettyTime(lastTimeValue));
                    intfProps.setProperty("status", getStatusString(status, reqFrom));
                    intfProps.setProperty("failureReason", failureReason);   
                    
                    if (reqFrom == 1) {
                        intfProps.setProperty("devName", devName);
                        intfProps.setProperty("devType", devType);
                        intfProps.setProperty("pollID", String.valueOf(pollID));
                        intfProps.setProperty("monTypeName", MonitorTypes.getInstance().getFriendlyNameOfType("INTF"));
                        intfProps.setProperty("active", rs.getString("active"));
                        intfProps.setProperty("docPageLink", getDocPageLinkForFailureReason(Protocols.INTF, failureReason));
                    }
                }   
                failedIntfList.add(intfProps);
            }
            if (FailedPDConstants.isAdditionalLog) {
                FailedPDLogger.printAdditionalLog(1, "DBUtil :: getFailedInterfacesList :: failedIntfList ::Count::" + failedIntfList.size());
            }
            // Recompute paging totals without the skipped PDs
            if(ignoreCount > 0 && reqFrom == 1 && toRetProps != null) {
                int records = (int) toRetProps.get("records"), totalPages = (int) toRetProps.get("total"), pageLength = (int) toRetProps.get("pageLength");
                records = records - ignoreCount;
                if (records != 0) {
                    totalPages = records / pageLength;
                    totalPages = ((records % pageLength) == 0) ? totalPages : totalPages + 1;
                } else {
                    totalPages = 1;
                }
                toRetProps.put("records", records);
                toRetProps.put("total", totalPages);
            }
        }catch (Exception e) {
            FailedPDLogger.printErr(1, "DBUtil :: Exception :: getFailedInterfacesList :: query ::" + failedIntfsListQuery +"::"+e.getMessage(), e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return failedIntfList;
    }

    /**
     * Turns credential failure rows into display Properties. reqFrom 1 adds the device name and
     * protocol. Rows with no category are held back for one datastore lookup and added at the end.
     * Unlike the poll lists, no rows are skipped and paging is not corrected.
     */
    public List<Properties> getFailedCredentialsList(String failedCredentialsListQuery, int reqFrom, HashMap toRetProps) {
        PreparedStatement ps = null;
        List<Properties> failedCredsList = null;
        ResultSet rs = null;
        Properties credProps = null;

        if (!FailedPDConstants.isAdditionalLog) {
            FailedPDLogger.printLog(1, "DBUtil :: getFailedCredentialsList :: query :: " + failedCredentialsListQuery+", reqFrom::"+reqFrom);
        }

        try {
            ps = NmsUtil.relapi.getConnection().prepareStatement(failedCredentialsListQuery);
            if (toRetProps != null && toRetProps.containsKey("psParams")) {
                setPreparedStatementValues(ps, (Map) toRetProps.remove("psParams"));
            }
            rs = getResultSet(ps);
            String devCategory = null, devName = null, devType = null , devDispName = null,protoOrType= null, failureReason = null,credTypeName = null;            
            failedCredsList = new ArrayList<Properties>();   
            List<Properties> missingDSProps = null;
            Set<String> dataStoreDevName = null;
            Map<String,String> categories = APIUtil.getInstance().getCategoriesFromCache(false);
            Map<String,String> currentCredTypes = new HashMap<String,String>();
            
            while (rs.next()) {
                
                devName = rs.getString("devName");
                devDispName = rs.getString("devDispName");
                devCategory = rs.getString("devCategory");
                devType = rs.getString("devType");                
                protoOrType = rs.getString("protocol");
                failureReason = rs.getString("failurereason");
                
                devDispName = (devDispName == null)?devName:devDispName;
                        
                credProps = new Properties();
                credProps.put("devDispName", devDispName);   
                credProps.put("devType", devType);
                
                if(!currentCredTypes.containsKey(protoOrType)){
                    credTypeName = MonitorTypes.getInstance().getFriendlyNameOfType(protoOrType);
                    currentCredTypes.put(protoOrType, credTypeName);
                }else{
                    credTypeName = currentCredTypes.get(protoOrType);                    
                }     
                
                credProps.put("credTypeName", credTypeName);       
                credProps.put("failureReason", failureReason);  
                
                if(reqFrom == 1){
                    credProps.put("devName",devName);
                    // Any protocol value beginning with SNMP is reported as plain SNMP to reqFrom
                    // 1 callers.
                    credProps.put("protocol", protoOrType.startsWith("SNMP") ? "SNMP" : protoOrType);
                }
                
                if(devCategory == null) {
                    if(missingDSProps == null){
                        missingDSProps = new ArrayList<Properties>();
                        dataStoreDevName = new HashSet<String>();
                    }      
                    missingDSProps.add(credProps);
                    dataStoreDevName.add(devName);
                    continue;
                }
                credProps.put("devCategory",categories.get(devCategory));        
                failedCredsList.add(credProps);  
            }
            if(missingDSProps != null && !missingDSProps.isEmpty()) {
                Map<String,String> toRet = getMissingDataStoreProps(dataStoreDevName);
                for(Properties tempProps : missingDSProps) {
                    devCategory = toRet.get(tempProps.getProperty("devName"));
                    tempProps.setProperty("devCategory", (devCategory != null)?categories.get(devCategory):"");
                    failedCredsList.add(tempProps);
                }
            }
            if (failedCredsList.size() > 0) {
                // Publishes the friendly credential-type names seen here. The credential search
                // filter maps a shown type name back to its protocol through this map.
                MonitorTypes.setLastUsedCredType(currentCredTypes);
            }
            if (FailedPDConstants.isAdditionalLog) {
                FailedPDLogger.printAdditionalLog(1, "DBUtil :: getFailedCredentialsList :: failedCredsList ::count::" + failedCredsList.size());
            }
        }
        catch (Exception e) {
            FailedPDLogger.printErr(1, "DBUtil :: Exception :: getFailedCredentialsList :: query ::" + failedCredentialsListQuery +"::"+e.getMessage(), e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return failedCredsList;
    }
    
    /**
     * Takes the query and psParams out of queryProps, leaving only the remaining options in the
     * map, and builds one HashMap per audit row. A row with no user name is credited to SYSTEM.
     */
    public List<HashMap> getAuditLogsForFailedPDs(HashMap queryProps) {
        PreparedStatement ps = null;
        List<HashMap> auditLogsList = null;
        ResultSet rs = null;
        String auditReportQuery = null;
        HashMap auditProps = null;
        
        try {
            auditReportQuery = (String) queryProps.remove("query");
            if (!FailedPDConstants.isAdditionalLog) {
                FailedPDLogger.printLog(1, "DBUtil :: getAuditLogsForFailedPDs :: queryProps :: " + queryProps);
            }

            ps = NmsUtil.relapi.getConnection().prepareStatement(auditReportQuery);
            setPreparedStatementValues(ps, (Map) queryProps.remove("psParams"));
            rs = getResultSet(ps);
            String devDispName = null, userName = null, logTime = null, monTypeName = null, monDispName = null, graphType = null, policyName = null, graphName = null, protocol=null, logMessage = null;
            auditLogsList = new ArrayList<HashMap>();
            
            while (rs.next()) {
                devDispName = rs.getString("devDispName");
                monDispName = rs.getString("monDispName");
                monTypeName = rs.getString("monTypeName");
                graphType = rs.getString("graphType");
                policyName = rs.getString("policyName");
                graphName = rs.getString("graphName");
                logTime = ReportUtil.getInstance().formatDefaultTime(rs.getLong("logtime"));
                userName = rs.getString("username");
                logMessage = rs.getString("logmessage");
                protocol = rs.getString("protocol");
                // For INTF and URL polls the poll's own object is the monitor. Its display name
                // becomes the monitor name, and the device name comes from the agent object or the
                // URL's parent.
                if("INTF".equals(protocol)) {
                    monDispName = devDispName;
                    devDispName = rs.getString("devMODispName");
                }else if("URL".equals(protocol)){
                    monDispName = devDispName;
                    devDispName = rs.getString("urlDevDispName");    
                }else if ("WMI".equals(protocol)) {
                    if (rs.getLong("adgid") != 0) {
                        monTypeName = MonitorTypes.getInstance().getFriendlyNameOfType("AD");
                    } else if (rs.getLong("xchgid") != 0) {
                        monTypeName = MonitorTypes.getInstance().getFriendlyNameOfType("EXCHANGE");
                    } else if (rs.getLong("msgid") != 0) {
                        monTypeName = MonitorTypes.getInstance().getFriendlyNameOfType("MSSQL");
                        if (rs.getString("PARENTDEVICENAME") != null) {
                            monDispName += (" " + FailedPDUtil.getInstance().getMSSQLInstanceFromOID(rs.getString("pdOID")));
                        }
                    }
                }
                // The display name is localized when present. Otherwise the policy name is used if
                // non-empty, and the graph name if not.
                monDispName = (monDispName != null) ? NmsUtil.GetString(monDispName) : (policyName != null && policyName.length() > 0) ? policyName : graphName;
                if ("multiplenode".equalsIgnoreCase(graphType) && !graphName.equals(policyName)) {
                    monDispName += ("-" + graphName);
                }         
                // A type name read from MonitorTypes is localized. When it is missing, the
                // friendly name for the protocol is used.
                monTypeName = (monTypeName != null) ? NmsUtil.GetString(monTypeName) :MonitorTypes.getInstance().getFriendlyNameOfType(protocol);
                
                auditProps = new HashMap();
                auditProps.put("devDispName", (devDispName != null) ? devDispName : rs.getString("agentName"));
                auditProps.put("monDispName", monDispName);
                auditProps.put("monTypeName", monTypeName);
                auditProps.put("logTime", logTime);
                auditProps.put("userName", (userName == null) ? "SYSTEM" : userName);
                auditProps.put("logMessage", logMessage);
                auditLogsList.add(auditProps);
            }
            if (FailedPDConstants.isAdditionalLog) {
                FailedPDLogger.printAdditionalLog(1, "DBUtil :: getAuditLogsForFailedPDs :: auditLogsList ::count::" + auditLogsList.size());
            }
        } catch (Exception e) {
            FailedPDLogger.printErr(1, "DBUtil :: Exception :: getAuditLogsForFailedPDs :: query ::" + auditReportQuery+"::"+e.getMessage(), e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return auditLogsList;    
    }
    
    /**
     * Returns device name to category for the given datastore names. Each name gets its own '?'
     * marker and is bound as a string.
     */
    public Map<String, String> getMissingDataStoreProps(Set<String> dsKeySet) {
        PreparedStatementWrapper ps = null;
        ResultSet rs = null;
        String selectQuery = null;
        Map<String,String> toRet = null;
        
        try {
            selectQuery = new String(sqlTemplateToGetMissingDataStoreProps);            
            List<String> psParams = new ArrayList<String>();
            StringBuilder moids = new StringBuilder();
            // Replace the "$" placeholder with one bind marker per device name
            if(dsKeySet != null && !(dsKeySet.isEmpty())) {
                for(String moName : dsKeySet) {
                    moids.append("?,");
                    psParams.add(moName);
                }
                // For the set {ds1, ds2} the loop builds "?,?,", and chop drops the last
                // character, so the IN list becomes (?,?).
                selectQuery = selectQuery.replaceFirst("\\$", StringUtils.chop(moids.toString()));
            }
            FailedPDLogger.printLog(4, "DBUtil :: getAndUpdateMissingDataStoreProps :: selectQuery :: " + selectQuery +", psParams::"+psParams);            
            prepareStmtToGetMissingDataStoreProps = NmsUtil.relapi.getPreparedStatementID(selectQuery.toString());
            ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToGetMissingDataStoreProps);
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            setPreparedStatementStringValues(preparedStmt, psParams);
            rs = getResultSet(preparedStmt);
            toRet = new HashMap<String,String>();
            
            while(rs.next()) {
                toRet.put(rs.getString("devName"), rs.getString("devCategory"));
            }
            
        } catch (Exception e) {
            FailedPDLogger.printErr(1, "DBUtil :: Exception :: getAndUpdateMissingDataStoreProps :: query ::" + selectQuery+"::"+e.getMessage(), e);
        } finally {
            closeResultSet(rs);
            returnPreparedStatement(ps);
        }
        return toRet;
    }

    
    /**
     * reqFrom 3, the report path, gets the localized label from FailedPDConstants.FPD_STATUS.
     * Every other caller gets the numeric status as text.
     */
    public String getStatusString(int status, int reqFrom) {              
        return (reqFrom == 3) ? NmsUtil.GetString(FailedPDConstants.FPD_STATUS.get(status)) : String.valueOf(status);
    }

	/**
	 * Cached in mssqlVersion: -1 means not read yet, and 0 covers non-MSSQL databases and any read
	 * or parse failure. Only an MSSQL server whose version text parses is ever queried, and only
	 * once.
	 */
	public static int getMSSQLServerVersion() {
		if (mssqlVersion != -1) {
			return mssqlVersion;
		}
	 
		if (!isMSSQL) {
			mssqlVersion = 0;
			return mssqlVersion;
		}

		String version = "0";
		PreparedStatementWrapper ps = null;
		ResultSet rs = null;
		String query = "select @@version";
		FailedPDLogger.printLog(1, "DBUtil :: getMSSQLServerVersion :: checking initiated " + query);
		try {
			int sqlQueryForMssqlServerVersion = NmsUtil.relapi.getPreparedStatementID(query);
			ps = NmsUtil.relapi.fetchPreparedStatement(sqlQueryForMssqlServerVersion);
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			rs = NmsUtil.relapi.executeQuery(preparedStmt);
			if (rs.next()) {
				version = rs.getString(1);
			}
			FailedPDLogger.printLog(1, "DBUtil :: getMSSQLServerVersion :: version :: " + version);
			// Takes the six characters after "Microsoft SQL Server". For "Microsoft SQL Server
			// 2019 (RTM)..." that slice is " 2019 ", which trims to 2019. A non-numeric slice
			// stores 0, and a string too short for the slice throws, so the catch stores 0.
			int index = (version.indexOf("Microsoft SQL Server") + "Microsoft SQL Server".length());
			version = version.substring(index, (index + 6));
			if (version != null && !"".equals(version) && Pattern.matches("\\d+", version.trim())) {
				mssqlVersion = Integer.parseInt(version.trim());

			} else {
				mssqlVersion = 0;
			}
			FailedPDLogger.printLog(1, "DBUtil :: getMSSQLServerVersion :: mssqlVersion :: " + mssqlVersion);

		} catch (Exception e) {
			mssqlVersion = 0;
			FailedPDLogger.printErr(1, "DBUtil :: Exception :: getMSSQLServerVersion :: " + e.getMessage(),
					e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (ps != null) {
					NmsUtil.relapi.returnPreparedStatement(ps);
				}
			} catch (Exception e) {
				FailedPDLogger.printErr(1,
						"DBUtil :: Exception :: getMSSQLServerVersion :: Finally :: " + e.getMessage(), e);
			}
		}
		FailedPDLogger.printLog(1, "DBUtil :: getMSSQLServerVersion :: Final mssqlVersion :: " + mssqlVersion);
		return mssqlVersion;
	}

	/**
	 * Joins the admin e-mail ids with commas. It returns null when there are none or the query
	 * fails.
	 */
	public String getAdminUserMailIDs() {
		PreparedStatementWrapper ps = null;
		ResultSet rs = null;
		String toRet = null;
		ArrayList<String> mailIds = null;
		try {
			ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToGetAdminMailIDs);
			PreparedStatement preparedStmt = ps.getPreparedStatement();
			rs = NmsUtil.relapi.executeQuery(preparedStmt);
			mailIds = new ArrayList<>();
			while (rs.next()) {
				mailIds.add(rs.getString("EMAILID"));
			}
			if (!mailIds.isEmpty()) {
				toRet = StringUtils.join(mailIds.iterator(), ",");
			}
			if (FailedPDConstants.isAdditionalLog) {
				FailedPDLogger.printAdditionalLog(1,
						"DBUtil :: getAdminUserMailIDs :: mailIds size :: " + mailIds.size());
			}
		} catch (Exception e) {
			FailedPDLogger.printErr(1,
					"DBUtil :: Exception :: getAdminUserMailIDs :: " + e.getMessage(), e);
		} finally {
			closeResultSet(rs);
			returnPreparedStatement(ps);
			mailIds = null;
		}
		return toRet;
	}

	/**
	 * Collects every row into one DataObject and adds them with a single call. Each
	 * noCredAssoDevice entry must have the "device::protocol" form, and protocols containing SNMP
	 * are stored as SNMP.
	 */
	public void dumpToFailedCredentialsTable(List<Properties> resultProps, List<String> noCredAssoDevice) {
		try {
			DataObject dObj = new WritableDataObject();
			for (Properties prp : resultProps) {
				Row row = new Row("FailedCredentials");
				row.set("DeviceName", prp.getProperty("deviceName"));
				row.set("Protocol", prp.getProperty("protocol").contains("SNMP") ? "SNMP" : prp.getProperty("protocol"));
				row.set("FailureReason", prp.getProperty("reason"));
				dObj.addRow(row);
			}
			for (String credFailed : noCredAssoDevice) {
				String[] devVsPro = credFailed.split("::");
				// For "dev1::SNMPv2" the device is dev1 and the stored protocol is SNMP. Its
				// reason is the localized no-credential message with SNMP's friendly name.
				String protocol = devVsPro[1].contains("SNMP") ? "SNMP" : devVsPro[1];
				Row row = new Row("FailedCredentials");
				row.set("DeviceName", devVsPro[0]);
				row.set("Protocol", protocol);
				row.set("FailureReason", MessageFormat.format(
						NmsUtil.GetString("opm.perf.watchdog.no.credential"),
						MonitorTypes.getInstance().getFriendlyNameOfType(protocol)));
				dObj.addRow(row);
			}
			DataAccess.add(dObj);
		} catch (Exception e) {
			FailedPDLogger.printErr(1,
					"DBUtil :: Exception :: dumpToFailedCredentialsTable :: " + e.getMessage(), e);
		}
	}

	/**
	 * Counts rows by wrapping the caller's query as a subquery. The same parameters bind because
	 * the placeholders keep their order. A failure is logged and reads as 0 records.
	 */
	public int getTotalRowsCount(String query, Map<String, String> params) {
		int total = 0;
		query = "Select count(*) from (" + query + ") temp;";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = NmsUtil.relapi.getConnection().prepareStatement(query);
			FailedPDDBUtil.setPreparedStatementValues(ps, params);
			rs = getResultSet(ps);
			if (rs.next()) {
				total = rs.getInt(1);
			}
			
		} catch (Exception e) {
			FailedPDLogger.printErr(1, "DBUtil :: Exception :: getTotalRowsCount :: " + e.getMessage(), e);
		} finally {
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
		}
		return total;
	}

	/**
	 * Runs the statement directly and returns the open ResultSet. The caller closes both the
	 * result set and the statement.
	 */
	public ResultSet getResultSet(PreparedStatement ps)
			throws NmsStorageException, UserTransactionException, SQLException {
		long startTime = System.currentTimeMillis();
		ResultSet rs = ps.executeQuery();
		if (FailedPDConstants.isAdditionalLog) {
			FailedPDLogger.printAdditionalLog(1, "DBUtil :: getResultSet :: Time Taken for executing the Query [" + ps
					+ "] is " + (System.currentTimeMillis() - startTime) + " milliseconds");
		}
		return rs;
	}

	/**
	 * Builds the paged failed-monitor query. Fixed joins come first, then the business-view join,
	 * then the group join, then WHERE filters from the arguments and finally the search filters.
	 * Each '?' gets its psParams entry at the moment it is appended, so bind order follows text
	 * order. A parse failure in any argument is logged, and null is returned.
	 */
	public HashMap getFailedMoniorsListQuery(String devCategory, String devType, String bvName, String devGroup,
			int monTypeID, String protoOrType, String page, String rowsLimit, String sortByColumn, String sortByType,
			String searchFilters) {
		HashMap queryProps = null;
		try {
			StringBuilder query = new StringBuilder(); 
			boolean isCategFilterSet = false;
			boolean isMonTypeFilterSet = false;
			Map<String, String> psParams = new LinkedHashMap<String, String>();
			query.append("SELECT");
			// Older MSSQL servers page through ROW_NUMBER(). The sort goes inside OVER, and
			// getLimitQuery later closes the wrapper with a rowNum range.
			if (isMSSQL && getMSSQLServerVersion() < 2012) {
				query.append(" * FROM (SELECT ROW_NUMBER() OVER ( ").append(getSortColumn(sortByColumn, sortByType))
						.append(") AS rowNum,");
			}
			query.append(" mo.name AS devName, mo.displayname AS devDispName, oo.category AS devCategory,")
					.append("parentMO.name AS parDevName,parentMO.displayname AS parDevDispName,parentOO.category AS parDevCategory,")
					.append(" mo.type AS devType, fpd.pollID as pollID,  fpd.monitortype AS monTypeID,")
					.append(" gd.displayname AS monDispName, gt.graphtypename AS graphType, pd.policyname AS policyName, pd.name AS graphName,") 
					.append(" pd.active, fpd.status,fpd.failurereason,")
					.append(" pd.oid AS pdOID, pd.protocol, mt.mondisplayname AS monTypeName,")
					.append(" fpd.starttime as lasttimevalue,")
					.append(" ad.graphid AS adgid, xch.graphid AS xchgid, ms.graphid AS msgid, msins.PARENTDEVICENAME FROM ");
			query.append(" FailedPolldata fpd ");
			query.append(" INNER JOIN PolledData pd on fpd.pollid=pd.id ");
			query.append(" LEFT JOIN GRAPHTOPOLLMAP gmap ON pd.ID=gmap.POLLID  ");
			query.append(" LEFT JOIN GRAPHDETAILS gd ON gmap.GRAPHID = gd.GRAPHID")
					.append(" LEFT JOIN GRAPHTYPE gt ON gd.GRAPHTYPEID = gt.GRAPHTYPEID")
					.append(" LEFT JOIN (SELECT DISTINCT GRAPHID FROM ADGRAPHS) ad ON gmap.GRAPHID = ad.GRAPHID  ")
					.append(" LEFT JOIN (SELECT DISTINCT GRAPHID FROM XCHGMONITORS) xch ON gmap.GRAPHID = xch.GRAPHID  ")
					.append(" LEFT JOIN (SELECT DISTINCT GRAPHID FROM MSSQLGRAPHS) ms ON gmap.GRAPHID = ms.GRAPHID  ");
			query.append(" LEFT JOIN Managedobject mo ON pd.parentobj=mo.name ")
					.append(" LEFT JOIN OpManagerObject oo ON mo.name=oo.name")
					.append(" LEFT JOIN Managedobject parentMO ON mo.parentkey=parentMO.name")
					.append(" LEFT JOIN OpManagerObject parentOO ON parentMO.name=parentOO.name")
					.append(" LEFT JOIN (SELECT PARENTDEVICENAME FROM NamedInstanceObject GROUP BY PARENTDEVICENAME HAVING COUNT(PARENTDEVICENAME)>1) msins on mo.name=msins.PARENTDEVICENAME")
					.append(" LEFT JOIN MonitorTypes mt on pd.protocol=mt.monitortypename");
			// If the user has restricted view set then add the needed param to fetch the values
			query.append(getQueryFilterIfBVUser(psParams));
			// "all" or an empty name means no business-view filter.
			if (isNotNullOrEmptyCheck(bvName) && !bvName.equalsIgnoreCase("all")) {
				query.append(" INNER JOIN GroupTable bv ON mo.NAME=bv.MEMBERNAME AND bv.NAME=?");
				psParams.put("string_" + psParams.size(), bvName);
			}

			if (isNotNullOrEmptyCheck(devGroup)) {
				// devGroup must parse as a long, or the builder fails and returns null. An empty
				// child-group id string adds no join, so no group filter applies.
				String groupids = LogicalGroupUtil.getInstance()
						.getLogicalGroupChildGroups(Long.parseLong(devGroup));
				if (!"".equals(groupids)) {
					query.append(" INNER JOIN LOGICALGROUPTODEVICE lg ON mo.MOID=lg.MOID")
							.append(" AND lg.GROUPID IN (").append(groupids).append(")");
				}
			}

			// Filtering only for monitors alone
			query.append(" WHERE protocol NOT IN ('SPOLL','INTF')")
					.append(" AND pd.name NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM')");

			if (isNotNullOrEmptyCheck(devCategory)) {
				query.append(" AND oo.category = ?");
				psParams.put("string_" + psParams.size(), devCategory);
				isCategFilterSet = true;
			}

			if (isNotNullOrEmptyCheck(devType)) {
				query.append(" AND mo.type = ?");
				psParams.put("string_" + psParams.size(), devType);
			}

			// Restricts the list to monitor-type 1 rows.
			query.append(" AND monitortype=1");
			if (monTypeID != -1) {
				// With protoOrType WMI, the type id decides which graph join must be non-null, and
				// the plain WMI case requires all three to be null. Outside WMI, the WMI type id
				// gets the same all-null test, and any other id binds its type name as the
				// protocol.
				if ("WMI".equals(protoOrType)) {
					if (monTypeID == MonitorTypes.getInstance().getTypeIDFromName("AD")) {
						query.append(" AND pd.protocol = 'WMI' AND ad.graphid IS NOT NULL");
					} else if (monTypeID == MonitorTypes.getInstance().getTypeIDFromName("EXCHANGE")) {
						query.append(" AND pd.protocol = 'WMI' AND xch.graphid IS NOT NULL");
					} else if (monTypeID == MonitorTypes.getInstance().getTypeIDFromName("MSSQL")) {
						query.append(" AND pd.protocol = 'WMI' AND ms.graphid IS NOT NULL");
					} else {
						query.append(
								" AND pd.protocol = 'WMI' AND ad.graphid IS NULL AND xch.graphid IS NULL AND ms.graphid IS NULL");
					}
				} else {
					if (monTypeID == MonitorTypes.getInstance().getTypeIDFromName("WMI")) {
						query.append(
								" AND pd.protocol = 'WMI' AND ad.graphid IS NULL AND xch.graphid IS NULL AND ms.graphid IS NULL");
					} else {
						query.append(" AND pd.protocol = ?");
						psParams.put("string_" + psParams.size(),
								MonitorTypes.getInstance().getTypeNameFromID(monTypeID));
					}
				}
				isMonTypeFilterSet = true;
			} else if (isNotNullOrEmptyCheck(protoOrType)) {
				query.append(" AND pd.protocol = ?");
				psParams.put("string_" + psParams.size(), protoOrType);
				isMonTypeFilterSet = true;
			}
			// protoOrType is replaced by the name for monTypeID so the search and sort choices
			// below use the selected type.
			if (monTypeID != -1) {
				protoOrType = MonitorTypes.getInstance().getTypeNameFromID(monTypeID);
			}
			// Start Search Filters
			
			if (isNotNullOrEmptyCheck(searchFilters)) {
				Properties searchProps = DevicePackageHandler.getInstance().getDTFilters(searchFilters);

				if (searchProps.getProperty("devDispName") != null) {
					// URL monitors are shown under their parent device, so their device search
					// matches the parent object's display name.
					query.append(" AND ")
							.append("URL".equals(protoOrType) ? "parentMO.displayname " : "mo.displayname ")
							.append(like + " ?");
					// The term is wrapped in % on both sides, so "core" matches any display name
					// containing core.
					psParams.put("string_" + psParams.size(), "%" + searchProps.getProperty("devDispName") + "%");
				}
 
				String monDispName = searchProps.getProperty("monDispName");
				if (monDispName != null) {
					query.append(" AND ")
							.append("URL".equals(protoOrType) ? "mo.displayname "
									: "HWMON".equals(protoOrType) || "IPMI".equals(protoOrType) ? "pd.name " : "gd.displayname ")
							.append(like + " ?");
					psParams.put("string_" + psParams.size(), "%" + monDispName + "%");
				}

				// A category from the search box applies only when no category argument was given,
				// so a category filter is never added twice.
				if (!isCategFilterSet && (devCategory = searchProps.getProperty("devCategory")) != null) {
					query.append(" AND ")
							.append("URL".equals(protoOrType) ? "parentOO.category " : "oo.category ")
							.append("= ?");
					psParams.put("string_" + psParams.size(), devCategory);
				}

				String monTypeName = null;
				// The search type name is mapped back to a protocol through the last used monitor
				// type map. A type that resolves to the default id adds no filter.
				if (!isMonTypeFilterSet && (monTypeName = searchProps.getProperty("monTypeName")) != null) {
					query.append(getProtocolTypeQueryFilterProps(MonitorTypes.getLastUsedMonitorType(), monTypeName,
							psParams, true));
				}				
			}

			// End Search Filters
			sortByColumn = "URL".equals(protoOrType) ? "urlDispName"
					: ("HWMON".equals(protoOrType) || "IPMI".equals(protoOrType) ? "hwDispName" : sortByColumn);

			// Counts the rows, then appends sort and paging, before psParams is attached to the
			// result. The count uses the same parameters as the page query.
			queryProps = getOtherQueryProps(query, page, rowsLimit, sortByColumn, sortByType, psParams, false);
			queryProps.put("psParams", psParams);
			if (FailedPDConstants.isAdditionalLog) {
				FailedPDLogger.printAdditionalLog(1,
						"DBUtil :: getFailedMoniorsListQuery :: queryProps :: " + queryProps);
			}
		} catch (Exception e) {
			FailedPDLogger.printErr(1,
					"DBUtil :: Exception :: getFailedMoniorsListQuery :: " + e.getMessage(), e);
		}
		return queryProps;
	}

	/**
	 * Interface counterpart of the monitor query builder. It uses the same fixed-join,
	 * business-view, group and filter order, and adds interface name and type searches.
	 */
	public HashMap getFailedInterfacesListQuery(String devCategory, String devType, String bvName, String intfGroup,
			String protoOrType, String page, String rowsLimit, String sortByColumn, String sortByType,
			String searchFilters) {
		HashMap queryProps = null;
		try {
			StringBuilder query = new StringBuilder(); 
			boolean isCategFilterSet = false;
			Map<String, String> psParams = new LinkedHashMap<String, String>();

			// Defaults the sort to the interface display name when none is given.
			sortByColumn = sortByColumn == null ? "intfDispName" : sortByColumn;
			query.append("SELECT");
			if (isMSSQL && getMSSQLServerVersion() < 2012) {
				query.append(" * FROM (SELECT ROW_NUMBER() OVER ( ").append(getSortColumn(sortByColumn, sortByType))
						.append(") AS rowNum, ");
			}
			query.append(" intfmo.DISPLAYNAME AS intfDispName, it.NAME AS intfType,")
					.append(" mo.DISPLAYNAME AS devDispName, intfmo.NAME intfName,")
					.append(" mo.NAME AS devName, mo.type AS devType, fpd.pollid AS pollID,")
					.append(" fpd.status, fpd.failurereason,")
					.append(" oo.category AS devCategory, pd.active, fpd.starttime as lasttimevalue")
					.append(" FROM FailedPolldata fpd")
					.append(" INNER JOIN PolledData pd on fpd.pollid=pd.id ")
					.append(" INNER JOIN SnmpInterface si on pd.parentobj=si.name")
					.append(" INNER JOIN ManagedObject intfmo ON si.NAME=intfmo.NAME")
					.append(" INNER JOIN IpAddress ip on si.NAME=ip.NAME")
					.append(" INNER JOIN ManagedObject mo ON ip.PARENTNODE=mo.NAME ")
					.append(" LEFT JOIN OpManagerObject oo on mo.NAME =oo.NAME")
					.append(" INNER JOIN InterfaceIDMapper im on im.ID=si.PHYSMEDIA")
					.append(" LEFT JOIN InterfaceDefinitionTemplate it on it.TYPEID=im.TYPEID");

			// If the user has restricted view set then add the needed param to fetch the
			// values
			query.append(getQueryFilterIfBVUser(psParams));
			if (isNotNullOrEmptyCheck(bvName) && !bvName.equalsIgnoreCase("all")) {
				query.append(" INNER JOIN GroupTable bv ON mo.NAME=bv.MEMBERNAME AND bv.NAME=?");
				psParams.put("string_" + psParams.size(), bvName);
			}
			if (isNotNullOrEmptyCheck(intfGroup)) {
				String groupids = LogicalGroupUtil.getInstance()
						.getInterfaceLogicalGroupChildGroups(Long.parseLong(intfGroup));
				if (!"".equals(groupids)) {
					query.append(" INNER JOIN LOGICALGROUPTOINTERFACE intflg ON intfmo.MOID=intflg.MOID")
							.append(" AND intflg.GROUPID IN (").append(groupids).append(")");
				}
			}
			query.append(" WHERE protocol='INTF'");
			if (isNotNullOrEmptyCheck(devCategory)) {
				query.append(" AND oo.category = ?");
				psParams.put("string_" + psParams.size(), devCategory);
				isCategFilterSet = true;
			}

			if (isNotNullOrEmptyCheck(devType)) {
				query.append(" AND mo.type = ?");
				psParams.put("string_" + psParams.size(), devType);
			}
			// Start Search Filters
			if (isNotNullOrEmptyCheck(searchFilters)) {
				Properties searchProps = DevicePackageHandler.getInstance().getDTFilters(searchFilters);

				if (searchProps.getProperty("devDispName") != null) {
					query.append(" AND mo.displayname " + like + " ?");
					psParams.put("string_" + psParams.size(), "%" + searchProps.getProperty("devDispName") + "%");
				}

				String intfDispName = searchProps.getProperty("intfDispName");
				if (intfDispName != null) {
					query.append(" AND intfmo.DISPLAYNAME " + like + " ?");
					psParams.put("string_" + psParams.size(), "%" + intfDispName + "%");
				}

				String intfType = searchProps.getProperty("intfType");
				if (intfType != null) {
					query.append(" AND it.NAME " + like + " ?");
					psParams.put("string_" + psParams.size(), "%" + intfType + "%");
				}

				if (!isCategFilterSet && (devCategory = searchProps.getProperty("devCategory")) != null) {
					query.append(" AND oo.category = ?");
					psParams.put("string_" + psParams.size(), devCategory);
				}

			}
			// End Search Filters
			queryProps = getOtherQueryProps(query, page, rowsLimit, sortByColumn, sortByType, psParams, false);
			queryProps.put("psParams", psParams);
			if (FailedPDConstants.isAdditionalLog) {
				FailedPDLogger.printAdditionalLog(1,
						"DBUtil :: getFailedInterfacesListQuery :: queryProps :: " + queryProps);
			}
		} catch (Exception e) {
			FailedPDLogger.printErr(1,
					"DBUtil :: Exception :: getFailedInterfacesListQuery :: " + e.getMessage(), e);
		}
		return queryProps;
	}
   
   /**
    * Get the sql query for failed monitors of a device.
    * @param  devName             device name
    *              page                   current page
    *              rowsLimit              size of page
    *              sortByColumn           column to sort by
    *              sortByType             sort type
    *              searchFilters          search filters string
    *              reqFrom                number specifying about what should be the 'select' part of query
    * @return HashMap                     has query and parameter values for executing the query
    */
   public HashMap getDeviceSpecificFailedMoniorsListQuery(String devName, String page, String rowsLimit, String sortByColumn, String sortByType, String searchFilters, int reqFrom)
   {
       // Returns null without building anything when the device name is null or empty.
       if(!isNotNullOrEmptyCheck(devName))
       {
            return null;
       }
       HashMap queryProps = null;
       Map<String, String> psParams = new LinkedHashMap();
       try
       {
           StringBuilder query = new StringBuilder();
           
           query.append("SELECT");
           // reqFrom 2 never adds the ROW_NUMBER wrapper, because that path gets the bare query
           // with no count, sort or paging.
           if(reqFrom != 2 && isMSSQL && getMSSQLServerVersion() < 2012)
           {
               query.append(" * FROM (SELECT ROW_NUMBER() OVER ( ").append(getSortColumn(sortByColumn, sortByType)).append(") AS rowNum,");
           }
           query.append(" mo.name AS devName, mo.displayname AS devDispName, oo.category AS devCategory,parentMO.name AS parDevName,parentMO.displayname AS parDevDispName,parentOO.category AS parDevCategory, mo.type AS devType, fpd.pollID as pollID, fpd.monitortype AS monTypeID, gd.displayname AS monDispName, gt.graphtypename AS graphType, pd.policyname AS policyName, pd.name AS graphName, pd.active, fpd.status, fpd.failurereason, pd.oid AS pdOID, pd.protocol, mt.mondisplayname AS monTypeName, fpd.starttime as lasttimevalue, ad.graphid AS adgid, xch.graphid AS xchgid, ms.graphid AS msgid, msins.PARENTDEVICENAME FROM ")
                   .append(" FailedPolldata fpd ")
                   .append(" INNER JOIN PolledData pd on fpd.pollid=pd.id ")
                   .append(" LEFT JOIN GRAPHTOPOLLMAP gmap ON pd.ID=gmap.POLLID  ")  
                   .append(" LEFT JOIN GRAPHDETAILS gd ON gmap.GRAPHID = gd.GRAPHID")
		   .append(" LEFT JOIN GRAPHTYPE gt ON gd.GRAPHTYPEID = gt.GRAPHTYPEID")
		   .append(" LEFT JOIN (SELECT DISTINCT GRAPHID FROM ADGRAPHS) ad ON gmap.GRAPHID = ad.GRAPHID  ")  
                   .append(" LEFT JOIN (SELECT DISTINCT GRAPHID FROM XCHGMONITORS) xch ON gmap.GRAPHID = xch.GRAPHID  ")  
                   .append(" LEFT JOIN (SELECT DISTINCT GRAPHID FROM MSSQLGRAPHS) ms ON gmap.GRAPHID = ms.GRAPHID  ")  
                   .append(" LEFT JOIN Managedobject mo ON pd.parentobj=mo.name ")
                   .append(" LEFT JOIN OpManagerObject oo ON mo.name=oo.name")
                   .append(" LEFT JOIN Managedobject parentMO ON mo.parentkey=parentMO.name")
                   .append(" LEFT JOIN OpManagerObject parentOO ON parentMO.name=parentOO.name")
                   .append(" LEFT JOIN (SELECT PARENTDEVICENAME FROM NamedInstanceObject GROUP BY PARENTDEVICENAME HAVING COUNT(PARENTDEVICENAME)>1) msins on mo.name=msins.PARENTDEVICENAME")
                   .append(" LEFT JOIN MonitorTypes mt on pd.protocol=mt.monitortypename");
           
           
           //Exclude SPOLL and INTF polls and the listed storage and RAM polls
           query.append(" WHERE protocol NOT IN ('SPOLL','INTF') AND pd.name NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM')");
           
           query.append(" AND monitortype=1");
           
           //set device name
           query.append(" and  (mo.name=? or mo.parentkey=?)");
           // The device name is bound twice: once as the monitor's own object and once as the
           // parent key, which matches monitors under the device such as URLs.
           psParams.put("string_"+psParams.size(), devName);
           psParams.put("string_"+psParams.size(), devName);           
           
           if(isNotNullOrEmptyCheck(searchFilters))
           {
               Properties searchProps = DevicePackageHandler.getInstance().getDTFilters(searchFilters);
               
               if(searchProps.getProperty("devDispName") != null)
               {
                   query.append(" AND mo.displayname "+like+" ?");
                   psParams.put("string_"+psParams.size(), "%"+searchProps.getProperty("devDispName")+"%");
               }

               String policyName = searchProps.getProperty("monDispName");
               if(policyName != null)
               {
                   query.append(" AND gd.displayname "+like+" ?");
                   psParams.put("string_"+psParams.size(), "%"+policyName+"%");
               }

               String devCategory = null;
               if((devCategory = searchProps.getProperty("devCategory")) != null)
               {
                   query.append(" AND oo.category = ?");
                   psParams.put("string_"+psParams.size(), devCategory);
               }           

               String monTypeName = null;
               if((monTypeName = searchProps.getProperty("monTypeName")) != null)
               {
                   query.append(getProtocolTypeQueryFilterProps(MonitorTypes.getLastUsedMonitorType(), monTypeName, psParams, true));
               }
           }
                            
           // reqFrom 2 skips counting, sorting and paging and returns only the query text and its
           // parameters.
           if(reqFrom != 2)
           {
               queryProps = getOtherQueryProps(query, page, rowsLimit, sortByColumn, sortByType, psParams, false);
           }
           else
           {
               queryProps = new HashMap();
               queryProps.put("query", query.toString());
           }
           
           queryProps.put("psParams", psParams);
           
           if(FailedPDConstants.isAdditionalLog)
           {
               FailedPDLogger.printAdditionalLog(1, "DBUtil :: getDeviceSpecificFailedMoniorsListQuery :: queryProps :: "+queryProps);
           }
       }
       catch(Exception e)
       {
           FailedPDLogger.printErr(1, "DBUtil :: Exception :: getDeviceSpecificFailedMoniorsListQuery :: "+e.getMessage(), e);
       }
       
       return queryProps;
   }
   
   /**
    * Get the sql query for failed interfaces of a device.
    * @param  devName             device name
    *              page                   current page
    *              rowsLimit              size of page
    *              sortByColumn           column to sort by
    *              sortByType             sort type
    *              searchFilters          search filters string
    *              reqFrom                number specifying about what should be the 'select' part of query
    * @return HashMap                     has query and parameter values for executing the query
    */
   public HashMap getDeviceSpecificFailedIntfListQuery(String devName, String page, String rowsLimit, String sortByColumn, String sortByType, String searchFilters, int reqFrom)
   {
       // Returns null when the device name is null or empty. Otherwise it follows the same pattern
       // as the device monitor builder, but over INTF polls of one device.
       if(!isNotNullOrEmptyCheck(devName))
       {
            return null;
       }
       HashMap queryProps = null;
       try
       {
           StringBuilder query = new StringBuilder();
           Map<String, String> psParams = new LinkedHashMap();
           
           sortByColumn = sortByColumn == null ? "intfDispName" : sortByColumn;
           
           query.append("SELECT");
           // The ROW_NUMBER wrapper is added only when the result will be paged, as in the monitor
           // version.
           if(reqFrom != 2 && isMSSQL && getMSSQLServerVersion() < 2012)
           {
               query.append(" * FROM (SELECT ROW_NUMBER() OVER ( ").append(getSortColumn(sortByColumn, sortByType)).append(") AS rowNum, ");
           }
           query.append(" intfmo.DISPLAYNAME AS intfDispName, it.NAME AS intfType, mo.DISPLAYNAME AS devDispName, intfmo.NAME intfName, mo.NAME AS devName, mo.type AS devType, fpd.pollid AS pollID, fpd.status, fpd.failurereason, oo.category AS devCategory, pd.active, fpd.starttime as lasttimevalue FROM")
                   .append(" FailedPolldata fpd")
                   .append(" INNER JOIN PolledData pd on fpd.pollid=pd.id ")
                   .append(" INNER JOIN SnmpInterface si on pd.parentobj=si.name")
                   .append(" INNER JOIN ManagedObject intfmo ON si.NAME=intfmo.NAME")
                   .append(" INNER JOIN IpAddress ip on si.NAME=ip.NAME")
                   .append(" INNER JOIN ManagedObject mo ON ip.PARENTNODE=mo.NAME ")
                   .append(" LEFT JOIN OpManagerObject oo on mo.NAME =oo.NAME")
                   .append(" INNER JOIN InterfaceIDMapper im on im.ID=si.PHYSMEDIA")
                   .append(" LEFT JOIN InterfaceDefinitionTemplate it on it.TYPEID=im.TYPEID");
           
           //Only interface polls
           query.append(" WHERE protocol='INTF'");
           
           //set device name
           query.append(" AND mo.name=?");
           psParams.put("string_"+psParams.size(), devName);
           
           if(isNotNullOrEmptyCheck(searchFilters))
           {
               Properties searchProps = DevicePackageHandler.getInstance().getDTFilters(searchFilters);
               
               if(searchProps.getProperty("devDispName") != null)
               {
                   query.append(" AND mo.displayname "+like+" ?");
                   psParams.put("string_"+psParams.size(), "%"+searchProps.getProperty("devDispName")+"%");
               }

               String intfDispName = searchProps.getProperty("intfDispName");
               if(intfDispName != null)
               {
                   query.append(" AND intfmo.DISPLAYNAME "+like+" ?");
                   psParams.put("string_"+psParams.size(), "%"+intfDispName+"%");
               }

               String intfType = searchProps.getProperty("intfType");
               if(intfType != null)
               {
                   query.append(" AND it.NAME "+like+" ?");
                   psParams.put("string_"+psParams.size(), "%"+intfType+"%");
               }           

               String devCategory = searchProps.getProperty("devCategory");
               if(devCategory != null)
               {
                   query.append(" AND oo.category = ?");
                   psParams.put("string_"+psParams.size(), devCategory);
               }
           }
           
           // Without paging, only query and psParams are returned, with no page or record counts.
           if(reqFrom != 2)
           {
               queryProps = getOtherQueryProps(query, page, rowsLimit, sortByColumn, sortByType, psParams, false);
           }
           else
           {
               queryProps = new HashMap();
               queryProps.put("query", query.toString());
           }
           
           queryProps.put("psParams", psParams);
           
           if(FailedPDConstants.isAdditionalLog)
           {
               FailedPDLogger.printAdditionalLog(1, "DBUtil :: getDeviceSpecificFailedIntfListQuery :: queryProps :: "+queryProps);
           }
       }
       catch(Exception e)
       {
           FailedPDLogger.printErr(1, "DBUtil :: Exception :: getDeviceSpecificFailedIntfListQuery :: "+e.getMessage(), e);
       }
       
       return queryProps;
   }
   
   /**
    * Get the sql query for failed credentials.
    * @param  devCategory         device category
    *              devType                device type
    *              bvName                 business view name
    *              devGroup               device group id
    *              protoTypeID            credential type id
    *              page                   current page
    *              rowsLimit              page size
    *              sortByColumn           column to sort by
    *              sortByType             sort type
    *              searchFilters          search filters string
    * @return HashMap                     has query and parameter values for executing the query
    */
   public HashMap getFailedCredentialsListQuery(String devCategory, String devType, String bvName, String devGroup, String protoTypeID, String page, String rowsLimit, String sortByColumn, String sortByType, String searchFilters)
   {
       // Builds the paged failed-credential query. Unlike the monitor builders, its WHERE is
       // optional: filters collect in whereCon and are added only when at least one was set.
       HashMap queryProps = null;
       try
       {
           StringBuilder query = new StringBuilder();
           Map<String, String> psParams = new LinkedHashMap();
           
           boolean isCategFilterSet = false;
           boolean isDevTypFilterSet = false;
           boolean isCredTypeFilterSet = false;
           
           // Defaults the sort to device display name, then protocol.
           sortByColumn = sortByColumn == null ? "credDispName" : sortByColumn;
           
           query.append("SELECT");
           if(isMSSQL && getMSSQLServerVersion() < 2012)
           {
               query.append(" * FROM (SELECT ROW_NUMBER() OVER ( ").append(getSortColumn(sortByColumn, sortByType)).append(") AS rowNum,");
           }
           query.append(" mo.name AS devName, mo.displayname AS devDispName, oo.category AS devCategory, mo.type AS devType, fc.protocol, mt.mondisplayname AS monTypeName, fc.failurereason FROM")
                   .append(" FailedCredentials fc")
                   .append(" INNER JOIN Managedobject mo ON fc.devicename=mo.name")
                   .append(" LEFT JOIN OpManagerObject oo ON mo.name=oo.name")
                   .append(" LEFT JOIN MonitorTypes mt on fc.protocol=mt.monitortypename");
                   
           //BV User related filter
           query.append(getQueryFilterIfBVUser(psParams));
           
           //Business view filter
           if(isNotNullOrEmptyCheck(bvName)&&(!bvName.equalsIgnoreCase("all"))){
               query.append(" INNER JOIN GroupTable bv ON mo.NAME=bv.MEMBERNAME AND bv.NAME=?");
               psParams.put("string_"+psParams.size(), bvName);
           }

           // Device Group filter
            if(isNotNullOrEmptyCheck(devGroup)) {
                                                String groupids = LogicalGroupUtil.getInstance().getLogicalGroupChildGroups(Long.parseLong(devGroup));
                                                if(!"".equals( groupids) ) {
                                                         // As in the monitor builder, group ids come back as
                                                         // text and are spliced in, and an empty result adds
                                                         // no join.
                                                         query.append(" INNER JOIN LOGICALGROUPTODEVICE lg ON mo.MOID=lg.MOID AND lg.GROUPID IN (").append(groupids).append(")");
                                                }
           }

           StringBuilder whereCon = new StringBuilder();
           //Device category filter
           if(isNotNullOrEmptyCheck(devCategory))
           {
               whereCon.append(" AND oo.category = ?");
               psParams.put("string_"+psParams.size(), devCategory);
               isCategFilterSet = true;
           }
           
           //Device type filter
           if(isNotNullOrEmptyCheck(devType))
           {
               whereCon.append(" AND mo.type = ?");
               psParams.put("string_"+psParams.size(), devType);;
               isDevTypFilterSet = true;
           }
           
           //Credential type filter
           String protocol = null;
           // protoTypeID must parse as an Integer, or the builder fails and returns null. An id
           // whose name is unknown adds no filter.
           if(isNotNullOrEmptyCheck(protoTypeID) && ((protocol = MonitorTypes.getInstance().getTypeNameFromID(Integer.valueOf(protoTypeID))) != null))
           {
               whereCon.append(" AND fc.protocol = ?");
               psParams.put("string_"+psParams.size(), protocol);
               isCredTypeFilterSet = true;
           }
           
           //Other filters
           if(isNotNullOrEmptyCheck(searchFilters))
           {
               Properties searchProps = DevicePackageHandler.getInstance().getDTFilters(searchFilters);
               
               if(searchProps.getProperty("devDispName") != null)
               {
                   whereCon.append(" AND mo.displayname "+like+" ?");
                   psParams.put("string_"+psParams.size(), "%"+searchProps.getProperty("devDispName")+"%");
               }

                           
               if(!isCategFilterSet && (devCategory = searchProps.getProperty("devCategory")) != null)
               {
                   whereCon.append(" AND oo.category = ?");
                   psParams.put("string_"+psParams.size(), devCategory);
               }
                           
               if(!isDevTypFilterSet && (devType = searchProps.getProperty("devType")) != null)
               {
                   // A device-type search matches by substring, while the devType argument above
                   // matches exactly.
                   whereCon.append(" AND mo.type "+like+" ?");
                   psParams.put("string_"+psParams.size(), "%"+devType+"%");
               }

               String credTypeName = null;
               if(!isCredTypeFilterSet && (credTypeName = searchProps.getProperty("credTypeName")) != null)
               {
                   whereCon.append(getProtocolTypeQueryFilterProps(MonitorTypes.getLastUsedCredType(), credTypeName, psParams, false));
               }
           }
           
           // The first " AND" is cut off before " WHERE" is prepended. " AND oo.category = ?"
           // becomes " WHERE oo.category = ?".
           if(!"".equals(whereCon.toString()))
           {
               String condition = whereCon.toString();
               if(condition.startsWith(" AND"))
               {
                   condition = condition.substring(4);
               }
               query.append(" WHERE").append(condition);
           }
                   
           // Passing true makes a failureReason sort use fc.failurereason instead of the poll
           // table's column.
           queryProps = getOtherQueryProps(query, page, rowsLimit, sortByColumn, sortByType, psParams, true);
           queryProps.put("psParams", psParams);
           
           if(FailedPDConstants.isAdditionalLog)
           {
               FailedPDLogger.printAdditionalLog(1, "DBUtil :: getFailedCredentialsListQuery :: queryProps :: "+queryProps);
           }
       }
       catch(Exception e)
       {
           FailedPDLogger.printErr(1, "DBUtil :: Exception :: getFailedCredentialsListQuery :: "+e.getMessage(), e);
       }
       
       return queryProps;
   }

    // Query-building and report-data methods that assemble SQL text and its bound parameters for failed polls.
    public HashMap getAuditReportQuery(String monTypeIDs, long startTime, long endTime, String devCategory, String bvName, String devGroup, String devicesOrURLs, int limit) {
        // Builds the audit report over every PollAudit table that covers startTime to endTime.
        // Each table gets its own SELECT branch with its own filters and parameters, and the
        // branches are joined with UNION ALL. Both the branches and the final result are capped at
        // limit rows.
        HashMap queryProps = new HashMap();
        try
        {
            List tableList = DynamicTableHandler.getInstance().getTables("PollAudit", startTime, endTime);
            StringBuilder innerQuery = new StringBuilder();
            Iterator it = tableList.iterator();
            Map<String, String> psParams = new LinkedHashMap<String, String>();
            while(it.hasNext())
            {
                // The first branch opens with SELECT and the later ones with UNION ALL SELECT. On
                // MSSQL, TOP limit follows directly.
                innerQuery.append("".equals(innerQuery.toString()) ? "SELECT " : " UNION ALL SELECT ");
                if(isMSSQL){
                    innerQuery.append(" TOP ").append(limit);
                }
                innerQuery.append(" mo.displayname AS devDispName, devMO.displayname AS devMODispName,"
                        + "urlParMO.displayname AS urlDevDispName, fpd.monitortype AS monTypeID, "
                        + "gd.displayname AS monDispName, gt.graphtypename AS graphType, pd.policyname AS policyName, "
                        + "pd.name AS graphName, pd.agent AS agentName, pd.oid AS pdOID, pd.protocol, "
                        + "mt.mondisplayname AS monTypeName, ad.graphid AS adgid, xch.graphid AS xchgid, ms.graphid AS msgid, msins.PARENTDEVICENAME, "
                        + "pa.logtime, pa.username, pa.logmessage FROM ");
                innerQuery.append(it.next());
                innerQuery.append(" pa INNER JOIN PolledData pd on pa.pollid=pd.id "
                        + "LEFT JOIN  FailedPolldata fpd on pa.pollid=fpd.pollid and pa.monitortype=fpd.monitortype "
                        + "LEFT JOIN GRAPHTOPOLLMAP gmap ON pd.ID=gmap.POLLID "
                        + "LEFT JOIN GRAPHDETAILS gd ON gmap.GRAPHID = gd.GRAPHID "
                        + "LEFT JOIN GRAPHTYPE gt ON gd.GRAPHTYPEID = gt.GRAPHTYPEID "
                        + "LEFT JOIN (SELECT DISTINCT GRAPHID FROM ADGRAPHS) ad ON gmap.GRAPHID = ad.GRAPHID "
                        + "LEFT JOIN (SELECT DISTINCT GRAPHID FROM XCHGMONITORS) xch ON gmap.GRAPHID = xch.GRAPHID "
                        + "LEFT JOIN (SELECT DISTINCT GRAPHID FROM MSSQLGRAPHS) ms ON gmap.GRAPHID = ms.GRAPHID "
                        + "LEFT JOIN Managedobject mo ON pd.parentobj=mo.name "
                        + "LEFT JOIN Managedobject devMO ON pd.agent=devMO.name "
                        + "LEFT JOIN Managedobject urlParMO ON mo.parentkey=urlParMO.name "
                        + "LEFT JOIN OpManagerObject oo ON mo.name=oo.name "
                        + "LEFT JOIN (SELECT PARENTDEVICENAME FROM NamedInstanceObject GROUP BY PARENTDEVICENAME HAVING COUNT(PARENTDEVICENAME)>1) msins on mo.name=msins.PARENTDEVICENAME "
                        + "LEFT JOIN MonitorTypes mt on pd.protocol=mt.MonitorTypeName");
                // The filters are rebuilt for every table, so psParams gets one set of entries per
                // branch. Keys built from the size never collide.
                innerQuery.append(getQueryFilterIfBVUser(psParams));
                if (isNotNullOrEmptyCheck(bvName) && !bvName.equalsIgnoreCase("all")) {
                    innerQuery.append(" INNER JOIN GroupTable bv ON mo.NAME=bv.MEMBERNAME AND bv.NAME=?");
                    psParams.put("string_"+psParams.size(),bvName);
                }
                if (isNotNullOrEmptyCheck(devGroup)) {
                        String groupids = LogicalGroupUtil.getInstance().getLogicalGroupChildGroups(Long.parseLong(devGroup));
                        if(!"".equals(groupids)){
                            innerQuery.append(" INNER JOIN LOGICALGROUPTODEVICE lg ON mo.MOID=lg.MOID AND lg.GROUPID IN (").append(groupids).append(")");
                        }
                }
                innerQuery.append(" WHERE protocol!='SPOLL' AND pd.name NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM')");
                if (isNotNullOrEmptyCheck(monTypeIDs)) {
                    // The type ids become one int_ parameter each. AD, Exchange and MSSQL ids also
                    // add OR clauses on their graph joins, because those monitors are stored under
                    // the WMI protocol.
                    List<Integer> monTypeIDList = FailedPDUtil.convertCommaSepeatedStringToListOfInt(monTypeIDs);
                    StringBuilder monitorTypes = new StringBuilder();
                    if (monTypeIDList != null && !monTypeIDList.isEmpty()) {
                        monitorTypes.append(" AND (mt.MonitorTypeID IN (");
                        for(Integer typeID : monTypeIDList){
                            monitorTypes.append("?,");
                            psParams.put("int_"+psParams.size(),String.valueOf(typeID));
                        }
                        innerQuery.append(StringUtils.chop(monitorTypes.toString())).append(")");
                        monitorTypes =  new StringBuilder();
                        // If the list holds two ids, one of them AD's, the clause reads "AND
                        // (mt.MonitorTypeID IN (?,?) OR ad.graphid IS NOT NULL)".
                        if (monTypeIDList.contains(MonitorTypes.getInstance().getTypeIDFromName("AD"))) {
                            monitorTypes.append(" OR ad.graphid IS NOT NULL");
                        }
                        if (monTypeIDList.contains(MonitorTypes.getInstance().getTypeIDFromName("EXCHANGE"))) {
                            monitorTypes.append(" OR xch.graphid IS NOT NULL");
                        }
                        if (monTypeIDList.contains(MonitorTypes.getInstance().getTypeIDFromName("MSSQL"))) {
                            monitorTypes.append(" OR ms.graphid IS NOT NULL");
                        }
                        innerQuery.append(monitorTypes.toString()).append(")");
                    }
                }
                // An endTime of -1 means no time filter. Otherwise both bounds are inclusive and
                // bound as long_ values.
                if (endTime != -1 ) {
                    innerQuery.append(" AND pa.logtime>=? AND pa.logtime<=?");
                    psParams.put("long_"+psParams.size(), String.valueOf(startTime));
                    psParams.put("long_"+psParams.size(), String.valueOf(endTime));
                }
                if (isNotNullOrEmptyCheck(devCategory)) {
                    innerQuery.append(" AND oo.category = ?");
                    psParams.put("string_"+psParams.size(),devCategory);
                }
                if (isNotNullOrEmptyCheck(devicesOrURLs)) {
                    List moList = null; String moStr = "moid"; String type = "long_";
                    // An all-integer comma list such as "12,-5,30" filters mo.moid with long_
                    // values. Anything else, such as "srv1, srv2", is split on commas with the
                    // spaces around them and filters mo.name with string_ values.
                    if(Pattern.matches("((-?[0-9]+)(,(-?[0-9]+))*)", devicesOrURLs)){
                        moList = FailedPDUtil.convertCommaSepeatedStringToListOfLong(devicesOrURLs);
                    }
                    else{
                        moList = Arrays.asList(devicesOrURLs.split("\\s*,\\s*"));
                        moStr = "name"; type = "string_";
                    }
                    StringBuilder moidBuffer = new StringBuilder();
                    if(moList != null && !moList.isEmpty()){
                        moidBuffer.append(" AND mo.").append(moStr).append(" IN (");
                        for(Object eachMO : moList){
                            moidBuffer.append("?,");
                            psParams.put(type+psParams.size(),String.valueOf(eachMO));
                        }
                        innerQuery.append(StringUtils.chop(moidBuffer.toString())).append(")");
                    }
                }
                // Each branch is ordered newest first, with device and monitor names as
                // tie-breakers. Non-MSSQL branches get LIMIT here.
                innerQuery.append(" ORDER BY logtime DESC,devMODispName,devDispName,monDispName");
                if(!isMSSQL){
                    innerQuery.append(" LIMIT ").append(limit);
                }
            }
            // With more than one table, the union is wrapped, ordered the same way and capped at
            // limit again. A single table uses its branch as it is.
            if(tableList.size() > 1)
            {
                StringBuilder query =  new StringBuilder();
                query.append("");
                if (isMSSQL) {
                    query.append("SELECT TOP ").append(limit).append(" * FROM (").append(innerQuery.toString())
                            .append(") AS audit ORDER BY logtime DESC,devMODispName,devDispName,monDispName");
                }
                else{
                    query.append("SELECT").append(" * FROM (").append(innerQuery.toString())
                            .append(") AS audit ORDER BY logtime DESC,devMODispName,devDispName,monDispName LIMIT ")
                            .append(limit);
                }
                queryProps.put("query", query.toString());
            }
            else{
                queryProps.put("query", innerQuery.toString());
            }
            queryProps.put("psParams", psParams);
        }
        catch(Exception e)
        {
            FailedPDLogger.printErr(1, "DBUtil :: Exception :: getAuditReportQuery :: " + e.getMessage(), e);
        }
        if(FailedPDConstants.isAdditionalLog) {
            FailedPDLogger.printAdditionalLog(1, "DBUtil :: getAuditReportQuery :: queryProps :: " + queryProps);
        }
        return queryProps;
    }

    /**
     * When a user name is present, joins the business views mapped to that login and adds its name
     * as the next string parameter. The join refers to the alias oo, so callers must have joined
     * OpManagerObject as oo first. With no user, nothing is added.
     */
    public String getQueryFilterIfBVUser(Map<String, String> psParams)
    {
        String userName = APIUtil.getInstance().getUserName();
        if (userName != null) {
            psParams.put("string_"+psParams.size(),userName);
            return " INNER JOIN GroupTable bvuser ON oo.name=bvuser.MEMBERNAME "
                    + "INNER JOIN BusinessViewDetails bvd ON bvuser.NAME=bvd.GROUPNAME "
                    + "INNER JOIN USERTOBUSINESSVIEWMAPPINGS bvmap ON bvd.ID=bvmap.BV_ID "
                    + "INNER JOIN AaaLogin al ON al.LOGIN_ID=bvmap.LOGIN_ID AND al.NAME=?";
        }
        return "";
    }

    /**
     * Turns a shown type name into a SQL filter. It looks the name up in the last used type map,
     * falls back to the name itself, and returns "" when that resolves to the default monitor type
     * id. Monitor filters split WMI into AD, Exchange and MSSQL by graph joins; credential filters
     * bind fc.protocol.
     */
    private String getProtocolTypeQueryFilterProps(Map lastUsedTypeMap, String typeName, Map<String, String> psParams, boolean isForMonitorType){
        String toRet = "";
        try {
            String protoOrType = (String) FailedPDUtil.getKeyForValueFromMap(lastUsedTypeMap, typeName);
            if(protoOrType == null){
                if(MonitorTypes.getInstance().getTypeIDFromName(typeName) == FailedPDConstants.defaultMonitorTypeID) return toRet;
                protoOrType = typeName;
            }
            if (isForMonitorType) {
                if ("WMI".equals(protoOrType)) {
                    toRet = " AND pd.protocol = 'WMI' AND ad.graphid IS NULL AND xch.graphid IS NULL AND ms.graphid IS NULL";
                }
                else if ("AD".equals(protoOrType)) {
                    toRet = " AND pd.protocol = 'WMI' AND ad.graphid IS NOT NULL";
                }
                else if ("EXCHANGE".equals(protoOrType)) {
                    toRet = " AND pd.protocol = 'WMI' AND xch.graphid IS NOT NULL";
                }
                else if ("MSSQL".equals(protoOrType)) {
                    toRet = " AND pd.protocol = 'WMI' AND ms.graphid IS NOT NULL";
                }
                else {
                    toRet = " AND pd.protocol = ?";
                    psParams.put("string_"+psParams.size(), protoOrType);
                }
            } else {
                toRet = " AND fc.protocol = ?";
                psParams.put("string_"+psParams.size(), protoOrType);
            }
            if(FailedPDConstants.isAdditionalLog) {
                FailedPDLogger.printAdditionalLog(1, "DBUtil :: getMonitorTypeQureyFilterProps :: " + toRet + "::" + lastUsedTypeMap + "::" + typeName);
            }
        } catch (Exception e) {
            FailedPDLogger.printErr(1, "DBUtil :: Exception :: getMonitorTypeQureyFilterProps :: " + lastUsedTypeMap + "::" + typeName + "::" + e.getMessage(), e);
        }
        return toRet;
    }

    /**
     * Counts the records first, then appends sort and paging, and returns the finished query with
     * page, records, pageLength and total. Defaults are page 1 and 200 rows. A non-numeric page or
     * rowsLimit throws to the calling builder.
     */
    private HashMap getOtherQueryProps(StringBuilder query, String page, String rowsLimit, String sortByColumn, String sortByType, Map<String, String> psParams, boolean forCredential) {
        // Removing "SELECT * FROM (" turns an older-MSSQL ROW_NUMBER query back into a plain
        // SELECT whose wrapper has not been closed yet, so the row count runs on a balanced query.
        String totalRowCountQry = query.toString().replaceAll("SELECT \\* FROM \\(", "");
        int records = getTotalRowsCount(totalRowCountQry, psParams);
        // For older MSSQL the sort is already inside ROW_NUMBER() OVER, so ORDER BY is appended
        // only in the other cases.
        if (!isMSSQL || FailedPDDBUtil.getMSSQLServerVersion() >= 2012) {
            query.append(getSortColumn(sortByColumn, sortByType, forCredential));
        }
        int currentPage = 1, pageLength = 200, totalPages = 1;
        if (page != null) {
            currentPage = Integer.parseInt(page);
        }
        if (rowsLimit != null) {
            pageLength = Integer.parseInt(rowsLimit);
        }
        // Page 3 with 200 rows gives offset 400. Older MSSQL then uses rowNum 401 to 600, and the
        // other paths use OFFSET 400.
        int offset = ((currentPage - 1) * pageLength);
        query.append(getLimitQuery(offset, pageLength));
        // 450 records at 200 per page: 450/200=2, and the remainder 50 adds one, so there are 3
        // pages. Zero records leaves total at 1.
        if (records != 0) {
            totalPages = records / pageLength;

            if (records % pageLength != 0) {
                totalPages += 1;
            }
        }
        HashMap queryProps = new HashMap();
        queryProps.put("page", currentPage);
        queryProps.put("records", records);
        queryProps.put("pageLength", pageLength);
        queryProps.put("query", query.toString());
        queryProps.put("total", totalPages);
        if(FailedPDConstants.isAdditionalLog) {
            FailedPDLogger.printAdditionalLog(1, "DBUtil :: getOtherQueryProps :: queryProps :: " + queryProps);
        }
        return queryProps;
    }

    private boolean isNotNullOrEmptyCheck(String fieldValue) {
        return fieldValue != null && !"".equals(fieldValue);
    }

    private String getSortColumn(String sortByColumn, String sortByType) {
        return getSortColumn(sortByColumn, sortByType, false);
    }

    /**
     * No column sorts by device display name. Only ASC or DESC pass through as the direction, and
     * anything else becomes ASC. A column name not listed returns "", which adds no ORDER BY.
     * Several cases add tie-breakers so page borders stay fixed.
     */
    private String getSortColumn(String sortByColumn, String sortByType, boolean forCredential) {
        if(!isNotNullOrEmptyCheck(sortByColumn)) {
            return " ORDER BY mo.displayname";
        }

        String orderBy = "";
        // the sort direction is written into the SQL text, so only ASC or DESC is let through
        if(sortByType == null || !("ASC".equalsIgnoreCase(sortByType) || "DESC".equalsIgnoreCase(sortByType))){
            sortByType = "ASC";
        }
        switch (sortByColumn) {
            case "devDispName":
                orderBy = " ORDER BY mo.displayname " + sortByType;
                break;
            case "devCategory":
                orderBy = " ORDER BY oo.category " + sortByType;
                break;
            case "devType":
                orderBy = " ORDER BY mo.type " + sortByType + ", mo.displayname";
                break;
            case "monDispName":
                orderBy = " ORDER BY gd.displayname " + sortByType + ", pd.name " + sortByType + ", pd.oid";
                break;
            case "monTypeName":
                orderBy = " ORDER BY pd.protocol " + sortByType + ", pd.oid";
                break;
            case "lastTimeValue":
                orderBy = " ORDER BY lastTimeValue " + sortByType + ", pd.policyname, pd.name";
                break;
            case "intfDispName":
                orderBy = " ORDER BY intfmo.displayname " + sortByType + ", mo.displayname";
                break;
            case "intfType":
                orderBy = " ORDER BY it.NAME " + sortByType + ", intfmo.displayname, mo.displayname";
                break;
            case "credDispName":
                orderBy = " ORDER BY mo.displayname " + sortByType + ", fc.protocol";
                break;
            case "credTypeName":
                orderBy = " ORDER BY fc.protocol " + sortByType;
                break;
            case "urlDispName":
                orderBy = " ORDER BY mo.displayname " + sortByType;
                break;
            case "hwDispName":
                orderBy = " ORDER BY gd.displayname " + sortByType;
                break;
            case "failureReason":
                if(forCredential) {
                    orderBy = " ORDER BY fc.failurereason " + sortByType;
                } else {
                    orderBy = " ORDER BY fpd.failurereason " + sortByType + ", pd.policyname, pd.name";
                }
                break;
        }

        return orderBy;
    }

    /**
     * Older MSSQL closes the ROW_NUMBER wrapper opened by the builders, so it must only follow a
     * query that opened one. Newer MSSQL uses OFFSET/FETCH, and other databases use OFFSET/LIMIT.
     */
    private String getLimitQuery(int offset, int limit) {
        StringBuilder limitQuery = new StringBuilder();
        if (isMSSQL) {
            if(FailedPDDBUtil.getMSSQLServerVersion() < 2012) {
                limitQuery.append(") AS temp WHERE rowNum BETWEEN ").append(offset+1).append(" AND ").append(offset+limit);
            }
            else{
                limitQuery.append(" OFFSET ").append(offset).append(" ROWS FETCH NEXT ").append(limit).append(" ROWS ONLY ");
            }
        }
        else{
            limitQuery.append(" OFFSET ").append(offset).append(" LIMIT ").append(limit);
        }
        return limitQuery.toString();
    }

    /**
     * Runs one of three fixed, unpaged report queries and hands the rows to the matching list
     * method with reqFrom 3, so statuses come back as localized labels. An unknown report type
     * returns null.
     */
    public List<Properties> getDiasnosticReportData(int reportType)
    {
        List<Properties> reportData = null;
        String query = null;
        switch (reportType) {
            case FailedPDConstants.FAILED_MONITOR_REPORT:
                query = "SELECT mo.name AS devName, mo.displayname AS devDispName, oo.category AS devCategory, "
                    + "parentMO.name AS parDevName,parentMO.displayname AS parDevDispName,parentOO.category AS parDevCategory, "
                    + "mo.type AS devType, fpd.pollID as pollID,  "
                    + "fpd.monitortype AS monTypeID, gd.displayname AS monDispName, gt.graphtypename AS graphType, "
                    + "pd.policyname AS policyName, pd.name AS graphName, fpd.status,fpd.failurereason, pd.oid AS pdOID, pd.protocol, "
                    + "mt.mondisplayname AS monTypeName, fpd.starttime as lasttimevalue, "
                    + "ad.graphid AS adgid, xch.graphid AS xchgid, ms.graphid AS msgid, msins.PARENTDEVICENAME "
                    + "FROM  FailedPolldata fpd  "
                    + "INNER JOIN PolledData pd on fpd.pollid=pd.id  "
                    + "LEFT JOIN GRAPHTOPOLLMAP gmap ON pd.ID=gmap.POLLID  "
                    + " LEFT JOIN GRAPHDETAILS gd ON gmap.GRAPHID = gd.GRAPHID "
                    + "LEFT JOIN GRAPHTYPE gt ON gd.GRAPHTYPEID = gt.GRAPHTYPEID "
                    + "LEFT JOIN (SELECT DISTINCT GRAPHID FROM ADGRAPHS) ad ON gmap.GRAPHID = ad.GRAPHID  "
                    + " LEFT JOIN (SELECT DISTINCT GRAPHID FROM XCHGMONITORS) xch ON gmap.GRAPHID = xch.GRAPHID  "
                    + " LEFT JOIN (SELECT DISTINCT GRAPHID FROM MSSQLGRAPHS) ms ON gmap.GRAPHID = ms.GRAPHID  "
                    + " LEFT JOIN Managedobject mo ON pd.parentobj=mo.name "
                    + " LEFT JOIN OpManagerObject oo ON mo.name=oo.name "
                    + "LEFT JOIN Managedobject parentMO ON mo.parentkey=parentMO.name "
                    + "LEFT JOIN OpManagerObject parentOO ON parentMO.name=parentOO.name "
                    + "LEFT JOIN (SELECT PARENTDEVICENAME FROM NamedInstanceObject GROUP BY PARENTDEVICENAME HAVING COUNT(PARENTDEVICENAME)>1) msins on mo.name=msins.PARENTDEVICENAME "
                    + "LEFT JOIN MonitorTypes mt on pd.protocol=mt.monitortypename "
                    + "WHERE protocol NOT IN ('SPOLL','INTF') AND pd.name NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM') AND monitortype=1 "
                    + "ORDER BY mo.displayname, pd.protocol, gd.displayname, pd.name, pd.oid";
                reportData = FailedPDDBUtil.getInstance().getFailedMoniorsList(query, 3, null);
                break;
            case FailedPDConstants.FAILED_INTERFACE_REPORT:
                query = "SELECT intfmo.DISPLAYNAME AS intfDispName, it.NAME AS intfType, mo.DISPLAYNAME AS devDispName, "
                    + "intfmo.NAME intfName, mo.NAME AS devName, mo.type AS devType, fpd.pollid AS pollID, fpd.status, fpd.failurereason, "
                    + "oo.category AS devCategory, fpd.starttime as lasttimevalue, fpd.failurereason "
                    + "FROM FailedPolldata fpd "
                    + "INNER JOIN PolledData pd on fpd.pollid=pd.id  "
                    + "INNER JOIN SnmpInterface si on pd.parentobj=si.name "
                    + "INNER JOIN ManagedObject intfmo ON si.NAME=intfmo.NAME "
                    + "INNER JOIN IpAddress ip on si.NAME=ip.NAME "
                    + "INNER JOIN ManagedObject mo ON ip.PARENTNODE=mo.NAME "
                    + " LEFT JOIN OpManagerObject oo on mo.NAME =oo.NAME "
                    + "INNER JOIN InterfaceIDMapper im on im.ID=si.PHYSMEDIA "
                    + "LEFT JOIN InterfaceDefinitionTemplate it on it.TYPEID=im.TYPEID "
                    + "WHERE protocol='INTF' "
                    + "ORDER BY intfmo.displayname, mo.displayname";
                reportData = FailedPDDBUtil.getInstance().getFailedInterfacesList(query, 3, null);
                break;
            case FailedPDConstants.FAILED_CREDENTIAL_REPORT:
                query = "SELECT mo.name AS devName, mo.displayname AS devDispName, "
                    + "oo.category AS devCategory, mo.type AS devType, "
                    + "fc.protocol, mt.mondisplayname AS monTypeName, fc.failurereason "
                    + "FROM FailedCredentials fc "
                    + "INNER JOIN Managedobject mo ON fc.devicename=mo.name "
                    + "LEFT JOIN OpManagerObject oo ON mo.name=oo.name "
                    + "LEFT JOIN MonitorTypes mt on fc.protocol=mt.monitortypename "
                    + "ORDER BY mo.displayname, fc.protocol";
                reportData = FailedPDDBUtil.getInstance().getFailedCredentialsList(query, 3, null);
                break;
        }
        if(FailedPDConstants.isAdditionalLog) {
            FailedPDLogger.printAdditionalLog(1, "DBUtil :: getDiasnosticReportData :: reportType :: " + reportType + "::" + (reportData == null ? "null" : reportData.size()));
        }

        return reportData;
    }

    /**
     * Reads every DiagnosticSettings row, sorted by PropName, into Properties. A failure is logged
     * and returns what was read so far, possibly nothing.
     */
    public static Properties getDiagnosticSettingsProps() {

        Properties toReturn = new Properties();
        try {
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("DiagnosticSettings"));
            sqi.addSelectColumn(new Column("DiagnosticSettings", "*"));
            sqi.addSortColumn(new SortColumn("DiagnosticSettings", 
                    "PropName", true));
            DataObject ntServDO = DataAccess.get(sqi);
            Iterator ntRows = ntServDO.getRows("DiagnosticSettings");
            while (ntRows.hasNext()) {
                Row ntRow = (Row) ntRows.next();
                String propName = (String) ntRow.get("PropName");
                String propVal = (String) ntRow.get("PropVal");
                toReturn.setProperty(propName, propVal);
            }
            if (FailedPDConstants.isAdditionalLog) {
                FailedPDLogger.printAdditionalLog(1,
                        "DBUtil :: getDiagnosticSettingsProps :: Loaded Properties :: " + toReturn);
            }
        } catch (Exception e) {
            FailedPDLogger.printErr(1,
                    "DBUtil :: Exception :: getDiagnosticSettingsProps :: Failed to load Loaded:: " + e.getMessage(), e);
        }
        return toReturn;
    }

    /**
     * Adds a new name/value row and reports whether the add call threw.
     * updateDiagnosticSettingsPropsInDB is the method for changing an existing name.
     */
    public static boolean addDiagnosticSettingsProps(String propName, String propVal) {

        boolean toRet = false;
        try {
            DataObject dobj = DataAccess.constructDataObject();
            Row row = new Row("DiagnosticSettings");
            row.set("PropName", propName);
            row.set("PropVal", propVal);
            dobj.addRow(row);
            DataAccess.add(dobj);

            FailedPDLogger.printLog(1,
                    "DBUtil :: addDiagnosticSettingsProps :: Properties added :: " + propName + "::" + propVal);
            toRet = true;
        } catch (Exception e) {
            FailedPDLogger.printErr(1,
                    "DBUtil :: Exception :: addDiagnosticSettingsProps :: Failed to add Props in DB ::" + propName + "::" + propVal + "::" + e.getMessage(), e);
        }
        return toRet;
    }

    /**
     * Sets PropVal on rows matching the name. A name with no row updates nothing and still returns
     * true.
     */
    public static boolean updateDiagnosticSettingsPropsInDB(String propName, String propVal) {

        boolean toRet = false;
        try {
            UpdateQuery uqi = new UpdateQueryImpl("DiagnosticSettings");
            uqi.setCriteria(new Criteria(new Column("DiagnosticSettings", "PropName"), propName, QueryConstants.EQUAL));
            uqi.setUpdateColumn("PropVal", propVal);
            DataAccess.update(uqi);
            toRet = true;
            FailedPDLogger.printLog(1,
                    "DBUtil :: updateDiagnosticSettingsProps :: Properties Updated :: " + propName + "::" + propVal);
        } catch (Exception e) {
            FailedPDLogger.printErr(1,
                    "DBUtil :: Exception :: updateDiagnosticSettingsProps :: Failed to Update ::" + propName + "::" + propVal + "::" + e.getMessage(), e);
        }
        return toRet;
    }

    // Binds the values in insertion order; each key's prefix (string, long, int) picks the setter.
    public static void setPreparedStatementValues(PreparedStatement ps, Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return;
        }
        try {
            Set<String> paramsSet = params.keySet();
            // i counts placeholders from 1. With {"string_0":"a", "long_1":"5"} the calls are
            // setString(1,"a") and setLong(2,5). The map must keep insertion order, which
            // LinkedHashMap does.
            int i = 1;
            String value = null;
            for (String paramType : paramsSet) {
                value = params.get(paramType);
                // Prefixes are compared in lower case. A key with no string, long or int prefix is
                // skipped and i does not advance, so later values fill earlier placeholders.
                if (paramType.toLowerCase().startsWith("string")) {
                    ps.setString(i++, value);
                } else if (paramType.toLowerCase().startsWith("long")) {
                    ps.setLong(i++, Long.parseLong(value));
                } else if (paramType.toLowerCase().startsWith("int")) {
                    ps.setInt(i++, Integer.parseInt(value));
                }
            }
        } catch (Exception e) {
            FailedPDLogger.printErr(1,
                    "DBUtil :: Exception :: setPreparedStatementValues :: Failed to Update params::" + params, e);
        }
    }

    /**
     * Binds each value as a string to placeholders 1, 2, 3... in list order. A null or empty list
     * binds nothing.
     */
    public static void setPreparedStatementStringValues(PreparedStatement ps, List<String> params) {
        if (params == null || params.isEmpty()) {
            return;
        }
        try {
            int i = 1;
            for (String value : params) {
                ps.setString(i++, value);
            }
        } catch (Exception e) {
            FailedPDLogger.printErr(1,
                    "DBUtil :: Exception :: setPreparedStatementStringValues :: Failed to Update params::" + params, e);
        }
    }

    /**
     * Close errors are dropped so cleanup in finally blocks never hides the original result.
     */
    private void closeResultSet(ResultSet rs) {
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (Exception e) {
        }
    }

    private void closeResultSetAndPreparedStmt(ResultSet rs, PreparedStatement ps) {
        try {
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Gives the statement back to relapi. A failure is logged to POLLERR and not thrown.
     */
    private void returnPreparedStatement(PreparedStatementWrapper preSt) {
        try {
            if (preSt != null) {
                NmsUtil.relapi.returnPreparedStatement(preSt);
            }
        } catch (Exception e) {
            NmsLogMgr.POLLERR.fail(e.getMessage(), e);
        }
    }

    public Map getDeviceMonitorsStatus(String nameOfTheMO, String monitorType) {
        return getDeviceMonitorsStatus(nameOfTheMO, monitorType, -1, null);
    }

    public Map getDeviceMonitorsStatus(String nameOfTheMO, String monitorType, int exchangeVersion) {
        return getDeviceMonitorsStatus(nameOfTheMO, monitorType, exchangeVersion, null);
    }

    public Map getDeviceMonitorsStatus(String nameOfTheMO, String monitorType, Properties mssqlMatchProps) {
        return getDeviceMonitorsStatus(nameOfTheMO, monitorType, -1, mssqlMatchProps);
    }

    /**
     * Returns poll id to failure status for one agent's failed polls of the chosen kind. An
     * unknown monitorType returns an empty map without querying. Ids queued for removal are left
     * out.
     */
    public Map getDeviceMonitorsStatus(String nameOfTheMO, String monitorType, int exchangeVersion, Properties mssqlMatchProps) {

        StringBuilder query = new StringBuilder("Select pd.id,fpd.status from PolledData pd ");
        Map<String, String> params = new LinkedHashMap<String, String>();
        Map<Long, Long> toReturn = new HashMap<Long, Long>();

        switch (monitorType) {
            case "PerformanceMonitors":
                query.append("INNER JOIN GRAPHTOPOLLMAP ON GRAPHTOPOLLMAP.POLLID=pd.ID INNER join FailedPollData fpd on pd.id=fpd.pollid LEFT JOIN ADGRAPHS ON ADGRAPHS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID LEFT JOIN XCHGMONITORS ON XCHGMONITORS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID LEFT JOIN MSSQLGRAPHS ON MSSQLGRAPHS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID WHERE NAME NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM') and ADGRAPHS.GRAPHID is NULL and XCHGMONITORS.GRAPHID is NULL and MSSQLGRAPHS.GRAPHID is NULL and PROTOCOL not in ('SCRIPT','INTF','SPOLL') ");
                break;
            case "ADMonitors":
                query.append("INNER JOIN GRAPHTOPOLLMAP ON GRAPHTOPOLLMAP.POLLID=pd.ID INNER join FailedPollData fpd on pd.id=fpd.pollid LEFT JOIN ADGRAPHS ON ADGRAPHS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID WHERE ADGRAPHS.GRAPHID is not NULL ");
                break;
            case "ExchangeMonitors":
                query.append("INNER JOIN GRAPHTOPOLLMAP ON GRAPHTOPOLLMAP.POLLID=pd.ID INNER join FailedPollData fpd on pd.id=fpd.pollid LEFT JOIN XCHGMONITORS ON XCHGMONITORS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID WHERE XCHGMONITORS.GRAPHID is not NULL and XCHGMONITORS.version=? ");
                params.put("intVersion", String.valueOf(exchangeVersion));
                break;
            case "MSSQLMonitors":
                // mssqlMatchProps must be non-null with at least one key. The first key is written
                // into the SQL as a column name and its value is bound for LIKE.
                String[] str = mssqlMatchProps.keySet().toArray(new String[0]);
                query.append("INNER JOIN GRAPHTOPOLLMAP ON GRAPHTOPOLLMAP.POLLID=pd.ID INNER join FailedPollData fpd on pd.id=fpd.pollid LEFT JOIN MSSQLGRAPHS ON MSSQLGRAPHS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID WHERE MSSQLGRAPHS.GRAPHID is not NULL and ").append(str[0]).append(" LIKE ? ");
                params.put("stringParam", mssqlMatchProps.getProperty(str[0]));
                break;
            case "ScriptMonitors":
                query.append("INNER JOIN GRAPHTOPOLLMAP ON GRAPHTOPOLLMAP.POLLID=pd.ID INNER join FailedPollData fpd on pd.id=fpd.pollid WHERE PROTOCOL = 'SCRIPT' ");
                break;
            default:
                return toReturn;
        }
        // The agent clause is always last, so its value is put into params after any value added
        // by the switch.
        query.append("and pd.agent=?");

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = NmsUtil.relapi.getConnection().prepareStatement(query.toString());
            params.put("stringOne", nameOfTheMO);
            setPreparedStatementValues(ps, params);
            rs = getResultSet(ps);
            while (rs.next()) {
                Long pollID = rs.getLong(1);
                if (!FailedPDCacheHandler.isPDstoRemoveContains(pollID)) {
                    toReturn.put(pollID, rs.getLong(2));
                }
            }
        } catch (Exception e) {
            FailedPDLogger.printErr(1,
                    "DBUtil :: Exception :: getDeviceMonitorsStatus :: " + nameOfTheMO + " : " + e.getMessage(), e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return toReturn;
    }

    /**
     * Maps each failed interface name on the agent to its status. If an interface has several
     * failed polls, the last row read sets its value.
     */
    public Map getDeviceInterfacesStatus(String nameOfTheMO) {

        String query = "Select si.name,fpd.status,pd.id from PolledData pd INNER JOIN FailedPollData fpd on pd.id=fpd.pollid INNER JOIN SnmpInterface si on pd.parentobj=si.name where agent=?";
        Map<String, String> params = new LinkedHashMap<String, String>();
        Map<String, Long> toReturn = new HashMap<String, Long>();
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ps = NmsUtil.relapi.getConnection().prepareStatement(query);
            params.put("stringOne", nameOfTheMO);
            setPreparedStatementValues(ps, params);
            rs = getResultSet(ps);

            while (rs.next()) {
                Long pollID = rs.getLong(3);
                if (!FailedPDCacheHandler.isPDstoRemoveContains(pollID)) {
                    toReturn.put(rs.getString(1), rs.getLong(2));
                }
            }
        } catch (Exception e) {
            FailedPDLogger.printErr(1,
                    "DBUtil :: Exception :: getInterfacesStatus :: " + nameOfTheMO + " : " + e.getMessage(), e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return toReturn;
    }

    /**
     * "monitor" looks up a poll by id. Any other type treats monitorID as an interface MOID. When
     * a failure row exists, its start time, reason and document link are added, and the history is
     * added either way.
     */
    public Map getMonitorDiagnosticInfo(String monitorType, long monitorID, boolean requiresAllData) {
        Map toReturn = new HashMap();
        long starttime = -1;
        String lastSuccessPollDateTime = "";
        Map<String, String> params = new LinkedHashMap<String, String>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        String query = "";

        try {
            if ("monitor".equals(monitorType)) {
                query = "Select startTime,failureReason,protocol from FailedPolldata fpd inner join PolledData pd on pd.id=fpd.pollid where pollId = ?";
                ps = NmsUtil.relapi.getConnection().prepareStatement(query);
                params.put("longOne", String.valueOf(monitorID));
                setPreparedStatementValues(ps, params);
                rs = getResultSet(ps);
                if (rs.next()) {
                    starttime = rs.getLong("startTime");
                    lastSuccessPollDateTime = ReportUtil.getInstance().formatDefaultTime(starttime);
                    toReturn.put("lastSuccessPollDateTime", lastSuccessPollDateTime);
                    String failureReason = rs.getString("failureReason");
                    toReturn.put("failureReason", failureReason);
                    String protocol = rs.getString("protocol");
                    String docPageLink = getDocPageLinkForFailureReason(Protocols.valueOf(protocol.toUpperCase()), failureReason);
                    toReturn.put("docPageLink", docPageLink);
                }
                toReturn.putAll(getDiagnosticHistoryOfMonitor(monitorID, requiresAllData));
            } else {
                // The nested "=" subqueries expect the MOID to map to exactly one object and that
                // object to exactly one poll.
                query = "Select startTime,failureReason from FailedPolldata where pollId = (select id from PolledData where parentObj = (select name from ManagedObject where moid = ?))";
                ps = NmsUtil.relapi.getConnection().prepareStatement(query);
                params.put("longOne", String.valueOf(monitorID));
                setPreparedStatementValues(ps, params);
                rs = getResultSet(ps);
                if (rs.next()) {
                    starttime = rs.getLong("startTime");
                    lastSuccessPollDateTime = ReportUtil.getInstance().formatDefaultTime(starttime);
                    toReturn.put("lastSuccessPollDateTime", lastSuccessPollDateTime);
                    String failureReason = rs.getString("failureReason");
                    toReturn.put("failureReason", failureReason);
                    String docPageLink = getDocPageLinkForFailureReason(Protocols.INTF, failureReason);
                    toReturn.put("docPageLink", docPageLink);
                }
                toReturn.putAll(getDiagnosticHistoryOfInterface(monitorID, requiresAllData));
            }
        } catch (Exception e) {
            FailedPDLogger.printErr(1,
                    "DBUtil :: Exception :: getMonitorDiagnosticInfo :: " + e.getMessage(), e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return toReturn;
    }

    /**
     * Looks up a link by protocol and failure reason. If there is none, it falls back to the
     * DEFAULT protocol table keyed by protocol name. A missing protocol table throws, the catch
     * logs it, and "" is returned.
     */
    private String getDocPageLinkForFailureReason(Protocols protocol, String failureReason) {

        String pageLink = "";
        if (protocol != null && failureReason != null) {
            try {
                if ((pageLink = FailedPDConstants.FAILURE_REASONS_ONLINE_DOCUMENT_LINKS.get(protocol.getValue()).get(failureReason)) == null) {
                    pageLink = FailedPDConstants.FAILURE_REASONS_ONLINE_DOCUMENT_LINKS.get(Protocols.DEFAULT.getValue()).get(protocol.getValue());
                }
            } catch (Exception e) {
                FailedPDLogger.printErr(1,
                        "DBUtil :: Exception :: getDocPageLinkForFailureReason :: " + e.getMessage(), e);
            }
            return pageLink != null ? pageLink : "";
        }
        return pageLink;
    }

    /**
     * Returns the audit history under diagnosticHistory. Limited mode fetches four rows, lists
     * three, and reports hasMoreData. Full mode joins FailedPollData, so rows appear only while
     * the poll has a failure row.
     */
    private Map getDiagnosticHistoryOfMonitor(long pollID, boolean requiresAllData) {
        Map toReturn = new HashMap();
        List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
        toReturn.put("diagnosticHistory", dataList);
        if (!requiresAllData) {
            toReturn.put("hasMoreData", String.valueOf(Boolean.FALSE));
        }
        Map<String, String> params = new LinkedHashMap<String, String>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        String query = "";

        try {
            String pollAuditTable = FailedPDUtil.getCurrentPollAuditTableName();
            query = "select logmessage,logtime,failurereason from " + pollAuditTable + " pa inner join FailedPollData fpd on fpd.pollId=pa.pollId where pa.pollId = ? order by logtime desc";
            if (!requiresAllData) {
                if (PureServerUtils.getDatabaseName().equalsIgnoreCase("MSSQL")) {
                    query = "select top 4 logmessage,logtime from " + pollAuditTable + " where pollId = ? order by logtime desc";
                } else {
                    query = "select logmessage,logtime from " + pollAuditTable + " where pollId = ? order by logtime desc limit 4";
                }
            }
            ps = NmsUtil.relapi.getConnection().prepareStatement(query);
            params.put("longOne", String.valueOf(pollID));
            setPreparedStatementValues(ps, params);
            rs = getResultSet(ps);
            // i starts at 1 and counts rows as they are read, so the fourth row triggers the early
            // return and is not listed.
            int i = 1;
            while (rs.next()) {
                // A fourth row only signals that more history exists
                if (!requiresAllData && i++ == 4) {
                    toReturn.put("hasMoreData", String.valueOf(Boolean.TRUE));
                    return toReturn;
                }
                String logMessage = rs.getString(1);
                Long logTime = rs.getLong(2);
                Map<String, String> row = new HashMap<String, String>();
                row.put("timeStamp", ReportUtil.getInstance().formatDefaultTime(logTime));
                row.put("description", logMessage);
                dataList.add(row);
            }
        } catch (Exception e) {
            FailedPDLogger.printErr(1,
                    "DBUtil :: Exception :: getDiagnosticHistoryOfMonitor :: " + e.getMessage(), e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return toReturn;
    }

    /**
     * Interface version of the history lookup, keyed by MOID through PolledData and ManagedObject.
     * It uses the same three-row limited mode and the same failure-row join in full mode.
     */
    private Map getDiagnosticHistoryOfInterface(long moID, boolean requiresAllData) {
        Map toReturn = new HashMap();
        List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
        toReturn.put("diagnosticHistory", dataList);
        if (!requiresAllData) {
            toReturn.put("hasMoreData", String.valueOf(Boolean.FALSE));
        }
        Map<String, String> params = new LinkedHashMap<String, String>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        String query = "";

        try {
            String pollAuditTable = FailedPDUtil.getCurrentPollAuditTableName();
            query = "select logmessage,logtime,failurereason from " + pollAuditTable + " pa inner join FailedPollData fpd on fpd.pollId=pa.pollId inner join PolledData pd on pd.id=fpd.pollId inner join ManagedObject mo on mo.name=pd.parentobj where mo.moid = ? order by logtime desc";
            if (!requiresAllData) {
                if (PureServerUtils.getDatabaseName().equalsIgnoreCase("MSSQL")) {
                    query = "select top 4 logmessage,logtime from " + pollAuditTable + " pa inner join PolledData pd on pd.id=pa.pollId inner join ManagedObject mo on mo.name=pd.parentobj where mo.moid = ? order by logtime desc";
                } else {
                    query = "select logmessage,logtime from " + pollAuditTable + " pa inner join PolledData pd on pd.id=pa.pollId inner join ManagedObject mo on mo.name=pd.parentobj where mo.moid = ? order by logtime desc limit 4";
                }
            }
            ps = NmsUtil.relapi.getConnection().prepareStatement(query);
            params.put("longOne", String.valueOf(moID));
            setPreparedStatementValues(ps, params);
            rs = getResultSet(ps);
            int i = 1;
            while (rs.next()) {
                // A fourth row only signals that more history exists
                if (!requiresAllData && i++ == 4) {
                    toReturn.put("hasMoreData", String.valueOf(Boolean.TRUE));
                    return toReturn;
                }
                String logMessage = rs.getString(1);
                Long logTime = rs.getLong(2);
                Map<String, String> row = new HashMap<String, String>();
                row.put("timeStamp", ReportUtil.getInstance().formatDefaultTime(logTime));
                row.put("description", logMessage);
                dataList.add(row);
            }
        } catch (Exception e) {
            FailedPDLogger.printErr(1,
                    "DBUtil :: Exception :: getDiagnosticHistoryOfInterface :: " + e.getMessage(), e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return toReturn;
    }

    /**
     * Lists distinct agents owning rows with status 6 or 7, and returns an empty list on failure.
     */
    public static List getFailedMonitorInterfaceDevicesList() {
        List<String> failedMonitorDevicesList = new ArrayList<String>();

        String query = "select distinct agent from FailedPolldata fpd inner join PolledData pd on fpd.pollid=pd.id where fpd.Status in (6,7)";
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = NmsUtil.relapi.getConnection().prepareStatement(query);
            rs = NmsUtil.relapi.executeQuery(ps);

            while (rs.next()) {
                failedMonitorDevicesList.add(rs.getString("agent"));
            }
        } catch (Exception e) {
            FailedPDLogger.printErr(1,
                    "DBUtil :: Exception :: getFailedMonitorInterfaceDevicesList :: " + e.getMessage(), e);
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return failedMonitorDevicesList;
    }

    /**
     * Boolean.valueOf gives false for a missing or unrecognised value, so the column is hidden
     * unless the setting is literally true, in any case.
     */
    public static void updateShowPollingStatusColumn() {
        try {
            FailedPDConstants.showPollingStatusColumn = Boolean.valueOf(getDiagnosticSettingsProps().getProperty("showPollingStatusColumn"));
        } catch (Exception e) {
            FailedPDLogger.printErr(1,
                    "DBUtil :: Exception :: updateShowPollingStatusColumn :: " + e.getMessage(), e);
        }
    }

}
