package com.calvodex.opmanager.server.reportbuilder;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.availability.AvailabilityDataTableHandler;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.dataarchiver.DataMgmtHandler;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.server.advancedreports.AdvReportsMonitorsDataUtil;
import com.calvodex.opmanager.server.advancedreports.AdvancedReportsUtil;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReportBuilder {
	
	int unionQueryCount=0;
	
	public ReportParams params;
	
	/**
	 * Builds a UNION ALL over every stats table in the list and groups the result per device,
	 * instance and poll id, adding TTIME when isGraphView is set. Returns "" when there are no
	 * tables; callers treat that as "no data".
	 */
	private String getQueryForPacketLossAndResponseTime(String[] list, ReportParams rparams, List tableList,String instance,boolean isGraphView) {
		
		if(tableList==null || tableList.isEmpty())
		{
			  // Logs params.time rather than rparams.time, so params must be set even though the
			  // time block comes from rparams.
			  OpManagerLogger.printLog(1,"ReportBuilder:: ReportBuilder Query for PacketLoss and ResponeTime: No statsTable present for given time period, startTime: " +params.time.startTime+", endTime: "+params.time.endTime);
				return "";
		}
		
		StringBuffer sb = new StringBuffer();
		Iterator it = tableList.iterator();
		String tableName=(String) it.next();
		// Only the first table's name decides whether MINVALUE/MAXVALUE are replaced, so every
		// table in the list is assumed to be the same kind (daily, hourly or today's).
		boolean isDailyTable = tableName.startsWith("STATSDATA_DAILY");
		boolean isTodaysTable = (!isDailyTable && (!tableName.startsWith("STATSDATA_HOURLY")));
		
		String timeBlock = ReportUtil.getTimeBlock(rparams);
	
		if(isGraphView==true)
		{
			sb.append("select DISPLAYNAME,pObj as DEVICENAME,ROUND(min(min),0) as MIN,ROUND(max(max),0) as MAX,ROUND(avg(val),0) as val,INSTANCE,ID,TTIME from ( ");
		}
		else
		{
			sb.append("select DISPLAYNAME,pObj as DEVICENAME,ROUND(min(min),0) as MIN,ROUND(max(max),0) as MAX,ROUND(avg(val),0) as val,INSTANCE,ID from ( ");
		}
		String prefix = "select DISPLAYNAME,PolledData.PARENTOBJ as pObj,min(MINVALUE) as min,max(MAXVALUE) as max,ROUND(avg(VAL),0) as val,INSTANCE, PolledData.ID,TTIME from ";
		boolean isFirst = true;
		
		// Today's raw table has no MINVALUE/MAXVALUE columns, so VAL is used instead
		if(isTodaysTable) {
			prefix = OpManagerUtil.getInstance().findAndReplaceAll(prefix, "MINVALUE", "VAL");
			prefix = OpManagerUtil.getInstance().findAndReplaceAll(prefix, "MAXVALUE", "VAL");
		}

		// Builds one "?" per device, e.g. three devices give "?,?,?"; an empty list gives "in ()",
		// which is not valid SQL.
		String deviceNames = "";
		for(int i=0;i<list.length;i++)
		{
			if(i<list.length-1)
			{
				deviceNames +="?,";
			}
			else
			{
				deviceNames +="?";
			}
		}
		
		// The instance list is concatenated into the SQL text, while device names are bound as
		// parameters; callers must keep the instance list well formed, e.g. quoted names separated
		// by commas.
		String suffix = " as statsD INNER JOIN PolledData ON statsD.POLLID=PolledData.ID AND PolledData.NAME = 'stat' AND VAL!='-1' AND INSTANCE in("+instance+") INNER JOIN ManagedObject as mo ON PolledData.PARENTOBJ=mo.NAME INNER JOIN OpManagerObject ON PolledData.PARENTOBJ=OpManagerObject.NAME AND PolledData.PARENTOBJ in ("+deviceNames+") WHERE "+timeBlock+" group by PARENTOBJ,DISPLAYNAME,INSTANCE,PolledData.ID,TTIME";

		// The first table is already taken from the iterator, so isFirst forces one pass for it;
		// each later pass adds a UNION ALL branch with the same suffix, so every branch repeats
		// the device placeholders once per table.
		while ( isFirst || it.hasNext()) {
			if(!isFirst)
			{
				sb.append(" UNION ALL ");
				sb.append(prefix);
				sb.append(it.next().toString());
			}
			else
			{
				sb.append(prefix);
				sb.append(tableName);
				isFirst = false;
			}
			sb.append(suffix);
		}
		if(isGraphView==true)
		{
			sb.append(") as temp group by pObj,DISPLAYNAME,INSTANCE,TTIME,ID order by DISPLAYNAME,TTIME");
		}
		else
		{
			sb.append(") as temp group by pObj,DISPLAYNAME,INSTANCE,ID order by DISPLAYNAME");
		}
		
		OpManagerLogger.printLog(1,"ReportBuilder Query for PacketLoss and ResponeTime: "+sb.toString());
		return sb.toString();
		
	}
	
	/**
	 * Same as the per-device query, but each branch groups only by INSTANCE and TTIME, giving one
	 * averaged series across all listed devices.
	 */
	private String getAvgQueryForPacketLossAndResponseTime(String[] list, ReportParams rparams, List tableList,String instance,boolean isGraphView) {
		
		// Unlike the per-device version, a null tableList throws here instead of returning "".
		if(tableList.size()==0)
		{
			OpManagerLogger.printLog(1,"ReportBuilder:: ReportBuilder Average Query for PacketLoss and ResponeTime: No statsTable present for given time period, startTime: " +params.time.startTime+", endTime: "+params.time.endTime);
			return "";
		}
		
		StringBuffer sb = new StringBuffer();
		Iterator it = tableList.iterator();
		String tableName=(String) it.next();
		boolean isDailyTable = tableName.startsWith("STATSDATA_DAILY");
		boolean isTodaysTable = (!isDailyTable && (!tableName.startsWith("STATSDATA_HOURLY")));
		
		String timeBlock = ReportUtil.getTimeBlock(rparams);
	
		if(isGraphView==true)
		{
			sb.append("select ROUND(min(min),0) as MIN,ROUND(max(max),0) as MAX,ROUND(avg(val),0) as val,INSTANCE,TTIME from ( ");
		}
		else
		{
			sb.append("select DISPLAYNAME,pObj as DEVICENAME,ROUND(min(min),0) as MIN,ROUND(max(max),0) as MAX,ROUND(avg(val),0) as val,INSTANCE,ID from ( ");
		}
		

		String prefix = "select min(MINVALUE) as min,max(MAXVALUE) as max,ROUND(avg(VAL),0) as val,INSTANCE,TTIME from ";		
		boolean isFirst = true;
		
		// Today's raw table has no MINVALUE/MAXVALUE columns, so VAL is used instead
		if(isTodaysTable) {
			prefix = OpManagerUtil.getInstance().findAndReplaceAll(prefix, "MINVALUE", "VAL");
			prefix = OpManagerUtil.getInstance().findAndReplaceAll(prefix, "MAXVALUE", "VAL");
		}

		String deviceNames = "";
		for(int i=0;i<list.length;i++)
		{
			if(i<list.length-1)
			{
				deviceNames +="?,";
			}
			else
			{
				deviceNames +="?";
			}
		}
		
		String suffix = " as statsD INNER JOIN PolledData ON statsD.POLLID=PolledData.ID AND PolledData.NAME = 'stat' AND VAL!='-1' AND INSTANCE in("+instance+") INNER JOIN ManagedObject as mo ON PolledData.PARENTOBJ=mo.NAME INNER JOIN OpManagerObject ON PolledData.PARENTOBJ=OpManagerObject.NAME AND PolledData.PARENTOBJ in ("+deviceNames+") WHERE "+timeBlock+" group by INSTANCE,TTIME";

		while ( isFirst || it.hasNext()) {
			if(!isFirst)
			{
				sb.append(" UNION ALL ");
				sb.append(prefix);
				sb.append(it.next().toString());
			}
			else
			{
				sb.append(prefix);
				sb.append(tableName);
				isFirst = false;
			}
			sb.append(suffix);
		}
		
		if(isGraphView==true)
		{
			sb.append(") as temp group by INSTANCE,TTIME order by TTIME");
		}
		else
		{
			// The inner branches give no pObj, DISPLAYNAME or ID columns, so this outer grouping
			// only fits the graph form's column set.
			sb.append(") as temp group by pObj,DISPLAYNAME,INSTANCE,ID order by DISPLAYNAME");
		}
		
		OpManagerLogger.printLog(1,"ReportBuilder Average Query for PacketLoss and ResponeTime: "+sb.toString());
		return sb.toString();
		
	}
	
	public void getCombinedTableReportForAvailability(String[] list, Map<String,Map<String, String>> resultMap, ReportParams rparams,Set headers) {
		getCombinedTableReportForAvailability(list, resultMap, rparams, headers, null);
	}

	/**
	 * Adds an availability column to each device row in resultMap, creating rows for devices not
	 * seen yet, and appends the header when any row comes back. availabilityList must not be null
	 * when parameterMap holds "inventoryData".
	 */
	public void getCombinedTableReportForAvailability(String[] list, Map<String,Map<String, String>> resultMap, ReportParams rparams,Set headers, List availabilityList) {
			
		boolean isAllAvailabilityNeeded = false;
		boolean isAvailMonitorExists =false;
		if(rparams.parameterMap.containsKey("inventoryData")){
			isAllAvailabilityNeeded = true;
	        if(availabilityList.contains("Availability")){
	        	isAvailMonitorExists =true;
	        }
		}
		
		TimeObject tObj = new TimeObject();
		// Start times older than the hourly cleanup interval use the daily table, since hourly
		// rows may already be gone; time-window reports always stay on the hourly table.
		long HOURLY_CLEANUPINTERVAL = DataMgmtHandler.getInstance().getCleanupInterval(2);
		long timeDiff = System.currentTimeMillis() - rparams.time.startTime;
		if(timeDiff > HOURLY_CLEANUPINTERVAL && (!rparams.time.timeWindow)){
			tObj.tableName = "ElementAvailabilityDaily";
		} else {
			tObj.tableName = "ElementAvailabilityHourly";
		}
		
		tObj.tablesList = AvailabilityDataTableHandler.getInstance().getTableListForTimeFrame(Long.valueOf(rparams.time.startTime), Long.valueOf(rparams.time.endTime), tObj.tableName);
		
		String query = getAvailabilityQuery(list,tObj,rparams,false, availabilityList);	
		
		if(query==null || query.isEmpty())
		{
			return;
		}
		
		String availabilityName =NmsUtil.GetString("DevicesAvailability") + " - " + NmsUtil.GetString("Percentage");
		if(rparams.parameterMap!=null && rparams.parameterMap.containsKey("monitorList") && "InterfacesAvailability".equals(rparams.parameterMap.get("monitorList")))
		{
			availabilityName = NmsUtil.GetString("Interfaces Availability") + " - " + NmsUtil.GetString("Percentage");
		}
		
		
		ResultSet rs = null;
        PreparedStatement ps = null;
        
        try {
            
            ps = ConnectionPool.getInstance().getPreparedStatement(query);
            int index = 0;
            int count = 0;
    		List tablesList = tObj.tablesList;
    		Iterator it = tablesList.iterator();
    		// one set of device parameters for each unioned table
    		while (it.hasNext()) {
    			count++;
    			// With the limit ignored on interface reports, the advanced-report helper binds
    			// this branch's parameters itself, and the per-device binding below is skipped.
    			String isIgnoreLimt = NmsUtil.getParameter("IGNORE_ADVREP_LIMIT");
    			if("true".equals(isIgnoreLimt) && rparams.isIntf && rparams.parameterMap.containsKey("advRepUtilRef")){
    				AdvancedReportsUtil advRepUtilRef = (AdvancedReportsUtil)rparams.parameterMap.get("advRepUtilRef");
    				advRepUtilRef.setPreparedStatementValues(ps, count);
    				it.next();
    				continue;
    			}
    			
    			for(String devname: list) {
    				// Interface reports bind ids as longs, so every entry in list must parse as a
    				// long, otherwise a NumberFormatException stops the report.
    				if(rparams.isIntf){
    					index++;
    					ps.setLong(index, Long.parseLong(devname));
    				}
    				else{
    					index++;
    					ps.setString(index, devname);
    				}
    			}
    			it.next();
            }
            rs = NmsUtil.relapi.executeQuery(ps);
            // Rows are keyed by the device name in column 2; column 1 is stored as the display
            // name only when the row is first created.
            boolean isEmpty =true;
            while (rs.next()) {
            	Map<String, String> deviceMap;
            	String deviceName = rs.getString(2);
            	
            	if((deviceMap=resultMap.get(deviceName))==null)
                {
            		resultMap.put(deviceName, deviceMap = new LinkedHashMap<>());
            		deviceMap.put("deviceName", deviceName);
            		deviceMap.put("deviceDiplayName",rs.getString(1));
                }
            	
            	if(isAllAvailabilityNeeded){
            		for(Iterator it1= availabilityList.iterator();it1.hasNext();){
            			Object monitorName = it1.next();
            			deviceMap.put(AdvancedReportsUtil.allAvailabilityMonitorsNamevsDisplayName.get(monitorName.toString()), AdvReportsMonitorsDataUtil.convertSecondsToReadableFormat(rs.getLong(monitorName.toString())));
                	}
            		if(isAvailMonitorExists){
            			String tempVal = ReportUtil.getGraphDecimalFormat(rs.getDouble("Availability")) ;
                		
                		deviceMap.put("webclient.availreport.chartlabel.availability", tempVal);	
            		}
            			        
                }else{
                double avail = rs.getDouble(3);
                		
                		// Negative availability values are shown as 0.
                		avail= avail<0?0:avail;
                		deviceMap.put(availabilityName, avail+"");
                		  
                	}
                isEmpty = false;
            }
            
            // Placeholders are added only when the query returned rows, so an empty result leaves
            // resultMap and headers unchanged.
            if(!isEmpty)
            {
            	if(headers!=null){
            		headers.add(availabilityName);
            }
            	// devices without availability data get a placeholder value
            	Iterator<Map.Entry<String,Map<String, String>>> ite=resultMap.entrySet().iterator();
            	while(ite.hasNext()) {
            		Map.Entry<String,Map<String, String>> entry=ite.next();
            		String devName=entry.getKey();
                    Map<String, String> devicesMap=entry.getValue();
                    if(devicesMap.get(availabilityName)==null) {
                        devicesMap.put(availabilityName,"-");
                        resultMap.put(devName, devicesMap);                    	
                    }
            	}
            }
		}

		catch(Exception ex){ex.printStackTrace();}
        finally
        {
        	OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
	}
		
	/**
	 * Fills response-time and packet-loss columns per device into the shared resultMap. The
	 * parameters are bound per table in the same order the query builder used, so both must walk
	 * the same tableList.
	 */
	public void getCombinedTableReportForPacketLossAndResponseTime(String[] list, Map<String,Map<String, String>> resultMap, ReportParams rparams, String instance, Set headers) {
		
		List tableList = DynamicTableHandler.getInstance().getTables(rparams.time.startTime, rparams.time.endTime, rparams.time.timeWindow, true);
		ResultSet rs=null;
		PreparedStatement ps = null;
		
		try
        {
            String query = getQueryForPacketLossAndResponseTime(list,rparams, tableList, instance,false);
            if(query==null || query.isEmpty())
            {
            	return;
            }
            ps = ConnectionPool.getInstance().getPreparedStatement(query);
            int index=0;
            Iterator it = tableList.iterator();
            
            String packetLoss = NmsUtil.GetString("PacketLoss")+" - "+NmsUtil.GetString("Percentage");
            String responseTime = NmsUtil.GetString("ResponseTime")+" - "+NmsUtil.GetString("MilliSeconds");

            // one set of device parameters for each unioned table
            while (it.hasNext()) {
            	
                for(String devname: list) {
                		index++;
                        ps.setString(index, devname);
                   }
                it.next();
            }
            rs = NmsUtil.relapi.executeQuery(ps);
            
            boolean isEmpty = true;
            while (rs.next()) {
            	Map<String, String> deviceMap;
            	String deviceName = rs.getString(2);
                if((deviceMap = resultMap.get(deviceName))==null)
                {
                	resultMap.put(deviceName, deviceMap = new LinkedHashMap<>());
                        deviceMap.put("deviceName", deviceName);
                        deviceMap.put("deviceDiplayName",rs.getString(1));
                }
                // Instance "Device" is response time; any other instance is counted as packet
                // loss.
                String monitorName = rs.getString(6).equals("Device")?responseTime:packetLoss;
                deviceMap.put(monitorName,rs.getLong(5)+"");
                isEmpty = false;
            }
            if(!isEmpty)
            {
            	
            	Iterator<Map.Entry<String,Map<String, String>>> ite=resultMap.entrySet().iterator();
            	while(ite.hasNext()) {
            		Map.Entry<String,Map<String, String>> entry=ite.next();
            		String devName=entry.getKey();
                	Map<String, String> devicesMap=entry.getValue();
                	
                	// Placeholders and headers are added only for the metrics that were requested
                	// in instance, so a report asking for one metric does not get an empty column
                	// for the other.
                	if(devicesMap.get(packetLoss)==null && instance.contains("Packet_Loss")) {
                		devicesMap.put(packetLoss,"-");
                		resultMap.put(devName, devicesMap);
                    }   
                	
                	if(devicesMap.get(responseTime)==null && instance.contains("Device")) {
                		devicesMap.put(responseTime,"-");
                		resultMap.put(devName, devicesMap);
                    } 
            	}
            	if(instance.contains("Packet_Loss"))
            	{
            		// headers is used without a null check here, unlike the availability report.
            		headers.add(packetLoss);
            	}
            	if(instance.contains("Device"))
            	{
            		headers.add(responseTime);
            	}
                
            }
        }
        catch(Exception ex){ex.printStackTrace();}
        finally
        {
        	OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
       	}
	}

	
	/**
	 * Groups rows into a list per metric, with min, max and avg for each device, keyed by the
	 * localized metric label.
	 */
	public void getTableReportForPacketLossAndResponseTime(String[] list, Map resultMap, ReportParams rparams,String instance) {
		
		List tableList = DynamicTableHandler.getInstance().getTables(rparams.time.startTime, rparams.time.endTime, rparams.time.timeWindow, true);
			
		ResultSet rs=null;
		PreparedStatement ps = null;
		
		try
        {
            String query = getQueryForPacketLossAndResponseTime(list,rparams, tableList, instance,false);
            if(query==null || query.isEmpty())
            {
            	return;
            }
            ps = ConnectionPool.getInstance().getPreparedStatement(query);
            int index=0;
            Iterator it = tableList.iterator();
            
            String packetLoss = NmsUtil.GetString("PacketLoss")+" - "+NmsUtil.GetString("Percentage");
            String responseTime = NmsUtil.GetString("ResponseTime")+" - "+NmsUtil.GetString("MilliSeconds");

            // one set of device parameters for each unioned table
            while (it.hasNext()) {
            	
                for(String devname: list) {
                		index++;
                        ps.setString(index, devname);
                   }
                it.next();
            }
            
            rs = APIDBUtil.getInstance().getResultSet(ps);
                while (rs.next()) {
                	List resultlist;
                	String monitorName = rs.getString(6).equals("Device")?responseTime:packetLoss;
                    
                	if((resultlist = (List) resultMap.get(monitorName))==null)
                    {
                		resultMap.put(monitorName, resultlist = new ArrayList());
                    }
                	Map<String,String> deviceMap = new LinkedHashMap();
        			deviceMap.put("deviceName",rs.getString(2));
        			deviceMap.put("deviceDisplayName",rs.getString(1));
        			deviceMap.put("min",rs.getLong(3)+"");
        			deviceMap.put("max",rs.getLong(4)+"");
        			deviceMap.put("avg",rs.getLong(5)+"");
        			if(monitorName.equals(packetLoss)) {
        				deviceMap.put("instance","Packet_Loss");
        			}
        			else {
        				deviceMap.put("instance","ResponseTime");
        			}
        			resultlist.add(deviceMap);
                     
                }
            }
            catch(Exception ex){ex.printStackTrace();}
            finally
            {
            	OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
            }
	}
	
	/**
	 * Returns rows grouped by a label built from policy name, protocol and axis text. Each row
	 * holds columns 3 and 4 plus min, max and avg.
	 */
	private Map<String, List<List<String>>> getTopReportData(List<String> devicesList, List<String> monitorsList) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		Map<String, List<List<String>>> toReturn = new LinkedHashMap<String, List<List<String>>>();
		Set<String> deviceSet = new HashSet<String>();
		try {
			ps = ConnectionPool.getInstance().getPreparedStatement(getTopQuery(devicesList, monitorsList));
			int index = 0;
			// device and monitor parameters are repeated for each unioned query
			for(int i=0;i<unionQueryCount;i++)
			{
				for (String device : devicesList) {
					ps.setString(++index, device);
				}
				for (String monitor : monitorsList) {
					ps.setString(++index, monitor);
				}
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				String policyName = NmsUtil.GetString(rs.getString(2))+ " " + '(' + rs.getString("PROTOCOL") + ')' + " - " + NmsUtil.GetString(rs.getString("YAXISTEXT"));
				List<List<String>> policyNameList = (List<List<String>>) toReturn.get(policyName);
				if (policyNameList == null) {
					toReturn.put(policyName, policyNameList = new ArrayList<List<String>>());
				}
				List<String> deviceList = new ArrayList<String>();
				deviceList.add(rs.getString(3));
				deviceList.add(rs.getString(4));

				// Multiple-node rows keep decimals; other rows are truncated to whole numbers
				// through getLong.
				if ("multiplenode".equalsIgnoreCase(rs.getString(10))) {
					deviceList.add(ReportUtil.getGraphDecimalFormat(rs.getDouble(5)));
					deviceList.add(ReportUtil.getGraphDecimalFormat(rs.getDouble(6)));
					deviceList.add(ReportUtil.getGraphDecimalFormat(rs.getDouble(7)) );
				} else {
					deviceList.add(rs.getLong(5) + "");
					deviceList.add(rs.getLong(6) + "");
					deviceList.add(rs.getLong(7) + "");
				}
				policyNameList.add(deviceList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The statement is closed before the result set; closing the statement also closes its
			// result set under JDBC.
			try {
				if (ps != null)
					ps.close();
				if (rs != null)
					rs.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return toReturn;
	}
	


	private Map<String, List<Map<String, String>>> getTopTableReport(List<String> devicesList, List<String> monitorsList) {
		return getTopTableReport(devicesList, monitorsList, null);
	}
	
	
}
