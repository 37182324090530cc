package com.adventnet.me.opmanager.watchdog.dc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

// Database helpers that read, add, update and remove failed credential and failed poll data records.
public class FailedPDDBUtil {
    
    private static int prepareStmtToGetContinouslyFailedPDs = 0;
    private static int prepareStmtToTestCredentailDevicesList = 0;
    private static int prepareStmtToLoadFailedCredentailDetails = 0;
    private static int prepareStmtToGetUnManagedPollIds = 0;
    private static int prepareStmtToGetPDsIfPollTimeExpired = 0;
    
    private static int prepareStmtToUpdateNxtPollTimeInBulk = 0;
    
    private static int prepareStmtToUpdateStatusInBulk = 0;
    
    private static int prepareStmtToAddFPDInBulk = 0;
   
    private String sqlTemplateToUpdateNxtPollTimeInBulk;
    private String sqlTemplateToUpdateFPDStatusInBulk;
    
    /**
     * Returns a map from protocol to device names for devices whose monitors use that protocol.
     * The result is null if the query itself fails, so callers must handle null as well as an
     * empty map.
     */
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
            
            // LinkedHashMap keeps protocols in the order the query first returns them. The devices
            // for each protocol stay in row order.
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
                        
                        FailedCredentialUtil.getInstance().notifyFailures(deviceName, 
                                Protocols.valueOf(protocol.toUpperCase()), "Clear", null, null);
                        
                        continue;
                    }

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
            // The result set is closed and the statement returned even when an error occurs, so
            // pooled statements are handed back on every path.
            closeResultSet(rs);
            returnPreparedStatement(ps);
        }
        
        return protocolVsDevices;
    }
    
    /**
     * Returns "device::protocol" strings for every stored credential failure. When updateCache is
     * true, each pair is also added to the credential cache as it is read. The result is null if
     * the query fails.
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
     * Returns the poll ids that the prepared query picks for the given start time, which is bound
     * as its only parameter. The result is null on failure, not an empty list.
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
   
    public static boolean removeOldCredentialDetails() {
        
        boolean toRet = false;
        
        try {
            
            // A null criteria deletes every row in FailedCredentials.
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
     * Adds one credential failure row. Returns false, after logging, if the add throws, for
     * example when a row for this device and protocol already exists.
     */
    public boolean addFailedCredentialEntryToDB(String deviceName, String protocol, String reason) {
        
        boolean toRet = false;
        
        try {
            
            DataObject dObj = new WritableDataObject();
            
            Row row = new Row("FailedCredentials");
            
            row.set("DeviceName", deviceName);
            row.set("Protocol", protocol);
            // When no reason is given, a localized default message is used, built from the
            // protocol's friendly monitor-type name.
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
    
    public boolean updateFailedCredentialMessageInDB(String deviceName, String protocol, String reason) {
        
        boolean toRet = false;
        
        try {
            
            UpdateQuery uqi = new UpdateQueryImpl("FailedCredentials");
            // The row is matched on both device name and protocol. If no row matches, nothing
            // changes and the method still returns true.
            uqi.setCriteria((new Criteria(new Column("FailedCredentials", "DeviceName"), deviceName, 0))
                            .and(new Criteria(new Column("FailedCredentials", "Protocol"), protocol, 0))); 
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
    
    public boolean removeFailedCredentialEntryFromDB(String deviceName, String protocol) {
        
        boolean toRet = false;
        
        try {
            // Removes only the row for this device and protocol pair. Returns true even when no
            // row matched.
            DataAccess.delete("FailedCredentials",
                    (new Criteria(new Column("FailedCredentials", "DeviceName"), deviceName, 0)).and
                    (new Criteria(new Column("FailedCredentials","Protocol"),protocol,0)));
            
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
     * Returns poll ids chosen by the unmanaged-device query. The result is null if the query
     * fails.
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
     * Returns poll ids whose poll time is older than the five-minute cutoff, as chosen by the
     * prepared query. The result is null on failure.
     */
    public Vector<Long> getPollTimeExpiredPDs() {
        
        PreparedStatementWrapper ps = null;
        ResultSet rs = null;
        Vector<Long> pollTimeExpiredPDs = null;
        
        try {
            
            ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToGetPDsIfPollTimeExpired);
            
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            // The cutoff is five minutes before now: 5*60*1000 = 300000 ms.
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
    
    public boolean updateNextPollTimeInBulk(List<Long> pdsToUpdate, int operationToDO) {
        
        // A null or empty list counts as success. No statement is built, because the id list would
        // be empty.
        if(pdsToUpdate == null || pdsToUpdate.isEmpty()) {
            return true;
        }
        
        // An operation code of 22 uses the delayed poll interval. Any other code uses the normal
        // allow-next-poll interval. The interval goes in as the second parameter, next to the
        // current time.
        Long interval = operationToDO == 22 ? FailedPDConstants.delayedPollIntervalInMS : FailedPDConstants.allowNextPollAfterInMS;
        PreparedStatementWrapper ps = null;
        boolean toRet = false;
        
        try {
            
            // The suspended-time cache is updated before the database. If the database update then
            // fails, the catch block sets each poll id's suspended time one by one, so the cache
            // keeps the interval even when the row update fails.
            FailedPDUtil.getInstance().updateTimeInSuspendedCacheInBulk(pdsToUpdate, operationToDO);
            
            // The template must hold one "$" for the id list. replaceFirst fills only the first
            // one, so the ids are joined as plain numbers, e.g. [11, 12, 13] becomes "11,12,13".
            // The statement text changes with every id list, so a new statement id is fetched on
            // each call.
            String updateQuery = new String(sqlTemplateToUpdateNxtPollTimeInBulk);
            updateQuery = updateQuery.replaceFirst("\\$", StringUtils.join(pdsToUpdate.iterator(),","));
            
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
            
            for(Long pollID : pdsToUpdate) {
                FailedPDUtil.getInstance().updateSuspendedTime(pollID, interval, false);
            }
            
        } finally {
            // The pooled statement is returned whether or not the update succeeded.
            returnPreparedStatement(ps);
        }
        
        return toRet;
    }
    
    public void updateFPDStatusInBulkByTime(Long startTime, int status){
        
        try {
            
            UpdateQuery uqi = new UpdateQueryImpl("FailedPolldata");
            // Only rows whose Status is 2 change, and only when their StartTime is below the given
            // time, as the log message below states. Rows in any other status are left as they
            // are.
            uqi.setCriteria((new Criteria(new Column("FailedPolldata", "Status"), Integer.valueOf(2), 0))
                            .and(new Criteria(new Column("FailedPolldata", "StartTime"), startTime, 7))); 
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
    
    public boolean updateFPDStaus(Long pollID, int status){
        
        boolean toRet = false;
        
        try {
            
            UpdateQuery uqi = new UpdateQueryImpl("FailedPolldata");
            // Sets the status of one FailedPolldata row, chosen by its poll id.
            uqi.setCriteria((new Criteria(new Column("FailedPolldata", "PollID"), pollID, 0))); 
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
    
    public boolean updateFPDStausInBulkByIds(List<Long> pdsToUpdate, int status) {
        
        // As in the other bulk updates, an empty list returns success, since the generated "IN"
        // list would be empty.
        if(pdsToUpdate == null || pdsToUpdate.isEmpty()) {
            return true;
        }
        
        PreparedStatementWrapper ps = null;
        boolean toRet = false;
        String updateQuery = null;
        
        try {
            
            // The "$" in the template is replaced with the comma-joined ids. The status is then
            // bound as the only parameter.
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
    
    public boolean processBulkAddInFailedPolldataTable(List<Long> pollIDs, int monitorType, Long startTime, Long nextPollTime, int status, String failureReason, List<Long> skipPDs) {
        
        // A null or empty list returns true without touching the database. An empty "IN ()" clause
        // would be rejected.
        if(pollIDs == null || pollIDs.isEmpty()) {
            return true;
        }
        
        PreparedStatementWrapper ps = null;
        StringBuilder insertQuery = null;
        boolean toRet = false;
        
        try {
            
            // The reason is cut to 1000 characters before binding, so a long message does not fail
            // the whole bulk insert.
            failureReason = FailedPDUtil.getInstance().truncateString(failureReason,1000);
            
            insertQuery = new StringBuilder("INSERT INTO FailedPolldata ");//No I18N
            // The five placeholders follow id in column order: monitor type, start time, next poll
            // time, status and failure reason. They are bound below in this same order.
            insertQuery.append(" SELECT id,?,?,?,?,?");//No I18N
            // The LEFT JOIN with "fpd.pollid IS NULL" inserts only poll ids that have no
            // FailedPolldata row yet. This lets callers pass ids that already have a row without
            // getting duplicate-row failures. Ids missing from PolledData are also dropped.
            insertQuery.append(" FROM PolledData pd LEFT JOIN FailedPolldata fpd ON pd.id=fpd.pollid WHERE fpd.pollid IS NULL AND id IN ").append(" (");//No I18N
            insertQuery.append(StringUtils.join(pollIDs.iterator(),",")).append(")");//No I18N
            
            // Skipped ids are added only when the list is non-empty, because an empty "not in ()"
            // list is not valid SQL.
            if(skipPDs != null && !skipPDs.isEmpty()) {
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
}
