package com.adventnet.me.opmanager.server.availability;

import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.PureServerUtils;
import com.calvodex.opmanager.server.util.ExcludeDaysInReport;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class AvailabilityQueryGenerator {
	

	protected Properties getLeastQueryFromMultipleTables(TimeObject tObj,String criteria){
		StringBuffer sb=new StringBuffer();
		Iterator it = tObj.tablesList.iterator();
		String prefix = "select mo.MOID,DISPLAYNAME,avail,NAME from (select ELEMENTID,ROUND(((SUM(totalavail)*1.0)/SUM(RECCOUNT)),3) as avail from (";
		while(it.hasNext()){
			sb.append(prefix);
			sb.append("(select ELEMENTID,RECCOUNT,totalavail,avail from (select ELEMENTID,count(*) as RECCOUNT,SUM((1-(((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)*1.0)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) as totalavail,ROUND(AVG((1-(((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)*1.0)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100), 3) as avail from ");
			sb.append((String)it.next());
			sb.append(criteria);
			sb.append(" AND COLLECTIONTIME > '");
			sb.append(tObj.startTime);
			sb.append("' AND COLLECTIONTIME <= '");
			sb.append(tObj.endTime+"'");
			if(tObj.params!=null){
				String dbName = PureServerUtils.getDatabaseName();
				StringBuffer timeWindowBlock = ReportUtil.getAvlTimeWindowBlock(tObj.params, "COLLECTIONTIME", dbName);
				if(timeWindowBlock.length() > 0)
				{
				   sb.append(" AND ");
				   sb.append(timeWindowBlock);
				}
			}
			sb.append(" group by ELEMENTID) as FirstSum )");
			prefix = " UNION ALL ";
		}
		sb.append(") as SecondSum group by ELEMENTID) as LeastTable,ManagedObject mo WHERE MOID=ELEMENTID GROUP BY mo.MOID,DISPLAYNAME,avail,NAME  order by avail,DISPLAYNAME limit 10");
		Properties p = new Properties();
		p.setProperty("TempTable","NO");
	    p.setProperty("Query",sb.toString());
		NmsLogMgr.OPMMISC.log("getLeastQueryFromMultipleTables in MySQL::"+p,4);
		return p;
	}
	/**
	 * Creates the query for Average Availability Report.
	 * 
	 * @param tObj
	 * @return query for dashboard availability
	 */
	public Properties getAverageQuery(TimeObject tObj){
		List tablesList = tObj.tablesList;
		Properties p = new Properties();
		if(tablesList.isEmpty()){
			return p;
		}
		String criteria = getTableAndCriteriaWithPS(tObj.groupID, tObj.reportGroup, tObj.additionalGroups,tObj.userName,tObj);
		if(tablesList.size()==1){
			p.setProperty("TempTable","NO");
			p.setProperty("Query",getAverageQueryFromSingletable(tObj,(String)tablesList.get(0),criteria));
		}else{
			p = getAverageQueryFromMultipletables(tObj,criteria);
		}
		p.setProperty("Count",""+tablesList.size());
		NmsLogMgr.OPMMISC.log("The query in AvailabilityQueryGenerator-getAverageQuery::"+p,4);
		return p;
	}
	/**
	 * Creates the query for Distribution Availability Report.
	 * 
	 * @param tObj
	 * @return query for dashboard availability
	 */
	
	public Properties getDistributionQuery(TimeObject tObj){
		Properties p = new Properties();
		List tablesList = tObj.tablesList;
		if(tablesList.isEmpty()){
			return p;
		}
		Iterator it = tablesList.iterator();
		String criteria = getTableAndCriteriaWithPS(tObj.groupID, tObj.reportGroup, tObj.additionalGroups,tObj.userName,tObj);
		p.setProperty("Count",""+tablesList.size());
		if(tablesList.size()==1){
			String tableName = (String)it.next();
			p.setProperty("TempTable","NO");
			StringBuffer sb = null;
			if(tObj.isAvailabilityDashboard){//No I18N
				sb = new StringBuffer("select "+getGroupByExpression(tableName, "COLLECTIONTIME", tObj.timeUnit));
				sb.append(" as time, case when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 99.99 then '99.99 - 100' when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 99 then '99 - 99.99' when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 90 then '90 - 99' when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 80 then '80 - 90' when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 70 then '70 - 80' when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 60 then '60 - 70' when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 50 then '50 - 60'  when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 40 then '40 - 50' when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 30 then '30 - 40' when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 20 then '20 - 30' when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 10 then '10 - 20' else '0 - 10' end as timerange,count(*) from ");
			}else{//No I18N
				sb = new StringBuffer("select "+getGroupByExpression(tableName, "COLLECTIONTIME", tObj.timeUnit));
				sb.append(" as time,case when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 99.99 then '99.99 - 100' else case when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 99 then '99 - 99.99' else case when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 90 then '90 - 99' else case when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 50 then '50 - 90' else case when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 10 then '10 - 50' else '0 - 10' end end end end end as timerange,count(*) from ");
				
			}
			sb.append(tableName);
			sb.append(criteria);
			sb.append(" AND COLLECTIONTIME > '");
			sb.append(tObj.startTime);
			sb.append("' AND COLLECTIONTIME <= '");
			sb.append(tObj.endTime);
			sb.append("' ");
			sb.append(getBusinesshourQuery(tObj,"COLLECTIONTIME"));
			
			//Exclude days change starts here...
			if(tObj.params!=null && tObj.params.parameterMap!=null && tObj.params.parameterMap.get("excludedDays")!=null){
				sb.append(ExcludeDaysInReport.getExcludeQuery(tObj.params.parameterMap.get("excludedDays").toString()));
			}
			//Exclude days change ends here...
			sb.append(" GROUP BY ");
			sb.append(getGroupByExpression(tableName, "COLLECTIONTIME", tObj.timeUnit));
			sb.append(",timerange order by time");
			p.setProperty("Query",sb.toString());
		}else{
			p.setProperty("TempTable","NO");
			String tableName = (String)it.next();
			StringBuffer mainQuery = new StringBuffer("select time,timerange,SUM(RECCOUNT) from (");
			StringBuffer sb = null;
			// $tableName is replaced with each table's name when the subquery is appended
			if(tObj.isAvailabilityDashboard){//No I18N
				sb = new StringBuffer(" (select time,timerange,count(*) as RECCOUNT from (select "+getGroupByExpression(null, "COLLECTIONTIME", tObj.timeUnit));
				sb.append(" as time,case when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 99.99 then '99.99 - 100' when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 99 then '99 - 99.99' when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 90 then '90 - 99' when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 80 then '80 - 90' when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 70 then '70 - 80' when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 60 then '60 - 70' when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 50 then '50 - 60'  when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 40 then '40 - 50' when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 30 then '30 - 40' when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 20 then '20 - 30' when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 10 then '10 - 20' else '0 - 10' end as timerange from $tableName ");
			}
			else
			{
				sb = new StringBuffer(" (select time,timerange,count(*) as RECCOUNT from (select "+getGroupByExpression(null, "COLLECTIONTIME", tObj.timeUnit));
				sb.append(" as time,case when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 99.99 then '99.99 - 100' else case when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 99 then '99 - 99.99' else case when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 90 then '90 - 99' else case when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 50 then '50 - 90' else case when ((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) >= 10 then '10 - 50' else '0 - 10' end end end end end as timerange from $tableName ");
			}
			sb.append(criteria);
			sb.append(" AND COLLECTIONTIME > '");
			sb.append(tObj.startTime);
			sb.append("' AND COLLECTIONTIME <= '");
			sb.append(tObj.endTime);
			sb.append("' ");
			sb.append(getBusinesshourQuery(tObj,"COLLECTIONTIME"));
			//Exclude days change starts here...
			if(tObj.params!=null && tObj.params.parameterMap!=null && tObj.params.parameterMap.get("excludedDays")!=null){
				sb.append(ExcludeDaysInReport.getExcludeQuery(tObj.params.parameterMap.get("excludedDays").toString()));
			}
			//Exclude days change ends here...
			sb.append(" ) as DISTTABLE GROUP BY time,timerange)");
			mainQuery.append(sb);
			mainQuery = new StringBuffer(OpManagerUtil.getInstance().findAndReplaceAll(mainQuery.toString(),"\\$tableName",tableName)); //No I18N
			
			while(it.hasNext()){
				mainQuery.append(" UNION ALL ");
				mainQuery.append(sb);
				mainQuery = new StringBuffer(OpManagerUtil.getInstance().findAndReplaceAll(mainQuery.toString(),"\\$tableName",(String)it.next())); //No I18N
			}
			mainQuery.append(") as AVAILDISTTABLE GROUP BY time,timerange ORDER BY time");
			p.setProperty("Query",mainQuery.toString());
		}
		NmsLogMgr.OPMMISC.log("The Query in AvailabilityQueryGenerator-getDistributionQuery:"+p,4);
		return p;
	}
	/**
	 * Creates the query for Distribution Count Availability Report.
	 * 
	 * 
	 * @param tObj
	 * @return query for dashboard availability
	 */
	public Properties getDistributionCountQuery(TimeObject tObj){
		List tablesList = tObj.tablesList;
		Properties p = new Properties();
		if(tablesList.isEmpty()){
			return p;
		}
		String criteria = getTableAndCriteriaWithPS(tObj.groupID, tObj.reportGroup,tObj.additionalGroups,tObj.userName,tObj);
		if(tablesList.size()==1){
			p.setProperty("TempTable","NO");
			p.setProperty("Query",getDistributionCountQueryFromSingletable(tObj,(String)tablesList.get(0),criteria));
		}else{
			p=getDistributionCountQueryFromMultipletables(tObj,criteria);
		}
		p.setProperty("Count",""+tablesList.size());
		NmsLogMgr.OPMMISC.log("The query in AvailabilityQueryGenerator-getDistributionCountQuery::"+p,4);
		return p;
	}
	private String getInfrastructureSuffixWithPS(String reportGroup) {
		if(reportGroup != null && !reportGroup.equals("12")){
			String categoryCri = "";
			String[] categoryArr = reportGroup.split(",");
			for(String category : categoryArr){
				categoryCri = categoryCri + "?" + "," ;
			}
			categoryCri = categoryCri.substring(0, categoryCri.length() - 1);
			
			return " AND CATEGORY IN (" + categoryCri + ")";
		}else{
			return "";
		}
	}
	private String getNetworkSuffix(String[] networkName) {
		if(networkName != null){
			String parentNet = networkName[0];
			parentNet=parentNet.substring(0, parentNet.indexOf(".netmap"));
			return " and mo.NAME = ipa.PARENTNODE and ipa.PARENTNET = '" + parentNet + "'";
		}else{
			return "";
		}
	}
	
	private String getInfrastructureQueryWithPS(String reportGroup, String userName) {
		 StringBuffer sb = new StringBuffer(" , ManagedObject mo,OpManagerObject opm");
		 if(userName != null){
	            sb.append(", GroupTable gta, BusinessViewDetails bv, USERTOBUSINESSVIEWMAPPINGS ubv, AaaLogin aaa");
		 }
	     sb.append(" where ELEMENTID=mo.MOID AND mo.NAME=opm.NAME ");
	     sb.append(getInfrastructureSuffixWithPS(reportGroup));
	     if(userName != null){
	    	    sb.append(" AND mo.NAME=gta.MEMBERNAME AND gta.NAME=bv.GROUPNAME AND bv.ID=ubv.BV_ID AND ubv.LOGIN_ID=aaa.LOGIN_ID AND aaa.NAME=? ");
	     }
		 return sb.toString();
	}
	
	
	
}
