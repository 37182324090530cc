package com.adventnet.me.opmanager.watchdog.dc;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;

/**
 * Holds the ids of prepared statements registered with the relational API, plus bulk SQL
 * templates. Everything is built once, when the single instance is constructed.
 */
public class FailedPDDBUtil {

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
    private static int prepareStmtToFindStalePollIds;
    private static int prepareStmtToCheckDisabledPollIds;
    private static int prepareStmtToDeductDeviceFailureFromFPDCache;
    private static int prepareStmtToDeductDeviceFailureFromFPDDB;
    private static int prepareStmtToGetDeviceDiagnosticInfoFromDB;
    private static int prepareStmtToGetDeviceCredentialFailureInfo;
    private static int prepareStmtToGetCurentFailedPDsCounts;
    private static int prepareStmtToUpdateNxtPollTimeInBulk;
    private static int prepareStmtToUpdateStatusInBulk;
    private static int prepareStmtToUpdateStatusOfLongFailingPDs;
    private static int prepareStmtToDisableUnManagedDevicePDs;
    private static int prepareStmtToUpdateExpiredPDs;
    private static int prepareStmtToDoAuditInBulk;
    private static int prepareStmtToAddFPDInBulk;
    private static int prepareStmtToRemoveStaleFailedCreds;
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
    private String sqlTemplateToGetMissingDataStoreProps = null;
    private String sqlTemplateToRemoveUnManagedDevFPDs = null;
    private String sqlTemplateToGetInterfaceMOIDusingPollIDs = null;

    //MSSQL defaults, changed in initialize() for other databases
    private static int mssqlVersion = -1;
    private static String like = "like";
    private static boolean isMSSQL = true;
    
    /**
     * Lazy singleton. The first call runs initialize(), so NmsUtil.relapi and the database name
     * must already be available at that point. There is no locking, so concurrent first calls can
     * each construct an instance.
     */
    public static FailedPDDBUtil getInstance() {
        
        if(dbUtil == null) {
            
            dbUtil = new FailedPDDBUtil();
        }
        return dbUtil;
    }
    
    /**
     * Private so that construction only happens through getInstance().
     */
    private FailedPDDBUtil() {
        
        initialize();
    }
    
    // Registers the prepared statements and builds the bulk SQL templates.
    private void initialize() {
        
        FailedPDLogger.printLog(1, "DBUtil :: FailedPDDBUtil class Initialization Started !!!");
        String tempQuery = null;
        
        tempQuery = new String("select PollID,NextPollTime,Status from FailedPolldata");
        prepareStmtToLoadFPDCacheFromDB = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        // Status 2 is the same value used by the continuously-failed, long-failing, device-failure
        // and suspended-removal statements below. Keep all of them in step if it changes.
        tempQuery = new String("select PollID from FailedPolldata where Status=2");
        prepareStmtToGetCurrentSuspendedPDs = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        // Status values 6 and 7 are excluded here and in the removal statement that deletes
        // everything except them. The two filters must match.
        tempQuery = new String("select PollID,MonitorType from FailedPolldata where Status NOT IN (6,7)");
        prepareStmtToGetOtherThanDisabledPDs = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        // Both parameters take the device name. The first matches monitors polled through the
        // device as agent. The second picks up URL monitors whose managed object has the device as
        // parent key. SPOLL rows are always excluded.
        tempQuery = "select id as pollid from polleddata pd inner join managedobject mo on mo.name=pd.parentobj where (pd.agent=? or (mo.parentkey=? and pd.protocol='URL')) and protocol!='SPOLL'";
        prepareStmtToGetPDsForDevice = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        tempQuery = "select id as pollid from PolledData where active='true' and agent=? and protocol=?";
        prepareStmtToGetPDsForDeviceVsPro = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        tempQuery = "select id as pollid from PolledData where active='true' and agent=? and protocol in ('SNMP','INTF','HWMON','IPMI')";
        prepareStmtToGetPDsForSNMPDevice = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        tempQuery = "select id as pollid from PolledData where active='true' and (agent=? and protocol='WMI') or (reportserver=? and protocol='VIWMI')";
        prepareStmtToGetPDsForWMIDevice = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        tempQuery = "select id as pollid from PolledData where active='true' and reportserver=? and protocol=?";
        prepareStmtToGetPDsForReportingServer = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        // Returns active polls for a report server and protocol that do not already have a
        // FailedPolldata row with the given status.
        tempQuery = "select id as pollid from PolledData where active='true' and reportserver=? and protocol=? and id not in (select pollid from FailedPolldata where status=?)";
        prepareStmtToGetPDsForReportingServerAndStatus = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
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
        
        tempQuery = "select fpd.pollid from FailedPolldata fpd inner join PolledData pd on fpd.pollid=pd.id where reportserver=? and protocol=? and fpd.status=?";
        prepareStmtToGetFailedPDsForReportingServerAndStatus = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        // Locates one failed poll by agent, policy name and poll name, and only while the poll is
        // active.
        tempQuery = "select fpd.pollid from FailedPolldata fpd inner join PolledData pd on fpd.pollid=pd.id where active='true' and agent=? and policyname=? and name=?";
        prepareStmtToGetFailedPDFromPolleddata = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        //counts failed credentials of devices that no longer exist
        tempQuery = "select count(fc.DeviceName) StaleCreds from FailedCredentials fc left join "
                + "ManagedObject mo on fc.devicename=mo.name where mo.name is null";
        prepareStmtToGetNonExistingFailedCredentiles = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        // LIMIT caps how many orphaned rows one pass returns, at
        // FailedPDConstants.pdsProcessLimit. This text is only kept when the database is not
        // MSSQL.
        tempQuery = "select pollid from FailedPolldata fpd left join PolledData pd on "
                + "fpd.pollid=pd.id where pd.id is null limit " + FailedPDConstants.pdsProcessLimit;
        
        //MSSQL uses TOP instead of LIMIT
        
        if (PureServerUtils.getDatabaseName().equalsIgnoreCase("MSSQL")) {
            
            // The same orphan query, capped with TOP because MSSQL has no LIMIT. With a limit of
            // 500 the query reads "select top 500 pollid ...".
            tempQuery = "select top " + FailedPDConstants.pdsProcessLimit + " pollid from FailedPolldata "
                    + "fpd left join PolledData pd on fpd.pollid=pd.id where pd.id is null";
        } else {
            
            // Pattern matching for non-MSSQL databases uses ilike, which matches without regard to
            // case.
            like = "ilike";
            isMSSQL = false;
            // A value of 0 marks a non-MSSQL database. On MSSQL the field keeps its initial -1 in
            // this class.
            mssqlVersion = 0;
        }
        
        prepareStmtToGetNonExistingFailedPDs = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        // Returns active polls with status 2 whose failure began before the supplied time, in the
        // same units as StartTime.
        tempQuery = "select fpd.pollid from FailedPolldata fpd inner join PolledData pd on "
                + "fpd.pollid=pd.id where active='true' and fpd.Status in (2) and fpd.StartTime < ?";
        prepareStmtToGetContinouslyFailedPDs = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        tempQuery = "select id from polleddata pd inner join managedobject mo on mo.name=pd.parentobj where active='true' and MANAGED='false'";
        prepareStmtToGetUnManagedPollIds = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        tempQuery = "select id from polleddata where active='true' and timeval<?";
        prepareStmtToGetPDsIfPollTimeExpired = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        // The source of per-device, per-protocol monitor counts for credential testing. INTF,
        // HWMON and IPMI are folded into SNMP. Locally polled rows (empty reportserver) are
        // grouped by agent, and proxied rows are grouped by reportserver. FailedCredentials rows
        // add 0, so a device with a failed credential still appears with count 0 even when it has
        // no monitors. MON-AGENT devices are left out. Rows are ordered by device, then protocol
        // descending.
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
        
        // A separate variable holds the query text, and tempQuery is reused to register it.
        tempQuery = CreddeviceListQuery;
        prepareStmtToTestCredentailDevicesList = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        tempQuery = "select DeviceName,Protocol from FailedCredentials";
        prepareStmtToLoadFailedCredentailDetails = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        // Collects distinct, non-empty email ids of Administrator or FullAccessAdmin users who
        // have the OPM module enabled. The left join keeps only users with no business view
        // mapping.
        tempQuery = "SELECT DISTINCT cd.EMAILID FROM AAAACCOUNT aa INNER JOIN AAAAUTHORIZEDROLE aar ON aar.ACCOUNT_ID=aa.ACCOUNT_ID INNER JOIN "
                + "AAAROLE ar ON aar.ROLE_ID=ar.ROLE_ID INNER JOIN AAALOGIN al ON aa.LOGIN_ID=al.LOGIN_ID INNER JOIN ContactDetails cd ON al.USER_ID=cd.USERID LEFT JOIN "
                + "USERTOBUSINESSVIEWMAPPINGS bv ON aa.LOGIN_ID=bv.LOGIN_ID LEFT JOIN ITOMUserModules um on um.USER_ID=aa.ACCOUNT_ID WHERE ar.name IN ('Administrator','FullAccessAdmin') AND "
                + "um.MODULE='OPM' AND um.IS_ENABLED=true AND cd.EMAILID IS NOT NULL AND cd.EMAILID!='' AND bv.LOGIN_ID IS NULL";
        
        prepareStmtToGetAdminMailIDs = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        // Distinct agents having at least one status-2 failure.
        tempQuery = "select distinct agent from FailedPolldata fpd inner join PolledData pd on "
                + "fpd.pollid=pd.id where fpd.Status in (2)";
        prepareStmtToDeductDeviceFailureFromFPDDB = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        // Three parameters: the device name for the credential subquery, then the agent and the
        // parent key, both also the device name. Example: 3 failed SNMP rows and 2 failed INTF
        // rows give FailedMonitors=3 and FailedInterfaces=2. Memory-unit helper poll names are not
        // counted, and only the listed protocols are.
        tempQuery = "SELECT SUM(CASE WHEN protocol!='INTF' THEN 1 ELSE 0 END) FailedMonitors,SUM(CASE WHEN protocol='INTF' THEN 1 ELSE 0 END) "
                + "FailedInterfaces,(Select count(*) from Failedcredentials where DeviceName=?) FailedCredentials FROM FailedPolldata fpd "
                + "INNER JOIN polleddata pd ON fpd.pollid=pd.id INNER JOIN managedobject mo ON mo.name=pd.parentobj "
                + "WHERE (pd.agent=? OR (mo.parentkey=? AND pd.protocol='URL')) and "
                + "pd.name NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits',"
                + "'esxTotal_RAM','vmUsed_RAM') and pd.protocol in ('SNMP','WMI','CLI','VIWMI','VIWebService','XenService','PrismAPI','UCS','HWMON','SCRIPT','URL','INTF','IPMI')";
        prepareStmtToGetDeviceDiagnosticInfoFromDB = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        tempQuery = "SELECT Protocol FROM FailedCredentials WHERE DeviceName=?";
        prepareStmtToGetDeviceCredentialFailureInfo = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        // Uses the UPDATE ... FROM join form to deactivate polls whose managed object is
        // unmanaged.
        tempQuery = "UPDATE polleddata SET active='false' FROM managedobject where managedobject.name=polleddata.parentobj and active='true'and MANAGED='false'";
        prepareStmtToDisableUnManagedDevicePDs = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        // Period is multiplied by 1000 to reach the same units as timeval. For period 300 and a
        // base of T, the new timeval is T+300000. Both placeholders are bound by the caller. Only
        // rows with timeval below the second value are moved.
        tempQuery = "update polleddata set timeval=?+period*1000 where active='true' and timeval<?";
        prepareStmtToUpdateExpiredPDs = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        // The new status is the first parameter. Only status-2 rows that started before the cutoff
        // change.
        tempQuery = "UPDATE FailedPolldata SET Status=? WHERE Status=2 and StartTime < ?";
        prepareStmtToUpdateStatusOfLongFailingPDs = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        // Failed credentials survive only for devices present in both ManagedObject and
        // OpManagerObject.
        tempQuery = "delete from FailedCredentials where devicename not in (Select mo.name from ManagedObject mo inner join OpManagerobject oo on mo.name=oo.name)";
        prepareStmtToRemoveStaleFailedCreds = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        // Removes failure rows for active polls of unmanaged devices in a single statement. The
        // template form below does the same for an explicit id list.
        tempQuery = "delete from failedpolldata where pollid in (select id from polleddata pd inner join managedobject mo on "
                + "mo.name=pd.parentobj where pd.active='true' and mo.MANAGED='false');";
        prepareStmtToRemoveUnManagedDevFPDs = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        tempQuery = "delete from failedpolldata";
        prepareStmtToRemoveAllFPDs = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        tempQuery = "delete from failedpolldata where Status IN (2)";
        prepareStmtToRemoveSuspendedFPDs = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        tempQuery = "delete from failedpolldata where Status NOT IN (6,7)";
        prepareStmtToRemoveOtherThanDisabledFPDs = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        // Removes monitortype 1 rows whose poll is active again or whose PolledData row no longer
        // exists. The left join keeps orphans visible through pd.id IS NULL.
        tempQuery = "delete from failedpolldata where pollid in (SELECT PollID FROM FailedPolldata fpd Left JOIN PolledData pd ON "
                + "fpd.PollID=pd.id WHERE monitortype=1 and (active='true' or pd.id IS NULL))";
        prepareStmtToRemoveStalePDsWhenWDDisabled = NmsUtil.relapi.getPreparedStatementID(tempQuery);
        
        // In every template, '$' is replaced by the caller with the comma-separated IN list. An
        // empty list would leave "IN ()", which is not valid SQL, so callers need at least one id.
        sqlTemplateToCheckStalePDInBulk = "SELECT pollid FROM FailedPolldata WHERE pollid IN ($)";
        
        // Returns only active polls currently in status 6, 7 or 8, together with that status, so a
        // caller can tell which of those states each poll is in.
        sqlTemplateToCheckTempDisabledPDInBulk = "SELECT PollID,Status FROM FailedPolldata fpd INNER JOIN PolledData pd "
                + "ON fpd.PollID=pd.id WHERE active='true' AND Status IN (6,7,8) AND PollID IN ($)";
        
        // NextPollTime is the sum of the two bound values, for example a base time plus an
        // interval. Both precede the IN list in parameter order.
        sqlTemplateToUpdateNxtPollTimeInBulk = "UPDATE FailedPolldata SET NextPollTime = ?+? WHERE PollID IN ($)";
        
        sqlTemplateToUpdateFPDStatusInBulk = "UPDATE FailedPolldata SET Status=? WHERE PollID IN ($)";
        
        // Maps failed poll ids to the distinct agents they belong to.
        sqlTemplateToDetuctDeviceLevelFailure = "SELECT distinct agent FROM Polleddata WHERE id IN ($)";
        
        // For the DataStore names in the list, returns each name with the category of the vCenter
        // object it is mapped to.
        sqlTemplateToGetMissingDataStoreProps="Select dsmo.name devName,oo.category devCategory from vwentitymomapping "
                + "inner join Managedobject dsmo on vwentitymomapping.MOID = dsmo.MOID inner join vwvcenterprops on "
                + "vwvcenterprops.vcenter_id = vwentitymomapping.vcenter_id inner join ManagedObject as parentMO on "
                + "vwvcenterprops.MOID = parentMO.MOID inner join OpManagerObject as oo on parentMO.name = oo.name "
                + "where Entity_type = 'DataStore' and dsmo.name in ($)";
        
        sqlTemplateToRemoveUnManagedDevFPDs = "DELETE FROM FailedPolldata WHERE pollID in ($)";
            
        // Only INTF polls contribute. Duplicate moids from several polls on one interface collapse
        // through distinct.
        sqlTemplateToGetInterfaceMOIDusingPollIDs = "select distinct mo.moid from polleddata pd inner join managedobject "
                + "mo on mo.name=pd.parentobj where protocol='INTF' and pd.id in ($)";
    
        FailedPDLogger.printLog(1, "DBUtil :: FailedPDDBUtil class Initialization ends !!!");
    }

}
