package com.adventnet.me.opmanager.server.api;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.rebrand.RebrandingUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.dataarchiver.DataMgmtHandler;
import com.adventnet.me.opmanager.server.devicetype.ApplyDeviceType;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareSensorUtil;
import com.me.opmanager.server.recurring.RecurringDBUtil;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.http.HttpServletRequest;
import org.w3c.dom.Element;

public class APIDBUtil {

    public HashMap checkAndGetOpManagerObjectDetails(String deviceName) throws Exception{
        String query = "select oo.NAME,mo.MOID,node.DNSNAME,oo.VIRTUALTYPE from OpManagerObject oo inner join MANAGEDOBJECT mo on oo.NAME=mo.NAME inner join Node on Node.NAME=oo.NAME where oo.NAME=?";
        java.sql.PreparedStatement ps = null;
        ResultSet rs = null;
        HashMap toRet = new HashMap();
        try{
            ps = ConnectionPool.getInstance().getPreparedStatement(query);
            ps.setString(1,deviceName);
            rs = ps.executeQuery();
            // Only the first row is used. A device missing from any of the three joined tables, or
            // a query error, yields an empty map.
            if(rs.next()){
                toRet.put("name",rs.getString(1));
                toRet.put("moid",rs.getLong(2));
                toRet.put("dnsName",rs.getString(3));
                toRet.put("virtualType",rs.getString(4));
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        finally{
            try{
                if(rs!=null){
                    rs.close();
                }
                if(ps!=null){
                    ps.close();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return toRet;
    }

    public boolean isValidMO(String deviceName){ // checks whether the device is valid or not.
        boolean isValidMO = false;
        try{
            SelectQuery sq = new SelectQueryImpl(new Table("ManagedObject"));
            sq.addSelectColumn(new Column("ManagedObject","*"));
            Criteria crit = new Criteria(new Column("ManagedObject","NAME"),deviceName,0);
            sq.setCriteria(crit);
            DataObject obj = DataAccess.get(sq);
            // True when at least one ManagedObject row has this name; a query error counts as
            // invalid.
            if(!obj.isEmpty()){
                isValidMO = true;
            }
        }catch(DataAccessException e){
            e.printStackTrace();
        }
        return isValidMO;
    }

    public List getSNMPDeviceListForCentral(){
        List snmpDeviceList = new ArrayList();
        try{
            SelectQueryImpl sq  = new SelectQueryImpl(new Table("TopoObject"));
            sq.addSelectColumn(new Column("TopoObject","*"));
            sq.addSelectColumn(new Column("ManagedObject","*"));
            sq.addJoin(new Join("TopoObject","ManagedObject",new String[]{"NAME"},new String[]{"NAME"},2));
            // Only SNMP devices that are not interfaces.
            Criteria criteria = new Criteria(new Column("TopoObject","ISSNMP"),"true",0).and(new Column("TopoObject","ISINTERFACE"),"false",0);
            sq.setCriteria(criteria);
            DataObject dObj = DataAccess.get(sq);
            if(!dObj.isEmpty()){
                Iterator itr = dObj.getRows("TopoObject");
                while(itr.hasNext()){
                    Row topoRow = (Row)itr.next();
                    Row moRow = dObj.getRow("ManagedObject",topoRow);
                    Properties prop = new Properties();
                    // Properties rejects null values, so a device with no IP address or display
                    // name throws. The catch then returns only the devices added before it.
                    prop.setProperty("ipaddress",(String)topoRow.get("IPADDRESS"));
                    prop.setProperty("displayName",(String)moRow.get("DISPLAYNAME"));
                    prop.setProperty("deviceName",(String)topoRow.get("NAME"));
                    snmpDeviceList.add(prop);
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return snmpDeviceList;
    }

    /**
     * prop must hold rawdata, hourlydata and dailydata in days; a missing key makes setProperty
     * throw to the caller. IDs 1 to 3 pair with RAW, HOURLY and DAILY.
     */
    public boolean setGraphDisplayStatsMaintenance(Properties prop){
        Properties graphdisplayProps =new Properties();
        Properties rawData = new Properties();
        rawData.setProperty("ID", "1");
        rawData.setProperty("TABLETYPE", "RAW");
        rawData.setProperty("DISPLAYINTERVAL",prop.getProperty("rawdata"));
        rawData.setProperty("DISPLAYUNIT", "DAYS");
        graphdisplayProps.put("graphDisplayRaw", rawData);
        Properties hourlyData = new Properties();
        hourlyData.setProperty("ID", "2");
        hourlyData.setProperty("TABLETYPE", "HOURLY");
        hourlyData.setProperty("DISPLAYINTERVAL",prop.getProperty("hourlydata"));
        hourlyData.setProperty("DISPLAYUNIT", "DAYS");
        graphdisplayProps.put("graphDisplayHourly",hourlyData);
        Properties dailyData = new Properties();
        dailyData.setProperty("ID", "3");
        dailyData.setProperty("TABLETYPE", "DAILY");
        dailyData.setProperty("DISPLAYINTERVAL",prop.getProperty("dailydata"));
        dailyData.setProperty("DISPLAYUNIT", "DAYS");
        graphdisplayProps.put("graphDisplayDaily", dailyData);

        boolean isUpdated = DataMgmtHandler.getInstance().updateGraphDisplayStats(graphdisplayProps);

        return isUpdated;
    }

    /**
     * Runs up to four associations at once and returns without waiting for them. The package
     * content is fetched again for each device. An empty devicesList still submits one task, with
     * an empty name.
     */
    public void applyTemplateToDevices(String devicesList,long deviceTypeID){
            ExecutorService executor = Executors.newFixedThreadPool(4);
            Element elem  = null;
            String[] probeSelectedDevices = devicesList.split(",");
            for(String devName : probeSelectedDevices){
                ApplyDeviceType adt = new ApplyDeviceType();
                elem = DevicePackageHandler.getInstance().getDevicePackageContent(deviceTypeID);
                executor.submit(new AssociateTypeRunnable(adt,devName,elem,true));
            }
            // already submitted tasks still run; the pool threads end afterwards
            executor.shutdown();
    }
    /**
     * Applies the standard-edition limits in this order. The archiving caps apply only when
     * isOPMStandardEdition is set; the other steps always run.
     */
    public void doOPMStandardEditionChanges(){
        checkAndUpdateDataArchivingValueForOPMBase();
        restoreRebrandProps();
        disableHardwareMonitoringForOPMBase();
        configureStandardEditionSystemSettings("false");
        restrictNotificationProfile();
    }

    
    private void restrictNotificationProfile(){
        String[] restrictAlarmCodeList = new String[]{"URL","Hardware","AD_SERVICE","AD_THRESHOLD","EXCHANGE_THRESHOLD","EXCHANGE_SERVICE","Exchange_SERVICE","MSSQL_THRESHOLD","MSSQL_SERVICE","THRESHOLD-DOWN_VMware","THRESHOLD-DOWN_HyperV","THRESHOLD-DOWN_Xen"};
        try{
        	DeleteQuery delQuery=new DeleteQueryImpl("NotificationRunnable");
	        delQuery.addJoin(new Join("NotificationRunnable", "Alert",new String[]{"ENTITY"},new String[]{"ENTITY"}, 1));
			Criteria delCrit= null;
			// The listed codes are OR-ed into one criteria; the list is never empty, so delCrit is
			// never null when it is set.
			for (String alarmcode : restrictAlarmCodeList){
				if(delCrit == null){
					delCrit = new Criteria(new Column("Alert", "ALARMCODE"), alarmcode, 10);
				}else{
					delCrit=delCrit.or(new Criteria(new Column("Alert", "ALARMCODE"), alarmcode, 10));
				}
			}
	        delQuery.setCriteria(delCrit);
	        // Deletes NotificationRunnable rows whose joined Alert has any of the listed codes.
	        DataAccess.delete(delQuery);
	        // Refreshes after the delete so the cached schedules drop the removed rows.
	        RecurringDBUtil.getInstance().refreshRunnableCache();
	        OpManagerLogger.printLog(1,"StandardLicense Change :: Removed restricted monitors entry from NotificationRunnable schedules");
	        AuditUtil.getInstance().doAudit((Long) OpManagerServerUtil.auditOperations.get("webclient.audit.removenotification"),"StandardLicense Applied !! :: Removed Notification Profile recurring/delay schedules of restricted monitors",3,"-1");
    	}catch (Exception ex){
    		// A failure in the delete also skips the cache refresh and the audit.
    		ex.printStackTrace();
    	}
    }
    
    private void checkAndUpdateDataArchivingValueForOPMBase() {
        // 86,400,000 ms; the l suffix makes the product a long.
        long DAY_IN_MILLISECONDS = 24 * 60 * 60 * 1000l;
        if (NmsUtil.isOPMStandardEdition) {
            DataMgmtHandler dataMgmthandlerInstance = DataMgmtHandler.getInstance();
            // Integer division truncates to whole days, so 10.5 days in milliseconds gives 10,
            // which exceeds 7 and is written back as 7.
            long rawDataDays = dataMgmthandlerInstance.getCleanupInterval(1) / DAY_IN_MILLISECONDS;
            long hourlyDataDays = dataMgmthandlerInstance.getCleanupInterval(2) / DAY_IN_MILLISECONDS;
            long dailyDataDays = dataMgmthandlerInstance.getCleanupInterval(3) / DAY_IN_MILLISECONDS;
            // Writes only when a cap is exceeded: raw 7, hourly 60 and daily 180 days. Values
            // under their cap are sent back unchanged, in days.
            if (rawDataDays > 7L || hourlyDataDays > 60L || dailyDataDays > 180L) {
                try {
                    Properties prop = new Properties();
                    // The alarms interval is passed on as returned, without dividing it into days,
                    // while eventdata is converted.
                    prop.setProperty("alarms", dataMgmthandlerInstance.getCleanupInterval(4) +"");
                    prop.setProperty("rawdata", (rawDataDays>7L) ? "7" : (dataMgmthandlerInstance.getCleanupInterval(1) / DAY_IN_MILLISECONDS)+"");
                    prop.setProperty("hourlydata", (hourlyDataDays>60L) ? "60" : (dataMgmthandlerInstance.getCleanupInterval(2) / DAY_IN_MILLISECONDS)+"");
                    prop.setProperty("dailydata", (dailyDataDays>180L) ? "180" :(dataMgmthandlerInstance.getCleanupInterval(3) / DAY_IN_MILLISECONDS)+"");
                    prop.setProperty("eventdata", (dataMgmthandlerInstance.getCleanupInterval(5) / DAY_IN_MILLISECONDS) + "");
                    APIUtil.getInstance().setDBMaintenanceData(prop);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the default productName, or null when no default rebrand properties exist. A missing
     * productName makes setProperty throw, and the catch then skips the remaining steps.
     */
    public String restoreRebrandProps(){
        Properties defaultrebrandPropsFromFile = RebrandingUtil.getInstance().getDefaultRebrandProps();
        APIUtil util = APIUtil.getInstance();
        String productName = null;
        try{
        if(defaultrebrandPropsFromFile != null){
            productName = defaultrebrandPropsFromFile.getProperty("productName");
            Properties pros = new Properties();
            pros.setProperty("productName", productName);
            util.changeRebrandImage("opmanager-logoDefault.png", "opmanager-logo.png", null);
            // On an RMM probe the report logo is left as it is.
            if (!NmsUtil.isRMMProbe){
                util.changeRebrandImage("opmanager_logo_reportDefault.gif", "opmanager_logo_report.gif", null);
            }
            pros.setProperty("loginBgCustomized","false");
            pros.setProperty("loginBgColor", "");
            pros.setProperty("showCopyRight", "on");
            pros.setProperty("showLoginBanner", "false");
            pros.setProperty("loginBannerMessage", "");
            util.changeRebrandImage("login-bg-default.png", "login-bg.png", NmsUtil.AIM_ROOT + FileConstants.FLUIDICV2_IMG_DIR+"login"+File.separator);
            RebrandingUtil.getInstance().updateRebrandFile(pros);

            // Overwrites the NFA report logo with the default NFA logo.
            String fileName = NmsUtil.AIM_ROOT + FileConstants.FLUIDICV2_IMG_DIR + "nfa_default_logo.gif";
            handleNFAImage(fileName);
        }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return productName;
    }

    public void handleNFAImage(String fileName) throws Exception {
        String pdfFileName = "";
        pdfFileName = NmsUtil.AIM_ROOT + FileConstants.FLUIDICV2_IMG_DIR + "nfa_report_logo.gif";
        Path from = Paths.get(fileName);
        Path to = Paths.get(pdfFileName);
        // REPLACE_EXISTING overwrites the target; a missing source throws to the caller.
        Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
    }

    private void disableHardwareMonitoringForOPMBase(){
        HardwareSensorUtil.enableorDisableHardwareMonitoring("false","false",900);
        HardwareSensorUtil.setGlobalHardwareProps(900,"false","false","30","false","false");
    }

    public void configureStandardEditionSystemSettings(String status){
        Properties prop = new Properties();
        prop.setProperty("rackFloorEnabled",status);
        // defaultDomain is reset only when status is exactly "false".
        if("false".equals(status)) {
            prop.setProperty("defaultDomain", "local");
        }
        OpManagerServerUtil opMgrSerUtil =new OpManagerServerUtil();
        opMgrSerUtil.updateSystemSettings(prop,false);
    }



    public boolean isIntfTemplateExist(String intfName){
        boolean isExist = false;
        // intfName must not be null; surrounding spaces are ignored.
        isExist = DevicePackageHandler.getInstance().doesInterfaceExist(intfName.trim());
        return isExist;
    }
    private String getPrinterStatus(int deviceStatus, int printerStatus, int printerDetectedErrStatus) {
        String printerIntStats = "";
        try{
            // With device status 2 or 3 only printerStatus is read and the error bits are ignored.
            // In the other branch an error status of -1 adds nothing.
            if(deviceStatus == 2 || deviceStatus == 3){
                if(printerStatus == 4){
                    printerIntStats = printerIntStats+" PrinterActiveState_2";
                }
                if(printerStatus == 3){
                    printerIntStats = printerIntStats+" PrinterActiveState_1";
                }
            }
            else{
                if(printerDetectedErrStatus !=-1){
                    // the lowest 8 bits of the error status, as an 8-digit 0/1 string
                    String statsBit = Integer.toBinaryString(printerDetectedErrStatus);
                    // Longer values, including negatives whose binary form is 32 digits, keep only
                    // their last eight digits.
                    if(statsBit.length() > 8){
                        statsBit = statsBit.substring(statsBit.length()-8);
                    }
                    // Reads the 0/1 string as a decimal number only to left-pad it to eight
                    // digits, and eight binary digits always fit in an int. Example: 12 gives
                    // "1100", then "00001100".
                    statsBit = String.format("%08d", Integer.parseInt(statsBit));
                    String[] statsBitArr = statsBit.split("");
                    // Index 0 is the highest of the eight bits. Indexes 0 and 1 both map to state
                    // 3, and 2 and 3 to state 4. Indexes 4 to 7 each add their own state, index+1,
                    // so "00001100" yields "PrinterActiveState_5 PrinterActiveState_6".
                    if("1".equals(statsBitArr[0]) || "1".equals(statsBitArr[1])){
                        printerIntStats = printerIntStats+ " PrinterActiveState_3" ;
                    }
                    if("1".equals(statsBitArr[2]) || "1".equals(statsBitArr[3])){
                        printerIntStats = printerIntStats+" PrinterActiveState_4";
                    }
                    for(int i=4;i<8;i++){
                        if("1".equals(statsBitArr[i])){
                            printerIntStats = printerIntStats + " PrinterActiveState_"+(i+1);
                        }
                    }
                }
            }
            if(!printerIntStats.isEmpty()){
                // Drops the leading space that each appended state carries.
                printerIntStats = printerIntStats.substring(1);
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
            // Any failure yields an empty string, the same result as no state at all.
            return "";
        }
        return printerIntStats;
    }

    public boolean updateSnapshotDials(HttpServletRequest request,String deviceType) {
        Long deviceTypeId = DevicePackageHandler.getInstance().getDeviceTemplateID(deviceType);
        // No template for the type means no dials are changed.
        if(deviceTypeId == null){
            OpManagerLogger.printErr(4,"EnableDisableDials:::deviceTypeId is null for deviceType::"+deviceType, null);
            return false;
        }
        return addSnapShotDialGraphs(request, deviceTypeId);
    }

    public List<String> getManagedDeviceByDiscoveredTime(int maxRows, int excludeFirstN) {
        List<String> toRet = new ArrayList<String>();
        String dbType = PureServerUtils.getDatabaseName();
        String query =  "";
        // Fetches maxRows + excludeFirstN rows so that up to maxRows remain after skipping. RAID
        // rows sort first through priority 1. A missing added_time counts as 0, so such devices
        // lead within their priority. moid breaks ties, so repeated calls see the same order.
        if(dbType.equalsIgnoreCase("MSSQL"))
        {
            query = "select top "+Integer.toString(maxRows+excludeFirstN)+" mo.name, opm.category, case when opmd.added_time is NULL then 0 else opmd.added_time end as deviceAddedTime, "+
                    "case when opm.category='RAID' then 1 else 2 end as priority, mo.moid "+
                    "from opmanagerObject opm "+
                    "inner join managedObject mo on opm.name = mo.name "+
                    "left join opmDeviceDetails opmd on mo.moid = opmd.moid "+
                    "where mo.managed = 'true' or (mo.managed = 'false' and mo.status = 5) "+
                    "order by priority, deviceAddedTime, moid";
        }
        else
        {
            query = "select mo.name, opm.category, case when opmd.added_time is NULL then 0 else opmd.added_time end as deviceAddedTime, "+
                    "case when opm.category='RAID' then 1 else 2 end as priority, mo.moid "+
                    "from opmanagerObject opm "+
                    "inner join managedObject mo on opm.name = mo.name "+
                    "left join opmDeviceDetails opmd on mo.moid = opmd.moid "+
                    "where mo.managed = 'true' or (mo.managed = 'false' and mo.status = 5) "+
                    "order by priority, deviceAddedTime, moid "+
                    "limit "+Integer.toString(maxRows+excludeFirstN);
        }
        int prepdStmtID = NmsUtil.relapi.getPreparedStatementID(query);
        PreparedStatementWrapper psw = NmsUtil.relapi.fetchPreparedStatement(prepdStmtID);

        PreparedStatement prepdStmt = psw.getPreparedStatement();

        ResultSet rs = null;
        try
        {
            rs = getResultSet(prepdStmt);

            String temp = null;
            while(rs.next())
            {
                temp =  rs.getString("category");
                // RAID devices are never skipped
                if(excludeFirstN>0 && temp!=null && !temp.equalsIgnoreCase("raid")){
                    excludeFirstN--;
                    continue;
                }
                temp =  rs.getString("name");
                toRet.add(temp);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // On a query error the names gathered so far are returned.
            return toRet;
        }
        finally{
            closeResultSet(rs);
        }
        return toRet;
    }

    public List<String> getManagedGlobalURLs(int maxRows) {
        List<String> toRet = new ArrayList<String>();
        String dbType = PureServerUtils.getDatabaseName();
        String query =  "";
        // parentKey is compared with the text 'NULL', not with SQL NULL. MSSQL takes the row cap
        // as TOP and other databases as LIMIT.
        if(dbType.equalsIgnoreCase("MSSQL"))
        {
            query = "select top "+Integer.toString(maxRows)+" name from managedObject where type='URL' and classname='UrlObject' and parentKey='NULL' and managed='true'";
        }
        else
        {
            query = "select name from managedObject where type='URL' and classname='UrlObject' and parentKey='NULL' and managed='true' limit "+Integer.toString(maxRows);
        }
        int prepdStmtID = NmsUtil.relapi.getPreparedStatementID(query);
        PreparedStatementWrapper psw = NmsUtil.relapi.fetchPreparedStatement(prepdStmtID);

        PreparedStatement prepdStmt = psw.getPreparedStatement();

        ResultSet rs = null;
        try
        {
            rs = getResultSet(prepdStmt);

            while(rs.next())
            {
                toRet.add(rs.getString("name"));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return toRet;
        }
        finally{
            closeResultSet(rs);
        }
        return toRet;
    }

    public DataObject getInstalledPatchDetailsDO() throws Exception{
        // Same as passing null; errors come back as null rather than as an exception.
        return getInstalledPatchDetailsDO(null);
    }
    public DataObject getInstalledPatchDetailsDO(String status) {
        try {
            SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("InstalledPatchDetails"));
            Column col = new Column("InstalledPatchDetails","*");
            selectQuery.addSelectColumn(col);

            // Newest ID first. A null status returns every row, and a query error returns null.
            SortColumn sortCol = new SortColumn("InstalledPatchDetails","ID", false);
            selectQuery.addSortColumn(sortCol);
            
            if(status != null){
                Criteria crit = new Criteria(new Column("InstalledPatchDetails","STATUS"), status, 0);
                selectQuery.setCriteria(crit);
            }

            DataObject dObject = DataAccess.get(selectQuery);
            return dObject;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    public ArrayList<String> getNFAHighPerfBuildNumberList(){
        ArrayList<String> highPerfList = new ArrayList<String>();
        try {
            SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("InstalledPatchDetails"));
            Column col = new Column("InstalledPatchDetails","*");
            selectQuery.addSelectColumn(col);

            SortColumn sortCol = new SortColumn("InstalledPatchDetails","ID", false);
            selectQuery.addSortColumn(sortCol);
            Criteria status = new Criteria(new Column("InstalledPatchDetails","STATUS"),"SUCCESS",0);
            Criteria descriptionCri = new Criteria(new Column("InstalledPatchDetails","DESCRIPTION"), "HighPerf", 12,false);
            selectQuery.setCriteria(status.and(descriptionCri));
            DataObject dObj = DataAccess.get(selectQuery);
            if(dObj!=null && !dObj.isEmpty()){
                Iterator rowiterator = dObj.getRows("InstalledPatchDetails");
                while(rowiterator.hasNext()){
                    Row highPerfRow = (Row)rowiterator.next();
                    // A null build number throws, and the catch returns the numbers collected so
                    // far.
                    highPerfList.add(highPerfRow.get("PPM_BUILD_NUMBER").toString());
                }
            }
            return highPerfList;
        } catch (Exception ex) {
            ex.printStackTrace();
            return highPerfList;
        }
    }

}
