package com.adventnet.me.opmanager.server.availability;
import com.adventnet.me.opmanager.server.dataarchiver.DataMgmtHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerTimeStamp;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.calvodex.opmanager.server.util.ExcludeDaysInReport;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AvailabilityQueryGenerator {

    /**
     * Replaces every $VARIABLE(name) in the query with the matching value for the current hour
     * and the hourly temp tables of the given element.
     */
    private String replaceQueryWithVariables(long moId,String query){
    	try {
    		String[] hourlyDataTables = {
    				"TempDownTimeHourly",
    				"TempDependentUnavailableHourly",
    				"TempOnHoldHourly",
    				"TempOnMaintenanceHourly",
    				"TempParentDownHourly",
    				"TempNotMonitoredHourly"
    		};
    		LinkedHashMap tables = (LinkedHashMap) AvailabilityDataTableHandler.getInstance().getTableListForTimeFrame(moId, new Long(getRoundHour(0l).getTime()),new Long(getRoundHour(3600000L).getTime()), hourlyDataTables);
    		Timestamp curTime = getRoundHour(0l);
    		Timestamp startTime = (Timestamp)curTime.clone();
    		startTime.setHours(1);
    		Timestamp endTime = getRoundHour(3600000L);
    		Properties teReplacePrp = new Properties();
            teReplacePrp.setProperty("START_OF_HOUR", curTime.toString());
            teReplacePrp.setProperty("START_OF_HOURTIME", Long.toString(curTime.getTime()));
            teReplacePrp.setProperty("CURRENT_TIME", Long.toString(System.currentTimeMillis()));
            teReplacePrp.setProperty("END_OF_HOUR", endTime.toString());
            teReplacePrp.setProperty("HOUR_AND_DAY", startTime.toString());
            
            teReplacePrp.setProperty("TempDownTimeHourly", (String)(((ArrayList)tables.get("TempDownTimeHourly")).get(0)));
            teReplacePrp.setProperty("TempDependentUnavailableHourly", (String)((ArrayList)tables.get("TempDependentUnavailableHourly")).get(0));
            teReplacePrp.setProperty("TempOnHoldHourly", (String)((ArrayList)tables.get("TempOnHoldHourly")).get(0));
            teReplacePrp.setProperty("TempOnMaintenanceHourly", (String)((ArrayList)tables.get("TempOnMaintenanceHourly")).get(0));
            teReplacePrp.setProperty("TempParentDownHourly", (String)((ArrayList)tables.get("TempParentDownHourly")).get(0));
            teReplacePrp.setProperty("TempNotMonitoredHourly", (String)((ArrayList)tables.get("TempNotMonitoredHourly")).get(0));
            teReplacePrp.setProperty("ELEMENTID", String.valueOf(moId));
            
            Pattern testPattern = Pattern.compile("[$]VARIABLE\\(([\\w\\.]*)\\)");
            Matcher matcher = testPattern.matcher(query);
            while(matcher.find())
            {
            	String replaceVar = matcher.group(1);
            	query = Pattern.compile("[$]VARIABLE\\("+replaceVar+"\\)").matcher(query).replaceAll(teReplacePrp.getProperty(replaceVar));
            }
    		return query;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

    
    }
    private Timestamp getRoundHour(long time){
    	Calendar cal = Calendar.getInstance();
    	cal.set(Calendar.MINUTE,0);
    	cal.set(Calendar.SECOND,0);
    	cal.set(Calendar.MILLISECOND,0);
		Timestamp currTime = new OpManagerTimeStamp(cal.getTimeInMillis()+time);
		currTime.setNanos(0);
		return currTime;
    }
    private long getPrevHour(long time){
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		cal.set(Calendar.HOUR_OF_DAY,cal.get(Calendar.HOUR_OF_DAY)-1); 
    	cal.set(Calendar.MINUTE,0);
    	cal.set(Calendar.SECOND,0);
    	cal.set(Calendar.MILLISECOND,0);
		return cal.getTimeInMillis();
    }
    /**
	 * Update the Time Query with unspecified View & Group.
	 * @param timeQuery
	 * @param categoryName
	 * @param objName
	 * @param viewId
	 * @return updated TimeObject containing the view or group.
	 */
	public TimeObject updateTimeQuery(TimeObject timeQuery,String categoryName,String objName,String viewId){
	    return updateTimeQuery(timeQuery, categoryName, objName, viewId,"false");
	}
    public TimeObject updateTimeQuery(TimeObject timeQuery, String categoryName, String objName,String viewId,String siteView) {
        if(categoryName==null){
            if(objName!=null){
                timeQuery.groupID=21;
                timeQuery.additionalGroups=new String[]{objName};
                timeQuery.reportGroup="12";
            }else if(siteView!=null&&!siteView.equals("")&&!siteView.equalsIgnoreCase("null")&&siteView.equals("true")){//No I18N
            	timeQuery.groupID=27;
                timeQuery.reportGroup="12";
                timeQuery.additionalGroups=new String[]{viewId};
            }else if(viewId.equalsIgnoreCase("Failed_Objects_Map.netmap")){
                timeQuery.groupID=26;
                timeQuery.reportGroup="12";
                timeQuery.additionalGroups=new String[]{viewId};
            }else{
                timeQuery.groupID=19;
                timeQuery.reportGroup="12";
                timeQuery.additionalGroups=new String[]{viewId};
            }
        }
        return timeQuery;
    }
    
    public TimeObject constructCustomTimeQuery(Date dt1, Date dt2,
			String reportGroup) {
	TimeObject toRet=new TimeObject();
    Timestamp endTime;
    Timestamp startTime;
	long startTimeIs = dt1.getTime();
    long endTimeIs = dt2.getTime();
    startTime = new OpManagerTimeStamp(startTimeIs);
    endTime=new OpManagerTimeStamp(endTimeIs);
    String formattedST=ReportUtil.getInstance().formatDefaultTime(startTime); 
    String formattedET=ReportUtil.getInstance().formatDefaultTime(endTime);
    Object[] args={formattedST,formattedET};
    String timeLabel=MessageFormat.format(NmsUtil.GetString("webclient.availreport.timeframe.customperiod"),args);
    long ONE_DAY_IN_MILLI_SECONDS = 86400000L;
	long SEVEN_DAYS_IN_MILLI_SECONDS = ONE_DAY_IN_MILLI_SECONDS * 7;
	long MONTH_IN_MILLI_SECONDS = ONE_DAY_IN_MILLI_SECONDS * 31 ;	//No I18N
	long YEAR_IN_MILLI_SECONDS = ONE_DAY_IN_MILLI_SECONDS * 365 ;
	long HOURLY_CLEANUPINTERVAL=DataMgmtHandler.getInstance().getCleanupInterval(2);
	long timeDiff = (endTimeIs-startTimeIs);
	if(timeDiff<=ONE_DAY_IN_MILLI_SECONDS){
         toRet.timeUnit=Calendar.HOUR_OF_DAY;
	}
	 else if(timeDiff < SEVEN_DAYS_IN_MILLI_SECONDS){
		toRet.timeFormat="EEE";	//No i18N
		toRet.xAxisLabel="Time (day)";	//No I18N
		toRet.reportPeriod=2;
		toRet.tableName="ElementAvailabilityDaily";	//No I18N
          toRet.timeUnit=Calendar.DATE;}
	 else if(timeDiff < MONTH_IN_MILLI_SECONDS ){ 
		if(endTime.getMonth()!=startTime.getMonth() && ((startTime.getDate()<=endTime.getDate()|| ((endTime.getMonth()-startTime.getMonth())==2)))){
			toRet.timeFormat="MMM";	//No i18N
			toRet.timeUnit=Calendar.MONTH;
			toRet.tableName="ElementAvailabilityDaily";	//No I18N
			toRet.xAxisLabel="Time (month)";	//No I18N
		}else{
			toRet.timeFormat="dd";	//No i18N
			toRet.xAxisLabel="Time (date)";	//No I18N
			toRet.reportPeriod=3;
			toRet.tableName="ElementAvailabilityDaily";	//No I18N
           toRet.timeUnit=Calendar.DATE;
		}

	}else if (timeDiff < YEAR_IN_MILLI_SECONDS ){ 
		toRet.timeFormat="MMM";	//No i18N
		toRet.timeUnit=Calendar.MONTH;
		toRet.tableName="ElementAvailabilityDaily";	//No I18N
		toRet.xAxisLabel="Time (month)";	//No I18N
	}else{
		toRet.timeFormat="yyyy";	//No i18N
		toRet.timeUnit=Calendar.YEAR;
		toRet.tableName="ElementAvailabilityDaily";	//No I18N
		toRet.xAxisLabel="Time (Year)";	//No I18N
	}
	    toRet.startTime=startTime;
	    toRet.endTime=endTime;
	    toRet.subTitle=timeLabel;
	    long custimeDiff = System.currentTimeMillis()-startTimeIs;
	    if(custimeDiff<HOURLY_CLEANUPINTERVAL){
		toRet.tableName="ElementAvailabilityHourly";
	    }else{
		toRet.tableName="ElementAvailabilityDaily";
		startTime.setDate(startTime.getDate()-1);
		startTime.setHours(23);
		startTime.setMinutes(59);
		startTime.setSeconds(59);
		startTime.setNanos(99999999);
		toRet.startTime=startTime;
		endTime.setDate(endTime.getDate()-1);
		endTime.setHours(23);
		endTime.setMinutes(59);
		endTime.setSeconds(59);
		endTime.setNanos(99999999);
		toRet.endTime=endTime;
	    }
	    toRet.tablesList=AvailabilityDataTableHandler.getInstance().getTableListForTimeFrame(new Long(startTimeIs),new Long(endTimeIs),toRet.tableName);
	    toRet.reportGroup=reportGroup;
	    return toRet;
	}
    
    /**
	 * Get Average Availability Query From Single values Table
	 * @param tObj
	 * @param tableName	
	 * @param criteria
	 * @return query
	 */
    protected String getAverageQueryFromSingletable(TimeObject tObj, String tableName, String criteria) {
		StringBuffer sb = new StringBuffer("select "+getGroupByExpression(tableName, "COLLECTIONTIME", tObj.timeUnit)+" as time,ROUND(AVG((1-(((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)*1.0)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100), 3) as down from "+tableName);
		sb.append(criteria);
		sb.append(" AND COLLECTIONTIME > '");
		sb.append(tObj.startTime);
		sb.append("' AND COLLECTIONTIME <= '");
		sb.append(tObj.endTime);
		sb.append("' ");
		sb.append(getBusinesshourQuery(tObj, "COLLECTIONTIME"));
		if(tObj.params != null && tObj.params.parameterMap != null && tObj.params.parameterMap.get("excludedDays") != null) {
			sb.append(ExcludeDaysInReport.getExcludeQuery(tObj.params.parameterMap.get("excludedDays").toString()));
		}
		sb.append(" GROUP BY ");
		sb.append(getGroupByExpression(tableName, "COLLECTIONTIME", tObj.timeUnit));
		sb.append(" ORDER BY time");
		return sb.toString();
	}
    
    /**
     * Get Average Availability Query From multiple values Table
     * @param tObj
     * @param criteria
     * @return properties holding the query
     */
    protected Properties getAverageQueryFromMultipletables(TimeObject tObj, String criteria) {
		Iterator it = tObj.tablesList.iterator();
		Properties p = new Properties();
		p.setProperty("TempTable", "NO");
		StringBuffer mainQuery = new StringBuffer("select time,ROUND((SUM(down)/SUM(RECCOUNT)),3) from (");
		StringBuffer recurringPart = new StringBuffer(" (select "+getGroupByExpression(null, "COLLECTIONTIME", tObj.timeUnit)+" as time,count(*) as RECCOUNT,SUM((1-(((ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE)*1.0)/(ELEMENTDOWN+PARENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+.0001)))*100) as down from $tableName ");
		recurringPart.append(criteria);
		recurringPart.append(" AND COLLECTIONTIME > '");
		recurringPart.append(tObj.startTime);
		recurringPart.append("' AND COLLECTIONTIME <= '");
		recurringPart.append(tObj.endTime);
		recurringPart.append("' ");
		recurringPart.append(getBusinesshourQuery(tObj, "COLLECTIONTIME"));
		if(tObj.params != null && tObj.params.parameterMap != null && tObj.params.parameterMap.get("excludedDays") != null) {
			recurringPart.append(ExcludeDaysInReport.getExcludeQuery(tObj.params.parameterMap.get("excludedDays").toString()));
		}
		recurringPart.append(" GROUP BY ");
		recurringPart.append(getGroupByExpression("$tableName", "COLLECTIONTIME", tObj.timeUnit));		
		recurringPart.append(")");
		mainQuery.append(recurringPart);
		mainQuery = new StringBuffer(OpManagerUtil.getInstance().findAndReplaceAll(mainQuery.toString(), "\\$tableName", (String)it.next()));		
		while(it.hasNext()) {
			mainQuery.append(" UNION ALL ");
			mainQuery.append(recurringPart);			
			mainQuery = new StringBuffer(OpManagerUtil.getInstance().findAndReplaceAll(mainQuery.toString(), "\\$tableName", (String)it.next()));			
		}
		mainQuery.append(") as AVGAVAILTABLE ");
		mainQuery.append(" GROUP BY time ORDER BY time");
		p.setProperty("Query", mainQuery.toString());
		return p;
	}
    
    /**
     * Get count of Distribution Availability from Single values Table
     * @param tObj
     * @param tableName 
     * @param criteria
     * @return query
     */    
    protected String getDistributionCountQueryFromSingletable(TimeObject tObj, String tableName, String criteria) {
		StringBuffer sb = new StringBuffer("select "+getGroupByExpression(tableName, "COLLECTIONTIME", tObj.timeUnit)+",count(*) from "+tableName);
		sb.append(criteria);
		sb.append(" AND COLLECTIONTIME > '");
		sb.append(tObj.startTime);
		sb.append("' AND COLLECTIONTIME <= '");
		sb.append(tObj.endTime);
		sb.append("' ");
		sb.append(getBusinesshourQuery(tObj, "COLLECTIONTIME"));
		if(tObj.params != null && tObj.params.parameterMap != null && tObj.params.parameterMap.get("excludedDays") != null) {
			sb.append(ExcludeDaysInReport.getExcludeQuery(tObj.params.parameterMap.get("excludedDays").toString()));
		}
		sb.append(" GROUP BY ");
		sb.append(getGroupByExpression(tableName, "COLLECTIONTIME", tObj.timeUnit));
		return sb.toString();
	} 
    
    /**
     * Get count of Distribution Availability from multiple values Table
     * @param tObj
     * @param criteria
     * @return properties holding the query
     */    
    protected Properties getDistributionCountQueryFromMultipletables(TimeObject tObj, String criteria) {
		Iterator it = tObj.tablesList.iterator();
		Properties p = new Properties();
		p.setProperty("TempTable", "NO");
		StringBuffer mainQuery = new StringBuffer("select time,SUM(RECCOUNT) from (");
		StringBuffer sb = new StringBuffer(" (select "+getGroupByExpression(null, "COLLECTIONTIME", tObj.timeUnit)+" as time,count(*) as RECCOUNT from $tableName ");
		sb.append(criteria);
		sb.append(" AND COLLECTIONTIME > '");
		sb.append(tObj.startTime);
		sb.append("' AND COLLECTIONTIME <= '");
		sb.append(tObj.endTime);
		sb.append("' ");
		sb.append(getBusinesshourQuery(tObj, "COLLECTIONTIME"));
		if(tObj.params != null && tObj.params.parameterMap != null && tObj.params.parameterMap.get("excludedDays") != null) {
			sb.append(ExcludeDaysInReport.getExcludeQuery(tObj.params.parameterMap.get("excludedDays").toString()));
		}
		sb.append(" GROUP BY ");
		sb.append(getGroupByExpression("$tableName", "COLLECTIONTIME", tObj.timeUnit));	
		sb.append(")");
		mainQuery.append(sb);
		mainQuery = new StringBuffer(OpManagerUtil.getInstance().findAndReplaceAll(mainQuery.toString(), "\\$tableName", (String)it.next()));
		while(it.hasNext()) {
			mainQuery.append(" UNION ALL ");
			mainQuery.append(sb);			
			mainQuery = new StringBuffer(OpManagerUtil.getInstance().findAndReplaceAll(mainQuery.toString(), "\\$tableName", (String)it.next()));			
		}
		mainQuery.append(") as DISTCOUNTTABLE GROUP BY time ORDER BY time");
		p.setProperty("Query", mainQuery.toString());
		return p;
	} 
    
    /**
     * Get Availability Percentage Query From Single values Table
     * @param moId
     * @param tObj
     * @param tableName 
     * @param timeDiff
     * @return query
     */
    protected String getAvailPercentQueryFromSingletable(long moId, TimeObject tObj, String tableName, String timeDiff) {
		StringBuffer sb = new StringBuffer("select ROUND(AVG(((((ELEMENTDOWN)*1.0)/(ELEMENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+PARENTDOWN+ONHOLD+ONMAINTENANCE+NOTMONITORED+.0001)))*100), 3) as down,");
		sb.append("ROUND(AVG(((((PARENTDOWN)*1.0)/(ELEMENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+PARENTDOWN+ONHOLD+ONMAINTENANCE+NOTMONITORED+.0001)))*100), 3) as parentdown,");
		sb.append("ROUND(AVG(((((DEPENDENTUNAVAILABLE)*1.0)/(ELEMENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+PARENTDOWN+ONHOLD+ONMAINTENANCE+NOTMONITORED+.0001)))*100), 3) as depdown,");
		sb.append("ROUND(AVG(((((ONHOLD)*1.0)/(ELEMENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+PARENTDOWN+ONHOLD+ONMAINTENANCE+NOTMONITORED+.0001)))*100), 3) as onhold,");
		sb.append("ROUND(AVG(((((ONMAINTENANCE)*1.0)/(ELEMENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+PARENTDOWN+ONHOLD+ONMAINTENANCE+NOTMONITORED+.0001)))*100), 3) as onmain,");
		sb.append("ROUND(AVG(((((NOTMONITORED)*1.0)/(ELEMENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+PARENTDOWN+ONHOLD+ONMAINTENANCE+NOTMONITORED+.0001)))*100), 3) as notmon,");
		sb.append("ROUND(AVG(((((UPTIME)*1.0)/(ELEMENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+PARENTDOWN+ONHOLD+ONMAINTENANCE+NOTMONITORED+.0001)))*100), 3) as uptime ");
		sb.append("from "+tableName+" where ELEMENTID=");
		sb.append(moId);
		sb.append(" AND COLLECTIONTIME > '");
		sb.append(tObj.startTime);
		sb.append("' AND COLLECTIONTIME <= '");
		sb.append(tObj.endTime);
		sb.append("'");
		if(tObj.params != null && tObj.params.time.timeWindow) {
			sb.append(" AND ");
			sb.append(ReportUtil.getAvlTimeWindowBlock(tObj.params, "COLLECTIONTIME", PureServerUtils.getDatabaseName()));
		}
		return sb.toString();
	} 
    
    /**
     * Get Availability Percentage Query From multiple values Table
     * @param moId
     * @param tObj
     * @param timeDiff
     * @return properties holding the query
     */
    protected Properties getAvailPercentQueryFromMultipletables(long moId, TimeObject tObj, String timeDiff) {
		Iterator it = tObj.tablesList.iterator();
		Properties p = new Properties();
		p.setProperty("TempTable", "NO");
		StringBuffer mainQuery = new StringBuffer("select ROUND((SUM(down)*100.0)/SUM(totaltime),3) as downpercent,ROUND((SUM(parentdown)*100.0)/SUM(totaltime),3) as parentdownpercent,ROUND((SUM(depdown)*100.0)/SUM(totaltime),3) as depdownpercent,ROUND((SUM(onhold)*100.0)/SUM(totaltime),3) as onholdpercent,ROUND((SUM(onmain)*100.0)/SUM(totaltime),3) as onmainpercent,ROUND((SUM(notmon)*100.0)/SUM(totaltime),3) as notmonpercent,ROUND((SUM(uptime)*100.0)/SUM(totaltime),3) as uppercent from (");
		StringBuffer recurringPart = new StringBuffer(" (select count(*) as RECCOUNT,SUM(ELEMENTDOWN) as down,SUM(PARENTDOWN) as parentdown,SUM(DEPENDENTUNAVAILABLE) as depdown,SUM(ONHOLD) as onhold,SUM(ONMAINTENANCE) as onmain,SUM(NOTMONITORED) as notmon,SUM(UPTIME) as uptime,SUM(ELEMENTDOWN+DEPENDENTUNAVAILABLE+UPTIME+PARENTDOWN+ONHOLD+ONMAINTENANCE+NOTMONITORED) as totaltime  from $tableName where ELEMENTID=");
		recurringPart.append(moId);
		recurringPart.append(" AND COLLECTIONTIME > '");
		recurringPart.append(tObj.startTime);
		recurringPart.append("' AND COLLECTIONTIME <= '");
		recurringPart.append(tObj.endTime);
		recurringPart.append("'");
		if(tObj.params != null && tObj.params.time.timeWindow) {
			recurringPart.append(" AND ");
			recurringPart.append(ReportUtil.getAvlTimeWindowBlock(tObj.params, "COLLECTIONTIME", PureServerUtils.getDatabaseName()));
		}
		recurringPart.append(")");
		mainQuery.append(recurringPart);		
		mainQuery = new StringBuffer(OpManagerUtil.getInstance().findAndReplaceAll(mainQuery.toString(), "\\$tableName", (String)it.next()));
		while(it.hasNext()) {
			mainQuery.append(" UNION ALL ");
			mainQuery.append(recurringPart);						
			mainQuery = new StringBuffer(OpManagerUtil.getInstance().findAndReplaceAll(mainQuery.toString(), "\\$tableName", (String)it.next()));			
		}
		mainQuery.append(") as AVAILPERCENTTABLE ");
		p.setProperty("Query", mainQuery.toString());
		return p;
	} 
    
}
