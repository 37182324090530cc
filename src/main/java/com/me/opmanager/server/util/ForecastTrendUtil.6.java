package com.me.opmanager.server.util;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.remote.services.noc.CustomerHandler;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ForecastTrendUtil {

    /**
     * Every branch, including the default, resolves a resource key, so an unmatched monitor name
     * still gets the packet-count unit rather than null; monitorName must not be null.
     */
    private String getInterfaceUnit(String monitorName) {
        // This starting value is always overwritten by one of the branches below.
        String unit = NmsUtil.GetString("webclient.devices.intfgraph.traffic");
        if (monitorName.equals(NmsUtil.GetString("webclient.reports.type.interface_rx_traffic")) || monitorName.equals(NmsUtil.GetString("webclient.reports.type.interface_tx_traffic"))) {
            unit = NmsUtil.GetString("webclient.devices.intfgraph.traffic");
        } else if (monitorName.equals(NmsUtil.GetString("opmanagerclient.list.switchgraphsmenu.InterfaceRxUtilization")) || monitorName.equals(NmsUtil.GetString("opmanagerclient.list.graphsmenu.InterfaceTxUtilization"))) {
            unit = NmsUtil.GetString("Percentage");
        } else if (monitorName.equals(NmsUtil.GetString("Rx\\ Packets")) || monitorName.equals(NmsUtil.GetString("Tx\\ Packets"))) {
            unit = NmsUtil.GetString("ipsla.NumberofPacktets");
        }else if(monitorName.equals(NmsUtil.GetString("opmanagerclient.list.printergraphsmenu.InterfaceRxDiscards"))||monitorName.equals(NmsUtil.GetString("opmanagerclient.list.switchgraphsmenu.InterfaceTxDiscards")))
        {
            unit=NmsUtil.GetString("ipsla.NumberofPacktets");
        }
        else if(monitorName.equals(NmsUtil.GetString("webclient.reports.type.interface_rx_errors"))||monitorName.equals(NmsUtil.GetString("webclient.reports.type.interface_tx_errors")))
        {
            unit=NmsUtil.GetString("ipsla.NumberofPacktets");
        }
        else {
            unit = NmsUtil.GetString("ipsla.NumberofPacktets");
        }
        return unit;
    }

    private Long getInterfaceMOID(String customerID, String regionID, String interfaceMoName) {
        Long moid = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Object> psStmtValues = new ArrayList<>();
        ArrayList<Integer> psStmtValTypes = new ArrayList<>();
        try {
            StringBuilder query = new StringBuilder("Select temp.MOID from (Select mo.NAME,mo.MOID,ip.PARENTNODE,mo.PROBEID,mo.SITEID FROM ManagedObject mo INNER JOIN IpAddress ip on mo.NAME=ip.NAME) as temp ");
            String mspFilter = null;
            if (NmsUtil.isMSPCentral || NmsUtil.isRMMCentral) {
                // Only in MSP or RMM central mode are both IDs required; a null here ends the
                // lookup with null before any query runs.
                if (customerID == null || regionID == null) {
                    OpManagerLogger.printLog(1, "[::ForecastTrendUtil::] Either customerID or regionID is not available ");
                    return null;
                }
                StringBuilder filter = new StringBuilder();
                // A customerID of "-1" selects the filter for all customers; any other value must
                // parse as a long, or a NumberFormatException is caught below and null is
                // returned.
                filter.append(("-1".equals(customerID)) ? CustomerHandler.getInstance().getCustomerFilter("temp") : CustomerHandler.getInstance().getCustomerFilter("temp", Long.valueOf(customerID).longValue()));
                if (!"-1".equals(regionID)) {
                    // This filter opens the WHERE clause itself, so the later name condition is
                    // joined to it with AND.
                    filter.append(" WHERE temp.PROBEID=?");
                    psStmtValues.add(Long.valueOf(regionID));
                    psStmtValTypes.add(ReportUtil.LONG);
                }
                mspFilter = filter.toString();
                query.append(mspFilter);
            }
            if (APIUtil.getInstance().getUserName() != null) {
                query.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("temp.PARENTNODE", APIUtil.getInstance().getUserName(), psStmtValues, psStmtValTypes));
            }
            // Only a " WHERE " already present in the built text decides between AND and WHERE, so
            // each filter appended above must either open its own WHERE or begin with AND, never
            // rely on one that is not there.
            if (query.indexOf(" WHERE ") != -1) {
                query.append(" AND ");
            } else {
                query.append(" WHERE ");
            }
            query.append(" temp.NAME=?");
            psStmtValues.add(interfaceMoName);
            psStmtValTypes.add(ReportUtil.STRING);
            stmt = ConnectionPool.getInstance().getPreparedStatement(query.toString());
            ReportUtil.addPreparedStatementValues(stmt, psStmtValues, psStmtValTypes);
            rs = stmt.executeQuery();
            // Only the first matching row is used; if several managed objects share the name,
            // which one is returned depends on database order.
            if (rs.next()) {
                moid = rs.getLong(1);
                return moid;
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "[::ForecastTrendUtil::] Exception getInterfacemoid " + stmt, e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ee) {
                OpManagerLogger.printErr(1, "[::ForecastTrendUtil::] Exception getInterfacemoid->finally ", ee);
            }
        }
        // Null covers no match, a failed query and a missing customer or region ID alike, so
        // callers cannot tell these cases apart.
        return null;
    }

    /**
     * Same lookup as the overload above but without customer or probe scoping, for use outside
     * central mode.
     */
    private Long getInterfaceMOID(String interfaceMoName) {
        Long moid = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Object> psStmtValues = new ArrayList<>();
        ArrayList<Integer> psStmtValTypes = new ArrayList<>();
        try {
            StringBuilder query = new StringBuilder("Select temp.MOID from (Select mo.NAME,mo.MOID,ip.PARENTNODE,mo.PROBEID,mo.SITEID FROM ManagedObject mo INNER JOIN IpAddress ip on mo.NAME=ip.NAME) as temp ");
            if (APIUtil.getInstance().getUserName() != null) {
                query.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("temp.PARENTNODE", APIUtil.getInstance().getUserName(), psStmtValues, psStmtValTypes));
            }
            if (query.indexOf(" WHERE ") != -1) {
                query.append(" AND ");
            } else {
                query.append(" WHERE ");
            }
            query.append(" temp.NAME=?");
            psStmtValues.add(interfaceMoName);
            psStmtValTypes.add(ReportUtil.STRING);
            stmt = ConnectionPool.getInstance().getPreparedStatement(query.toString());
            ReportUtil.addPreparedStatementValues(stmt, psStmtValues, psStmtValTypes);
            rs = stmt.executeQuery();
            if (rs.next()) {
                moid = rs.getLong(1);
                return moid;
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "[::ForecastTrendUtil::] Exception getInterfacemoid " + stmt, e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ee) {
                OpManagerLogger.printErr(1, "[::ForecastTrendUtil::] Exception getInterfacemoid->finally ", ee);
            }
        }
        return null;
    }

    /**
     * Returns null when a central-mode ID is missing, an empty map when no row matches or the
     * query fails, and a map with display fields otherwise.
     */
    public Map<String, String> getAdditionalData(String moid, Long pollID, String siteID, String userName, String probeID) {
        Map<String, String> additionalData = new HashMap<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Object> psStmtValues = new ArrayList<>();
        ArrayList<Integer> psStmtValTypes = new ArrayList<>();
        try {
            StringBuilder query = new StringBuilder("select mo.displayname as modisplayname,graph.displayname,pd.protocol,graph.YAXISTEXT,mo.name as moname,gt.GRAPHTYPENAME,pd.NAME from ManagedObject mo inner join PolledData pd on mo.NAME=pd.AGENT inner join graphtopollmap map on pd.id=map.pollid inner join GraphDetails graph on graph.graphid=map.graphid inner join GRAPHTYPE gt on graph.GRAPHTYPEID=gt.GRAPHTYPEID ");
            String mspFilter = null;
            if (NmsUtil.isMSPCentral || NmsUtil.isRMMCentral) {
                if (siteID == null || probeID == null) {
                    OpManagerLogger.printLog(1, "[::ForecastTrendUtil::] Either siteID or probeID is not available ");
                    return null;
                }
                StringBuilder filter = new StringBuilder();
                // A siteID of "-1" means no single site; any other value must parse as a long.
                filter.append(("-1".equals(siteID)) ? CustomerHandler.getInstance().getCustomerFilter("mo") : CustomerHandler.getInstance().getCustomerFilter("mo", Long.valueOf(siteID).longValue()));
                if (!"-1".equals(probeID)) {
                    filter.append(" AND mo.PROBEID=?");
                    psStmtValues.add(Long.valueOf(probeID));
                    psStmtValTypes.add(ReportUtil.LONG);
                }
                mspFilter = filter.toString();
                query.append(mspFilter);
            } else if (NmsUtil.isOPMCentral) {
                if (siteID == null) {
                    OpManagerLogger.printLog(1, "[::ForecastTrendUtil::] siteID is not available ");
                    return null;
                }
                // This appends AND with no WHERE of its own, so the statement is only valid if a
                // WHERE comes before it; the base query above has none.
                query.append(" AND mo.SITEID=?");
                psStmtValues.add(Long.valueOf(siteID));
                psStmtValTypes.add(ReportUtil.LONG);
            }
            if (userName != null) {
                query.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("mo.NAME", userName, psStmtValues, psStmtValTypes));
            }
            // The match is for "WHERE" without surrounding spaces, so any occurrence in the joined
            // text or the appended filters counts; case matters, so a lowercase "where" is not
            // seen and a second WHERE would be added.
            if (query.indexOf("WHERE") != -1) {
                query.append(" AND ");
            } else {
                query.append(" WHERE ");
            }
            // Parameters are bound by list position, so the values must be added in the same order
            // as their placeholders appear: the site and probe filters first, then any user filter
            // values, then MOID and poll ID.
            query.append("mo.MOID=? and pd.ID=? AND pd.NUMERICTYPE IN (1,3,-1) AND pd.SSAVE='true'");
            // moid must parse as a long; a non-numeric value throws before the statement is
            // prepared and the method returns an empty map.
            psStmtValues.add(Long.valueOf(moid));
            psStmtValTypes.add(ReportUtil.LONG);
            psStmtValues.add(pollID);
            psStmtValTypes.add(ReportUtil.LONG);
            stmt = ConnectionPool.getInstance().getPreparedStatement(query.toString());
            ReportUtil.addPreparedStatementValues(stmt, psStmtValues, psStmtValTypes);
            OpManagerLogger.printLog(4, "[ForecastTrendUtil] :: additionaldata query is " + stmt.toString());

            rs = stmt.executeQuery();
            if (rs.next()) {
                String graphDisplayname = rs.getString(2);
                String graphName = rs.getString(7);
                String graphType = rs.getString(6);
                // graphType comes straight from the row, so a null GRAPHTYPENAME throws here and
                // leaves the map empty.
                if (graphType.equals("multiplenode")) {
                    // Multiple-node graphs also show the polled data name, so graphs that share a
                    // display name can be told apart; the protocol is always added in parentheses.
                    graphDisplayname = NmsUtil.GetString(graphDisplayname) + " - " + graphName + " (" + rs.getString(3) + ")";
                } else {
                    graphDisplayname = NmsUtil.GetString(graphDisplayname) + " (" + rs.getString(3) + ")";
                }
                // The chart title pattern is filled with the graph label as argument 0 and the
                // device display name as argument 1.
                Object[] args = {graphDisplayname, rs.getString(1)};
                additionalData.put("displayName", MessageFormat.format(NmsUtil.GetString("webclient.devices.realtime.chartTitle"), args));
                additionalData.put("source", rs.getString(5));
                additionalData.put("graphDisplayname", graphDisplayname);
                additionalData.put("type", "Device");
                additionalData.put("xAxis", NmsUtil.GetString("webclient.devices.intftypes.time"));
                // YAXISTEXT is stored as a resource key and is resolved to display text here.
                additionalData.put("yAxis", NmsUtil.GetString(rs.getString(4)));
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "[::ForecastTrendUtil::] Exception in getPDProps " + stmt, ex);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ee) {
                OpManagerLogger.printErr(1, "[::ForecastTrendUtil::] Exception in finally getPDProps", ee);
            }
        }
        return additionalData;
    }

    /**
     * Looks up the same display fields by device name, policy and poll index, without any site or
     * probe scoping.
     */
    public Map<String, String> getAdditionalData(String deviceName, String policyName, String index, String userName) {
        Map<String, String> additionalData = new HashMap<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Object> psStmtValues = new ArrayList<>();
        ArrayList<Integer> psStmtValTypes = new ArrayList<>();
        try {
            StringBuilder query = new StringBuilder("select mo.displayname as modisplayname,graph.displayname,pd.protocol,graph.YAXISTEXT,gt.GRAPHTYPENAME,pd.NAME from ManagedObject mo inner join PolledData pd on mo.NAME=pd.AGENT inner join graphtopollmap map on pd.id=map.pollid inner join GraphDetails graph on graph.graphid=map.graphid inner join GRAPHTYPE gt on graph.GRAPHTYPEID=gt.GRAPHTYPEID ");
            if (userName != null) {
                query.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("mo.NAME", userName, psStmtValues, psStmtValTypes));
            }
            if (query.indexOf("WHERE") != -1) {
                query.append(" AND ");
            } else {
                query.append(" WHERE ");
            }
            // The order of the three values added below must match these placeholders: device
            // name, index, policy name.
            query.append("mo.name=? and pd.name=? AND pd.POLICYNAME=? AND pd.NUMERICTYPE IN (1,3,-1) AND pd.SSAVE='true'");
            psStmtValues.add(deviceName);
            psStmtValTypes.add(ReportUtil.STRING);
            psStmtValues.add(index);
            psStmtValTypes.add(ReportUtil.STRING);
            psStmtValues.add(policyName);
            psStmtValTypes.add(ReportUtil.STRING);

            stmt = ConnectionPool.getInstance().getPreparedStatement(query.toString());
            ReportUtil.addPreparedStatementValues(stmt, psStmtValues, psStmtValTypes);
            OpManagerLogger.printLog(4, "[ForecastTrendUtil] :: additionaldata query is " + stmt.toString());
            rs = stmt.executeQuery();
            if (rs.next()) {
                String graphDisplayname = rs.getString(2);
                // This query has no moname column: GRAPHTYPENAME is column 5, pd.NAME column 6
                String graphName = rs.getString(6);
                String graphType = rs.getString(5);
                if (graphType.equals("multiplenode")) {
                    graphDisplayname = NmsUtil.GetString(graphDisplayname) + " - " + graphName + " (" + rs.getString(3) + ")";
                } else {
                    graphDisplayname = NmsUtil.GetString(graphDisplayname) + " (" + rs.getString(3) + ")";
                }
                Object[] args = {graphDisplayname, rs.getString(1)};
                additionalData.put("displayName", MessageFormat.format(NmsUtil.GetString("webclient.devices.realtime.chartTitle"), args));
                // The source is the device name passed in, not a column read from the row.
                additionalData.put("source", deviceName);
                additionalData.put("graphDisplayname", graphDisplayname);
                additionalData.put("type", "Device");
                additionalData.put("xAxis", NmsUtil.GetString("webclient.devices.intftypes.time"));
                additionalData.put("yAxis", NmsUtil.GetString(rs.getString(4)));

            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "[::ForecastTrendUtil::] Exception in getPDProps " + stmt, ex);
        } finally {            
            try {
                    if (rs != null) {
                        rs.close();
                    }
                    if (stmt != null) {
                        stmt.close();
                    }
            } catch (Exception ee) {
                OpManagerLogger.printErr(1, "[::ForecastTrendUtil::] Exception in finally getPDProps", ee);
            }
        }
        return additionalData;
    }
}
