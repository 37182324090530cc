package com.adventnet.me.opmanager.server.api;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.mssql.MSSQLMonitoringUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

public class APIDBUtil {
	
	private static APIDBUtil dbUtil = null;
	
	public Map processTimeValMonitors(Map timeValMap){
		return processTimeValMonitors(timeValMap, true);
	}
	
	/**
	 * Each row is a list: value at 0 (Long or Double), time at 1, instance at 2 for raw tables or
	 * at 4 otherwise. Points are grouped per instance in input order, with Long values widened to
	 * double.
	 */
	public Map processTimeValMonitors(Map timeValMap, boolean isRawTable){
		Map map = new LinkedHashMap();
		Map toRet = new LinkedHashMap();
		List list = null;
		Map graphDataMap=new TreeMap();
		List graphData=new ArrayList();
		Iterator itr = timeValMap.keySet().iterator();
		while (itr.hasNext()) {
			String key = (String) itr.next();
			List timeValList = (List) timeValMap.get(key);
			Iterator itr1 = timeValList.iterator();
			while (itr1.hasNext()) {
				List innerList = (List) itr1.next();
				Object[] dataObj = new Object[2];
				String instance ="";
				if(isRawTable){
					instance = (String) innerList.get(2);
				} else{
					instance = (String) innerList.get(4);
				}
				if (map.containsKey(instance)) {
					if(isRawTable){
						list = (List) map.remove(innerList.get(2));
					} else{
						list = (List) map.remove(innerList.get(4));
					}
					
				} else {
					list = new ArrayList();
				}
				dataObj[0] = innerList.get(1);

				Object value = innerList.get(0);
				if(!(value instanceof Double)){
					dataObj[1] = ((Long)value).doubleValue();
				} else{
					dataObj[1] = value;
				}				
				list.add(dataObj);
				map.put(instance, list);
			}
		}
		Iterator itrAgain = map.keySet().iterator();
		while(itrAgain.hasNext())
		{
			Map seriesMap = new LinkedHashMap();
			String seriesName = (String) itrAgain.next();
			seriesMap.put("seriesname", seriesName);
			seriesMap.put("data", map.get(seriesName));
			// TreeMap orders the series by instance name, whatever order the rows arrived in.
			graphDataMap.put(seriesName, seriesMap);
		}
		toRet.put("graphData", new ArrayList(graphDataMap.values()));
		return toRet;
	}
	
	/**
	 * Fills mmaMap in place with one {min, max} map per point, kept parallel to that instance's
	 * data list. Min is at row index 2 and max at 3. The type of index 3 decides whether both are
	 * widened from Long.
	 */
	public Map processTimeValMonitors(Map timeValMap, Map mmaMap){
		Map map = new LinkedHashMap();
		Map toRet = new LinkedHashMap();
		List graphData = new ArrayList();
		Map graphDataMap = new TreeMap();
		Map minMaxMap = null;
		List list = null;
		List minMaxList = null;
		Iterator itr = timeValMap.keySet().iterator();
		while (itr.hasNext()) {
			String key = (String) itr.next();
			List timeValList = (List) timeValMap.get(key);
			Iterator itr1 = timeValList.iterator();
			while (itr1.hasNext()) {
				List innerList = (List) itr1.next();
				Object[] dataObj = new Object[2];
				minMaxMap = new LinkedHashMap();
				String instance = (String) innerList.get(4);
				if (map.containsKey(instance)) {
					list = (List) map.remove(innerList.get(4));
					minMaxList = (List) mmaMap.remove(innerList.get(4));
					if(innerList.get(3) instanceof Double){
						minMaxMap.put("min", innerList.get(2));
						minMaxMap.put("max", innerList.get(3));
					} else{
						minMaxMap.put("min", ((Long)innerList.get(2)).doubleValue());
						minMaxMap.put("max", ((Long)innerList.get(3)).doubleValue());
					}
				} else {
					list = new ArrayList();
					minMaxList = new ArrayList();
					if(innerList.get(3) instanceof Double){
						minMaxMap.put("min", innerList.get(2));
						minMaxMap.put("max", innerList.get(3));
					} else{
						minMaxMap.put("min", ((Long)innerList.get(2)).doubleValue());
						minMaxMap.put("max", ((Long)innerList.get(3)).doubleValue());
					}
				}
				dataObj[0] = innerList.get(1);
				if(innerList.get(0) instanceof Double){
					dataObj[1] = innerList.get(0);
				} else{
					dataObj[1] = ((Long)innerList.get(0)).doubleValue();
				}				
				list.add(dataObj);
				minMaxList.add(minMaxMap);
				map.put(instance, list);
				mmaMap.put(instance, minMaxList);
			}
		}
		Iterator itrAgain = map.keySet().iterator();
		while(itrAgain.hasNext())
		{
			Map seriesMap = new LinkedHashMap();
			String seriesName = (String) itrAgain.next();
			seriesMap.put("seriesname", seriesName);
			seriesMap.put("data", map.get(seriesName));
			graphDataMap.put(seriesName, seriesMap);
		}
		toRet.put("graphData", new ArrayList(graphDataMap.values()));
		return toRet;
	}
	
	public Properties getPollDataProps(String index, String nameOfTheMO){
		return getPollDataProps(index, nameOfTheMO, null, null);
	}
	
	public Properties getPollDataProps(String index, String nameOfTheMO, String oid){
		return getPollDataProps(index, nameOfTheMO, oid, null);
	}
	
	public Properties getPollDataProps(String index, String nameOfTheMO, String oid, String policyName){
		return getPollDataProps(index, nameOfTheMO, oid, policyName, null); 
	}
	 
	public Properties getPollDataProps(String index, String nameOfTheMO, String oid, String policyName, String instanceName){
		ResultSet rs = null;
		PreparedStatement ps= null; 
		Properties polldataProp=new Properties();
		LinkedHashMap<String, String> psParams = new LinkedHashMap<String, String>();
		try {
			String query ="select ID,OID from PolledData where AGENT=? and NAME=?";
			psParams.put("nameOfTheMO", nameOfTheMO);
			psParams.put("index", index);
			String oidCrit = "";
			if(oid!=null){
				oidCrit =" and OID=? ";
				psParams.put("oid", oid);
			}
			if("".equals(oidCrit) && MSSQLMonitoringUtil.getAllMSSQLGraphNames().contains(policyName)){
				if(instanceName!=null){
					oidCrit = " AND OID LIKE ? ";
					psParams.put("mssqlOID", MSSQLMonitoringUtil.getMSSQLMatchProps(instanceName).getProperty("oid"));
				}else{
					// Literal pattern with no placeholder, so nothing is added to psParams.
					oidCrit = " AND OID LIKE 'MSSQL%' ESCAPE '!' ";
				}
			}
			String policyNameCrit = "";
			if(policyName!=null){
				policyNameCrit =" and POLICYNAME=? ";
				psParams.put("policyName", policyName);
			}
			// Placeholders are bound in psParams insertion order: AGENT gets nameOfTheMO, NAME
			// gets index, then the OID value if one was added, then policyName. Reordering the
			// puts above would shift the bindings.
			ps=ConnectionPool.getInstance().getPreparedStatement(query+oidCrit+policyNameCrit);
			int indexCount = 1;
			Set<String> paramkeys = psParams.keySet();
			for(String pk :paramkeys) {
				ps.setString(indexCount,psParams.get(pk));
				indexCount++;
			}
			OpManagerLogger.printLog(4, 
					"Query executed to get polldataProps ::::::::"+query+oidCrit+policyNameCrit);
			OpManagerLogger.printLog(4, 
					"Query Params to get polldataProps ::::::::"+psParams.toString());
			
			rs=ps.executeQuery();			
			// Only the first matching row is used. With no row or on an exception, the returned
			// Properties is empty.
			if(rs.next())
			{
				polldataProp.put("id", String.valueOf(rs.getLong(1)));
				polldataProp.put("oid", rs.getString(2));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
				}
			}
		}
		return polldataProp;		
	}
	
	public Map getMonitorStatistics(Map toRet, String policyName, Map mmaMap){
		Map<String, Properties> prop = new TreeMap<String, Properties>();
		List graphData = (List)toRet.get("graphData");
		// mmaMap holds entries only when it was filled by the min/max overload; otherwise
		// statistics come from the plotted values alone.
		if(!graphData.isEmpty() && mmaMap.isEmpty()){
			Iterator itr = graphData.iterator();
			while(itr.hasNext()){
				Map seriesMap = (Map)itr.next();
				List dataList = (List)seriesMap.get("data");
				List valuesList = new ArrayList();
				Iterator insItr = dataList.iterator();
				Object[] dataArr;
				while(insItr.hasNext()){
					dataArr = (Object[])(Object[])insItr.next();
					valuesList.add(dataArr[1]);
				}
				String instance = (String)seriesMap.get("seriesname");
				// Every data value must be a Double, or toArray throws; the processTimeValMonitors
				// overloads widen Long values to guarantee this.
				Double[] values = (Double[])valuesList.toArray(new Double[valuesList.size()]);
				Properties monitorProps = getMinMaxAvgValues(instance, values);
				prop.put(instance, monitorProps);
			}
		}
		if(!mmaMap.isEmpty()){
			Iterator itr = graphData.iterator();
			while(itr.hasNext()){
				Map seriesMap = (Map)itr.next();
				List dataList = (List)seriesMap.get("data");
				String instance = (String)seriesMap.get("seriesname");
				// mmaMap must hold an entry for every series in graphData.
				List minMaxList = (List)mmaMap.get(instance);
				List valuesList = new ArrayList();
				List minList = new ArrayList();
				List maxList = new ArrayList();
				Iterator insItr = dataList.iterator();
				Object[] dataArr;
				while(insItr.hasNext()){
					dataArr = (Object[])(Object[])insItr.next();
					valuesList.add(dataArr[1]);
				}
				Iterator mmaItr = minMaxList.iterator();
				while(mmaItr.hasNext()){
					Map map = (Map)mmaItr.next();
					minList.add((Double)map.get("min"));
					maxList.add((Double)map.get("max"));
				}
				Double[] values = (Double[])valuesList.toArray(new Double[valuesList.size()]);
				Double[] minValues = (Double[])minList.toArray(new Double[minList.size()]);
				Double[] maxValues = (Double[])maxList.toArray(new Double[maxList.size()]);
				Properties monitorProps = getMinMaxAvgValues(instance, values, minValues, maxValues);
				prop.put(instance, monitorProps);
			}
		}
		// TreeMap keeps the consolidated values sorted by instance name.
		toRet.put("consolidatedValues", new ArrayList(prop.values()));
		return toRet;
	}
	
	/**
	 * Method used to get percentage value
	 */
	public String getPercentageValue(String value, String speedIn, String speedOut)
	{
		// The value is already a percentage. A zero speed on either side gives "0.0 %", and
		// anything above 100 is capped.
		double inSpeed = Double.parseDouble(speedIn);
		double outSpeed = Double.parseDouble(speedOut);
		if(inSpeed==0 || outSpeed==0)
		{
			return "0.0 %";
		}
		double percVal = Double.parseDouble(value);
		// Values above 100 percent are shown as 100 percent
		if(percVal>100)
		{
			return "100.0 %";
		}
		// Keeps up to two decimals and drops trailing zeros, so 33.3333 gives "33.33 %" and 45.5
		// gives "45.5 %".
		DecimalFormat dft = new DecimalFormat("#.##");
		return dft.format(percVal) + " %";
	}

	public String getPercentageValue(double value, double speed)
	{
		if(speed == 0)
		{
			return "0.0 %";
		}
		// For example, value 25000000 over speed 100000000 gives 25 %.
		double percVal = (value/speed) * 100;
		if(percVal>100)
		{
			return "100.0 %";
		}
		DecimalFormat dft = new DecimalFormat("#.##");
		return dft.format(percVal) + " %";
	}
	
	/**
	 * Returns null when no row matches or the query fails. ifSpeed keeps the column text, while in
	 * and out speeds are read as long.
	 */
	public Properties getInterfaceSpeed(Long intfID){
		Properties intfDetails = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			String query = "Select IFSPEED,IFSPEEDIN,IFSPEEDOUT from SnmpInterface si JOIN " +
					"ManagedObject mo ON si.NAME=mo.NAME WHERE mo.MOID=?;";
			NmsUtil.relapi.getConnectionPool();
			ps = ConnectionPool.getInstance().getRestAPIPreparedStatement(query);
			ps.setLong(1, intfID);
			rs = getResultSet(ps);
			if(rs.next()){
				intfDetails = new Properties();
				intfDetails.setProperty("ifSpeed", rs.getString(1));
				intfDetails.setProperty("inSpeed", String.valueOf(rs.getLong(2)));
				intfDetails.setProperty("outSpeed", String.valueOf(rs.getLong(3)));
			}
		} catch(Exception e){
			e.printStackTrace();
		} finally {
			OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, ps);
		}
		return intfDetails;
	}
	
	public String getAppropriateSpeed(Properties intfSpeedProp, String seriesName){
		// Matching is case-sensitive and on substrings, and Rx/In is tested first. So "InTraffic"
		// uses inSpeed, and a name such as "Total" falls back to ifSpeed.
		if(seriesName.contains("Rx") || seriesName.contains("In")){
				return intfSpeedProp.getProperty("inSpeed");
		} else if(seriesName.contains("Tx") || seriesName.contains("Out")){
			return intfSpeedProp.getProperty("outSpeed");
		} else {
			return intfSpeedProp.getProperty("ifSpeed");
		}
	}
	
	public Properties getMinMaxAvgValues(String seriesName, Double[] values){
		return getMinMaxAvgValues(seriesName, values, null, new Properties());
	}
	
	public Properties getMinMaxAvgValues(String seriesName, Double[] values, String type, Properties intfSpeedProp){
		return getMinMaxAvgValues(seriesName, values, type, intfSpeedProp, null,null, 0,0);
	}
	
	public Properties getMinMaxAvgValues(String seriesName, Double[] values, String type, Properties intfSpeedProp, Map archiveTables){
		return getMinMaxAvgValues(seriesName, values, type, intfSpeedProp, null,archiveTables, 0,0);
	}
	
	public Properties getMinMaxAvgValues(String seriesName, Double[] values, String type, Properties intfSpeedProp, Long intfId, 
            Map archiveTables, long startTime, long endTime){
		return getMinMaxAvgValues(seriesName, values, type, intfSpeedProp, intfId,archiveTables, startTime,endTime,null);
	}
	
	public Properties getMinMaxAvgValues(String seriesName, Double[] values, String type, Properties intfSpeedProp, Long intfId, 
            Map archiveTables, long startTime, long endTime, String unit){
		String[] formattedSpeedGraphNames = {"Rx Traffic","Tx Traffic","Rx Bytes","Tx Bytes","Total Bytes","Rx Errors","Tx Errors","Rx Discards","Tx Discards",
				"Total","InTraffic","OutTraffic","InTrafficMax","InTrafficMin","OutTrafficMax","OutTrafficMin"};
		// values must hold at least one element. The last element is read as the current value
		// before sorting, so values must arrive in time order.
		int len = values.length;
		double currVal = values[len-1];
		// Sort a copy so the caller's array keeps its time order.
		values = (Double[])(Double[])values.clone();
		Properties prop = new Properties();
		Arrays.sort(values);
		// Number of sorted samples kept for the 95th percentile, rounded down. For example, len
		// 100 gives 95 and len 20 gives 19.
		int percLength = (len*95)/100;
		int i=0;
		// For speed graphs, negative samples sort to the front and are skipped, so i ends at the
		// first value above -1. For other series i stays 0 and negatives count toward min, sum and
		// average.
		if(Arrays.asList(formattedSpeedGraphNames).contains(seriesName)){
			for(i=0; i < len; i++){
				if(values[i] > -1){
					break;
				}
			}
			// Every sample is negative, so only the suffixed name and an average of -1 are
			// returned.
			if(i==len){
				seriesName = seriesName + " -"+NmsUtil.GetString("webclient.devices.graph.totallydown");
				prop.setProperty("seriesName", seriesName);
				prop.setProperty("avg", "-1");
				return prop;
			}
		}
		int noOfNegativeVals = i;
		double min = values[noOfNegativeVals];
		double max = values[len-1];
		double sum = 0;
		for(; i < len; i++){
			sum = sum+values[i];
		}
		double discardValuesFor95th = 0.0;
		for(i=percLength; i < len; i++){
			discardValuesFor95th = discardValuesFor95th+values[i];
		}
		// Average over the non-negative samples only.
		double avg =  sum/(len-noOfNegativeVals);
		double avg95th = 0;
		// Mean of samples from the first non-negative one up to percLength-1. If negatives fill
		// that whole range, it stays 0.
		if(percLength-noOfNegativeVals > 0){
			avg95th = (sum-discardValuesFor95th)/(percLength-noOfNegativeVals);
		}
		prop.setProperty("95thpercRawVal", avg95th+"");
		// Sample just past the kept range. For len 100 this is values[95], the 96th smallest; for
		// len 20 it is values[19], the maximum.
		double val95th = 0.0;
		if(percLength >= 0){
			val95th = values[percLength];
		}
		prop.setProperty("seriesName", NmsUtil.GetString(seriesName));
		String minVal = "", maxVal = "", avgVal = "", currentVal = "", perc95thVal = "", perc95thAvg = "";
		// seriesName still holds the unlocalised name here. Only the property set above receives
		// the localised text.
		if(Arrays.asList(formattedSpeedGraphNames).contains(seriesName)){
			minVal = OpManagerUtil.getInstance().getFormattedIfSpeed(min)+"";
			maxVal = OpManagerUtil.getInstance().getFormattedIfSpeed(max)+"";
			avgVal = OpManagerUtil.getInstance().getFormattedIfSpeed(avg)+"";
			currentVal = OpManagerUtil.getInstance().getFormattedIfSpeed(currVal)+"";
			perc95thAvg = OpManagerUtil.getInstance().getFormattedIfSpeed(avg95th)+"";
		} else {
			minVal = OpManagerServerUtil.roundOff(min)+"";
			maxVal = OpManagerServerUtil.roundOff(max)+"";
			avgVal = OpManagerServerUtil.roundOff(avg)+"";
			currentVal = OpManagerServerUtil.roundOff(currVal)+"";
			perc95thAvg = OpManagerServerUtil.roundOff(avg95th)+""; 	 
		}
		if(type != null && type.equalsIgnoreCase("interface")){
			if(Arrays.asList(formattedSpeedGraphNames).contains(seriesName)){
				perc95thVal = OpManagerUtil.getInstance().getFormattedIfSpeed(val95th)+"";			
			} else {
				perc95thVal = OpManagerServerUtil.roundOff(val95th)+"";
			}	
			String allTrafficReport = archiveTables == null ? null : archiveTables.get("reportName") == null ? null : (String)archiveTables.get("reportName");
			// The AllTraffic report adds percentages to every series, not only names containing
			// Traffic. intfSpeedProp must then hold the speed key chosen for the series, or
			// parsing fails.
			if(seriesName.contains("Traffic") || (allTrafficReport != null && allTrafficReport.equalsIgnoreCase("AllTraffic"))){
				double speed = Double.parseDouble(getAppropriateSpeed(intfSpeedProp, seriesName));
				minVal += " ( "+getPercentageValue(min, speed)+" )";
				maxVal += " ( "+getPercentageValue(max, speed)+" )";
				avgVal += " ( "+getPercentageValue(avg, speed)+" )";
				currentVal += " ( "+getPercentageValue(currVal, speed)+" )";
				perc95thVal += " ( "+getPercentageValue(val95th, speed)+" )";
				perc95thAvg += " ( "+getPercentageValue(avg95th, speed)+" )";
				prop.put("exactMinVal",APIUtil.getInstance().getFormattedIfSpeed(unit,min));
				prop.put("exactMaxVal",APIUtil.getInstance().getFormattedIfSpeed(unit,max));
			} else if(seriesName.equals("Total")){
				String[] seriesNames = {"Utilization"};
				String inSpeed = intfSpeedProp.getProperty("inSpeed");
				String outSpeed = intfSpeedProp.getProperty("outSpeed");
				// The speeds are parsed as long before being joined into the SQL text, so only
				// digits enter it. Adding 0.01 keeps each divisor non-zero when a speed is 0.
				String expression = "round((((CAST(INOCTETS AS numeric)*8*1000*100)/(DELTATIME*("+Long.parseLong(inSpeed)+"+0.01)))"
						   + "+((CAST(OUTOCTETS AS numeric)*8*1000*100)/(DELTATIME*("+Long.parseLong(outSpeed)+"+0.01)))),2)";
				Properties consolidatedValues = ((HashMap<String,Properties>)dbUtil.getGraphProperties(intfId, archiveTables, null, expression, seriesNames, startTime, endTime, false, true).get("consolidatedValues")).get("Utilization");
				// The utilization values are already percentages, so the String overload only caps
				// them and handles zero speed.
				minVal += " ( "+getPercentageValue(consolidatedValues.getProperty("minVal"), inSpeed, outSpeed)+" )";
				maxVal += " ( "+getPercentageValue(consolidatedValues.getProperty("maxVal"), inSpeed, outSpeed)+" )";
				avgVal += " ( "+getPercentageValue(consolidatedValues.getProperty("avgVal"), inSpeed, outSpeed)+" )";
				currentVal += " ( "+getPercentageValue(consolidatedValues.getProperty("currVal"), inSpeed, outSpeed)+" )";
				perc95thVal += " ( "+getPercentageValue(consolidatedValues.getProperty("95thpercentileValue"), inSpeed, outSpeed)+" )";
				perc95thAvg += " ( "+getPercentageValue(consolidatedValues.getProperty("95thperc"), inSpeed, outSpeed)+" )";
				prop.put("exactMaxVal",APIUtil.getInstance().getFormattedIfSpeed(unit,max));
			} else if(seriesName.contains("Rx Utilization") || seriesName.contains("Tx Utilization")){
				prop.put("exactMinVal",min);
				prop.put("exactMaxVal",max);
			}
			prop.setProperty("95thpercentileValue", perc95thVal);
			prop.setProperty("min", min+"");
			prop.setProperty("max", max+"");
			// When this setting is "true", 95thpercRawVal holds the sample at the 95th position
			// instead of the trimmed average set earlier.
			boolean use95hPercentileValue = "true".equalsIgnoreCase((String) OpManagerServerUtil.systemSettingsProps.get("LINE_95TH_PERCENTILE_VALUE"));
			if(use95hPercentileValue){
				prop.setProperty("95thpercRawVal", val95th+"");
			}
		}
		prop.setProperty("minVal", minVal);
		prop.setProperty("maxVal", maxVal);
		prop.setProperty("avgVal", avgVal);
		prop.setProperty("currVal", currentVal);
		prop.setProperty("95thperc", perc95thAvg);
		// Always the trimmed 95th average, whatever the setting above.
		prop.setProperty("95thpercVal", OpManagerServerUtil.roundOff(avg95th)+"");
		return prop;
	}
	
}
