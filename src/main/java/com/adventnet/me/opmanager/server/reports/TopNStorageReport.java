/*
 * Builds a top-N storage report from collected statistics: generateReport calls getData, which
 * picks the daily, hourly or raw stats tables for the requested time range, has getQuery build one
 * SQL statement joining each table with the polled-data and managed-object tables, binds the
 * per-user and per-site values, runs it and returns one list per row. getQuery unions one grouped
 * subquery per table and adds a row window ordered by AVG through QueryUtil.addLimit. getData
 * returns null when a parameter is unsupported, no criteria or tables are found, or the query
 * fails, and generateReport then sends headers with no skip-column data.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.widgets.WidgetUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataObject;
import com.me.opstor.utils.QueryUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class TopNStorageReport implements ReportDataSource {
	/**
	 * Five localised header titles, resolved once per instance; the data rows built in getData
	 * carry six values, NAME first.
	 */
	private String[] localisedColumnNames = new String[] {
			NmsUtil.GetString("widget.storage.name"),
			NmsUtil.GetString("widget.storage.component.name"),
			NmsUtil.GetString("webclient.dashboard.opstor.widget.column.min"),
			NmsUtil.GetString("webclient.dashboard.opstor.widget.column.max"),
			NmsUtil.GetString("webclient.dashboard.opstor.widget.column.avg") };

	/**
	 * Fills the response from getData; the SKIPCOLUMNS entry naming column 0 is only added when
	 * rows came back, so a null result leaves additionalRespData unset.
	 */
	@Override
	public ReportResponse generateReport(ReportParams params) throws DataNotFoundException {
		ReportResponse toRet = new ReportResponse();
		toRet.reportData = getData(params);
		toRet.pageDef = "TopNStorage";
		toRet.headers = new ArrayList(Arrays.asList(localisedColumnNames));//Arrays.asList creates a fixed size ArrayList
		if(toRet.reportData != null){
			HashMap addnlMap = new HashMap();
			ArrayList skipCol = new ArrayList();
			skipCol.add(new Integer(0));
			addnlMap.put("SKIPCOLUMNS", skipCol);
			toRet.additionalRespData = addnlMap;
		}
		return toRet;
	}

	/**
	 * Nothing is written to toWrite and the result is true for any pair of IDs.
	 */
	@Override
	public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite) {
		return true;
	}

	/**
	 * Returns rows of NAME, PARENT_NAME, INSTANCE, MIN, MAX, AVG, or null on any unsupported
	 * filter, missing criteria, empty table list or query failure.
	 */
	public List getData(ReportParams params) throws DataNotFoundException {
		if( params.category != null ) {
			OpManagerLogger.printLog(1, "TopNStorageReport:: category parameter is not supported for this report");
			return null;
		}
		if( params.bview != null ) {
			OpManagerLogger.printLog(1, "TopNStorageReport:: bview parameter is not supported for this report");
			return null;
		}
		if( params.logicalGroupId != 0 ) {
			OpManagerLogger.printLog(1, "TopNStorageReport:: logicalGroup parameter is not supported for this report");
			return null;
		}
		// Only the key's presence matters; any non-null value marks a widget request.
		boolean isWidgetDataRequest = ( params.parameterMap.get("isWidgetDataRequest") != null);
		long startTime = params.time.startTime;
		long endTime = params.time.endTime;
		String additionalCriteria = null;
		try {
			additionalCriteria = WidgetUtil.getAdditionalCriteria(params.reportID);
			OpManagerLogger.printLog(4,"TopNStorageReport:: additional criteria: "+additionalCriteria);
		} catch(Exception e) {
			e.printStackTrace();
		}
		// A failed or empty criteria lookup ends here, because the criteria text is pasted
		// directly into each WHERE clause.
		if( additionalCriteria == null ) {
			return null;
		}
		List<String> statsTables = ReportUtil.getInstance().getStatsDataTable(additionalCriteria);
		OpManagerLogger.printLog(4,"TopNStorageReport:: stats Tables: "+statsTables);
		List tableList = new ArrayList();
		String tableName = ReportUtil.getInstance().getStatsTable(startTime,endTime, params.time.timeWindow);
		OpManagerLogger.printLog(4,"TopNStorageReport:: Table Name: "+tableName);
		// The table name chosen for the time range decides the source: daily and hourly names
		// switch the storage stats tables to the matching suffix and expand them into archive
		// tables inside the range.
		boolean isDailyTable = tableName.startsWith("STATSDATA_DAILY");
		boolean isHourlyTable = tableName.startsWith("STATSDATA_HOURLY");
		if( isDailyTable ) {
			statsTables = ReportUtil.getInstance().changeStatsTableForStorage(statsTables, "_DAILY");
			tableList = ReportUtil.getInstance().getArchiveTableList(statsTables, startTime, endTime);
		} else if( isHourlyTable ) {
			statsTables = ReportUtil.getInstance().changeStatsTableForStorage(statsTables, "_HOURLY");
			tableList = ReportUtil.getInstance().getArchiveTableList(statsTables, startTime, endTime);
		} else if( isWidgetDataRequest && NmsUtil.getServerRole() != 1) {//raw stats tables for widget requests
			for(String stats : statsTables){
				// The '%' characters are stripped before each name is mapped to its raw table
				// name.
				stats = stats.replace("%", "");
				tableList.add(ReportUtil.getInstance().getRawTableName(stats));
			}
		}
		OpManagerLogger.printLog(4,"TopNStorageReport:: table list: "+tableList);
		// A showOnly of zero or less falls back to the top 10 rows.
		int limit      = params.range.showOnly > 0 ? params.range.showOnly : 10;
		if(!tableList.isEmpty()) {
			String qry = getQuery(params ,tableList, additionalCriteria, startTime, endTime,limit);
			OpManagerLogger.printLog(4,"TopNStorageReport:: qry: "+qry);
			ResultSet rs = null;
			PreparedStatement preparedStatement = null;
			int counter;
			try {
				preparedStatement = NmsUtil.relapi.getPreparedStatement(qry);
				counter = 1;
				// Each unioned subquery has its own user and site placeholders, so they are bound
				// once per table in the same order getQuery appends them; with two tables and both
				// values set, positions 1 to 4 are used and the counter ends at 5.
				for(int i=0;i<tableList.size();i++) {
					if(params.userName != null) {
						preparedStatement.setString(counter, params.userName);
						counter++;
					}
					if(params.customerId != null) {
						preparedStatement.setLong(counter, params.customerId);
						counter++;
					}
				}
				int offset=0;
				// Only postgresql and mssql get row-window values; for any other database name
				// nothing more is bound.
				String db = PureServerUtils.getDatabaseName().toLowerCase();
				// For postgresql the limit and then the offset are bound, for example 10 then 0.
				if(db.equals("postgresql")){
					preparedStatement.setInt(counter, limit);
					counter++;
					preparedStatement.setInt(counter, offset);
				}else if(db.equals("mssql")){
					// For mssql a 1-based row range is bound instead: with offset 0 and limit 10
					// this gives rows 1 to 10.
					preparedStatement.setInt(counter,offset+1);
					counter++;
					preparedStatement.setInt(counter,offset+limit);
				}
				rs = NmsUtil.relapi.executeQuery(preparedStatement);
				List<List> data = new ArrayList<List>();
				while(rs.next()) {
					ArrayList tempList = new ArrayList();
					tempList.add(rs.getString("NAME"));
					tempList.add(rs.getString("PARENT_NAME"));
					tempList.add(rs.getString("INSTANCE"));
					// getLong turns a SQL NULL into 0.
					tempList.add(rs.getLong("MIN"));
					tempList.add(rs.getLong("MAX"));
					tempList.add(rs.getLong("AVG"));
					data.add(tempList);
				}
				return data;
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				if(rs != null){
					try{
						rs.close();
					}catch(Exception e){

					}
				}
				if(preparedStatement != null){
					try {
						preparedStatement.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return null;
	}

	/**
	 * The time bounds and criteria are concatenated into the SQL text, while the user name and
	 * site ID are left as '?' markers, one set per table, matching the binding loop in getData.
	 */
	private String getQuery(ReportParams params ,List<String> tableList, String criteria, long fromTime, long toTime, int limit) {
		try {
			int offset = 0;
			StringBuffer finalQueryBuffer = new StringBuffer();
			String finalQuery = null;
			boolean isFirstTable = true;
			for (String tableName : tableList) {
				if (!isFirstTable) {
					finalQueryBuffer.append(" union ");
				}
				StringBuffer selectQueryBuffer = new StringBuffer("");
				// Tables whose name has neither DAILY nor HOURLY hold single samples, so their VAL
				// column serves as min, max and average alike; rollup tables supply MINVALUE and
				// MAXVALUE.
				if (!tableName.contains("DAILY") && !tableName.contains("HOURLY")) {
					selectQueryBuffer.append("SELECT MIN(MIN) as MIN, MAX(MAX) as MAX, AVG(AVG) as AVG, ID, POLLNAME, PARENT_NAME, INSTANCE, NAME from  (");
					selectQueryBuffer.append("SELECT distinct ").append(tableName).append(".VAL AS MIN, ").append(tableName).append(".VAL AS MAX, ").append(tableName).append(".VAL AS AVG, PolledData.ID, PolledData.NAME AS POLLNAME, ManagedObject.DISPLAYNAME as PARENT_NAME,");
					// INSTANCE comes from InstanceData for multiple-polled data, falls back to the
					// polled agent when the stored instance is '-1', and otherwise keeps the
					// stored instance.
					selectQueryBuffer.append("ManagedObject.NAME AS NAME, ").append("CASE WHEN ISMULTIPLEPOLLEDDATA= 'true' THEN InstanceData.VALUE ").append("WHEN ").append(tableName).append(".INSTANCE='-1' THEN PolledData.AGENT ").append("ELSE ").append(tableName).append(".INSTANCE END as INSTANCE FROM ");
					selectQueryBuffer.append(tableName).append(" INNER JOIN PolledData ON ").append(tableName).append(".POLLID=PolledData.ID");
					selectQueryBuffer.append(" INNER JOIN ManagedObject ON PolledData.AGENT=ManagedObject.NAME");
					selectQueryBuffer.append(" LEFT JOIN OpManagerObject on OpManagerObject.NAME=ManagedObject.NAME AND OpManagerObject.CATEGORY in "+"('RAID','TapeLibrary','FCSwitch') ");
					selectQueryBuffer.append(" LEFT JOIN InstanceData on InstanceData.POLLID=PolledData.ID ");
					if(params.userName != null) {
						// Restricts rows to devices in business views mapped to the login whose
						// name is bound to this marker.
						selectQueryBuffer.append(" inner join GroupTable on ManagedObject.NAME = GroupTable.MEMBERNAME inner join BusinessViewDetails on GroupTable.NAME=BusinessViewDetails.GROUPNAME inner join USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID inner join AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME= ? ");
					}
					// Both time bounds are exclusive, and the criteria group is closed only after
					// the optional site condition so that condition stays inside it.
					selectQueryBuffer.append(" WHERE (").append(tableName).append(".TTIME > ").append(fromTime).append(") and (").append(tableName).append(".TTIME < ").append(toTime).append(") and (").append(criteria);
					if(params.customerId != null) {
						selectQueryBuffer.append(" and ManagedObject.SITEID = ? ");
					}
					selectQueryBuffer.append(")) as B ");
					// The inner DISTINCT rows are collapsed per polled item and instance, giving
					// its lowest minimum, highest maximum and mean of averages within this table.
					selectQueryBuffer.append(" group by ID,POLLNAME,PARENT_NAME,INSTANCE,NAME ");
				} else {
					selectQueryBuffer.append("SELECT MIN(MIN) as MIN, MAX(MAX) as MAX, AVG(AVG) as AVG, ID, POLLNAME, PARENT_NAME, INSTANCE, NAME from  (");
					selectQueryBuffer.append("SELECT distinct ").append(tableName).append(".MINVALUE AS MIN, ").append(tableName).append(".MAXVALUE AS MAX, ").append(tableName).append(".VAL AS AVG, PolledData.ID, PolledData.NAME AS POLLNAME, ManagedObject.DISPLAYNAME as PARENT_NAME, ");
					// Unlike the raw branch, an instance of '-1' here falls back to the device
					// display name.
					selectQueryBuffer.append("ManagedObject.NAME AS NAME, ").append("CASE WHEN ISMULTIPLEPOLLEDDATA= 'true' THEN InstanceData.VALUE ").append("WHEN ").append(tableName).append(".INSTANCE='-1' THEN ManagedObject.DISPLAYNAME ").append("ELSE ").append(tableName).append(".INSTANCE END as INSTANCE FROM ");
					selectQueryBuffer.append(tableName).append(" INNER JOIN PolledData ON ").append(tableName).append(".POLLID=PolledData.ID");
					selectQueryBuffer.append(" INNER JOIN ManagedObject ON PolledData.AGENT=ManagedObject.NAME");
					selectQueryBuffer.append(" LEFT JOIN OpManagerObject on OpManagerObject.NAME=ManagedObject.NAME AND OpManagerObject.CATEGORY in "+"('RAID','TapeLibrary','FCSwitch') ");
					selectQueryBuffer.append(" LEFT JOIN InstanceData on InstanceData.POLLID=PolledData.ID ");
					if(params.userName != null) {
						selectQueryBuffer.append(" inner join GroupTable on ManagedObject.NAME = GroupTable.MEMBERNAME inner join BusinessViewDetails on GroupTable.NAME=BusinessViewDetails.GROUPNAME inner join USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID inner join AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME= ? ");
					}
					selectQueryBuffer.append(" WHERE (").append(tableName).append(".TTIME > ").append(fromTime).append(") and (").append(tableName).append(".TTIME < ").append(toTime).append(") and (").append(criteria);
					if(params.customerId != null) {
						selectQueryBuffer.append(" and ManagedObject.SITEID = ? ");
					}
					selectQueryBuffer.append(")) as B ");
					selectQueryBuffer.append(" group by ID,POLLNAME,PARENT_NAME,INSTANCE,NAME ");
				}
				finalQueryBuffer.append(selectQueryBuffer);
				isFirstTable = false;
			}
			finalQuery = finalQueryBuffer.toString();
			// The row window is added once to the whole union with offset 0, ordering by the AVG
			// column, so the top N is taken across all tables together.
			finalQuery = QueryUtil.addLimit(finalQuery, offset, limit, false, "AVG");
			return finalQuery;
		} catch(Exception e) {
			// Any failure while building returns null.
			e.printStackTrace();
			return null;
		}
	}
}
