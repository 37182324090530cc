package com.adventnet.me.opmanager.ipsla;

import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.util.DynamicTableHandler;
import com.adventnet.me.opmanager.server.util.OpManagerTimeStamp;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;

import java.sql.Timestamp;

/**
 * Builds the SQL strings for IPSLA and VoIP monitor views, probe details,
 * thresholds and paged probe listings.
 */
public class IpslaQueryGenerator {
	String IPSLA_1 = concat("ProbeGroup.PROBE_ID", "IPSLA_ECHO_", "_1");
	String IPSLA_2 = concat("ProbeGroup.PROBE_ID", "IPSLA_ECHO_", "_2");
	String IPSLA_3 = concat("ProbeGroup.PROBE_ID", "IPSLA_ECHO_", "_3");
	String IPSLA_4 = concat("ProbeGroup.PROBE_ID", "IPSLA_ECHO_", "_4");
	String IPSLA_5 = concat("ProbeGroup.PROBE_ID", "IPSLA_ECHO_", "_5");
	String IPSLA_6 = concat("ProbeGroup.PROBE_ID", "IPSLA_ECHO_", "_6");
	String IPSLA_7 = concat("ProbeGroup.PROBE_ID", "IPSLA_ECHO_", "_7");
	String VOIP_1  = concat("ProbeGroup.PROBE_ID", "IPSLA_VOIP_", "_1");
	String VOIP_2  = concat("ProbeGroup.PROBE_ID", "IPSLA_VOIP_", "_2");
	String VOIP_3  = concat("ProbeGroup.PROBE_ID", "IPSLA_VOIP_", "_3");
	String VOIP_4  = concat("ProbeGroup.PROBE_ID", "IPSLA_VOIP_", "_4");
	String VOIP_5  = concat("ProbeGroup.PROBE_ID", "IPSLA_VOIP_", "_5");
	String VOIP_6  = concat("ProbeGroup.PROBE_ID", "IPSLA_VOIP_", "_6");
	String VOIP_7  = concat("ProbeGroup.PROBE_ID", "IPSLA_VOIP_", "_7");
	/**
	 *  Method returns the data for the view for the RequestedMonitorType
	 * @param requestedMonitorType "WAN RTT Monitor" selects the echo probes, anything else the VoIP jitter probes
	 * @param customerId site to restrict the counts to when the server role is 1
	 * @return the summary query
	 */
	public  String getInfrastructureViewData(String requestedMonitorType,Long customerId){
		String customerIdStr = (customerId != null ? customerId.toString() : null);
		String con = concat("PROBE_ID","IpSla_");
		if(NmsUtil.getServerRole() == 1 && !customerIdStr.equals("0")){
			String qry = new StringBuilder()
					.append("select TOTALM,ERRM,ALERTS,STATUS from (select concat('IPSLAMONITOR') as CATEGORY,count(al.ID) as ALERTS from ProbeGroup join Collector on Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID join CollectorType on CollectorType.COLLECTORTYPE_ID=Collector.COLLECTORTYPE_ID join ManagedObject on ")
					.append(con)
					.append("=ManagedObject.NAME ")
					.append("LEFT JOIN Alert al ON (")
					.append(VOIP_1).append("=al.ENTITY or ")
					.append(VOIP_2).append("=al.ENTITY or ")
					.append(VOIP_3).append("=al.ENTITY or ")
					.append(VOIP_4).append("=al.ENTITY or ")
					.append(VOIP_5).append("=al.ENTITY or ")
					.append(VOIP_6).append("=al.ENTITY or ")
					.append(VOIP_7).append("=al.ENTITY) where COLLECTORTYPE='VoipJitter' and SEVERITY!='5' and ManagedObject.SITEID = ")					
					.append(customerIdStr)
					.append(") as TotalA ")					
					.append("LEFT JOIN ")
					.append("(select concat('IPSLAMONITOR') as CATEGORY,count(distinct(PROBE_ID)) as TOTALM from ProbeGroup join Collector on Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID join CollectorType on CollectorType.COLLECTORTYPE_ID=Collector.COLLECTORTYPE_ID JOIN ManagedObject on ")					
					.append(con)
					.append(" = ManagedObject.NAME where COLLECTORTYPE='VoipJitter' and ManagedObject.SITEID in (")
					.append(customerIdStr)
					.append(")) as TotalU ON TotalU.CATEGORY=TotalA.CATEGORY ")
					.append(" LEFT JOIN")
					.append("(select concat('IPSLAMONITOR') as CATEGORY,min(STATUS) as STATUS,count(NAME) as ERRM from ProbeGroup join Collector on Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID join CollectorType on CollectorType.COLLECTORTYPE_ID=Collector.COLLECTORTYPE_ID join ManagedObject on ")
					.append(con)
					.append("=ManagedObject.NAME")
					.append(" where STATUS<5")
					.append(" and COLLECTORTYPE='VoipJitter') as ErrU ON TotalU.CATEGORY=ErrU.CATEGORY")					
					.append(" where ")
					.append("TOTALM!=0").toString(); //No I18N
			if(requestedMonitorType.equals("WAN RTT Monitor")){
				
				qry = new StringBuilder()
						.append("select TOTALM,ERRM,ALERTS,STATUS from (select concat('IPSLAMONITOR') as CATEGORY,count(al.ID) as ALERTS from ProbeGroup join Collector on Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID join CollectorType on CollectorType.COLLECTORTYPE_ID=Collector.COLLECTORTYPE_ID join ManagedObject on ")
						.append(con)
						.append("=ManagedObject.NAME ")
						.append("LEFT JOIN Alert al ON (")
						.append(IPSLA_1)
						.append("=al.ENTITY or ")
						.append(IPSLA_2)
						.append("=al.ENTITY or ")
						.append(IPSLA_3)
						.append("=al.ENTITY or ")
						.append(IPSLA_4)
						.append("=al.ENTITY or ")
						.append(IPSLA_5)
						.append("=al.ENTITY or ")
						.append(IPSLA_6)
						.append("=al.ENTITY or ")
						.append(IPSLA_7)
						.append("=al.ENTITY) where COLLECTORTYPE='Echo' and SEVERITY!='5' and ManagedObject.SITEID = ")
						.append(customerIdStr)
						.append(") as TotalA ")
						.append("LEFT JOIN ")
						.append("(select concat('IPSLAMONITOR') as CATEGORY,count(distinct(PROBE_ID)) as TOTALM from ProbeGroup join Collector on Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID join CollectorType on CollectorType.COLLECTORTYPE_ID=Collector.COLLECTORTYPE_ID JOIN ManagedObject on ")
						.append(con)
						.append(" = ManagedObject.NAME where COLLECTORTYPE='Echo' and ManagedObject.SITEID in (")
						.append(customerIdStr)
						.append(")) as TotalU ON TotalU.CATEGORY=TotalA.CATEGORY ")
						.append(" LEFT JOIN")
						.append("(select concat('IPSLAMONITOR') as CATEGORY,min(STATUS) as STATUS,count(NAME) as ERRM from ProbeGroup join Collector on Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID join CollectorType on CollectorType.COLLECTORTYPE_ID=Collector.COLLECTORTYPE_ID join ManagedObject on ")
						.append(con)
						.append("=ManagedObject.NAME where STATUS<5 and COLLECTORTYPE='Echo') as ErrU ON TotalU.CATEGORY=ErrU.CATEGORY")
						.append(" where ")
						.append("TOTALM!=0").toString();//No I18N
			}
			return qry;	
		}else{
			String qry = new StringBuilder()
					.append("select TOTALM,ERRM,ALERTS,STATUS from (select concat('IPSLAMONITOR') as CATEGORY,count(al.ID) as ALERTS from ProbeGroup join Collector on Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID join CollectorType on CollectorType.COLLECTORTYPE_ID=Collector.COLLECTORTYPE_ID join ManagedObject on ")
					.append(con)
					.append("=ManagedObject.NAME ")
					.append("LEFT JOIN Alert al ON (")
					.append(VOIP_1).append("=al.ENTITY or ")
					.append(VOIP_2).append("=al.ENTITY or ")
					.append(VOIP_3).append("=al.ENTITY or ")
					.append(VOIP_4).append("=al.ENTITY or ")
					.append(VOIP_5).append("=al.ENTITY or ")
					.append(VOIP_6).append("=al.ENTITY or ")
					.append(VOIP_7).append("=al.ENTITY) where COLLECTORTYPE='VoipJitter' and SEVERITY!=5) as TotalA ")
					.append("LEFT JOIN ")					
					.append("(select concat('IPSLAMONITOR') as CATEGORY,count(distinct(PROBE_ID)) as TOTALM from ProbeGroup join Collector on Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID join CollectorType on CollectorType.COLLECTORTYPE_ID=Collector.COLLECTORTYPE_ID where COLLECTORTYPE='VoipJitter') as TotalU ON TotalU.CATEGORY=TotalA.CATEGORY ")					
					.append(" LEFT JOIN")
					.append("(select concat('IPSLAMONITOR') as CATEGORY,min(STATUS) as STATUS,count(NAME) as ERRM from ProbeGroup join Collector on Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID join CollectorType on CollectorType.COLLECTORTYPE_ID=Collector.COLLECTORTYPE_ID join ManagedObject on ")
					.append(con)
					.append("=ManagedObject.NAME")
					.append(" where STATUS<5")
					.append(" and COLLECTORTYPE='VoipJitter') as ErrU ON TotalU.CATEGORY=ErrU.CATEGORY")					
					.append(" where ")
					.append("TOTALM!=0").toString(); //No I18N
			if(requestedMonitorType.equals("WAN RTT Monitor")){
				qry = new StringBuilder()
						.append("select TOTALM,ERRM,ALERTS,STATUS from (select concat('IPSLAMONITOR') as CATEGORY,count(al.ID) as ALERTS from ProbeGroup join Collector on Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID join CollectorType on CollectorType.COLLECTORTYPE_ID=Collector.COLLECTORTYPE_ID join ManagedObject on ")
						.append(con)
						.append("=ManagedObject.NAME ")
						.append("LEFT JOIN Alert al ON (")
						.append(IPSLA_1)
						.append("=al.ENTITY or ")
						.append(IPSLA_2)
						.append("=al.ENTITY or ")
						.append(IPSLA_3)
						.append("=al.ENTITY or ")
						.append(IPSLA_4)
						.append("=al.ENTITY or ")
						.append(IPSLA_5)
						.append("=al.ENTITY or ")
						.append(IPSLA_6)
						.append("=al.ENTITY or ")
						.append(IPSLA_7)
						.append("=al.ENTITY) where COLLECTORTYPE='Echo' and SEVERITY!='5') as TotalA ")
						.append("LEFT JOIN ")
						.append("(select concat('IPSLAMONITOR') as CATEGORY,count(distinct(PROBE_ID)) as TOTALM from ProbeGroup join Collector on Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID join CollectorType on CollectorType.COLLECTORTYPE_ID=Collector.COLLECTORTYPE_ID where COLLECTORTYPE='Echo') as TotalU ON TotalU.CATEGORY=TotalA.CATEGORY ")
						.append(" LEFT JOIN")
						.append("(select concat('IPSLAMONITOR') as CATEGORY,min(STATUS) as STATUS,count(NAME) as ERRM from ProbeGroup join Collector on Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID join CollectorType on CollectorType.COLLECTORTYPE_ID=Collector.COLLECTORTYPE_ID join ManagedObject on ")
						.append(con)
						.append("=ManagedObject.NAME where STATUS<5 and COLLECTORTYPE='Echo') as ErrU ON TotalU.CATEGORY=ErrU.CATEGORY")
						.append(" where ")
						.append("TOTALM!=0").toString();//No I18N
			}	
			return qry;
		}
	}

	public String getVoipMonitorDetails(String probeId){
		String qry = new StringBuilder()
				.append("select ProbeGroup.PROBE_ID,")
				.append("ProbeGroup.PROBEGROUP_ID,")
				.append("SOURCE_PORT,")
				.append("DESTINATION_PORT,")
				.append("CODEC_DISPLAYTEXT,")
				.append("REQUEST_SIZE,")
				.append("INTERPACKET_INTERVAL,")
				.append("OPERATION_FREQUENCY ")
				.append("from ProbeGroup ")
				.append("Join IpslaVOIPJitterDetails on IpslaVOIPJitterDetails.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID ")
				.append("Join IpslaVoipCodecConstants on IpslaVoipCodecConstants.CODECID = IpslaVOIPJitterDetails.SIMULATED_VOIPCODECID ")
				.append("WHERE ProbeGroup.PROBE_ID = ")
				.append(probeId).append(';').toString();
		return qry;
	}

	/**
	 * Query for all threshold values of a probe group.
	 * @param probeGroupId
	 * @return the threshold query
	 */
	public String getThresholdValues(String probeGroupId){
		String qry = new StringBuilder()
				.append("select * from ThresholdValues where PROBEGROUP_ID =")
				.append(probeGroupId).append(';').toString();
		return qry;
	}
	
	public String getThresholdValuesForProbe(String probeId){
		String qry = new StringBuilder()
				.append("select ProbeGroup.PROBE_ID as PROBE_ID,")
				.append("ProbeGroup.PROBEGROUP_ID as PROBEGROUP_ID,")
				.append("RISING_RTT,")
				.append("RISING_MOS,")
				.append("RISING_JITTER,")
				.append("RISING_PACKETLOSS,")
				.append("RISING_LATENCY,")
				.append("FALLING_MOS,")
				.append("FALLING_JITTER,")		
				.append("FALLING_RTT,")
				.append("FALLING_PACKETLOSS,")
				.append("FALLING_LATENCY ")
				.append("from ThresholdValues ")
				.append("join ProbeGroup on ThresholdValues.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID where ProbeGroup.PROBE_ID =")
 				.append(probeId).append(';').toString();
		return qry;
	}
	public String getOprSuccessPerc( String probeId, TimeObject timeObj){
		java.sql.Timestamp stTime= new OpManagerTimeStamp(timeObj.startTime);
		java.sql.Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime); 
		String totalStatsTable= DynamicTableHandler.getInstance().getTotalStatsTable(stTime, endTime);
		String qry = "select count(*),ROUND(1.0*(100 * "+totalStatsTable+".TOTALCOMPLETIONS)/("+totalStatsTable+".TOTALATTEMPTS),2) as completionPerc from "+totalStatsTable+" where COLLECTIONTIME >= '"+stTime+"' and COLLECTIONTIME <= '"+endTime+"' and PROBE_ID='"+probeId+ "' and "+totalStatsTable+".TOTALATTEMPTS!=0";
		return qry;
	}
	
	public String getLatestRttVal(String probeId, TimeObject timeObj){
		Timestamp stTime= new OpManagerTimeStamp(timeObj.startTime);
		Timestamp endTime = new OpManagerTimeStamp(timeObj.endTime); 
		String voipJitterTable = DynamicTableHandler.getInstance().getVoipJitterTable(stTime, endTime);
		String qry = "select PROBE_ID,COLLECTIONTIME,AVG_RTT from "+voipJitterTable+" where collectiontime >= '"+stTime+"' and collectiontime <= '"+endTime+"'and PROBE_ID = '"+probeId+"';";
		return qry;
	}
	
	public String getAllIpslaProbesQry (){
		return getAllIpslaProbesQry(null);
	}
	
	public String getAllIpslaProbesQry (String type){
		return getAllIpslaProbesQry(type,-1,-1,-1);
	}
	
	public String getAllIpslaProbesQry (String type,int pageNumber,int pageLength,int noOfRecords){
		return getAllIpslaProbesQry(type,pageNumber,pageLength,noOfRecords,null);
	}
	
	public String getAllIpslaProbesQry(String type,int pageNumber,int pageLength,int noOfRecords,String severity) {
	    String limitSuffix = getLimitSuffix(pageNumber, pageLength);
	    String selectType = "";
	    if(type != null && !type.equals("")) {
	    	selectType = "where COLLECTORTYPE='"+type+"'";
	    }
        String selectSeverity = "";
        if (severity != null) {
            selectSeverity = " AND ManagedObject.STATUS IN (" + severity + ")";
        }
		StringBuffer sb = new StringBuffer();
		sb.append("select  MIN(COLLECTORNAME) as COLLECTORNAME,MIN(SOURCENAME) as SOURCENAME,MIN(TIMEVAL) as \"timeVal\",MIN(LASTTIMEVALUE) as \"lastTimeValue\",MIN(ProbeGroup.TARGETDISPLAYNAME) as \"targetName\",ProbeGroup.PROBE_ID,MIN(ProbeGroup.PROBEGROUP_ID) as PROBEGROUP_ID,MIN(Source.SOURCENAME) as \"displayName\", "); //No I18N
		sb.append("MIN(Source.SOURCENAME) as NAME,MIN(OPERATION_ID) as OPERATION_ID, ManagedObject.STATUS as STATUS from ProbeGroup ");
		sb.append("left join Collector on ProbeGroup.PROBEGROUP_ID=Collector.PROBEGROUP_ID join Source on Source.SOURCE_ID=Collector.SOURCE_ID ");
		sb.append("INNER JOIN ManagedObject ON ManagedObject.NAME=");
		if(PureServerUtils.getDatabaseName().equals("MSSQL")){
			sb.append("'IpSla_'+ cast(ProbeGroup.PROBE_ID as varchar)");
		} else {
			sb.append("CONCAT('IpSla_',ProbeGroup.PROBE_ID)");
		}
		sb.append(" join CollectorType on CollectorType.COLLECTORTYPE_ID=Collector.COLLECTORTYPE_ID join Target on ProbeGroup.TARGET_ID=Target.TARGET_ID join ProbeVsPollId on ProbeGroup.PROBE_ID=ProbeVsPollId.PROBE_ID ");
		sb.append("left join PolledData on PolledData.ID=ProbeVsPollId.POLLID  ").append(selectType).append(selectSeverity).append(" group by ProbeGroup.PROBE_ID,ManagedObject.STATUS order by ProbeGroup.PROBE_ID ");
		sb.append(limitSuffix).append(";");
		return constructLimitQuery(sb.toString(), pageNumber, pageLength, noOfRecords);//No I18N
	}

	public String getAllIpPathEchoMonitors(String limit) {
		String limitPrefix = getLimitPrefix(limit);
		String limitSuffix = getLimitSuffix(limit);
		String qry = new StringBuilder()
		.append("select ").append(limitPrefix).append(" SEVERITY,ENTITY,MODTIME,SOURCE,DISPLAYNAME from Alert join IpPathEcho on ")
		.append(concat("PROBE_ID", "IPSLA_ECHO_", "_1")).append("=Alert.ENTITY or ")
		.append(concat("PROBE_ID", "IPSLA_ECHO_", "_2")).append("=Alert.ENTITY or ")
		.append(concat("PROBE_ID", "IPSLA_ECHO_", "_3")).append("=Alert.ENTITY or ")
		.append(concat("PROBE_ID", "IPSLA_", "_1")).append("=Alert.ENTITY or ")
		.append(concat("PROBE_ID", "IPSLA_", "_2")).append("=Alert.ENTITY or ")
		.append(concat("PROBE_ID", "IPSLA_", "_3")).append("=Alert.ENTITY where (entity like ")
		.append(concat("PROBE_ID", "IPSLA_", "_%"))
		.append(" or entity like ").append(concat("PROBE_ID", "IPSLA_ECHO_", "_%"))
		.append(") and ALARMCODE like 'IpslaTrap_%' and SEVERITY!=5 order by id desc ")
		.append(limitSuffix).append(";").toString();
		return qry;
	}
}
