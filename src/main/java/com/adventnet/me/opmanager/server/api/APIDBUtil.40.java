package com.adventnet.me.opmanager.server.api;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.UserTransactionException;
import com.adventnet.me.opmanager.server.util.CriteriaDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.store.NmsStorageException;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.virtual.util.VirtualizationUtil;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Database reads and writes for the API layer. Most methods catch and print or log exceptions and
 * return empty or partial results; getVendorList, getDevicePackageList, getCategoryList and
 * getPollingObjectList rethrow instead.
 */
public class APIDBUtil {
	
	/**
	 * Any exception is printed and swallowed, so the caller cannot tell whether the update was
	 * applied.
	 */
	public void updateCriteria(Long criteriaID, String columnName, String value) {
		try {
			UpdateQueryImpl updateCriteria = new UpdateQueryImpl("ProfileCriteria");
			updateCriteria.setCriteria(new Criteria(new Column("ProfileCriteria", "CRITERIAID"), criteriaID, 0));
			updateCriteria.setUpdateColumn(columnName, value);	
			DataAccess.update(updateCriteria);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public Properties getCriteriaProp(long criteriaID, String columnName) {
		Properties prop = new Properties();
		try {
			DataObject obj = DataAccess.get("ProfileCriteria", new Criteria(new Column("ProfileCriteria", "CRITERIAID"), criteriaID, 0));
			if(!obj.isEmpty()) {
				Row row = obj.getRow("ProfileCriteria");
				// The key is the lower-cased column name, so "CLEAR" is read back as "clear". Only
				// the first ProfileCriteria row is used; with no row, or on DataAccessException,
				// the result is empty.
				prop.put(columnName.toLowerCase(), row.get(columnName));
			}
		} catch (DataAccessException e) {
			OpManagerLogger.printErr(1,"Exception occured in getting criteria from ProfileCriteria", e);
		}
		return prop;
	}
	
	public List getVirtualDeviceMonitorRuleList(long criteriaID)
	    {
	        final List toRet = new ArrayList();
	        try {
	            final DataObject obj = DataAccess.get("VirtualDeviceMonitorRuleList", new Criteria(new Column("VirtualDeviceMonitorRuleList", "CRITERIAID"), criteriaID, 0));
	            Properties monitors = VirtualizationUtil.getVIMonitorsForNotification();
	            List temp = new ArrayList();
	            if (!obj.isEmpty()) {
	                final Iterator itr = obj.getRows("VirtualDeviceMonitorRuleList");
	                while (itr.hasNext()) {
	                    final Row row = (Row) itr.next();
	                    String monitorType = (String) row.get("MONITORTYPE");
	                    temp.add(monitorType);
	                }
	            }
	            // Every monitor from getVIMonitorsForNotification is returned, not only those
	            // stored for the criteria, in the key order of that Properties object.
	            final Iterator iterator = monitors.keySet().iterator();
	            while (iterator.hasNext()) {
	                String key = (String) iterator.next();
	                Properties monitorProp = new Properties();
	                if (temp.contains(key))
	                {
	                    // selected is stored with put as a Boolean, so getProperty("selected")
	                    // returns null on these Properties and callers must read it with get.
	                    // Monitors not stored for the criteria carry no selected key at all.
	                    monitorProp.put("selected", true);
	                }
	                monitorProp.setProperty("monitorType", key);
	                monitorProp.setProperty("monitorName", monitors.getProperty(key));
	                toRet.add(monitorProp);
	            }
	        }
	        catch (DataAccessException e) {
	            OpManagerLogger.printErr(1, "Exception occured in getting monitorlist from VirtualDeviceMonitorRuleList", e);
	        }
	        return toRet;
	    }
	
	/**
	 * Failures are printed, not thrown.
	 */
	public void addDataObject(DataObject dataObj) {
		try {
			DataAccess.add(dataObj);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void updateRuleList(final String[] monitors, final Long criteriaID, DataObject dObj,final String tableName,final String columnName, boolean typeChange) {
        try {
            // The old rows are deleted in the database at once, but the new rows only go into dObj
            // and are stored only when the caller persists it. If the delete fails, nothing is
            // added.
            final boolean delete = this.deleteRule(criteriaID, tableName);
            if (!delete) {
                return;
            }
            for (final String str : monitors) {
                // Empty strings are skipped. With typeChange, a non-numeric entry makes
                // Long.valueOf throw NumberFormatException, which the outer catch takes, ending
                // the loop; rows added before it stay in dObj.
                if (!str.equalsIgnoreCase("")) {
                    final Row row = new Row(tableName);
                    row.set("CRITERIAID", criteriaID);
                    row.set(columnName, typeChange ? Long.valueOf(str) : str);
                    try {
                        dObj.addRow(row);
                    }
                    catch (Exception en) {
                        en.printStackTrace();
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
	
	public List getRuleList(long criteriaID, String tableName, String columnName) {	
		final List toRet = new ArrayList();
		try {
			DataObject obj = DataAccess.get(tableName, new Criteria(new Column(tableName, "CRITERIAID"), criteriaID, 0));
			Iterator itr = obj.getRows(tableName); 
			while(itr.hasNext()){
				Row r = (Row)itr.next();	
				// Each value is turned into a String, so a null column value becomes the text
				// "null".
				toRet.add(r.get(columnName)+"");
			}
		}catch (DataAccessException ex){
			OpManagerLogger.printErr(1, "Exception occurred while getting criteria properties for the table " + tableName, ex);
		}
		return toRet;
	}
	
	 public boolean deleteRule(final Long criteriaID, final String tableName) {
	        boolean flag = true;
	        try {
	            // Rows are deleted one at a time; a failure stops the loop and returns false, and
	            // rows already deleted stay deleted. No matching rows returns true.
	            final DataObject dbObj = CriteriaDBUtil.getInstance().getServicesListDO(criteriaID, tableName);
	            final Iterator itr = dbObj.getRows(tableName);
	            while (itr.hasNext()) {
	                final Row row = (Row) itr.next();
	                DataAccess.delete(row);
	            }
	        }
	        catch (Exception e) {
	            flag = false;
	            e.printStackTrace();
	        }
	        return flag;
	    }
	
	public void addNotificationSeverities(String[] severities, Long criteriaID, DataObject dataOb) {	
		try {
			// Stored severities for the criteria are deleted right away, while the replacements
			// only go into dataOb for the caller to persist. A null severities array ends in the
			// catch after the delete has already run.
			DataAccess.delete(new Criteria(new Column("NotificationSeverity", "CRITERIAID"), criteriaID, 0));
			for (int i=0; i<severities.length; i++){
				String sev = severities[i];
				Row row = new Row("NotificationSeverity");
				row.set("CRITERIAID", criteriaID);
				row.set("SEVERITY", sev);
				dataOb.addRow(row);
			}
		} catch (Exception ex){
			ex.printStackTrace();
		}
	}
	
	public Properties getNotificationSeverities(long criteriaID) {	
		Properties prop = new Properties();
		try {
			DataObject obj = DataAccess.get("NotificationSeverity", new Criteria(new Column("NotificationSeverity", "CRITERIAID"), criteriaID, 0));
			if(!obj.isEmpty()) {
				Iterator itr = obj.getRows("NotificationSeverity"); 
				while(itr.hasNext()){
					Row r = (Row)itr.next();
					String sev = (String) r.get("SEVERITY"); 
					// Keys are the stored SEVERITY strings; one that is not an integer throws
					// NumberFormatException, which is not caught here and reaches the caller.
					prop.put(sev, NmsUtil.GetString(SeverityInfo.getInstance().getName(Integer.parseInt(sev))));
				}
			}
			// Severity 5 is added unless the CLEAR column of the criteria is "no" in any letter
			// case. Without a ProfileCriteria row the Properties is empty and 5 is not added.
			Properties criteriaProp = getCriteriaProp(criteriaID, "CLEAR");
			if(!criteriaProp.isEmpty()){
				if((!"no".equalsIgnoreCase(((String)criteriaProp.get("CLEAR".toLowerCase())))))
				{
					prop.put("5", NmsUtil.GetString(SeverityInfo.getInstance().getName(5)));
				}
			}
		} catch (DataAccessException e) {
			OpManagerLogger.printErr(1, "Exception occured in gettting Notification Severities", e);
		}
		return prop;
	}
	
	public Map getCategories() {
		// LinkedHashMap keeps the ascending CATEGORYNAME order of the query; keys are CATEGORYID,
		// values the localized names. On an error the entries read so far are returned.
		final LinkedHashMap toRet = new LinkedHashMap();	
		
			try {
				SelectQueryImpl sqi =new SelectQueryImpl(new Table("CategoryDefinition"));
				sqi.addSelectColumn(new Column("CategoryDefinition", "*"));
				sqi.addSortColumn(new SortColumn("CategoryDefinition", "CATEGORYNAME", true));
				DataObject catDO =  DataAccess.get(sqi);
				Iterator catRows = catDO.getRows("CategoryDefinition");
				while (catRows.hasNext())
				{
					Row catRow = (Row)catRows.next();
					toRet.put(catRow.get("CATEGORYID"), NmsUtil.GetString(catRow.get("CATEGORYNAME").toString()));		
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
        return toRet;
	}
	
	public List categoryList(){
		final List catList = new ArrayList();
		
		try {
			SelectQueryImpl sqi =new SelectQueryImpl(new Table("CategoryDefinition"));
			sqi.addSelectColumn(new Column("CategoryDefinition", "*"));
			sqi.addSortColumn(new SortColumn("CategoryDefinition", "CATEGORYNAME", true));
			DataObject catDO =  DataAccess.get(sqi);
			Iterator catRows = catDO.getRows("CategoryDefinition");
			while (catRows.hasNext())
			{
				Row catRow = (Row)catRows.next();
				catList.add(catRow.get("CATEGORYNAME").toString());		
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return catList;
	}
	
	public HashMap getBviewList() {
		List displayNameList = new ArrayList();
		List bvNameList = new ArrayList();
		try {
			SelectQueryImpl sqi =new SelectQueryImpl(new Table("ManagedObject"));
			sqi.addSelectColumn(new Column("ManagedObject", "OWNERNAME"));
			sqi.addSelectColumn(new Column("ManagedObject", "NAME"));
			sqi.addSelectColumn(new Column("ManagedObject", "DISPLAYNAME"));				
			sqi.addJoin(new Join("ManagedObject", "BusinessViewDetails", new String[]{"NAME"},new String[]{"GROUPNAME"},2));
			// Only business views with FROMCENTRAL false are listed.
			sqi.setCriteria(new Criteria(new Column("BusinessViewDetails", "FROMCENTRAL"), false, 0));
			DataObject bview =  DataAccess.get(sqi);
			Iterator bvrows = bview.getRows("ManagedObject");				
			while(bvrows.hasNext()){
				Row bvRow = (Row)bvrows.next();
				displayNameList.add(bvRow.get("DISPLAYNAME"));
				bvNameList.add(bvRow.get("NAME"));
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		HashMap toRet = new HashMap();
		// Both lists are filled from the same row, so one index refers to the same business view
		// in bvNameList and bvList.
		toRet.put("bvNameList", bvNameList);
		toRet.put("bvList", displayNameList);
		return toRet;
	}
	
	public List getLogFileList(){
		List toRet = new ArrayList();
		try {
			// ID is selected but only logFile values are returned, with no sort order requested.
			SelectQueryImpl sqi = new SelectQueryImpl(new Table("EventLogFile"));
			sqi.addSelectColumn(new Column("EventLogFile", "ID"));
			sqi.addSelectColumn(new Column("EventLogFile", "logFile"));
			DataObject logfile = DataAccess.get(sqi);
			Iterator bvrows = logfile.getRows("EventLogFile");				
			while(bvrows.hasNext()){
				Row bvRow = (Row)bvrows.next();
				toRet.add(bvRow.get("logFile"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return toRet;
	}
	
	
	/**
	 * Returns the names whose request values do not match NUMBERPATTERN; an empty list means all
	 * matched. A missing parameter gives null, on which Pattern.matcher throws
	 * NullPointerException.
	 */
	public List isNumeric(HttpServletRequest request, String[] name){
		List list = new ArrayList();
		for(String num : name) {
			if(!OpManagerUtil.NUMBERPATTERN.matcher(request.getParameter(num)).matches())
				list.add(num);
		}
		return list;
		
	}
	
	public List getVendorList() throws Exception {
		List toRet = new ArrayList();
		ResultSet rs = null;
		PreparedStatement ps = null;
		try{
		// Vendor names come back sorted by NAME; an exception is rethrown after closing.
		String query = "SELECT NAME from VENDORDETAILS order by NAME";
		rs = TopoDBUtil.getInstance().getResultSet(ps,query,null,null);
		while(rs.next()){
		toRet.add(rs.getString(1));
		}
		}catch(Exception e){
			throw e;
		}
		finally{
	        OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
            }
  return toRet;
		}
	
	 /**
	  * Returns the names quoted and comma-separated with no trailing comma, e.g.
	  * 'WirelessAccessPoint','MerakiRadio','MerakiVision','MerakiCellularGateway', for use inside
	  * a NOT IN list.
	  */
	 public String getAPCategoryQry(){
	    	String categories[] = "WirelessAccessPoint,MerakiRadio,MerakiVision,MerakiCellularGateway".split(",");
	    	StringBuffer catQry = new StringBuffer("");
	    	for(String category : categories){
	    		catQry.append("'"+category+"',");
	    	}
	    	// The guard keeps setLength from getting a negative length if the list were empty.
	    	if(catQry.length() > 0){
	    		catQry.setLength(catQry.length()-1);
	    	}
	    	return catQry.toString();
	    }
	
    public List getDevicePackageList() throws Exception {
        return getDevicePackageList(false);
    }
    
	public List getDevicePackageList(final boolean excludeStorage) throws Exception {
        return getDevicePackageList(excludeStorage, null);
    }
	
    public List getDevicePackageList(final boolean excludeStorage,final String vendor) throws Exception {
        return getDevicePackageList(excludeStorage, vendor, false);
    }
    
    /**
     * Chooses one of four queries: vendor with or without category exclusions, exclusions only, or
     * all packages. Results are DEVICETYPE values in ascending order, and exceptions are rethrown
     * after the statement and result set are closed.
     */
    public List getDevicePackageList(final boolean excludeStorage,final String vendor, boolean excludeAp) throws Exception {
        final List toRet = new ArrayList();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String query ="";
            if (vendor != null) {
                if (excludeStorage || excludeAp) {
                    // Same exclusion list as the query without a vendor, plus a join to
                    // VendorDetails filtered by NAME=?.
                    query = "select DEVICETYPE from DevicePackage inner join DevicePackageToCategory on DevicePackage.devicetypeid=DevicePackageToCategory.devicetypeid inner join CategoryDefinition on CategoryDefinition.categoryid=DevicePackageToCategory.categoryid JOIN DevicePackageToVendor ON DEVICEPACKAGE.DEVICETYPEID=DevicePackageToVendor.DEVICETYPEID JOIN VendorDetails ON DevicePackageToVendor.VENDORID=VendorDetails.VENDORID where (categoryname not in (''";
                    if(excludeStorage)
                    {
                        query += ",'RAID','FCSwitch','TapeLibrary'";
                    }
                    if(excludeAp)
                    {
                    	query += "," +getAPCategoryQry() ;
                    }
                  query += ") AND NAME=?) order by DEVICETYPE";
                }
                else {
                    query = "select DEVICETYPE from DEVICEPACKAGE JOIN DevicePackageToVendor ON DEVICEPACKAGE.DEVICETYPEID=DevicePackageToVendor.DEVICETYPEID JOIN VendorDetails ON DevicePackageToVendor.VENDORID=VendorDetails.VENDORID where NAME=? order by DEVICETYPE";
                }
            }
            else if (excludeStorage || excludeAp) {
                // The leading '' entry lets every appended group start with a comma;
                // excludeStorage alone yields not in ('','RAID','FCSwitch','TapeLibrary').
                query = "select DEVICETYPE from DevicePackage inner join DevicePackageToCategory on DevicePackage.devicetypeid=DevicePackageToCategory.devicetypeid inner join CategoryDefinition on CategoryDefinition.categoryid=DevicePackageToCategory.categoryid where categoryname not in (''";
                if(excludeStorage)
                {
                    query += ",'RAID','FCSwitch','TapeLibrary'";
                }
                if(excludeAp)
                {
                	query += "," +getAPCategoryQry();
                }
                query += ") order by DEVICETYPE";
            }
            else {
                query = "SELECT DEVICETYPE from DevicePackage order by DEVICETYPE";
            }
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
            // only the vendor queries carry a parameter
            if (vendor != null) {
                ps.setString(1,vendor);
            }
			rs = ps.executeQuery();
            while (rs.next()) {
                toRet.add(rs.getString(1));
            }
        }
        catch (Exception e) {
            throw e;
        }
        finally {
        	OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return toRet;
    }
	
	public Map getCategoryList() throws Exception
    {
               return getCategoryList(false);
    }
    public Map getCategoryList(boolean excludeUnknown) throws Exception
    {
    	return getCategoryList(excludeUnknown,false);
    }
    public Map getCategoryList(boolean excludeUnknown, boolean excludeStorage)  throws Exception
    {
    	return getCategoryList(excludeUnknown,excludeStorage,false,false);
    }

    public Map getCategoryList(boolean excludeUnknown, boolean excludeStorage,boolean excludeWLC,boolean excludeIPMI)  throws Exception
    {
    	return getCategoryList(excludeUnknown,excludeStorage,excludeWLC,excludeIPMI,false,false);  
    }
    
	public Map getCategoryList(boolean excludeUnknown, boolean excludeStorage,boolean excludeWLC,boolean excludeIPMI, boolean excludeAP,boolean excludeUCS) throws Exception
    {

        // A TreeMap sorts by CATEGORYNAME in natural String order whatever order the rows arrive
        // in; a repeated name keeps the last MAPDISPLAY.
        final Map toRet = new TreeMap();
       
        ResultSet rs = null;
        PreparedStatement ps = null;
        String query = null;
        try {
            query = "SELECT CATEGORYNAME,MAPDISPLAY FROM CategoryDefinition";
            if(excludeUnknown || excludeStorage || excludeWLC || excludeIPMI || excludeAP || excludeUCS){
                query +=" WHERE CategoryDefinition.CATEGORYNAME NOT IN (" ; 
                if(excludeUnknown){
                	query+="'Unknown',";
                }
                if(excludeStorage){
                 	query+="'RAID','FCSwitch','TapeLibrary',";
                 }
                if(excludeAP){
                	query+="'WirelessAccessPoint','MerakiRadio','MerakiVision','MerakiCellularGateway',";
                 }
                 if(excludeWLC){
                 	// WirelessAccessPoint is also listed under excludeAP; naming it twice in NOT
                 	// IN does not change the result.
                 	query+="'WirelessAccessPoint','WirelessLANController','MerakiController', 'SDN',";
                 }
                 if(excludeIPMI){
                 	query+="'IPMI',";
                 }
                 if(excludeUCS){
                 	query+="'UCS'";
                 }
              // excludeUCS appends no trailing comma, so the trim only matters when another flag
              // came last; excludeUnknown with excludeIPMI yields NOT IN ('Unknown','IPMI').
              query = query.endsWith(",") ? query.substring(0, query.length() - 1) : query;
              query+=")";
            }
            rs = TopoDBUtil.getInstance().getResultSet(ps,query,new ArrayList(),new ArrayList());
            while(rs.next()){
            rs.getString(1);
	    toRet.put(rs.getString(1), NmsUtil.GetString(rs.getString(2)));
            }
        }
        catch (Exception e) {
            throw e;
        }
        finally {
        	OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return toRet;
    }
   
    public Map getPollingObjectList(String deviceName) throws Exception {
        final Map toRet = new HashMap();
        PreparedStatement ps=null;
        ResultSet rs=null;
        String query=null;
        String qry = null;
        try{
        	query="select PolledData.NAME,POLICYNAME,DISPLAYNAME,PROTOCOL from GRAPHTOPOLLMAP INNER JOIN PolledData ON GRAPHTOPOLLMAP.POLLID=PolledData.ID INNER JOIN GRAPHDETAILS on GRAPHTOPOLLMAP.GRAPHID=GRAPHDETAILS.GRAPHID "+ OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("PolledData.AGENT", APIUtil.getInstance().getUserName()) +" where POLLEDDATA.NAME NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM') " ;
       
            	// null or "All" in any letter case covers every device; any other value limits the
            	// query to that AGENT and binds the single placeholder below.
            	if(deviceName != null && !deviceName.equalsIgnoreCase("All")){	        	
                 	query+="and AGENT =?";
             	}
      query+=" order by DISPLAYNAME";     
            ps = ConnectionPool.getInstance().getPreparedStatement(query);
            if(deviceName != null && !deviceName.equalsIgnoreCase("All")){
                ps.setString(1, deviceName);
            }
            rs=ps.executeQuery();
            while(rs.next())
            {
              String name = rs.getString(1);
              String policyname = rs.getString(2);
              String dbkey = name;
              String displayName = rs.getString(3);
              if(!name.equals(policyname)){
                displayName += "-"+name;
                // When NAME differs from POLICYNAME the key is composite: NAME "CPU", POLICYNAME "
                // P1 ", DISPLAYNAME "Util" and protocol "SNMP" give key "P1#CPU" and value
                // "Util-CPU (SNMP)". A later row with the same key overwrites the earlier one.
                dbkey = policyname.trim()+"#"+dbkey.trim();
              }
              toRet.put(dbkey, displayName+" ("+rs.getString(4)+")");    
            }
            
            qry = "select * from PolledData where name = 'IntfStats'";
            if(deviceName != null && !deviceName.equalsIgnoreCase("All")){
            	qry+="and AGENT = ?";
            }
            ps = ConnectionPool.getInstance().getPreparedStatement(qry);
            if(deviceName != null && !deviceName.equalsIgnoreCase("All")){
                ps.setString(1, deviceName);
            }
            rs = ps.executeQuery();
            // Any PolledData row named IntfStats adds one fixed "IntfStats" entry shown as
            // "Interfaces".
            if(rs.next()){
            toRet.put("IntfStats","Interfaces");
            }
        }
        catch(Exception e){
            throw e;
        }
        finally{
            try{
                if(rs!=null){
                    rs.close();
                }
            }
            catch(Exception e){
                throw e;
            }
            try{
                if(ps!=null){
                    ps.close();
                }
            }
            catch(Exception e){
            }
        }
        return toRet;
    }
    
    /**
     * Looks up by CREDENTIALNAME; with several matches the first row's values are used, and with
     * none the Properties is empty. Both values are stored as Strings.
     */
    public Properties getCredentialDetails(String credentialName) throws DataAccessException{
		Properties toRet = new Properties();
		String type=null;
		String credentialId=null;
		SelectQuery credType=new SelectQueryImpl(new Table("CredentialManager"));
		credType.addSelectColumn(new Column("CredentialManager","*"));
		Criteria credCriteria=new Criteria(new Column("CredentialManager","CREDENTIALNAME"),credentialName,0);
		credType.setCriteria(credCriteria);
		DataObject credDO=DataAccess.get(credType);
		if(!credDO.isEmpty()){
			type=credDO.getFirstValue("CredentialManager","TYPE").toString();
			credentialId = credDO.getFirstValue("CredentialManager","CREDENTIALID").toString();
			toRet.setProperty("type", type);
			toRet.setProperty("credentialId", credentialId);
		}
		return toRet;
	}
    
    public Map getCredMappedDevices(String credentialID, String credentialType ) throws DataAccessException, NmsStorageException, UserTransactionException, SQLException{
    	return getCredMappedDevices(credentialID, credentialType ,false);
    }
    
}
