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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ForecastTrendUtil {

    private Map<String, Object> getPDProps(String deviceName, String policyName, String index, String userName) {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Map<String, Object> pdProps = null;

        ArrayList<Object> psStmtValues = new ArrayList<>();
        ArrayList<Integer> psStmtValTypes = new ArrayList<>();
        try {
            // Looks up one polled-data row by device, polled-data name and policy name. Returns a
            // map with "id", "unit" and "numericType", or null when nothing matches or the query
            // fails, so callers must check for null.
            StringBuilder query = new StringBuilder("select temp.ID,temp.YAXISTEXT,temp.NUMERICTYPE from (select pd.ID,graph.YAXISTEXT,mo.PROBEID,mo.NAME,pd.name as pdname,mo.SITEID,pd.NUMERICTYPE,pd.SSAVE,pd.POLICYNAME from GRAPHDETAILS graph " +
                    "inner join GRAPHTOPOLLMAP map on graph.graphid=map.graphid " +
                    "inner join PolledData pd on map.pollid=pd.id inner join ManagedObject mo on pd.AGENT=mo.NAME) as temp ");

            // The user filter may add its own placeholders and values, which come before the three
            // added below. The bind lists must stay in the same order as the "?" marks in the
            // final SQL.
            if (userName != null) {
                query.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("temp.NAME", userName, psStmtValues, psStmtValTypes));
            }

            // Whether to join with AND or start a WHERE depends on whether any earlier filter
            // already added " WHERE ". This check must run after every optional filter has been
            // appended.
            if (query.indexOf(" WHERE ")!=-1) {
                query.append(" AND ");
            } else {
                query.append(" WHERE ");
            }
            query.append(" temp.NAME=? AND temp.pdname=? AND temp.POLICYNAME=? AND temp.pdname NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM') " +
                    "AND temp.ID NOT IN (SELECT pd.ID from PolledData pd INNER JOIN GRAPHTOPOLLMAP gtop on pd.ID=gtop.POLLID WHERE gtop.GRAPHID in (SELECT GRAPHID from MSSQLGRAPHS union all SELECT GRAPHID from ADGRAPHS UNION all  SELECT GRAPHID from XCHGMONITORS)) AND temp.NUMERICTYPE IN (1,3,-1) AND temp.SSAVE='true'");
            // The bind order is name, then pdname, then policy name, matching the placeholders
            // above. The index argument is bound to temp.pdname.
            psStmtValues.add(deviceName);
            psStmtValTypes.add(ReportUtil.STRING);
            psStmtValues.add(index);
            psStmtValTypes.add(ReportUtil.STRING);
            psStmtValues.add(policyName);
            psStmtValTypes.add(ReportUtil.STRING);
            stmt = ConnectionPool.getInstance().getPreparedStatement(query.toString());
            ReportUtil.addPreparedStatementValues(stmt, psStmtValues, psStmtValTypes);
            rs = stmt.executeQuery();
            // Only the first matching row is used. Any other rows are ignored.
            if (rs.next()) {
                pdProps = new HashMap<String, Object>();
                pdProps.put("id", rs.getLong(1));
                pdProps.put("unit", rs.getString(2));
                pdProps.put("numericType", rs.getInt(3));
            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "[::ForecastTrendUtil::] Exception in getPDProps " + stmt, ex);
        } finally {
            // The result set is closed before the statement that produced it. A failure while
            // closing is logged and does not change the return value.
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
        return pdProps;
    }

    /**
     * With no site or probe, no site or customer filter is applied. The user filter still applies.
     */
    public Map<Long, String> getDevicesForForecastTrend() {
        return getDevicesForForecastTrend(null, null);
    }

    /**
     * Returns MOID mapped to display name. The map is empty, not null, when nothing matches or an
     * error occurs. A non-numeric siteID or probeID makes Long.valueOf throw, which is caught here
     * and also yields an empty map.
     */
    public Map<Long, String> getDevicesForForecastTrend(final String siteID, final String probeID) {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Map<Long, String> props = new HashMap<Long, String>();
        try {
            StringBuilder query = new StringBuilder();
            ArrayList<Object> psStmtValues = new ArrayList<Object>();
            ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();

            query.append("select temp.MOID,temp.displayname from (select mo.MOID as moid,mo.displayname,pd.NAME as pdname,pd.PROTOCOL,pd.ID as pollid,mo.probeid,mo.SITEID,pd.NUMERICTYPE,mo.NAME,pd.SSAVE,mo.TYPE from GRAPHDETAILS graph " +
                          "inner join GRAPHTOPOLLMAP map on graph.graphid=map.graphid " +
                          "inner join PolledData pd on map.pollid=pd.id inner join ManagedObject mo on pd.AGENT=mo.NAME) as temp ");

            // The site/probe filter only applies on MSP or RMM central and when both IDs are
            // given. A siteID of "-1" selects the filter over all customers instead of one site.
            if ((NmsUtil.isMSPCentral || NmsUtil.isRMMCentral) && siteID != null && probeID != null) {
                StringBuilder mspCentral = new StringBuilder();
                mspCentral.append("-1".equals(siteID) ? CustomerHandler.getInstance().getCustomerFilter("temp") : CustomerHandler.getInstance().getCustomerFilter("temp", Long.valueOf(siteID)));
                // A probeID of "-1" means no probe restriction, so no placeholder or value is
                // added.
                if (!"-1".equals(probeID)) {
                    mspCentral.append(" WHERE temp.PROBEID=?");
                    psStmtValues.add(Long.valueOf(probeID));
                    psStmtValTypes.add(ReportUtil.LONG);
                }
                query.append(mspCentral.toString());
            }else if(NmsUtil.isOPMCentral && siteID != null){
                query.append( " WHERE temp.SITEID=?");
                psStmtValues.add(Long.valueOf(siteID));
                psStmtValTypes.add(ReportUtil.LONG);
            }

            // The filter is appended after the site/probe clause, so its bind values follow the
            // site or probe value.
            if (APIUtil.getInstance().getUserName() != null) {
                query.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("temp.name", APIUtil.getInstance().getUserName(), psStmtValues, psStmtValTypes));
            }
            if (query.indexOf(" WHERE ")!=-1) {
                query.append(" AND ");
            } else {
                query.append(" WHERE ");
            }
            query.append(" temp.pdname NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM') AND PROTOCOL IN ('WMI','SNMP','CLI','VIWebService','XenService','VIWMI','PrismAPI','UCS')  AND temp.pollid NOT IN " +
                        "(SELECT pd.ID from PolledData pd INNER JOIN GRAPHTOPOLLMAP gtop on pd.ID=gtop.POLLID WHERE gtop.GRAPHID in " +
                        "(SELECT GRAPHID from MSSQLGRAPHS union all SELECT GRAPHID from ADGRAPHS UNION all  SELECT GRAPHID from XCHGMONITORS)) AND temp.NUMERICTYPE IN (1,3,-1) AND temp.SSAVE='true' AND temp.TYPE NOT IN ('VMware-Datastore')");

            stmt = ConnectionPool.getInstance().getPreparedStatement(query.toString());
            ReportUtil.addPreparedStatementValues(stmt, psStmtValues, psStmtValTypes);
            OpManagerLogger.printLog(4, "[::ForecastTrendUtil::] getDevicesForForecastTrend query -> " + stmt.toString());
            rs = stmt.executeQuery();
            // The same MOID can appear once per matching poll row. Later rows overwrite earlier
            // ones with the same display name.
            while (rs.next()) {
                props.put(rs.getLong(1), rs.getString(2));
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "[::ForecastTrendUtil::] Exception while fetching device vs monitor list " + stmt, e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ee) {
                OpManagerLogger.printErr(1, "[::ForecastTrendUtil::] Exception in finally getDevicesForForecastTrend", ee);
            }
        }
        return props;
    }

    /**
     * Returns poll ID mapped to a label for each graph monitor on the named device. It uses the
     * same site, probe and user filtering as getDevicesForForecastTrend, plus a device-name match.
     */
    public Map<Long, String> getPerformanceMonitorsForDevice(final String moName, final String siteID, final String probeID) {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Map<Long, String> graphs = new HashMap<Long, String>();
        try {
            StringBuilder query = new StringBuilder();
            ArrayList<Object> psStmtValues = new ArrayList<Object>();
            ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();

            query.append("select distinct temp.graphname,temp.PROTOCOL,temp.pdname,temp.pollid,gt.GRAPHTYPENAME from (select mo.NAME as name,mo.displayname,graph.displayname as graphname,pd.PROTOCOL,pd.ID as pollid,pd.name as pdname,mo.probeid,mo.SITEID,pd.NUMERICTYPE,pd.SSAVE,graph.GRAPHTYPEID from GRAPHDETAILS graph " +
                          "inner join GRAPHTOPOLLMAP map on graph.graphid=map.graphid " +
                          "inner join PolledData pd on map.pollid=pd.id inner join ManagedObject mo on pd.AGENT=mo.NAME inner join GRAPHTYPE gt on graph.GRAPHTYPEID=gt.GRAPHTYPEID) as temp ");

            if ((NmsUtil.isMSPCentral || NmsUtil.isRMMCentral) && siteID != null && probeID != null) {
                StringBuilder mspCentral = new StringBuilder();
                mspCentral.append("-1".equals(siteID) ? CustomerHandler.getInstance().getCustomerFilter("temp") : CustomerHandler.getInstance().getCustomerFilter("temp", Long.valueOf(siteID)));
                if (!"-1".equals(probeID)) {
                    mspCentral.append(" WHERE temp.PROBEID=?");
                    psStmtValues.add(Long.valueOf(probeID));
                    psStmtValTypes.add(ReportUtil.LONG);
                }
                query.append(mspCentral.toString());
            }else if(NmsUtil.isOPMCentral && siteID != null){
                query.append( " WHERE temp.SITEID=?");
                psStmtValues.add(Long.valueOf(siteID));
                psStmtValTypes.add(ReportUtil.LONG);
            }

            if (APIUtil.getInstance().getUserName() != null) {
                query.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("temp.name", APIUtil.getInstance().getUserName(), psStmtValues, psStmtValTypes));
            }
            if (query.indexOf(" WHERE ")!=-1) {
                query.append(" AND ");
            } else {
                query.append(" WHERE ");
            }
            // moName is bound last because this clause comes after every optional filter's
            // placeholders.
            query.append(" temp.name=? AND temp.pdname NOT IN ('hrStorageType_RAM','hrStorageAllocationUnits_RAM','hrStorageUsed_RAM','hrStorageType','hrStorageAllocationUnits','esxTotal_RAM','vmUsed_RAM') AND PROTOCOL IN ('WMI','SNMP','CLI','VIWebService','XenService','VIWMI','PrismAPI','UCS')  AND temp.pollid NOT IN " +
                        "(SELECT pd.ID from PolledData pd INNER JOIN GRAPHTOPOLLMAP gtop on pd.ID=gtop.POLLID WHERE gtop.GRAPHID in " +
                        "(SELECT GRAPHID from MSSQLGRAPHS union all SELECT GRAPHID from ADGRAPHS UNION all  SELECT GRAPHID from XCHGMONITORS)) AND temp.NUMERICTYPE IN (1,3,-1) AND temp.SSAVE='true'");
            psStmtValues.add(moName);
            psStmtValTypes.add(ReportUtil.STRING);

            stmt = ConnectionPool.getInstance().getPreparedStatement(query.toString());
            ReportUtil.addPreparedStatementValues(stmt, psStmtValues, psStmtValTypes);
            OpManagerLogger.printLog(4, "[::ForecastTrendUtil::] getPerformanceMonitorsForDevice query -> " + stmt.toString());
            rs = stmt.executeQuery();
            String graphName, graphDisplayname, graphTypeName;
            Long pollid;
            while (rs.next()) {
                graphName = rs.getString(3);
                graphDisplayname = rs.getString(1);
                pollid = rs.getLong(4);
                graphTypeName = rs.getString(5);
                // Graphs of type "multiplenode" can map several polled-data rows to one graph, so
                // the pdname is added to tell them apart. For example, a graph display name "X"
                // with pdname "Y" over SNMP gives "X - Y (SNMP)". Other graph types give "X
                // (SNMP)".
                if (graphTypeName.equals("multiplenode")) {
                    graphDisplayname = NmsUtil.GetString(graphDisplayname) + " - " + graphName + " (" + rs.getString(2) + ")";
                } else {
                    graphDisplayname = NmsUtil.GetString(graphDisplayname) + " (" + rs.getString(2) + ")";
                }
                // Keys are poll IDs. A later row with the same poll ID replaces the earlier label.
                graphs.put(pollid, graphDisplayname);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "[::ForecastTrendUtil::] Exception while fetching device vs monitor list " + stmt, e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ee) {
                OpManagerLogger.printErr(1, "[::ForecastTrendUtil::] Exception in finally getMonitorsForForecastTrend", ee);
            }
        }
        return graphs;
    }

}
