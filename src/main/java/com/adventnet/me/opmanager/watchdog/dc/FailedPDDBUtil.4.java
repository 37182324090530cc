package com.adventnet.me.opmanager.watchdog.dc;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class FailedPDDBUtil
{
    private static int prepareStmtToGetOtherThanDisabledPDs;
    private static int prepareStmtToGetCurrentSuspendedPDs;
    private static int prepareStmtToFindStalePollIds;
    
    private static int prepareStmtToUpdateStatusOfLongFailingPDs;
    private static int prepareStmtToDisableUnManagedDevicePDs;
    private static int prepareStmtToUpdateExpiredPDs;
    private static int prepareStmtToDoAuditInBulk;
    
    private static int prepareStmtToRemoveStaleFailedCreds;
    private static int prepareStmtToRemoveUnManagedDevFPDs;
    
    private static int prepareStmtToRemoveAllFPDs;
    private static int prepareStmtToRemoveSuspendedFPDs;
    private static int prepareStmtToRemoveOtherThanDisabledFPDs;
    private static int prepareStmtToRemoveStalePDsWhenWDDisabled;
    
    private String sqlTemplateToCheckStalePDInBulk                = null;
    private String sqlTemplateToRemoveUnManagedDevFPDs            = null;
    
    /**
     * Copies one audit row per id in pdstoAudit from polleddata into the current poll audit table,
     * all sharing the same five values. Ids missing from polleddata add no row. An empty or null
     * list counts as success and runs no SQL.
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
            // The ids are joined straight into the IN list, while the five shared values are bound
            // as parameters in the order of the ? marks: monitorType, userName, hostAddress,
            // logTime, logMessage.
            insertQuery.append(" FROM polleddata WHERE id in (").append(StringUtils.join(pdstoAudit.iterator(), ",")).append(")");
            FailedPDLogger.printLog(4,"DBUtil :: processAuditInBulk :: insertQuery ::"+insertQuery);
            
            // The table name and the id list change from call to call, so a new statement id is
            // fetched every time and the static field is overwritten.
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
    
    public boolean updateFPDsStatusAsDisabled(Long startTime) {
        
        boolean toRet = false;
        PreparedStatementWrapper ps = null;
        try {
            ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToUpdateStatusOfLongFailingPDs);
            PreparedStatement preparedStmt =  ps.getPreparedStatement();
            // The first parameter is the status value written to the rows, and the second is
            // startTime in epoch milliseconds.
            preparedStmt.setInt(1, 7);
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
    
    public int disableUnManagedDevicePDsAndFPDs() {
        // Returns -1 when the update throws, so callers can tell a failure apart from zero rows
        // changed.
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
    
    public int updatePollTimeExpiredPDs() {
        int rows = -1;
        PreparedStatementWrapper ps = null;
        try {
            ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToUpdateExpiredPDs);
            PreparedStatement preparedStmt =  ps.getPreparedStatement();
            Long currentTime = System.currentTimeMillis();
            preparedStmt.setLong(1, currentTime);
            // Binds the current time first and then the time five minutes earlier: 1000*60*5 =
            // 300000 ms. For example, at 1,000,000 ms the second value is 700,000.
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
            // Walks the list in windows of pdsProcessLimit ids; with 250 ids and a limit of 100
            // the windows are 0-100, 100-200 and 200-250. startRange only moves forward inside the
            // non-empty branch, and a sublist of a non-empty range is never empty, so the loop
            // always advances.
            while (startRange < size) {
                endRange = startRange + FailedPDConstants.pdsProcessLimit;
                subList = unManagedDevPDs.subList(startRange, endRange < size ? endRange : size);
                if (subList != null && !subList.isEmpty()) {
                    String deleteQuery = null;
                    try {
                        deleteQuery = new String(sqlTemplateToRemoveUnManagedDevFPDs);
                        // The first '$' in the template is replaced by the comma-joined ids of
                        // this window, so the template must hold exactly one '$' where the id list
                        // belongs. The ids are Longs, so the joined text holds only digits, minus
                        // signs and commas.
                        deleteQuery = deleteQuery.replaceFirst("\\$", StringUtils.join(subList.iterator(), ","));
                        FailedPDLogger.printLog(4,"DBUtil :: removeUnManagedDevFPDs :: subList deleteQuery ::"
                                +deleteQuery);
                        
                        // The SQL text differs with every window, so a fresh statement id is
                        // obtained each time and the shared static field is overwritten. Two
                        // threads running this at once share that field.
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
        // toRet is never set to true on any path, so this method returns false after a non-empty
        // run even when every delete succeeded. Only a null or empty input yields true.
        return toRet;
    }
    
    public Map<Integer,List<Long>> getCurrentSuspendedPDsFromDB() {
        
        ResultSet rs                          = null;
        PreparedStatementWrapper ps = null;
        // Stays null if fetching the statement or running the query throws; callers must handle
        // null as well as an empty map. The result maps MonitorType to the PollIDs of that type.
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
             
             // Groups the ids by monitor type, creating each type's list the first time that type
             // appears.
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
     * Static, unlike the other clear methods, and it returns the statement inline with its own
     * error logging instead of using returnPreparedStatement.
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
            try{
                // ps is null when fetching the statement failed, so nothing is returned to the
                // pool in that case.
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
    
    public Vector<Long> getAndCleanSuspendedPDsListInDB() {
      
        // Returns null, not an empty list, until the failed PDs have been loaded from the
        // database; callers must tell the two apart.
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
             // Suspended ids are taken out of the failed-PD cache, so one pollId is never held as
             // both failed and suspended.
             if(FailedPDCacheHandler.failedPDs.containsKey(pollID))
             {
                 FailedPDCacheHandler.failedPDs.remove(pollID);
             }
             // A pollId that is suspended in the database but not in the suspended cache is queued
             // for removal. It is still added to the returned list below.
             if(! FailedPDCacheHandler.suspendedPDs.containsKey(pollID))
             {
                 // Not suspended in cache: queue the stale pollId for removal
                 if(FailedPDConstants.isAdditionalLog)
                 {
                     FailedPDLogger.printAdditionalLog(1,"Cache:: DBUtil :: Removing Stale SuspendID from DB :: "+pollID); 
                 }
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
                        // Same '$' replacement as in removeUnManagedDevFPDs: the template must
                        // hold one '$' standing for the comma-joined ids of this window.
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
                            // Ids the query returns are kept in the cache. Everything that is left
                            // in stalePDsInCache after removeAll is treated as stale.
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
                // This changes the caller's vector in place. After this call the caller's list
                // holds only the ids that were removed from the caches.
                stalePDsInCache.removeAll(stalePDs);
                 if(FailedPDConstants.isAdditionalLog)
                 {
                     FailedPDLogger.printAdditionalLog(1,
                           "DBUtil :: checkAndCleanStalePDEntriesInCache :: stalePDsInCache size after remove::"+
                     stalePDsInCache.size());
                 }
            }
            // If every window failed, stalePDs stays empty, so every id handed in is removed from
            // the caches.
            if(!stalePDsInCache.isEmpty())
            {
                FailedPDUtil.getInstance().removePollIdsFromCaches(stalePDsInCache);
            }
        }catch(Exception e){
            FailedPDLogger.printErr(1,"DBUtil :: Exception :: checkAndCleanStalePDEntriesInCache :: stalePDsInCache::"
                    +stalePDsInCache+"::"+e.getMessage(),e);    
        }
    }
    
}
