package com.adventnet.me.opmanager.server.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.virtual.vmware.util.VMwareUtil;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Database checks and lookups for API requests. Each check returns false and each lookup returns
 * null when its query fails.
 */
public class APIDBUtil {

    /**
     * Feature names already recorded. It is shared by all instances and is only ever appended to.
     */
    private static List metrackFeatureList = new ArrayList();

    /**
     * True when the current user's business views contain the device that owns the given id. The
     * id type is picked by param.
     */
    public boolean isAuthorisedUsingID(String id,String param) {
        // Only a plain number or a comma list of numbers gets past here. Null, blank or other text
        // is refused without a query.
        if (id == null || "".equals(id.trim()) || !(APIUtil.getInstance().isNumber(id) || APIUtil.getInstance().isCommaSeparatedNumber(id))) {
            return false;
        }
        // Any param not listed leaves the subquery empty, so the statement cannot run and the
        // method returns false.
        String subQuery = "";
        if (param.equals("moid")) {
            subQuery = "select NAME from ManagedObject where MOID=?";
        } else if (param.equals("serviceId")) {
            subQuery = "select distinct(parentdevicename) from services ss inner join servicesdefinition sd on ss.servicedefinitionid=sd.servicedefinitionid where SERVICEID=?";
        } else if (param.equals("filefolderid")) {
            subQuery = "select distinct(name) from managedobject mo inner join filemonitorsvsmoid fm on mo.moid=fm.deviceid where filefoldermonitorid IN (" + ReportUtil.getQueryParamsFromIdsList(id) + ")";
        } else if (param.equals("pollid")) {
            subQuery = "select distinct(agent) from polleddata where id=?";
        } else if (param.equals("processID")) {
            subQuery = "select distinct(name) from managedobject mo inner join ProcessDetails pd on mo.moid = pd.deviceid where pd.id in (" + ReportUtil.getQueryParamsFromIdsList(id) + ")";
        } else if(param.equals("intfID")){
            subQuery = "select ipad.parentnode from SnmpInterface si inner join IpAddress ipad on si.name=ipad.name inner join ManagedObject mo on si.name=mo.name where mo.moid=?";
        }
        ResultSet rs = null;
        PreparedStatement ps = null;
        boolean isAuthorised = false;
        try {
            String query = "select distinct(GroupTable.MEMBERNAME) from GroupTable,BusinessViewDetails,USERTOBUSINESSVIEWMAPPINGS,AaaLogin "
                    + "where GroupTable.NAME=BusinessViewDetails.GROUPNAME AND BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID AND USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID=AaaLogin.LOGIN_ID "
                    + "AND AaaLogin.NAME=? AND GroupTable.MEMBERNAME=(" + subQuery + ")";
            ps = ConnectionPool.getInstance().getPreparedStatement(query);
            ps.setString(1, APIUtil.getInstance().getUserName());
            // Only these two params use an IN list. All others bind the id as one long, so a comma
            // list there fails parsing and gives false.
            if(!(param.equals("filefolderid") || param.equals("processID"))){
               ps.setLong(2, Long.parseLong(id));
            }else{
               String[] idArray = id.split(",");
               // User name is bound at index 1, so ids start at index 2. For "4,7" the user goes
               // at 1, 4 at 2 and 7 at 3, one placeholder per id.
               int key = 2;
               for(int i=0; i<idArray.length; i++){
                  ps.setLong(key, Long.parseLong(idArray[i]));
                  key++;
               }
            }
            rs = ps.executeQuery();
            if (rs.next()) {
                isAuthorised = true;

            }
        } catch (Exception ex) {
		ex.printStackTrace();
        } finally {
            try {
                if (rs != null && rs.getStatement() != null) {
                    rs.getStatement().close();
                }
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return isAuthorised;
    }
    /**
     * True when the current user's business views contain the parent of the named service.
     */
    public boolean isAuthorisedService(String param) {
        ResultSet rs = null;
        PreparedStatement ps = null;
        boolean isAuthorised = false;
        try {
            String query = "select distinct(GroupTable.MEMBERNAME) from GroupTable,BusinessViewDetails,USERTOBUSINESSVIEWMAPPINGS,AaaLogin "
                    + "where GroupTable.NAME=BusinessViewDetails.GROUPNAME AND BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID AND USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID=AaaLogin.LOGIN_ID "
                    + "AND AaaLogin.NAME=? AND GroupTable.MEMBERNAME=(select parentKey from ManagedObject where Name=?)";
            ps = ConnectionPool.getInstance().getPreparedStatement(query);
            ps.setString(1, APIUtil.getInstance().getUserName());
            // The name is matched with '=' against one ManagedObject parentKey, so the service
            // must name a single object.
            ps.setString(2, param);
            rs = ps.executeQuery();
            if (rs.next()) {
                isAuthorised = true;
            }
        } catch (Exception ex) {
		ex.printStackTrace();
        } finally {
            try {
                if (rs != null && rs.getStatement() != null) {
                    rs.getStatement().close();
                }
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return isAuthorised;
    }
    
    /**
     * True when the current user's business views contain the device of the given sensor ids.
     */
    public boolean isAuthorisedSensorID(String sensorIds) {
        // Split runs before the try, so a null sensorIds throws instead of returning false.
        String[] sensoridArr = sensorIds.split(",");
        ResultSet rs = null;
        PreparedStatement ps = null;
        boolean isAuthorised = false;
        StringBuilder subQuery = new StringBuilder("SELECT mo.NAME FROM MANAGEDOBJECT mo INNER JOIN HARDWARECOMPONENT hc ON hc.MOID = mo.MOID WHERE hc.COMPONENTID IN (SELECT DISTINCT(COMPONENTID) FROM HARDWARESENSOR WHERE SENSORID IN (");
        // One placeholder per id: "3,8,9" gives "?,?,?".
        for (int i = 0; i < sensoridArr.length; i++) {
            if (i == 0) {
                subQuery.append("?");
            } else {
                subQuery.append(",?");
            }
        }
        subQuery.append("))");
        try {
            StringBuilder query = new StringBuilder("select distinct(GroupTable.MEMBERNAME) from GroupTable,BusinessViewDetails,USERTOBUSINESSVIEWMAPPINGS,AaaLogin ")
                    .append("where GroupTable.NAME=BusinessViewDetails.GROUPNAME AND BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID AND USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID=AaaLogin.LOGIN_ID ")
                    .append("AND AaaLogin.NAME=? AND GroupTable.MEMBERNAME=(").append(subQuery.toString()).append(")");
            ps = ConnectionPool.getInstance().getPreparedStatement(query.toString());
            ps.setString(1, APIUtil.getInstance().getUserName());
            for(int i=0; i<sensoridArr.length; i++){
                // Index 1 holds the user name, so sensor ids start at 2. A non-numeric id throws
                // here, and the catch gives false.
                ps.setLong((i+2), Long.parseLong(sensoridArr[i]));
            }
            rs = ps.executeQuery();
            if (rs.next()) {
                isAuthorised = true;
            }
        } catch (Exception ex) {
		ex.printStackTrace();
        } finally {
            try {
                if (rs != null && rs.getStatement() != null) {
                    rs.getStatement().close();
                }
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return isAuthorised;
    }
    
    public boolean isAuthorisedVirtualDatastore(String dsMoName) {
        boolean isAuthorised = false;
        try {
            String nameOfParentDevice = VMwareUtil.getInstance().getVcNameForDsMoName(dsMoName);
            // With no vCenter name found for the datastore, access is refused.
            if (nameOfParentDevice != null) {
                isAuthorised = isAuthorised(nameOfParentDevice);
            }
        } catch (Exception ex) {
            OpManagerLogger.printLog(1, "Error while checking authorisation for Virtual datastore..");
            ex.printStackTrace();
        }
        return isAuthorised;
    }

    public boolean isAuthorisedVirtualDatastore(Long moid) {
        boolean isAuthorised = false;
        try {
            String nameOfParentDevice = VMwareUtil.getInstance().getVcNameForDsMoid(moid);
            // With no vCenter name found for this moid, access is refused.
            if (nameOfParentDevice != null) {
                isAuthorised = isAuthorised(nameOfParentDevice);
            }
        } catch (Exception ex) {
            OpManagerLogger.printLog(1, "Error while checking authorisation for Virtual datastore..");
            ex.printStackTrace();
        }
        return isAuthorised;
    }

    /**
     * Builds a flat tree list of virtual devices. Each node names its parent, and type nodes use
     * "#". On error it returns what was built so far, often empty.
     */
    public List getDeviceTreeforVirtualType(Map<String, String> filters) throws Exception {

        List toRet = new ArrayList();
        PreparedStatement ps = null;
        ResultSet rs = null;
        Map parentMap = new HashMap();
        Map devicesMap = new HashMap();
        long customerID = -1;
        String mspCustomerCriteria = "";
        // A customerID of -1 means no site filter. Placeholder 1 is bound only when the SITEID
        // criteria was appended.
        if(NmsUtil.isMSPCentral && (filters.get("customerID") != null && Long.valueOf(filters.get("customerID")) != -1)){
            customerID = Long.valueOf(filters.get("customerID"));
            mspCustomerCriteria = " AND mo.SITEID=?";
        }
        Map<String, Integer> parentStatusMap = new HashMap<>();
        String query = "Select mo.NAME, VIRTUALTYPE, DISPLAYNAME, STATUS from OpManagerObject opm inner join ManagedObject mo on opm.NAME=mo.NAME " + OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("mo.NAME", APIUtil.getInstance().getUserName()) + " where VIRTUALTYPE IN ('VMware-vCenter','VMware-Host','VMware-VM','HyperV-Host','HyperV-VM','Xen-Host','Xen-VM','Nutanix-Cluster','Nutanix-Host','Nutanix-VM')" + mspCustomerCriteria + " ORDER BY VIRTUALTYPE, DISPLAYNAME";

        try{
            ps = ConnectionPool.getInstance().getPreparedStatement(query);
            if(NmsUtil.isMSPCentral && customerID != -1){
                ps.setLong(1, customerID);
            }
            rs = ps.executeQuery();

            while (rs.next()) {
                String moName = rs.getString(1);
                String vType = rs.getString(2);
                String displayname = rs.getString(3);
                int status = rs.getInt(4);

                if(parentMap.get(vType)!= null){
                    HashMap tempParent = (HashMap) parentMap.get(vType);
                    int oldStatus = parentStatusMap.get(vType);
                    // The lower status value wins, so each type node shows the least status of its
                    // devices. Rows 5, 2, 3 leave "status2".
                    int newStatus = oldStatus < status ? oldStatus : status;
                    tempParent.put("icon", "status"+newStatus);
                    parentStatusMap.put(vType, newStatus);
                    HashMap a_attr = (HashMap) tempParent.get("a_attr");
                    // The count is kept as a string, so it is parsed, raised by one and stored
                    // back as a string.
                    int oldCount = Integer.parseInt(a_attr.get("count") + "");
                    a_attr.put("count", (oldCount + 1) + "");
                    tempParent.put("a_attr", a_attr);
                    parentMap.put(vType, tempParent);
                }else{
                    Map tempMap = new HashMap();
                    tempMap.put("id", vType);
                    tempMap.put("parent", "#");
                    tempMap.put("icon", "status" + status);
                    HashMap a_attr = new HashMap();
                    a_attr.put("count", "1");
                    a_attr.put("displayName", vType);                                     
                    a_attr.put("title", vType);                    
                    a_attr.put("uniqueName", vType);
                    a_attr.put("type", "VirtualType");
                    tempMap.put("a_attr", a_attr);
                    parentMap.put(vType, tempMap);
                    parentStatusMap.put(vType, status);
                }

                Map tempDMap = new HashMap();
                tempDMap.put("id", moName);
                tempDMap.put("parent", vType);
                tempDMap.put("icon", "status" + status);
                HashMap a_attr = new HashMap();
                a_attr.put("deviceName", moName);                                     
                a_attr.put("displayName", displayname);                                     
                a_attr.put("title", displayname);                                     
                a_attr.put("type", "device");
                a_attr.put("uniqueName", displayname);                                     
                tempDMap.put("a_attr", a_attr);
                // Keyed by NAME, so a repeated name keeps only the last device entry, while the
                // type count still rises for every row.
                devicesMap.put(moName, tempDMap);
            }

            // Type nodes go in before device nodes. Both come from hash maps, so the order within
            // each group is not the ORDER BY order.
            Collection values1 = parentMap.values();
            List parentList = new ArrayList(values1);
            toRet.addAll(parentList);

            Collection values2 = devicesMap.values();
            List typeList = new ArrayList(values2);
            toRet.addAll(typeList);

        }catch(Exception e){
            e.printStackTrace();
        }
        finally{
            try {
                if(rs!=null) rs.close();
                if(ps!=null) ps.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return toRet;
    }

    /**
     * Records a feature name with the current time once. A name already cached or stored is
     * skipped.
     */
    public void updateMETrackFeatureDetails(String featureName){
        com.adventnet.persistence.DataObject featureDO = new WritableDataObject();
        try{
            List featureList = new ArrayList();
            // The static list is filled from the table only while it is empty. An empty table is
            // therefore read again on every call until a feature is added.
            if(metrackFeatureList.isEmpty()){
                SelectQuery sq = new SelectQueryImpl(new Table("METrackFeatureUsage"));
                sq.addSelectColumn(new Column("METrackFeatureUsage", "*"));
                DataObject dObj = DataAccess.get(sq);
                if(dObj!=null && !dObj.isEmpty()){
                    String feature = null;
                    Iterator<Row> itr = dObj.getRows("METrackFeatureUsage");
                    while(itr.hasNext()){
                        Row meFeatureRow = itr.next();
                        feature = (String) meFeatureRow.get("FeatureName");
                        featureList.add(feature);
                    }
                    metrackFeatureList.addAll(featureList);
                }
            }
            if(!metrackFeatureList.contains(featureName)){
                com.adventnet.persistence.Row row = new com.adventnet.persistence.Row("METrackFeatureUsage");
                row.set("FeatureName", featureName);
                row.set("StartDate", new Timestamp(System.currentTimeMillis()));
                featureDO.addRow(row);
                DataAccess.add(featureDO);
                // Cached only after the row is stored. A failed add is logged and the name is
                // retried on the next call.
                metrackFeatureList.add(featureName);
            }

        }catch(Exception ex){
            OpManagerLogger.printErr(4, "[APIDBUtil Exception] :: Exception Occurred in updateMETrackFeatureDetails", ex);
        }
    }
    
    public String getParentDeviceForServiceName(String serviceName) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        String deviceName = null;
        try{
            String query = "select parentkey from ManagedObject where classname='InetService' and name=?";
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
            ps.setString(1, serviceName);
            rs = ps.executeQuery();

            // Null when no InetService has this name, or when the query fails.
            if(rs.next()) {
                deviceName = rs.getString(1);                
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return deviceName;
    }
    
    public String getParentDeviceForIds(String paramName, String ids) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        String deviceName = null;
        StringBuilder query = new StringBuilder();
        try {
            String[] idArr = ids.split(",");
            // Any other paramName leaves the query empty. The statement then fails, and null is
            // returned.
            if(paramName.equals("SensorID")) {
                query.append("SELECT mo.NAME FROM MANAGEDOBJECT mo INNER JOIN HARDWARECOMPONENT hc ON hc.MOID = mo.MOID WHERE hc.COMPONENTID IN (SELECT DISTINCT(COMPONENTID) FROM HARDWARESENSOR WHERE SENSORID IN (");
                query.append(ReportUtil.getQueryParamsFromIdsList(ids)).append("))");
            } else if(paramName.equals("ServiceID")) {
                query.append("SELECT DISTINCT(Parentdevicename) FROM Services ss INNER JOIN ServicesDefinition sd ON ss.ServiceDefinitionid=sd.ServiceDefinitionid WHERE SERVICEID IN (");
                query.append(ReportUtil.getQueryParamsFromIdsList(ids)).append(")");
            } else if(paramName.equals("FileFolderID")) {
                query.append("SELECT DISTINCT(NAME) FROM MANAGEDOBJECT mo INNER JOIN FileMonitorsVSMoid fm ON mo.MOID=fm.DeviceID WHERE FileFolderMonitorID IN (");
                query.append(ReportUtil.getQueryParamsFromIdsList(ids)).append(")");
            } else if(paramName.equals("ProcessID")) {
                query.append("SELECT NAME FROM MANAGEDOBJECT mo INNER JOIN ProcessDetails pd ON mo.MOID = pd.DeviceID WHERE pd.ID IN (");
                query.append(ReportUtil.getQueryParamsFromIdsList(ids)).append(")");
            }

            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query.toString());
            // Unlike the authorisation checks, ids start at index 1 here because no user name is
            // bound.
            for(int i=0; i<idArr.length; i++) {
                ps.setLong((i+1), Long.parseLong(idArr[i]));
            }
            rs = ps.executeQuery();

            // Only the first row is used. Ids from several devices still give one name.
            if(rs.next()) {
                deviceName = rs.getString(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return deviceName;
    }
    
    public String getParentDeviceForServiceIDs(String serviceIDs) {
        // A null, empty or non-numeric list gives null without touching the database.
        if (serviceIDs == null || serviceIDs.isEmpty() || !APIUtil.getInstance().isCommaSeparatedNumber(serviceIDs)) {
           return null; 
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        String deviceName = null;
        try {
            String query = "select distinct(parentdevicename) from services ss inner join servicesdefinition sd on ss.servicedefinitionid=sd.servicedefinitionid where SERVICEID in (" + ReportUtil.getQueryParamsFromIdsList(serviceIDs) + ")";
            ps = ConnectionPool.getInstance().getPreparedStatement(query);
            String[] idArray = serviceIDs.split(",");
            for(int i=0; i<idArray.length; i++){
               // For "12,15" the ids are bound at 1 and 2.
               ps.setLong((i+1), Long.parseLong(idArray[i]));
            }
            rs = ps.executeQuery();
            // Counts distinct parent names. Zero rows or more than one both end as null.
            int devCount = 0;
            while (rs.next()) {
                deviceName = rs.getString(1);
                devCount++;
            }
            // A name is returned only when all the services share one parent device
            if (devCount != 1) {
                deviceName = null;
            }
        } catch (Exception ex) {
            deviceName = null;
            ex.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return deviceName;
    }

}
