package com.adventnet.me.opmanager.ipsla;

import com.adventnet.me.opmanager.ipsla.reports.IpslaReportObject;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.util.DynamicTableHandler;
import com.adventnet.me.opmanager.server.util.OpManagerTimeStamp;
import com.adventnet.nms.util.PureServerUtils;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IpslaQueryGenerator {

	public String getVoipRTTData(String probeId,TimeObject timeObj){
		Timestamp stTime =  new OpManagerTimeStamp(timeObj.startTime);
		Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
		String voipRttTable= DynamicTableHandler.getInstance().getVoipJitterTable(stTime,endTime);
		String timeColumn = "COLLECTIONTIME";
		String timeColumn_display = "MIN("+voipRttTable+".COLLECTIONTIME)";
		String groupByExpression = getGroupByExpression(voipRttTable,timeColumn,timeObj.getInt("timeUnit"));
		String displayDate = getDateFormat(voipRttTable,timeColumn_display,timeObj.getInt("timeUnit"));
		String qry = "select MAX(MAX_RTT) as maxRTT,ROUND(((1.0*SUM(AVERAGE))/count(collectiontime)),1) as Avg,MIN(MIN_RTT) as minRtt,"+groupByExpression+" as time,MIN(COLLECTIONTIME) as minTime," + displayDate + " as displayDate from "+voipRttTable+" where ((("+voipRttTable+".COLLECTIONTIME >= '" + stTime + "') AND ("+voipRttTable+".COLLECTIONTIME <= '" + endTime + "')) AND ("+voipRttTable+".PROBE_ID = "+ probeId +")) GROUP BY " + groupByExpression + " ORDER BY minTime";
		return qry;
	}

	public String getVoipPacketLossDataSD(String probeId, TimeObject timeObj){
		Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
		Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime);
		String totalStatsTable = DynamicTableHandler.getInstance().getTotalStatsTable(stTime,endTime);
		String voipJitterSD = DynamicTableHandler.getInstance().getVoipJitterSDTable(stTime,endTime);
		String timeColumn = "COLLECTIONTIME";
		String timeColumn_display = "MIN("+ totalStatsTable+".COLLECTIONTIME)";
		String groupByExpression = getGroupByExpression(totalStatsTable,timeColumn,timeObj.getInt("timeUnit"));
		String displayDate = getDateFormat(totalStatsTable,timeColumn_display,timeObj.getInt("timeUnit"));
		String qry = "select MIN("+voipJitterSD+".PROBE_ID) as PROBE_ID,"+displayDate+" as displayDate,"+groupByExpression+" as time,(SUM(PACKETLOSS)*100)/(SUM(TOTALCOMPLETIONS)*1000) as packetLossPerc,SUM(TOTALATTEMPTS) as TOTALATTEMPTS from "+voipJitterSD+" join "+totalStatsTable+" on ( "+totalStatsTable+".PROBE_ID = "+voipJitterSD+".PROBE_ID and "+totalStatsTable+".COLLECTIONTIME = "+voipJitterSD+".COLLECTIONTIME) where "+totalStatsTable+".COLLECTIONTIME >= '"+stTime+"' AND "+totalStatsTable+".COLLECTIONTIME <= '"+endTime+"' AND "+totalStatsTable+".PROBE_ID = " + probeId + " group by PROBE_ID,time;";
		return qry;
	}

	public String getVoipPacketLossDataDS(String probeId,TimeObject timeObj){
		Timestamp stTime = new OpManagerTimeStamp(timeObj.startTime);
		Timestamp endTime=new OpManagerTimeStamp(timeObj.endTime);
		String totalStatsTable = DynamicTableHandler.getInstance().getTotalStatsTable(stTime,endTime);
		String voipJitterDS = DynamicTableHandler.getInstance().getVoipJitterDSTable(stTime,endTime);
		String timeColumn = "COLLECTIONTIME";
		String timeColumn_display = "MIN("+totalStatsTable+".COLLECTIONTIME)";
		String groupByExpression = getGroupByExpression(totalStatsTable,timeColumn,timeObj.getInt("timeUnit"));
		String displayDate = getDateFormat(totalStatsTable,timeColumn_display,timeObj.getInt("timeUnit"));
		String qry = "select MIN("+voipJitterDS+".PROBE_ID) as PROBE_ID,"+displayDate+" as displayDate,"+groupByExpression+" as time,(SUM(PACKETLOSS)*100)/(SUM(TOTALCOMPLETIONS)*1000) as packetLossPerc,SUM(TOTALATTEMPTS) as TOTALATTEMPTS from "+voipJitterDS+" join "+totalStatsTable+" on ( "+totalStatsTable+".PROBE_ID = "+voipJitterDS+".PROBE_ID and "+totalStatsTable+".COLLECTIONTIME = "+voipJitterDS+".COLLECTIONTIME) where "+totalStatsTable+".COLLECTIONTIME >= '"+stTime+"' AND "+totalStatsTable+".COLLECTIONTIME <= '"+endTime+"' AND "+totalStatsTable+".PROBE_ID = " + probeId + " group by PROBE_ID,time;";
		return qry;
	}

	public String getMonitorWithOperId(String operationId){
		String qry = "select ProbeGroup.PROBE_ID from ProbeGroup left join IpPathEcho on ProbeGroup.PROBE_ID=IpPathEcho.PROBE_ID where ProbeGroup.OPERATION_ID='"+operationId+"' or IpPathEcho.OPERATION_ID='"+operationId+"';";
		return qry;
	}

	public static String getReportIdforOperationQry(String operation){
		String qry = "select ReportDefinition.ID from ReportDataSource join ReportDefinition on ReportDefinition.DATASOURCE=ReportDataSource.ID where ReportDataSource.NAME='"+operation+"';";
		return qry;
	}

	public String getVoipOWLatencySD(){
		String qry = "";
		return qry;
	}

	public String getVoipOWLatencyDS(){
		String qry = "";
		return qry;
	}

	public String dateFormat(String timeColumn, int pattern) {
		String format = "";

		switch (pattern) {
		case 0:// day
			if(!PureServerUtils.getDatabaseName().equals("POSTGRESQL"))
				format = "DATE_FORMAT(" + timeColumn + ",'%Y-%m-%d')";
			else
				format = "to_timestamp(to_char("+timeColumn+",'YYYY-MM-DD'),'YYYY-MM-DD')";
			break;
		case 1:// month
			if(!PureServerUtils.getDatabaseName().equals("POSTGRESQL"))
				format = "DATE_FORMAT(" + timeColumn + ",'%m')";
			else
				format = "to_char("+timeColumn+ ",'MM')";
			break;
		}
		return format;
	}

	public String getDateFormatFull(String timeColumn, int timeUnit) {
		String format = null;
		String dateFormatFullStr = "";
		if (PureServerUtils.getDatabaseName().equals("POSTGRESQL")) {
			if (timeUnit == 11 || timeUnit == 10 || timeUnit == 12) {
				format = "DD-MM-YYYY HH24:MI:SS";
			} else if (timeUnit == 7) {
				format = "dd Mon, YYYY  Dy";
			} else if (timeUnit == 5) {
				format = "DD-MM-YYYY";
			} else if (timeUnit == 2) {
				format = "Mon, YYYY";
			} else {
				format = "DD-MM-YYYY HH24:MI:SS";
			}
			format = "to_char(" + timeColumn + ",'" + format + "')";
		} else {// mysql
			if (timeUnit == 11 || timeUnit == 10 || timeUnit == 12) {
				format = "%d-%m-%Y %H:%i:%s";
			} else if (timeUnit == 7) {
				format = "%d %b, %Y  %a";
			} else if (timeUnit == 5) {
				format = "%d-%m-%Y";
			} else if (timeUnit == 2) {
				format = "%b, %Y";
			} else {
				format = "%d-%m-%Y %H:%i:%s";
			}
			format = "DATE_FORMAT(" + timeColumn + ",'" + format + "')";
		}
		return format;
	}

	public String getDateFormat(String timeColumn, int timeUnit) {
		return getDateFormat("",timeColumn,timeUnit);
	}

	public String getDateFormat(String table,String timeColumn, int timeUnit) {
		String format = null;
		String dateFormatStr = "";
		if ( timeUnit == 11 || timeUnit == 10 || timeUnit == 12){
			format = "%H";
			dateFormatStr = "trim (leading ' ' from(to_char(EXTRACT (HOUR FROM " + timeColumn + "),'09')))";
		} else if ( timeUnit == 7){
			format = "%a";
			dateFormatStr = "EXTRACT (DOW FROM " + timeColumn + ")";
		} else if (timeUnit == 5) {
			format = "%d";
			dateFormatStr = "EXTRACT(DAY FROM " + timeColumn + ")";
		} else if (timeUnit == 2) {// month
			format = "%b";
			dateFormatStr = "EXTRACT (MONTH FROM " + timeColumn + ")";
		} else
			return null;

		if (!PureServerUtils.getDatabaseName().equals("POSTGRESQL")) {
			dateFormatStr = "DATE_FORMAT(" + timeColumn + ",'" + format + "')";
		}
		return dateFormatStr;
	}

	public String getGroupByExpression(String timeColumn, int timeUnit) {
		return getGroupByExpression(null,timeColumn,timeUnit);
	}
	public String getGroupByExpression(String table,String timeColumn, int timeUnit) {
		String groupByExpression = null;
		String prefix = null;
		if(PureServerUtils.getDatabaseName().equals("POSTGRESQL")){
			groupByExpression = "";
			if(table != null){
				prefix = table + "." + timeColumn;
			} else {
				prefix = timeColumn;
			}
			return prefix+groupByExpression;
		}
		if(timeUnit == 12){
			groupByExpression = "%H:%i:%s";
		}else if(timeUnit==10 || timeUnit==11){
			groupByExpression="%H";
		}else if(timeUnit == 7 || timeUnit == 5){
			groupByExpression="%y-%m-%d";
		}else if(timeUnit == 2){
			groupByExpression="%m";
		}else{
			return null;
		}
		if(table != null){
			prefix = "DATE_FORMAT("+table+"."+timeColumn+",";
		}else{
			prefix = "DATE_FORMAT("+timeColumn+",";

		}
		String suffix = "'"+groupByExpression+"')";
		return prefix+suffix;
	}

	public String getLimitPrefix(int limit) {
		return "";
	}

	public String getLimitSuffix(int limit) {
		if(limit < 0){
			return "";
		} else{
			return "LIMIT "+limit;
		}
	}

	public String getLimitPrefix(String limit) {
		return "";
	}

	public String getLimitSuffix(String limit) {
		return "LIMIT "+limit;
	}

	private String isProbeIdEquals(String probeId){
		String result = "";
		if(probeId == null || probeId.equals(""))
			return result;

		result = " and ProbeGroup.PROBE_ID="+probeId;
		return result;
	}

	private String isProbeIdEquals(String probeId, Map paramMap){
		String result = "";
		if(probeId == null || probeId.equals(""))
			return result;
		result = " and ProbeGroup.PROBE_ID=?";
		paramMap.put("probeID", probeId+"~"+"Long");
		return result;
	}

	private String getSrcWhereClause(String srcName){
		String result = "";
		if(srcName == null || srcName.equals(""))
			return result;
		result = "Source.SOURCENAME='"+srcName+"' and ";
		return result;
	}

	private String getSrcWhereClause(String srcName, Map paramMap){
		String result = "";
		if(srcName == null || srcName.equals(""))
			return result;
		result = "Source.SOURCENAME=? and ";
		paramMap.put("srcName", srcName+"~"+"String");
		return result;
	}

	public String getLimitSuffix(IpslaReportObject tableInfo) {
		if(tableInfo == null || tableInfo.isFromPdfRequest)
			return "";
		return getLimitSuffix(tableInfo.getPageNumber(), tableInfo.getPageLength());
	}
	public String getLimitSuffix(int pageNumber, int pageLength){

		if(pageNumber==-1 || pageLength==-1) {
			System.err.println("Error:  Could not show ipsla report page. pageNumber / pageLength is null  ("+pageNumber+","+pageLength+")");
			return "";
		}
		int startIndex = (pageNumber-1)*pageLength;
		int noOfRecords = pageLength;
		if(PureServerUtils.getDatabaseName().equals("POSTGRESQL")){
			return "LIMIT "+noOfRecords+" OFFSET "+startIndex;
		}else{
			return "LIMIT "+ startIndex + "," + noOfRecords;
		}
	}

	public String concat(String value, String prefix){
		return concat(value,prefix,null);
	}

	public String concat(String value, String prefix, String suffix){
		StringBuffer buffer = new StringBuffer();
		buffer.append(" CONCAT(");
		if(prefix!=null)
			buffer.append("'"+prefix+"',");
		buffer.append(value);
		if(suffix!=null)
			buffer.append(",'"+suffix+"'");
		buffer.append(")");
		return buffer.toString();
	}

	public String constructLimitQuery(String qry, IpslaReportObject tableInfo){
		return qry;
	}

	public String constructLimitQuery(String qry, IpslaReportObject tableInfo ,List param){
		return qry;
	}

	public String constructLimitQuery(String qry, int pageNumber,int pageLength,int noOfRecords){
		return qry;
	}

	private String getDynatableQry(List tableList,String qry){
		String regEx = "(.*from\\s*?\\()(.*?)(\\)\\s*as\\s+tempTable.*)";
		Pattern pattern = Pattern.compile(regEx,Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(qry);
		String aggregateQryPrefix=null;
		String dynatableQuery=null;
		String aggregateQrySuffix=null;
		if(matcher.find()){
			aggregateQryPrefix=matcher.group(1);
			dynatableQuery=matcher.group(2);
			aggregateQrySuffix=matcher.group(3);
		}
		int size=tableList.size();
		String resultUnionQry=null;
		String dynaTableName=null;
		if(size>0){
			dynaTableName=(String) tableList.get(0);
			resultUnionQry = "( " + dynatableQuery.replaceAll("\\$tableName",dynaTableName) + " ) ";
		}

		StringBuffer queryBuffer = new StringBuffer();
		queryBuffer.append(aggregateQryPrefix);
		queryBuffer.append(resultUnionQry);
		for(int i=1;i<size;i++){
			queryBuffer.append("UNION ALL");
			queryBuffer.append(" ( ");
			dynaTableName=(String) tableList.get(i);
			queryBuffer.append(dynatableQuery.replaceAll("\\$tableName", dynaTableName));
			queryBuffer.append(" ) ");
		}
		queryBuffer.append(aggregateQrySuffix);
		return queryBuffer.toString();

	}

	public String getDailyRoundFunction(){
		if(!PureServerUtils.getDatabaseName().equals("POSTGRESQL"))
			return "ROUND((SUM(AVERAGE)/count($statsTable.PROBE_ID)),1)";
		else
			return "ROUND(cast((SUM(AVERAGE)/count($statsTable.PROBE_ID)) as numeric),1)";
	}
	public String getHourlyRoundFunction(){
		if(!PureServerUtils.getDatabaseName().equals("POSTGRESQL")){
			return "ROUND(AVG(AVERAGE),0)";
		}else{
			return "ROUND(AVG(AVERAGE))";
		}
	}

	public String getLastKnownStatusQuery(String entity,String fromTime){
		Timestamp endTime = new OpManagerTimeStamp(System.currentTimeMillis());
		Timestamp startTime = new OpManagerTimeStamp(System.currentTimeMillis()-10*24*60*60*1000); // last 10 days
		List<String> eventTables = com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler.getInstance().getTables("Event",startTime.getTime(),endTime.getTime());

		String entityCondn = "";
		if(entity != null){
			entityCondn = " and $tableName.entity like '"+entity+"' ";
		}
		String qry = "select PATHECHO_ID,PROBE_ID,TARGETNAME,SEVERITY,ENTITY,TTIME from((select PATHECHO_ID,ProbeGroup.PROBE_ID,TARGETNAME,SEVERITY,ENTITY,TTIME from ProbeGroup join Collector on Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID join CollectorType on CollectorType.COLLECTORTYPE_ID=Collector.COLLECTORTYPE_ID left join $tableName on ( CONCAT('IPSLA_ECHO_',ProbeGroup.PROBE_ID,'_8')=$tableName.ENTITY or CONCAT('IPSLA_ECHO_',ProbeGroup.PROBE_ID,'_3')=$tableName.ENTITY or  CONCAT('IPSLA_ECHO_',ProbeGroup.PROBE_ID,'_2')=$tableName.ENTITY or CONCAT('IPSLA_ECHO_',ProbeGroup.PROBE_ID,'_1')=$tableName.ENTITY or  CONCAT('IPSLA_',ProbeGroup.PROBE_ID,'_1')=$tableName.ENTITY or CONCAT('IPSLA_',ProbeGroup.PROBE_ID,'_2')=$tableName.ENTITY or   CONCAT('IPSLA_',ProbeGroup.PROBE_ID,'_3')=$tableName.ENTITY ) join Target on Target.TARGET_ID=ProbeGroup.TARGET_ID left join IpPathEcho on IpPathEcho.PROBE_ID=ProbeGroup.PROBE_ID where COLLECTORTYPE='Echo' "+entityCondn+" and $tableName.TTIME<"+fromTime+" and ALARMCODE like 'IpslaTrap_%' ) ) as tempTable order by TTIME DESC LIMIT 1";

		qry = getDynamictableQry(eventTables,qry);
		return qry;
	}

	public String getAllEchoProbeIdsQry(){
		return "select Distinct ProbeGroup.PROBE_ID from ProbeGroup join Collector on Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID join CollectorType on CollectorType.COLLECTORTYPE_ID=Collector.COLLECTORTYPE_ID where CollectorType.CollectorType = 'Echo'";
	}
	private String getDynamictableQry(List<String> tableList,String qry){
		String dynatableQuery=null;
		if(qry.contains("$tableName")){
			dynatableQuery=qry;
		}else{
			return qry;
		}
		int size=tableList.size();
		String resultUnionQry=null;
		String dynaTableName=null;
		if(size>0){
			dynaTableName=tableList.get(0);
			resultUnionQry = "( " + dynatableQuery.replaceAll("\\$tableName",dynaTableName) + " ) ";
		}

		StringBuffer queryBuffer = new StringBuffer();
		queryBuffer.append(resultUnionQry);
		for(int i=1;i<size;i++){
			queryBuffer.append("UNION ALL");
			queryBuffer.append(" ( ");
			dynaTableName=tableList.get(i);
			queryBuffer.append(dynatableQuery.replaceAll("\\$tableName", dynaTableName));
			queryBuffer.append(" ) ");
		}
		return queryBuffer.toString();
	}

	public String getAllVideoProbeDetailsQry(){
		TimeObject timeObj = IPSLAUtil.getInstance().getLastHour();
		Timestamp stTime = timeObj.startTime;
		Timestamp endTime = timeObj.endTime;
		String totalStatsTable = DynamicTableHandler.getInstance().getTotalStatsTable(stTime,endTime);
		String videoDataTable = DynamicTableHandler.getInstance().getVideoDataTable(stTime,endTime);
		String videoSDTable = DynamicTableHandler.getInstance().getVideoSDTable(stTime,endTime);
		String qry = "select MIN(Collector.COLLECTORNAME) as COLLECTORNAME,ProbeGroup.PROBE_ID,"+videoDataTable+".COLLECTIONTIME,AVG(AVG_POS_JITTER) as AVG_POS_JITTER,AVG(AVG_NEG_JITTER) as AVG_NEG_JITTER,AVG(AVG_OWTT) as AVG_OWTT,SUM(TOTAL_PKT_LOST) as TOTAL_PKT_LOST,(ROUND(1.0*(100*SUM(TOTALCOMPLETIONS)/SUM(TOTALATTEMPTS)),1)) as availability from ProbeGroup "
				+ "left join "+videoDataTable+" on "+videoDataTable+".PROBE_ID=ProbeGroup.PROBE_ID "
				+ "left join "+totalStatsTable+" on "+totalStatsTable+".PROBE_ID="+videoDataTable+".PROBE_ID and "+totalStatsTable+".COLLECTIONTIME="+videoDataTable+".COLLECTIONTIME  "
				+ "left join "+videoSDTable+" on "+videoSDTable+".COLLECTIONTIME="+videoDataTable+".COLLECTIONTIME and "+videoSDTable+".PROBE_ID="+videoDataTable+".PROBE_ID "
				+ "left join ManagedObject on "+concat("ProbeGroup.PROBE_ID", "IpSla_", null)+"= ManagedObject.NAME join Collector on Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID "
				+ "where "+videoDataTable+".COLLECTIONTIME>='"+stTime+"' and "+videoDataTable+".COLLECTIONTIME<='"+endTime+"' "
				+ "group by "+videoDataTable+".COLLECTIONTIME,ProbeGroup.PROBE_ID;";
		return qry;
	}
}
