/*
 * Builds report responses for cluster, host, VM, disk and storage-container inventory, plus
 * per-device performance statistics, from the NX* property tables and the stats tables.
 * generateReport compares the requested name with localized report names. It then sets the page
 * definition, the header labels and the subTableKeys that name each row map's columns, and calls
 * one private data builder. The inventory builders share parentMosUserValstmt, which prepares a
 * parent query limited by user and site; the tree reports then query children once per parent row.
 * The stats path joins a per-table subquery across the dated stats tables with UNION ALL,
 * numbering its positional parameters in step with the SQL text.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.StatsDataDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.nutanix.NutanixConstants;
import com.calvodex.opmanager.nutanix.NutanixDBUtil;
import com.calvodex.opmanager.nutanix.NutanixLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Request data lives only in locals, so the instance fields below are set once at construction and
 * then only read.
 */
public class NutanixReports implements ReportDataSource {
	
	/**
	 * Page definition used by the fallback branch of generateReport, which serves stats-graph
	 * reports.
	 */
	private String reportForward = "NutanixPDReport";
	
	/**
	 * Header labels for the cluster-to-VM tree; the nine entries line up one to one with the nine
	 * subTableKeys set in that branch of generateReport.
	 */
	private String[] clusToVM_LocalisedColumnNames = {
			NmsUtil.GetString("webclient.report.nutanix.header.vm.name"),
			NmsUtil.GetString("webclient.report.nutanix.header.ipaddress"),
			NmsUtil.GetString("webclient.report.nutanix.header.host.name"),
			NmsUtil.GetString("webclient.report.nutanix.header.powerstate"),
			NmsUtil.GetString("webclient.report.nutanix.header.mem.capacity"),
			NmsUtil.GetString("webclient.report.nutanix.header.mem.reserved"),
			NmsUtil.GetString("webclient.report.nutanix.header.storage.capacity"),
			NmsUtil.GetString("webclient.report.nutanix.header.networkadapter"),
			NmsUtil.GetString("webclient.report.nutanix.header.iscontroller")
		};
	
	/**
	 * Header labels for the host-to-VM tree; the eight entries match the eight subTableKeys of
	 * that branch, which drop the host name column.
	 */
	private String[] hostToVm_LocalisedColumnNames = {
			NmsUtil.GetString("webclient.report.nutanix.header.vm.name"),
			NmsUtil.GetString("webclient.report.nutanix.header.ipaddress"),
			NmsUtil.GetString("webclient.report.nutanix.header.powerstate"),
			NmsUtil.GetString("webclient.report.nutanix.header.mem.capacity"),
			NmsUtil.GetString("webclient.report.nutanix.header.mem.reserved"),
			NmsUtil.GetString("webclient.report.nutanix.header.storage.capacity"),
			NmsUtil.GetString("webclient.report.nutanix.header.networkadapter"),
			NmsUtil.GetString("webclient.report.nutanix.header.iscontroller")
		};
	
	/**
	 * The blank entry at index 1 is the one generateReport removes for PDF, EMAIL and XLS output
	 * (skipHeader_num = 1), which leaves eight labels for the eight subTableKeys.
	 */
	private String[] clusterLocalisedColumnNames = {
			NmsUtil.GetString("webclient.nutanix.clustername"), "",
			NmsUtil.GetString("webclient.report.nutanix.header.ipaddress"),
			NmsUtil.GetString("webclient.report.nutanix.header.storage.capacity"),
			NmsUtil.GetString("webclient.report.nutanix.header.storage.used"),
			NmsUtil.GetString("widget.nutanix.hostcount"),
			NmsUtil.GetString("widget.nutanix.vmcount"),
			NmsUtil.GetString("webclient.report.nutanix.header.cluster.aosversion"),
			NmsUtil.GetString("webclient.report.nutanix.header.rf")
		};
	
	/**
	 * Header labels for the cluster-to-host tree, in the same order as the nine host-row keys
	 * filled by getClusterToHostTreeData.
	 */
	private String[] clusToHost_LocalisedColumnNames = { 
			NmsUtil.GetString("webclient.report.nutanix.header.host.name"),
			NmsUtil.GetString("webclient.report.nutanix.header.ipaddress"),
			NmsUtil.GetString("webclient.report.nutanix.header.vm.controller"),
			NmsUtil.GetString("webclient.report.nutanix.header.hypervisor"),
			NmsUtil.GetString("widget.nutanix.vmcount"),
			NmsUtil.GetString("webclient.report.nutanix.header.storage.capacity"),
			NmsUtil.GetString("webclient.report.nutanix.header.storage.used"),
			NmsUtil.GetString("webclient.report.nutanix.header.mem.capacity"),
			NmsUtil.GetString("webclient.report.nutanix.header.boottime")
		};
	
	/**
	 * The blank entry at index 2 is removed for PDF, EMAIL and XLS output (skipHeader_num = 2),
	 * leaving seven labels for the seven subTableKeys.
	 */
	private String[] scLocalisedColumnNames = { 
			NmsUtil.GetString("webclient.report.nutanix.header.sc.name"), 
			NmsUtil.GetString("webclient.nutanix.clustername"),"",
			NmsUtil.GetString("webclient.report.nutanix.header.cluster.ipaddress"),
			NmsUtil.GetString("webclient.report.nutanix.header.storage.capacity"),
			NmsUtil.GetString("webclient.report.nutanix.header.erasurecoding"),
			NmsUtil.GetString("webclient.report.nutanix.header.repfactor"),
			NmsUtil.GetString("webclient.report.nutanix.header.cachededuplication")
		};
	
	/**
	 * The blank entry at index 3 is removed for PDF, EMAIL and XLS output (skipHeader_num = 3),
	 * leaving six labels for the six subTableKeys.
	 */
	private String[] diskLocalisedColumnNames = { 
			NmsUtil.GetString("webclient.report.nutanix.header.disk.serialnumber"), 
			NmsUtil.GetString("webclient.report.nutanix.header.disk.status"),
			NmsUtil.GetString("webclient.report.nutanix.header.host.name"),"",
			NmsUtil.GetString("webclient.report.nutanix.header.host.ipaddress"),
			NmsUtil.GetString("webclient.report.nutanix.header.tier"),
			NmsUtil.GetString("webclient.report.nutanix.header.disk.usage")
		};
	
	/**
	 * Header labels for the free-space disk list; the branch that uses them sets no header skip,
	 * so all four stay.
	 */
	private String[] diskFreeSpaceLocalisedColumnNames = { 
			NmsUtil.GetString("webclient.report.nutanix.header.disk.serialnumber"),
			NmsUtil.GetString("webclient.report.nutanix.header.disk.mountpath"),
			NmsUtil.GetString("webclient.report.nutanix.header.mem.free"),
			NmsUtil.GetString("webclient.report.nutanix.header.mem.free.percent")
		};
	
	/**
	 * Shared formatter for every GB, percentage and current value in these reports: at most two
	 * fraction digits and no trailing zeros, so 1536/1024.0 prints as "1.5" and 2048/1024.0 as
	 * "2".
	 */
	private DecimalFormat df = new DecimalFormat("###.##");
	
	/**
	 * Each branch sets pageDef, headers and subTableKeys before it calls its builder, so the
	 * header list exists when the trailing skip step runs; reptData stays null when no builder
	 * returns a list.
	 */
	@Override
	public ReportResponse generateReport(ReportParams params) throws DataNotFoundException {
		
		ReportResponse toRet = new ReportResponse();
		
		// On the standard edition the response goes back empty, with no headers, page definition
		// or data.
		if(NmsUtil.isOPMStandardEdition){
			return toRet;
		}
		
		List reptData = null;
		// params.name is a resource key, so each branch below matches on the localized text of a
		// report key rather than on the key itself.
		String reportName = NmsUtil.GetString(params.name);
		Map additionalData = new HashMap();
		List headerData = new ArrayList();
		// These defaults matter only for branches that turn needSkipHeader on; the stats fallback
		// relies on the default index 1.
		boolean needSkipHeader = Boolean.FALSE;
		int skipHeader_num = 1;
	
		// Every response carries this report type; the tree branches also add VirtualReportName so
		// the renderer can treat rows as parents with ChildLists.
		additionalData.put("VirtualReportType", "DefaultNutanixReports");
		if(reportName.equals(NmsUtil.GetString("webclient.nutanix.clusterToVMMap.report"))){
			toRet.pageDef = "nxclusterToVmMap";
			headerData.addAll(Arrays.asList(clusToVM_LocalisedColumnNames));
			toRet.headers = headerData;
			additionalData.put("VirtualReportName","nxParentTOChildReport");
			additionalData.put("subTableKeys", new String[] { "DISPLAYNAME",
					"IPADDRESS","HOST_DISPLAYNAME", "POWER_STATE","MEMORY_CAPACITY_GB",
					"MEMORY_RESERVED_GB","STORAGE_CAPACITY_GB","NETWORKADAPTER_COUNT", "ISCONTROLLERVM" });
			// Clusters are the parent rows and VMs their children, so each cluster map carries a
			// ChildLists entry built by getClusterorHostToVMDetails.
			reptData =parentToChildTreeData(params,NutanixConstants.nutanix_VM_COMMUNITY,NutanixConstants.nutanix_CLUSTER_COMMUNITY);
		}else if(reportName.equals(NmsUtil.GetString("webclient.nutanix.hostToVmMap.report"))){
			toRet.pageDef = "nxHostToVmMap";
			headerData.addAll(Arrays.asList(hostToVm_LocalisedColumnNames));
			toRet.headers = headerData;
			additionalData.put("VirtualReportName","nxParentTOChildReport");
			additionalData.put("subTableKeys", new String[] { "DISPLAYNAME",
					"IPADDRESS","POWER_STATE", "MEMORY_CAPACITY_GB","MEMORY_RESERVED_GB",
					"STORAGE_CAPACITY_GB","NETWORKADAPTER_COUNT", "ISCONTROLLERVM" });
			reptData =parentToChildTreeData(params,NutanixConstants.nutanix_VM_COMMUNITY,NutanixConstants.nutanix_HOST_COMMUNITY);
		}else if(reportName.equals(NmsUtil.GetString("webclient.nutanix.cluster.report"))){
			toRet.pageDef = "nxClusterInventory";
			headerData.addAll(Arrays.asList(clusterLocalisedColumnNames));
			toRet.headers = headerData;
			needSkipHeader = Boolean.TRUE;
			skipHeader_num = 1;
			additionalData.put("subTableKeys", new String[]{
					"DISPLAYNAME","IPADDRESS","STORAGE_CAPACITY_GB","STORAGE_USAGE_PERCENT","HOST_COUNT","VM_COUNT","AOS_VERSION","REDUNDANCY_FACTOR"});
			// This branch does not use the shared parent query; it reads clusters through a
			// DataObject and checks authorization per cluster.
			reptData = getNxClusterList(params);
		}else if(reportName.equals(NmsUtil.GetString("webclient.nutanix.clusterToHostMap.report"))){
			toRet.pageDef = "nxclusterToHostMap";
			headerData.addAll(Arrays.asList(clusToHost_LocalisedColumnNames));
			toRet.headers = headerData;
			additionalData.put("VirtualReportName","nxParentTOChildReport");
			additionalData.put("subTableKeys", new String[] {
				"HOST_DISPLAYNAME","HOST_IPADDRESS","CONTROLLER_VM_DISPLAYNAME","HYPERVISOR","VM_COUNT","STORAGE_CAPACITY_GB","STORAGE_USAGE_PERCENT","MEMORY_CAPACITY_GB","BOOT_TIME"});
			// Hosts are the children here; the child list for each cluster comes from
			// getClusterToHostTreeData, keyed by CLUSTER_ID.
			reptData =parentToChildTreeData(params,NutanixConstants.nutanix_HOST_COMMUNITY,NutanixConstants.nutanix_CLUSTER_COMMUNITY);
		}else if(reportName.equals(NmsUtil.GetString("webclient.nutanix.cluster.statusBasedVms.report"))){
			toRet.pageDef = "nxclusterToVMCount";
			// The header row is two fixed labels followed by one column per power state found, in
			// the order the states first appear across clusters.
			Map data = clusToVMsStateCountList(params);
			// ListUtils.union on two lists returns a new list with the second list appended to the
			// first, so the power-state labels follow the fixed labels.
			headerData.addAll(ListUtils.union(Arrays.asList("Cluster Name", "Cluster IP Address"),(List)data.get("Header")));
			toRet.headers = headerData;
			additionalData.put("subTableKeys", new String[]{""});
			// When the builder hits an exception it returns a map with no "dataList", so reptData
			// stays null and the response keeps no report data.
			reptData = (List)data.get("dataList");
		}else if(reportName.equals(NmsUtil.GetString("webclient.nutanix.storagecontainers"))){
			toRet.pageDef = "nxSCwithClusProps";
			headerData.addAll(Arrays.asList(scLocalisedColumnNames));
			toRet.headers =headerData;
			needSkipHeader = Boolean.TRUE;
			skipHeader_num = 2;
			additionalData.put("subTableKeys", new String[] {"CONTAINER_NAME",
				"CLUSTER_DISPLAYNAME","CLUSTER_IPADDRESS","STORAGE_CAPACITY_GB","ERASURE_ENCODING","REPLICATION_FACTOR","CACHE_DEDUPLICATION"});
			reptData = scVsClusInventory(params);
		}else if(reportName.equals(NmsUtil.GetString("webclient.nutanix.disk.report"))){
			toRet.pageDef = "nxDiskwithHostProps";
			headerData.addAll(Arrays.asList(diskLocalisedColumnNames));
			toRet.headers =headerData;
			needSkipHeader = Boolean.TRUE;
			skipHeader_num = 3;
			additionalData.put("subTableKeys", new String[] {"SERIALNUMBER",
				"DISK_STATUS","Host_DISPLAYNAME","HOST_IPADDRESS","TIER","DISK_USAGE_GB"
			});
			reptData = diskVsHostInventory(params);
		
		}else if (reportName.equals(NmsUtil.GetString("webclient.nutanix.diskUnderFreespace.report"))) {
			// No header skip is set here, so all four free-space labels stay in every view.
			toRet.pageDef = "nxTopNDiskFreeSpace";
			headerData.addAll(Arrays.asList(diskFreeSpaceLocalisedColumnNames));
			additionalData.put("subTableKeys", new String[] {"SERIALNUMBER", "MOUNTPATH",
					"FREE_GB", "FREE_PERCENTAGE" });
			toRet.headers = headerData;
			reptData = getDisksByFreeSpacePercent(params);	
		}
		else{
			// Any name not matched above is treated as a stats graph report; its headers come from
			// the comma-separated "Headers" parameter, e.g. "Name,Min,Max" gives three labels.
			toRet.pageDef = reportForward;
			if(params.addnlParams.get("Headers") != null){
				toRet.headers = new ArrayList(Arrays.asList(params.addnlParams.get("Headers").toString().split(",")));
			}
			needSkipHeader = Boolean.TRUE;
			// Column index 1 is passed to the renderer as a column to skip, and the default
			// skipHeader_num of 1 removes the matching header for PDF, EMAIL and XLS.
			ArrayList skipCol = new ArrayList();
        	skipCol.add(new Integer(1));
        	additionalData.put("SKIPCOLUMNS", skipCol);
			reptData = getStatsGraphData(params,toRet);
		}
		// Only the exported views drop the blank header slot; the HTML view keeps the full list.
		if(needSkipHeader){
			String viewAs = (String)params.parameterMap.get("viewAs");
			if(viewAs != null && (viewAs.equalsIgnoreCase("PDF") || viewAs.equalsIgnoreCase("EMAIL") || viewAs.equalsIgnoreCase("XLS"))){		// NO I18N
				((ArrayList)toRet.headers).remove(skipHeader_num);
			}
		}
		
		toRet.additionalRespData = additionalData;
		// A null reptData leaves reportData as ReportResponse initialises it.
		if (reptData != null) {
			toRet.reportData = reptData;
		}
		return toRet;
	}
	
	/**
	 * Returns per-device rows of min, max and average for the policy named by graphName over the
	 * requested time window, read across every stats table that covers the window.
	 */
	private List getStatsGraphData(ReportParams params ,ReportResponse resp)throws DataNotFoundException {
		
		long startTime = params.time.startTime;
		long endTime = params.time.endTime;
		String graphName = "";
		// A missing graphName shows up as a NullPointerException from toString and is reported as
		// DataNotFoundException.
		try {
			graphName = params.addnlParams.get("graphName").toString();
		} catch (NullPointerException e) {
			throw new DataNotFoundException("Parameter graphName is Missing");
		}
		// An empty table list means no stats storage covers the window, so the report has no data
		// to show.
		List statsTableList = DynamicTableHandler.getInstance().getTables(
				startTime, endTime, params.time.timeWindow);
		if (statsTableList.isEmpty()) {
			throw new DataNotFoundException();
		}
		Iterator tableIt = statsTableList.iterator();
		// Only the first table's name decides the kind: a STATSDATA_DAILY prefix means daily
		// tables, and any name that is neither daily nor hourly is treated as the current raw
		// table.
		String tableName = (String) tableIt.next();
		boolean isDailyTable = (tableName.startsWith("STATSDATA_DAILY"));
		boolean isTodaysTable = (!isDailyTable && !tableName.startsWith("STATSDATA_HOURLY"));
		
		OpManagerUtil opmUtil = OpManagerUtil.getInstance();
		String dbType = PureServerUtils.getDatabaseName();
		String selPrefix = "";
		boolean isIncludeOrderBy = Boolean.FALSE;
		String timeBlock = ReportUtil.getTimeBlock(params);
		// Both maps are keyed by 1-based statement position and share one counter, so string and
		// long values interleave in the order their placeholders appear in the SQL.
		LinkedHashMap<Integer, String> stringQueryParams = new LinkedHashMap<Integer, String>();
		LinkedHashMap<Integer, Long> longQueryParams = new LinkedHashMap<Integer, Long>();
		int queryParamsKey = 1;
		StringBuffer selQueryBuf = new StringBuffer();
		// A nonzero range type with a positive showOnly asks for a top-N list, which adds ordering
		// on val and, for MSSQL, a TOP clause.
		if((params.range.type != 0)&&(params.range.showOnly > 0)){
			isIncludeOrderBy = Boolean.TRUE;
		}
		// Both known database names get the same inner prefix; any other database name leaves
		// selPrefix empty.
		if (dbType.equals("POSTGRESQL")) {
			selPrefix="SELECT DISPLAYNAME,PolledData.PARENTOBJ,IPADDRESS,min(";
		} else if (dbType.equals("MSSQL")) {
			// Rows are limited only by the outer query, after the aggregation across tables.
			selPrefix="SELECT DISPLAYNAME,PolledData.PARENTOBJ,IPADDRESS,min(";
		}
		// One parenthesised subquery per stats table; $tableName is a placeholder substituted for
		// each table below.
		selQueryBuf
				.append("(")
				.append(selPrefix)		
				.append("MINVALUE) as min,max(MAXVALUE) as max,ROUND(avg(VAL),2) as val, NUMERICTYPE from $tableName as statsD");
		// The POLICYNAME placeholder is the first in each subquery and is bound to graphName.
		selQueryBuf
				.append(" INNER JOIN PolledData ON statsD.POLLID=PolledData.ID and PolledData.POLICYNAME=? INNER JOIN ManagedObject as mo ON PolledData.PARENTOBJ=mo.NAME INNER JOIN TopoObject tObj on mo.NAME=tObj.NAME");

		// The filter joins come after the policy placeholder, and their placeholders must keep the
		// order in which updateQueryParamsMapFromSubQueryCurVal adds values.
		selQueryBuf.append(getSubQueryforFilterValidation(params));

		selQueryBuf.append(" WHERE ").append(timeBlock);
		selQueryBuf
				.append(" group by DISPLAYNAME,PARENTOBJ,IPADDRESS,NUMERICTYPE");
		selQueryBuf.append(")");
		
		// Values are added once for each copy of the subquery. For example, with a category set
		// and two tables, positions 1 and 2 serve the first copy and 3 and 4 the second.
		queryParamsKey = updateQueryParamsMapFromSubQueryCurVal(params, graphName, stringQueryParams, longQueryParams,
				queryParamsKey);
		
		StringBuffer unionSelQuery = new StringBuffer(opmUtil.findAndReplaceAll(selQueryBuf
				.toString(), "\\$tableName", tableName));
		// Each extra table repeats the same subquery text with its own table name and its own run
		// of parameter positions.
		while (tableIt.hasNext()) {
			unionSelQuery.append(" UNION ALL ");
			unionSelQuery.append(opmUtil.findAndReplaceAll(selQueryBuf.toString(), "\\$tableName",
					(String) tableIt.next()));
			queryParamsKey = updateQueryParamsMapFromSubQueryCurVal(params, graphName, stringQueryParams,
					longQueryParams, queryParamsKey);
		}
		String qryPrefix="";
		if(dbType.equals("POSTGRESQL")) {
			// For a lastpolled period the outer query aggregates VAL directly; for other periods
			// it combines the inner min, max and val columns.
			if (params.time.timePeriod != null
					&& params.time.timePeriod.equals("lastpolled")) {
				qryPrefix = "select DISPLAYNAME, PARENTOBJ, IPADDRESS, ROUND(min(VAL),2) as min, ROUND(max(VAL),2) as max, ROUND(avg(VAL),2) as val, NUMERICTYPE ";
			} else {
				qryPrefix = "select DISPLAYNAME,PARENTOBJ,IPADDRESS,ROUND(min(min),2) as min,ROUND(max(max),2) as max,ROUND(avg(val),2) as val, NUMERICTYPE ";
			}
		} else if (dbType.equals("MSSQL")) {
			// MSSQL limits rows with TOP in the outer select, after the union has been aggregated.
			String topStr = "";
			if (isIncludeOrderBy) {
				topStr = "Top " + params.range.showOnly;
			}
			if (params.time.timePeriod != null
					&& params.time.timePeriod.equals("lastpolled")) {
				qryPrefix = "select " + topStr
						+ " DISPLAYNAME, PARENTOBJ, IPADDRESS, ROUND(min(VAL),2) as min, ROUND(max(VAL),2) as max, ROUND(avg(VAL),2) as val, NUMERICTYPE ";
			} else {
				qryPrefix = "select " + topStr
						+ " DISPLAYNAME,PARENTOBJ,IPADDRESS,ROUND(min(min),2) as min,ROUND(max(max),2) as max,ROUND(avg(val),2) as val, NUMERICTYPE ";
			}
		}
		// The outer GROUP BY merges each device's rows from all tables into one row; without a
		// top-N request the rows are sorted by display name.
		String qrysuffix=" ) as temp group by PARENTOBJ,DISPLAYNAME,IPADDRESS,NUMERICTYPE ";
		if(isIncludeOrderBy){
			qrysuffix=qrysuffix+ReportUtil.getOrderBy(params, 1, dbType, "val");
		}else{
			qrysuffix=qrysuffix+" order by DISPLAYNAME";
		}
		// The final shape is prefix, then "from ( (sub1) UNION ALL (sub2) ... ) as temp", then
		// GROUP BY and ORDER BY.
		String query=qryPrefix+"from ( "+unionSelQuery.toString()+qrysuffix;
		// The raw table is read through its VAL column, so the MINVALUE and MAXVALUE references
		// become VAL as well.
		if(isTodaysTable) {
			query=OpManagerUtil.getInstance().findAndReplaceAll(query, "MINVALUE", "VAL");
			query=OpManagerUtil.getInstance().findAndReplaceAll(query, "MAXVALUE", "VAL");
		}
		OpManagerLogger.printLog(4,"NutanixReports ReportID : "+params.reportID+" : "+params.name+" Report Query : "+'\n'+query);
     	PreparedStatement stmt=null;
     	// A failure here is only logged, and the statement, which may be null, still goes to
     	// ReportUtil.
     	try {
   		stmt = ConnectionPool.getInstance().getPreparedStatement(query.toString()); 		
   		for (Map.Entry<Integer, String> entry : stringQueryParams.entrySet()) {
   			stmt.setString(entry.getKey(), entry.getValue());
   		}
   		for (Map.Entry<Integer, Long> entry : longQueryParams.entrySet()) {
   			stmt.setLong(entry.getKey(), entry.getValue());
   		}
   	} catch (Exception ex) {
   		NutanixLogger.printErr(1,
   				"Nutanix Reports:: Error Occured while setting Values in PreparedStatement for ReportID "+params.reportID+"of Query:"
   						+ query, ex);
   	}
   	// The maps are emptied so the hourly retry can number its parameters from 1 again.
   	stringQueryParams.clear();
   	longQueryParams.clear();
		
		// Each result row is keyed so that its numeric type travels with the values.
		List data = ReportUtil.getResultWithNumericType(stmt); //To Get Results With NumericType as key in Map
		
	 	// When daily tables return no rows, the same query is rebuilt over the hourly tables for
	 	// the same window, reusing selQueryBuf, qryPrefix and qrysuffix.
	 	if (data.isEmpty() && isDailyTable) {
	 		statsTableList = DynamicTableHandler.getInstance().getTables(
					"STATSDATA_HOURLY", startTime, endTime);
	 		if (statsTableList.isEmpty()) {
				throw new DataNotFoundException();
			}
			queryParamsKey = 1;
		 	tableIt = statsTableList.iterator();
		 	tableName = (String) tableIt.next();
	 		unionSelQuery = new StringBuffer(opmUtil.findAndReplaceAll(selQueryBuf
					.toString(), "\\$tableName", tableName));
	 		queryParamsKey = updateQueryParamsMapFromSubQueryCurVal(params, graphName, stringQueryParams,
					longQueryParams, queryParamsKey);
	 		while (tableIt.hasNext()) {
				unionSelQuery.append(" UNION ALL ");
				unionSelQuery.append(opmUtil.findAndReplaceAll(selQueryBuf.toString(), "\\$tableName",
						(String) tableIt.next()));
				queryParamsKey = updateQueryParamsMapFromSubQueryCurVal(params, graphName, stringQueryParams,
						longQueryParams, queryParamsKey);
			}
	 		query=qryPrefix+"from ( "+unionSelQuery.toString()+qrysuffix;
	 		OpManagerLogger.printLog(4, "Nutanix Reports:: ReportID : "+params.reportID+" : "+params.name+" Report Query : "+'\n'+query);
	     	try {
	     		// The first statement is closed before the retry statement is prepared.
	     		if(stmt != null) {
					stmt.close();
					stmt= null;
				}
	     		stmt = ConnectionPool.getInstance().getPreparedStatement(query.toString());
	     		
	     		for (Map.Entry<Integer, String> entry : stringQueryParams.entrySet()) {
	   				stmt.setString(entry.getKey(), entry.getValue());
	   			}
	   			for (Map.Entry<Integer, Long> entry : longQueryParams.entrySet()) {
	   				stmt.setLong(entry.getKey(), entry.getValue());
	   			}
	     	} catch (Exception e) {
				// Unlike the first attempt, a failure while preparing or binding the retry stops
				// the report with DataNotFoundException.
				throw new DataNotFoundException(e);
			}
		 	data = ReportUtil.getResultWithNumericType(stmt);
	 	}
	 	return data;
	}
	
	/**
	 * Appends the filter clauses in a fixed order (site, category, business view, logical groups,
	 * user), and that order sets the placeholder positions. updateQueryParamsMapFromSubQueryCurVal
	 * must keep the same order.
	 */
	private StringBuffer getSubQueryforFilterValidation(
			ReportParams params) {
		
		StringBuffer selQueryBuf = new StringBuffer();
		
		if (params.customerId != null) {
  			selQueryBuf.append(" and mo.SITEID=?");
  		}

  		if (params.category != null) {
  			selQueryBuf.append("  INNER JOIN OpManagerObject ON mo.NAME=OpManagerObject.NAME AND OpManagerObject.CATEGORY=?");
  		}

  		if (params.bview != null) {
  			selQueryBuf.append(" INNER JOIN GroupTable as GT ON mo.NAME=GT.MEMBERNAME AND GT.NAME=?");
  		}

  		// A logical group filter joins a derived table of device IDs whose groups are in the
  		// selected list; ReportUtil writes one placeholder per selected group ID.
  		if (params.logicalGroupId != 0) {
  			selQueryBuf
  			.append(" INNER JOIN (SELECT DISTINCT ManagedObject.MOID as MANAGEDID from ManagedObject INNER JOIN LOGICALGROUPTODEVICE as LGD ON ManagedObject.MOID=LGD.MOID  INNER JOIN LOGICALGROUP LG ON LG.GROUPID=LGD.GROUPID and LG.GROUPID IN (")
  			.append(ReportUtil.getQueryParamsFromIdsList(params.selectedGroupIds))
  			.append(")) as GroupMO ON mo.MOID=GroupMO.MANAGEDID");
  		}
  		if (params.userName != null) {
  			selQueryBuf.append(" inner join GroupTable on mo.NAME=GroupTable.MEMBERNAME inner join BusinessViewDetails on GroupTable.NAME=BusinessViewDetails.GROUPNAME inner join USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID inner join AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME=?");
  		}
		
		return selQueryBuf;
		
	}

	/**
	 * Mirrors getSubQueryforFilterValidation: it adds one value per placeholder the subquery
	 * holds, in the same order, and returns the next free position. For example, graphName plus
	 * bview starting at 1 fills positions 1 and 2 and returns 3.
	 */
	private int updateQueryParamsMapFromSubQueryCurVal(
			ReportParams params, String graphName,LinkedHashMap<Integer,String> stringQueryParams,LinkedHashMap<Integer,Long> longQueryParams,int queryParamsKey) {
		
		// graphName comes first to match the POLICYNAME placeholder in the join ahead of the
		// filter clauses.
		if (graphName != null) {
			stringQueryParams.put(queryParamsKey, graphName);
			queryParamsKey++;
  		}
		
		if (params.customerId != null) {
			longQueryParams.put(queryParamsKey, params.customerId);
			queryParamsKey++;
  		}

  		if (params.category != null) {
  			stringQueryParams.put(queryParamsKey, params.category);
  			queryParamsKey++;
  		}

  		if (params.bview != null) {
  			stringQueryParams.put(queryParamsKey, params.bview);
  			queryParamsKey++;
  		}
  		
  		if (params.logicalGroupId != 0) {
  			// The group IDs go into the long map, and the helper's return value becomes the next
  			// position.
  			queryParamsKey = ReportUtil.populateQueryParamsMapFromIdsList(params.selectedGroupIds, longQueryParams,queryParamsKey);
  		} 
  		
  		if (params.userName != null) {
  			// The post-increment keeps the returned counter one past the user name's position.
  			stringQueryParams.put(queryParamsKey++, params.userName);
  		}
		return queryParamsKey;
		
	}

	/**
	 * Lists disks with their free space as a percentage and in GB, sorted by free percentage.
	 */
	private List getDisksByFreeSpacePercent(ReportParams params) {

		List toRet = new ArrayList();
		String dbType = PureServerUtils.getDatabaseName();
		StringBuffer selQueryBuf = new StringBuffer("SELECT ");
		Boolean isIncludeOrderBy = Boolean.FALSE;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		// For a top-N request MSSQL gets a TOP clause here; for other databases only the ORDER BY
		// from ReportUtil is added.
		if ((params.range.type != 0)
				&& (params.range.showOnly > 0)) {
			if (dbType.equals("MSSQL")) {
				selQueryBuf.append("Top ");
				selQueryBuf.append(params.range.showOnly);
			}
			// Free percentage is (CAPACITY-USAGE)*100.0/CAPACITY and free size is
			// (CAPACITY-USAGE)/1024.0. For example, capacity 2048 and usage 512 give 75 percent
			// and 1.5.
			selQueryBuf
					.append(" SERIALNUMBER,MOUNTPATH, (CAPACITY-USAGE)*100.0/CAPACITY as FreePercentage,(CAPACITY-USAGE)/1024.0 as FreeGB from NXDISKPROPS");
			selQueryBuf.append(ReportUtil.getOrderBy(params, 1, dbType,
					"FreePercentage"));
		} else {
			selQueryBuf
					.append("SERIALNUMBER,MOUNTPATH, (CAPACITY-USAGE)*100.0/CAPACITY as FreePercentage,(CAPACITY-USAGE)/1024.0 as FreeGB from NXDISKPROPS order by FreePercentage");
		}
		try {

			stmt = ConnectionPool.getInstance().getPreparedStatement(selQueryBuf.toString());
			rs = stmt.executeQuery();
			while (rs.next()) {
				Map dataMap = new HashMap();
				dataMap.put("SERIALNUMBER", rs.getString(1).toUpperCase());
				dataMap.put("MOUNTPATH", rs.getString(2));
				// Column 4 is the free size and column 3 the free percentage, the reverse of their
				// order in the map.
				dataMap.put("FREE_GB", df.format(rs.getDouble(4)));
				dataMap.put("FREE_PERCENTAGE", df.format(rs.getDouble(3)));
				toRet.add(dataMap);
			}
		} catch (Exception ex) {
			NutanixLogger.printErr(1,
					"Nutanix Reports:: Exception Occured while getting Report for Disks by FreeSpace",ex);
		}finally{
			try{
				if(rs != null){
					rs.close();
				}
				}catch(Exception ee){
					ee.printStackTrace();
			}
		}
		return toRet;
	}
	
	/**
	 * Builds one row per disk together with its host, using the disk variant of the shared parent
	 * query, so the user and site filters apply.
	 */
	private List diskVsHostInventory(ReportParams params){
		
		List toRet = new ArrayList();
		ResultSet rs = null;
		
		PreparedStatement stmt = parentMosUserValstmt(
				params, NutanixConstants.nutanix_DISK);
		if (stmt != null) {
			try {
				rs = stmt.executeQuery();
				while (rs.next()) {
					Map diskData = new HashMap();
					diskData.put("SERIALNUMBER", rs.getString("SERIALNUMBER").toUpperCase());
					diskData.put("DISK_STATUS", rs.getString("STATUS").toUpperCase());
					diskData.put("deviceName", rs.getString("HostName"));
					// The host joins are left joins, so a host without a managed object has no
					// display name; its name from the host properties table is shown instead.
					if (rs.getString("HOST_DISPLAYNAME")  == null) {
						diskData.put("Host_DISPLAYNAME", rs.getString("HOSTAPINAME"));
					} else {
						diskData.put("Host_DISPLAYNAME", rs.getString("HOST_DISPLAYNAME"));
					}
					diskData.put("HOST_IPADDRESS", rs.getString("HOST_IPADDRESS"));
					diskData.put("TIER", rs.getString("TIER").toUpperCase());
					// usageGB is USAGE/1024.0 formatted with two decimals, e.g. 3584 gives "3.5".
					diskData.put("DISK_USAGE_GB", df.format(rs.getDouble("usageGB")));
					toRet.add(diskData);
				}
			} catch (Exception ex) {
				NutanixLogger.printErr(1,
						"Nutanix Reports:: Exception Occured while getting Report for DisktoHostMap",ex);
			}
			finally{
				if(rs != null)
				{
					try
					{
						rs.close();
						rs = null;
					}
					catch(Exception se)
					{
						se.printStackTrace();
					}
				}
			}
			
		}
		return toRet;
	}
		
	/**
	 * Builds one row per storage container with the cluster it belongs to, using the
	 * storage-container variant of the shared parent query.
	 */
	private List scVsClusInventory(ReportParams params){

		List toRet = new ArrayList();
		ResultSet rs = null;

		PreparedStatement stmt = parentMosUserValstmt(params,
				NutanixConstants.nutanix_STORAGECONTAINER);
		if (stmt != null) {
			try {
				rs = stmt.executeQuery();
				while (rs.next()) {
					Map scData = new HashMap();
					// deviceName carries the cluster's managed object name, not the container's.
					scData.put("deviceName", rs.getString("ClusterName"));
					scData.put("CLUSTER_DISPLAYNAME", rs.getString("Cluster_DISPLAYNAME"));
					scData.put("CLUSTER_IPADDRESS", rs.getString("Cluster_IPAddress"));
					scData.put("CONTAINER_NAME", rs.getString("NAME"));
					scData.put("STORAGE_CAPACITY_GB",df.format(rs.getDouble("CAPACITYINGB")));
					scData.put("ERASURE_ENCODING", rs.getString("ERASUREENCODING").toUpperCase());
					scData.put("REPLICATION_FACTOR", rs.getString("RF"));
					scData.put("CACHE_DEDUPLICATION", rs.getString("CACHEDEDUPLICATION"));
					toRet.add(scData);
				}
			} catch (Exception ex) {
				NutanixLogger.printErr(1,
						"Nutanix Reports:: Exception Occured while getting Report for StorageContainer based on Cluster",ex);
			}
			finally{
				if(rs != null)
				{
					try
					{
						rs.close();
						rs = null;
					}
					catch(Exception se)
					{
						se.printStackTrace();
					}
				}
			}
			
		}
		return toRet;
	}
	
	/**
	 * Returns a map with "Header", the distinct upper-cased power states, and "dataList", one row
	 * per cluster holding a count for each state it has. If an exception occurs, neither key is
	 * set.
	 */
	private Map clusToVMsStateCountList(ReportParams params) {
		
		Map dataMap = new HashMap();
		List toRet = new ArrayList();
		List header = new ArrayList();
		ResultSet rs = null;

		PreparedStatement stmt = parentMosUserValstmt(params,
				NutanixConstants.nutanix_CLUSTER_COMMUNITY);
		if (stmt != null) {
			try {
				rs = stmt.executeQuery();
				while (rs.next()) {
					Map parentData = new HashMap();
					parentData.put("ClUSTER_NAME", rs.getString("NAME"));
					parentData.put("DISPLAYNAME",
							rs.getString("DISPLAYNAME"));
					parentData.put("IPADDRESS", rs.getString("IPADDRESS"));
					
					// The count query groups this cluster's VMs by power state; rs.getLong(1) is
					// CLUSTER_ID, the first column of the cluster parent query.
					List vmStateCunt = NutanixDBUtil.getInstance().executeQuery(
							"select count(*) AS \"count\" ,POWERSTATE AS \"powerstate\" from NXVMPROPS vmp inner join NXVMTOCLUSTERMAP vcMap on vcMap.VM_ID=vmp.VM_ID where vcMap.CLUSTER_ID=? group by POWERSTATE",
							rs.getLong(1));
					Iterator itr = vmStateCunt.iterator();
					while (itr.hasNext()) {
						Map countMap = (HashMap) itr.next();
						String powerstate = (String) countMap.get("powerstate");
						// Upper-casing makes the state text serve both as the header label and as
						// the row map key, so they match when the table is rendered.
						powerstate = powerstate.toUpperCase();
						if(!header.contains(powerstate)){
							header.add(powerstate);
						}
						// A cluster with no VMs in a given state gets no key for it, so that cell
						// stays empty.
						parentData.put(powerstate, countMap.get("count"));
					}
					toRet.add(parentData);
				}
				dataMap.put("Header", header);
				dataMap.put("dataList", toRet);
			} catch (Exception ex) {
				NutanixLogger.printErr(1,
						"Nutanix Reports:: Exception Occured while getting Report for Cluster Specific VM's Status Count",ex);
			}
			finally{
				if(rs != null)
				{
					try
					{
						rs.close();
						rs = null;
					}
					catch(Exception se)
					{
						se.printStackTrace();
					}
				}
			}
		}
		return dataMap;
	}

	/**
	 * Prepares the parent query for the given entity type, with user and site filters added. It
	 * returns null when preparation fails; callers check for null before executing.
	 */
	private PreparedStatement parentMosUserValstmt(
			ReportParams params, String entityType) {
		StringBuffer UserBasedQuery = new StringBuffer();
		// The first column is the cluster ID, which callers read by position as the parent key.
		if (entityType.equals(NutanixConstants.nutanix_CLUSTER_COMMUNITY)) {
			// To get All the ParentMOS Entities based on PD and Cluster Entity
			UserBasedQuery.append("select cp.CLUSTER_ID, mo.NAME, mo.DISPLAYNAME, tObj.IPADDRESS from "
					+ "NXCLUSTERPROPS cp inner join NXCLUSTERTOMOMAP cpMo on cp.CLUSTER_ID=cpMo.CLUSTER_ID inner join "
					+ "ManagedObject mo on cpMo.MOID=mo.MOID inner join TopoObject tObj on mo.NAME=tObj.NAME");
		} else if (entityType.equals(NutanixConstants.nutanix_HOST_COMMUNITY)) {
			// The first column is HOST_ID, which parentToChildTreeData passes on as the parent
			// key.
			UserBasedQuery
					.append("select hp.HOST_ID, mo.NAME, mo.DISPLAYNAME, tObj.IPADDRESS from "
							+ "NXHOSTPROPS hp inner join NXHOSTTOMOMAP hpMo on hp.HOST_ID=hpmo.HOST_ID inner join "
							+ "ManagedObject mo on hpMo.MOID=mo.MOID inner join TopoObject tObj on mo.NAME=tObj.NAME");
		} else if (entityType
				.equals(NutanixConstants.nutanix_STORAGECONTAINER)) {
			UserBasedQuery.append("SELECT scp.NAME,(CAPACITY/1024.0) AS CAPACITYINGB,mo.NAME AS \"ClusterName\", mo.DISPLAYNAME AS \"Cluster_DISPLAYNAME\", tObj.IPADDRESS AS \"Cluster_IPAddress\",ERASUREENCODING,RF,CACHEDEDUPLICATION FROM "
					+ "NXSTORAGECONTAINERPROPS scp inner join NXENTITYPROPS ep on scp.SC_ID=ep.ENTITY_ID inner join NXSTORAGECONTAINERTOCLUSTERMAP sccMap on scp.SC_ID=sccMap.SC_ID "
					+ "inner join NXCLUSTERPROPS cp on cp.CLUSTER_ID=sccMap.CLUSTER_ID inner join NXCLUSTERTOMOMAP cpMo on cp.CLUSTER_ID=cpMo.CLUSTER_ID inner join "
					+ "ManagedObject mo on cpMo.MOID=mo.MOID inner join TopoObject tObj on mo.NAME=tObj.NAME");
		} else if(entityType.equals(NutanixConstants.nutanix_DISK)){
			// Left joins from the host keep disks whose host has no managed object, and
			// HOSTAPINAME supplies the fallback host name.
			UserBasedQuery.append("SELECT SERIALNUMBER,dp.STATUS,mo.NAME AS \"HostName\", mo.DISPLAYNAME AS \"HOST_DISPLAYNAME\", tObj.IPADDRESS AS \"HOST_IPADDRESS\", hp.NAME AS \"HOSTAPINAME\","
					+ "TIER,(USAGE/1024.0) AS usageGB from NXDISKPROPS dp inner join NXENTITYPROPS ep on dp.DISK_ID=ep.ENTITY_ID inner join NXDISKTOHOSTMAP dhMap on dp.DISK_ID=dhMap.DISK_ID "
					+ "inner join NXHOSTPROPS hp on hp.HOST_ID=dhMap.HOST_ID left join NXHOSTTOMOMAP hMo on hp.HOST_ID=hMo.HOST_ID left join "
					+ "ManagedObject mo on hMo.MOID=mo.MOID left join TopoObject tObj on mo.NAME=tObj.NAME");
		}
		
		// The filter text adds the user join and then the site WHERE clause; none of the base
		// queries has its own WHERE.
		UserBasedQuery.append(getSubQueryForUserValidation(params));
		PreparedStatement stmt = null;
		try {
			stmt = ConnectionPool.getInstance().getPreparedStatement(UserBasedQuery.toString());
			int i = 1;
			// The user name is bound before the site ID because its join placeholder comes first
			// in the SQL; with only a site filter, the site ID takes position 1.
			if (params.userName != null) {
				stmt.setString(i++, params.userName);
			}
			if (params.customerId != null) {
				stmt.setLong(i, params.customerId);
			}
		} catch (Exception ex) {
			NutanixLogger
					.printErr(1,
							"Nutanix Reports:: Error Occured on parentMo's User Validation while getting PreparedStatement",
							ex);
		}
		return stmt;
	}

	/**
	 * For each parent row it builds a map with name, display name and address, plus a ChildLists
	 * entry. Host children come from getClusterToHostTreeData and VM children from
	 * getClusterorHostToVMDetails; any other child type gets no ChildLists.
	 */
	private List parentToChildTreeData(ReportParams params, String childEntity, String parentEntity){
		List toRet = new ArrayList();
		ResultSet rs = null;
		PreparedStatement stmt = parentMosUserValstmt(params, parentEntity);
		if (stmt != null) {
			try {
				rs = stmt.executeQuery();
				while (rs.next()) {
					Map parentData = new HashMap();
					// Column 1 is the parent's own ID (cluster or host), which the child queries
					// filter on.
					Long parentId = rs.getLong(1);
					parentData.put("NAME", rs.getString("NAME"));
					parentData.put("DISPLAYNAME",
							rs.getString("DISPLAYNAME"));
					parentData.put("IPADDRESS", rs.getString("IPADDRESS"));
					if (childEntity.equals(NutanixConstants.nutanix_HOST_COMMUNITY)) {
						parentData.put("ChildLists",
								getClusterToHostTreeData(parentId, params));
					} else if (childEntity.equals(NutanixConstants.nutanix_VM_COMMUNITY)){
						parentData.put("ChildLists", getClusterorHostToVMDetails(parentId,
								params, parentEntity));
					}
					toRet.add(parentData);
				}
			} catch (Exception ex) {
				NutanixLogger
						.printErr(1,
								"Nutanix Reports:: Error Occured on parentToChildTreeData while setting Parent Entity Details:",
								ex);
			}
			finally{
				if(rs != null)
				{
					try
					{
						rs.close();
						rs = null;
					}
					catch(Exception se)
					{
						se.printStackTrace();
					}
				}
			}

		}
		return toRet;
	}
	
	/**
	 * Builds one row per host in the cluster. Each host costs two more queries, for its controller
	 * VM and its VM count, plus a current-value lookup for storage usage.
	 */
	private List getClusterToHostTreeData(Long cluster_Id, ReportParams params) {

		List toRet = new ArrayList();
		List<String> graphNamesList = new ArrayList<String>();
		graphNamesList.add("Nutanix-hostStorageUsed");
		StringBuffer vmQuery = new StringBuffer();
		vmQuery.append("SELECT hp.HOST_ID,mo.NAME,mo.DISPLAYNAME,mo.PROBEID,tObj.IPADDRESS,hp.HYPERVISORDETAIL,(hp.MEMORYCAPACITY/1024.0) AS MEMORYCAPACITYINGB,hp.BOOTTIME,(hp.DISKCAPACITY/1024.0) AS DISKCAPACITYINGB from NXHOSTPROPS hp "
						+ "inner join NXHOSTTOMOMAP hpMo on hp.HOST_ID=hpMo.HOST_ID inner join NXHOSTTOCLUSTERMAP hcMap on hpMo.HOST_ID=hcMap.HOST_ID "
						+ "inner join ManagedObject mo on hpMo.MOID=mo.MOID inner join TopoObject tObj on mo.NAME=tObj.NAME where hcMap.CLUSTER_ID=?");
		
		ResultSet rs = null;
		PreparedStatement stmt = null;
		
		try {
			stmt = ConnectionPool.getInstance().getPreparedStatement(vmQuery.toString());
			stmt.setLong(1, cluster_Id);
			rs = stmt.executeQuery();
			while (rs.next()) {
				Map hostData = new HashMap();
				String hostName = rs.getString("NAME");
				hostData.put("HOST_NAME", hostName);
				hostData.put("HOST_DISPLAYNAME", rs.getString("DISPLAYNAME"));
				hostData.put("HOST_IPADDRESS", rs.getString("IPADDRESS"));
				// Controller VMs are matched by comparing ISCONTROLLERVM with the string form of
				// Boolean.TRUE; the managed-object joins are left joins, so a controller VM
				// without one still returns a row.
				List tempList = NutanixDBUtil
						.getInstance()
						.executeQuery(
								"SELECT mo.NAME AS \"ControllerVM Name\",mo.DISPLAYNAME AS \"ControllerVM DisplayName\",tObj.IPADDRESS AS \"ControllerVM IPAddress\",vmp.NAME AS \"VM ApiName\" FROM "
								+ "NXVMPROPS vmp inner join NXVMTOHOSTMAP vhMap on vhMap.VM_ID=vmp.VM_ID left join NXVMTOMOMAP vmpMo on vmpMo.VM_ID=vmp.VM_ID left join "
								+ "ManagedObject mo on vmpMo.MOID=mo.MOID left join TopoObject tObj on mo.NAME=tObj.NAME where vhMap.HOST_ID=? AND vmp.ISCONTROLLERVM='" + Boolean.TRUE +"'"
								,rs.getLong(1));
				// Only the first controller VM row is used. When that row has no managed-object
				// name key, the VM's API name becomes the display name and the name and address
				// are left blank.
				if (!tempList.isEmpty()) {
					Map vmMap = (HashMap) tempList.get(0);
					if(!vmMap.containsKey("ControllerVM Name")){
						hostData.put("CONTROLLER_VM_NAME", "");
						hostData.put("CONTROLLER_VM_DISPLAYNAME", (String) vmMap.get("VM ApiName"));
						hostData.put("CONTROLLER_VM_IPADDRESS", "");
					}
					else{
						hostData.put("CONTROLLER_VM_NAME", (String) vmMap.get("ControllerVM Name"));
						hostData.put("CONTROLLER_VM_DISPLAYNAME", (String) vmMap.get("ControllerVM DisplayName"));
						hostData.put("CONTROLLER_VM_IPADDRESS", (String) vmMap.get("ControllerVM IPAddress"));
					}
				}
				hostData.put("HYPERVISOR", rs.getString("HYPERVISORDETAIL"));
				
				// A count(*) query returns exactly one row, so reading element 0 is sound even for
				// a host with no VMs, which gives "0".
				tempList = NutanixDBUtil.getInstance().executeQuery(
						"select count(*) AS \"count\" from NXVMTOHOSTMAP where HOST_ID=?",
						rs.getLong("HOST_ID"));
				Map countMap = (HashMap) tempList.get(0);
				hostData.put("VM_COUNT", countMap.get("count").toString());
				hostData.put("BOOT_TIME", rs.getString("BOOTTIME"));
				hostData.put("STORAGE_CAPACITY_GB",df.format(rs.getDouble("DISKCAPACITYINGB")));
				hostData.put("MEMORY_CAPACITY_GB", df.format(rs.getDouble("MEMORYCAPACITYINGB")));
				String storageusginPercent = "";
				// Looks up the latest stored value of the host storage policy for this host; if
				// nothing is found the percentage stays an empty string.
				Map graphDataMap = getCurValforGraphs(hostName, graphNamesList, rs.getLong("PROBEID"));
				if(!graphDataMap.isEmpty() && graphDataMap.containsKey("Nutanix-hostStorageUsed")){
					storageusginPercent = (String) graphDataMap.get("Nutanix-hostStorageUsed");
				}
				hostData.put("STORAGE_USAGE_PERCENT", storageusginPercent);
				toRet.add(hostData);
			}
		} catch (Exception ex) {
			NutanixLogger.printErr(1,
					"Nutanix Reports:: Exception Occured while getting Report for ClustertoHostTree Data:",ex);
	
		}finally{
			if(rs != null)
			{
				try
				{
					rs.close();
					rs = null;
				}
				catch(Exception se)
				{
					se.printStackTrace();
				}
			}
		}
		return toRet;
	}
	
	/**
	 * Reads clusters for the customer through a DataObject and follows the related mapping,
	 * managed-object and topology rows. Each cluster the API user may see becomes one row with
	 * counts, capacity and current storage usage.
	 */
	private List<Map> getNxClusterList(ReportParams params) {

		List<Map> nxClusterList = new ArrayList<Map>();
		List<String> graphNamesList = new ArrayList<String>();
		graphNamesList.add("Nutanix-clusterStorageUsage");

		try {
			DataObject nxClusterDo = NutanixDBUtil.getInstance()
					.getNxClusterListDO(params.customerId);
			if (!nxClusterDo.isEmpty()) {
				Iterator nxClusterIter = nxClusterDo.getRows("NXCLUSTERPROPS");
				while (nxClusterIter.hasNext()) {
					Row nxClusterRow = (Row) nxClusterIter.next();
					Row nxClusterToMoMap = nxClusterDo.getRow(
							"NXCLUSTERTOMOMAP", nxClusterRow);
					Row moRow = nxClusterDo.getRow("ManagedObject",
							nxClusterToMoMap);
					String ClusterMoName = (String) moRow.get("NAME");
					// The authorization check runs only when an API user name is present; without
					// one, every cluster is listed.
					boolean proceed = Boolean.TRUE;
					if (moRow != null
							&& APIUtil.getInstance().getUserName() != null) {
						if (!APIDBUtil.getInstance().isAuthorised(
								ClusterMoName)) {
							proceed = Boolean.FALSE;
						}
					}
					if (proceed) {
						Map nxClusterMap = new HashMap();
						long nxClusterId = (Long) nxClusterRow.get("CLUSTER_ID");
						long probeId = (Long) moRow.get("PROBEID");
						Row topoRow = nxClusterDo.getRow("TopoObject", moRow);
						nxClusterMap.put("deviceName", ClusterMoName);
						nxClusterMap.put("DISPLAYNAME",
								(String) moRow.get("DISPLAYNAME"));
						nxClusterMap.put("IPADDRESS",
								(String) topoRow.get("IPADDRESS"));
						nxClusterMap.put("REDUNDANCY_FACTOR",
								"" + nxClusterRow.get("REDUNDANCYFACTOR"));
						
						String storageusage = "";
						Map graphDataMap = getCurValforGraphs(ClusterMoName, graphNamesList, probeId);
						if(!graphDataMap.isEmpty() && graphDataMap.containsKey("Nutanix-clusterStorageUsage")){
							storageusage = (String) graphDataMap.get("Nutanix-clusterStorageUsage");
						}
						
						// Both count queries return a single row, so element 0 holds the host or
						// VM count, including zero.
						List hostList = NutanixDBUtil.getInstance()
								.executeQuery(
										"select count(*) AS \"count\" from NxHostToClusterMap where CLUSTER_ID=?",
										nxClusterId);
						HashMap countMap = (HashMap) hostList.get(0);
						nxClusterMap.put("HOST_COUNT", countMap.get("count")
								.toString());

						List vmList = NutanixDBUtil
								.getInstance()
								.executeQuery(
										"select count(*) AS \"count\" from NxVmToClusterMap where CLUSTER_ID=?",
										nxClusterId);
						countMap = (HashMap) vmList.get(0);
						nxClusterMap.put("VM_COUNT", countMap.get("count")
								.toString());

						nxClusterMap.put("AOS_VERSION", (String) nxClusterRow
								.get("AOSVERSION"));
						// STORAGECAPACITY is divided by 1024 before formatting, e.g. 10752 gives
						// "10.5".
						double curr = (Long) nxClusterRow.get("STORAGECAPACITY");
						curr = curr/1024;
						nxClusterMap.put("STORAGE_CAPACITY_GB",df.format(curr));
						nxClusterMap.put("STORAGE_USAGE_PERCENT", storageusage);
						nxClusterList.add(nxClusterMap);
					}
				}
			}
		} catch (Exception ex) {
			NutanixLogger
					.printErr(1,
							"Nutanix Reports:: Exception Occured while getting Report for Nutanix Clusterlist from DB:",
							ex);
		}
		return nxClusterList;
	}

	/**
	 * Returns a map from policy name to its most recent value for one device, read from one stats
	 * table; policies with no stored value are absent from the map.
	 */
	private Map getCurValforGraphs(String deviceMoName,
			List graphNamesList, Long probeId) {
		Map dataMap = new HashMap();
		// The names are turned into a quoted IN list, e.g. [a, b] becomes "a,b", then "a','b",
		// then "'a','b'".
		String graphNamesStr = StringUtils.join(graphNamesList.toArray(new String[graphNamesList.size()]), ',');
		graphNamesStr = graphNamesStr.replaceAll(",", "','");
		graphNamesStr = "'"+ graphNamesStr +"'";
		String statsTableName = null;
		// Server role 1 reads the archive of the hourly stats table; any other role reads the
		// current raw table of the device's probe.
		if(NmsUtil.getServerRole()== 1){
			statsTableName = (StatsDataDBUtil.getInstance()).getArchiveTable("STATSDATA_HOURLY");
		} else{
			statsTableName = ReportUtil.getInstance().getTodayRawTableName(probeId);
		}
		StringBuffer queryBuf = getQueryForCurVal(statsTableName,graphNamesStr);
		
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			OpManagerLogger.printLog(4,"Nutanix Reports:: getCurValforGraphs : Query : "+'\n'+queryBuf.toString());
			stmt = ConnectionPool.getInstance().getPreparedStatement(queryBuf.toString());
			stmt.setString(1, deviceMoName);
			rs = stmt.executeQuery();
			while(rs.next()){
				String curVal = "";
				// Column 3 is NUMERICTYPE. Type 3 keeps up to two decimals; any other type is
				// truncated to a whole number, so 42.9 gives "42".
				if(rs.getInt(3) == 3){
					curVal = df.format(rs.getDouble(2));
				}
				else{
					curVal = "" + (long) rs.getDouble(2);
				}
				dataMap.put(rs.getString("POLICYNAME"), curVal);
			}
		} catch (Exception ex) {
			NutanixLogger
			.printErr(1,
					"Nutanix Reports:: Exception Occured while getting Last Polleddata for Graphs:"
							+ graphNamesList.toString(), ex);
		}finally{
			if(rs != null)
			{
		      try
		      {
		        rs.close();
		        rs = null;
		      }
		      catch(Exception se)
		      {
		        se.printStackTrace();
		      }
		    }
		  }
		
		return dataMap;	
	}

	// The device name is bound as the first statement parameter
	private StringBuffer getQueryForCurVal(String tableName,String graphNamesStr){
		// The inner query finds the latest TTIME per poll ID for the named policies on the device,
		// and the outer join reads the row stored at that time to get its value.
		StringBuffer queryBuf = new StringBuffer();
		queryBuf.append("SELECT LASTTIME.POLICYNAME,st.val,LASTTIME.NUMERICTYPE FROM ");
		queryBuf.append("(SELECT MAX(TTIME) AS LastPolled,POLLID,PolledData.POLICYNAME,PolledData.NUMERICTYPE FROM ").append(tableName);
		queryBuf.append(" AS statsD INNER JOIN PolledData ON statsD.POLLID=PolledData.ID AND PolledData.POLICYNAME IN (" + graphNamesStr + ") AND PolledData.PARENTOBJ=");
		queryBuf.append("?");
		queryBuf.append(" GROUP BY POLLID,PolledData.POLICYNAME,PolledData.NUMERICTYPE) AS LASTTIME INNER JOIN "+tableName+" st ");
		queryBuf.append("ON LASTTIME.POLLID=st.POLLID AND LASTTIME.LastPolled=st.TTIME");//No I18N
		return queryBuf;
	}

	/**
	 * Builds one row per VM under a host or a cluster. The cluster variant also brings each VM's
	 * host through left joins, so VMs with no host mapping are still listed with empty host
	 * fields.
	 */
	private List getClusterorHostToVMDetails(Long parentId, ReportParams params, String parentEntity) {
		
		List toRet = new ArrayList();
		StringBuffer vmQuery = new StringBuffer();
		if (parentEntity.equals(NutanixConstants.nutanix_HOST_COMMUNITY)) {
			vmQuery.append("SELECT mo.NAME,mo.DISPLAYNAME,tObj.IPADDRESS,vmp.POWERSTATE,(vmp.MEMORYCAPACITY/1024.0) AS MEMORYCAPACITYINGB,(vmp.MEMRESERVEDCAPACITY/1024.0) AS MEMRESERVEDCAPACITYINGB,"
							+ "(vmp.DISKCAPACITY/1024.0) AS DISKCAPACITYINGB,vmp.NUMNETWORKADAPTERS,vmp.ISCONTROLLERVM from "
							+ "NXVMPROPS vmp inner join NXVMTOMOMAP vmpMo on vmp.VM_ID=vmpMo.VM_ID inner join NXVMTOHOSTMAP vhMap on vmp.VM_ID=vhMap.VM_ID "
							+ "inner join ManagedObject mo on vmpMo.MOID=mo.MOID inner join TopoObject tObj on mo.NAME=tObj.NAME where vhMap.HOST_ID=?");
		} else if (parentEntity
				.equals(NutanixConstants.nutanix_CLUSTER_COMMUNITY)) {
			vmQuery.append("SELECT mo.NAME,mo.DISPLAYNAME,tObj.IPADDRESS,vmp.POWERSTATE,(vmp.MEMORYCAPACITY/1024.0) AS MEMORYCAPACITYINGB,(vmp.MEMRESERVEDCAPACITY/1024.0) AS MEMRESERVEDCAPACITYINGB,(vmp.DISKCAPACITY/1024.0) AS DISKCAPACITYINGB,vmp.NUMNETWORKADAPTERS,vmp.ISCONTROLLERVM,hmo.NAME as \"HostName\","
							+ "hmo.DISPLAYNAME as \"Host DisplayName\",htObj.IPADDRESS as \"Host IPAddress\",hp.NAME as \"Host ApiName\" from NXVMPROPS vmp inner join NXVMTOMOMAP vmpMo on vmp.VM_ID=vmpMo.VM_ID "
							+ "inner join ManagedObject mo on vmpMo.MOID=mo.MOID inner join TopoObject tObj on mo.NAME=tObj.NAME inner join NXVMTOCLUSTERMAP vcMap on vmpMo.VM_ID=vcMap.VM_ID left join NXVMTOHOSTMAP vhMap on vmp.VM_ID=vhMap.VM_ID "
							+ "left join NXHOSTTOMOMAP hpMo on hpMo.HOST_ID=vhMap.HOST_ID left join NXHOSTPROPS hp on hp.HOST_ID=vhMap.HOST_ID left join ManagedObject hmo on hpMo.MOID=hmo.MOID left join TopoObject htObj on hmo.NAME=htObj.NAME where vcMap.CLUSTER_ID=?");
		}
		
		ResultSet rs = null;
		PreparedStatement stmt = null;
		
		try {
		
			stmt = ConnectionPool.getInstance().getPreparedStatement(vmQuery.toString());
			// The single placeholder is HOST_ID or CLUSTER_ID, depending on which query was built
			// above.
			stmt.setLong(1, parentId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				Map vmData = new HashMap();
				vmData.put("VM_NAME", rs.getString("NAME"));
				vmData.put("DISPLAYNAME", rs.getString("DISPLAYNAME"));
				vmData.put("IPADDRESS", rs.getString("IPADDRESS"));
				if (parentEntity
							.equals(NutanixConstants.nutanix_CLUSTER_COMMUNITY)) {
					vmData.put("HOST_NAME", rs.getString("HostName"));
					// A host without a managed object has no display name, so its name from the
					// host properties table is shown instead.
					if (rs.getString("Host DisplayName") == null) {
						vmData.put("HOST_DISPLAYNAME", rs.getString("Host ApiName"));
					} else {
						vmData.put("HOST_DISPLAYNAME", rs.getString("Host DisplayName"));
					}
					vmData.put("HOST_IPADDRESS", rs.getString("Host IPAddress"));
				}
				vmData.put("POWER_STATE", rs.getString("POWERSTATE"));
				vmData.put("MEMORY_CAPACITY_GB", df.format(rs.getDouble("MEMORYCAPACITYINGB")));
				vmData.put("MEMORY_RESERVED_GB",df.format(rs.getDouble("MEMRESERVEDCAPACITYINGB")));
				vmData.put("STORAGE_CAPACITY_GB", df.format(rs.getDouble("DISKCAPACITYINGB")));
				vmData.put("NETWORKADAPTER_COUNT", rs.getString("NUMNETWORKADAPTERS"));
				// The boolean is written with a capital first letter, so true becomes "True" and
				// false becomes "False".
				String isControllerVM = String.valueOf(rs.getBoolean("ISCONTROLLERVM"));
				isControllerVM = isControllerVM.substring(0, 1).toUpperCase() + isControllerVM.substring(1);
				vmData.put("ISCONTROLLERVM", isControllerVM);
				toRet.add(vmData);
			}

		} catch (Exception ex) {
			NutanixLogger
					.printErr(1,
							"Nutanix Reports:: Exception Occured while getting Report for getClusterorHostToVMDetails from DB:",
							ex);
		}finally{
			if(rs != null)
			{
				try
				{
					rs.close();
					rs = null;
				}
				catch(Exception se)
				{
					se.printStackTrace();
				}
			}
		}
		return toRet;
	}

	/**
	 * Adds the user join before the site WHERE clause; parentMosUserValstmt binds values in this
	 * same order.
	 */
	private StringBuffer getSubQueryForUserValidation(ReportParams params) {
	
	      StringBuffer queryBuf = new StringBuffer();
	      if(params.userName != null)
	      {
	        queryBuf.append(" inner join GroupTable on mo.NAME=GroupTable.MEMBERNAME inner join BusinessViewDetails on GroupTable.NAME=BusinessViewDetails.GROUPNAME inner join "
	        		+ "USERTOBUSINESSVIEWMAPPINGS on BusinessViewDetails.ID=USERTOBUSINESSVIEWMAPPINGS.BV_ID inner join AaaLogin on AaaLogin.LOGIN_ID=USERTOBUSINESSVIEWMAPPINGS.LOGIN_ID and AaaLogin.NAME=?");
	      }
	      if(params.customerId != null)
	      {
	        queryBuf.append(" WHERE mo.SITEID=? ");
	      }
	      return queryBuf;
	}

	/**
	 * Nothing is written to toWrite; the copy is reported as successful in every case.
	 */
	@Override
	public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite)
			throws ReportException {
		
		return true;
	}

}
