package com.adventnet.me.opmanager.server.api;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.UserTransactionException;
import com.adventnet.me.opmanager.server.discovery.FillCredentialDetails;
import com.adventnet.me.opmanager.server.filefolder.FileMonitorDBUtil;
import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.server.process.ProcessMonitorDBUtil;
import com.adventnet.me.opmanager.server.report.ReportingAPI;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OIDDataUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.WindowsMgmtUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.store.NmsStorageException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class APIDBUtil {	

	private Map getDataForToday(String nameOfTheMO, String instance, Vector chartsVect,String statsTableName,
	List filterGraphs, Long startTime, Long endTime, boolean isGraphView) {
		Properties pdVsOids = new Properties();
		Map toRet = new HashMap();
		Enumeration enu = chartsVect.elements();
		while(enu.hasMoreElements()) {
			Hashtable chartHash = (Hashtable) enu.nextElement();
			String chartName = (String) chartHash.get("Name");
			// A null filterGraphs means every chart is included.
			if(filterGraphs != null && !filterGraphs.contains(chartName)){
				continue;
			}
			Vector chartInfoVect = (Vector) chartHash.get("ChartInfo");
			Map chartMap = new HashMap();
			chartMap.put("yAxis", chartHash.get("yaxisLabel"));
			Enumeration enu1 = chartInfoVect.elements();
			while (enu1.hasMoreElements()) {
				Properties chartInfoProps = (Properties) enu1.nextElement();
				// Polled data names from every chart, MemoryUtilization included, are still
				// queried even though that chart's own map is discarded below.
				pdVsOids.setProperty(chartInfoProps.getProperty("PolledDataName"), chartInfoProps.getProperty("oid"));
				chartMap.put(chartInfoProps.getProperty("PolledDataName"), new ArrayList());
			}
			if (chartName.equals("MemoryUtilization")) {
				//The memory chart is replaced by separate memory and CPU utilization charts
				chartMap = new HashMap();
				chartMap.put("CiscoMemoryUtilization", new ArrayList());
				chartMap.put("yAxis", "Percentage (%)");
				toRet.put("CiscoMemoryUtilization", chartMap);
				chartMap = new HashMap();
				chartMap.put("RouterCPUUtilization", new ArrayList());
				chartMap.put("yAxis", "Percentage (%)");
				toRet.put("RouterCPUUtilization", chartMap);
			}else {
				toRet.put(chartHash.get("Name"), chartMap);
			}
		}
		if(pdVsOids.isEmpty()){
			return new HashMap();
		}
		// Default range runs from local midnight today up to now.
		if(startTime == null || endTime == null){
			Date startDateSel = new Date();
			Date endDateSel = new Date();
			startDateSel.setHours(0);
			startDateSel.setMinutes(0);
			startDateSel.setSeconds(0);
			startTime = startDateSel.getTime();
			endTime = endDateSel.getTime();
		}
		Map output = new HashMap();
			List<String> tableList = getStatsDataTableList(startTime, endTime, null, null, isGraphView);
			if(tableList != null && tableList.contains("error")){
				// The error code is returned along with the empty chart skeletons already in
				// toRet.
				toRet.put("error", 8314);
				return toRet;
			} 
			for(String tableName:tableList){
				//Fetch the data here.
				Map outputData = getTodayDataForRouter(nameOfTheMO, pdVsOids,
						instance, startTime, endTime,tableName);
				Iterator outputItr = outputData.keySet().iterator();
				while(outputItr.hasNext()){
					List existValList = null;
					String keyStr = (String) outputItr.next();
					// Rows for the same series from several stats tables are appended in table
					// order.
					if(output.containsKey(keyStr)){
						existValList = (List)output.get(keyStr);
					} else {
						existValList = new ArrayList();
					}
					List valueList = (List) outputData.get(keyStr);
					existValList.addAll(valueList);
					output.put(keyStr, existValList);
				}
			}
		//Fill the charts with the fetched data and collect the series that have no data
		Iterator itr = toRet.keySet().iterator();
		// Maps each empty series to its chart name. Removal happens in a second pass because
		// removing from a keySet while iterating it throws ConcurrentModificationException.
		// Replacing the value of an existing key is allowed during iteration.
		Properties failedProp = new Properties();
		while(itr.hasNext()){
			String name = (String)itr.next();
			Map temp = (Map) toRet.get(name);
			Iterator chartItr = temp.keySet().iterator();
			while(chartItr.hasNext()){
				String key = (String) chartItr.next(); 
				if (output.containsKey(key) && !((List) output.get(key)).isEmpty()) {
					((Map) toRet.get(name)).put(key, output.get(key));
				} else {
					// yAxis is chart metadata, not a series, so it is never removed.
					if("yAxis".equalsIgnoreCase(key)){
						continue;
					}
					failedProp.setProperty(key, name);
				}
			}
		}
		if(!failedProp.isEmpty()){
			Iterator iterator = failedProp.keySet().iterator();
			while(iterator.hasNext()){
				String key = (String)iterator.next();
				String chartName = (String) failedProp.getProperty(key);
				((Map) toRet.get(chartName)).remove(key);
			}
		}
		return toRet;
	}
	
	/**
	 * Precondition: pdVsOids must hold at least one key, since the first nextElement() has no
	 * hasMoreElements() guard. getDataForToday returns early when it is empty.
	 */
	private Map getTodayDataForRouter(String agent,Properties pdVsOids, String instance, long startTime, long endTime,String statsTableName) {
		PreparedStatement ps = null;
		StringBuffer sb = new StringBuffer("select NAME,VAL,TTIME from PolledData,");
		sb.append(statsTableName);
		sb.append(" as st where ID=POLLID AND INSTANCE=?");
		sb.append(" AND TTIME>=");
		sb.append(startTime);
		sb.append(" AND TTIME<=");
		sb.append(endTime);
		sb.append(" AND AGENT=?");
		Enumeration en = pdVsOids.keys(); //No I18N
		HashMap tempHash = new HashMap();
		Map toReturn = new HashMap();
		List<String> nameOidParams = new ArrayList<String>();
		String name = (String) en.nextElement();
		// The OR group is opened only when the first key is not a Misses series. The closing
		// parenthesis is appended only in this branch, so the brackets stay balanced.
		if (!name.endsWith("Misses")) {
			sb.append(" AND ((NAME=? AND OID=?)");
			nameOidParams.add(name);
			nameOidParams.add(pdVsOids.getProperty(name));
			while (en.hasMoreElements()) {
				name = (String) en.nextElement();
				if (!name.endsWith("Misses")) {
					sb.append(" OR (NAME=? AND OID=?)");
					nameOidParams.add(name);
					nameOidParams.add(pdVsOids.getProperty(name));
				} else {
					// Series whose name ends in "Misses" are not read from the stats table. They
					// come from ReportingAPI with a tab-joined key of name, agent and OID, and
					// SaveAbsolutes set. Their "x" values are Doubles, while the SQL path yields
					// Longs.
					String pollDataKey = name + "\t" + agent + "\t" + pdVsOids.getProperty(name);
					Properties props = new Properties();
					props.setProperty("SaveAbsolutes", "true");
					Properties prop = ReportingAPI.getInstance().getCollectedDataForDevice(instance, pollDataKey, startTime, endTime, props);
					Double[] timeArr = (Double[]) (Double[]) prop.get("Times");
					Double[] values = (Double[]) (Double[]) prop.get("Values");
					List list = new ArrayList();
					if (values != null && values.length > 0) {
						for (int i = 0; i < values.length; i++) {
							Properties temp = new Properties();
							temp.put("y", values[i]);
							// Assumes Times is at least as long as Values; only Values is checked
							// for null and length.
							temp.put("x", timeArr[i]);
							list.add(temp);
						}
					}
					toReturn.put(name, list);
				}
			}
			sb.append(")");
		}
		// Ascending TTIME keeps each series chronological. The caller concatenates tables in list
		// order without re-sorting.
		sb.append(" ORDER BY TTIME asc");
		String query = sb.toString();
		ResultSet rs = null;
		try {
			ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
			// Bind order must follow placeholder order: INSTANCE first, AGENT second, then
			// NAME/OID pairs in the order they were appended to the query.
			ps.setString(1, instance);
			ps.setString(2, agent);
			int paramIndex = 3;
			for (String param : nameOidParams) {
				ps.setString(paramIndex++, param);
			}
			rs = ps.executeQuery();
			rs = getResultSet(ps);
			while (rs.next()) {
				name = rs.getString(1);
				ArrayList valAndTime = (ArrayList) tempHash.get(name);
				if (valAndTime == null) {
					valAndTime = new ArrayList();
					tempHash.put(name, valAndTime);
				}
				// Each series is kept as a flat list alternating value, time. The loop below reads
				// it back two entries at a time, so both adds must stay together and in this
				// order.
				valAndTime.add(new Double(rs.getLong(2)));
				valAndTime.add(new Long(rs.getLong(3)));
			}
		} catch (UserTransactionException e) {
			OpManagerLogger.printErr(1, "UserTransactionException occured while fetching router snapshot graphs", e); //No I18N
		} catch (NmsStorageException e) {
			OpManagerLogger.printErr(1, "NmsStorageException occured while fetching router snapshot graphs", e); //No I18N
		} catch (SQLException e) {
			OpManagerLogger.printErr(1, "SQLException occured while fetching router snapshot graphs", e); //No I18N
		} finally {
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
		}
		//Got all the data from the table. Now get it arranged
		Iterator it = tempHash.keySet().iterator();
		while (it.hasNext()) {
			name = (String) it.next();
			ArrayList al = (ArrayList) tempHash.get(name);
			List list = new ArrayList();
			int i = 0;
			Iterator itr = al.iterator();
			while (itr.hasNext()) {
				Properties prop = new Properties();
				prop.put("y", itr.next());
				prop.put("x", itr.next());
				list.add(prop);
				i++;
			}
			toReturn.put(name, list);
		}
		return toReturn;
	}
	public boolean addMIBRow(Properties p){
		try{
			// Positional insert: the eight values must match the column order of MIBDETAILS. A
			// missing property is bound as null. Returns false on any database error.
			PreparedStatement psIns = ConnectionPool.getInstance().getRestAPIPreparedStatement("INSERT INTO "
						+ "MIBDETAILS VALUES(?,?,?,?,?,?,?,?)"); //No i18n
				psIns.setString(1, p.getProperty("MIBFILENAME")); //no i18n
				psIns.setString(2, p.getProperty("MIBMODNAME")); //no i18n
				psIns.setString(3, p.getProperty("ENTSTR"));  //No i18n
				psIns.setString(4, p.getProperty("TRAPVERSION")); //no i18n
				psIns.setString(5, p.getProperty("TRAPNAME")); //no i18n
				psIns.setString(6, p.getProperty("TRAPOID")); //no i18n
				psIns.setString(7, p.getProperty("TRAPTYPE"));  //No i18n
				psIns.setString(8, p.getProperty("TRAPDESC"));  //No i18n
				getResultSet(psIns);
			return true;
		} catch (SQLException sqe) {
			OpManagerLogger.printErr(1, "SQLExcpetion occured while inserting rows into MIBDETAILS", sqe); //NO I18N
			return false;
		} catch (NmsStorageException ex) {
			OpManagerLogger.printErr(1, "NmsStorageException occured while inserting rows into MIBDETAILS", ex); //NO I18N
			return false;
		} catch (UserTransactionException ex) {
			OpManagerLogger.printErr(1, "UserTransactionException occured while inserting rows into MIBDETAILS", ex); //NO I18N
			return false;
		}
	}

	public Map getAvailDevFileFolder(Long monitorID, String monitorType, String protocol) throws Exception{
    	// Any monitorType other than "FILE" is treated as a folder monitor.
    	String tableName = monitorType.equals("FILE") ? "filemonitors" : "foldermonitors";
    	String fieldName = monitorType.equals("FILE") ? "filemonitorid" : "foldermonitorid";
    	// Only "wmi" (any case) selects Windows types. Every other protocol selects types starting
    	// with "lin". Types starting with "Hyper" are included either way.
    	String winOrLin = protocol.equalsIgnoreCase("wmi") ? "Win" : "lin";
    	StringBuffer sqlAvailDevQry = null; 
		try{
	    	sqlAvailDevQry = new StringBuffer("select MOID,DISPLAYNAME from ManagedObject join OpManagerObject on OpManagerObject.NAME=ManagedObject.NAME "); //No I18N
			sqlAvailDevQry.append("and (TYPE like '"+winOrLin+"%' or TYPE like 'Hyper%') join CategoryDefinition on CategoryDefinition.CATEGORYNAME=OpManagerObject.CATEGORY left join ParentCategory on "); //No I18N
			sqlAvailDevQry.append("CategoryDefinition.CATEGORYID = ParentCategory.CATEGORYID where (CategoryDefinition.CATEGORYNAME in ( 'Server','Desktop','DomainController') or "); //No I18N
			// Lists server, desktop and domain controller devices, matched by own or parent
			// category, that are not yet associated with this template. getSelectedDevFileFolder
			// returns the associated ones.
			sqlAvailDevQry.append("ParentCategory.PARENTNAME in ('Server','Desktop','DomainController')) and MOID NOT IN "); //No I18N
			sqlAvailDevQry.append("(select deviceid from filemonitorsvsmoid fmvsmoid left join "); //No I18N
			sqlAvailDevQry.append("filemonitorsvstemplateid fmvstempid on fmvsmoid.filefoldermonitorid=fmvstempid.monitorid "); //No I18N
			sqlAvailDevQry.append("left join filemonitortemplates fmtemp on fmvstempid.templateid=fmtemp.filefoldermonitorid left join "); //No I18N
			sqlAvailDevQry.append(tableName+" fm on fmtemp.filefoldermonitorid=fm."+fieldName); //No I18N  
		    sqlAvailDevQry.append(" where fmtemp.filefoldermonitorid="+monitorID); //No I18N
		    sqlAvailDevQry.append(") order by DISPLAYNAME");//No i18n
		} catch(Exception e){
			e.printStackTrace();
		}
		return FileMonitorDBUtil.getInstance().getSelectQryList(sqlAvailDevQry.toString());
    }
    
    public Map getSelectedDevFileFolder(Long monitorID, String monitorType) throws Exception{
    	String tableName = monitorType.equals("FILE") ? "filemonitors" : "foldermonitors";
    	String fieldName = monitorType.equals("FILE") ? "filemonitorid" : "foldermonitorid";
    	StringBuffer sqlSelDevQry = null;
		try{
			sqlSelDevQry = new StringBuffer("select MOID,mo.DISPLAYNAME from ManagedObject mo where MOID in (select deviceid from filemonitorsvsmoid fmvsmoid left join "); //No I18N
  			sqlSelDevQry.append(	"filemonitorsvstemplateid fmvstempid on fmvsmoid.filefoldermonitorid=fmvstempid.monitorid ");//No I18N
  			sqlSelDevQry.append(	"left join filemonitortemplates fmtemp on fmvstempid.templateid=fmtemp.filefoldermonitorid left join ");//No I18N
		    sqlSelDevQry.append( tableName+" fm on fmtemp.filefoldermonitorid=fm."+fieldName); //No I18N  
		    sqlSelDevQry.append(	" where fmtemp.filefoldermonitorid="+monitorID); //No I18N
		    sqlSelDevQry.append(	") order by mo.DISPLAYNAME"); //No I18N
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return FileMonitorDBUtil.getInstance().getSelectQryList(sqlSelDevQry.toString());
    }
    private String escape(String str){
    	// Null and empty strings are returned unchanged; anything else goes through parseXMLChar.
    	return str !=null && !str.equals("") ? OpManagerUtil.getInstance().parseXMLChar(str):str;
    }
    
    public Map getProtocolsList(Long deviceID){
    	Map protocolMap = new HashMap();
    	try
    	{
    		boolean showWindows = WindowsMgmtUtil.doesOpMSupportWinMgmt();
	    	OpManagerObject opmObj = OpManagerDBUtil.getInstance().getOpmObj(deviceID);
	    	List<String> protocolList = new ArrayList<String>();
	    	String vendorName = MODBUtil.getInstance().getVendorName(opmObj.getType());
	    	// SNMP, when enabled, is always the first entry.
	    	if(opmObj.getIsSNMP()){
	    		protocolList.add("SNMP"); //No I18N
	    	}
	        // ESX and Xen servers get only SNMP, which may leave the list empty.
	        if(opmObj.getType().toLowerCase().equals("esxserver") || opmObj.getType().toLowerCase().equals("xenserver"))
	        {
	        	protocolMap.put("protocolList",protocolList);
	        	return protocolMap;
	        }
    		if(vendorName!=null)
    		{
		    	// Microsoft devices get WMI only when Windows management is supported. Other known
		    	// vendors get CLI.
		    	String wmiOrCli = vendorName.equalsIgnoreCase("microsoft") ?  (showWindows ? "WMI":null):"CLI";//No I18N
		    	if(wmiOrCli!=null){
		    		protocolList.add(wmiOrCli);
		    	}
    		}else{
    			// With no vendor from MODBUtil, the name from OID data is added as the list entry
    			// itself.
    			vendorName = OIDDataUtil.getInstance().getVendorName(opmObj.getName());
    			protocolList.add(vendorName);
    		}
	    	protocolMap.put("protocolList",protocolList); //No I18N
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return protocolMap;
    }
    
    public List<Properties> getCredentialsList(String protName, Long deviceID){
    	List<Properties> toReturn = new ArrayList<Properties>();
    	try
    	{
    		FillCredentialDetails fillCredentDetails=new FillCredentialDetails();
    		HashMap credMap = fillCredentDetails.getCredentialsByType();
    		OpManagerObject opmObj = OpManagerDBUtil.getInstance().getOpmObj(deviceID);
    		HRDetails hrd = HostResourceAPI.getInstance().getObject(opmObj.getName(), opmObj.getType());
    		String credName = null;
    		Vector credList;
    		Properties hrProp = null;
    		if(protName.equals("WMI"))
    		{
    			credList = (Vector)credMap.get("windows");
    			credName = ProcessMonitorDBUtil.getInstance().getDevAssociatedCred("WMICredentialMap",deviceID);
    			// Host resource login details are filled in only when no credential is associated
    			// with the device.
    			if(credName==null && hrd != null){
    				hrProp = hrd.getProperties();
    			}
    		}
    		else if(protName.equals("CLI"))
    		{
    			credList = (Vector)credMap.get("linux");
    			credName = ProcessMonitorDBUtil.getInstance().getDevAssociatedCred("CLICredentialMap",deviceID);
    			if(credName==null && hrd != null){
    				hrProp = hrd.getProperties();
    			}
    		}
    		else
    		{
    			// Any protName other than WMI or CLI is treated as SNMP. Host resource details are
    			// never used for SNMP.
    			credList = (Vector)credMap.get("snmp");
    			credName = ProcessMonitorDBUtil.getInstance().getDevAssociatedCred("SNMPCredentialMap",deviceID);
    		}
    		if(credName!=null)
    		{
    			// The associated credential is returned separately as assCred, so it is taken out
    			// of the selectable list. This removes it from the vector obtained from credMap.
    			credList.remove(credName);
    		}
    		Properties props = new Properties();
    		props.put("assCred", escape(credName));
    		
    		if(hrProp != null){
    			props.put("userName", escape(hrProp.getProperty("userName")));
    			props.put("passWord", escape(hrProp.getProperty("passWord")));
    			// Prompt and connection fields are copied only when a prompt is set.
    			if(hrProp.getProperty("prompt") != null){
    				props.put("prompt", escape(hrProp.getProperty("prompt")));
    				props.put("loginPrompt", escape(hrProp.getProperty("loginPrompt")));
    				props.put("pwdPrompt", escape(hrProp.getProperty("passWordPrompt")));
    				props.put("connProt", escape(hrProp.getProperty("protocol")));
    				props.put("portNumber", escape(hrProp.getProperty("port")));
    				props.put("cliTimeout", escape(hrProp.getProperty("cliTimeout")));
    				props.put("sshKeyFile", escape(hrProp.getProperty("sshKeyFile")));
    			}
    		}
    		props.put("protocolList", credList);
    		// The list holds at most one Properties entry; it is empty if anything above throws.
    		toReturn.add(props);
    		hrd = null;
    		hrProp = null;
   			props = null;	
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	return toReturn;
    }
    
    public Map getProcessTemplateDevicesList(String protocol){
    	String devicesQuery = null;
    	try{
    		if(protocol.equals("WMI")) //No I18N
    		{
	    		// WMI lists all Microsoft-vendor devices regardless of category.
	    		devicesQuery =  new String("select MOID,ManagedObject.NAME AS NAME,ManagedObject.DISPLAYNAME AS DISPLAYNAME from ManagedObject join OpManagerObject on ManagedObject.NAME=OpManagerObject.NAME and VENDORID = (select VENDORID from VENDORDETAILS where NAME='Microsoft') order by DISPLAYNAME");
    		}
			else if(protocol.equals("SNMP")) //No I18N
    		{
	    		// SNMP lists SNMP-enabled server, desktop and domain controller devices.
	    		devicesQuery =  new String("select MOID,ManagedObject.NAME AS NAME,ManagedObject.DISPLAYNAME AS DISPLAYNAME from ManagedObject join OpManagerObject on ManagedObject.NAME=OpManagerObject.NAME join TopoObject on TopoObject.NAME=ManagedObject.NAME and  ISSNMP='true' join CategoryDefinition on CategoryDefinition.CATEGORYNAME=OpManagerObject.CATEGORY left join ParentCategory on CategoryDefinition.CATEGORYID=ParentCategory.CATEGORYID "+
	    		" where CategoryDefinition.CATEGORYNAME in ('Server','Desktop','DomainController') or ParentCategory.PARENTNAME in ('Server','Desktop','DomainController') order by DISPLAYNAME");
    		}	
    		else
    		{
    			// Otherwise lists non-Microsoft devices of known type in those same categories.
    			devicesQuery =  new String("select MOID,ManagedObject.NAME AS NAME,ManagedObject.DISPLAYNAME AS DISPLAYNAME from ManagedObject join OpManagerObject on OpManagerObject.NAME=ManagedObject.NAME "+
	    					    "and VENDORID != (select VENDORID from VENDORDETAILS where NAME='Microsoft') and TYPE != 'Unknown'  join CategoryDefinition "+
	    					    "on OpManagerObject.CATEGORY=CategoryDefinition.CATEGORYNAME left join ParentCategory on CategoryDefinition.CATEGORYID=ParentCategory.CATEGORYID "+
	    					    "where  CategoryDefinition.CATEGORYNAME in ('Server','Desktop','DomainController') or ParentCategory.PARENTNAME in ('Server','Desktop','DomainController')"+
	    					    " order by DISPLAYNAME");
    		}	
    		Map devicesMap  = ProcessMonitorDBUtil.getInstance().getDeviceMap(devicesQuery);
    		return devicesMap;
    	}
    	catch(Exception ex){
    		ex.printStackTrace();
    		// Callers get null rather than an empty map on failure.
    		return null;
    	} 	
    }
    
    public Map getFileFolderTemplateDetails(HttpServletRequest request){
    	Map toRet = new HashMap();
    	Long monitorID = null;
    	String fromSnapshot = null;
    	String monitorType = null;
    	try {
			Map map = new HashMap();
			// monitorId must parse as a long. On failure toRet is returned without the template
			// details.
			monitorID = Long.valueOf(request.getParameter("monitorId"));
			map.put("templateId", monitorID);
			map.put("monitorType", monitorType = request.getParameter("monitorType"));
			List editList = editTemplateDetails(map);
    		toRet.put("templateDtls", editList);
    		// editAs is optional; a null fromSnapshot is passed on when it is absent.
    		if (request.getParameter("editAs") != null) {
				fromSnapshot = request.getParameter("editAs");
			}
    		// Any monitorType other than "FILE", in any case, loads folder monitor details.
    		if (monitorType.equalsIgnoreCase("FILE")) {
    			toRet.putAll(getFileMonitorDetails(monitorID, fromSnapshot));
    		} else {
    			toRet.putAll(getFolderMonitorDetails(monitorID, fromSnapshot));
    		}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    	return toRet;
    }
}
