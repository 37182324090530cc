package com.adventnet.me.opmanager.ipsla;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.util.DynamicTableHandler;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.me.opmanager.extranet.remote.services.noc.CustomerHandler;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IpslaQueryGenerator {

    private String roundFunc = "";
    // Alert entity expressions for the VoIP probe alerts
    String VOIP_1 = concat("ProbeGroup.PROBE_ID", "IPSLA_VOIP_", "_1");
    String VOIP_2 = concat("ProbeGroup.PROBE_ID", "IPSLA_VOIP_", "_2");
    String VOIP_3 = concat("ProbeGroup.PROBE_ID", "IPSLA_VOIP_", "_3");
    String VOIP_4 = concat("ProbeGroup.PROBE_ID", "IPSLA_VOIP_", "_4");
    String VOIP_5 = concat("ProbeGroup.PROBE_ID", "IPSLA_VOIP_", "_5");
    String VOIP_6 = concat("ProbeGroup.PROBE_ID", "IPSLA_VOIP_", "_6");
    String VOIP_7 = concat("ProbeGroup.PROBE_ID", "IPSLA_VOIP_", "_7");
    private DynamicTableHandler tableHandler = DynamicTableHandler.getInstance();
    private static String dbType;

    public Map getVideoErrorPacketGraph(TimeObject timeObj, Long probeId) {

        Timestamp stTime = timeObj.startTime;
        Timestamp endTime = timeObj.endTime;
        String errorsTable = DynamicTableHandler.getInstance().getVideoDataTable(stTime, endTime);
        String totalStatsTable = DynamicTableHandler.getInstance().getTotalStatsTable(stTime, endTime);

        String timeColumn = "COLLECTIONTIME";
        String addDateStr = IPSLAUtil.getInstance().addOffsetToDateQuery(errorsTable+"."+timeColumn, PureServerUtils.getDatabaseName().toLowerCase(), 0);
        String timeColumn_display = "MIN(" +addDateStr+")";
        String groupByExpression = getGroupByExpression(errorsTable, timeColumn, timeObj.getInt("timeUnit"));
        String dateAndTime = getDateFormatFull(timeColumn_display, timeObj.getInt("timeUnit"));
        // This result is thrown away; only dateAndTime is used for the display column.
        getDateFormat(timeColumn_display, timeObj.getInt("timeUnit"));

        String limitSuffix = getLimitSuffix(-1);

        String whereClause = isProbeIdEquals(probeId.toString());
        // status: 3 when the loss reaches the rising threshold, 1 at or below the falling one, 2 in between
        String qry = "select " + dateAndTime + " as displayDate, " + groupByExpression + " as time,MIN(Target.TARGET_ID) as TARGET_ID,MIN(" + errorsTable + ".COLLECTIONTIME) as COLLECTIONTIME,MIN(" + errorsTable + ".PROBE_ID) as PROBE_ID, sum(TOTALCOMPLETIONS)*1000 as totalPacketsSent, "
                + "sum(TOTAL_PKT_LOST) as packetlost,sum(TOTAL_PKT_SKIPPED) as packetskipped,sum(TOTAL_PKT_LATE) as lateArrival,sum(TOTAL_PKT_OUTOFSEQ) as outOfSequence,case when AVG(TOTAL_PKT_LOST) >= MIN(ThresholdValues.RISING_PACKETLOSS) then '" + "3" + "'"
                + " else case when AVG(TOTAL_PKT_LOST) <= MIN(ThresholdValues.FALLING_PACKETLOSS)  then '" + "1" + "'"
                + " else case when AVG(TOTAL_PKT_LOST) > MIN(ThresholdValues.FALLING_PACKETLOSS) then '" + "2" + "' end end end as status"
                + " from " + errorsTable + " INNER JOIN " + totalStatsTable + " ON (" + errorsTable + ".PROBE_ID = " + totalStatsTable + ".PROBE_ID) and (" + errorsTable + ".COLLECTIONTIME = " + totalStatsTable + ".COLLECTIONTIME) "
                + " join ProbeGroup on ProbeGroup.PROBE_ID = " + errorsTable + ".PROBE_ID join Collector on Collector.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID join Source on Source.SOURCE_ID = Collector.SOURCE_ID join ThresholdValues on ThresholdValues.PROBEGROUP_ID = ProbeGroup.PROBEGROUP_ID"
                + " join Target on Target.TARGET_ID = ProbeGroup.TARGET_ID where " + errorsTable + ".collectiontime >= '" + stTime + "' and " + errorsTable + ".collectiontime <= '" + endTime + "' " + whereClause
                + " group by " + "ProbeGroup.PROBE_ID," + groupByExpression + " order by COLLECTIONTIME " + limitSuffix + ";";

        // The query text holds all of its values inline, so the parameter list is empty.
        return getQueryDetails(qry, new ArrayList());
    }

    public String getAllIpslaProbesQryForNetflow(String type, int pageNumber, int pageLength, int noOfRecords) {
        String limitSuffix = getLimitSuffix(pageNumber, pageLength);
        String selectType = "";
        // An empty or null type means no WHERE clause, so probes of every collector type are
        // listed.
        if ((type != null) && !(type.equals(""))) {
            selectType = "where COLLECTORTYPE=" + quoteLiteral(type);
        }

        String qry = "select  MIN(COLLECTORNAME) as COLLECTORNAME,MIN(NetFlow_Router.ROUTER_DISPLAYNAME) as SOURCENAME,MIN(TIMEVAL) as TIMEVAL,MIN(LASTTIMEVALUE) as LASTTIMEVALUE,MIN(TARGETNAME) as TARGETNAME,ProbeGroup.PROBE_ID,"
                + "MIN(ProbeGroup.PROBEGROUP_ID) as PROBEGROUP_ID,MIN(ROUTER_DISPLAYNAME) as DISPLAYNAME, MIN(NetFlow_Router.ROUTER_DISPLAYNAME) as NAME,MIN(OPERATION_ID) as OPERATION_ID from ProbeGroup left join Collector on "
                + "ProbeGroup.PROBEGROUP_ID=Collector.PROBEGROUP_ID join Source on Source.SOURCE_ID=Collector.SOURCE_ID join NetFlow_Router on NetFlow_Router.ROUTER_IP=Source.SOURCENAME join CollectorType on "
                + "CollectorType.COLLECTORTYPE_ID=Collector.COLLECTORTYPE_ID join Target on ProbeGroup.TARGET_ID=Target.TARGET_ID join ProbeVsPollId on ProbeGroup.PROBE_ID=ProbeVsPollId.PROBE_ID left join PolledData on PolledData.ID=ProbeVsPollId.POLLID "
                + selectType + " group by ProbeGroup.PROBE_ID order by ProbeGroup.PROBE_ID " + limitSuffix;
        return qry;
    }

    String getAllVoipMonitorsQry() {
        IPSLAUtil.getInstance();
        TimeObject timeObj = IPSLAUtil.getLastOneHour();
        Timestamp stTime = timeObj.startTime;
        Timestamp endTime = timeObj.endTime;
        String totalStatsTable = tableHandler.getTotalStatsTable(stTime, endTime);
        String voipJitterTable = tableHandler.getVoipJitterTable(stTime, endTime);
        String voipJitterTableSD = tableHandler.getVoipJitterSDTable(stTime, endTime);
        String voipJitterTableDS = tableHandler.getVoipJitterDSTable(stTime, endTime);

        String qry = "select  MIN(STATUSUPDATETIME) as STATUSUPDATETIME,MIN(STATUS) as STATUS,count(ENTITY) as NOOFALERTS,MIN(ENTITY) as ENTITY,ProbeGroup.PROBE_ID,"
                + voipJitterTable
                + ".COLLECTIONTIME,AVG(AVG_MOS)/100 as AVG_MOS,AVG("
                + voipJitterTableSD + ".PACKETLOSS_PERC) as " + "PACKETLOSSSD,AVG("
                + voipJitterTableSD + ".AVG_JITTER) as " + "JITTERSD,AVG("
                + voipJitterTableSD + ".AVG_OWLATENCY) as " + "LATENCYSD,AVG("
                + voipJitterTable + ".AVG_RTT) as AVG_RTT,AVG("
                + voipJitterTableDS + ".PACKETLOSS_PERC) as " + "PACKETLOSSDS,AVG("
                + voipJitterTableDS + ".AVG_JITTER) as " + "JITTERDS,AVG("
                + voipJitterTableDS + ".AVG_OWLATENCY) as " + "LATENCYDS,"
                + "(ROUND(1.0*(100*SUM(TOTALCOMPLETIONS)/SUM(TOTALATTEMPTS)),1)) as availability,"
                + "MIN(RISING_MOS) as RISING_MOS," + "MIN(FALLING_MOS) as FALLING_MOS,"
                + "MIN(RISING_RTT) as RISING_RTT," + "MIN(FALLING_RTT) as FALLING_RTT,"
                + "MIN(RISING_JITTER) as RISING_JITTER,"
                + "MIN(FALLING_JITTER) as FALLING_JITTER,"
                + "MIN(RISING_LATENCY) as RISING_LATENCY,"
                + "MIN(FALLING_LATENCY) as FALLING_LATENCY, "
                + "MIN(RISING_PACKETLOSS) as RISING_PACKETLOSS,"
                + "MIN(FALLING_PACKETLOSS) as FALLING_PACKETLOSS from ProbeGroup left join "
                + voipJitterTable
                + " on " + voipJitterTable
                + ".PROBE_ID=ProbeGroup.PROBE_ID left join "
                + totalStatsTable + " on " + totalStatsTable + ".PROBE_ID=" + voipJitterTable + ".PROBE_ID and "
                + totalStatsTable + ".COLLECTIONTIME=" + voipJitterTable + ".COLLECTIONTIME left join "
                + voipJitterTableSD + " on " + voipJitterTableSD + ".COLLECTIONTIME=" + voipJitterTable + ".COLLECTIONTIME and " + voipJitterTableSD + ".PROBE_ID=" + voipJitterTable + ".PROBE_ID left join "
                + voipJitterTableDS + " on " + voipJitterTableDS + ".COLLECTIONTIME=" + voipJitterTableSD + ".COLLECTIONTIME and " + voipJitterTableDS + ".PROBE_ID=" + voipJitterTableSD + ".PROBE_ID left join ThresholdValues on ProbeGroup.PROBEGROUP_ID="
                + "ThresholdValues.PROBEGROUP_ID left join Alert on (" + VOIP_3 + "=Alert.ENTITY or  " + VOIP_2 + "=Alert.ENTITY or " + VOIP_1 + "=Alert.ENTITY "
                + "or " + VOIP_4 + "=Alert.ENTITY or " + VOIP_5 + "=Alert.ENTITY or " + VOIP_6 + "=Alert.ENTITY or " + VOIP_7 + "=Alert.ENTITY) and SEVERITY!=5 and MODTIME>="+stTime.getTime()+" left join ManagedObject on "
                + concat("ProbeGroup.PROBE_ID", "IpSla_", null) + "=ManagedObject.NAME" + " where " + voipJitterTable + ".COLLECTIONTIME>='" + stTime + "' and "
                + voipJitterTable + ".COLLECTIONTIME<='" + endTime + "' and " + totalStatsTable + ".TOTALATTEMPTS!=0 group by " + voipJitterTable + ".COLLECTIONTIME,ProbeGroup.PROBE_ID";
        return qry;
    }

    String getAllWanMonitorsQry() {
        IPSLAUtil.getInstance();
        TimeObject timeObj = IPSLAUtil.getLastOneHour();
        Timestamp stTime = timeObj.startTime;
        Timestamp endTime = timeObj.endTime;
        String totalStatsTable = tableHandler.getTotalStatsTable(stTime, endTime);
        String rttTable = tableHandler.getRttTable(stTime, endTime);
        String qry = "select MIN(Collector.COLLECTORNAME) as COLLECTORNAME  , MIN(" + totalStatsTable + ".COLLECTIONTIME) as COLLECTIONTIME,MIN(RISING_RTT) as RISING_RTT,"
                + "MIN(FALLING_RTT) as FALLING_RTT,MIN(ProbeGroup.PROBEGROUP_ID) as PROBEGROUP_ID,ProbeGroup.PROBE_ID,(ROUND(100*SUM(TOTALCOMPLETIONS)/SUM(TOTALATTEMPTS)" + roundFunc + ",1)) as availability,"
                + "ROUND((100*SUM(TOTALOVERTHRESHOLD)/SUM(TOTALATTEMPTS))" + roundFunc + ",1) as OVERTHRESHOLDPERC,AVG(AVERAGE) as AVERAGE,MAX(MAXLATENCY) as MAXLATENCY,MIN(MINLATENCY) as MINLATENCY from ProbeGroup join "
                + rttTable + " on " + rttTable + ".PROBE_ID=ProbeGroup.PROBE_ID "
                + "join Collector on Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID join " + totalStatsTable + " on "
                + totalStatsTable + ".COLLECTIONTIME=" + rttTable + ".COLLECTIONTIME and "
                + totalStatsTable + ".PROBE_ID=" + rttTable + ".PROBE_ID left join ThresholdValues on "
                + "ProbeGroup.PROBEGROUP_ID=ThresholdValues.PROBEGROUP_ID  left join NetFlow_Router on "
                + concat("ProbeGroup.PROBE_ID", "IpSla_", null) + "=NetFlow_Router.ROUTER_DISPLAYNAME where "
                + totalStatsTable + ".COLLECTIONTIME>='" + stTime + "' and "
                + totalStatsTable + ".COLLECTIONTIME<='" + endTime + "' group by ProbeGroup.PROBE_ID;";

        return qry;
    }

    String getAllVideoMonitorsQry() {
        IPSLAUtil.getInstance();
        TimeObject timeObj = IPSLAUtil.getLastOneHour();
        Timestamp stTime = timeObj.startTime;
        Timestamp endTime = timeObj.endTime;
        String totalStatsTable = tableHandler.getTotalStatsTable(stTime, endTime);
        String videoDataTable = tableHandler.getVideoDataTable(stTime, endTime);
        String videoSDTable = tableHandler.getVideoSDTable(stTime, endTime);
        String qry = "select MIN(Collector.COLLECTORNAME) as COLLECTORNAME,ProbeGroup.PROBE_ID," + videoDataTable
                + ".COLLECTIONTIME,AVG(AVG_POS_JITTER) as AVG_POS_JITTER,AVG(AVG_NEG_JITTER) as AVG_NEG_JITTER,AVG(AVG_OWTT) as AVG_OWTT,"
                + "SUM(TOTAL_PKT_LOST) as TOTAL_PKT_LOST,(ROUND(1.0*(100*SUM(TOTALCOMPLETIONS)/SUM(TOTALATTEMPTS)),1)) as availability from "
                + "ProbeGroup left join " + videoDataTable + " on " + videoDataTable + ".PROBE_ID=ProbeGroup.PROBE_ID left join " + totalStatsTable
                + " on " + totalStatsTable + ".PROBE_ID=" + videoDataTable + ".PROBE_ID and " + totalStatsTable + ".COLLECTIONTIME=" + videoDataTable + ".COLLECTIONTIME  left join " + videoSDTable
                + " on " + videoSDTable + ".COLLECTIONTIME=" + videoDataTable + ".COLLECTIONTIME and " + videoSDTable + ".PROBE_ID=" + videoDataTable + ".PROBE_ID left join ManagedObject on "
                + concat("ProbeGroup.PROBE_ID", "IpSla_", null) + "= ManagedObject.NAME join Collector on Collector.PROBEGROUP_ID=ProbeGroup.PROBEGROUP_ID where "
                + videoDataTable + ".COLLECTIONTIME>='" + stTime + "' and "
                + videoDataTable + ".COLLECTIONTIME<='" + endTime + "' group by " + videoDataTable + ".COLLECTIONTIME,ProbeGroup.PROBE_ID";
        return qry;
    }

    /**
     * This function is used to get Query for getting all IpSLA Monitor Details
     *
     * @param monitorType - collector type to filter on, or null for all
     * @return the query
     */
    String getAllMonitorsQry(String monitorType, String severity,String customerID,String regionID) {
        // A null monitorType leaves the query unfiltered. Any other value, including an empty
        // string, adds a WHERE on COLLECTORTYPE, so an empty string matches only rows with an
        // empty type.
        String selectType = monitorType != null ? "where COLLECTORTYPE=" + quoteLiteral(monitorType) : "";
        // This is joined with AND, so it needs the WHERE from selectType ahead of it. A non-null
        // severity with a null monitorType gives " AND ..." with no WHERE before it.
        String selectSeverity = severity != null ? " AND mo.STATUS IN ("+toNumberList(severity)+")" : "";
        String mspCentral = "";
        // The customer and region filters apply only on an MSP central server, and only when both
        // ids are given. A customer id of "-1" asks for the filter with no customer id, and a
        // region id of "-1" adds no PROBEID condition. Other ids must parse as longs or
        // Long.valueOf throws.
        if (NmsUtil.isMSPCentral && customerID!=null && regionID!=null) {
            mspCentral = "-1".equals(customerID) ?  CustomerHandler.getInstance().getCustomerFilter("mo") :  CustomerHandler.getInstance().getCustomerFilter("mo",Long.valueOf(customerID));
            StringBuffer stringBuffer = new StringBuffer(" and ManagedObject.PROBEID=").append(Long.valueOf(regionID));
            mspCentral =  "-1".equals(regionID) ? mspCentral : mspCentral.concat(stringBuffer.toString());
        }

        StringBuffer sb = new StringBuffer();
        sb.append("select COLLECTORNAME, SOURCENAME, TIMEVAL, LASTTIMEVALUE, pg.TARGETDISPLAYNAME, t.TARGETNAME, pg.PROBE_ID, pg.PROBEGROUP_ID, s.SOURCENAME, OPERATION_ID, mo.STATUS from ProbeGroup pg left join Collector c on pg.PROBEGROUP_ID=c.PROBEGROUP_ID join Source s on s.SOURCE_ID=c.SOURCE_ID INNER JOIN ManagedObject mo ON mo.NAME=");
        // dbType is static and must be set before this runs; while it is null this line throws
        // NullPointerException. Only "mssql" uses + with a cast, since that branch builds the name
        // without CONCAT. Every other database uses CONCAT. Both forms give names such as
        // IpSla_42.
        if (dbType.equals("mssql")) {
            sb.append("'IpSla_'+ cast(pg.PROBE_ID as varchar)");
        } else {
            sb.append("CONCAT('IpSla_',pg.PROBE_ID)");
        }
        // getBussViewJoinQuery returns an empty string when there is no user name, so no filter is
        // added then.
        sb.append(getBussViewJoinQuery(null, ""));
        sb.append(mspCentral).append(" join CollectorType ct on ct.COLLECTORTYPE_ID=c.COLLECTORTYPE_ID join Target t on pg.TARGET_ID=t.TARGET_ID join ProbeVsPollId pvp on pg.PROBE_ID=pvp.PROBE_ID inner join PolledData pd on pd.ID=pvp.POLLID ")
                .append(selectType+selectSeverity+" order by pg.PROBE_ID ");
        return sb.toString();
    }


    String getVideoSDQry(TimeObject timeObj, Long probeId, String columnName) {
        Timestamp stTime = timeObj.startTime;
        Timestamp endTime = timeObj.endTime;

        String videoSDTable = tableHandler.getVideoSDTable(stTime, endTime);
        // The limit prefix and suffix together keep only the newest row in the window, picked by
        // the DESC order. columnName is inserted as raw SQL.
        String qry = "select " + getLimitPrefix(1) + " " + columnName + "  from " + videoSDTable + " where COLLECTIONTIME >= '" + stTime + "' and COLLECTIONTIME <= '" + endTime + "' and PROBE_ID=" + probeId + " ORDER BY COLLECTIONTIME DESC " + getLimitSuffix(1);
        return qry;
    }

    public String getBussViewJoinQuery(String srcName, String qry) {
        // The srcName argument does not affect the outcome. The filter is added whenever a user
        // name is present, and qry is put before it.
        return includeBVQuery(srcName) ? qry + OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME", APIUtil.getInstance().getUserName()) : "";
    }

    private boolean includeBVQuery(String srcName) {
        return APIUtil.getInstance().getUserName() != null;
    }

    private static String quoteLiteral(String value) {
        String escaped = value;
        if ("mysql".equals(dbType)) {
            escaped = escaped.replace("\\", "\\\\");
        }
        // Doubles every single quote so the value stays one SQL string literal, e.g. O'Brien
        // becomes 'O''Brien'. MySQL also treats a backslash as an escape inside literals, so
        // backslashes are doubled first; doing it after the quote step would double the
        // backslashes added there. For any other database the backslash is left as is.
        return "'" + escaped.replace("'", "''") + "'";
    }

    /**
     * Turns a comma-separated severity list into a list of plain numbers for an IN clause, e.g. "
     * 1, 3 ,5" gives "1,3,5". Every item goes through Long.parseLong, so a blank item, a trailing
     * comma or any non-numeric text throws NumberFormatException instead of reaching the query.
     */
    private static String toNumberList(String values) {
        StringBuilder sb = new StringBuilder();
        for (String value : values.split(",")) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(Long.parseLong(value.trim()));
        }
        return sb.toString();
    }

    public String getMOProbeIDColum() {
        // Adds the probe id column only when the server role is 1. The leading comma means the
        // caller must put it after another select column.
        return (NmsUtil.getServerRole() == 1) ? ",MIN(ManagedObject.PROBEID) as \"probeID\" " : "";
    }

    public String getMOJoinQry(String srcName) {
        // The join is added when the server role is 1 or when a user name is present. This is the
        // same condition the business view filter uses, so ManagedObject.NAME is available to that
        // filter.
        return (NmsUtil.getServerRole() == 1 || includeBVQuery(srcName)) ? " JOIN ManagedObject ON ManagedObject.NAME = Source.SOURCENAME " : "";
    }

    public Map getQueryDetails(String query, List param) {
        Map toRet = new HashMap();
        toRet.put("query", query);
        toRet.put("param", param);
        return toRet;
    }

    /**
     * Adds a "?" placeholder and its value and type only when the probe id is non-empty. Otherwise
     * the probe filter is left out entirely and the value lists are not changed.
     */
    private String isProbeIdEquals(String probeId, ArrayList psStmtValues, ArrayList<Integer> psStmtValTypes) {
        String result = "";
        if (probeId != null && !probeId.equals("")) {
            result = " and ProbeGroup.PROBE_ID=?";
            psStmtValues.add(probeId);
            psStmtValTypes.add(TopoDBUtil.LONG);
        }
        return result;
    }

    /**
     * Table names containing "Daily" get 5. Every other name gets 10, as do null and empty names.
     */
    public int getTableTimeUnit(String tableName) {
        if (tableName == null || "".equals(tableName)) {
            return 10;
        }
        if (tableName.contains("Daily")) {
            return 5;
        }
        return 10;
    }
}
