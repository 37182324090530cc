/*
 * Serves time-series samples for VMware virtual machine network and storage adapters from raw,
 * hourly and daily tables registered with DynamicTableHandler. The constructor registers six table
 * descriptors, and getCurrentTable reads back the current physical name of each.
 * getDataAsArrayList validates the ids and column, uses getTables to choose a table family by how
 * old the start time is, then appends rows from each table in order into one list. Raw tables give
 * rows of two values, while rolled-up tables give four values (value, min, max).
 * getCollectedDataForDevice turns that list into parallel time and value arrays.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.server.dataarchiver.DataMgmtHandler;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.dynamictables.TableParams;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class VMwareDBUtil{


	public static VMwareDBUtil handle = null;

	/**
	 * Synchronized so concurrent first calls share one instance and the tables are registered once
	 * through this path.
	 */
	public static synchronized VMwareDBUtil getInstance()  {
		if(handle == null){
			handle = new VMwareDBUtil();
		}
		return handle;
	}

	TableParams storageTP = null;
	TableParams networkTP = null;
	TableParams storageHourTP = null;
	TableParams networkHourTP = null;
	TableParams storageDailyTP = null;
	TableParams networkDailyTP = null;

	public VMwareDBUtil(){

		storageTP = new TableParams("VMStorageAdapters");
		networkTP = new TableParams("VMNetworkAdapters");
		storageHourTP = new TableParams("VMStorageAdaptersHourly");
		// Hourly descriptors get tableType 2 and daily ones get 3; raw descriptors keep the
		// TableParams default.
		storageHourTP.tableType = 2;
		networkHourTP = new TableParams("VMNetworkAdaptersHourly");
		networkHourTP.tableType = 2;
		storageDailyTP = new TableParams("VMStorageAdaptersDaily");
		storageDailyTP.tableType = 3;
		networkDailyTP = new TableParams("VMNetworkAdaptersDaily");
		networkDailyTP.tableType = 3;

		/** RAW TABLES **/
		storageTP.swapTime = 2;
		networkTP.swapTime = 2;
		DynamicTableHandler.getInstance().register(storageTP);
		DynamicTableHandler.getInstance().register(networkTP);
		/** HOURLY TABLES **/
		networkHourTP.swapTime = 4;
		storageHourTP.swapTime = 4;
		DynamicTableHandler.getInstance().register(storageHourTP);
		DynamicTableHandler.getInstance().register(networkHourTP);
		/** DAILY TABLES **/
		DynamicTableHandler.getInstance().register(storageDailyTP);
		DynamicTableHandler.getInstance().register(networkDailyTP);
	}


	/**
	 * Maps each of the six logical names to the currentTable of its descriptor; any other name
	 * returns null.
	 */
	public String getCurrentTable(String tableName)
	{
		String toReturn = null;
		if(tableName.equals("VMStorageAdapters"))
		{
			toReturn = storageTP.currentTable;
		}
		else if (tableName.equals("VMStorageAdaptersHourly"))
		{
			toReturn = storageHourTP.currentTable;
		}
		else if(tableName.equals("VMStorageAdaptersDaily"))
		{
			toReturn = storageDailyTP.currentTable;
		}
		else if(tableName.equals("VMNetworkAdapters"))
		{
			toReturn = networkTP.currentTable;
		}
		else if(tableName.equals("VMNetworkAdaptersHourly"))
		{
			toReturn = networkHourTP.currentTable;
		}
		else if(tableName.equals("VMNetworkAdaptersDaily"))
		{
			toReturn = networkDailyTP.currentTable;
		}
		return toReturn;
	}



	/**
	 * Returns null when no samples are found. Only the first two elements of each row are used, so
	 * the min and max of rolled-up rows are dropped. Each value is parsed from its string form,
	 * e.g. an Integer 42 becomes 42.0.
	 */
	public Properties getCollectedDataForDevice (Properties props, long startTime, long endTime, String id, String networkId, String column){

		Properties prop = null;

		List valuesList = getDataAsArrayList(props, startTime, endTime, id, networkId, column);

		Long timeArr[] = new Long[valuesList.size()];
		Double valueArr[] = new Double[valuesList.size()];
		int i = 0;

		Vector values = null;
		for (Iterator enu = valuesList.iterator(); enu.hasNext();) {
		    values = ((Vector) enu.next());
		    timeArr[i] = (Long)values.elementAt(0);
		    valueArr[i] = Double.valueOf(values.elementAt(1)+"");
		    i++;
		}

		if (timeArr.length > 0 && valueArr.length > 0) {
		    prop = new Properties();
		    prop.put("Times", timeArr);
		    prop.put("Values", valueArr);
		}
		return prop;
	}


	/**
	 * When networkid is present it wins over storageid for validation, the WHERE condition and the
	 * table prefix. If neither is present, adapterId is null and an empty list is returned.
	 */
	public List getDataAsArrayList(Properties props, long startTime, long endTime, String id, String networkId, String column) {

		List valuesList = new ArrayList();

		// startTime -1 means midnight today, local time. endTime -1 means now.
		if (startTime == -1) {
		    Date today = new Date();
		    today.setHours(0);
		    today.setMinutes(0);
		    today.setSeconds(0);
		    startTime = today.getTime();
		}
		if (endTime == -1) {
		    endTime = System.currentTimeMillis();
		}
		Timestamp t1 = new OpManagerTimeStamp(startTime);
		Timestamp t2 = new OpManagerTimeStamp(endTime);

		// the ids are put into the SQL text unquoted, so only plain numbers are accepted
		// the column name is put into the SQL text as well, so it has to be a plain identifier
		String adapterId = props.getProperty("networkid")!=null ? props.getProperty("networkid") : props.getProperty("storageid");
		if(!isNumericId(id) || !isNumericId(adapterId) || !isColumnName(column)){
			return valuesList;
		}

		String condition=null;
		if(props.getProperty("networkid")!=null){
			condition = "COLLECTIONTIME>= '"+t1+"' and COLLECTIONTIME <= '"+t2+"' and id ="+id+" and networkid ="+props.getProperty("networkid");
		}else{
			condition = "COLLECTIONTIME>= '"+t1+"' and COLLECTIONTIME <= '"+t2+"' and id ="+id+" and storageid ="+props.getProperty("storageid");
		}

		String tablePrefix=null;
		if(props.getProperty("networkid")!=null){
			tablePrefix = "VMNetworkAdapters";
		}else{
			tablePrefix = "VMStorageAdapters";
		}
		List tableList =getTables(tablePrefix, startTime, endTime);

		if(tableList.isEmpty()){
			return valuesList;
		}
		// The family is judged from the first table only. For example, VMNetworkAdapters_1 starts
		// with "VMNetworkAdapters_" and is read as raw, while VMNetworkAdaptersHourly_1 does not,
		// because an 'H' follows the prefix.
		boolean isRawTable =((String)tableList.iterator().next()).startsWith(tablePrefix+"_");
		for (Iterator enu = tableList.iterator(); enu.hasNext();) {

			if(isRawTable){
				getDataFromCurrentTable((String)enu.next(), condition, valuesList, column);
			}else{
				getDataArrayFromTableName((String)enu.next(), condition, valuesList ,column);
			}

		}

		return valuesList;
	}

	private static boolean isNumericId(String value){
		return value != null && value.matches("-?\\d+");
	}

	private static boolean isColumnName(String value){
		return value != null && value.matches("[A-Za-z_][A-Za-z0-9_]*");
	}



	/**
	 * Newer start times read finer tables. A start within getCleanupInterval(1) of now reads raw
	 * tables. Within getCleanupInterval(2) it reads hourly tables, falling back to raw when there
	 * are none. Anything older reads daily tables, falling back to hourly. For example, if
	 * interval 1 were one day, a start 30 hours ago would skip the raw branch.
	 */
	public List getTables(String tablePrefix, long startTime, long endTime){

		List tableList=null;
		long currTime = System.currentTimeMillis();
		if (startTime > (currTime - DataMgmtHandler.getInstance().getCleanupInterval(1))) {
			tableList = DynamicTableHandler.getInstance().getTables(tablePrefix, startTime, endTime);
		} else if (startTime > (currTime -  DataMgmtHandler.getInstance().getCleanupInterval(2))) {
			tableList = DynamicTableHandler.getInstance().getTables( tablePrefix+"Hourly",  startTime, endTime);
		  	if(tableList.isEmpty()){
		  		tableList = DynamicTableHandler.getInstance().getTables(tablePrefix, startTime, endTime);
		  	}
		} else {
			tableList = DynamicTableHandler.getInstance().getTables( tablePrefix+"Daily",  startTime, endTime);
			if(tableList.isEmpty()){
				tableList = DynamicTableHandler.getInstance().getTables(tablePrefix+"Hourly", startTime, endTime);
			}
		}
		return tableList;
	}


	/**
	 * Rows are appended to the caller's list in COLLECTIONTIME order within this table. The column
	 * is checked again because it is put into the SQL text and this method is public.
	 */
	public void getDataFromCurrentTable(String tableName, String condition, List valuesList, String column){

		if(!isColumnName(column)){
			return;
		}
		ResultSet rs=null;
		PreparedStatement ps=null;
		try
		{
			String query = "select COLLECTIONTIME, "+column+"  from "+tableName+ " where "+ condition+"  order by COLLECTIONTIME";
			System.out.println(" THis is the old data fetching for tableName "+tableName+
					" with query "+query);
			ps = NmsUtil.relapi.getPreparedStatement(query);
			rs = NmsUtil.relapi.executeQuery(ps);
			while (rs.next()) {
				Vector valArr = new Vector();
				valArr.add(new Long(rs.getTimestamp("COLLECTIONTIME").getTime()));
				// Values are read with getInt, so a fractional column value is truncated.
				valArr.add(new Integer(rs.getInt(column)));
				 valuesList.add(valArr);
			     }
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, ps);
		}

	}

	/**
	 * Min and max column names are built by prefixing the column, e.g. RXRATE gives MINRXRATE and
	 * MAXRXRATE. These are still plain identifiers because the column passed isColumnName.
	 */
	public void getDataArrayFromTableName(String tableName, String condition, List valuesList, String column){

		if(!isColumnName(column)){
			return;
		}
		ResultSet rs=null;
		PreparedStatement ps=null;
		String minColumn="MIN"+column, maxColumn="MAX"+column;

		try{

			String query = "select COLLECTIONTIME, "+column+", "+minColumn+" ,"+maxColumn+" from "+tableName+ " where "+ condition+"  order by COLLECTIONTIME";
			System.out.println(" THis is the old data fetching for tableName "+tableName+
						" with query "+query);
			ps = NmsUtil.relapi.getPreparedStatement(query);
			rs = NmsUtil.relapi.executeQuery(ps);
			while (rs.next()) {
					Vector valArr = new Vector();
					valArr.add(new Long(rs.getTimestamp("COLLECTIONTIME").getTime()));
					valArr.add(new Integer(rs.getInt(column)));
					valArr.add(new Integer(rs.getInt(minColumn)));
					valArr.add(new Integer(rs.getInt(maxColumn)));

				    valuesList.add(valArr);
			     }
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			// The result set and statement are closed on every path, including when the query
			// fails.
			OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, ps);
		}
	}

}
