/*
 * Builds per-interface traffic and status details for the links of one map, then copies them onto
 * link property sets for display. getTrafficDetails runs one query for a map and keeps only each
 * interface's most recent collection row. It returns a Hashtable keyed by interface name, whose
 * values are Properties holding formatted traffic, utilisation, status text and image paths. The
 * updateLinkProps methods look up each link's objName in that map and fill defaults when it is
 * absent. They also add IP SLA probe data when the topology object's type is IpSlaMonitor, so
 * getTrafficDetails' result must be built first and passed in.
 */
package com.adventnet.me.opmanager.server.util;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.ipsla.IPSLADBUtil;
import com.adventnet.me.opmanager.ipsla.IPSLAUtil;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataTableHandler;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfTemplatesDBUtil;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class InterfaceTrafficDetails {

    /**
     * Binds mapName to both placeholders, the outer filter and the latest-time subquery, and turns
     * each row into one Properties entry. Any exception is printed and the rows read so far are
     * returned, so an empty map means either no rows or an early failure.
     */
    public Map getTrafficDetails(String mapName, String viewType) {
        Map toRet = new Hashtable();
        Properties props = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        String query = null;
        // "true" selects the hourly table, otherwise the raw table is used
        if (viewType != null && viewType.equals("true")) {
            String table = IntfDataTableHandler.getInstance().getIfHCHourly();
            // The inner subquery takes MAX(COLLECTIONTIME) per MOID for the map's interfaces, and
            // joining back on that time picks the latest row. The LEFT JOIN keeps interfaces with
            // no collected row, whose DELTATIME and octet columns come back NULL.
            query = "select si.NAME,DELTATIME,INOCTETS,OUTOCTETS,IFDESCR,IFSPEEDIN,IFSPEEDOUT,DISPLAYNAME,IFADMINSTATUS,IFOPERSTATUS,IFNAME,ia.PARENTNODE, mo.STATE from MapLink ml inner join SnmpInterface si on ml.OBJNAME=si.NAME " +
            "inner join IpAddress ia on si.NAME=ia.NAME inner join ManagedObject mo ON si.NAME=mo.NAME " +
            "left join (select ID,DELTATIME,INOCTETS,OUTOCTETS from (select MOID,MAX(COLLECTIONTIME) as MAXTIME from MapLink map inner join ManagedObject mo on mo.NAME=map.OBJNAME " +
            "inner join IpAddress ipa on map.OBJNAME=ipa.NAME inner join "+table+" hcraw on mo.MOID=hcraw.ID where MAPNAME=? group by MOID) as IntfHCRawTime " +
            "INNER JOIN "+table+" hcraw ON ID=MOID and COLLECTIONTIME=MAXTIME) as IntfPerfData ON mo.MOID=IntfPerfData.ID where mapname=?";
        } else {
            // The query text matches the hourly branch; only the interpolated table differs.
            String table = IntfDataTableHandler.getInstance().getIfHCRaw();
            query = "select si.NAME,DELTATIME,INOCTETS,OUTOCTETS,IFDESCR,IFSPEEDIN,IFSPEEDOUT,DISPLAYNAME,IFADMINSTATUS,IFOPERSTATUS,IFNAME,ia.PARENTNODE, mo.STATE from MapLink ml inner join SnmpInterface si on ml.OBJNAME=si.NAME " +
            "inner join IpAddress ia on si.NAME=ia.NAME inner join ManagedObject mo ON si.NAME=mo.NAME " +
            "left join (select ID,DELTATIME,INOCTETS,OUTOCTETS from (select MOID,MAX(COLLECTIONTIME) as MAXTIME from MapLink map inner join ManagedObject mo on mo.NAME=map.OBJNAME " +
            "inner join IpAddress ipa on map.OBJNAME=ipa.NAME inner join "+table+" hcraw on mo.MOID=hcraw.ID where MAPNAME=? group by MOID) as IntfHCRawTime " +
            "INNER JOIN "+table+" hcraw ON ID=MOID and COLLECTIONTIME=MAXTIME) as IntfPerfData ON mo.MOID=IntfPerfData.ID where mapname=?";
        }
        try {
            try {
                NmsUtil.relapi.getConnectionPool();
                ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query);
                ps.setString(1, mapName);
                ps.setString(2, mapName);
                rs = NmsUtil.relapi.executeQuery(ps);
                while (rs.next()) {
                    props = new Properties();
                    String name = rs.getString(1);
                    // getLong returns 0 for SQL NULL, so an interface with no collected row
                    // reaches the traffic calculations with zero octets and zero delta.
                    long delta = rs.getLong(2);
                    long inOctet = rs.getLong(3);
                    long outOctet = rs.getLong(4);
                    String ifDescr = rs.getString(5);
                    // Properties.setProperty rejects null values, so a NULL IFDESCR, DISPLAYNAME
                    // or PARENTNODE is stored as an empty string.
                    props.setProperty("ifDescr", ifDescr != null ? ifDescr : "");
                    long inSpeed = rs.getLong(6);
                    long outSpeed = rs.getLong(7);
                    String intfDisplayName = rs.getString(8);
                    if (intfDisplayName == null) { intfDisplayName = ""; }
                    props.setProperty("intfDisplayName",intfDisplayName);
                    double inValue = IntfTemplatesDBUtil.getInstance().calculateValueForTraffic(inOctet, delta);
                    props.setProperty("InTraffic", OpManagerUtil.getInstance().formatIfSpeed(inValue) + "bps");
                    double inPercent = IntfTemplatesDBUtil.getInstance().calculatePercentForUtilisation(inValue, inSpeed);
                    props.setProperty("InUtil", new Double(OpManagerServerUtil.roundOff(inPercent)).toString());
                    double outValue = IntfTemplatesDBUtil.getInstance().calculateValueForTraffic(outOctet, delta);
                    props.setProperty("OutTraffic", OpManagerUtil.getInstance().formatIfSpeed(outValue) + "bps");
                    double outPercent = IntfTemplatesDBUtil.getInstance().calculatePercentForUtilisation(outValue, outSpeed);
                    props.setProperty("OutUtil", new Double(OpManagerServerUtil.roundOff(outPercent)).toString());
                    int intfDetailAdminStatus = rs.getInt(9);
                    props.setProperty("AdminStatus", IntfTemplatesDBUtil.getInstance().getIntfStatusString(intfDetailAdminStatus));
                    props.setProperty("AdminStatImg", getStatusImage(intfDetailAdminStatus));
                    int intfDetailOperStatus = rs.getInt(10);
                    props.setProperty("OperStatus", IntfTemplatesDBUtil.getInstance().getIntfStatusString(intfDetailOperStatus));
                    props.setProperty("OperStatImg", getStatusImage(intfDetailOperStatus));
                    String ifName = rs.getString(11);
                    if(ifName!=null && !ifName.equals("")){
                        // Appends the interface name to the display name: "WAN" and "eth0" give
                        // "WAN-eth0", and an empty display name gives "-eth0".
                        props.setProperty("intfDisplayName",intfDisplayName+"-"+ifName);
                    }
                    String parentName = rs.getString(12);
                    props.setProperty("parentName", parentName != null ? parentName : "");
                    // The speed is the integer mean of the in and out speeds: 100000000 and
                    // 10000000 give 55000000, and 3 and 4 give 3 because the division truncates.
                    long speed = (inSpeed + outSpeed) / 2;
                    props.setProperty("ifSpeed", OpManagerUtil.getInstance().formatIfSpeed(speed));
                    // STATE is read by column label. State 1 with both statuses 0 gives NA, other
                    // status pairs with neither equal to 2 give yes, and any state other than 1
                    // gives no.
                    int intfState = rs.getInt("STATE");
                    if (intfState == 1) {
                        if ((intfDetailAdminStatus == 0) && (intfDetailOperStatus == 0)) {
                            props.setProperty("showTraffic", "NA");
                        } else if ((intfDetailAdminStatus == 2) || (intfDetailOperStatus == 2)) {
                            // a down status leaves showTraffic unset
                        } else {
                            props.setProperty("showTraffic", "yes");
                        }
                    } else {
                        props.setProperty("showTraffic", "no");
                    }
                    // Rows are keyed by interface NAME, so if the IpAddress join yields several
                    // rows for one interface, the last one read replaces the earlier ones.
                    toRet.put(name, props);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception ex) {
            }
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception ex) {
            }
        }
        return toRet;
    }

    /**
     * Applies the single-link overload to each element in order; every element must be a
     * Properties and is changed in place.
     */
    public void updateLinkProps(Vector links, String viewType, Map trafficMap) {
        Enumeration en = links.elements();        
        while (en.hasMoreElements()) {
            Properties mapLink = (Properties) en.nextElement();
            updateLinkProps(mapLink, viewType, trafficMap);          
        }
    }

    /**
     * Changes mapLink in place. viewType is recorded first, and the interface fields come from
     * trafficMap or fall back to NA or empty defaults. The topology lookup then decides the
     * display name and any IP SLA fields; if that lookup throws or returns null, only the copied
     * or default values remain.
     */
    public void updateLinkProps(Properties mapLink, String viewType, Map trafficMap) {

        String objName = mapLink.getProperty("objName");
        mapLink.setProperty("viewType", viewType);
        Properties intfProps = (Properties) trafficMap.get(objName);
        String intfDisplayName=null;
        if (intfProps != null) {
            mapLink.setProperty("desc", intfProps.getProperty("ifDescr"));
            mapLink.setProperty("ifspeed", intfProps.getProperty("ifSpeed"));
            mapLink.setProperty("InTraffic", intfProps.getProperty("InTraffic"));
            mapLink.setProperty("OutTraffic", intfProps.getProperty("OutTraffic"));
            mapLink.setProperty("InUtil", intfProps.getProperty("InUtil"));
            mapLink.setProperty("OutUtil", intfProps.getProperty("OutUtil"));
            mapLink.setProperty("AdminStatus", intfProps.getProperty("AdminStatus"));
            mapLink.setProperty("OperStatus", intfProps.getProperty("OperStatus"));
            mapLink.setProperty("AdminStatImg", intfProps.getProperty("AdminStatImg"));
            mapLink.setProperty("OperStatImg", intfProps.getProperty("OperStatImg"));
            mapLink.setProperty("intfDisplayName",intfProps.getProperty("intfDisplayName"));
            mapLink.setProperty("parentName", intfProps.getProperty("parentName"));
            String showTrafficValue = intfProps.getProperty("showTraffic");
            // The value is copied only when present, because setProperty rejects null; in that
            // case the link keeps any showTraffic it already had.
            if (showTrafficValue != null) {
                mapLink.setProperty("showTraffic", showTrafficValue);
            }            
            intfDisplayName=intfProps.getProperty("intfDisplayName");
        } else {
            // No traffic entry exists for this objName, so the link gets placeholder values and
            // the status3 image, and intfDisplayName is left for the topology lookup below.
            mapLink.setProperty("desc", "");
            mapLink.setProperty("ifspeed", "NA");
            mapLink.setProperty("InTraffic", "NA");
            mapLink.setProperty("OutTraffic", "NA");
            mapLink.setProperty("InUtil", "");
            mapLink.setProperty("OutUtil", "");
            mapLink.setProperty("AdminStatus", "NA");
            mapLink.setProperty("OperStatus", "NA");
            mapLink.setProperty("parentName", "");
            mapLink.setProperty("showTraffic", "NA");
            mapLink.setProperty("AdminStatImg", "/webclient/devices/images/status3.gif");
            mapLink.setProperty("OperStatImg", "/webclient/devices/images/status3.gif");
        }
        TopoAPI tApi = (TopoAPI) OpManagerServerUtil.getAPI("TopoAPI");
        ManagedObject intfObj = null;
        try {
            intfObj = tApi.getByName(objName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        String toRet = null;
        if (intfObj != null) {
            if(intfObj.getType().equals("IpSlaMonitor")){
                try{
                    // The probe id is the text after the first underscore, so "IPSLA_42" gives
                    // "42". Without an underscore, indexOf returns -1, the whole name is used,
                    // Long.valueOf fails and the catch below handles it.
                    String probeId=objName.substring(objName.indexOf("_")+1);
                    TimeObject timeObj=IPSLAUtil.getInstance().getLastOneHour();
                    Map monitorDetails = IPSLAUtil.getInstance().getMonitorDetails(Long.valueOf(probeId));
                    String monitorType=monitorDetails.get("collectorType").toString();
                    Properties lastAlarmModified=IPSLADBUtil.getInstance().getAlarmLastModifiedTime(monitorType, probeId);
                    mapLink.setProperty("srcDisplayName", monitorDetails.get("moDisplayName").toString());
                    mapLink.setProperty("destName", monitorDetails.get("targetName").toString());
                    mapLink.setProperty("wanRttTraffic", "yes");
                    if(lastAlarmModified.getProperty("MODTIME") != null) {
                        // MODTIME is read as epoch milliseconds and formatted with the pattern
                        // hh:mm:ss a MMM dd,yy in the default time zone and locale.
                        long millisec=Long.parseLong(lastAlarmModified.getProperty("MODTIME"));
                        Date aDate=new Date(millisec);
                        SimpleDateFormat dateFormat=new SimpleDateFormat("hh:mm:ss a MMM dd,yy");                        
                        mapLink.setProperty("LastAlarmTime", dateFormat.format(aDate).toString());
                        mapLink.setProperty("thresholdmsg", lastAlarmModified.getProperty("MMESSAGE"));
                        String source=mapLink.getProperty("source");
                        if(monitorType.equals("Echo")){
                            Map pathEchoMap = IPSLADBUtil.getInstance().getPathEchoMapUrl(source,millisec,probeId );
                            mapLink.setProperty("pathEchoUrl", (String)pathEchoMap.get("url"));
                        }
                    }
                    // VoipJitter probes get the VoIP data call and every other type gets the
                    // latest RTT data call; both write straight into mapLink using the TimeObject
                    // from getLastOneHour.
                    if(monitorType.equals("VoipJitter")) {
                        IPSLADBUtil.getInstance().getLastHourVoipData(probeId, mapLink, timeObj);
                    } else {
                        IPSLADBUtil.getInstance().getLatestRTTData(probeId, mapLink, timeObj);
                    }
                    mapLink.setProperty("monitorType", monitorType);
                    mapLink.setProperty("probeId", probeId);
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
            // The name from trafficMap takes precedence; only links without a traffic entry fall
            // back to the topology object's display name.
            if(intfDisplayName==null){
                intfDisplayName=intfObj.getDisplayName();
            }          
            mapLink.setProperty("intfDisplayName",intfDisplayName);
            String smartLabel = mapLink.getProperty("smartLabel");
            // With a smartLabel, the label is shortened to 20 and the composed name stays. Without
            // one, intfDisplayName is replaced by the plain topology display name, which drops any
            // "-ifName" suffix.
            if (smartLabel != null) {
                mapLink.setProperty("smartLabel", stringTrimmer(mapLink.getProperty("smartLabel"), 20));
            } else {
                mapLink.setProperty("intfDisplayName", intfObj.getDisplayName());
            }        
        }
    }
    
    /**
     * Shortens only strings whose trimmed length exceeds trimlimit. Each space-separated word
     * longer than trimlimit becomes its first trimlimit-2 characters plus "...", so a 25-character
     * word at limit 20 becomes 18 characters plus "..." (21 in all). Words are rejoined with
     * single spaces, so runs of spaces collapse. Shorter strings come back unchanged, surrounding
     * spaces included, and strToCheck must not be null.
     */
    private String stringTrimmer(String strToCheck, int trimlimit) {
        String tempStr = null;
        if (strToCheck.trim().length() > (trimlimit)) {
            StringBuffer sb = new StringBuffer();
            StringTokenizer strTokenzr = new StringTokenizer(strToCheck, " ");
            while (strTokenzr.hasMoreTokens()) {
                tempStr = strTokenzr.nextToken();
                if (tempStr.length() > trimlimit) {
                    sb.append(tempStr.substring(0, trimlimit - 2) + "...").append(" ");
                } else {
                    sb.append(tempStr).append(" ");
                }
            }
            return sb.toString().trim();
        }
        return strToCheck;
    }

    /**
     * Status 1 or 5 maps to status5.gif and 2 maps to status2.gif. Every other value, 0 included,
     * maps to status3.gif, the same image used when a link has no traffic entry.
     */
    private String getStatusImage(int status) {
        if ((status == 1) || (status == 5)) {
            return ("/webclient/devices/images/status5.gif");
        } else if (status == 2) {
            return ("/webclient/devices/images/status2.gif");
        } else {
            return ("/webclient/devices/images/status3.gif");
        }
    }
}
