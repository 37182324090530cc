package com.adventnet.me.opmanager.server.api;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.management.transaction.UserTransactionException;
import com.adventnet.me.opmanager.server.util.GroupUserUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.TopoDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.store.NmsStorageException;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.itomee.OpmeeHandler;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class APIDBUtil {

    /**
     * Lists the devices of one vendor as Properties holding name, displayName, status and type,
     * sorted by display name. A bview group restricts the list by group membership. Without one, a
     * userName restricts it through getQueryFilterIfBVUser.
     */
    public List getWidgetDeviceListForVendor(String deviceType, String venID, Properties props) throws Exception {
        ArrayList psStmtValues = null;
        ArrayList<Integer> psStmtValTypes = null;
        ResultSet rs = null;
        PreparedStatement ps = null;
        List toRet = new ArrayList();
        try {
            StringBuilder query = new StringBuilder();
            psStmtValues = new ArrayList();
            psStmtValTypes = new ArrayList<>();
            // The customerId and category filters are appended straight after this text, so they
            // become extra conditions of the inner join's ON clause. A missing vendor id becomes
            // -1, so a venID of "-1" selects devices with no vendor.
            query.append("select * from (select DISPLAYNAME,STATUS,mo.NAME,case when vendorid is NULL then -1 else vendorid end as vendorid from ManagedObject mo inner join OpManagerObject oo on mo.NAME=oo.NAME ");
            Object val = null;
            if ((val = props.get("customerId")) != null) {
                query.append("and mo.SITEID = ? ");
                psStmtValues.add(val);
                psStmtValTypes.add(TopoDBUtil.LONG);
            }
            if ((val = props.get("category")) != null) {
                query.append("and oo.CATEGORY = ? ");
                psStmtValues.add(val);
                psStmtValTypes.add(TopoDBUtil.STRING);
            }
            Object bView = null;
            if ((bView = props.get("bview")) != null) {
                query.append("INNER JOIN GroupTable as GT ON mo.NAME=GT.MEMBERNAME AND GT.NAME= ? ");
                psStmtValues.add(bView);
                psStmtValTypes.add(TopoDBUtil.STRING);
            } else if ((val = props.get("userName")) != null) {
                query.append(getQueryFilterIfBVUser("mo.NAME")).append(" ");
                psStmtValues.add(val);
                psStmtValTypes.add(TopoDBUtil.STRING);
            }
            // Placeholders are bound in the order their values were added: customerId, category,
            // then bview or userName, with venID last. A new filter must add its value and type at
            // the same point it adds its "?".
            query.append(") as t where t.vendorid = ?").append(" order by displayname");
            psStmtValues.add(venID);
            psStmtValTypes.add(TopoDBUtil.LONG);
            rs = TopoDBUtil.getInstance().getResultSet(ps, query.toString(), psStmtValues, psStmtValTypes);
            // Columns are read by position, so the inner select list must keep DISPLAYNAME,
            // STATUS, NAME, vendorid in that order. "type" receives the vendor id.
            while (rs.next()) {
                Properties prop = new Properties();
                prop.put("name", rs.getObject(3));
                prop.put("displayName", rs.getObject(1));
                prop.put("status", rs.getObject(2));
                prop.put("type", rs.getObject(4));
                toRet.add(prop);
            }
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException se) {
                    OpManagerLogger.printErr(1, "SQLException occured while getting devicelist for vendor", se);
                }
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException se) {
                    OpManagerLogger.printErr(1, "SQLException occured while getting devicelist for vendor", se);
                }
            }
            return toRet;
        } catch (UserTransactionException e) {
            OpManagerLogger.printErr(1, "UserTransactionException occured while getting devicelist for vendor", e);
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException se) {
                    OpManagerLogger.printErr(1, "SQLException occured while getting devicelist for vendor", se);
                }
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException se) {
                    OpManagerLogger.printErr(1, "SQLException occured while getting devicelist for vendor", se);
                }
            }
            return toRet;
        } catch (NmsStorageException e2) {
            OpManagerLogger.printErr(1, "NmsStorageException occured while getting devicelist for vendor", e2);
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException se2) {
                    OpManagerLogger.printErr(1, "SQLException occured while getting devicelist for vendor", se2);
                }
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException se22) {
                    OpManagerLogger.printErr(1, "SQLException occured while getting devicelist for vendor", se22);
                }
            }
            return toRet;
        } catch (SQLException e3) {
            OpManagerLogger.printErr(1, "SQLException occured while getting devicelist for vendor", e3);
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException se3) {
                    OpManagerLogger.printErr(1, "SQLException occured while getting devicelist for vendor", se3);
                }
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException se32) {
                    OpManagerLogger.printErr(1, "SQLException occured while getting devicelist for vendor", se32);
                }
            }
            return toRet;
        } catch (Throwable th) {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException se4) {
                    OpManagerLogger.printErr(1, "SQLException occured while getting devicelist for vendor", se4);
                }
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException se5) {
                    OpManagerLogger.printErr(1, "SQLException occured while getting devicelist for vendor", se5);
                }
            }
            // Throwables outside the caught types are rethrown after closing. The caught ones
            // return whatever rows were already collected.
            throw th;
        }
    }

    /**
     * Counts top-level URL monitors. On MSP or RMM central the count is limited to one probe and
     * site unless either id is "-1". Returns the count so far, 0 unless the query finished, when
     * the database call fails. A non-numeric id is rethrown after closing.
     */
    public int getURLMonitorsCount(String customerID, String regionID) {
        ResultSet rs = null;
        PreparedStatement stmt = null;
        int count = 0;
        try {
            // PARENTKEY is compared with the text 'NULL', not tested with IS NULL, so only rows
            // storing that literal are counted.
            String query = "Select count(*) from ManagedObject where TYPE='URL' and PARENTKEY='NULL'";
            // This condition is repeated at the binding step below, and both must stay identical.
            // Otherwise the statement has placeholders with no values, or values with no
            // placeholders.
            if ((NmsUtil.isMSPCentral || NmsUtil.isRMMCentral) && !"-1".equals(customerID) && !"-1".equals(regionID)) {
                query = query + " and probeid = ? and siteid = ?";
            }
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            if ((NmsUtil.isMSPCentral || NmsUtil.isRMMCentral) && !"-1".equals(customerID) && !"-1".equals(regionID)) {
                // regionID binds to probeid and customerID to siteid. A "-1" in either one turns
                // off this scoping.
                stmt.setLong(1, Long.parseLong(regionID));
                stmt.setLong(2, Long.parseLong(customerID));
            }
            rs = getResultSet(stmt);
            if (rs.next()) {
                count = rs.getInt(1);
            }
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    OpManagerLogger.printErr(1, "SQLException occured while getting url monitors count", e);
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            return count;
        } catch (UserTransactionException e3) {
            OpManagerLogger.printErr(1, "UserTransactionException occured while getting url monitors count", e3);
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e4) {
                    OpManagerLogger.printErr(1, "SQLException occured while getting url monitors count", e4);
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e22) {
                    e22.printStackTrace();
                }
            }
            return count;
        } catch (NmsStorageException e5) {
            OpManagerLogger.printErr(1, "NmsStorageException occured while getting url monitors count", e5);
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e6) {
                    OpManagerLogger.printErr(1, "SQLException occured while getting url monitors count", e6);
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e222) {
                    e222.printStackTrace();
                }
            }
            return count;
        } catch (SQLException e7) {
            OpManagerLogger.printErr(1, "SQLException occured while getting url monitors count", e7);
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e8) {
                    OpManagerLogger.printErr(1, "SQLException occured while getting url monitors count", e8);
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e2222) {
                    e2222.printStackTrace();
                }
            }
            return count;
        } catch (Throwable th) {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e9) {
                    OpManagerLogger.printErr(1, "SQLException occured while getting url monitors count", e9);
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e22222) {
                    e22222.printStackTrace();
                }
            }
            throw th;
        }
    }

    /**
     * Counts top-level logical groups. The count is limited to the interface group user's groups
     * when a login ID exists. Any exception is logged and yields 0.
     */
    public int getLogicalGroupCount() {
        ResultSet rs = null;
        PreparedStatement ps = null;
        int count = 0;
        try {
            ArrayList psStmtValues = new ArrayList();
            ArrayList<Integer> psStmtValTypes = new ArrayList<>();
            StringBuilder sb = new StringBuilder("Select count(*) from ManagedObject");
            Long loginID = GroupUserUtil.getInstance().getIntfGroupUserLoginID();
            if (loginID != null) {
                // The group filter goes before the WHERE clause and carries one placeholder, bound
                // to loginID. Without a login ID the count covers all logical groups.
                sb.append(GroupUserUtil.getInstance().getQueryFilterForGroup("ManagedObject.NAME"));
                psStmtValues.add(loginID);
                psStmtValTypes.add(TopoDBUtil.LONG);
            }
            sb.append(" where ManagedObject.TYPE = 'LogicalGroup' and ManagedObject.PARENTKEY = 'NULL'");
            rs = TopoDBUtil.getInstance().getResultSet(ps, sb.toString(), psStmtValues, psStmtValTypes);
            if (rs.next()) {
                count = rs.getInt(1);
            }
        } catch (UserTransactionException e) {
            OpManagerLogger.printErr(1, "UserTransactionException occured while getting url monitors count", e);
        } catch (NmsStorageException e2) {
            OpManagerLogger.printErr(1, "NmsStorageException occured while getting url monitors count", e2);
        } catch (SQLException e3) {
            OpManagerLogger.printErr(1, "SQLException occured while getting url monitors count", e3);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return count;
    }

    /**
     * Same as the five-argument form with every exclusion off.
     */
    public Map getScriptTemplateAssociatedDevicesList(String graphID, boolean isAgentSupport) {
        return getScriptTemplateAssociatedDevicesList(graphID, isAgentSupport, false);
    }

    /**
     * Same as the five-argument form with the access point and IPMI exclusions off.
     */
    public Map getScriptTemplateAssociatedDevicesList(String graphID, boolean isAgentSupport, boolean excludeStorageDeviceForPerfMonitor) {
        return getScriptTemplateAssociatedDevicesList(graphID, isAgentSupport, excludeStorageDeviceForPerfMonitor, false, false);
    }

    /**
     * Splits devices into "selectedDevices", those already associated with graphID, and
     * "remainingDevices". Both map device name to display name. On server role 1 no query runs:
     * the probe name to display name map is returned as remaining and an empty map as selected.
     */
    public Map getScriptTemplateAssociatedDevicesList(String graphID, boolean isAgentSupport, boolean excludeStorageDeviceForPerfMonitor, boolean isAccessPointCategoryExcluded, boolean isIPMICategoryExcluded) {
        Map toRet = new HashMap();
        ResultSet rs = null;
        if (NmsUtil.getServerRole() == 1) {
            toRet.put("remainingDevices", OpmeeHandler.getInstance().getProbeNameVsDisplayName());
            toRet.put("selectedDevices", new LinkedHashMap());
            return toRet;
        }
        // The type and agent-type filters sit in the inner join's ON clause, so they drop devices
        // before the category joins. Windows types are also left out when agent support is set.
        StringBuffer deviceListQry = new StringBuffer().append("select ManagedObject.NAME,ManagedObject.DISPLAYNAME,POLLS.ID from ManagedObject inner join OpManagerObject on OpManagerObject.NAME=ManagedObject.NAME and ManagedObject.TYPE not like 'Unknown' and ManagedObject.TYPE not like 'ESXServer'");
        if (isAgentSupport) {
            deviceListQry.append(" and ManagedObject.TYPE not like 'Windows%'");
        }
        deviceListQry.append(" and OpManagerObject.AGENTTYPE!='MON-AGENT'");
        // The only placeholder in this query is the graph id inside the POLLS subquery. A device
        // with a poll mapped to that graph gets a non-null POLLS.ID. Every other device gets a
        // null ID from the outer left join.
        deviceListQry.append(" left join CategoryDefinition on CategoryDefinition.CATEGORYNAME=OpManagerObject.CATEGORY left join ParentCategory on ParentCategory.CATEGORYID=CategoryDefinition.CATEGORYID left join (select ID,PARENTOBJ from PolledData left join GRAPHTOPOLLMAP on PolledData.ID=GRAPHTOPOLLMAP.POLLID where GRAPHTOPOLLMAP.GRAPHID=?) as POLLS on POLLS.PARENTOBJ=OpManagerObject.NAME");
        if (isAgentSupport) {
            deviceListQry.append(" where (CategoryDefinition.CATEGORYNAME in ('Server','Desktop','DomainController') or ParentCategory.PARENTNAME in ('Server','Desktop','DomainController'))");
        }
        // The first exclusion opens with "where" unless the agent-support filter already did. Each
        // later exclusion adds "and" only when an earlier one was written. With agent support off
        // and only IPMI excluded, this yields " where (upper(OpManagerObject.CATEGORY)!='IPMI')".
        if (excludeStorageDeviceForPerfMonitor || isAccessPointCategoryExcluded || isIPMICategoryExcluded) {
            if (isAgentSupport) {
                deviceListQry.append(" and");
            } else {
                deviceListQry.append(" where");
            }
            if (excludeStorageDeviceForPerfMonitor) {
                // A device whose CATEGORY is NULL fails these != tests under SQL null rules and is
                // dropped.
                deviceListQry.append(" (upper(OpManagerObject.CATEGORY)!='RAID' and upper(OpManagerObject.CATEGORY)!='FCSWITCH' and upper(OpManagerObject.CATEGORY)!='TAPELIBRARY')");
            }
            if (isAccessPointCategoryExcluded) {
                deviceListQry.append(excludeStorageDeviceForPerfMonitor ? " and" : "");
                deviceListQry.append(" (upper(OpManagerObject.CATEGORY)!='WIRELESSACCESSPOINT')");
            }
            if (isIPMICategoryExcluded) {
                deviceListQry.append((excludeStorageDeviceForPerfMonitor || isAccessPointCategoryExcluded) ? " and" : "");
                deviceListQry.append(" (upper(OpManagerObject.CATEGORY)!='IPMI')");
            }
        }
        deviceListQry.append(" order by ManagedObject.DISPLAYNAME");
        OpManagerLogger.printLog(4, "Query to get device list for script monitor bulk association: " + deviceListQry);
        PreparedStatement stmt = null;
        try {
            try {
                stmt = ConnectionPool.getInstance().getPreparedStatement(deviceListQry.toString());
                stmt.setLong(1, Long.parseLong(graphID));
                rs = stmt.executeQuery();
                Map deviceList = new LinkedHashMap();
                Map selDeviceList = new LinkedHashMap();
                // A device with several polls for the graph returns several rows. Keying by NAME
                // keeps one entry, and the LinkedHashMap keeps the display-name order of the first
                // row.
                while (rs.next()) {
                    if (rs.getString("ID") != null) {
                        selDeviceList.put(rs.getString("NAME"), rs.getString("DISPLAYNAME"));
                    } else {
                        deviceList.put(rs.getString("NAME"), rs.getString("DISPLAYNAME"));
                    }
                }
                toRet.put("remainingDevices", deviceList);
                toRet.put("selectedDevices", selDeviceList);
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (Exception e) {
                    }
                }
                if (stmt != null) {
                    try {
                        stmt.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                return toRet;
            } catch (Exception e2) {
                OpManagerLogger.printErr(1, "SCRIPT:: Error occured while getting all devices for graph. graphID" + graphID, e2);
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (Exception e3) {
                    }
                }
                if (stmt != null) {
                    try {
                        stmt.close();
                    } catch (Exception ex2) {
                        ex2.printStackTrace();
                    }
                }
                return toRet;
            }
        } catch (Throwable th) {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e4) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception ex3) {
                    ex3.printStackTrace();
                }
            }
            throw th;
        }
    }

    /**
     * Maps graph id to "display name(protocol name)" for the monitors of a vendor or standard id;
     * "v_12" reads vendor 12's graphs. With a display name of "CPU Utilization" after
     * NmsUtil.GetString and protocol "SNMP", the value is "CPU Utilization(SNMP)". An unknown
     * prefix gives an empty map. A non-numeric suffix throws NumberFormatException, which is not
     * caught here.
     */
    public Map getWidgetPerformanceMonitorGraphs(String venID) {
        // A HashMap does not keep the display-name order of the query.
        Map toRet = new HashMap();
        try {
            DataObject graphs = null;
            // the id carries a "v_" prefix for vendor monitors and "s_" for standard monitors
            if (venID.startsWith("v_")) {
                graphs = getVendorMonitors(new Long(venID.substring(2)));
            } else if (venID.startsWith("s_")) {
                graphs = getStdMonitors(new Long(venID.substring(2)));
            } else {
                return toRet;
            }
            Row gRow = null;
            Iterator it = graphs.getRows("GRAPHDETAILS");
            while (it.hasNext()) {
                gRow = (Row) it.next();
                // PROTOCOLDETAILS is joined and selected in the query so that each graph row has
                // its protocol row here.
                Row protocolRow = graphs.getRow("PROTOCOLDETAILS", gRow);
                toRet.put(gRow.get("GRAPHID"), NmsUtil.GetString(gRow.get("DISPLAYNAME").toString()) + "(" + protocolRow.get("PROTOCOLNAME").toString() + ")");
            }
        } catch (DataAccessException dae) {
            dae.printStackTrace();
        }
        return toRet;
    }

    /**
     * Graphs linked to the vendor, with their protocol rows, sorted by display name.
     */
    private DataObject getVendorMonitors(Long vendorID) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(new Table("GRAPHDETAILS"));
        sq.addSelectColumn(new Column("GRAPHDETAILS", "GRAPHID"));
        sq.addSelectColumn(new Column("GRAPHDETAILS", "DISPLAYNAME"));
        sq.addSelectColumn(new Column("GRAPHDETAILS", "PROTOCOLID"));
        sq.addSelectColumn(new Column("VENDORGRAPHDETAILS", "*"));
        sq.addSelectColumn(new Column("PROTOCOLDETAILS", "*"));
        sq.addJoin(new Join("GRAPHDETAILS", "VENDORGRAPHDETAILS", new String[]{"GRAPHID"}, new String[]{"GRAPHID"}, 2));
        sq.addJoin(new Join("GRAPHDETAILS", "PROTOCOLDETAILS", new String[]{"PROTOCOLID"}, new String[]{"PROTOCOLID"}, 2));
        sq.setCriteria(new Criteria(new Column("VENDORGRAPHDETAILS", "VENDORID"), vendorID, 0));
        sq.addSortColumn(new SortColumn("GRAPHDETAILS", "DISPLAYNAME", true));
        return DataAccess.get(sq);
    }

    /**
     * Graphs linked to the standard id, with their protocol rows, sorted by display name.
     */
    private DataObject getStdMonitors(Long stdID) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(new Table("GRAPHDETAILS"));
        sq.addSelectColumn(new Column("GRAPHDETAILS", "GRAPHID"));
        sq.addSelectColumn(new Column("GRAPHDETAILS", "DISPLAYNAME"));
        sq.addSelectColumn(new Column("GRAPHDETAILS", "PROTOCOLID"));
        sq.addSelectColumn(new Column("STANDARDGRAPHDETAILS", "*"));
        sq.addSelectColumn(new Column("PROTOCOLDETAILS", "*"));
        sq.addJoin(new Join("GRAPHDETAILS", "STANDARDGRAPHDETAILS", new String[]{"GRAPHID"}, new String[]{"GRAPHID"}, 2));
        sq.addJoin(new Join("GRAPHDETAILS", "PROTOCOLDETAILS", new String[]{"PROTOCOLID"}, new String[]{"PROTOCOLID"}, 2));
        sq.setCriteria(new Criteria(new Column("STANDARDGRAPHDETAILS", "STANDARDID"), stdID, 0));
        sq.addSortColumn(new SortColumn("GRAPHDETAILS", "DISPLAYNAME", true));
        return DataAccess.get(sq);
    }

    /**
     * True when at least one TrapParsers row has the given name.
     */
    public boolean isTrapParserExist(String parserName) throws DataAccessException {
        DataObject obj = DataAccess.get("TrapParsers", new Criteria(new Column("TrapParsers", "NAME"), parserName, 0, false));
        if (obj.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Maps each EventLogFile ID, as a string, to a display name. The name is the value
     * getEventLogFileProps holds for that file, passed through NmsUtil.GetString, or the raw file
     * name when it holds none. On any exception the entries read so far are returned.
     */
    public Properties getLogFileProps() {
        Properties toReturn = new Properties();
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("EventLogFile"));
            sq.addSelectColumn(new Column("EventLogFile", "*"));
            Properties logFileProps = getEventLogFileProps();
            DataObject logFileDO = DataAccess.get(sq);
            Iterator itr = logFileDO.getRows("EventLogFile");
            while (itr.hasNext()) {
                Row r = (Row) itr.next();
                int id = ((Integer) r.get("ID")).intValue();
                String logFileName = (String) r.get("logFile");
                if (logFileProps.getProperty(logFileName) != null) {
                    toReturn.setProperty(id + "", NmsUtil.GetString(logFileProps.getProperty(logFileName)));
                } else {
                    toReturn.setProperty(id + "", logFileName);
                }
            }
            return toReturn;
        } catch (Exception e) {
            e.printStackTrace();
            return toReturn;
        }
    }
}
