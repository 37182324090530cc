package com.adventnet.me.opmanager.server.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.UserTransactionException;
import com.adventnet.me.opmanager.server.availability.AvailabilityDataTableHandler;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.store.NmsStorageException;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class APIDBUtil
{



    public List getVirtualMonitors( String virtualType, String entityType) throws Exception {
        String protocol = "";
        // Each known type maps to a quoted SQL literal inlined into the IN clause. "All" is
        // matched case-sensitively, unlike the others.
        if(virtualType.equalsIgnoreCase("VMware")) {
            protocol = "'VIWebService'";
        }
        else if(virtualType.equalsIgnoreCase("HyperV")) {
            protocol = "'VIWMI'";
        }
        else if(virtualType.equalsIgnoreCase("Xen")) {
            protocol = "'XenService'";
        }
                 else if(virtualType.equalsIgnoreCase("Nutanix")){
                         protocol = "'PrismAPI'";
                }else if(virtualType.equals("All")){
                         List<String> graphTypeList = new ArrayList<String>(Arrays.asList("CPUUtilization","MemoryUtilization","NetUsageAverage","DiskUsageAverage"));
                         List toRet = new ArrayList();
                         Properties prop = null;
                         if (entityType.equals("host")||entityType.equals("vm")){
                              for (int k=0; k<graphTypeList.size();k++){
                                   prop = new Properties();
                                   prop.setProperty("name",entityType+graphTypeList.get(k));
                                   prop.setProperty("policyName",entityType+graphTypeList.get(k));
                                   prop.setProperty("displayName",graphTypeList.get(k));
                          toRet.add(prop);
                              }
                         }
                         return(toRet);
                 }
                 
        String query =  "select DISTINCT NAME,POLICYNAME,DISPLAYNAME from  GRAPHDETAILS inner join PolledData "+" "+
                        "on PolledData.POLICYNAME=GRAPHDETAILS.GRAPHNAME AND PROTOCOL IN ("+protocol+")"+" "+
                        "and POLICYNAME like ? and NAME NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM') ORDER BY DISPLAYNAME ";
        PreparedStatement statement = null;
        ResultSet rs = null;
        try {
            statement = ConnectionPool.getInstance().getPreparedStatement(query);
            // The prefix match takes the form type-entity, e.g. "VMware" and "host" give
            // "VMware-host%".
            statement.setString(1, virtualType+"-"+entityType+"%");
                rs = statement.executeQuery();
            List list = new ArrayList();
            Properties prop = null;
            while(rs.next()) {
                String name = rs.getString(1);
                String policyName = rs.getString(2);
                String displayName = rs.getString(3);
                prop = new Properties();
                prop.setProperty("name", name);
                prop.setProperty("policyName", policyName);
                prop.setProperty("displayName", displayName);
                list.add(prop);
            }
            return list;
        }finally {
            if(rs != null) {
                try {
                    rs.close();
                }catch(SQLException e) {}
            }
            if(statement != null) {
                try {
                    statement.close();
                }catch(Exception e){e.printStackTrace();}
            }
        }
    }

    public void getAvailabilityForDevice(long moID,String tableName, List tableList,Timestamp startTime, Timestamp endTime,List toRet, Vector notClearList ){
        String query = "";
        int len = tableList.size();
        for(int i=0;i<len;i++){
            if(i==0){
                query = "(Select STARTTIME,ENDTIME from "+tableList.get(i)+" where ENDTIME>? and ENDTIME<=? and ELEMENTID=?)";
            }else{
                query=query+"UNION ALL (Select STARTTIME,ENDTIME from "+tableList.get(i)+" where ENDTIME>? and ENDTIME<=? and ELEMENTID=?)";
            }
        }
        // An empty tableList builds no query, so still-open periods are not read either and
        // nothing is added.
        if(query.equals("")){
            return;
        }
        // periods that are still open are read from the start table and end at endTime
        String tempTable = tableName+"Start";
        if(tableName.equals("OnMaintenance")){
            tempTable = "MaintenanceStart";
        }
        String dbType = PureServerUtils.getDatabaseName();
        if(dbType.equals("MSSQL")){
            // Start tables store STARTTIME as epoch milliseconds, so each dialect divides by 1000
            // and converts to a timestamp. The MSSQL form also adds the server's local-to-UTC
            // offset so the value reads as local time. The bound end time becomes the end of each
            // still-open period.
            query = query+"UNION ALL (Select dateadd(s,datediff(s,GETUTCDATE() ,getdate()) + (STARTTIME/1000),'1970-01-01 00:00:00'),? from "+tempTable+" where ELEMENTID=?)";
        }else if(dbType.equals("POSTGRESQL")){
            query = query+"UNION ALL (Select to_timestamp(STARTTIME/1000)::timestamp,? from "+tempTable+" where ELEMENTID=?)";
        }else{
            query = query+"UNION ALL (Select from_unixtime(STARTTIME/1000),? from "+tempTable+" where ELEMENTID=?)";

        }
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            ArrayList psStmtValues = new ArrayList();
            ArrayList psStmtValTypes = new ArrayList();
            int key = 1;
            int len1 = tableList.size();
            // Bind values must follow placeholder order: three per table in tableList (start, end,
            // element ID), then end time and element ID for the open-period query. Changing either
            // loop or the query text alone misaligns every parameter.
            for(int i=0;i<len1;i++){
                psStmtValues.add(startTime);
                psStmtValTypes.add(TopoDBUtil.TIMESTAMP);
                key++;
                psStmtValues.add(endTime);
                psStmtValTypes.add(TopoDBUtil.TIMESTAMP);
                key++;
                psStmtValues.add(moID);
                psStmtValTypes.add(TopoDBUtil.LONG);
                key++;
            }
            psStmtValues.add(endTime);
            psStmtValTypes.add(TopoDBUtil.TIMESTAMP);
            key++;
            psStmtValues.add(moID);
            psStmtValTypes.add(TopoDBUtil.LONG);
            key++;
            TopoDBUtil.getInstance();
            // Any failure is logged and the method returns, keeping entries already added to toRet
            // and notClearList. The result set and statement are always closed.
            rs = TopoDBUtil.getResultSet(ps,query.toString(),psStmtValues,psStmtValTypes);
            while(rs.next()){
                long startValue =rs.getTimestamp(1).getTime();                                                                   
                long endValue =  rs.getTimestamp(2).getTime();
                // Periods that start before the window are clipped to the window start. A -1 end
                // value is replaced by the window end only when the period starts inside the
                // window. Each row adds a start/end pair to notClearList and a "table,start,end"
                // entry to toRet.
                if (startValue>=startTime.getTime()){
                   notClearList.add(startValue);
                    if(endValue ==-1){
                         endValue = endTime.getTime();
                    }
                    notClearList.add(endValue);
                    
                }
                else if(startValue<startTime.getTime()){
                     startValue = startTime.getTime();
                     notClearList.add(startValue);
                    notClearList.add(endValue);
                }
                 toRet.add(tableName+","+startValue+","+endValue);
            }
        } catch (UserTransactionException e) {
            OpManagerLogger.printErr(1, "UserTransactionException occured while fetching interfaces for type ", e);
            return;
        }catch (NmsStorageException e) {
            OpManagerLogger.printErr(1, "NmsStorageException occured while fetching interfaces for type ", e);
            return;
        }catch (SQLException e) {
            OpManagerLogger.printErr(1, "SQLException occured while fetching interfaces for type ", e);
            return;
        }catch (Exception ex){
            ex.printStackTrace();
            return;
        }finally {
           OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
    }

    public boolean updateAvailabilityReason(String elementID, String startTime, String endTime,String tableName, String reason) {
        boolean isSuccess = false;
        try {
            // The row is matched on STARTTIME and ELEMENTID together. The method returns true even
            // when no row matched. A non-numeric elementID throws NumberFormatException, which is
            // caught and returns false.
            Criteria timeCrit = new Criteria(new Column(tableName, "STARTTIME"), startTime, 0);
            timeCrit = timeCrit.and(new Column(tableName, "ELEMENTID"), Long.valueOf(elementID), 0);
            UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
            updateQuery.setCriteria(timeCrit);
            updateQuery.setUpdateColumn("REASON", reason);
            DataAccess.update(updateQuery);
            isSuccess = true;
        }
        catch (Exception e) {
            isSuccess = false;
            e.printStackTrace();
        }
        return isSuccess;
    }

    public Map getAssociatedBVDevices(String bvName){
    LinkedHashMap toRet = new LinkedHashMap();
    // A null map name returns an empty map without touching the database.
    if(bvName ==null){
        return(toRet);
    }
        String query = "Select mo.NAME,mo.DISPLAYNAME,mo.MOID from mapsymbol ms inner join ManagedObject mo on mo.NAME=ms.NAME and ms.MAPNAME=?";
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
        ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
        ps.setString(1, bvName);
        rs = getResultSet(ps);
        while(rs.next()){
            LinkedHashMap map = new LinkedHashMap();
            map.put("name",rs.getString(1));
            map.put("displayName",rs.getString(2));
            map.put("moid",rs.getString(3));
            // Entries are keyed by MOID in result order, so a repeated MOID keeps only the last
            // row. On an exception the rows read so far are returned.
            toRet.put(rs.getString(3), map);
        }
       }catch(Exception e){
           e.printStackTrace();
           return(toRet);
       }finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return(toRet);
   }



    public void getNotMonitoredData(long elementID, List toRet, Vector notClearList, java.sql.Timestamp startTime, java.sql.Timestamp endTime) {
    ResultSet rs = null;
    PreparedStatement ps = null;
    ArrayList psStmtValues = new ArrayList();
    ArrayList psStmtValTypes = new ArrayList();
          try{ 
            String[] hourlyDataTables = {"TempNotMonitoredHourly"};
            LinkedHashMap tables = (LinkedHashMap)AvailabilityDataTableHandler.getInstance().getTableListForTimeFrame(elementID, new Long(startTime.getTime()), new Long(endTime.getTime()), hourlyDataTables);
            // Only the first table returned for the time frame is read. If that list is empty,
            // get(0) throws, the exception is logged, and nothing is added.
            String tableName = (String)((ArrayList)tables.get("TempNotMonitoredHourly")).get(0);
            if (tableName != null && !tableName.isEmpty()){
                 String query = "select HOURTIME,(DURATION * 1000) from "+tableName+" as tnmh where tnmh.ELEMENTID=? AND tnmh.HOURTIME > ?";
                 psStmtValues.add(elementID);
                 psStmtValTypes.add(TopoDBUtil.LONG);
                 psStmtValues.add(startTime);
                 psStmtValTypes.add(TopoDBUtil.TIMESTAMP);
                 TopoDBUtil.getInstance();
                 rs = TopoDBUtil.getResultSet(ps,query,psStmtValues,psStmtValTypes);
                 while(rs.next()){
                      long roundofHour = Long.valueOf(rs.getTimestamp(1).getTime());
                      long durationTime = Long.valueOf(rs.getString(2));
                      // HOURTIME marks the end of an hour bucket and DURATION is in seconds,
                      // scaled to milliseconds in the query. Example: HOURTIME 10:00 and DURATION
                      // 900 give 10:00 − 1 h + 900000 ms = 09:15. Every interval is reported as
                      // starting at startTime, not at the hour start.
                      long notMonitoredTime = roundofHour - (1*60*60*1000L) + durationTime;                                                                                                   
                      notClearList.add(startTime.getTime());
                      notClearList.add(notMonitoredTime);
                      toRet.add("Not Monitored,"+startTime.getTime()+","+notMonitoredTime);
                    }
            }
            }
          catch(Exception e){
              e.printStackTrace();
              return;
          }
          finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
          }
    }
    public List getCustomLinks(long moID){
        ResultSet rs = null;
        PreparedStatement ps = null;
        List list = new ArrayList();
         try {
            ArrayList psStmtValues = new ArrayList();
            ArrayList psStmtValTypes = new ArrayList();
            String query = "select NAME,URL from CustomLinks inner join CLAssociation on CustomLinks.LINKID=CLAssociation.LINKID where CLAssociation.MOID=?";
            psStmtValues.add(Long.valueOf(moID));
            psStmtValTypes.add(TopoDBUtil.LONG);
            TopoDBUtil.getInstance();
            rs = TopoDBUtil.getResultSet(ps,query,psStmtValues,psStmtValTypes);
            while(rs.next()) {
            Map map = new LinkedHashMap();
            String url = rs.getString(2);
            String deviceName = MODBUtil.getInstance().getDisplayNameForID(moID);
            // $name in a link URL is replaced by the device's display name. The name is looked up
            // again for every row.
            if(url.contains("$name")) {
                url = url.replace("$name",deviceName);
            }
            map.put("NAME", rs.getString(1));
            map.put("URL", url);
             list.add(map);
          }     
            
        }catch(NumberFormatException e){
            e.printStackTrace();
         }
         catch(Exception e){
            e.printStackTrace();
         }
         finally{
         OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
         }
        return list;
    }

    public String addCustomLink(LinkedHashMap customLink,HttpServletRequest request) throws Exception {
        String linkName = (String)customLink.get("link");
        String url = (String)customLink.get("url");
        String option = (String)customLink.get("option");
        String displayName = (String)customLink.get("displayName");
        String retProp = "";
        // A name counts as existing only when it has at least one CLAssociation row. A link with
        // no associations does not block the add.
        if(checkLink(linkName)) {
            retProp = NmsUtil.GetString("webclient.device.customlink.exist");
            return retProp;
        }
        try {
            DataObject data = DataAccess.constructDataObject();
            if(option!=null && option.equalsIgnoreCase("SINGLE")) {
                Row row = new Row("CustomLinks");
                row.set("NAME", linkName);
                row.set("URL", url);
                data.addRow(row);
                data = associateCLTodevice(data,row, displayName);
                DataAccess.add(data);
                retProp = NmsUtil.GetString("webclient.device.customlink.add.success");
                return retProp;
            }else if(option!=null && option.equalsIgnoreCase("ALL")){
                String excludeStorageStr = request.getParameter("excludeStorage");
                boolean excludeStorage = excludeStorageStr!=null && excludeStorageStr.trim().equalsIgnoreCase("true");
                Row row = new Row("CustomLinks");
                row.set("NAME", linkName);
                row.set("URL", url);
                data.addRow(row);    
                // For ALL, only a CustomLinksID row is staged here. The per-device associations
                // are bulk-inserted after the add, using the returned DataObject.
                data = associateToAllDevices(data,row);
                DataObject setData = DataAccess.add(data);
                addToAssociation(setData, excludeStorage);
                retProp = NmsUtil.GetString("webclient.device.customlink.add.success");
                return retProp;
            }else if(option!=null && option.equalsIgnoreCase("MANUAL")){
                Row row = new Row("CustomLinks");
                row.set("NAME", linkName);
                row.set("URL", url);
                data.addRow(row);
                // The "name" parameter is a comma-separated list of device names. Each is turned
                // into a display name because associateCLTodevice resolves the MOID from a display
                // name.
                String devices = request.getParameter("name");
                String[] selectedDevices = devices.split(",");
                String[] displayNames = new String[selectedDevices.length];
                for(int i = 0;i<selectedDevices.length;i++){
                    displayNames[i]=OpManagerDBUtil.getInstance().getDisplayName(selectedDevices[i]);
                }
                    
                if(selectedDevices != null && selectedDevices.length != 0) {
                    data = associateCLTodevices(data,row,displayNames);
                    DataAccess.add(data);
                }
                retProp = NmsUtil.GetString("webclient.device.customlink.add.success");
            }
        } catch(Exception e) {
        	e.printStackTrace();
        }
        // An option other than SINGLE, ALL or MANUAL, or any exception, returns an empty string.
        // MANUAL returns the success message without an early return.
        return retProp;
    }

    public DataObject associateCLTodevice(DataObject data,Row row, String displayName) {
        try {
            Long moid = MODBUtil.getInstance().getIdForDisplayName(displayName);
            // A display name with no matching MOID is skipped silently. Any exception leaves data
            // unchanged and still returns it.
            if(moid!=null){
                Row row1 = new Row("CLAssociation");
                row1.set("LINKID",row.get("LINKID"));
                row1.set("MOID",moid);
                data.addRow(row1);
            }
        } catch(Exception e) {
        	e.printStackTrace();
        }
        return data;
    }

    public DataObject associateToAllDevices(DataObject data,Row row) {
        try {
            Row row2 = new Row("CustomLinksID");
            row2.set("LINKID",row.get("LINKID"));
            data.addRow(row2);                
        } catch(Exception e) {
        	e.printStackTrace();
        }
        return data;
    }

    public DataObject associateCLTodevices(DataObject data,Row row, String[] devices) {
    	for (int i=0;i<devices.length;i++){
            data = associateCLTodevice(data,row,devices[i]);
    	}
        return data;
    }
    
    public boolean checkLink(String linkName){
        boolean toReturn =false;
        try{
            DataObject data = getLinkDO(linkName);
            if(!data.isEmpty()){
                Iterator links = data.getRows("CLAssociation");
                if(links.hasNext()){
                     toReturn  = true;
                }
            }
          }
        catch(DataAccessException ex){
            ex.printStackTrace();
        }
        return toReturn;
    }
    
    /**
     * The result holds the CustomLinks row for the name with its associations and managed objects,
     * sorted by display name ascending.
     */
    public DataObject getLinkDO(String linkName) throws DataAccessException{
        SelectQuery selQuery = new SelectQueryImpl(new Table("CustomLinks"));
        selQuery.addSelectColumn(new Column("CustomLinks", "*"));
        selQuery.addSelectColumn(new Column("CLAssociation", "*"));
        selQuery.addSelectColumn(new Column("ManagedObject", "*"));
        selQuery.addJoin(new Join("CustomLinks", "CLAssociation", new Criteria(new Column("CustomLinks", "LINKID"), new Column("CLAssociation", "LINKID"), 0), 1));
        selQuery.addJoin(new Join("CLAssociation", "ManagedObject", new Criteria(new Column("CLAssociation", "MOID"), new Column("ManagedObject", "MOID"), 0), 2));
        Criteria criteria = new Criteria(new Column("CustomLinks", "NAME"), linkName, 0, false);
        selQuery.setCriteria(criteria);
        selQuery.addSortColumn(new SortColumn("ManagedObject","DISPLAYNAME",true));
        return DataAccess.get(selQuery);
    }
    
    public void addToAssociation(DataObject setData ) {
        // Same as associating with every device, storage devices included.
        addToAssociation(setData, false);
    }
    
    public void addToAssociation(DataObject setData, boolean excludeStorage ) {
    	PreparedStatement ps = null;
        try {
            // The LINKID value comes from the DataObject returned by DataAccess.add. It is
            // concatenated into the SQL as a number, and one CLAssociation row is inserted per
            // ManagedObject that has a matching OpManagerObject.
            java.lang.Long colVal = ((Long)setData.getRow("CustomLinks").get("LINKID")).longValue();
            if(excludeStorage){
            	NmsUtil.relapi.getConnectionPool();
            	// With excludeStorage set, devices in the RAID, FCSwitch and TapeLibrary
            	// categories get no association.
            	ps = ConnectionPool.getInstance().getConnection().prepareStatement("insert into CLAssociation select "+ colVal +",MOID from ManagedObject,OpManagerObject where ManagedObject.NAME=OpManagerObject.NAME and category not in ('RAID','FCSwitch','TapeLibrary')");
            	ps.executeUpdate();
            }else{
            	NmsUtil.relapi.getConnectionPool();
            	ps = ConnectionPool.getInstance().getConnection().prepareStatement("insert into CLAssociation select "+ colVal +",MOID from ManagedObject,OpManagerObject where ManagedObject.NAME=OpManagerObject.NAME");
            	ps.executeUpdate();
            }
        }catch(Exception e) {
        	e.printStackTrace();
        }finally{
        	OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(null, ps);
        }
    }
    
    public String deleteLink(String linkName) {
        String toRet = "";
        try{
                // Removes every CustomLinks row with this name. Failure returns an empty string
                // instead of the success message.
                DataAccess.delete("CustomLinks",new Criteria(new Column("CustomLinks", "NAME"),linkName, 0));
                toRet = NmsUtil.GetString("webclient.device.customlink.delete.success");
        }catch(DataAccessException ex){
            ex.printStackTrace();
        }
        return toRet;
    }
    
    public String deleteAssociatedLink(String displayName , String linkName) {
        String toRet = "";
        try{
            Long moid = MODBUtil.getInstance().getIdForDisplayName(displayName);   
            DataObject data = getLinkDO(linkName);
            if(!data.isEmpty()){
                Iterator links = data.getRows("CLAssociation");
                Row row = data.getRow("CustomLinks");
                Object linkId = row.get("LINKID");
                // The check is whether the link has any association at all, not one for this
                // device. With associations, only this device's row is removed. With none, the
                // whole link is deleted by name.
                if(links.hasNext()){
                    Criteria delCriteria = new Criteria(new Column("CLAssociation", "LINKID"), linkId, 0);
                    Criteria delCriteria1 = new Criteria(new Column("CLAssociation", "MOID"),moid, 0);
                    DataAccess.delete("CLAssociation",delCriteria.and(delCriteria1));
                }
                else{
                   deleteLink(linkName);
                }
                // The success message is returned even when no association row matched. An unknown
                // link name or a DataAccessException returns an empty string.
                toRet = NmsUtil.GetString("webclient.device.customlink.delete.success");
            }
        }catch(DataAccessException ex){
            ex.printStackTrace();
        }
        return toRet;
    }
    
    
     public Map getLinkAssociatedDevices(String linkName,String deviceName){
        Vector<Long> moIds = new Vector();
        HashMap HData= new HashMap();
        Map associatedDevices = new HashMap();
         try{
            DataObject data = getLinkDO(linkName);
            if(!data.isEmpty()){                        
                Iterator links = data.getRows("CLAssociation");
                while(links.hasNext()){
                    Row row = (Row)links.next();
                    // Each association row is paired with its ManagedObject row. Results are keyed
                    // by device name in a HashMap, so the display-name sort order is not kept.
                    Row moRow = data.getRow("ManagedObject",row);

                      String name = (String)moRow.get("NAME");
                      String displayName = (String)moRow.get("DISPLAYNAME");
                      associatedDevices.put(name, displayName);
                }
            }
        }catch(DataAccessException ex){
            ex.printStackTrace();
        }catch(Exception e){
            e.printStackTrace();
        }
         return associatedDevices;
    }
}
