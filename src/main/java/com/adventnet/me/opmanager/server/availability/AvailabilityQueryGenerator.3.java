package com.adventnet.me.opmanager.server.availability;

import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerTimeStamp;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.PureServerUtils;
import com.calvodex.opmanager.server.util.ExcludeDaysInReport;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class AvailabilityQueryGenerator 
{
    /**
     * Builds the least-availability query for the given time object.
     * @param tObj
     * @return Properties
     */
    public Properties getLeastQuery(TimeObject tObj)
    {
    	tObj=getModifiedTime(tObj);
        List tablesList=tObj.tablesList;
        Properties p= new Properties();
        if (tablesList.isEmpty()){return p;}
        
        String criteria=getTableAndCriteriaWithPS(tObj.groupID,tObj.reportGroup,tObj.additionalGroups,tObj.userName,tObj);
        
        
        if (tablesList.size()==1)
        {
            p.setProperty("TempTable","NO");
            p.setProperty("Query",getLeastQueryFromSingleTable(tObj,(String)tablesList.get(0),criteria));
        }
        else{
            p=getLeastQueryFromMultipleTables(tObj,criteria);
        }
        
        p.setProperty("Count",""+tObj.tablesList.size());
        NmsLogMgr.OPMMISC.log("The query in AvailabilityQueryGenerator-getLeastQuery::"+p,4);
        return p;
    }
    /* For the hourly table, a span of up to one day stays hourly; a longer span switches
       to the daily table with both bounds moved to the end of the previous day.
     */
    public TimeObject getModifiedTime (TimeObject tObj) {
       	long timeDiff = tObj.endTime.getTime() - tObj.startTime.getTime();
       	if (tObj.tableName.equals("ElementAvailabilityHourly")){
       		 if (timeDiff <= 86400000L) {
           	  		tObj.tableName="ElementAvailabilityHourly";
           	  		tObj.timeUnit=Calendar.HOUR_OF_DAY;
  	        } else {
  	              tObj.tableName="ElementAvailabilityDaily";
  	              tObj.startTime.setDate(tObj.startTime.getDate() - 1);
                  tObj.startTime.setHours(23);
                  tObj.startTime.setMinutes(59);
                  tObj.startTime.setSeconds(59);
                  tObj.startTime.setNanos(99999999);
                  tObj.endTime.setDate(tObj.endTime.getDate() - 1);
                  tObj.endTime.setHours(23);
                  tObj.endTime.setMinutes(59);
                  tObj.endTime.setSeconds(59);
                  tObj.endTime.setNanos(99999999);
                  tObj.startTime= tObj.startTime;
                  tObj.endTime= tObj.endTime;
  	        }
       	  }
    	  tObj.tablesList=AvailabilityDataTableHandler.getInstance().getTableListForTimeFrame(new Long(tObj.startTime.getTime()),new Long(tObj.endTime.getTime()),tObj.tableName);
    	  return tObj;
      }
    /**
     * Get the report Object
     * @param tObj,timeWindow,startTimeHour,endTimeHour
     * @return Properties
     */
    public Properties getAvailReportObject(TimeObject tObj,String timeWindow,String startTimeHour,String endTimeHour)
    {
        List tablesList=tObj.tablesList;
        tObj=getCorrectTimeObject(tObj);
        Properties p= new Properties();
        if (tablesList.isEmpty()){return p;}
        
        String criteria=getTableAndCriteriaWithPS(tObj.groupID,tObj.reportGroup,tObj.additionalGroups,tObj.userName,tObj);
        
         if(tObj.groupID != 20 && tObj.groupID != 22 && tObj.groupID != 53 && tObj.groupID != 25)
     {
        if (tablesList.size()==1)
        {
            p.setProperty("TempTable","NO");
            p.setProperty("Query",getDetailsQueryFromSingleTable(tObj,(String)tablesList.get(0),criteria,startTimeHour,endTimeHour));
        }
        else{
            p=getDetailsQueryFromMultipleTables(tObj,criteria,startTimeHour,endTimeHour);
        }
     }else
     {
                    p=getDetailsQueryFromMultipleTables(tObj,criteria,startTimeHour,endTimeHour);
     }
        
        p.setProperty("Count",""+tablesList.size());
        NmsLogMgr.OPMMISC.log("The query in AvailabilityQueryGenerator-getAvailReportObject::"+p,4);
        return p;
    }
    /**
     * Get Correct time object
     * @param tObj
     * @return TimeObject
     */
    protected TimeObject getCorrectTimeObject(TimeObject tObj)
    {
        
        String []ar=(tObj.startTime.toString()).split(" ");
        long ONE_DAY_IN_MILLI_SECONDS = 86400000L;
        if ((ar[1].toString()).startsWith("00:"))
        {
            Timestamp t = tObj.startTime;
            long n = t.getTime() + 3600000L;
            t= new OpManagerTimeStamp(n);
            tObj.startTime = t;
        }
        String []ar1=(tObj.endTime.toString()).split(" ");
        if ((ar1[1].toString()).startsWith("23:"))
        {
            Timestamp s = tObj.startTime;
            Timestamp e = tObj.endTime;
            long n = 1000L;
            e= new OpManagerTimeStamp(e.getTime()+n);
            tObj.endTime = e;
        }
        return tObj;
    }
    
    /**
     * Get Details Query from Single Table
     * @param tObj,tableName,criteria,startTimeHour,endTimeHour
     * @return String
     */
    protected String getDetailsQueryFromSingleTable(TimeObject tObj,String tableName,String criteria,String startTimeHour,String endTimeHour)
    {
        StringBuffer sb= new StringBuffer();
        sb.append("select DISPLAYNAME,mo.NAME,mo.PARENTKEY");
        sb.append(",SUM(UPTIME),SUM(ONHOLD),SUM(ONMAINTENANCE),SUM(DEPENDENTUNAVAILABLE),SUM(PARENTDOWN),SUM(ELEMENTDOWN)," + 
                "ROUND(AVG((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100), 3) as avail,"+
                "SUM(UPTIME+ONHOLD+ONMAINTENANCE+DEPENDENTUNAVAILABLE+PARENTDOWN+ELEMENTDOWN) as totaltime,SUM(NOTMONITORED) from ");
        sb.append(tableName);
        sb.append(criteria);
        if (tObj.get("ScheduleReportFor") != null && !((String)tObj.get("ScheduleReportFor")).equals("")) {
        	sb.append(" AND mo.NAME in (" + (String)tObj.get("ScheduleReportFor") + ")");
        }
        // the hour-of-day window applies only to tables that are not "Daily"
        if(tableName.indexOf("Daily")==-1) {
        	int startHour=Integer.parseInt(startTimeHour.trim());
        	int endHour=Integer.parseInt(endTimeHour.trim());
        	String dbType=PureServerUtils.getDatabaseName();
			if(dbType.equals("POSTGRESQL"))
			{
			 sb.append(" AND EXTRACT (HOUR FROM COLLECTIONTIME) >= ").append(startHour).append(" AND EXTRACT (HOUR FROM COLLECTIONTIME) < ").append(endHour);
			}
			else
			{
			sb.append(" AND HOUR(COLLECTIONTIME) >= ").append(startHour).append(" AND HOUR(COLLECTIONTIME) < ").append(endHour);
			}
        }
        sb.append(" AND COLLECTIONTIME > '");
        String [] s=tObj.startTime.toString().split("\\.");
        sb.append(s[0]);
        sb.append("' AND COLLECTIONTIME <= '");
        String [] e=tObj.endTime.toString().split("\\.");
        sb.append(e[0]);
        sb.append("' group by mo.NAME,mo.DISPLAYNAME,mo.PARENTKEY order by avail,DISPLAYNAME");
        return sb.toString();
    }
    /**
     * Get the details query
     * @param tObj,criteria,startTimeHour,endTimeHour
     * @return Properties
     */
    protected Properties getDetailsQueryFromMultipleTables(TimeObject tObj,String criteria,String startTimeHour,String endTimeHour){
        Iterator it=tObj.tablesList.iterator();
        tObj=getCorrectTimeObject(tObj);
        StringBuffer mainQuery = new StringBuffer();
        StringBuffer recurringPart = new StringBuffer();
        String[] additionalGroups=tObj.additionalGroups;
        String wanInterfaceIds=getWanInterfaceIds();
        if (tObj.groupID == 22)
        {
            criteria =" , ManagedObject mo, IpAddress ipa, OpManagerObject ob, SnmpInterface si , GroupTable gta where ELEMENTID=mo.MOID AND " +
                "mo.NAME=ipa.NAME AND ipa.PARENTNODE=ob.NAME AND ipa.PARENTNODE=gta.MEMBERNAME AND " +
                "mo.NAME=si.NAME AND si.PHYSMEDIA in ("+wanInterfaceIds+") AND gta.NAME=? ";
            
        }
        if (tObj.groupID == 20)
        {
	  	  String userName=tObj.userName;
	  	  if(userName!=null){
	        criteria =" , ManagedObject mo, IpAddress ipa, SnmpInterface si, GroupTable gta, BusinessViewDetails bv, USERTOBUSINESSVIEWMAPPINGS ubv, AaaLogin aaa where ELEMENTID=mo.MOID AND " +
            "mo.NAME=ipa.NAME AND ipa.PARENTNODE=gta.MEMBERNAME AND " +
            "mo.NAME=si.NAME AND si.PHYSMEDIA in ("+wanInterfaceIds+") AND gta.NAME=bv.GROUPNAME AND bv.ID=ubv.BV_ID AND ubv.LOGIN_ID=aaa.LOGIN_ID and aaa.NAME=? ";
	  	  }
            
        }
        if (tObj.groupID == 25)
        {
	  	  String userName=tObj.userName;
	  	  if(userName!=null){
	        criteria =" , ManagedObject mo, IpAddress ipa, SnmpInterface si, GroupTable gta, BusinessViewDetails bv, USERTOBUSINESSVIEWMAPPINGS ubv, AaaLogin aaa where ELEMENTID=mo.MOID AND " +
	            "mo.NAME=ipa.NAME AND ipa.PARENTNODE=gta.MEMBERNAME AND " +
	            "mo.NAME=si.NAME AND gta.NAME=bv.GROUPNAME AND bv.ID=ubv.BV_ID AND ubv.LOGIN_ID=aaa.LOGIN_ID AND aaa.NAME=? ";
				}
	        }
        
        if (tObj.groupID != 20 && tObj.groupID != 22 && tObj.groupID != 53 && tObj.groupID != 25)
        {
            mainQuery = new StringBuffer("select mo.DISPLAYNAME,mo.NAME,mo.PARENTKEY,SUM(uptime),SUM(onhold),SUM(onmaintenance),SUM(dependentunavailable),SUM(parentdown),SUM(downtime),ROUND((SUM(avail)/SUM(RECCOUNT)),3) as availability,SUM(totaltime),SUM(notmonitored) from (");
            recurringPart = new StringBuffer (" (select mo.MOID,count(*) as RECCOUNT," +
                    "SUM(UPTIME) as uptime,SUM(ONHOLD) as onhold,SUM(ONMAINTENANCE) as onmaintenance,SUM(DEPENDENTUNAVAILABLE) as dependentunavailable,SUM(PARENTDOWN) as parentdown,SUM(ELEMENTDOWN) as downtime," +
                    "SUM((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) as avail," +
                    "SUM(UPTIME+ONHOLD+ONMAINTENANCE+DEPENDENTUNAVAILABLE+PARENTDOWN+ELEMENTDOWN) as totaltime,SUM(NOTMONITORED) as notmonitored from $tableName ");
        }
        else
        {
            mainQuery=new StringBuffer("select DISPNAME,SNAME,mo.MOID,SUM(uptime),SUM(onhold),SUM(onmaintenance),SUM(dependentunavailable),SUM(parentdown),SUM(downtime),ROUND((SUM(avail)/SUM(RECCOUNT)),3) as availability,SUM(totaltime),SUM(notmonitored),DEVICENAME,mo.DISPLAYNAME from (");
            recurringPart = new StringBuffer (" (select ipa.PARENTNODE DEVICENAME,si.NAME SNAME,mo.DISPLAYNAME DISPNAME,mo.MOID,count(*) as RECCOUNT," +
                    "SUM(UPTIME) as uptime,SUM(ONHOLD) as onhold,SUM(ONMAINTENANCE) as onmaintenance,SUM(DEPENDENTUNAVAILABLE) as dependentunavailable,SUM(PARENTDOWN) as parentdown,SUM(ELEMENTDOWN) as downtime," +
                    "SUM((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) as avail," +
                    "SUM(UPTIME+ONHOLD+ONMAINTENANCE+DEPENDENTUNAVAILABLE+PARENTDOWN+ELEMENTDOWN) as totaltime,SUM(NOTMONITORED) as notmonitored from $tableName ");
        }
        
        recurringPart.append(criteria);
        if (tObj.get("ScheduleReportFor") != null && !((String)tObj.get("ScheduleReportFor")).equals("")) {
        	recurringPart.append(" AND mo.NAME in (" + (String)tObj.get("ScheduleReportFor") + ")");
        }
        String tablename= (String)it.next();
        if(tablename.indexOf("Daily")==-1) {
	    int startHour=Integer.parseInt(startTimeHour.trim());
	    int endHour=Integer.parseInt(endTimeHour.trim());
	    String dbType=PureServerUtils.getDatabaseName();
			if(dbType.equals("POSTGRESQL"))
			{
			 recurringPart.append(" AND EXTRACT (HOUR FROM COLLECTIONTIME) >= ").append(startHour).append(" AND EXTRACT (HOUR FROM COLLECTIONTIME) < ").append(endHour);
			}
			else
			{
			recurringPart.append(" AND HOUR(COLLECTIONTIME) >= ").append(startHour).append(" AND HOUR(COLLECTIONTIME) < ").append(endHour);
			}
	}
        
        recurringPart.append(" AND COLLECTIONTIME > '");
        String [] s=tObj.startTime.toString().split("\\.");
        recurringPart.append(s[0]);
        recurringPart.append("' AND COLLECTIONTIME <= '");
        String [] e=tObj.endTime.toString().split("\\.");
        recurringPart.append(e[0]);
        if (tObj.groupID != 20 && tObj.groupID != 22 && tObj.groupID != 53 && tObj.groupID != 25)
        {
            recurringPart.append("' group by mo.MOID )");
        }
        else
        {
            recurringPart.append("' group by mo.MOID,si.NAME,ipa.PARENTNODE,mo.DISPLAYNAME )");
        }
        mainQuery.append(recurringPart);
        mainQuery = new StringBuffer(OpManagerUtil.getInstance().findAndReplaceAll(mainQuery.toString(),"\\$tableName",tablename));
        while(it.hasNext()){
            mainQuery.append(" UNION ALL ");
            mainQuery.append(recurringPart);
            mainQuery = new StringBuffer(OpManagerUtil.getInstance().findAndReplaceAll(mainQuery.toString(),"\\$tableName",(String)it.next()));
        }
        Properties p= new Properties();
        if (tObj.groupID != 20 && tObj.groupID != 22 && tObj.groupID != 53 && tObj.groupID != 25)
        {
            mainQuery.append(") as AVAILTABLERO INNER JOIN ManagedObject mo ON AVAILTABLERO.MOID=mo.MOID group by mo.PARENTKEY,mo.MOID,mo.DISPLAYNAME,mo.NAME order by availability ");
        }
        else
        {
            mainQuery.append(") as AVAILTABLERO, ManagedObject mo where AVAILTABLERO.DEVICENAME=mo.NAME group by mo.PARENTKEY,DEVICENAME,mo.MOID,DISPNAME,SNAME,mo.DISPLAYNAME,mo.NAME order by availability ");
            p.setProperty("intfAvail", "true");
        }
        p.setProperty("TempTable","NO");
        p.setProperty("Query",mainQuery.toString());
        return p;
    }
    
    /**
     * Get the report Object
     * @param tObj
     * @return Properties
     */
    public Properties getAvailReportObject(TimeObject tObj)
    {
        List tablesList=tObj.tablesList;
        Properties p= new Properties();
        if (tablesList.isEmpty()){return p;}
        
        String criteria=getTableAndCriteriaWithPS(tObj.groupID,tObj.reportGroup,tObj.additionalGroups,tObj.userName,tObj);
        
        
        if (tablesList.size()==1)
        {
            p.setProperty("TempTable","NO");
            p.setProperty("Query",getLeastQueryFromSingleTableForRO(tObj,(String)tablesList.get(0),criteria));
        }
        else{
            p=getLeastQueryFromMultipleTablesForRO(tObj,criteria);
        }
        
        p.setProperty("Count",""+tablesList.size());
        NmsLogMgr.OPMMISC.log("The query in AvailabilityQueryGenerator-getAvailReportObject::"+p,4);
        return p;
    }
    
    protected String getLeastQueryFromSingleTableForRO(TimeObject tObj,String tableName,String criteria)
    {
        StringBuffer sb= new StringBuffer();
        sb.append("select mo.MOID,DISPLAYNAME,SUM(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE) as dt,ROUND(AVG((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100), 3) as avail,mo.NAME from ");
        sb.append(tableName);
        sb.append(criteria);
        sb.append(" AND COLLECTIONTIME > '" );
        sb.append(tObj.startTime);
        sb.append("' AND COLLECTIONTIME <= '" );
        sb.append(tObj.endTime);
        sb.append("' ");
        sb.append(getBusinesshourQuery(tObj,"COLLECTIONTIME"));
        if (tObj.params != null && tObj.params.parameterMap != null && tObj.params.parameterMap.get("excludedDays") != null) {
        	sb.append(ExcludeDaysInReport.getExcludeQuery(tObj.params.parameterMap.get("excludedDays").toString()));
        }
        if (tObj.availabilityRange != null) {
        	sb.append(getAvailabilityRangeQuery("simple", tObj.availabilityRange)+" order by avail,DISPLAYNAME");
        }
        else {
        	sb.append(" group by mo.MOID,DISPLAYNAME,mo.NAME order by avail,DISPLAYNAME");
        }
        return sb.toString();
    }
    
    protected Properties getLeastQueryFromMultipleTablesForRO(TimeObject tObj,String criteria)
    {
        Iterator it=tObj.tablesList.iterator();
        StringBuffer mainQuery = new StringBuffer("select mo.MOID,mo.DISPLAYNAME,SUM(downtime),ROUND((SUM(avail)/SUM(RECCOUNT)),3) as availability,mo.NAME from (");
        StringBuffer recurringPart = new StringBuffer (" (select mo.MOID,count(*) as RECCOUNT," +
                "SUM(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE) as downtime," +
                "SUM((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) as avail from $tableName ");
        recurringPart.append(criteria);
        recurringPart.append(" AND COLLECTIONTIME > '" );
        recurringPart.append(tObj.startTime);
        recurringPart.append("' AND COLLECTIONTIME <= '" );
        recurringPart.append(tObj.endTime);
        recurringPart.append("' ");
        recurringPart.append(getBusinesshourQuery(tObj,"COLLECTIONTIME"));
        if (tObj.params != null && tObj.params.parameterMap != null && tObj.params.parameterMap.get("excludedDays") != null) {
        	recurringPart.append(ExcludeDaysInReport.getExcludeQuery(tObj.params.parameterMap.get("excludedDays").toString()));
        }
        recurringPart.append(" group by mo.MOID )");
        mainQuery.append(recurringPart);
        mainQuery = new StringBuffer(OpManagerUtil.getInstance().findAndReplaceAll(mainQuery.toString(),"\\$tableName",(String)it.next()));
        while(it.hasNext()){
            mainQuery.append(" UNION ALL ");
            mainQuery.append(recurringPart);
            mainQuery = new StringBuffer(OpManagerUtil.getInstance().findAndReplaceAll(mainQuery.toString(),"\\$tableName",(String)it.next()));
        }
        if (tObj.availabilityRange == null) {
        	mainQuery.append(") as AVAILTABLERO INNER JOIN ManagedObject mo ON AVAILTABLERO.MOID=mo.MOID group by mo.MOID,mo.DISPLAYNAME,mo.NAME order by availability ");
        }
        else {
        	mainQuery.append(") as AVAILTABLERO INNER JOIN ManagedObject mo ON AVAILTABLERO.MOID=mo.MOID "+ getAvailabilityRangeQuery("multiple", tObj.availabilityRange)+" order by availability ");
        }
        Properties p= new Properties();
        p.setProperty("TempTable","NO");
        p.setProperty("Query",mainQuery.toString());
        return p;
    }
    /**
     * Gets the least query from single table.
     */
    protected String getLeastQueryFromSingleTable(TimeObject tObj,String tableName,String criteria)
    {
        StringBuffer sb= new StringBuffer();
        sb.append("select mo.MOID,DISPLAYNAME,ROUND(AVG((1-((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100), 3) as avail,mo.NAME from ");
        sb.append(tableName);
        sb.append(criteria);
        sb.append(" AND COLLECTIONTIME > '" );
        sb.append(tObj.startTime);
        sb.append("' AND COLLECTIONTIME <= '" );
        sb.append(tObj.endTime+"'");

        if(tObj.params != null)
        {
			String dbName = PureServerUtils.getDatabaseName();
        	StringBuffer timeWindowBlock = ReportUtil.getAvlTimeWindowBlock(tObj.params, "COLLECTIONTIME", dbName);
        	if (timeWindowBlock.length() > 0) {
        		sb.append(" AND ");
        		sb.append(timeWindowBlock);
        	}
        }


	   sb.append(" group by mo.MOID,DISPLAYNAME,ELEMENTID,mo.NAME order by avail,DISPLAYNAME limit 10");
        return sb.toString();
    }
    
}
