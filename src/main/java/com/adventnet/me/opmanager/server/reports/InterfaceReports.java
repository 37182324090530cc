/*
 * Builds the interface traffic report. For each interface it computes the minimum, maximum and
 * weighted average of configured columns over a time range, plus a 95th percentile of the average
 * column, and returns them as rows under six headers. generateReport reads the report's column
 * definitions through constructInterfaceParams. It then fills a SQL template for each pair of data
 * table and rate table, joins the parts with UNION ALL and wraps them in an outer per-interface
 * aggregate with database-specific rounding and ordering. get95hPercentileQuery builds a second
 * query, and getResult binds both, runs them and merges the percentiles into the main rows. dbType
 * and customerId are fields set by generateReport and read by get95hPercentileQuery, so that
 * method relies on generateReport having run first on the same instance.
 */
package com.adventnet.me.opmanager.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataTableHandler;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfTemplatesDBUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerTimeStamp;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.DefaultLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class InterfaceReports implements ReportDataSource {
	
    OpManagerUtil opmUtil=OpManagerUtil.getInstance();
	 /**
	  * Read once when the instance is built; appendWANCriteria places it unquoted inside an IN
	  * (...) list, so it must already be valid SQL list text.
	  */
	 String wanTypes=IntfTemplatesDBUtil.getInstance().getAllWANTypes();
	 /**
	  * While false, the speed condition is removed from the main query text and the speed join is
	  * left out of the percentile query, so interfaces with zero speed are counted as well.
	  */
	 boolean needSpeedColumn=false;
	 /**
	  * Set at the start of generateReport and read again by get95hPercentileQuery for its
	  * time-window block.
	  */
	 String dbType;
	 /**
	  * String form of params.customerId, or null; when set, both queries keep only rows with
	  * mo.SITEID in this list.
	  */
	 String customerId;
	 /**
	  * Per-report settings: the SQL expressions for the min, max and average columns, the unit
	  * shown in the percentile header, and whether only WAN interfaces count.
	  * constructInterfaceParams fills these from the report's rows.
	  */
	 public class InterfaceReportParams{		
		public static final int INTF_WAN=1;
		public static final int INTF_DEVICE=2;
		/**
		 * Stays INTF_DEVICE when the report has no InterfaceReport row; only INTF_WAN changes the
		 * query.
		 */
		int reportType=INTF_DEVICE;
		/**
		 * Source of the start and end times that getInitialPart substitutes; the no-argument
		 * constructor leaves it null, so such an object cannot be passed to getInitialPart.
		 */
		ReportParams params=null;
		public String minColumn;
		public String maxColumn;
		public String avgColumn;
		public String unit;
		
		public InterfaceReportParams() {
			
		}
		
		public InterfaceReportParams(ReportParams params) {
			this.params=params;
		}
	}
	
   
	/**
	 * Reads the column row and, through a left join, the optional type row of originalID. It
	 * clones each row with REPORTID set to toCopyID and adds it to toWrite; nothing is written to
	 * the database here. Returns true, and wraps data access failures in ReportException.
	 */
	@Override
	public boolean copyAs(Object originalID, Object toCopyID, DataObject toWrite)
			throws ReportException {
		SelectQuery sqi= new SelectQueryImpl(new Table("InterfaceReportColumns"));
		sqi.addSelectColumn(new Column("InterfaceReportColumns","*"));
		sqi.addSelectColumn(new Column("InterfaceReport","*"));
		sqi.addJoin(new Join("InterfaceReportColumns","InterfaceReport",new String[]{"REPORTID"},new String[]{"REPORTID"},Join.LEFT_JOIN));
		sqi.setCriteria(new Criteria(new Column("InterfaceReportColumns","REPORTID"),originalID, QueryConstants.EQUAL));
		try {
			DataObject reportDO=DataAccess.get(sqi);
			Row origColRow;
			// The original row is kept because getRow on InterfaceReport uses it to find the type
			// row joined to it.
			Row colRow=(Row) (origColRow=reportDO.getRow("InterfaceReportColumns")).clone();
			colRow.set("REPORTID", toCopyID);
			toWrite.addRow(colRow);
			Row origTypeRow=reportDO.getRow("InterfaceReport", origColRow);
			// A report with no InterfaceReport row has only its column row copied.
			if(origTypeRow!=null) {
				Row typeRow=(Row) origTypeRow.clone();
				typeRow.set("REPORTID", toCopyID);
				toWrite.addRow(typeRow);
			}
			return true;
		} catch (DataAccessException dae) {
			throw new ReportException(dae);
		}
	}

	@Override
	public ReportResponse generateReport(ReportParams params)throws DataNotFoundException {
		// The database name picks the SQL dialect for every block below and stays in the field for
		// get95hPercentileQuery.
		this.dbType=PureServerUtils.getDatabaseName();
		ReportResponse toRet=new ReportResponse();
		toRet.pageDef="traffic";	
		
		long startTime= params.time.startTime;
		long endTime = params.time.endTime;
		// Only an explicit time window is capped. When its span exceeds 3888000000, the request
		// gets an error message and the report ends as having no data.
		if(params.time.timeWindow && endTime-startTime > 3888000000L){
			params.request.setAttribute("errorMessage",NmsUtil.GetString("webclient.reports.tags.changePeriod"));
			throw new DataNotFoundException();
		}
		
		
		// An empty map means there is no stored data for the range; past this check, both table
		// lists hold at least one entry.
		Map tables=IntfDataTableHandler.getInstance().selectLastingTableForReports(startTime, endTime, params.time.timeWindow,true);
        DefaultLogger.INTF_DEBUG.printLog(Level.FINE,"InterfaceReports :: tables.isEmpty() : " + tables.isEmpty());
		if(tables.isEmpty())
		{
		    throw new DataNotFoundException();
		}
		// The same map is read twice: once for the data tables holding the measured columns, once
		// for the rate tables joined on ID and collection time. The two lists are paired by
		// position.
		List tableNamesList=IntfDataTableHandler.getInstance().getTableList(tables,false);
		List rateTables=IntfDataTableHandler.getInstance().getTableList(tables,true);		
		InterfaceReportParams intfParams=constructInterfaceParams(params);

		// The header order matches the first six entries of each row getResult builds; the
		// percentile header carries the report's unit.
		toRet.headers=new ArrayList<String>(Arrays.asList(new String[] {
				NmsUtil.GetString("webclient.common.widgets.devicename"),
				NmsUtil.GetString("webclient.common.widgets.intfname"),
				NmsUtil.GetString("webclient.devices.intftypes.min"),
				NmsUtil.GetString("webclient.devices.intftypes.max"), 
				NmsUtil.GetString("webclient.devices.intftypes.avg"),
				"95th PercVal ("+intfParams.unit+")"
		}));
		String rateTableName;
		String tableName;
		Iterator it;
		StringBuffer queryBuf = new StringBuffer();
		
        		
		// MySQL and PostgreSQL limit rows through the LIMIT from getInnerOrderBy. MSSQL limits
		// through Top: range.type 0 means no limit, otherwise each table part keeps showOnly*10
		// rows, e.g. showOnly 5 gives Top 50.
		if(dbType.equals("MYSQL")||dbType.equals("POSTGRESQL"))
        {
			
			queryBuf.append(getInitialPart(intfParams,IFBLOCK));
				
        }
		else
		{
			if(dbType.equals("MSSQL"))
	        {
				queryBuf.append(opmUtil.findAndReplaceAll(getInitialPart(intfParams,IFBLOCKMSSQL),"Top N",
						params.range.type==0?"":"Top "+params.range.showOnly*10));
			}
		}				
			// The template ends inside the rate table's ON condition, so this block and the
			// customer filter become extra join conditions rather than WHERE terms.
			StringBuffer addBuf=ReportUtil.getTimeWindowBlock(params, "comm.COLLECTIONTIME",dbType);
		    if(addBuf.length()>0)
		    	queryBuf.append(" AND").append(addBuf);
		    
		    customerId = params.customerId != null ? params.customerId.toString(): null;
		    if(customerId != null) {
		    	queryBuf.append(" AND mo.SITEID in(").append(customerId).append(")");
			}
		    // For a logical group, the filter uses the interface IpAddress side when the
		    // subcategory is device or group, and the device ManagedObject side otherwise. Without
		    // a logical group, the category and business view block is used. get95hPercentileQuery
		    // repeats this choice so both queries filter alike.
		    if(params.logicalGroupId != 0){
		    	if(params.groupSubCategory.equalsIgnoreCase("device") || params.groupSubCategory.equalsIgnoreCase("group")) {
		    		addBuf=ReportUtil.getCategoryAndLogicalGroupBlockPS(
		    				params, "interface", "IpAddress");
		    	} else {
		    		addBuf=ReportUtil.getCategoryAndLogicalGroupBlockPS(
		    				params, "device", "mo");
		    	}
		    } else {
		    	addBuf=ReportUtil.getCategoryAndBVBlockForPs(params);
		    }
		    // Any non-empty block needs OpManagerObject joined to the device named by
		    // ipa.PARENTNODE.
		    if(addBuf.length()>0)
			    queryBuf.append(" INNER JOIN OpManagerObject ON ipa.PARENTNODE=OpManagerObject.NAME").append(addBuf);
		    	
		    	// For WAN reports this adds the only WHERE clause, after all joins.
		    	appendWANCriteria(intfParams, queryBuf);
			    
			    // Groups per interface, and each table part keeps ten times the rows the report
			    // shows so the outer query can still pick its top entries after merging, e.g.
			    // showOnly 5 gives LIMIT 50 in each part and LIMIT 5 outside.
			    String groupByIfBlock = " group by mo.NAME,mo.DISPLAYNAME,ipa.PARENTNODE "+
			    		getInnerOrderBy(params,10,dbType);
			    queryBuf.append(groupByIfBlock);
			    
		
		String unionSelQuery = queryBuf.toString();		
		
		rateTableName = "";
		
		// The first pair is taken without a hasNext check. Each pass fills $tableName first and
		// then $rateTableName; the rescan of the whole buffer changes only the newly added part,
		// since earlier parts are already filled.
		Iterator iter=tableNamesList.iterator();
		it=rateTables.iterator();
		rateTableName = (String) it.next();
		StringBuffer unionQueryBuf= new StringBuffer();
		unionQueryBuf.append("(");
		unionQueryBuf.append(opmUtil.findAndReplaceAll(unionSelQuery,"\\$tableName",tableName=iter.next().toString()));
		
		String unionStr = unionQueryBuf.toString();
		unionStr = opmUtil.findAndReplaceAll(unionStr,"\\$rateTableName",rateTableName);
		
		unionQueryBuf = new StringBuffer(unionStr);
		// Stops at the shorter of the two lists, so an unpaired table is left out.
		while(iter.hasNext() && it.hasNext())
		{
			rateTableName = (String) it.next();
			tableName=(String)iter.next();
			unionQueryBuf.append(") UNION ALL (").append(opmUtil.findAndReplaceAll(unionSelQuery,"\\$tableName",tableName));
			
			unionStr = unionQueryBuf.toString();
			unionStr = opmUtil.findAndReplaceAll(unionStr,"\\$rateTableName",rateTableName);
			
			unionQueryBuf = new StringBuffer(unionStr);
		}	
		unionQueryBuf.append(")");
		
		String unionQuery = unionQueryBuf.toString();
		
		// The outer query re-aggregates per device and interface. AVGG is sum(SUMM)/sum(COUNTT), a
		// sample-weighted mean: parts with SUMM 100 over 4 samples and SUMM 50 over 1 give 150/5 =
		// 30, not 37.5, the mean of 25 and 50.
		String intfTempTableSelQuery = "";
		if(dbType.equals("MYSQL")){
			intfTempTableSelQuery = "select mo.DISPLAYNAME DISPNAME, temp.DISPNAME as INTFDISPNAME, "
				+ "round(min(MIN), 2) MINTEMP, round(max(MAX), 2) MAXTEMP, round(sum(SUMM)/sum(COUNTT), 2) AVGG, mo.NAME, temp.NAME from ";
		}
		else if(dbType.equals("MSSQL"))
		{
			intfTempTableSelQuery = "select "+(params.range.type==0?"":"Top "+params.range.showOnly)+
					" mo.DISPLAYNAME DISPNAME, temp.DISPNAME as INTFDISPNAME," +
					"round(min(MIN), 2) MINTEMP, round(max(MAX), 2) MAXTEMP, round(sum(SUMM)/sum(COUNTT), 2) AVGG, mo.NAME, temp.NAME from ";
		}
		else if(dbType.equals("POSTGRESQL")){
			// PostgreSQL's round with a digit count takes only numeric, hence the casts to numeric
			// and back to double precision.
			intfTempTableSelQuery = "select mo.DISPLAYNAME DISPNAME, temp.DISPNAME as INTFDISPNAME, "
				+ "cast(round(cast(min(MIN) as numeric), 2) as double precision) MINTEMP, cast(round(cast(max(MAX) as numeric), 2) as double precision) MAXTEMP, round(sum(SUMM)/sum(COUNTT), 2) AVGG, mo.NAME, temp.NAME from ";
		}
		
		// The inner ManagedObject row is the interface, and the outer mo is the device named by
		// DEVICENAME. This gives the columns device display name, interface display name, min,
		// max, average, device name and interface name. On MSSQL, the outer Top keeps showOnly
		// rows.
		String finalQry = intfTempTableSelQuery+"("
	   					+unionQuery
	   					+ ") as temp, ManagedObject mo "
	   					+ "where mo.NAME=temp.DEVICENAME "
	   					+"group by mo.DISPLAYNAME,temp.DISPNAME,mo.NAME,temp.NAME "
	   					+getOrderBy(params, 1, dbType);
		// Removes the speed condition from every union part's ManagedObject join.
		if(!needSpeedColumn)
			finalQry=finalQry.replaceAll("AND IFSPEEDIN!=0 AND IFSPEEDOUT!=0", "");
		DefaultLogger.INTF_DEBUG.printLog(Level.FINE,"InterfaceReports :: finalQry  : " + finalQry);
	   	// The percentile query uses only the data tables, not the rate tables, with the same
	   	// average column expression.
	   	String percentileQuery = get95hPercentileQuery(startTime,endTime,intfParams.avgColumn,tableNamesList,params);
		// The table count tells getResult how many times to repeat the bound filter values.
		toRet.reportData=getResult(finalQry,percentileQuery, params, tableNamesList.size());
        DefaultLogger.INTF_DEBUG.printLog(Level.FINE,"InterfaceReports :: getResult : toRet : " + toRet.reportData);		
        return toRet;
        
	}

	/**
	 * Fills the column placeholders with the report's SQL expressions and the time placeholders
	 * with OpManagerTimeStamp text for the range. $tableName and $rateTableName stay for
	 * generateReport to fill per table. Requires intfParams.params to be set.
	 */
	private String getInitialPart(InterfaceReportParams intfParams,String initBlock)  {
		return opmUtil.findAndReplaceAll(
				opmUtil.findAndReplaceAll(						
					opmUtil.findAndReplaceAll(
							opmUtil.findAndReplaceAll(
								opmUtil.findAndReplaceAll(initBlock,
									"\\$avgColumn", intfParams.avgColumn
						),"\\$maxColumn", intfParams.maxColumn
					),"\\$minColumn", intfParams.minColumn
			),"\\$startTime", new OpManagerTimeStamp(intfParams.params.time.startTime).toString()
				),"\\$endTime", new OpManagerTimeStamp(intfParams.params.time.endTime).toString()
		);
	}
	
	/**
	 * Runs the main and percentile queries on one pooled connection and returns one list per
	 * interface. Each list holds device display name, interface display name, min, max, average,
	 * 95th percentile, device name and interface name. Any exception is printed, and the rows
	 * built so far are returned.
	 */
	private List getResult(String unionQuery,String percentileQuery,ReportParams params,int count) {
		List toRet=new ArrayList();
		ResultSet rs=null;
		ResultSet rSet = null;
		PreparedStatement ps=null;
		PreparedStatement pStmt=null;
		NmsUtil.relapi.getConnectionPool();
		Connection conn = ConnectionPool.getInstance().getConnection();
		
		try {
			ps=conn.prepareStatement(unionQuery);
			pStmt = conn.prepareStatement(percentileQuery);			
			// Each pass binds one set of filter values at the same positions on both statements;
			// the loop runs count times, and at least once. With 3 tables, a category and a
			// business view, positions 1 to 6 get category, view, category, view, category, view.
			// A business view takes precedence over the user name.
			int i=1;
			do{
				if(params.category!=null){
					ps.setString(i, params.category);	
					pStmt.setString(i++, params.category);	
					DefaultLogger.INTF_DEBUG.printLog(Level.FINE,"InterfaceReports :: params.category  : " + params.category);
				}
				if(params.bview != null){
					ps.setString(i, params.bview);
					pStmt.setString(i++, params.bview);
					DefaultLogger.INTF_DEBUG.printLog(Level.FINE,"InterfaceReports :: params.bview  : " + params.bview);
				}
				else if(params.userName != null){
					ps.setString(i, params.userName);	
					pStmt.setString(i++, params.userName);		
					DefaultLogger.INTF_DEBUG.printLog(Level.FINE,"InterfaceReports :: params.userName  : " + params.userName);
				}
			}while(--count > 0);
			
			rs= ps.executeQuery();
			rSet= pStmt.executeQuery();
			rs.getMetaData().getColumnCount();
			// The percentile rows come in an order of their own, so each is kept by its device and
			// interface display name and found again for the interface's row.
			Map percentiles=new HashMap();
			while(rSet.next()) {
				// Columns 2 and 3 are PARENTNODE and the interface display name; the newline keeps
				// the two names from running together.
				percentiles.put(rSet.getString(2)+"\n"+rSet.getString(3), new Float(rSet.getFloat(4)));
			}
			List row=null;
			while(rs.next()) {
				// Column 6 is the device name, which is the PARENTNODE value that the percentile
				// rows are keyed on.
				Float percentile=(Float)percentiles.get(rs.getString(6)+"\n"+rs.getString(2));
				row=new ArrayList();
				row.add(rs.getObject(1));
				row.add(rs.getString(2));
				row.add(round(rs.getFloat(3)));
				row.add(round(rs.getFloat(4)));
				row.add(round(rs.getFloat(5)));
				// An interface with no percentile row gets 0.
				row.add(round(percentile!=null?percentile.floatValue():0));//It will return percentile value
				row.add(rs.getObject(6));//Device name
				row.add(rs.getObject(7));//Interface name
				toRet.add(row);
			}
		} catch(Exception e){
			e.printStackTrace();
		}finally {
			// Close errors are ignored.
			try {
				if(rs != null) {
					rs.close();
				}
				if(rSet != null) {
					rSet.close();
				}
			}catch(Exception e) {
			}
			try {
				if(ps != null) {
					ps.close();
				}
				if(pStmt != null) {
					pStmt.close();
				}
			}catch(Exception e) {
			}
			
		}
		return toRet;
	}
	
	
	
	
	/**
	 * Boxes a value for columns 3 to 6; because it is protected, a subclass can change how these
	 * values are presented.
	 */
	protected Object round(float utilVal) {
		return new Float(utilVal);
	}
	
	/**
	 * Only INTF_WAN reports get this filter, which limits si.PHYSMEDIA to the WAN type list.
	 */
	private void appendWANCriteria(
			InterfaceReportParams intfParams, StringBuffer queryBuf) {
		if(intfParams.reportType!=InterfaceReportParams.INTF_WAN)
			return;
		queryBuf.append(" WHERE si.PHYSMEDIA IN (").
		append(wanTypes).
		append(")");
	}

	/**
	 * Loads the report's InterfaceReportColumns row and its optional InterfaceReport row by
	 * params.reportID; the column values are used as raw SQL text. On a data access failure, the
	 * error is printed and the object comes back with null columns and the default type.
	 */
	private InterfaceReportParams constructInterfaceParams(ReportParams params) {
		InterfaceReportParams toRet=new InterfaceReportParams(params);
		SelectQuery sqi= new SelectQueryImpl(new Table("InterfaceReportColumns"));
		sqi.addSelectColumn(new Column("InterfaceReportColumns","*"));
		sqi.addSelectColumn(new Column("InterfaceReport","*"));
		sqi.addJoin(new Join("InterfaceReportColumns","InterfaceReport",new String[]{"REPORTID"},new String[]{"REPORTID"},Join.LEFT_JOIN));
		sqi.setCriteria(new Criteria(new Column("InterfaceReportColumns","REPORTID"),params.reportID, QueryConstants.EQUAL));
		try {
			DataObject reportDO=DataAccess.get(sqi);
			Row colRow=reportDO.getRow("InterfaceReportColumns");
			toRet.minColumn=colRow.get("MINCOLUMN").toString();
			toRet.maxColumn=colRow.get("MAXCOLUMN").toString();
			toRet.avgColumn=colRow.get("AVGCOLUMN").toString();
			// Octet counters are wrapped in a numeric cast on every database, e.g. an average
			// column INOCTETS*8 becomes cast(INOCTETS as numeric)*8.
			if(toRet.avgColumn.contains("INOCTETS")||toRet.avgColumn.contains("OUTOCTETS")){
				toRet.avgColumn=toRet.avgColumn.replace("INOCTETS","cast(INOCTETS as numeric)");
				toRet.avgColumn=toRet.avgColumn.replace("OUTOCTETS","cast(OUTOCTETS as numeric)");
			}
			// The same cast is applied to the _MAX counters in the max column; the min column is
			// left as stored.
			if(toRet.maxColumn.contains("INOCTETS_MAX")||toRet.maxColumn.contains("OUTOCTETS_MAX")){
				toRet.maxColumn=toRet.maxColumn.replace("INOCTETS_MAX","cast(INOCTETS_MAX as numeric)");
				toRet.maxColumn=toRet.maxColumn.replace("OUTOCTETS_MAX","cast(OUTOCTETS_MAX as numeric)");
			}
			toRet.unit=colRow.get("UNIT").toString();
			Row typeRow=reportDO.getRow("InterfaceReport", colRow);
			if(typeRow!=null)
				toRet.reportType=((Integer)typeRow.get("TYPE")).intValue();	
		} catch (DataAccessException dae) {
			dae.printStackTrace();
		}
		return toRet;
	}
	
	/**
	 * On MSSQL the per-table row count is set by Top, so only the ordering is returned; other
	 * databases take getOrderBy's clause, with its LIMIT scaled by magnitude.
	 */
	private String getInnerOrderBy(ReportParams params,int magnitude,String dbType) {
		if(dbType.equals("MSSQL")) {
			switch(params.range.type) {
				case 1:
					return " order by AVGG DESC";
				case 2:
					return " order by AVGG";
				default:
					return "";
			}
		}
		else return getOrderBy(params,magnitude,dbType);
	}
	
	/**
	 * range.type 1 sorts by average descending and 2 sorts ascending; both get a LIMIT of
	 * showOnly*magnitude on MySQL and PostgreSQL, and any other type has no limit. MSSQL clauses
	 * carry no limit because Top does that, and an unknown database gets an empty string.
	 */
	private String getOrderBy(ReportParams params,int magnitude,String dbType) {
		if(dbType.equals("MYSQL")) {
			switch(params.range.type) {
				case 1:
					return " order by AVGG DESC,DISPNAME LIMIT 0, "+(params.range.showOnly*magnitude);
				case 2:
					return " order by AVGG,DISPNAME LIMIT 0, "+(params.range.showOnly*magnitude);
				default:
					return " order by DISPNAME";
			}
		} else if(dbType.equals("MSSQL")) {
			switch(params.range.type) {
				case 1:
					return " order by AVGG DESC";
				case 2:
					return " order by AVGG";
				default:
					return " order by AVGG DESC,DISPNAME";
			}
		} else if(dbType.equals("POSTGRESQL")) {
			switch(params.range.type) {
				case 1:
					return " order by AVGG DESC,DISPNAME LIMIT "+(params.range.showOnly*magnitude)+" OFFSET 0";
				case 2:
					return " order by AVGG,DISPNAME LIMIT "+(params.range.showOnly*magnitude)+" OFFSET 0";
				default:
					return " order by AVGG DESC,DISPNAME";
			}
		}
		
		return "";
	}
	/**
	 * Per-interface template. si is the interface and mo its ManagedObject, which needs a non-zero
	 * speed unless that text is removed. ipa gives the parent device, comm is the data table
	 * matched by MOID, and the rate table joins on the same ID and collection time. The time range
	 * sits in the last ON condition, so later " AND" fragments extend it.
	 */
	private static final String IFBLOCK="" +
		"select mo.NAME as NAME, mo.DISPLAYNAME DISPNAME, min($minColumn) MIN, max($maxColumn) MAX, sum($avgColumn) SUMM, "
		+ "count(comm.ID) COUNTT, sum($avgColumn)/count(comm.ID) AVGG, ipa.PARENTNODE DEVICENAME from SnmpInterface si "
		+ "INNER JOIN ManagedObject mo ON si.NAME=mo.NAME AND IFSPEEDIN!=0 AND IFSPEEDOUT!=0 "
		+ "INNER JOIN IpAddress ipa ON si.NAME=ipa.NAME "
		+ "INNER JOIN "
		+ "$tableName comm ON mo.MOID=comm.ID "
		+ "INNER JOIN $rateTableName ON comm.COLLECTIONTIME=$rateTableName.COLLECTIONTIME and comm.ID=$rateTableName.ID "
		+ "AND comm.COLLECTIONTIME BETWEEN '$startTime' AND '$endTime'";
	
	/**
	 * Same as IFBLOCK except for the Top N token, which generateReport replaces with a Top clause
	 * or with nothing.
	 */
	private static final String IFBLOCKMSSQL="" +
		"select Top N mo.NAME NAME, mo.DISPLAYNAME DISPNAME, min($minColumn) MIN, max($maxColumn) MAX, sum($avgColumn) SUMM, "
		+ "count(comm.ID) COUNTT, sum($avgColumn)/count(comm.ID) AVGG, ipa.PARENTNODE DEVICENAME from SnmpInterface si "
		+ "INNER JOIN ManagedObject mo ON si.NAME=mo.NAME AND IFSPEEDIN!=0 AND IFSPEEDOUT!=0 "
		+ "INNER JOIN IpAddress ipa ON si.NAME=ipa.NAME "
		+ "INNER JOIN "
		+ "$tableName comm ON mo.MOID=comm.ID "
		+ "INNER JOIN $rateTableName ON comm.COLLECTIONTIME=$rateTableName.COLLECTIONTIME and comm.ID=$rateTableName.ID "
		+ "AND comm.COLLECTIONTIME BETWEEN '$startTime' AND '$endTime'";
	
	/**
	 * Builds one row per interface with its 95th percentile value. getResult matches the row to
	 * the main query's by the device name and the interface's display name.
	 */
	public String get95hPercentileQuery(long startTime,long endTime,String colVal,List tableNamesList,ReportParams params)
	{
		
		String tableName = "";
		StringBuffer queryBuf = new StringBuffer();
		// One row per sample of one interface, with VAL the average column expression rounded to
		// two places; PARENTNODE names the device that getResult uses in its key.
		String unionQuery="SELECT comm.ID,DISPLAYNAME,ROUND("+colVal+",2) AS VAL,PARENTNODE FROM ManagedObject mo " +
					(needSpeedColumn?" Join SnmpInterface sn ON sn.NAME=mo.NAME AND IFSPEEDIN!=0 AND IFSPEEDOUT!=0":"") +
					" INNER JOIN IpAddress ipa ON mo.NAME=ipa.NAME " +
					"INNER JOIN SnmpInterface si ON si.NAME=mo.NAME " +
					"JOIN $tableName comm ON comm.ID=mo.MOID " +
					"AND COLLECTIONTIME BETWEEN '$startTime' AND '$endTime'";	
		
		// customerId, and the time-window block through the dbType field, come from
		// generateReport's run, so this method must follow it on the same instance.
		if(customerId != null) {
			queryBuf.append(" AND mo.SITEID in(").append(customerId).append(")");
		}
		StringBuffer addBuf=ReportUtil.getTimeWindowBlock(params, "comm.COLLECTIONTIME",dbType);
		if(addBuf.length()>0)
			queryBuf.append(" AND").append(addBuf);
		
		if(params.logicalGroupId != 0)
		{
			if(params.groupSubCategory.equalsIgnoreCase("device") || params.groupSubCategory.equalsIgnoreCase("group")) { //No I18N
				addBuf=ReportUtil.getCategoryAndLogicalGroupBlockPS(
						params, "interface", "IpAddress");
			} else {
				addBuf=ReportUtil.getCategoryAndLogicalGroupBlockPS(
						params, "device", "mo");
			}
		} else {
			addBuf=ReportUtil.getCategoryAndBVBlockForPs(params);
		}
		
		if(addBuf.length()>0)
			queryBuf.append(" INNER JOIN OpManagerObject ON ipa.PARENTNODE=OpManagerObject.NAME").append(addBuf);								
		
		// Reloads the report settings only to decide the WAN filter.
		appendWANCriteria(constructInterfaceParams(params), queryBuf);
		unionQuery += new String(queryBuf);
		// The times are filled before the table name, so every union part gets the same range.
		unionQuery = opmUtil.findAndReplaceAll(unionQuery,
								"\\$startTime", new OpManagerTimeStamp(startTime).toString());
		unionQuery = opmUtil.findAndReplaceAll(unionQuery,
								"\\$endTime", new OpManagerTimeStamp(endTime).toString());
		// The first table is taken unchecked, so tableNamesList must not be empty.
		Iterator iter=tableNamesList.iterator();
		StringBuffer unionQueryBuf = new StringBuffer();
		unionQueryBuf.append("(");
		unionQueryBuf.append(opmUtil.findAndReplaceAll(unionQuery,"\\$tableName",tableName=iter.next().toString()));
		while(iter.hasNext())
		{
			tableName=(String)iter.next();
			unionQueryBuf.append(") UNION ALL (").append(opmUtil.findAndReplaceAll(unionQuery,"\\$tableName",tableName));
		}	
		unionQueryBuf.append(")");
		String finalQry = "";
		// This local shadows the field.
		String dbType = PureServerUtils.getDatabaseName();
		if(dbType.equals("MSSQL"))
		{
			// DISTINCT folds the window function rows into one row for each ID and display name.
			// Here AVGG is the median.
			finalQry =  "SELECT DISTINCT ID,PARENTNODE,DISPLAYNAME DISPNAME,PERCENTILE_DISC(0.95) WITHIN GROUP (ORDER BY VAL) OVER (PARTITION BY ID,DISPLAYNAME) AS PERC_95,PERCENTILE_CONT(0.5) WITHIN GROUP (ORDER BY VAL) OVER (PARTITION BY ID,DISPLAYNAME) AS AVGG FROM (";
			finalQry += unionQueryBuf.toString() + ") temp";

		}
		else if(dbType.equals("POSTGRESQL"))
		{
			// On PostgreSQL, AVGG is the plain mean of VAL, so it can differ from the main
			// query's weighted AVGG.
			finalQry="SELECT ID,PARENTNODE,DISPLAYNAME DISPNAME,PERCENTILE_DISC(0.95)"+
			" WITHIN GROUP (ORDER BY VAL ASC) AS PERC_95 ,"+
			"round((sum(VAL)/count(VAL)),2) AVGG "+
			"FROM ("+ unionQueryBuf.toString() + ") temp"+
			" GROUP BY temp.ID,temp.DISPLAYNAME,PARENTNODE";

		}
		else if(dbType.equals("MYSQL"))
		{
			// MySQL has no PERCENTILE_DISC, so CUME_DIST ranks each interface's values and the
			// smallest value ranked at least 0.95 is taken. For values 1 to 20, the value 19 has
			// CUME_DIST 19/20 = 0.95 and becomes PERC_95.
			finalQry="SELECT ID,PARENTNODE,DISPNAME,MIN(CASE WHEN CD>=0.95 THEN VAL END) AS PERC_95,"+
			"round((sum(VAL)/count(VAL)),2) AVGG "+
			"FROM (SELECT ID,PARENTNODE,DISPLAYNAME DISPNAME,VAL,CUME_DIST() OVER (PARTITION BY ID,DISPLAYNAME ORDER BY VAL) CD "+
			"FROM ("+ unionQueryBuf.toString() + ") temp) perc"+
			" GROUP BY perc.ID,perc.DISPNAME,PARENTNODE";
		}
		// getResult does not rely on this ordering, because it looks up each percentile by key.
		finalQry += " order by DISPNAME";
		
		
		
		DefaultLogger.INTF_DEBUG.printLog(Level.FINE,"InterfaceReports :: 95hPercentileQuery  : " + finalQry);		
		return finalQry; 
	}
		
}
