/*
 * Manages the monitoring set-up of network interfaces and the detection of idle ones. When an
 * interface is added, handleInterfaceOrPortAddition gets default values for the interface type,
 * syncs the poll interval and status-poll flag on the managed object, and builds and stores
 * threshold rows. On a schedule, unManagedIdleInterfaces combines interfaces with no two-way
 * traffic in the daily IfHC tables and interfaces whose reported speeds are zero. It unmanages
 * them and records them in IdleInterfaces. The updateIdleIntfs and updateManagedIdleIntfs methods
 * later re-manage idle interfaces or move them to ManagedIdleInterfaces, and both later idle
 * queries skip interfaces listed there.
 */
package com.adventnet.me.opmanager.server.intfmonitoring;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.util.GetModuleListener;
import com.adventnet.me.opmanager.server.util.InterfaceHandlingDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerTimeStamp;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;

import java.sql.Connection;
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
import java.util.stream.Collectors;

public class IntfDataPollHandler {

    /**
     * Single shared instance, created lazily by getInstance and never reset.
     */
    private static IntfDataPollHandler dbUtil;

    private IntfDataPollHandler() {

    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized IntfDataPollHandler getInstance()
    {
        if(dbUtil == null)
        {
            dbUtil = new IntfDataPollHandler();
        }
        return dbUtil;
    }

    /**
     * Method to handle the addition of interface or port
     */
    public DataObject handleInterfaceOrPortAddition(ManagedObject intfObj, Long intfType) {
        try {
            DataObject dataObj = new WritableDataObject();
            // Template values for this interface type supply the default poll interval that
            // updateRowForPoll applies to the managed object.
            DataObject templateDO = IntfTemplatesDBUtil.getInstance().getInterfaceTemplatesDOForInterfaceAddition(intfType);
            //To get the data for poll (eg:poll interval)
            updateRowForPoll(templateDO, dataObj, intfObj, intfType);
            // The clone is taken before DataAccess.update so the copy sent with code 338 carries
            // the same rows that were just built, separate from the object handed to persistence.
            DataObject cloneDo = (DataObject)dataObj.clone();
            DataAccess.update(dataObj);
            // the state of its threshold checks: no failures, clear
            IntfTemplatesDBUtil.getInstance().addIntfThresholdSeverity(intfObj.getMoID());
            // Runs only after the update and severity insert succeed; an exception in either skips
            // this send and returns null.
            IntfTemplatesDBUtil.getInstance().sendUpdateDO(cloneDo,338);
            return dataObj;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Method to update rows in different polling tables
     */
    private void updateRowForPoll(DataObject templateDO, DataObject dataObj, ManagedObject intfObj, Long intfType){
        Long intfId = new Long(intfObj.getMoID());
        TopoAPI tApi =(TopoAPI)OpManagerServerUtil.getAPI("TopoAPI");
        boolean updateObj=false;
        if(!templateDO.isEmpty())
        {
            try{
                // An empty template leaves the poll interval untouched; a missing row or
                // POLLINTERVAL value is printed and ignored, and the remaining steps still run.
                Row defTemplateRow = templateDO.getFirstRow("DefaultTemplateValues");
                Integer pollInterval=((Long)defTemplateRow.get("POLLINTERVAL")).intValue();
                if(intfObj.getPollInterval()!=pollInterval)
                {
                    intfObj.setPollInterval(pollInterval);
                    updateObj=true;
                }
            }catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        // A false result means the type is disabled for new interfaces or its defaults could not
        // be read, so the interface ends up unmanaged with status polling off.
        if(!updateRowForMonitorValues(intfObj.getName(), dataObj, intfId, intfType, false) )
        {
            boolean prevManaged=intfObj.getManaged();
            // The interface count is only decremented when the object was managed before, so
            // repeated additions of an already unmanaged interface do not lower it again.
            if(prevManaged)
            {	
                InterfaceHandlingDBUtil.decrementIntfCount();
            }
            intfObj.setManaged(false);
            intfObj.setStatusPollEnabled(false);
            updateObj=true;
        }
        else {
            // For an enabled type, the status-poll flag follows the per-type setting and is
            // written only if it differs.
            boolean statusPoll=IntfTemplatesDBUtil.getInstance().getStatusPollForTypeId(intfType);
            if(statusPoll!=intfObj.getStatusPollEnabled())
            {
                intfObj.setStatusPollEnabled(statusPoll);
                updateObj=true;
            }
        }
        if(updateObj)
        {
            try {
                // A failure here is printed only, so the rows in dataObj are still persisted by
                // the caller even if the topology update fails.
                tApi.updateObject(intfObj, false, false);
            } catch (Exception e) {
                e.printStackTrace();;
            }
        }

    }

    /**
     * Convenience overload that always adds the IntfCommonThresholdDetails row.
     */
    public boolean updateRowForMonitorValues(String intfName, DataObject dataObj, Long intfId, Long intfType, boolean isIntfOld){
        return updateRowForMonitorValues(intfName, dataObj, intfId, intfType, isIntfOld, true);
    }


    /*** This method is also used to add the rows for Monitoring conditions of Interfaces
     *
     * @param intfId
     * @param intfType
     * @param isIntfOld
     * @return boolean
     *
     */
    public boolean updateRowForMonitorValues(String intfName, DataObject dataObj, Long intfId, Long intfType, boolean isIntfOld, boolean addThresholdRow){
        try 
        {
            Properties defaultDOProps = IntfTemplatesDBUtil.getInstance().getDefaultDataForTypeId(intfType);
            // A missing intfEnable property throws here and lands in the catch, giving false.
            Boolean intfEnable= defaultDOProps.getProperty("intfEnable").equals("true")?true:false;
            Long failureThreshold=new Long(defaultDOProps.getProperty("failureThreshold"));


            if(!intfEnable && !isIntfOld)
            {
                return false;
            }
            // When addThresholdRow is false only the three per-metric tables receive rows, so a
            // caller can skip the common row.
            if(addThresholdRow) {
                Row intfPollRow = new Row("IntfCommonThresholdDetails");
                intfPollRow.set("ID",intfId );
                intfPollRow.set("FAILURETHRESHOLD", failureThreshold);
                dataObj.addRow(intfPollRow);
            }
            // Each call adds rows only for its own table; the order of the three calls does not
            // matter because they write to different tables.
            updateRowForInterfaceThreshold("IntfUtilThreshold", defaultDOProps, dataObj, intfId, isIntfOld);
            updateRowForInterfaceThreshold("IntfErrorThreshold", defaultDOProps, dataObj, intfId, isIntfOld);
            updateRowForInterfaceThreshold("IntfDiscThreshold", defaultDOProps, dataObj, intfId, isIntfOld);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Adds up to three rows to dataObj for the named table, one per severity level whose threshold
     * value is present in the nested thresholdDetails properties. Example: tableName
     * IntfUtilThreshold, utilThEnable "true", utilThresholdForCritical "90" and
     * utilThresholdForTrouble "75", no attention value, gives two rows with values 90.0 and 75.0,
     * both with the same utilRearm and utilThType. A table name outside the three handled ones
     * adds nothing.
     */
    public void updateRowForInterfaceThreshold(String tableName, Properties defaultDOProps, DataObject dataObj, Long intfId, boolean isIntfOld){
        try {
            Properties thProp = (Properties)defaultDOProps.get("thresholdDetails");
            // Boolean.valueOf returns false for a missing or non-"true" enable flag, so that
            // metric adds no rows.
            if(tableName.equals("IntfUtilThreshold") && Boolean.valueOf(defaultDOProps.getProperty("utilThEnable"))){

                if(thProp.getProperty("utilThresholdForCritical")!=null)
                {
                    Row intfRow=new Row(tableName);
                    intfRow.set("ID", intfId);
                    // Values are parsed as Float; a non-numeric value throws and the catch stops
                    // the method, so rows already added by this call stay in dataObj.
                    intfRow.set("THRESHOLDVALUE", new Float(thProp.getProperty("utilThresholdForCritical")) );
                    intfRow.set("REARMVALUE", new Float(defaultDOProps.getProperty("utilRearm")) );
                    intfRow.set("THRESHOLDTYPE", defaultDOProps.getProperty("utilThType") );
                    // The severity is the numeric code from OpManagerUtil for the critical level;
                    // the trouble and attention branches below differ only in this code and the
                    // threshold key.
                    intfRow.set("SEVERITY", (new Integer(OpManagerUtil.getInstance().getCriticalSeverity()) ));
                    dataObj.addRow(intfRow);

                }
                if(thProp.getProperty("utilThresholdForTrouble")!=null)
                {
                    Row intfRow=new Row(tableName);
                    intfRow.set("ID", intfId);		    		  
                    intfRow.set("THRESHOLDVALUE", new Float(thProp.getProperty("utilThresholdForTrouble")) );
                    intfRow.set("REARMVALUE", new Float(defaultDOProps.getProperty("utilRearm")) );
                    intfRow.set("THRESHOLDTYPE", defaultDOProps.getProperty("utilThType") );
                    intfRow.set("SEVERITY", (new Integer(OpManagerUtil.getInstance().getTroubleSeverity()) ));
                    dataObj.addRow(intfRow);

                }
                if(thProp.getProperty("utilThresholdForAttention")!=null)
                {
                    Row intfRow=new Row(tableName);
                    intfRow.set("ID", intfId);
                    intfRow.set("THRESHOLDVALUE", new Float(thProp.getProperty("utilThresholdForAttention")) );
                    intfRow.set("REARMVALUE", new Float( defaultDOProps.getProperty("utilRearm")) );
                    intfRow.set("THRESHOLDTYPE", defaultDOProps.getProperty("utilThType") );
                    intfRow.set("SEVERITY", (new Integer(OpManagerUtil.getInstance().getAttentionSeverity()) ));
                    dataObj.addRow(intfRow);
                }
            }else if(tableName.equals("IntfErrorThreshold") && Boolean.valueOf(defaultDOProps.getProperty("errThEnable"))){

                if(thProp.getProperty("errorThresholdForCritical")!=null)
                {
                    Row intfRow=new Row(tableName);
                    intfRow.set("ID", intfId);
                    intfRow.set("THRESHOLDVALUE", new Float(thProp.getProperty("errorThresholdForCritical")) );
                    intfRow.set("REARMVALUE", new Float(defaultDOProps.getProperty("errorRearm")) );
                    intfRow.set("THRESHOLDTYPE", defaultDOProps.getProperty("errorThType") );
                    intfRow.set("SEVERITY", (new Integer(OpManagerUtil.getInstance().getCriticalSeverity()) ));
                    dataObj.addRow(intfRow);

                }
                if(thProp.getProperty("errorThresholdForTrouble")!=null)
                {
                    Row intfRow=new Row(tableName);
                    intfRow.set("ID", intfId);
                    intfRow.set("THRESHOLDVALUE", new Float(thProp.getProperty("errorThresholdForTrouble")) );
                    intfRow.set("REARMVALUE", new Float(defaultDOProps.getProperty("errorRearm")) );
                    intfRow.set("THRESHOLDTYPE", defaultDOProps.getProperty("errorThType") );
                    intfRow.set("SEVERITY", (new Integer(OpManagerUtil.getInstance().getTroubleSeverity()) ));
                    dataObj.addRow(intfRow);

                }
                if(thProp.getProperty("errorThresholdForAttention")!=null)
                {
                    Row intfRow=new Row(tableName);
                    intfRow.set("ID", intfId);
                    intfRow.set("THRESHOLDVALUE", new Float(thProp.getProperty("errorThresholdForAttention")) );
                    intfRow.set("REARMVALUE", new Float(defaultDOProps.getProperty("errorRearm")) );
                    intfRow.set("THRESHOLDTYPE", defaultDOProps.getProperty("errorThType") );
                    intfRow.set("SEVERITY", (new Integer(OpManagerUtil.getInstance().getAttentionSeverity()) ));
                    dataObj.addRow(intfRow);
                }
            }else if(tableName.equals("IntfDiscThreshold") && Boolean.valueOf(defaultDOProps.getProperty("discThEnable"))){

                if(thProp.getProperty("discThresholdForCritical")!=null)
                {
                    Row intfRow=new Row(tableName);
                    intfRow.set("ID", intfId);
                    intfRow.set("THRESHOLDVALUE", new Float(thProp.getProperty("discThresholdForCritical")) );
                    intfRow.set("REARMVALUE", new Float(defaultDOProps.getProperty("discRearm")) );
                    intfRow.set("THRESHOLDTYPE", defaultDOProps.getProperty("discThType") );
                    intfRow.set("SEVERITY", (new Integer(OpManagerUtil.getInstance().getCriticalSeverity()) ));
                    dataObj.addRow(intfRow);

                }
                if(thProp.getProperty("discThresholdForTrouble")!=null)
                {
                    Row intfRow=new Row(tableName);
                    intfRow.set("ID", intfId);
                    intfRow.set("THRESHOLDVALUE", new Float(thProp.getProperty("discThresholdForTrouble")) );
                    intfRow.set("REARMVALUE", new Float(defaultDOProps.getProperty("discRearm")) );
                    intfRow.set("THRESHOLDTYPE", defaultDOProps.getProperty("discThType") );
                    intfRow.set("SEVERITY", (new Integer(OpManagerUtil.getInstance().getTroubleSeverity()) ));
                    dataObj.addRow(intfRow);

                }
                if(thProp.getProperty("discThresholdForAttention")!=null)
                {
                    Row intfRow=new Row(tableName);
                    intfRow.set("ID", intfId);
                    intfRow.set("THRESHOLDVALUE", new Float(thProp.getProperty("discThresholdForAttention")) );
                    intfRow.set("REARMVALUE", new Float(defaultDOProps.getProperty("discRearm")) );
                    intfRow.set("THRESHOLDTYPE", defaultDOProps.getProperty("discThType") );
                    intfRow.set("SEVERITY", (new Integer(OpManagerUtil.getInstance().getAttentionSeverity()) ));
                    dataObj.addRow(intfRow);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Pairs an interface MOID with its ManagedObject name, because TopoAPI.setManaged takes the
     * name while the idle tables store the MOID.
     */
    class IdleInterface {
        Long moId;
        String name;
        public IdleInterface(Long moId, String name) {
            this.moId = moId;
            this.name = name;
        }
    }
    
    
    /**
     * Finds idle interfaces, unmanages each by name, stores their MOIDs in IdleInterfaces and
     * sends those rows with code 369. The look-back window is taken from the interface settings in
     * days. Example: a value of 7 gives 7 * 86,400,000 = 604,800,000 ms before now as startTime. A
     * missing or non-numeric setting throws at the parse and aborts the whole run.
     */
    public void unManagedIdleInterfaces() {
        try {
            TopoAPI topoApi = (TopoAPI)NmsUtil.getAPI("TopoAPI");
            HashMap interfacesettings = InterfaceHandlingDBUtil.getInterfaceSettings();
            //Number of days without traffic after which an interface counts as idle
            Long interval = Long.parseLong((String)interfacesettings.get("UNMANAGE_IDLE_INTERFACE_INTERVAL"));
            long endTime = System.currentTimeMillis();
            long startTime = endTime - (interval * 24 * 60 * 60 * 1000L);
            List<String> intfTables = getTablesList(startTime , endTime);
            
            OpManagerLogger.printLog(1, "IntfDataPollHandler intfTables :::: "+intfTables);
            
            List<Long> noDataIdleIntfIDs = getNoDataIdleIntfs(intfTables, startTime, endTime);
            
            OpManagerLogger.printLog(1, "IntfDataPollHandler noDataIdleIntfIDs :::: "+noDataIdleIntfIDs);
            
            List<Long> noIfSpeedIdleIntfIDs = getNoIfSpeedIdleIntfs();
            
            OpManagerLogger.printLog(1, "IntfDataPollHandler noIfSpeedIdleIntfIDs :::: "+noIfSpeedIdleIntfIDs);

            if(noIfSpeedIdleIntfIDs != null) {
                // Both lists are merged and may share MOIDs; getIntfIDMap keys by MOID, so each
                // interface is handled only once.
                noDataIdleIntfIDs.addAll(noIfSpeedIdleIntfIDs);
            }
            
            Map<Long, IdleInterface> intfIdMap = getIntfIDMap(noDataIdleIntfIDs);
            DataObject dObj = new WritableDataObject();
            for (Map.Entry<Long,IdleInterface> entry : intfIdMap.entrySet()) {
                // The per-interface try lets one failed setManaged skip only that interface; its
                // row is then not added, so it is not recorded as idle.
                try{
                    Long moId = entry.getKey();
                    IdleInterface idleIntf = entry.getValue();
                    String intfName = idleIntf.name;
                    //unmanage idle interface

                    topoApi.setManaged(intfName, false);

                    Row row = new Row("IdleInterfaces");
                    row.set("MOID", moId);
                    dObj.addRow(row);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            //Add idle interfaces to the IdleInterfaces table
            DataAccess.add(dObj);
            com.me.opmanager.extranet.remote.communication.fw.DataObject sendDo = DataObjectUtil.getDataObject(dObj);
            GetModuleListener.getInstance().sendData("add", sendDo, 369, null, 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Turns each dynamic IfHCDaily table in the time range into two physical table names. Example:
     * a listed table T yields IFHCDAILYRATE_T and IFHCDAILYSUM_T, and the order of the input list
     * is kept.
     */
    private List<String> getTablesList(long startTime, long endTime ) throws Exception {
      String[] lookupTables = {"IfHCDaily"};
      List<String> tablesList = DynamicTableHandler.getInstance().getTableList(lookupTables, startTime, endTime);
      String rateTablePrefix = "IFHCDAILYRATE";
      String sumTablePrefix = "IFHCDAILYSUM";
      List<String> intfTables = new ArrayList<>();
      for(String tableName : tablesList){
         intfTables.add(rateTablePrefix+"_"+tableName);
         intfTables.add(sumTablePrefix+"_"+tableName);
      }
      return intfTables;
    }
    
    /**
     * Returns MOIDs of interfaces that have no row with both directions nonzero in every supplied
     * table within the window. Only interfaces whose device was added at least 30 days ago count,
     * and those already in IdleInterfaces or ManagedIdleInterfaces are excluded. Since the
     * criteria need both INOCTETS and OUTOCTETS nonzero in one row, an interface with traffic in
     * only one direction still counts as idle.
     */
    private List<Long> getNoDataIdleIntfs(List<String> intfTables, long startTime, long endTime) {
        Timestamp startTimeOpm = new OpManagerTimeStamp(startTime);
        Timestamp endTimeOpm = new OpManagerTimeStamp(endTime);
        long time = System.currentTimeMillis();
        //only devices added at least 30 days ago are considered
        time = time - 2592000000L;
        Map<String, String> inQueryMap = new HashMap<>();
        // The timestamps are concatenated into the SQL text as quoted strings via
        // OpManagerTimeStamp's string form, and the same window is used for every table.
        String sumQuery = "INOCTETS !=0 AND OUTOCTETS !=0 AND COLLECTIONTIME > '" + startTimeOpm + "' and COLLECTIONTIME <= '" + endTimeOpm + "'";
        String rateQuery = "INOCTETS_MAX !=0 AND OUTOCTETS_MAX !=0 AND COLLECTIONTIME > '" + startTimeOpm + "' and COLLECTIONTIME <= '" + endTimeOpm + "'";
        inQueryMap.put("sumQuery", sumQuery);
        inQueryMap.put("rateQuery", rateQuery);
        // The placeholders $tableName$ and $inCriteria$ are filled for each table inside the loop,
        // so every table runs its own query.
        String noDataQuery = "SELECT DISTINCT ManagedObject.MOID FROM ManagedObject "
                + "INNER JOIN SnmpInterface ON ManagedObject.NAME=SnmpInterface.NAME "
                + "INNER JOIN OpmDeviceDetails ON ManagedObject.MOID=OpmDeviceDetails.MOID "
                + "WHERE ManagedObject.TYPE='Interface' AND OpmDeviceDetails.ADDED_TIME <="+time+" AND "
                + "ManagedObject.MOID NOT IN "
                + "(SELECT DISTINCT ID FROM $tableName$ WHERE $inCriteria$) AND "
                + "ManagedObject.MOID NOT IN (SELECT MOID FROM IdleInterfaces) AND "
                + "ManagedObject.MOID NOT IN (SELECT MOID FROM ManagedIdleInterfaces)";
        List<Long> idleIntfIDs = new ArrayList<>();
        try {
            for(String rateTable : intfTables){
                OpManagerLogger.printLog(1, "IntfDataPollHandler tableName :::: "+rateTable);
                String query = noDataQuery;
                // Rate tables are matched on the *_MAX columns and sum tables on the plain octet
                // columns; the choice depends only on whether the name contains IFHCDAILYRATE.
                if(rateTable.contains("IFHCDAILYRATE")){
                    query = query.replace("$inCriteria$", inQueryMap.get("rateQuery"));
                } else{
                    query = query.replace("$inCriteria$", inQueryMap.get("sumQuery"));
                }
                query = query.replace("$tableName$", rateTable);

                OpManagerLogger.printLog(1, "IntfDataPollHandler query :::: "+query);
                
                List<Long> moIdList = getMoIDList(query);
                
                OpManagerLogger.printLog(1, "IntfDataPollHandler moIdList :::: "+moIdList);
                
                // The lists are intersected across tables: an empty result from any table means
                // nothing is idle and the loop stops, the first non-empty result seeds the list,
                // and later results narrow it. Example: {1,2,3} then {2,3,4} leaves {2,3}.
                if(moIdList == null) {
                   continue;
                } else if(moIdList.isEmpty()) {
                    idleIntfIDs = new ArrayList<>();
                    break;
                } else if(idleIntfIDs.isEmpty()){
                    idleIntfIDs.addAll(moIdList);
                } else if(!moIdList.isEmpty()){
                    idleIntfIDs = idleIntfIDs.stream().filter(moIdList::contains).collect(Collectors.toList());
                    if(idleIntfIDs.isEmpty()) {
                        break;
                    }
                }
                OpManagerLogger.printLog(1, "IntfDataPollHandler idleIntfIDs :::: "+idleIntfIDs);
            }
            // When more than 500 IDs remain, the first 499 are kept, which caps how many
            // interfaces one run acts on.
            if(idleIntfIDs.size() > 500) {
               idleIntfIDs = idleIntfIDs.subList(0,499);
            }
            return idleIntfIDs;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return idleIntfIDs;
    }
    
    /**
     * Selects interfaces reporting zero in and out speed, skipping those already listed in either
     * idle table; unlike the traffic check, it has no device-age filter and no size cap.
     */
    private List<Long> getNoIfSpeedIdleIntfs() {
       String query = "SELECT MOID FROM ManagedObject "
               + "INNER JOIN SnmpInterface ON ManagedObject.NAME=SnmpInterface.NAME "
               + "WHERE SnmpInterface.IFSPEEDIN = 0 AND  SnmpInterface.IFSPEEDOUT = 0 AND "
               + "MOID NOT IN (SELECT MOID FROM IdleInterfaces) AND "
               + "MOID NOT IN (SELECT MOID FROM ManagedIdleInterfaces)";
       
       OpManagerLogger.printLog(1, "IntfDataPollHandler noDataQuery :::: "+query);
       
       List<Long> idleIntfIDs = getMoIDList(query);
       return idleIntfIDs;
     }
    
    /**
     * Returns every MOID in the first column of the query result. On an exception it returns the
     * IDs read so far, possibly an empty list, and never null.
     */
    private List<Long> getMoIDList(String query){
        ResultSet rs = null;
        List<Long> moIdList = new ArrayList<>();
        try {
           PreparedStatement preparedStatement = NmsUtil.relapi.getPreparedStatement(query);
           rs = preparedStatement.executeQuery();
           while (rs.next()) {
              Long moId = rs.getLong(1);
              moIdList.add(moId);
           }
        } catch (Exception ex) {
           ex.printStackTrace();
           return moIdList;
        } finally {
           OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);
        }
       return moIdList;
    }
    
    /**
     * Loads the ManagedObject rows for the given MOIDs in one IN query, so names are fetched
     * together instead of per interface. MOIDs with no ManagedObject row simply do not appear in
     * the map.
     */
    private Map<Long, IdleInterface> getIntfIDMap(List<Long> moIdList) throws Exception{
       Long[] moIdArray = moIdList.stream().toArray(Long[] ::new);
       SelectQuery sq = new SelectQueryImpl(new Table("ManagedObject"));
       sq.addSelectColumn(new Column("ManagedObject","*"));
       sq.setCriteria(new Criteria(new Column("ManagedObject","MOID"),moIdArray, QueryConstants.IN));
       DataObject dObj = DataAccess.get(sq);
       Iterator itr = dObj.getRows("ManagedObject");
       Map<Long, IdleInterface> idleIntfMap = new HashMap<>();
       while (itr.hasNext()) {
          Row moRow = (Row) itr.next();
          Long moId = (Long) moRow.get("MOID");
          String name = (String) moRow.get("NAME");
          IdleInterface idleIntf = new IdleInterface(moId, name);
          idleIntfMap.put(moId, idleIntf);
       }
       return idleIntfMap;
    }
    
    /**
     * Reads every MOID in IdleInterfaces into a set for fast membership checks. Errors are
     * swallowed, so a failed read gives an empty or partial set and callers then treat fewer
     * interfaces as idle.
     */
    public Set<Long> getAllIdleIntfs(){
        Connection conn = null;
        DataSet ds = null;
        Set<Long> idleIntfs = new HashSet<>();
        try {
            RelationalAPI relAPI = RelationalAPI.getInstance();
            SelectQuery sq = new SelectQueryImpl(new Table("IdleInterfaces"));
            sq.addSelectColumn(new Column("IdleInterfaces","*"));
            conn = relAPI.getConnection();
            ds = relAPI.executeQuery(sq, conn);
            while (ds.next()) {
                idleIntfs.add((Long) ds.getValue("MOID"));
            }
        } catch (Exception ex) {
        } finally {
            try {
                ds.close();
                conn.close();
            } catch (Exception ex) {
            }
        }
        return idleIntfs;
    }
    
    /**
     * Collects the interfaces of one device, matched through IpAddress.PARENTNODE, whose IFSPEED
     * is nonzero, and passes them on so any of them listed as idle are re-managed. A failed query
     * still calls the overload with the empty map.
     */
    public void updateIdleIntfs(String deviceMoName) {
        ResultSet rs = null;
        Map<Long, String> idleIntfMap = new HashMap<>();
        try {
            String query = "select mo.MOID, mo.NAME from SnmpInterface si INNER JOIN ManagedObject mo ON si.NAME=mo.NAME "
            		+ "INNER JOIN IpAddress ipa ON si.NAME=ipa.NAME and ipa.PARENTNODE=? where si.IFSPEED != 0";
            PreparedStatement pStmt = NmsUtil.relapi.getPreparedStatement(query);
            pStmt.setString(1, deviceMoName);
            rs = pStmt.executeQuery();
            while(rs.next()){
               Long moid = rs.getLong(1);
               String intfName = rs.getString(2);
               idleIntfMap.put(moid, intfName);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, null);
        }
        updateIdleIntfs(idleIntfMap);
    }
    
    /**
     * Re-manages each given interface that is in IdleInterfaces, then removes exactly those MOIDs
     * from IdleInterfaces through APIDBUtil. Interfaces not listed as idle are ignored, and an
     * empty map leads to removal of an empty set.
     */
    public void updateIdleIntfs(Map<Long, String> idleIntfMap){
        try {
            TopoAPI topoApi = (TopoAPI)NmsUtil.getAPI("TopoAPI");
            Set<Long> allIdleIntfs = getAllIdleIntfs();
            Set<Long> selectedIdleIntfs = new HashSet<>();
            for(Long intfMoid : idleIntfMap.keySet()){
                if(allIdleIntfs.contains(intfMoid)){
                    String intfName = idleIntfMap.get(intfMoid);
                    topoApi.setManaged(intfName, true);
                    selectedIdleIntfs.add(intfMoid);
                    OpManagerLogger.printLog(4, "Interface : "+intfName+" is managed and removed from IdleInterfaces");
                }
            }
            // Removal happens once after the loop; if setManaged throws earlier, the catch skips
            // it and interfaces already re-managed stay listed as idle.
            APIDBUtil.getInstance().removeIdleInterfaces(selectedIdleIntfs, new Properties());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Records idle interfaces in ManagedIdleInterfaces, which keeps them out of later idle
     * detection. With isDeviceManaged "true" and an intfsMOIDName map present, the map's
     * interfaces are taken and each listed one is also re-managed by name; otherwise intfSet is
     * used and only rows are added. In both cases only MOIDs found in IdleInterfaces are recorded,
     * and they are not removed from IdleInterfaces here.
     */
    public void updateManagedIdleIntfs(Set<Long> intfSet, Properties idleIntfProps) {
        try {
            TopoAPI topoApi = (TopoAPI)NmsUtil.getAPI("TopoAPI");
            Set<Long> allIdleIntfs = getAllIdleIntfs();
            DataObject dObj = new WritableDataObject();
            boolean isDeviceManaged = Boolean.parseBoolean(idleIntfProps.getProperty("isDeviceManaged", "false"));
            HashMap<Long, String> intfsMOIDName = (HashMap<Long, String>) idleIntfProps.get("intfsMOIDName");
            if(isDeviceManaged && intfsMOIDName != null) {
                
                for(Long intfMoid : intfsMOIDName.keySet()) {
                    if(allIdleIntfs.contains(intfMoid)){
                        String intfName = intfsMOIDName.get(intfMoid);
                        topoApi.setManaged(intfName, true);
                        Row row = new Row("ManagedIdleInterfaces");
                        row.set("MOID", intfMoid);
                        dObj.addRow(row);
                        OpManagerLogger.printLog(4, "Idle Interface >>> "+intfMoid+" ::: "+intfName+" is moved to ManagedIdleInterfaces");
                    }
                }
            } else {
                for(Long intfMoid : intfSet){
                    if(allIdleIntfs.contains(intfMoid)){
                        Row row = new Row("ManagedIdleInterfaces");
                        row.set("MOID", intfMoid);
                        dObj.addRow(row);
                        OpManagerLogger.printLog(4, "Idle Interface : "+intfMoid+" is moved to ManagedIdleInterfaces");
                    }
                }
            }
            // All rows go in one add after the loop, so an exception while building rows stores
            // none of them.
            DataAccess.add(dObj);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
