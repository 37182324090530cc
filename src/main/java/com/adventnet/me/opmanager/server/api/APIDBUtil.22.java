package com.adventnet.me.opmanager.server.api;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataTableHandler;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfTemplatesDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.me.opmanager.utils.DefaultLogger;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Builds interface graph data by reading one interface's samples from one or more archive tables
 * and shaping them for charts.
 */
public class APIDBUtil {

	
	/** 
	 * This method is to get the properties required for the fluidic graph
	 */

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Properties getGraphProperties(Long intfId, Map archiveTables, String oldExp, String exp, String[] seriesNames, long startTime, long endTime, boolean ifHourly,boolean isFluidic,boolean isXLS, boolean isGraphView){
	
		List tableList = null, time = null;
		Iterator iter = null;
		List[] intf = null;
		int colLength = 0;
		String tableName = null;
		Properties prop=new Properties();

		if (archiveTables == null){
			if(isGraphView){
				if (ifHourly) {
					// 3600000L is one hour in milliseconds, so an hourly request spanning less
					// than an hour reads only the latest table.
					if( (endTime - startTime < 3600000L )){ //Return the last table
						archiveTables = IntfDataTableHandler.getInstance().selectLastingTableForGraphs(startTime, endTime);
					}else{  
					archiveTables = IntfDataTableHandler.getInstance().selectTableForBarCharts(startTime, endTime,isGraphView);
					}
				} else {
					archiveTables = IntfDataTableHandler.getInstance().selectLastingTableForGraphs(startTime, endTime);
				}
			}else{
				if (ifHourly) {
					if( (endTime - startTime < 3600000L )){ //Return the last table
						archiveTables = IntfDataTableHandler.getInstance().selectLastingTableForReports(startTime, endTime);
					}else{  
					archiveTables = IntfDataTableHandler.getInstance().selectTableForBarCharts(startTime, endTime);
					}
				} else {
					archiveTables = IntfDataTableHandler.getInstance().selectLastingTableForReports(startTime, endTime);
				}
		       }
		}
		// Both a caller-supplied map and a selected one are checked, and an "error" entry returns
		// only the code 8314, with no unit or graph data.
		if (archiveTables.get("error") != null) {
        	    prop.put("error", 8314);
        	    return prop;
		  }
		
		tableList = IntfDataTableHandler.getInstance().getTableList(archiveTables, false);

		// With no tables to read, the result is an empty Properties.
		if (tableList.isEmpty()) {
			return prop;
		}

		iter = tableList.iterator();
		// Each series gets its own list, so seriesNames must have one entry per column in cols, in
		// the same order.
		intf = new ArrayList[colLength = seriesNames.length];
		for (int i = 0; i < colLength; i++) {
			intf[i] = new ArrayList();
		}
		time = new ArrayList();

		tableName = (String) iter.next();
		String cols = null;
		// Tables whose name lacks "HC" use oldExp when one is given; all others use exp. The
		// column expression can therefore differ per table within one query.
		if (tableName.indexOf("HC") == -1 && oldExp != null) {
			cols = oldExp;
		} else {
			cols = exp;
		}
		
		ArrayList psStmtValues = new ArrayList();
		ArrayList psStmtValTypes = new ArrayList();
		// Every table adds three placeholders in the order ID, start, end. The values and types
		// lists must grow in exactly that order to stay bound correctly.
		String query = "select COLLECTIONTIME," + cols + " from " + tableName+ " where ID=?" + " AND COLLECTIONTIME BETWEEN ? AND ? ";
		psStmtValues.add(Long.valueOf(intfId));
		psStmtValTypes.add(TopoDBUtil.LONG);
		psStmtValues.add(new Timestamp(startTime));
		psStmtValTypes.add(TopoDBUtil.TIMESTAMP);
		psStmtValues.add(new Timestamp(endTime));
		psStmtValTypes.add(TopoDBUtil.TIMESTAMP);
		
		while (iter.hasNext()) {
			tableName = (String) iter.next();
			if (tableName.indexOf("HC") == -1 && oldExp != null) {
				cols = oldExp;
			} else {
				cols = exp;
			}
			query = query + "union all (select COLLECTIONTIME," + cols + " from " + tableName+ " where ID=?"
					+ " AND COLLECTIONTIME BETWEEN ? AND ? )";
			psStmtValues.add(Long.valueOf(intfId));
			psStmtValTypes.add(TopoDBUtil.LONG);
			psStmtValues.add(new Timestamp(startTime));
			psStmtValTypes.add(TopoDBUtil.TIMESTAMP);
			psStmtValues.add(new Timestamp(endTime));
			psStmtValTypes.add(TopoDBUtil.TIMESTAMP);		
		}
		// The ORDER BY sorts the whole UNION ALL result, so time is ascending across all tables.
		// Index k in time lines up with index k in every intf list.
		query = query + "order by COLLECTIONTIME ASC";
		DefaultLogger.INTF_DEBUG.printLog(Level.FINE, "DEBUG :: getGraphProperties query for Interface ID : "+intfId+" : "+query );
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			rs = TopoDBUtil.getInstance().getResultSet(ps,query, psStmtValues, psStmtValTypes);
			
			// For XLS the time list holds formatted dates instead of epoch milliseconds.
			if(isXLS){ 
				while (rs.next()) {
					time.add(IntfTemplatesDBUtil.getInstance().millisecondsToDate(new Long(rs.getTimestamp(1).getTime())));
					for (int i = 0; i < colLength; i++) {
						// Column 1 is COLLECTIONTIME, so series i is read from column i+2.
						intf[i].add(new Double(rs.getDouble(i+2)));
					}
				}				
			}else{			
				while (rs.next()) {
					time.add(new Long(rs.getTimestamp(1).getTime()));
					for (int i = 0; i < colLength; i++) {
						intf[i].add(new Double(rs.getDouble(i+2)));
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
					
		}
		
		// With no rows the result stays empty.
		if (time.size() > 0) {
			if(isFluidic){
				List dataArr = new ArrayList();
				Map<String , Properties> consolidatedProps = new HashMap<String , Properties>();
				String type = "interface";
				Properties intfSpeedProp = getInterfaceSpeed(intfId);
				for (int a=0;a<seriesNames.length;a++) {
					dataArr.addAll(intf[a]);
				}
				// Sorting the values of all series together puts the overall maximum last, so
				// every series is shown in one shared unit.
				Collections.sort(dataArr);	
				double maxVal = (Double)dataArr.get(dataArr.size()-1);
				String unit = APIUtil.getInstance().getIfSpeedUnit(maxVal);
				prop.put("unit", unit);
				double exactMaxRange = 0;
				for (int a=0;a<seriesNames.length;a++) {
					Double[] values = (Double[])intf[a].toArray(new Double[intf[a].size()]);
					Properties consolidatedValues = getMinMaxAvgValues(seriesNames[a], values,type,intfSpeedProp,null,null,0,0,unit);
					try {
						// min and max are removed, so only their collection times are left in the
						// output.
						String min = (String)consolidatedValues.remove("min");
						String max = (String)consolidatedValues.remove("max");
						List<Double> innerList = Arrays.asList(values);
						if(min!=null && max!=null){
							// indexOf finds the first sample equal to the value, and its time
							// comes from the same index in time.
							consolidatedValues.setProperty("minCollectionTime", String.valueOf(time.get(innerList.indexOf(Double.parseDouble(min)))));
							consolidatedValues.setProperty("maxCollectionTime", String.valueOf(time.get(innerList.indexOf(Double.parseDouble(max)))));
						}
						if(consolidatedValues.get("exactMaxVal")!=null){
							double exactMaxVal = (Double)consolidatedValues.get("exactMaxVal");
							// exactMaxRange keeps the largest exactMaxVal over all series,
							// starting from 0.
							exactMaxRange = exactMaxRange > exactMaxVal ? exactMaxRange: exactMaxVal;
						}
						String rawValue = consolidatedValues.getProperty("95thpercRawVal");
						consolidatedValues.setProperty("95thpercVal", (APIUtil.getInstance().getFormattedIfSpeed(unit, Double.parseDouble(rawValue))  + ""));
					} catch (Exception e) {
						DefaultLogger.INTF_DEBUG.printErr(Level.INFO ,"Exception occured when setting min-max values",e);
					} 
					consolidatedProps.put(seriesNames[a],consolidatedValues);
				}
				prop.put("consolidatedValues", consolidatedProps);
				prop.put("exactMaxRange", exactMaxRange);
				if(isXLS){
					prop.put("graphData",APIUtil.getInstance( ).getZCFormatDataXLS(seriesNames, time, intf,unit));
				}else{
					prop.put("graphData",APIUtil.getInstance( ).getZCFormatData(seriesNames, time, intf,unit));
				}
			}else{
				// A non-fluidic graph replaces the whole result, so unit, consolidatedValues and
				// exactMaxRange are not set.
				prop=APIUtil.getInstance( ).getRickshawFormatData(seriesNames,time,intf);
			}
		}
		return prop;
	}
	
	/**
	 *   Method to get the consolidated data.
	 */
	public Properties getIntfGraphProperties(Long intfId, Map archiveTables, String oldExp, String exp, String[] seriesNames, long startTime, long endTime, boolean ifHourly,String inSpeed,String outSpeed) {	
		// Defaults isXLS to false.
		return getIntfGraphProperties(intfId, archiveTables, oldExp, exp, seriesNames, startTime, endTime, ifHourly, inSpeed, outSpeed,false);
	}
	
	public Properties getIntfGraphProperties(Long intfId, Map archiveTables, String oldExp, String exp, String[] seriesNames, long startTime, long endTime, boolean ifHourly,String inSpeed,String outSpeed,boolean isXLS) {	
		 // Defaults isGraphView to false.
		 return getIntfGraphProperties( intfId,  archiveTables,  oldExp,  exp,  seriesNames,  startTime,  endTime,  ifHourly,  inSpeed,  outSpeed, isXLS, false);	 
	}
	
	/**
	 * Same query as getGraphProperties, but min and max stay in the output, and the exact min and
	 * max are computed here in the shared unit.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Properties getIntfGraphProperties(Long intfId, Map archiveTables, String oldExp, String exp, String[] seriesNames, long startTime, long endTime, boolean ifHourly,String inSpeed,String outSpeed,boolean isXLS, boolean isGraphView) {

		List tableList = null, time = null;
		Iterator iter = null;
		List[] dataList = null;
		int colLength = 0;
		String tableName = null;
		Properties prop=new Properties();

		if (archiveTables == null){
			if(isGraphView){
				if (ifHourly) {
					if( (endTime - startTime < 3600000L )){ //Return the last table
						archiveTables = IntfDataTableHandler.getInstance().selectLastingTableForGraphs(startTime, endTime);
					}else{  
					archiveTables = IntfDataTableHandler.getInstance().selectTableForBarCharts(startTime, endTime,isGraphView);
					}
				} else {
					archiveTables = IntfDataTableHandler.getInstance().selectLastingTableForGraphs(startTime, endTime);
				}
			}else{
				if (ifHourly) {
					if( (endTime - startTime < 3600000L )){ //Return the last table
						archiveTables = IntfDataTableHandler.getInstance().selectLastingTableForReports(startTime, endTime);
					}else{  
					archiveTables = IntfDataTableHandler.getInstance().selectTableForBarCharts(startTime, endTime);
					}
				} else {
					archiveTables = IntfDataTableHandler.getInstance().selectLastingTableForReports(startTime, endTime);
				}
		       }
		}
	
		if (archiveTables.get("error") != null) {
			prop.put("error", 8314);
			return prop;
		}

		tableList = IntfDataTableHandler.getInstance().getTableList(archiveTables, false);

		if (tableList.isEmpty()) {
			return prop;
		}

		iter = tableList.iterator();
		dataList = new ArrayList[colLength = seriesNames.length];
		for (int i = 0; i < colLength; i++) {
			dataList[i] = new ArrayList();
		}
		time = new ArrayList();

		tableName = (String) iter.next();
		String cols = null;
		if (tableName.indexOf("HC") == -1 && oldExp != null) {
			cols = oldExp;
		} else {
			cols = exp;
		}
		
		ArrayList psStmtValues = new ArrayList();
		ArrayList psStmtValTypes = new ArrayList();
		String query = "select COLLECTIONTIME," + cols + " from " + tableName+ " where ID=?" + " AND COLLECTIONTIME BETWEEN ? AND ? ";
		psStmtValues.add(Long.valueOf(intfId));
		psStmtValTypes.add(TopoDBUtil.LONG);
		psStmtValues.add(new Timestamp(startTime));
		psStmtValTypes.add(TopoDBUtil.TIMESTAMP);
		psStmtValues.add(new Timestamp(endTime));
		psStmtValTypes.add(TopoDBUtil.TIMESTAMP);
		
		while (iter.hasNext()) {
			tableName = (String) iter.next();
			if (tableName.indexOf("HC") == -1 && oldExp != null) {
				cols = oldExp;
			} else {
				cols = exp;
			}
			query = query + "union all (select COLLECTIONTIME," + cols + " from " + tableName+ " where ID=?"
					+ " AND COLLECTIONTIME BETWEEN ? AND ?)";
			psStmtValues.add(Long.valueOf(intfId));
			psStmtValTypes.add(TopoDBUtil.LONG);
			psStmtValues.add(new Timestamp(startTime));
			psStmtValTypes.add(TopoDBUtil.TIMESTAMP);
			psStmtValues.add(new Timestamp(endTime));
			psStmtValTypes.add(TopoDBUtil.TIMESTAMP);			
		}
		query = query + "order by COLLECTIONTIME ASC";
		OpManagerLogger.printLog(4,"Interface graph data query ::::::::" + query);
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			DefaultLogger.INTF_DEBUG.printLog(Level.FINE, "Interface graph data query ::: "+query);
			rs = TopoDBUtil.getInstance().getResultSet(ps,query, psStmtValues, psStmtValTypes);
			while (rs.next()) {
				time.add(new Long(rs.getTimestamp(1).getTime()));
				for (int i = 0; i < colLength; i++) {
					dataList[i].add(new Double(rs.getDouble(i+2)));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
			
		}
		if (time.size() > 0) {
			List innerList = new ArrayList();
			List dataArr = new ArrayList();
			Map<String , Properties> consolidatedProps = new HashMap<String , Properties>();
			for (int n=0;n<dataList.length;n++) {
				dataArr.addAll(dataList[n]);
			}
			Collections.sort(dataArr);	
			// The largest value across all series picks the unit used by every series.
			double maxVal = (Double)dataArr.get(dataArr.size()-1);
			String unit = APIUtil.getInstance().getIfSpeedUnit(maxVal);
			prop.put("unit", unit);
			double exactMaxRange = 0;
			for (int n=0;n<dataList.length;n++) {
				innerList = dataList[n];
				// Every row adds one value to every series, so a list can be empty only when no
				// rows were read.
				if(!innerList.isEmpty()){
					Double[] values = (Double[])innerList.toArray(new Double[innerList.size()]);
					Properties consolidatedValues = null;
					consolidatedValues = getInterfaceMinMaxAvgValues(intfId, archiveTables, seriesNames[n], values, startTime, endTime,inSpeed, outSpeed,unit);
					try {
						String rawValue = consolidatedValues.getProperty("95thpercRawVal");
						consolidatedValues.setProperty("95thpercVal", (APIUtil.getInstance().getFormattedIfSpeed(unit, Double.parseDouble(rawValue))  + ""));
						String min = consolidatedValues.getProperty("min");
						String max = consolidatedValues.getProperty("max");
						if(min!=null && max!=null){
							// min and max are converted to the shared unit before becoming
							// exactMinVal and exactMaxVal.
							double exactMinVal = APIUtil.getInstance().getFormattedIfSpeed(unit, Double.parseDouble(min));
							double exactMaxVal = APIUtil.getInstance().getFormattedIfSpeed(unit, Double.parseDouble(max));
							consolidatedValues.put("exactMinVal", exactMinVal);
							consolidatedValues.put("exactMaxVal", exactMaxVal);
							exactMaxRange = exactMaxRange > exactMaxVal ? exactMaxRange: exactMaxVal;
							// Collection times already supplied by getInterfaceMinMaxAvgValues are
							// kept. They are looked up in the samples only when absent.
							if(consolidatedValues.getProperty("minCollectionTime")==null){
								consolidatedValues.setProperty("minCollectionTime", String.valueOf(time.get(innerList.indexOf(Double.parseDouble(min)))));
								consolidatedValues.setProperty("maxCollectionTime", String.valueOf(time.get(innerList.indexOf(Double.parseDouble(max)))));
							}
						}
					} catch (Exception e) {
						DefaultLogger.INTF_DEBUG.printErr(Level.INFO ,"Exception occured when setting min-max values",e);
					} 
					consolidatedProps.put(seriesNames[n],consolidatedValues);
					
				}
			}
			prop.put("consolidatedValues", consolidatedProps);
			prop.put("exactMaxRange", exactMaxRange);
			if(isXLS){
				prop.put("graphData",APIUtil.getInstance( ).getZCFormatDataXLS(seriesNames, time, dataList,unit));
			}else{
				prop.put("graphData",APIUtil.getInstance( ).getZCFormatData(seriesNames, time, dataList,unit));
			}
		}
		return prop;
	}

}
