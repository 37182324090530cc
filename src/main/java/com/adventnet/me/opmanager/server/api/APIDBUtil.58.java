package com.adventnet.me.opmanager.server.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.services.noc.CustomerHandler;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class APIDBUtil {

    /**
     * Builds one chart series per device status plus an optional "Device Not Monitored" series.
     * Any exception is only printed, so the caller may get a partial or empty list.
     */
    private List getBarGraphDetails() {
        List tempList = new ArrayList();
        ResultSet rs = null;
        PreparedStatement ps = null;
        ArrayList psStmtValues = null;
        ArrayList<Integer> psStmtValTypes = null;
        try {
            if(APIUtil.getInstance().getUserName() != null){
                    psStmtValues =  new ArrayList();
                    psStmtValTypes =  new ArrayList();
                    psStmtValues.add(APIUtil.getInstance().getUserName());
                    psStmtValTypes.add(TopoDBUtil.STRING);
        }
            // Getting bar graph details with bv filter
            rs = TopoDBUtil.getInstance().getResultSet(ps,getBVListByStatus(),psStmtValues,psStmtValTypes);
            while (rs.next()) {

                Map newSeriesMap = new LinkedHashMap();
                Object arr[] = new Object[2];
                // Status 7 gets the fixed label "UnManaged" instead of the name from SeverityInfo.
                if (rs.getInt(1) == 7) {
                    arr[0] = "UnManaged";
                    newSeriesMap.put("seriesname", arr[0]);
                } else {
                    arr[0] = SeverityInfo.getInstance().getName(rs.getInt(1));
                    newSeriesMap.put("seriesname", arr[0]);
                }
                arr[1] = rs.getInt(2);
                List dataList = new ArrayList();
                dataList.add(arr);
                newSeriesMap.put("data", dataList);
                tempList.add(newSeriesMap);
            }
            List bvNotMonDevices = this.getNotMonitoredDeviceList();
            
            // The not-monitored series is added only when at least one such device exists, so the
            // chart never shows a zero-height bar for it.
            if(!bvNotMonDevices.isEmpty()){
                Map series = new LinkedHashMap();
                Object arr[] = new Object[2];
                arr[0] = "Device Not Monitored";
                series.put("seriesname", arr[0]);
                arr[1] = bvNotMonDevices.size();
                List dataList = new ArrayList();
                dataList.add(arr);
                series.put("data", dataList);
                tempList.add(series);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return tempList;
    }

    /**
     * Returns SQL text only. The select order is count first, then status, so readers must take
     * column 1 as the count. The business-view filter is placed before any protocol join. An
     * unrecognised protocol adds no join, so every managed object is counted.
     */
    public String getProtocolByStatusQuery(String protocol,Map filters){
        StringBuilder sb = new StringBuilder("SELECT COUNT(ManagedObject.NAME),ManagedObject.STATUS FROM ManagedObject ");
        
        sb.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME", APIUtil.getInstance().getUserName()));
        
        if(protocol.equalsIgnoreCase("SNMP")){
            sb.append(" INNER JOIN SNMPCredentialMap on SNMPCredentialMap.MOID=ManagedObject.MOID");
        }else if(protocol.equalsIgnoreCase("WMI")){
            sb.append(" INNER JOIN WMICredentialMap on WMICredentialMap.MOID=ManagedObject.MOID ");
        }else if(protocol.equalsIgnoreCase("CLI")){
            sb.append(" INNER JOIN CLIDetails on CLIDetails.AGENTNAME=ManagedObject.NAME");
        }

        sb.append(" GROUP BY ManagedObject.STATUS");

        return sb.toString();
    }


    public Map getIPSLAMonitorsCountByStatus(String monitorType,String customerID){
        // Maps the request names to CollectorType values ("Wan" to "Echo", "Voip" to
        // "VoipJitter"). Any other value is bound to the query unchanged.
        if("Video".equals(monitorType)){
            monitorType="Video";
        } else if("Wan".equals(monitorType)){
            monitorType="Echo";
        } else if("Voip".equals(monitorType)){
            monitorType="VoipJitter";
        }
        Map toRet = new HashMap();
        String mspCentral = "";
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            // A null or blank customerID skips the customer filter. "-1" applies the filter for
            // all customers. A non-numeric ID makes Long.valueOf throw, which leaves an empty map.
            if(NmsUtil.isMSPCentral && customerID != null && !"".equals(customerID.trim())) {
                mspCentral = "-1".equals(customerID) ? CustomerHandler.getInstance().getCustomerFilter("ManagedObject") : CustomerHandler.getInstance().getCustomerFilter("ManagedObject", Long.valueOf(customerID));
            }
            final StringBuilder sb = new StringBuilder();
            sb.append("select ManagedObject.STATUS, count(PROBEGROUP.PROBE_ID) from ProbeGroup inner join Collector on ProbeGroup.PROBEGROUP_ID=Collector.PROBEGROUP_ID inner join CollectorType on CollectorType.COLLECTORTYPE_ID=Collector.COLLECTORTYPE_ID inner join Source on Source.SOURCE_ID=Collector.SOURCE_ID INNER JOIN ProbeVsPollId pvp on ProbeGroup.PROBE_ID=pvp.PROBE_ID INNER JOIN PolledData pd on pd.ID=pvp.POLLID inner join ManagedObject on ManagedObject.NAME=");
            // The ManagedObject name for a probe is "IpSla_" followed by the probe id, so probe 42
            // joins to "IpSla_42". MSSQL uses '+' with a CAST here; the other databases use
            // CONCAT.
            if(PureServerUtils.getDatabaseName().equals("MSSQL")){
                sb.append("'IpSla_'+CAST(ProbeGroup.PROBE_ID as varchar)");
            } else{
                sb.append("CONCAT('IpSla_',ProbeGroup.PROBE_ID)");
            }
            
            // The customer filter goes after the last join condition and before WHERE, so it must
            // be text that is valid in that position. An empty string leaves the query as it is.
            sb.append(mspCentral);
            sb.append(" WHERE CollectorType.CollectorType=? Group By ManagedObject.STATUS");
            
            ArrayList psStmtValues =  new ArrayList();
            ArrayList<Integer> psStmtValTypes =  new ArrayList();
            psStmtValues.add(monitorType);
            psStmtValTypes.add(TopoDBUtil.STRING);
             rs = TopoDBUtil.getInstance().getResultSet(ps, sb.toString(),psStmtValues,psStmtValTypes);
            while(rs.next()){
                // Keys are severity names. If two statuses share a name, the later row replaces
                // the earlier count.
                toRet.put(SeverityInfo.getInstance().getName(rs.getInt(1)), rs.getInt(2)); 
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return toRet;
    }

    /**
     * Only the first matching row is read. An unknown name yields empty Properties. Properties
     * rejects null values, so a null DNS name or IP address throws at put. The exception is
     * caught, and the keys stored before it are returned.
     */
    public Properties getMODetails(String name){
        Properties moDetails = new Properties();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try{
            String query = "select ManagedObject.MOID, Node.DNSNAME,TopoObject.IPADDRESS,ManagedObject.TYPE from Node inner join ManagedObject on ManagedObject.NAME=Node.NAME and ManagedObject.NAME=? INNER JOIN TopoObject on TopoObject.NAME=ManagedObject.NAME";
            ps = NmsUtil.relapi.getPreparedStatement(query);
            ps.setString(1, name);
            rs = getResultSet(ps);
            if(rs.next()){
                moDetails.put("moid", rs.getLong(1));
                moDetails.put("dnsname", rs.getString(2));
                moDetails.put("ipaddress", rs.getString(3));
                moDetails.put("type", rs.getString(4));
            }
        } catch(Exception e){
            e.printStackTrace();
        } finally{
            if(rs!=null){
                try{
                    rs.close();
                } catch(SQLException e){
                    e.printStackTrace();
                }
            }
            if(ps!=null){
                try{
                    ps.close();
                } catch(SQLException ex){
                    ex.printStackTrace();
                }
            }
        }
        return moDetails;
    }
    
    /**
     * Returns null when the category has no parent row or the lookup fails. If several rows match,
     * only the first one is used.
     */
    public String getParentCategory(String customCategory) {
        String parentCategory = null;
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("ParentCategory"));
            sq.addSelectColumn(new Column("ParentCategory", "*"));
            sq.addSelectColumn(new Column("CategoryDefinition", "*"));
            sq.addJoin(new Join("ParentCategory", "CategoryDefinition", new String[]{"CATEGORYID"}, new String[]{"CATEGORYID"}, 2));
            Criteria criteria = new Criteria(new Column("CategoryDefinition", "CATEGORYNAME"), customCategory, 0);
            sq.setCriteria(criteria);
            DataObject catDO = DataAccess.get(sq);
            if (!catDO.isEmpty()) {
                Row parentCategoryRow = catDO.getFirstRow("ParentCategory");
                parentCategory = (String) parentCategoryRow.get("PARENTNAME");
            }
            OpManagerLogger.printLog(4, "parentCategory:::::::::::::::::::" + parentCategory);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return parentCategory;
    }
    
    /**
     * Any failure reports the name as taken. A caller that proceeds only on false therefore never
     * acts after a failed lookup.
     */
    public boolean isWidgetNameExist(String wName){
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("Widget"));
            sq.addSelectColumn(new Column("Widget", "*"));
            Criteria criTeria = new Criteria(new Column("Widget", "WIDGETNAME"),wName, 0);
            sq.setCriteria(criTeria);
            DataObject dObj = DataAccess.get(sq);
            
            return !dObj.isEmpty();
            
        }catch (Exception e) {
            e.printStackTrace();
            return true;
        }
        
    }
    /**
     * Returns two lists sorted by display name. "selectedDevices" holds the devices whose
     * DEPENDENT is the parent. "remainingDevices" holds the others, excluding the parent itself.
     * On error the map may lack both keys.
     */
    public Map getDeviceDependentsList(String parent){
        String seleQuery="";
        HashMap toRet = new HashMap();
        List dependentDevices = new ArrayList();
        List remainingDevices = new ArrayList();
        PreparedStatement ps1 = null;
        PreparedStatement ps2 = null;
        ResultSet rs = null;
        ResultSet remRS = null;
        String query = "";
        String remDevicesQry = "";
        try{
            query = "SELECT op.NAME,ManagedObject.DISPLAYNAME FROM OpmanagerObject AS op INNER JOIN ManagedObject ON op.NAME = ManagedObject.NAME "
                    + OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("op.NAME", APIUtil.getInstance().getUserName())
                    + " WHERE DEPENDENT = ? ORDER BY ManagedObject.DISPLAYNAME";
            
            // In SQL, "DEPENDENT != ?" is not true for a NULL DEPENDENT, so devices with no
            // dependent value appear in neither list.
            remDevicesQry = "SELECT op.NAME,ManagedObject.DISPLAYNAME FROM OpmanagerObject AS op INNER JOIN ManagedObject ON op.NAME = ManagedObject.NAME "
                    + OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("op.NAME", APIUtil.getInstance().getUserName())
                    + " WHERE DEPENDENT != ? AND op.NAME != ? ORDER BY ManagedObject.DISPLAYNAME";
            
            ps1 = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
            ps1.setString(1, parent);
            rs = ps1.executeQuery();
            
            ps2 = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(remDevicesQry);
            ps2.setString(1, parent);
            ps2.setString(2, parent);
            remRS = ps2.executeQuery();
            
            while(rs.next()){
                final String name = rs.getString("NAME");
                final String displayName=  rs.getString("DISPLAYNAME");
                Properties prop = new Properties();
                prop.setProperty("name", name);
                prop.setProperty("displayName", displayName);
                // setProperty rejects null, so a device with a null display name aborts the whole
                // listing.
                prop.setProperty("compactName", APIUtil.getInstance().getCompactName(displayName, 13));
                dependentDevices.add(prop);
            }
            
            while(remRS.next()){
                final String name = remRS.getString("NAME");
                final String displayName = remRS.getString("DISPLAYNAME");
                Properties prop = new Properties();
                prop.setProperty("name", name);
                prop.setProperty("displayName", displayName);
                prop.setProperty("compactName", APIUtil.getInstance().getCompactName(displayName, 13));
                remainingDevices.add(prop);
            }
            
            toRet.put("selectedDevices", dependentDevices);
            toRet.put("remainingDevices", remainingDevices);
            
            
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            // Both statement and result-set pairs are closed, whichever query failed.
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps1);
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(remRS, ps2);
        }
        return toRet;
    }

    // Sets a 12 hour time unit when the range spans at most 12 hours
    private static TimeObject updateTimeUnit(TimeObject timeObj){
        Timestamp startDate = timeObj.startTime;
        Timestamp endDate = timeObj.endTime;
        long timeDiff =  endDate.getTime() - startDate.getTime();
        // 60*60*12*1000 = 43,200,000 ms, which fits in an int.
        long msecsIn12Hrs = 60*60*12*1000;
        // The comparison is inclusive, so a range of exactly 12 hours gets the unit. A range where
        // the end is before the start also qualifies. The same object is modified and returned.
        if(timeDiff <= msecsIn12Hrs){
            timeObj.put("timeUnit", 12);
        }
        return timeObj;
    }
    
    /**
     * Returns the total active NCM alarm count and bar data per severity.
     */
    public Map getAlertCountWithZCBar(String userName){
        HashMap toRet = new HashMap();
        ResultSet rs = null;
        try{
            LinkedHashMap alarmProp = new LinkedHashMap();
            // All five names are seeded with zero so that every bar is present and in a fixed
            // order, even when its severity has no alarms.
            alarmProp.put("Critical", 0);
            alarmProp.put("Trouble", 0);
            alarmProp.put("Attention", 0);
            alarmProp.put("Service Down", 0);
            alarmProp.put("Clear", 0);
            
            final String activeAlarmCountQry = "SELECT Alert.SEVERITY,COUNT(Alert.ENTITY) FROM Alert "
                    + OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("Alert.SOURCE", userName)
                    + " where Alert.SEVERITY != 5 and Alert.ALARMCODE LIKE 'NCM%' GROUP BY Alert.SEVERITY";
            
            rs = getResultSet(activeAlarmCountQry);
            int totalAlarmCount = 0;
            while(rs.next()){
                int status = rs.getInt(1);
                int count = rs.getInt(2);
                String severity = SeverityInfo.getInstance().getName(status);
                totalAlarmCount = totalAlarmCount + count;
                // A severity name that is not among the seeded keys unboxes null and throws. That
                // leaves the result map empty.
                alarmProp.put(severity, ((Integer) alarmProp.get(severity)).intValue()+count);
            }
            toRet.put("activeAlarmCount", totalAlarmCount);
            toRet.put("allAlarmBar", this.getZCBarData(alarmProp));
        } catch (Exception e){
            e.printStackTrace();
        }finally{
            if(rs != null){
                try{
                    rs.close();
                } catch (SQLException e){
                    ;
                }
            }
        }
        return toRet;
    }
    
    /**
     * Returns null for a null or unrecognised classification. A recognised classification that
     * matches no category returns "" instead. All server-like classifications resolve through the
     * "Server" and "DomainController" parents.
     */
    public String getCategoryListForClassification(String classification){
        
        String categoryList = null;
        
        if(classification != null){
            
            if(classification.equalsIgnoreCase("Network")){
                categoryList = getNetworkDevices();
            }
            else if(classification.equalsIgnoreCase("Router")){
                categoryList = getAllRouterDevices();
            }
            else if(classification.equalsIgnoreCase("Switch")){
                categoryList = getAllSwitchDevices();
            }
            else if(classification.equalsIgnoreCase("Printer")){
                categoryList = getAllPrinterDevices();
            }
            else if(classification.equalsIgnoreCase("Server")
                    || classification.equalsIgnoreCase("PhysicalServer")
                    || classification.equalsIgnoreCase("Windows")
                    || classification.equalsIgnoreCase("Linux")
                    || classification.equalsIgnoreCase("MSSQL")
                    || classification.equalsIgnoreCase("Exchange")){
                categoryList = getAllCategoriesBasedOnParentCategory(new ArrayList<String>(), new ArrayList<String>(Arrays.asList("Server","DomainController")));
            }
                        
            else if(classification.equalsIgnoreCase("DomainController")){
                categoryList = getAllCategoriesBasedOnParentCategory(new ArrayList<String>(), new ArrayList<String>(Arrays.asList("DomainController"))); 
            }

            else if(classification.equalsIgnoreCase("Wireless")){
                categoryList = getAllCategoriesBasedOnParentCategory(new ArrayList<String>(), new ArrayList<String>(Arrays.asList("Wireless","WirelessLANController","WirelessAccessPoint","MerakiController","MerakiSecurity","MerakiSwitch","MerakiRadio","MerakiVision","MerakiCellularGateway")));
            }

            else if(classification.equalsIgnoreCase("Firewall")){
                categoryList = getAllCategoriesBasedOnParentCategory(new ArrayList<String>(), new ArrayList<String>(Arrays.asList("Firewall","MerakiSecurity")));
            }

            else if(classification.equalsIgnoreCase("IPMI")){
                categoryList = getAllCategoriesBasedOnParentCategory(new ArrayList<String>(), new ArrayList<String>(Arrays.asList("IPMI")));
            }
        }
        
        return categoryList;
    }
    
    public String getNetworkDevices(){
        ArrayList<String> networkDevList = new ArrayList<>(Arrays.asList("Router" , "Switch" , "Firewall" , "LoadBalancer" , "WANAccelerator" , "Wireless" , "Printer","WirelessLANController","WirelessAccessPoint","MerakiController","MerakiSecurity","MerakiSwitch","MerakiRadio","MerakiVision","MerakiCellularGateway"));
        return getAllCategoriesBasedOnParentCategory(new ArrayList<String>(), networkDevList);
    }
    
    public String getAllRouterDevices(){
        return getAllCategoriesBasedOnParentCategory(new ArrayList<String>(), new ArrayList<String>(Arrays.asList("Router")));
    }
    
    public String getAllSwitchDevices(){
        return getAllCategoriesBasedOnParentCategory(new ArrayList<String>(), new ArrayList<String>(Arrays.asList("Switch","MerakiSwitch")));
    }
    
    public String getAllPrinterDevices(){
        return getAllCategoriesBasedOnParentCategory(new ArrayList<String>(), new ArrayList<String>(Arrays.asList("Printer")));
    }
    
    public String getAllAccessPoints(){
        return getAllCategoriesBasedOnParentCategory(new ArrayList<String>(), new ArrayList<String>(Arrays.asList("WirelessAccessPoint","MerakiRadio","MerakiVision","MerakiCellularGateway")));
    }
    
    public String getMerakiDevices(){
        return getAllCategoriesBasedOnParentCategory(new ArrayList<String>(), new ArrayList<String>(Arrays.asList("MerakiController","MerakiRadio","MerakiSwitch","MerakiVision","MerakiSecurity","MerakiCellularGateway")));
    }

    /**
     * Returns a comma-separated list of the categories in use whose own name or parent name is in
     * parentCategoryList. The same categories are also appended to categoryList, which serves as
     * an output list. Example: matches Router and Switch give "Router,Switch".
     */
    public String getAllCategoriesBasedOnParentCategory(ArrayList<String> categoryList , ArrayList<String> parentCategoryList){
        String toReturn = "";
        ResultSet rs = null;
        PreparedStatement ps = null;
        // The LEFT JOIN keeps categories that have no parent row, so they can still match by their
        // own name.
        final String query = "SELECT DISTINCT oo.Category,pc.PARENTNAME FROM OpManagerObject oo INNER JOIN CategoryDefinition cd ON cd.CATEGORYNAME=oo.CATEGORY LEFT JOIN ParentCategory pc ON pc.CATEGORYID=cd.CATEGORYID;";
        try{
            rs = TopoDBUtil.getInstance().getResultSet(ps,query, new ArrayList(), new ArrayList());
            while(rs.next()){
                String category = rs.getString(1);
                String parentCategory = rs.getString(2);
                // A category with several parent rows comes back once per parent. It is appended
                // again each time one of those rows matches.
                if(parentCategoryList.contains(category) || parentCategoryList.contains(parentCategory)){
                    toReturn = toReturn + category + ",";
                    categoryList.add(category);
                }
            }
        } catch(Exception e){
            e.printStackTrace();   
        } finally{
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        // Strips the trailing comma. An empty result stays "".
        if(toReturn.length() > 0){
            toReturn = toReturn.substring(0, toReturn.length() - 1);
        }
        return toReturn;
    }
}
