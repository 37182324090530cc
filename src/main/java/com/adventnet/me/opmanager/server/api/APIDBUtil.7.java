package com.adventnet.me.opmanager.server.api;

import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.server.cache.PolledDataCache;
import com.me.opmanager.server.cache.PolledDataCacheHandler;
import com.me.opmanager.server.cache.PolledDataCacheUtil;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class APIDBUtil {

    public Map getDeviceAvailMap() {
        ResultSet rs = null;
        PreparedStatement ps = null;
        Map<String, Map> devAvailMap = null;
        Map availProp = null;
        String statsTableName = ReportUtil.getInstance().getTodayRawTableName(0L);
        try {
            // Rows are grouped by PARENTOBJ and PERIOD, so a device can appear several times. Each
            // put replaces the previous value, and the last row read for a device wins.
            String query = "select PARENTOBJ, avg(VAL) As PACKETLOSS from Polleddata INNER JOIN " + statsTableName + " ON POLLID=ID AND PolledData.NAME='stat' AND OID='2.2.1.16' AND INSTANCE='Packet_Loss' group by PARENTOBJ, PERIOD";
            if (Boolean.valueOf(NmsUtil.getParameter("PACKETLOSS_LASTCOLLECTED"))) {
                if (PolledDataCacheUtil.isCacheEnabled()) {
                    query = "select PARENTOBJ, ID, PROTOCOL from Polleddata where NAME='stat' AND OID='2.2.1.16'";
                }
                else {
                    String subQuery = "Select POLLID, MAX(TTIME) as MAXTIME from " + statsTableName + " where INSTANCE='Packet_Loss' group by POLLID";
                    // Joins each POLLID to the sample at its latest TTIME. Several samples sharing
                    // that time give several rows.
                    query = "Select PARENTOBJ, VAL as PACKETLOSS from (" + subQuery + ") as maxTimes inner join " + statsTableName + " st on maxTimes.POLLID=st.POLLID and st.TTIME=maxTimes.MAXTIME and st.INSTANCE='Packet_Loss' inner join PolledData pd on maxTimes.POLLID=pd.ID AND pd.NAME='stat' AND OID='2.2.1.16'";
                }
            }
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(query.toString());
            rs = this.getResultSet(ps);
            devAvailMap = new LinkedHashMap<String, Map>();
            // Repeats the checks made when building the query, so rows are read with the columns
            // that query returns. If the parameter or cache state changes in between, the column
            // lookup throws and the map built so far is returned.
            if (Boolean.valueOf(NmsUtil.getParameter("PACKETLOSS_LASTCOLLECTED")) && PolledDataCacheUtil.isCacheEnabled()) {
                // Packet loss is taken from the last collected value held in the polled data cache
                while (rs.next()) {
                    final long id = rs.getLong("ID");
                    final String protocol = rs.getString("PROTOCOL");
                    final String parentObj = rs.getString("PARENTOBJ");
                    boolean valPresent = false;
                    int packetLoss = -1;
                    final PolledDataCache pdc = PolledDataCacheHandler.getInstance().getPolledData(id, protocol);
                    if (pdc != null) {
                        // Holds the cache entry's lock while reading its last collected values.
                        synchronized (pdc) {
                            final Object lastCollValObj = pdc.getLastCollectedValue();
                            if (lastCollValObj != null && lastCollValObj instanceof Map) {
                                final Map<String, Object> lastCollValsMap = (Map<String, Object>)lastCollValObj;
                                final Object valObj = lastCollValsMap.get("Packet_Loss");
                                if (valObj != null) {
                                    if (valObj instanceof Long) {
                                        // intValue truncates, so a Double of 2.9 gives 2.
                                        packetLoss = ((Long)valObj).intValue();
                                        valPresent = true;
                                    }
                                    else if (valObj instanceof Double) {
                                        packetLoss = ((Double)valObj).intValue();
                                        valPresent = true;
                                    }
                                }
                            }
                        }
                    }
                    // On the cache path, a device with no usable Packet_Loss value is left out of
                    // the map instead of being stored as -1.
                    if (valPresent) {
                        availProp = new HashMap();
                        availProp.put("PACKETLOSS", packetLoss);
                        devAvailMap.put(parentObj, availProp);
                    }
                }
            }
            else {
                while (rs.next()) {
                    int packetLoss = -1;
                    // rs.getInt returns 0 when the average is SQL NULL, so such a device is stored
                    // with 0 rather than -1.
                    final String packetLossStr = String.valueOf(rs.getInt("PACKETLOSS"));
                    if (packetLossStr != null && !packetLossStr.trim().equalsIgnoreCase("null") && !packetLossStr.trim().equals("")) {
                        try {
                            // The int cast binds before the multiply, so this only truncates: 12.7
                            // becomes 12, not 12.7.
                            packetLoss = ((int)Float.parseFloat(packetLossStr) * 10) / 10;
                        }
                        catch (NumberFormatException nfe) {
                            nfe.printStackTrace();
                        }
                    }
                    availProp = new HashMap();
                    availProp.put("PACKETLOSS", packetLoss);
                    devAvailMap.put(rs.getString("PARENTOBJ"), availProp);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            // Returns whatever was collected before the failure, or null if it failed before the
            // map was created.
            return devAvailMap;
        }
        finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return devAvailMap;
    }

    public Map getDeviceVsIntfMap(String category) {
        ResultSet rs = null;
        PreparedStatement ps = null;
        // Keyed by interface details with the device name as the value. Two interfaces with
        // identical fields collapse into one entry. Insertion order follows IFINDEX.
        Map<Map, String> deviceVsIntfMap = new LinkedHashMap<Map, String>();
        List intfList = null;
        try {
            String intfQuery = "select PARENTNODE, SNMPINTERFACE.NAME,DISPLAYNAME,STATUS,case when IFADMINSTATUS=1 then 'Up' when IFADMINSTATUS=2 then 'Down' when IFADMINSTATUS=3 then 'Testing' when IFADMINSTATUS=4 then 'Unknown' when IFADMINSTATUS=5 then 'Dormant' when IFADMINSTATUS=6 then 'Not Present' else 'NA' end as IFADMINSTATUS,case when IFOPERSTATUS=1 then 'Up' when IFOPERSTATUS=2 then 'Down' when IFOPERSTATUS=3 then 'Testing' when IFOPERSTATUS=4 then 'Unknown' when IFOPERSTATUS=5 then 'Dormant' when IFOPERSTATUS=6 then 'Not Present' else 'NA' end as IFOPERSTATUS,MANAGEDOBJECT.MOID from SNMPINTERFACE INNER JOIN IPADDRESS ON SNMPINTERFACE.NAME=IPADDRESS.NAME LEFT JOIN MANAGEDOBJECT ON MANAGEDOBJECT.NAME=SNMPINTERFACE.NAME";
            if (category != null && !category.trim().equals("")) {
                // The IN list is bound below with one parameter per comma-separated element. Note
                // that "a,b," splits into two elements.
                intfQuery = intfQuery + " LEFT JOIN OPMANAGEROBJECT ON OPMANAGEROBJECT.NAME=PARENTNODE WHERE CATEGORY IN " + this.getInCondtionPS(category);
            }
            intfQuery += " ORDER BY IFINDEX";
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(intfQuery);
            if (category != null && !category.trim().equals("")) {
                int i = 1;
                for (final String elem : category.split(",")) {
                    ps.setString(i++, elem);
                }
            }
            rs = this.getResultSet(ps);
            while (rs.next()) {
                final Map intfMap = new HashMap();
                intfMap.put("ifName", rs.getString(2));
                intfMap.put("ifDispName", rs.getString(3));
                intfMap.put("ifStatus", rs.getInt(4));
                intfMap.put("ifAdminStatus", NmsUtil.GetString(rs.getString(5)));
                intfMap.put("ifOperStatus", NmsUtil.GetString(rs.getString(6)));
                intfMap.put("moid", rs.getLong(7));
                // A null PARENTNODE is stored as an empty device name.
                final String deviceName = (rs.getString(1) != null) ? rs.getString(1) : "";
                deviceVsIntfMap.put(intfMap, deviceName);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return deviceVsIntfMap;
        }
        finally {
            OpManagerDBUtil.getInstance().closeResultSetAndStmt(rs, ps);
        }
        return deviceVsIntfMap;
    }

}
