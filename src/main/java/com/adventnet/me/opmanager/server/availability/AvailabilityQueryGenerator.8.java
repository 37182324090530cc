package com.adventnet.me.opmanager.server.availability;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.calvodex.opmanager.server.util.BusinessHoursInReport;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Builds SQL fragments and full report queries for availability and outage reports; the dialect
 * follows PureServerUtils.getDatabaseName().
 */
public class AvailabilityQueryGenerator {


	/**
	 * Returns an empty string unless the business-hour flag is "true", otherwise " AND " plus the
	 * business-hour condition on colname. As a side effect, a request flag of "true" is copied
	 * into params.parameterMap, so later calls see it even without the request.
	 */
	protected String getBusinesshourQuery(TimeObject tObj,String colname){
    	StringBuilder queryBuf = new StringBuilder("");
    	if(tObj == null || tObj.params == null) return queryBuf.toString();

    	// A missing map is created here so the lookups below need no null checks.
    	if(tObj.params.parameterMap == null) tObj.params.parameterMap = new HashMap();

    	if(tObj.params.request != null && tObj.params.request.getParameter("isBusinessHour") != null && tObj.params.request.getParameter("isBusinessHour").equals("true"))
    		tObj.params.parameterMap.put("isBusinessHour","true");

    	if(tObj.params.parameterMap.get("isBusinessHour") != null && tObj.params.parameterMap.get("isBusinessHour").equals("true")){
    		String businessHourQuery = " AND ";
    		// A rule ID already set on params wins; otherwise the request must be present, since
    		// its "businessRuleID" parameter is read without a null check.
    		if(tObj.params.businessRuleID != null){
    			businessHourQuery = businessHourQuery + BusinessHoursInReport.getBusinessConditionQuery(ReportUtil.businessHour.get(tObj.params.businessRuleID),colname);
    		}else{
    			String businessRuleID=tObj.params.request.getParameter("businessRuleID");
    			businessHourQuery = businessHourQuery + BusinessHoursInReport.getBusinessConditionQuery(ReportUtil.businessHour.get(businessRuleID),colname);
    		}
			queryBuf.append(" ");
			queryBuf.append(businessHourQuery);
    	}
		return queryBuf.toString();
	}

	/**
	 * Returns a date-truncating expression on table.colName for grouping, e.g. rint 2 on MySQL
	 * gives DATE_FORMAT(t.col,'%Y-%m-01 00:00:00.000000000'), one bucket per month. Only rint 11,
	 * 10, 7, 5, 2 and 1 set a format; any other value leaves it null, and then the literal text
	 * 'null' ends up in the pattern.
	 */
	protected String getGroupByExpression(String table, String colName, int rint)
	{
		String groupByExpression=null;
		String dbType = PureServerUtils.getDatabaseName();
		String postFunc = "";
		// Only MySQL and PostgreSQL set a function name; for any other database the result starts
		// with no function call, just the column and a comma.
		if(dbType.equalsIgnoreCase("MYSQL")){
			if(rint == 11 || rint == 10){
				groupByExpression="%Y-%m-%d %H:00:00.000000000";
			}else if(rint == 7 || rint == 5){
				groupByExpression = "%Y-%m-%d 00:00:00.000000000";
			}else if(rint == 2){
				groupByExpression="%Y-%m-01 00:00:00.000000000";
			}else if( rint == 1){
				groupByExpression="%Y-01-01 00:00:00.000000000";
			}
			postFunc = " DATE_FORMAT(";
		}
		else if(dbType.equalsIgnoreCase("POSTGRESQL")){
			if(rint == 11 || rint == 10){
				groupByExpression="YYYY-MM-DD HH24:00:00.000000000";
			}else if(rint == 7 || rint == 5){
				groupByExpression = "YYYY-MM-DD 00:00:00.000000000";
			}else if(rint == 2){
				groupByExpression="YYYY-MM-01 00:00:00.000000000";
			}else if( rint == 1){
				groupByExpression="YYYY-01-01 00:00:00.000000000";
			}
			postFunc = " to_char(";
		}
		// The table prefix is optional so the column can also be used unqualified.
		String preFunc = postFunc + (table != null ? table + "." : "" ) + colName + ",";
		String postExp = "'"+groupByExpression+"')";
		return preFunc+postExp;
	}

	public Properties getAvailoutageQuery(ReportParams params,TimeObject tobj)
	{
		List tablelist=tobj.tablesList;
		ArrayList downtimetable=new ArrayList();
		ArrayList dependenttable=new ArrayList();
		String[] tablecolumn={"DownTime","DependentUnavailable"};
		// Looks up the DownTime and DependentUnavailable tables that cover the report window; a
		// kind with no entry keeps its empty list.
		LinkedHashMap historyMap = (LinkedHashMap)AvailabilityDataTableHandler.getInstance().getTableListForTimeFrame(new Long(tobj.startTime.getTime()),new Long(tobj.endTime.getTime()),tablecolumn );
		Iterator iter = historyMap.keySet().iterator();

		while(iter.hasNext()){
            	    	String lookUpTable = (String)iter.next();

			if(lookUpTable.equals("DownTime")){
			downtimetable=(ArrayList)historyMap.get(lookUpTable);
                	}

			if(lookUpTable.equals("DependentUnavailable")){
			dependenttable=(ArrayList)historyMap.get(lookUpTable);
			}
		}

		Properties p=new Properties();
		// With no availability tables there is nothing to query, so empty Properties are returned
		// with neither TempTable nor Query set.
		if(tablelist.isEmpty())
		return p;
		p.setProperty("TempTable","NO");
     	p.setProperty("Query",this.getoutageQuery(tobj,params,downtimetable,dependenttable));
		return p;
	}
	/**
	 * Builds per device the total down time (summed over every table in tobj.tablesList) and the
	 * outage count (rows whose end time falls in the window, counted over the DownTime and then
	 * the DependentUnavailable tables). Each set of tables is joined with UNION ALL, so the first
	 * table of each set is written without the keyword. The returned SELECT list opens with "("
	 * that the correlated subquery in qry closes as totaldown.
	 */
	public String getoutageQuery(TimeObject tobj,ReportParams params,List downtimetable,List dependenttable)
	{
		// $CATEGORY and $BVIEW become "?" placeholders, so the caller must bind the category
		// before the business view, in that order, when each is set.
		final String criteria="where mo.moid=tablex.elementid and mo.name=oo.name and mo.name=topo.name and oo.CATEGORY='$CATEGORY'";
		final String criteria2=" INNER JOIN GroupTable GT ON table1.NAME=GT.MEMBERNAME AND GT.NAME='$BVIEW'";
		List tablelist=tobj.tablesList;
		Iterator it=tablelist.iterator();
		Iterator it1=downtimetable.iterator();
		Iterator it2=dependenttable.iterator();
		StringBuffer sb1=new StringBuffer();
		StringBuffer sb2=new StringBuffer();
		String qry=null;
		String finalQry=null;
                String dbname=PureServerUtils.getDatabaseName();
		StringBuffer timewin1 = ReportUtil.getTimeWindowBlock(params,  "COLLECTIONTIME", dbname);
                StringBuffer timewin2 = ReportUtil.getTimeWindowBlock(params,  "ENDTIME", dbname);
			// tablesList must be non-empty; with no tables the subquery would read "from() tabley"
			// and be invalid.
			if(it.hasNext()){
			sb1.append("select sum(down) from(select elementid,sum(elementdown+dependentunavailable) as down from ");
			sb1.append(it.next());
			sb1.append(" eah where collectiontime between '"+tobj.startTime+"' and '"+tobj.endTime+"'");
			if(timewin1.length() > 0)
			sb1.append(" AND "+timewin1);
			sb1.append(" group by elementid");
		}
		while(it.hasNext()){
			sb1.append(" union all ");
			sb1.append("select elementid,sum(elementdown+dependentunavailable) as down from ");
			sb1.append(it.next());
			sb1.append(" eah where collectiontime between '"+tobj.startTime+"' and '"+tobj.endTime+"'");
			if(timewin1.length() > 0)
			sb1.append(" AND "+timewin1);
			sb1.append(" group by elementid");
		}
		sb1.append(") tabley where tabley.elementid=table1.elementid group by elementid) as totaldown");
		sb1.append(",table1.outage,table1.name from(select elementid,mo.displayname,mo.name,topo.ipaddress,tablex.outage from(select elementid, sum(outage) as outage from(");
		if(it1.hasNext()){
			sb1.append("select elementid, count(elementid) as outage from "+it1.next()+" where endtime between '"+tobj.startTime+"' and '"+tobj.endTime+"'");
			if(timewin2.length() > 0)
			sb1.append(" AND "+timewin2);
			sb1.append(" group by elementid ");
		}
		while(it1.hasNext())
		{
			sb1.append("union all ");
			sb1.append("select elementid, count(elementid) as outage from "+it1.next()+" where endtime between '"+tobj.startTime+"' and '"+tobj.endTime+"'");
			if(timewin2.length() > 0)
			sb1.append(" AND "+timewin2);
			sb1.append(" group by elementid ");
		}
		if(it2.hasNext()){
			// This branch always starts with "union all", so it relies on at least one DownTime
			// table having been written before it.
			sb1.append("union all ");
			sb1.append("select elementid, count(elementid) as outage from "+it2.next()+" where endtime between '"+tobj.startTime+"' and '"+tobj.endTime+"'");
			if(timewin2.length() > 0)
			sb1.append(" AND "+timewin2);
			sb1.append(" group by elementid ");

		}
		while(it2.hasNext())
		{
			sb1.append("union all ");
			sb1.append("select elementid, count(elementid) as outage from "+it2.next()+" where endtime between '"+tobj.startTime+"' and '"+tobj.endTime+"'");
			if(timewin2.length() > 0)
			sb1.append(" AND "+timewin2);
			sb1.append(" group by elementid ");

		}
		sb1.append(")tabley group by elementid)as tablex,topoobject topo,opmanagerobject oo,managedobject mo ");
		if(params.category!=null)
		sb1.append(OpManagerUtil.getInstance().findAndReplaceAll(criteria, "\\$CATEGORY", "?"));
		else
		sb1.append("where mo.moid=tablex.elementid and mo.name=oo.name and mo.name=topo.name");
		sb1.append(")as table1");
		if(params.bview!=null)
		sb1.append(OpManagerUtil.getInstance().findAndReplaceAll(criteria2, "\\$BVIEW", "?"));
		qry=sb1.toString();
		// Only MySQL and MSSQL get a final query; any other database returns an empty string.
		// Range type 1 keeps the showOnly highest outage counts, type 2 the showOnly lowest, and
		// any other type returns all rows by descending count.
		if(dbname.equals("MYSQL"))
		{
			sb2.append("select table1.displayname,table1.ipaddress,(");
			sb2.append(qry);
			if(params.range.type==1)
			{
				sb2.append(" order by outage desc limit 0,");
				sb2.append(params.range.showOnly);
			}
			else if(params.range.type==2)
			{
				sb2.append(" order by outage limit 0,");
				sb2.append(params.range.showOnly);
			}
			else
			{
				sb2.append(" order by outage desc");
			}
		}
		else if(dbname.equals("MSSQL"))
		{
			if(params.range.type==1)
			{
				sb2.append("select top "+params.range.showOnly+" table1.displayname,table1.ipaddress,(");
				sb2.append(qry);
				sb2.append(" order by outage desc");
			}
			else if(params.range.type==2)
			{

				sb2.append("select top "+params.range.showOnly+" table1.displayname,table1.ipaddress,(");
				sb2.append(qry);
				sb2.append(" order by outage");
			}
			else
			{
			sb2.append("select table1.displayname,table1.ipaddress,(");
			sb2.append(qry);
			sb2.append(" order by outage desc");
			}
		}
		finalQry=sb2.toString();
		return finalQry;

	}
	
	/**
	 * Returns a GROUP BY with a HAVING clause that has one "?" pair (lower, upper bound) for each
	 * comma-separated token in range other than "NotMonitored". The caller binds two values per
	 * such token, in token order. "simple" tables compute the percentage from the raw columns;
	 * .0001 keeps the divisor above zero when every column is zero.
	 */
	public String getAvailabilityRangeQuery(String availTableType, String range){
		String condition = null;
		String query = " group by mo.MOID,DISPLAYNAME,mo.NAME ";
		
		if(availTableType.equalsIgnoreCase("simple")){
			condition = " ROUND(AVG((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100), 3) ";
		}else{
			condition = " ROUND((SUM(avail)/SUM(RECCOUNT)),3) ";
		}
     	StringTokenizer st = new StringTokenizer(range,",");
     	while(st.hasMoreTokens()){
     	String tkn = st.nextToken();
		  if(!tkn.equalsIgnoreCase("NotMonitored") ){
			if(query.contains("having"))
				query = query + " OR (" + condition + " >= ?  and " + condition + " <= ?)";
			else
				query = query + " having (" + condition + " >= ? and " + condition + " <= ?)";
	      }
     	}
     	// "NotMonitored" adds devices marked unreachable: as a fresh HAVING when it is the only
     	// token, otherwise ORed onto the range conditions.
     	if(range.contains("NotMonitored")){
     		if(range.equals("NotMonitored")){
     			query = query + " having mo.NAME IN (select name from topouserprops where PROPNAME = 'DeviceReachable' AND PROPVAL = 'no') "; 		
     		}else{
     			query = query + " OR mo.NAME IN (select name from topouserprops where PROPNAME = 'DeviceReachable' AND PROPVAL = 'no') ";
     		}
     	}
     	return query;
	}



}
