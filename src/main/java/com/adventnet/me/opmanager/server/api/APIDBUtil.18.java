package com.adventnet.me.opmanager.server.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.PreparedStatementWrapper;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.DefaultLogger;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opstor.utils.SANUtil;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

public class APIDBUtil {
    
    private static int max_no_dial_in_snapshot_page; //For Snapshot page the number of dials has to be limited
    private static int psIDforExchangeVersion;
	
	private void getMinAndMaxValueForGraph(Long intfId,Map archiveTables, long startTime, long endTime, Properties prop, String columns, boolean isMin, boolean hasDeltaTime, boolean isUtilization )
    {
		double max=0, min=0,minVal=0;
		String tableName = null;

		// set once a minimum from an earlier archive table is carried over
		boolean temp = false;
		
		List tableList = IntfDataTableHandler.getInstance().getTableList(archiveTables, true);
		long collectionTime = 0L, tempCollectionTime =0L;
        for (Iterator iter = tableList.iterator(); iter.hasNext();) {
    		tableName = (String) iter.next();
    		ResultSet rs=null;
    		PreparedStatement ps=null;
    		String dbType = PureServerUtils.getDatabaseName();
    	    String groupByClause = "group by rate.ID,rate.COLLECTIONTIME ";
    	    String orderByClause = "order by val"+(isMin ? "" : " desc");
    	    String limit = "limit 1";
    	    String limitMSSQL = "Top 1";
    	    String query = "select rate.COLLECTIONTIME,"+columns+" as val from "+tableName+" rate ";
    	    if(!hasDeltaTime) {
    	    	// Without delta time, the rate table is joined to the table whose name has RATE
    	    	// replaced by SUM, row for row on ID and COLLECTIONTIME.
    	    	String sumTable = tableName.replace("RATE", "SUM");
    	    	query += "INNER JOIN " +sumTable+ " sum ON rate.ID=sum.ID and rate.COLLECTIONTIME=sum.COLLECTIONTIME ";
    	    }
    	    query += "where rate.ID=? and ";
    	    
    	    
    		// On MSSQL the epoch-millisecond parameters become seconds after 1970-01-01, then
    		// shift by the server's local-minus-UTC offset, so they compare against local-time
    		// COLLECTIONTIME values. The lower bound is exclusive and the upper bound inclusive.
    		String whereCollectionTime = "rate.COLLECTIONTIME >DATEADD(ms, DATEDIFF(ms, GETUTCDATE(), GETDATE()), dateadd(ss,?/1000,'1970-01-01')) and rate.COLLECTIONTIME <=DATEADD(ms, DATEDIFF(ms, GETUTCDATE(), GETDATE()), dateadd(ss,?/1000,'1970-01-01'))";
    	    if (dbType.equals("MSSQL")) {
    	    	// This adds TOP 1 to every "select" in the query text, so any "select" inside
    	    	// columns gets it too.
    	    	query = query.replace("select", "select TOP 1");
    	    	query += whereCollectionTime + groupByClause + orderByClause;
    	    } 
    	    else if (dbType.equals("POSTGRESQL")) {
    	    	query += "rate.COLLECTIONTIME >to_timestamp(?/1000) and rate.COLLECTIONTIME <=to_timestamp(?/1000) " + groupByClause + orderByClause +" LIMIT 1";
    	    }
    	    
    	    
    		try {
    			
    			NmsUtil.relapi.getConnectionPool();
    			ps=ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
    			ps.setLong(1, intfId);
    			ps.setLong(2, startTime);
    			ps.setLong(3, endTime);
    			DefaultLogger.INTF_DEBUG.printLog(Level.FINE,"Interface MinAndMaxValue query ::::::::"+ps);OpManagerLogger.printLog(4,"Interface MinAndMaxValue query ::::::::"+ps);
    			rs=NmsUtil.relapi.executeQuery(ps);
    			if(isMin)
    			{
    				if(rs.next())
    		    	{
    					min = rs.getDouble(2);
    					collectionTime = new Long(rs.getTimestamp(1).getTime()) ;
    					// Min across tables: an earlier table's smaller minimum, carried in
    					// minVal, wins over this table's row, and its collection time goes with
    					// it.
    					if(temp){
    						if(minVal < min){
    							min = minVal;
    							collectionTime = tempCollectionTime;
    						}
    					}
    		    	}
    				// The carry-over is only armed when another table follows, so the last table
    				// never overwrites minVal.
    				if(iter.hasNext())
    				{
    					temp = true;
    					minVal = min;
    					tempCollectionTime = collectionTime;
    				}
    			}
    			else
    			{
    				if(rs.next())
    		    	{
    					double tempMax = rs.getDouble(2);
    					// max starts at 0, so a table whose top value is negative never replaces
    					// it. On a tie the later table's collection time wins.
    					if(tempMax >= max)
    					{
    						max = tempMax;
    						collectionTime = new Long(rs.getTimestamp(1).getTime()) ;
    					}
    					
    		    	}
    			}
    		}
    		catch (Exception e) {
                	e.printStackTrace();
    		}
    		finally
    		{
    			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
    		}
		}

		if(isMin)
		{
			// Both min and max are capped at 100 for utilization. For example, a max of 130.5 is
			// written as 100.
			if(isUtilization) // value greater that 100 is considered as spike and the min value should not be more than 100. It will be only applicable for utilization graph
			{
				min = (min > 100) ? 100 : min;
			}
			prop.setProperty("min", ""+min);
			prop.setProperty("minVal", OpManagerUtil.getInstance().getFormattedIfSpeed(min));
			// The collection time is epoch milliseconds taken from the row's timestamp. It stays 0
			// when no table returned a row.
			prop.setProperty("minCollectionTime", ""+collectionTime);
		}
		else
		{
			if(isUtilization)
			{
				max = (max > 100) ? 100 : max;
			}
			prop.setProperty("max", ""+max);
			prop.setProperty("maxVal", OpManagerUtil.getInstance().getFormattedIfSpeed(max));
			prop.setProperty("maxCollectionTime", ""+collectionTime);
		}
    }
	public List getGraphNames(String nameOfTheMO) throws Exception {
        // The LEFT JOINs with IS NULL drop graphs listed in the AD, Exchange and MSSQL graph
        // tables. String-data polls, script polls and the listed RAM/storage names are dropped
        // too.
        String query = "select NAME,POLICYNAME,DISPLAYNAME,GRAPHTYPENAME,PROTOCOL,OID,ID from GRAPHTOPOLLMAP INNER JOIN PolledData ON GRAPHTOPOLLMAP.POLLID=PolledData.ID LEFT JOIN ADGRAPHS ON ADGRAPHS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID LEFT JOIN XCHGMONITORS ON XCHGMONITORS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID LEFT JOIN MSSQLGRAPHS ON MSSQLGRAPHS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID inner join GRAPHDETAILS  on PolledData.POLICYNAME=GRAPHDETAILS.GRAPHNAME inner join  GRAPHTYPE on GRAPHDETAILS.GRAPHTYPEID=GRAPHTYPE.GRAPHTYPEID where ADGRAPHS.GRAPHID is NULL and XCHGMONITORS.GRAPHID is NULL and MSSQLGRAPHS.GRAPHID is NULL and PROTOCOL!='SCRIPT' and NAME NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM') AND PolledData.Agent=? and PolledData.STATSDATATABLENAME not like 'STRINGDATA%'"; //No I18N
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try{
        	stmt = ConnectionPool.getInstance().getPreparedStatement(query);
        	stmt.setString(1,nameOfTheMO);
			rs = getResultSet(stmt);
			List list = new ArrayList();
			Properties prop = null;
			String name,policyName,displayName,graphType,protocol,oid,pollId;
			while (rs.next()) {
				name = rs.getString(1);
				policyName = rs.getString(2);
				displayName = rs.getString(3);
				graphType = rs.getString(4);
				protocol = rs.getString(5);
				oid = rs.getString(6);
				pollId = rs.getString(7);
				prop = new Properties();
				// Properties rejects null values, so a null column in any of these calls throws.
				prop.setProperty("name", name);
				prop.setProperty("policyName", policyName);
				// When the poll name differs from its policy, it is appended, as in
				// "Display-name".
				if(!name.equals(policyName)){
					prop.setProperty("displayName", NmsUtil.GetString(displayName)+"-"+name);
				}else{
					prop.setProperty("displayName", NmsUtil.GetString(displayName));
				}
				prop.setProperty("graphType", graphType);
				// Storage devices get no protocol entry.
				if(!SANUtil.isStorageDevice(nameOfTheMO)) { 
					prop.setProperty("protocol", protocol);
				}
				prop.setProperty("oid", oid);
				prop.setProperty("pollId", pollId);
				list.add(prop);
			}
			return list;
        }finally{
        	if(rs !=null){
        		try{
        			rs.close();
        		}catch(SQLException e){
        			//Do nothing
        		}
        	}
        	if(stmt !=null){
        		try{
        			stmt.close();
        		}catch(Exception ex){
        			ex.printStackTrace();
        		}
        	}
        }
		
    }
	public List fetchMonitorsList(String deviceList) throws Exception {

		// One bind placeholder per comma-separated entry. An empty list still yields one
		// placeholder bound to "".
		String[] molist = deviceList.split(",");
		ResultSet rs = null;
		java.sql.PreparedStatement ps = null;
		String query = "";
		String dbType = PureServerUtils.getDatabaseName();
		if (dbType.equals("MSSQL")) {
			query =  "select DISTINCT(POLICYNAME),DISPLAYNAME,CASE WHEN PROTOCOL='VIWebService' THEN 'VMWare' WHEN  PROTOCOL ='VIWMI' THEN 'HyperV' WHEN  PROTOCOL ='XenService' THEN 'Xen' ELSE PROTOCOL END from GRAPHTOPOLLMAP INNER JOIN PolledData ON GRAPHTOPOLLMAP.POLLID=PolledData.ID LEFT JOIN ADGRAPHS ON ADGRAPHS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID LEFT JOIN XCHGMONITORS ON XCHGMONITORS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID LEFT JOIN MSSQLGRAPHS ON MSSQLGRAPHS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID inner join GRAPHDETAILS  on PolledData.POLICYNAME=GRAPHDETAILS.GRAPHNAME inner join  GRAPHTYPE on GRAPHDETAILS.GRAPHTYPEID=GRAPHTYPE.GRAPHTYPEID where NAME NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM') AND PolledData.STATSDATATABLENAME IN ('STATSDATA%') AND PolledData.Agent IN( " ; //NO I18N
		} else {
			query =  "select DISTINCT(POLICYNAME),DISPLAYNAME, CASE WHEN PROTOCOL='VIWebService' THEN 'VMWare' WHEN  PROTOCOL ='VIWMI' THEN 'HyperV' WHEN  PROTOCOL ='XenService' THEN 'Xen' ELSE PROTOCOL END from GRAPHTOPOLLMAP INNER JOIN PolledData ON GRAPHTOPOLLMAP.POLLID=PolledData.ID LEFT JOIN ADGRAPHS ON ADGRAPHS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID LEFT JOIN XCHGMONITORS ON XCHGMONITORS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID LEFT JOIN MSSQLGRAPHS ON MSSQLGRAPHS.GRAPHID = GRAPHTOPOLLMAP.GRAPHID inner join GRAPHDETAILS  on PolledData.POLICYNAME=GRAPHDETAILS.GRAPHNAME inner join  GRAPHTYPE on GRAPHDETAILS.GRAPHTYPEID=GRAPHTYPE.GRAPHTYPEID where NAME NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM') AND PolledData.STATSDATATABLENAME IN ('STATSDATA%') AND PolledData.Agent IN( " ;
		}

		for (int i = 0; i < molist.length; i++) {
			query += "?,";
		}
		// This drops the trailing comma from the placeholder list.
		query = query.substring(0, query.length() - 1)+ " ) ORDER BY DISPLAYNAME"; //NO I18N
		ps = NmsUtil.relapi.getPreparedStatement(query); 
		boolean ncmMapping = false;
		for (int i = 0; i < molist.length; i++) {
			String ipAddress = molist[i];
			try{
				// The NCM mapping is looked up only until the first mapped device is found.
				if(!ncmMapping){
					ManagedObject obj = OpManagerDBUtil.getInstance().getMO(ipAddress);
					
					ncmMapping = checkOpmToNCMMapping(obj.getMoID());					
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}			
			ps.setString(i + 1, ipAddress);
		}			
		try {
			rs = NmsUtil.relapi.executeQuery(ps);
			List list = new ArrayList();
			Properties prop = null;
			String policyName, displayName;
			while (rs.next()) {
				policyName = rs.getString(1);
				displayName = rs.getString(2);
				prop = new Properties();
				prop.setProperty("policyName", policyName);
				// The monitor name is shown as "DisplayName(Protocol)", with the virtualization
				// protocols relabelled by the query.
				prop.setProperty("monitorName", NmsUtil.GetString(displayName)+"(" + rs.getString(3) + ")" );
				list.add(prop);
			}
			// NCM default reports are appended after the sorted monitors, with the report name
			// used as both policy and monitor name.
			if(ncmMapping){
				for(String report:getNCMDefaultReportList()){
					Properties ncmProp = new Properties();
					ncmProp.setProperty("policyName", report);
					ncmProp.setProperty("monitorName", report);
					list.add(ncmProp);		
				}
			}
			return list;
		}

		finally {
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
		}

	}
    /**
     * Returns the archive table for this lookup table and probe whose ENDTIME is -1. It returns
     * null when no row matches or on any error.
     */
    public String getTable(String lookupTable, long probeId)
	{
		 String statsTableName = null;

		try {
			SelectQuery sq = new SelectQueryImpl(new Table("MetaTable"));
			sq.addSelectColumn(new Column("MetaTable","*"));
			Criteria crit = new Criteria(new Column("MetaTable","LOOKUPTABLENAME"), lookupTable, 0).and(new Column("MetaTable","ENDTIME"), -1, 0).and(new Column("MetaTable","PROBEID"), probeId, 0);
			sq.setCriteria(crit);
			DataObject obj = DataAccess.get(sq);
			Row row = obj.getRow("MetaTable");
			if(row != null)
			{
				statsTableName = (String) row.get("ARCHIVETABLENAME");
			}
		} catch (Exception e) {
		}

		return statsTableName;
	}
	/**
	 * Returns the map's values in key-iteration order.
	 */
	private List getDials(Map dials){
		List toRet= new ArrayList();
		Iterator itr = dials.keySet().iterator();
		while(itr.hasNext()) {
			toRet.add(dials.get(itr.next()));
		}
		return toRet;
	}
	private HashMap getDialData( String deviceType, String objName, String statTableName, Map<String,Properties> dialGraphs){		
		
		PureServerUtils.getDatabaseName();
		HashMap tempHashMap = new HashMap();
		try{
			Map perfMonitors = null;
			
			OpManagerObject obj = APIUtil.getInstance().getMO(objName);
			// For storage categories, instance details from the device's raw tables stand in for
			// the performance monitors.
			if(obj != null && SANUtil.storageTypes.contains(obj.getCategory().toLowerCase())){
				List<String> statsTables = ReportUtil.getInstance().getDeviceRawTables(objName,obj.getProbeID());
				perfMonitors = APIUtil.getInstance().getStorageInstanceDetails(objName, "", statsTables); //NO I18N
			}else{
				perfMonitors = APIUtil.getInstance().getDevicePerformanceMonitors(objName, statTableName);
			}
			List monitorsList = (ArrayList)perfMonitors.get("monitors");

			PreparedStatement ps = null;
			ResultSet rs = null;
			HashMap diagnoMap = new HashMap();
			boolean isAgentMonitoredDevice = false;
			if(obj != null) {
				isAgentMonitoredDevice = obj.getAgentType().equals("MON-AGENT"); //NO I18N
			} else {
				isAgentMonitoredDevice = APIUtil.getInstance().isAgentMonitoredDevice(objName);
			}
			// Diagnostics are never loaded for agent-monitored devices, so their dials always
			// report "None".
			if(!isAgentMonitoredDevice) {
				try {
					  String diagnoQuery = "select GRAPHID, DIAGNOSTICNAME from GRAPHDIAGNOSTICS";
					  NmsUtil.relapi.getConnectionPool();
					  ps=ConnectionPool.getInstance().getConnection().prepareStatement(diagnoQuery);
					  rs=ps.executeQuery();
					  while(rs.next()) {
						 // Both parts are turned into strings so lookups by the GRAPHID property
						 // string match.
						 diagnoMap.put(""+rs.getObject(1), ""+rs.getObject(2));
					  }
				} catch(Exception ex) {
					OpManagerLogger.printErr(1,"Exception Occurred while fetching querying the GRAPHDIAGNOSTICS values", ex);
				} finally {
					try{
						if(rs != null){
							rs.close();
						}
						if(ps != null){
							ps.close();
						}
					} catch(Exception e) {
						OpManagerLogger.printErr(4, "Exception Occurred while closing resultset", e);
					}
				}
			}
			int rowCount=0;


			for (Iterator itrList = monitorsList.iterator(); itrList.hasNext();) {
				Properties temp = (Properties) itrList.next() ;
				// Once the dial limit is reached, every later monitor is skipped. rowCount only
				// counts monitors that actually became dials.
				if(rowCount == max_no_dial_in_snapshot_page){
					continue;
				}
				
				if(temp.getProperty("lastCollectedTime") == null)
				{
					continue;
				}
				String pollKey =temp.getProperty("policyName","");
				
				if(dialGraphs.get(pollKey) == null)
				{
					continue;
				}
				HashMap tempHash = new HashMap();
				tempHash.put("protocol",temp.getProperty("Protocol", ""));
				tempHash.put("pollKey",pollKey);
				String pollId = temp.getProperty("pollId");
				// Some monitor sources carry the poll id as "ID" rather than "pollId".
				if(pollId == null){
					pollId = temp.getProperty("ID");
				}
				tempHash.put("pollId",pollId);
				tempHash.put("period",temp.getProperty("interval",""));
				List dataList = (ArrayList) temp.get("data");
				if(dataList != null)
				{
					// Only the first data entry supplies the dial value.
					Map dataMap = (HashMap)dataList.get(0);
					tempHash.put("value",dataMap.get("value"));
				}
				
				String pdName = temp.getProperty("name","");
				tempHash.put("pdName",pdName);
				temp.getProperty("graphType");
				tempHash.put("displayName",temp.getProperty("DISPLAYNAME",""));
				String dialType = dialGraphs.get(pollKey).getProperty("dialType");
				tempHash.put("dialType", dialType);
				tempHash.put("unit", dialGraphs.get(pollKey).getProperty("unit"));
				String graphId = temp.getProperty("GRAPHID");
				String diagnosticName = "";
				if(!isAgentMonitoredDevice && diagnoMap.containsKey(graphId)) {
					diagnosticName = (String)diagnoMap.get(graphId);
					tempHash.put("diagnosticsEnabled",true);
				} else {
					diagnosticName = "None"; //NO I18N
					tempHash.put("diagnosticsEnabled",false);
				}
				tempHash.put("DiagnosticName", diagnosticName);
				
				String thresholdEnabled = temp.getProperty("THRESHOLDENABLED");
				tempHash.put("thresholdEnabled", thresholdEnabled);
				int severity = 5;
				if(thresholdEnabled != null && thresholdEnabled.equalsIgnoreCase("true")){
					String thresholdImg = temp.getProperty("thresholdImg");
					if(thresholdImg ==null){
						thresholdImg = temp.getProperty("severityIcon");
					}
					// The image name is checked for attention (3), then trouble (2), then critical
					// (1). Any other name, or a disabled threshold, keeps 5.
					if(thresholdImg !=null){
						if(thresholdImg.indexOf("thresholdConAttention") >-1){
							severity =3;
						}else if(thresholdImg.indexOf("thresholdConTrouble") > -1){
							severity =2;
						}else if(thresholdImg.indexOf("thresholdConCritical") > -1){
							severity =1;
						}
					}
				}
				tempHash.put("severity", severity);
				
				rowCount++;
				
				// The key is policy name plus "_" plus PD name, so a repeated pair overwrites the
				// earlier dial.
				tempHashMap.put(pollKey+"_"+pdName, tempHash);
			}

		} catch (Exception e) {
			OpManagerLogger.printErr(1,"Exception Occurred while fetching monitor values", e);
		}
		// On an error, whatever dials were built so far are returned.
		return tempHashMap;
	  }
	
	/**
	 * Returns -1 when no row is found or on any error.
	 */
	public int getExchangeVersion(String deviceName) {

		int version =-1; 
		ResultSet rs = null;
		PreparedStatementWrapper ps = null;
			try {
				ps= NmsUtil.relapi.fetchPreparedStatement(psIDforExchangeVersion);
				PreparedStatement preparedStmt=ps.getPreparedStatement();
				if(preparedStmt!=null){
					preparedStmt.setString(1, deviceName);					
					rs = NmsUtil.relapi.executeQuery(preparedStmt);
					  if(rs.next()) {
						  version=rs.getInt(1);
					  }
					
				}
			} catch (Exception e) {
					OpManagerLogger.printErr(4, "Problem in getting the Exchange Version Details", e);
					e.printStackTrace();
			  }finally{
				  try{
					  if(rs != null) {
						  rs.close();
					  }
					  // The pooled statement goes back to relapi instead of being closed.
					  if(ps != null) NmsUtil.relapi.returnPreparedStatement(ps);
					  
				  }catch(SQLException se){
					  se.printStackTrace();
				  }
			  }
		return version;
		
	}
}
