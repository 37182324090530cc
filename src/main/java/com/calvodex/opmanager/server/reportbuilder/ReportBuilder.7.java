package com.calvodex.opmanager.server.reportbuilder;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.availability.AvailabilityDataTableHandler;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.dataarchiver.DataMgmtHandler;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.CustomReportParams;
import com.adventnet.me.opmanager.server.reports.InterfaceReports;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.DefaultLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

public class ReportBuilder {

    OpManagerUtil opmUtil = OpManagerUtil.getInstance();
    boolean needSpeedColumn = false;

    public static final HashMap<String, String> REPORT_NAME;
     public ReportParams params;

	// Builds the interface report SQL for each selected monitor, runs it and collects the rows
	// into a map keyed by monitor name or by interface display name, depending on viewType.
	public Map getintfTableData(String selectedInterfaces, String timePeriod , String startDate, String startHour, String endDate, String endHour, List monitorsList, String viewType, ReportParams repParams)
	{
		DefaultLogger.INTF_DEBUG.printLog(Level.FINE, "ReportBuilder.java :: getintfTableData : selectedInterfaces :"+selectedInterfaces);
		InterfaceReports intfReports = new InterfaceReports();
		String view ="monitors";
		if (viewType != null ){
			if(viewType.equals("interface")){
				view ="interface";
			}
		}
		String dbType = PureServerUtils.getDatabaseName();
		Properties timeProps;
		if( "custom".equals(timePeriod) ){
			Date dt1 = ReportUtil.getInstance().parseAndSetDateWithHour(new Date(),startDate,startHour);
			Date dt2 = ReportUtil.getInstance().parseAndSetDateWithHour(new Date(),endDate,endHour);
			timeProps = APIUtil.getInstance().getTimeForGraph(timePeriod, dt1, dt2);
		} else {
			timeProps = APIUtil.getInstance().getTimeForGraph(timePeriod);
		}
		// The time keys from getTimeForGraph are parsed with Long.valueOf, so a missing key throws
		// a NumberFormatException.
		long startTime = Long.valueOf(timeProps.getProperty("startTime"));
		long endTime = Long.valueOf(timeProps.getProperty("endTime"));

		Map tables = IntfDataTableHandler.getInstance().selectLastingTableForReports(startTime, endTime, false, true);
		HashMap intfMap = new HashMap();
		// If no data tables cover the time range, an empty map is returned.
		if(tables.isEmpty())
		{
			DefaultLogger.INTF_DEBUG.printLog(Level.FINE, "ReportBuilder.java :: getintfTableData :  NO TABLES FOUND");
			return intfMap;
		}
		List tableNamesList = IntfDataTableHandler.getInstance().getTableList(tables,false);
		List rateTables = IntfDataTableHandler.getInstance().getTableList(tables,true);

		final String IFBLOCK = "select mo.NAME as NAME, mo.DISPLAYNAME DISPNAME, min($minColumn) MIN, max($maxColumn) MAX, sum($avgColumn) SUMM, count(comm.ID) COUNTT, ipa.PARENTNODE DEVICENAME from SnmpInterface si INNER JOIN ManagedObject mo ON si.NAME=mo.NAME AND IFSPEEDIN!=0 AND IFSPEEDOUT!=0 INNER JOIN IpAddress ipa ON si.NAME=ipa.NAME INNER JOIN $tableName comm ON mo.MOID=comm.ID INNER JOIN $rateTableName ON comm.COLLECTIONTIME=$rateTableName.COLLECTIONTIME and comm.ID=$rateTableName.ID AND comm.COLLECTIONTIME BETWEEN '$startTime' AND '$endTime'";
		final String IFBLOCKMSSQL =	"select Top N mo.NAME NAME, mo.DISPLAYNAME DISPNAME, min($minColumn) MIN, max($maxColumn) MAX, sum($avgColumn) SUMM, count(comm.ID) COUNTT, ipa.PARENTNODE DEVICENAME from SnmpInterface si INNER JOIN ManagedObject mo ON si.NAME=mo.NAME AND IFSPEEDIN!=0 AND IFSPEEDOUT!=0 INNER JOIN IpAddress ipa ON si.NAME=ipa.NAME INNER JOIN $tableName comm ON mo.MOID=comm.ID INNER JOIN $rateTableName ON comm.COLLECTIONTIME=$rateTableName.COLLECTIONTIME and comm.ID=$rateTableName.ID AND comm.COLLECTIONTIME BETWEEN '$startTime' AND '$endTime'";
		int monitorCount = 0;
		StringBuffer intfQueryBuf = new StringBuffer();
		String[] selectedInterfacesList = null;
		if( selectedInterfaces != null && !"".equals(selectedInterfaces) ){
			selectedInterfacesList = selectedInterfaces.split(",");
		}
		// Precondition: selectedInterfaces must be non-null and non-empty, because the list stays
		// null otherwise and the length check here would throw. For "a,b,c" this builds "?,?,?",
		// one placeholder per interface.
		for( int i = 0 ; i < selectedInterfacesList.length ; i++ ){
			if( i < ( selectedInterfacesList.length-1 ) ){
				intfQueryBuf.append( "?," );
			} else {
				intfQueryBuf.append( "?" );
			}
		}
		for(final Iterator<String> ite = monitorsList.iterator(); ite.hasNext(); )
		{
			monitorCount++;
			final String monitorName = ite.next();
			String interfaceDisplayName = "";
			if(monitorName.contains("Utilization")){
				needSpeedColumn = true;
			}
			StringBuffer queryBuf = new StringBuffer();
			InterfaceReports.InterfaceReportParams intfParams = null;
			if(!monitorName.equalsIgnoreCase("InterfacesAvailability"))
			{
				intfParams = constructInterfaceParams(intfReports, REPORT_NAME.get(monitorName) );
				// On any other database type the initial select part is not appended at all.
				if(dbType.equals("MYSQL") || dbType.equals("POSTGRESQL")){ 
					queryBuf.append(getInitialPart(intfParams,IFBLOCK,startTime,endTime));
				} else if(dbType.equals("MSSQL")){
					// The MSSQL block carries a "Top N" marker, which is removed here so that no
					// row limit is applied.
					queryBuf.append(opmUtil.findAndReplaceAll(getInitialPart(intfParams,IFBLOCKMSSQL,startTime,endTime),"Top N", ""));
				}
			}
			queryBuf.append(" where si.NAME IN (");
			queryBuf.append( intfQueryBuf );
			queryBuf.append( ")" );
			String groupByIfBlock = " group by mo.NAME,mo.DISPLAYNAME,ipa.PARENTNODE ";
			queryBuf.append(groupByIfBlock);
			String unionSelQuery = queryBuf.toString();
			String rateTableName = "";
			Iterator iter = tableNamesList.iterator();
			Iterator it = rateTables.iterator();
			rateTableName = (String)it.next();
			StringBuffer unionQueryBuf = new StringBuffer();
			unionQueryBuf.append("(");
			String tableName = iter.next().toString();
			// $rateTableName is substituted after $tableName into the whole buffer, so the
			// placeholders in the newly appended branch get filled. Branches that were filled
			// earlier no longer contain the token.
			unionQueryBuf.append(opmUtil.findAndReplaceAll(unionSelQuery,"\\$tableName",tableName));
			String unionStr = unionQueryBuf.toString();
			unionStr = opmUtil.findAndReplaceAll(unionStr,"\\$rateTableName",rateTableName);
			unionQueryBuf = new StringBuffer(unionStr);
			// Tables and rate tables are paired by position, so both lists must be ordered alike.
			// Any extra entries in the longer list are ignored.
			while(iter.hasNext() && it.hasNext())
			{
				rateTableName = (String)it.next();
				tableName = (String)iter.next();
				unionQueryBuf.append(") UNION ALL (").append(opmUtil.findAndReplaceAll(unionSelQuery,"\\$tableName",tableName));
				unionStr = unionQueryBuf.toString();
				unionStr = opmUtil.findAndReplaceAll(unionStr,"\\$rateTableName",rateTableName);
				unionQueryBuf = new StringBuffer(unionStr);
			}
			unionQueryBuf.append(")");
			String unionQuery = unionQueryBuf.toString();

			String intfTempTableSelQuery = "";
			if(dbType.equals("MYSQL"))
			{
				intfTempTableSelQuery = "select mo.DISPLAYNAME DISPNAME, temp.DISPNAME as INTFDISPNAME, round(min(MIN), 2) MINTEMP, round(max(MAX), 2) MAXTEMP, round(sum(SUMM)/sum(COUNTT), 2) AVGG, mo.NAME, temp.NAME from ";
			}
			else if(dbType.equals("MSSQL"))
			{
				intfTempTableSelQuery = "select mo.DISPLAYNAME DISPNAME, temp.DISPNAME as INTFDISPNAME,round(min(MIN), 2) MINTEMP, round(max(MAX), 2) MAXTEMP, round(sum(SUMM)/sum(COUNTT), 2) AVGG, mo.NAME, temp.NAME from ";
			}
			else if(dbType.equals("POSTGRESQL"))
			{
				// PostgreSQL round(x, 2) needs a numeric argument, so the values are cast to
				// numeric and the result is cast back to double precision.
				intfTempTableSelQuery = "select mo.DISPLAYNAME DISPNAME, temp.DISPNAME as INTFDISPNAME, cast(round(cast(min(MIN) as numeric), 2) as double precision) MINTEMP, cast(round(cast(max(MAX) as numeric), 2) as double precision) MAXTEMP, round(sum(SUMM)/sum(COUNTT), 2) AVGG, mo.NAME, temp.NAME from ";
			}
			// The inner rows are grouped per interface with partial sums and counts. The outer
			// query merges them across tables, and the average is computed as
			// sum(SUMM)/sum(COUNTT) rather than as an average of averages. For example, table sums
			// of 10 over 2 rows and 30 over 3 rows give 40/5 = 8.
			String finalQry =  intfTempTableSelQuery+"("+unionQuery+") as temp, ManagedObject mo where mo.NAME=temp.DEVICENAME group by mo.DISPLAYNAME,temp.DISPNAME,mo.NAME,temp.NAME ORDER BY temp.DISPNAME";
			// needSpeedColumn is an instance field that is never reset. After one Utilization
			// monitor has been seen, it stays true for the rest of this call and for any later
			// call on the same object, so the zero-speed filter is kept from then on.
			if(!needSpeedColumn){
				finalQry = finalQry.replaceAll("AND IFSPEEDIN!=0 AND IFSPEEDOUT!=0","");
			}
			if(monitorName.equals("InterfacesAvailability"))
			{
				TimeObject tObj = new TimeObject();
				final long HOURLY_CLEANUPINTERVAL = DataMgmtHandler.getInstance().getCleanupInterval(2);
				long timeDiff = System.currentTimeMillis() - startTime;
				// The daily availability table is used only when the start is older than the
				// hourly cleanup interval. Otherwise hourly data is read.
				if( timeDiff > HOURLY_CLEANUPINTERVAL && timeDiff > endTime){
					tObj.tableName = "ElementAvailabilityDaily";
				} else {
					tObj.tableName = "ElementAvailabilityHourly";
				}
				tObj.tablesList = AvailabilityDataTableHandler.getInstance().getTableListForTimeFrame(startTime,endTime,tObj.tableName);
				if(repParams != null){
					// Passing repParams here takes precedence over the params field. The SQL built
					// above is replaced entirely by the availability query.
					finalQry = getAvailabilityQuery(selectedInterfacesList, tObj, repParams, false, monitorsList);
				}
				else{
					finalQry = getAvailabilityQuery(selectedInterfacesList, tObj, this.params, false, monitorsList);
				}
				// An empty availability query ends the whole call, and any monitors later in the
				// list are not processed.
				if(finalQry == null || finalQry.isEmpty())
				{
					return intfMap;
				}
				final String title = NmsUtil.GetString("Interfaces Availability") + " - " + NmsUtil.GetString("Percentage");
			}
    PreparedStatement ps = null;
    ResultSet rs = null;
    PreparedStatement pStmt = null;
    ResultSet rSet = null;
    try
    {
    	NmsUtil.relapi.getConnectionPool();
        ps = ConnectionPool.getInstance().getRestAPIPreparedStatement(finalQry);
		if( !monitorName.equals("InterfacesAvailability") ){
			// The 95th-percentile statement is built only for rate monitors, which have intfParams
			// set.
			pStmt = get95hPercentileData( selectedInterfacesList, startTime, endTime, intfParams.avgColumn, tableNamesList );
		}
		int index = 1;
		// Bind the interface names once per data table, since every UNION ALL branch carries its
		// own IN list. With 3 tables and 2 interfaces, indexes 1 to 6 get a,b,a,b,a,b. This count
		// matches only if the rate-table list is at least as long, because the union loop stops at
		// the shorter list.
		for(final Iterator tempIter = tableNamesList.iterator(); tempIter.hasNext(); ){
			tempIter.next();
			for( final String intfname : selectedInterfacesList ){
				ps.setString( index++, intfname );
			}
		}
        DefaultLogger.INTF_DEBUG.printLog(Level.FINE, "ReportBuilder.java :: getintfTableData : "+monitorName+" : finalQry:"+finalQry);
        if(monitorName.equals("InterfacesAvailability"))
        {
        	rs = APIDBUtil.getInstance().getResultSet(ps);
        	while (rs.next())
        	{
        		HashMap intfAvailMap = new HashMap();
        		final String intfName = rs.getString(1);           //interface name
        		final String dispName = rs.getString(2);           //display name
        		final String deviceName = rs.getString(3);         //device name
        		final String deviceDisplayName = rs.getString(4);  //device display name
        		double avail = rs.getDouble(5);                    //Availability of the interface
        		// Negative availability values are clamped to 0 before they are stored.
        		avail = (avail < 0 )? 0 : avail;
        		intfAvailMap.put("interfaceName",intfName);
        		intfAvailMap.put("interfaceDisplayName",dispName);
        		intfAvailMap.put("deviceName",deviceName);
        		intfAvailMap.put("deviceDiplayName",deviceDisplayName);
        		intfAvailMap.put("Availability",avail+"");
        		interfaceDisplayName = (String)intfAvailMap.get("interfaceDisplayName");
        		if(view.equals("monitors")){
        			intfAvailMap.put("instance",interfaceDisplayName);
        			if( intfMap.get(monitorName) == null ){
        				intfMap.put(monitorName,new ArrayList());
        			}
        			((ArrayList)intfMap.get(monitorName)).add(intfAvailMap);
        		} else {
        			intfAvailMap.put("instance",monitorName);
        			if( intfMap.get(interfaceDisplayName) == null ){
        				intfMap.put(interfaceDisplayName,new ArrayList());
        			}
        			ArrayList intfArrayList = (ArrayList)intfMap.get(interfaceDisplayName);
        			int numberingId = 0;
        			// A display name that already holds one row per monitor seen so far is full.
        			// The row then goes to the first free key of the form name_1, name_2 and so
        			// on, so that two interfaces sharing a display name are kept apart. Because
        			// monitorCount grows with each monitor, this only works if every interface
        			// yields at most one row per monitor.
        			while( intfArrayList.size() == monitorCount ){
        				numberingId++;
        				String modifiedIntfDisplayName = interfaceDisplayName +"_"+ numberingId;
        				if(intfMap.get(modifiedIntfDisplayName) == null){
        					intfMap.put(modifiedIntfDisplayName, new ArrayList());
        				}
        				intfArrayList = (ArrayList)intfMap.get(modifiedIntfDisplayName);
        			}
        			intfArrayList.add(intfAvailMap);
        		}
        	}

        }
        else
        {
        	rs = APIDBUtil.getInstance().getResultSet(ps);
			rSet = APIDBUtil.getInstance().getResultSet(pStmt);
			// Rows from the report query and the 95th-percentile query are paired by position.
			// Both must come back in the same interface order and with the same number of rows,
			// and the loop stops at whichever runs out first.
			while (rs.next() && rSet.next())
			{
				HashMap minMaxAvg = new HashMap();
				final double min = rs.getDouble("MINTEMP");   //double
				final double max = rs.getDouble("MAXTEMP");   //double
				final double avg = rs.getDouble("AVGG");      //double
				final double perc95th = rSet.getDouble("PERC_95");

				final String minUnit = APIUtil.getInstance().getIfSpeedUnit(min);
				final String maxUnit = APIUtil.getInstance().getIfSpeedUnit(max);
				final String avgUnit = APIUtil.getInstance().getIfSpeedUnit(avg);
				final String perc95thUnit = APIUtil.getInstance().getIfSpeedUnit(perc95th);

				minMaxAvg.put("min",APIUtil.getInstance().roundOff(APIUtil.getInstance().getFormattedIfSpeed(minUnit, min))+" "+minUnit);
				minMaxAvg.put("max", APIUtil.getInstance().roundOff(APIUtil.getInstance().getFormattedIfSpeed(maxUnit, max))+" "+maxUnit);
				minMaxAvg.put("avg",APIUtil.getInstance().roundOff(APIUtil.getInstance().getFormattedIfSpeed(avgUnit, avg))+" "+avgUnit);
				minMaxAvg.put("perc95th",APIUtil.getInstance().roundOff(APIUtil.getInstance().getFormattedIfSpeed(perc95thUnit, perc95th))+" "+perc95thUnit);
				minMaxAvg.put("deviceDisplayName", rs.getString("DISPNAME"));
				interfaceDisplayName = rs.getString("INTFDISPNAME");
				String monitorWithunit = monitorName+"( "+intfParams.unit+" )";
				if(view.equals("monitors")){
					minMaxAvg.put("instance",interfaceDisplayName);
					if( intfMap.get(monitorName) == null ){
						intfMap.put(monitorName,new ArrayList());
					}
					((ArrayList)intfMap.get(monitorName)).add(minMaxAvg);
				} else {
					minMaxAvg.put("instance",monitorName);
					if( intfMap.get(interfaceDisplayName) == null ){
						intfMap.put(interfaceDisplayName,new ArrayList());
					}
					ArrayList intfArrayList = (ArrayList)intfMap.get(interfaceDisplayName);
					int numberingId = 0;
					// This uses the same overflow numbering as the availability branch. A display
					// name gets a suffixed key once its list already holds monitorCount rows.
					while( intfArrayList.size() == monitorCount ){
						numberingId++;
						String modifiedIntfDisplayName = interfaceDisplayName +"_"+ numberingId;
						if(intfMap.get(modifiedIntfDisplayName) == null){
							intfMap.put(modifiedIntfDisplayName, new ArrayList());
						}
						intfArrayList = (ArrayList)intfMap.get(modifiedIntfDisplayName);
					}
					intfArrayList.add(minMaxAvg);
				}
			}

        }
        }
        catch(Exception e)
        {
            DefaultLogger.INTF_DEBUG.printErr(Level.INFO, "Exception", e);
        } finally{
        	// Every open result set and statement is closed for each monitor, whether the query
        	// succeeded or not.
        	try{
        		if ( rs != null ){
	        		rs.close();
	        	}
        		if ( rSet != null ){
	        		rSet.close();
	        	}
	        	if( ps != null ){
	        		ps.close();
	        	}
	        	if( pStmt != null ){
	        		pStmt.close();
	        	}
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        }
      }
		return intfMap;
	}

	/**
	 * This overload splits the comma-separated monitor list and delegates to the main method. A
	 * null monitor list leaves monitorsList null, and iterating over it would throw.
	 */
	public Map getintfTableData(CustomReportParams cusParams, ReportParams repParams) 
	{
		List monitorsList = null;
		String mlist = cusParams.monitorList;
		if(mlist != null){
			monitorsList = new ArrayList<String>(Arrays.asList(mlist.split(",")));
		}
		return getintfTableData( cusParams.devicelist , cusParams.timePeriod, cusParams.startTime, cusParams.startHour, cusParams.endTime, cusParams.endHour, monitorsList,cusParams.tabletypetoView, repParams);
	}
}
