package com.adventnet.me.opmanager.watchdog.dc;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class FailedPDDBUtil {
    private static int prepareStmtToGetMissingDataStoreProps;
    private String sqlTemplateToGetMissingDataStoreProps;

    /**
     * Builds one Properties entry per failed monitor row. reqFrom 2 keeps only the display fields,
     * reqFrom 1 adds the identifiers, and reqFrom 3 turns the status into text. If an exception
     * occurs, the error is logged and the rows built so far are returned; the result is null if
     * the failure comes before the list is created.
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
            // The query and its bind values come from the caller; this method only executes them.
            ps = NmsUtil.relapi.getConnection().prepareStatement(failedMonitorsListQuery);
            // psParams is removed rather than read, so after this call the map passed back to the
            // caller holds only the paging values.
            if (toRetProps != null && toRetProps.containsKey("psParams")) {
                setPreparedStatementValues(ps, (Map) toRetProps.remove("psParams"));
            }
            rs = getResultSet(ps);
            String devCategory = null,devName = null,devType = null,devDispName = null,monTypeName= null;
            String tempType = null,monDispName = null, graphType = null, policyName = null, graphName = null, protocol = null,failureReason = null;
            long pollID = 0L,lastTimeValue = 0L;
            int monTypeID = 0, status = 0,ignoreCount = 0;
            failedMonsList = new ArrayList<Properties>();
            // The category map is read from the cache once per call; each device's category key is
            // looked up in it below.
            Map<String,String> categories = APIUtil.getInstance().getCategoriesFromCache(false);
            List<Properties> missingDSProps = null;
            Set<String> dataStoreDevName = null;
            // Friendly type names are memoised per call, so MonitorTypes is asked only once for
            // each distinct type.
            Map<String,String> currentMonTypes = new HashMap<String,String>();
            boolean skipCategCheck = false;
            
            while (rs.next()) {
                pollID = rs.getLong("pollID");
                // PDs queued for removal are left out of the result but counted, so the paging
                // totals can be reduced further down.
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
                    devDispName = devName = rs.getString("agentName");
                }
                // An empty policy name falls back to the graph name, so policyName is null here
                // only when both columns are null.
                if(policyName == null || policyName.length() == 0) {
                    policyName = graphName;
                }
                monDispName = (monDispName != null) ? NmsUtil.GetString(monDispName) : policyName;
                // A multiple-node graph whose policy differs from its graph gets the graph name
                // appended, for example "Disk-C" from monitor "Disk" and graph "C".
                if("multiplenode".equalsIgnoreCase(graphType) && !policyName.equals(graphName)) {
                    monDispName += ("-"+graphName);
                }
                monTypeName = null;
                tempType  = null;
                skipCategCheck = false;
                // For WMI rows the first non-zero id decides the type, checked in the order AD,
                // Exchange, MSSQL; otherwise the protocol itself is used as the type.
                if ("WMI".equals(protocol)) {
                    if (rs.getLong("adgid") != 0) {
                        tempType = "AD";
                    } else if (rs.getLong("xchgid") != 0) {
                        tempType = "EXCHANGE";
                    } else if (rs.getLong("msgid") != 0) {
                        tempType = "MSSQL";
                        // Only MSSQL rows with a parent device get the instance name, which is
                        // taken from the PD OID.
                        if (rs.getString("PARENTDEVICENAME") != null) {
                            monDispName += (" " + FailedPDUtil.getInstance().getMSSQLInstanceFromOID(rs.getString("pdOID")));
                        }
                    }
                } else if("URL".equals(protocol)){
                    policyName = devName;
                    monDispName = devDispName;
                    devDispName = rs.getString("parDevDispName");
                    if(devDispName == null){
                        // Parent device no longer exists
                        devDispName = "";
                        devCategory = "";
                        // With no parent, category is blank instead of null, so the row is not
                        // sent to the later data store lookup.
                        skipCategCheck = true;
                    }else{
                        devCategory = rs.getString("parDevCategory");
                        devName = rs.getString("parDevName");    
                    }
                }
                tempType = (tempType == null) ? protocol : tempType;
                if(!currentMonTypes.containsKey(tempType)){
                    // The memo map is also handed to MonitorTypes at the end of the call as the
                    // last used types.
                    monTypeName = MonitorTypes.getInstance().getFriendlyNameOfType(tempType);
                    currentMonTypes.put(tempType, monTypeName);
                }else{
                    monTypeName = currentMonTypes.get(tempType);
                }                  
                moniProps = new Properties();
                // Properties.setProperty rejects null values, so a null in any of these fields
                // throws. The outer catch then ends the whole listing.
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
                    // Protocols.valueOf throws for a protocol name that has no enum constant,
                    // which also lands in the outer catch.
                    moniProps.setProperty("docPageLink", getDocPageLinkForFailureReason(Protocols.valueOf(protocol.toUpperCase()), failureReason));
                    // A row with no category is held back. All such devices are then resolved
                    // together with one extra query instead of one query per row.
                    if((devCategory == null) && !skipCategCheck) {
                        if(missingDSProps == null){
                            missingDSProps = new ArrayList<Properties>();
                            dataStoreDevName = new HashSet<String>();
                        }                         
                        missingDSProps.add(moniProps);
                        dataStoreDevName.add(devName);
                        // Deferred rows skip the add here and are appended after all other rows.
                        continue;
                    }
                    moniProps.put("devCategory", (skipCategCheck)?"":categories.get(devCategory));            
                    failedMonsList.add(moniProps);    
                }else {
                    failedMonsList.add(moniProps);
                }
                
            }    
            // With reqFrom 2, rows are never deferred, so the data store pass and the type memo
            // update are skipped.
            if (reqFrom != 2) { 
                if(missingDSProps != null && !missingDSProps.isEmpty()) {
                    // A device missing from the returned map gets a blank category. If the lookup
                    // itself returns null, the get throws and the outer catch ends the listing.
                    Map<String,String> toRet = getMissingDataStoreProps(dataStoreDevName);
                    for(Properties tempProps : missingDSProps) {
                        devCategory = toRet.get(tempProps.getProperty("devName"));
                        tempProps.setProperty("devCategory", (devCategory != null)?categories.get(devCategory):"");
                        failedMonsList.add(tempProps);
                    }
                }

                if (failedMonsList.size() > 0) {
                    MonitorTypes.setLastUsedMonitorType(currentMonTypes);
                }
            }            
            // Recompute paging totals without the skipped PDs
            if(ignoreCount > 0 && reqFrom == 1 && toRetProps != null){
                // These three values are expected to be Integers set by the caller; the casts
                // unbox them.
                int records = (int)toRetProps.get("records"),totalPages = (int)toRetProps.get("total"), pageLength = (int)toRetProps.get("pageLength");
                records = records - ignoreCount;
                // Pages are rounded up. For example, 45 records with 3 skipped leaves 42; at 10
                // per page that is 4 full pages plus a remainder of 2, so 5 pages. If nothing is
                // left, the total is still shown as 1 page.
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
     * Interface version of the monitor listing. It has the same reqFrom levels, skip handling and
     * paging rules, but no category lookup for devices.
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
                // Device and status columns are read only when they will be used, so a reqFrom 2
                // query may omit them.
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
                // An interface with no display name is shown by its interface name.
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
                        // Every interface row shares the INTF type, so no per-call memo is needed
                        // here.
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
     * Lists devices whose credentials failed. No removal filter or paging adjustment applies here,
     * so every row is returned.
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
                
                // A device with no display name is shown by its device name.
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
                    // Every protocol starting with SNMP is reported as plain "SNMP". A null
                    // protocol would throw here, and also at the memo lookup above.
                    credProps.put("protocol", protoOrType.startsWith("SNMP") ? "SNMP" : protoOrType);
                }
                
                // As with monitors, rows without a category are resolved in one batch and appended
                // last.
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
     * queryProps must contain "query" and "psParams". Both entries are removed from the caller's
     * map, so the map is used up by one call.
     */
    public List<HashMap> getAuditLogsForFailedPDs(HashMap queryProps) {
        PreparedStatement ps = null;
        List<HashMap> auditLogsList = null;
        ResultSet rs = null;
        String auditReportQuery = null;
        HashMap auditProps = null;
        
        try {
            auditReportQuery = (String) queryProps.remove("query");
            // The log prints the map after the query has been removed, so only the remaining keys
            // appear.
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
                // For interface and URL rows, the devDispName column holds the monitored object
                // itself. It becomes the monitor name, and the owning device name comes from a
                // separate column.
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
                // Monitor name fallback order is the stored display name, then a non-empty policy
                // name, then the graph name.
                monDispName = (monDispName != null) ? NmsUtil.GetString(monDispName) : (policyName != null && policyName.length() > 0) ? policyName : graphName;
                if ("multiplenode".equalsIgnoreCase(graphType) && !graphName.equals(policyName)) {
                    monDispName += ("-" + graphName);
                }         
                // A stored type name is passed through GetString. Otherwise the friendly name of
                // the protocol is used.
                monTypeName = (monTypeName != null) ? NmsUtil.GetString(monTypeName) :MonitorTypes.getInstance().getFriendlyNameOfType(protocol);
                
                auditProps = new HashMap();
                // A row with no device display name falls back to the agent name.
                auditProps.put("devDispName", (devDispName != null) ? devDispName : rs.getString("agentName"));
                auditProps.put("monDispName", monDispName);
                auditProps.put("monTypeName", monTypeName);
                auditProps.put("logTime", logTime);
                // A log entry with no user name is shown as "SYSTEM".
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
     * Returns a map from device name to category key for the given device names. It returns null
     * if an exception occurs before the map is created.
     */
    public Map<String, String> getMissingDataStoreProps(Set<String> dsKeySet) {
        PreparedStatementWrapper ps = null;
        ResultSet rs = null;
        String selectQuery = null;
        Map<String,String> toRet = null;
        
        try {
            // The template must contain a "$" placeholder. Only its first occurrence is replaced.
            selectQuery = new String(sqlTemplateToGetMissingDataStoreProps);            
            List<String> psParams = new ArrayList<String>();
            StringBuilder moids = new StringBuilder();
            // Replace the "$" placeholder with one bind marker per device name
            if(dsKeySet != null && !(dsKeySet.isEmpty())) {
                for(String moName : dsKeySet) {
                    moids.append("?,");
                    psParams.add(moName);
                }
                // chop removes the trailing comma; for three names the placeholder becomes
                // "?,?,?". For a null or empty set, the template runs with the "$" left in place
                // and no bind values.
                selectQuery = selectQuery.replaceFirst("\\$", StringUtils.chop(moids.toString()));
            }
            FailedPDLogger.printLog(4, "DBUtil :: getAndUpdateMissingDataStoreProps :: selectQuery :: " + selectQuery +", psParams::"+psParams);            
            // The statement id is kept in a static field, so all instances share the most recent
            // id.
            prepareStmtToGetMissingDataStoreProps = NmsUtil.relapi.getPreparedStatementID(selectQuery.toString());
            ps = NmsUtil.relapi.fetchPreparedStatement(prepareStmtToGetMissingDataStoreProps);
            PreparedStatement preparedStmt = ps.getPreparedStatement();
            // Bind values follow the set's iteration order, which is the same order in which the
            // markers were added.
            setPreparedStatementStringValues(preparedStmt, psParams);
            rs = getResultSet(preparedStmt);
            toRet = new HashMap<String,String>();
            
            while(rs.next()) {
                // If a device name appears in more than one row, the last row's category is kept.
                toRet.put(rs.getString("devName"), rs.getString("devCategory"));
            }
            
        } catch (Exception e) {
            FailedPDLogger.printErr(1, "DBUtil :: Exception :: getAndUpdateMissingDataStoreProps :: query ::" + selectQuery+"::"+e.getMessage(), e);
        } finally {
            // The pooled statement is handed back with returnPreparedStatement rather than closed
            // like the statements in the listing methods.
            closeResultSet(rs);
            returnPreparedStatement(ps);
        }
        return toRet;
    }

    
    public String getStatusString(int status, int reqFrom) {              
        // Only reqFrom 3 maps the code to a localised label through FPD_STATUS; every other caller
        // gets the number as a string, such as "2".
        return (reqFrom == 3) ? NmsUtil.GetString(FailedPDConstants.FPD_STATUS.get(status)) : String.valueOf(status);
    }

}
