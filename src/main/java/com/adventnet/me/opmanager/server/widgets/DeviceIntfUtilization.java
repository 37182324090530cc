/*
 * Produces a widget of interface utilization for one device over a time range. generateWidget
 * resolves the device from the widget parameters, getQuery builds SQL over every interface data
 * table the range spans, and getResult runs it and shapes each interface into a row for the
 * DeviceIntfUtilization view. getColumnsToQuery supplies the per-sample metrics and is protected,
 * so an override must keep the TOTAL, RCV, TRANS and COUNTT aliases the outer query reads.
 * trafficUtil picks the edit page and whether the request is flagged for traffic coloring.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.apminteg.CustomerSiteHandler;
import com.adventnet.me.opmanager.server.apminteg.IT360Util;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.GroupUserUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerTimeStamp;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DeviceIntfUtilization extends DefaultWidgetDataSource
{
    /**
     * Set true by the constructor; it selects the editDeviceIntfColor page and sets the
     * trafficUtil request attribute in generateWidget.
     */
    protected boolean trafficUtil;
    /**
     * Percent of link speed per sample: 8 bits times 1000 times 100 gives 800000, so with
     * DELTATIME in milliseconds and speed in bits per second, 1,250,000 octets over 10000 on a
     * speed of 10,000,000 give 1e12 / 1e11 = 10. The 0.0001 keeps a zero speed from dividing by
     * zero.
     */
    private static final String RCVUTIL = "((CAST(INOCTETS AS numeric)*800000)/(DELTATIME*(IFSPEEDIN+0.0001)))";
    private static final String TRANSUTIL = "((CAST(OUTOCTETS AS numeric)*800000)/(DELTATIME*(IFSPEEDOUT+0.0001)))";
    /**
     * Bits per second on the same units: octets times 8, scaled from milliseconds to seconds.
     */
    protected static final String RCVTRAFFIC = "(INOCTETS*8*1000)/DELTATIME";
    protected static final String TRANSTRAFFIC = "(OUTOCTETS*8*1000)/DELTATIME";
    
    OpManagerUtil opmUtil;
    
    public DeviceIntfUtilization() {
        this.trafficUtil = true;
        this.opmUtil = OpManagerUtil.getInstance();
    }
    
    /**
     * The SP-edition site check runs before the emptiness check, and every failure, including the
     * DataNotFoundException thrown here, leaves wrapped in a new DataNotFoundException. When getMO
     * finds no device, the response has no report data, but the trafficUtil attribute is still
     * set.
     */
    @Override
    public WidgetResponse generateWidget(final WidgetParams params) throws DataNotFoundException {
        final WidgetResponse response = new WidgetResponse();
        try {
            final Properties prop = WidgetUtil.getMO(params);
            if (IT360Util.isSPEdition && !CustomerSiteHandler.isObjectUnderSelectedCustomerSite(prop.getProperty("source"))) {
                throw new DataNotFoundException();
            }
            if (!prop.isEmpty()) {
                final String query = this.getQuery(params, prop);
                OpManagerLogger.printLog(4, "WidgetID : " + params.reportID + " : " + params.name + " Widget Query : \n" + query);
                response.reportData = this.getResult(query, params);
                // Copies the device properties, so adding the type key leaves prop unchanged.
                response.additionalRespData = new HashMap<>(prop);
                response.additionalRespData.put("type", "Device");
                response.forward = "DeviceIntfUtilization";
                WidgetUtil.setColoringValuesInMap(params, response);
            }
            if (this.trafficUtil) {
                params.request.setAttribute("trafficUtil", "true");
            }
            return response;
        }
        catch (Exception e) {
            throw new DataNotFoundException(e);
        }
    }
    
    /**
     * The inner part finds the device's interfaces through IpAddress.PARENTNODE and left-joins
     * each data table on interface ID within the time range, so interfaces without samples still
     * appear. The outer select regroups per interface and divides summed metrics by summed counts:
     * TOTAL 30 over 3 samples in one table and 10 over 1 in another give AVGG 40 / 4 = 10.
     */
    public String getQuery(final WidgetParams params, final Properties prop) throws DataNotFoundException {
        final String dbType = PureServerUtils.getDatabaseName();
        String range = "";
        // MSSQL has no LIMIT, so the row cap goes in as TOP N at the head of the outer select;
        // getOrderBy adds the LIMIT form for MySQL and PostgreSQL.
        if (dbType.equals("MSSQL") && params.range.type != 0) {
            range = "Top " + params.range.showOnly;
        }
        StringBuffer timeWindowBuf = new StringBuffer();
        if (params.time.timeWindow) {
            timeWindowBuf = ReportUtil.getTimeWindowBlock(params, "COLLECTIONTIME", dbType);
        }
        final String query = "select ParentMO.pName DeviceName,ParentMO.pDispName DivDisplayName,MOID,mo.NAME IFNAME,DISPLAYNAME, " + this.getColumnsToQuery() + ",IFSPEEDIN,IFSPEEDOUT from ManagedObject mo inner join IpAddress ipa on mo.NAME=ipa.NAME  inner join SnmpInterface si on si.NAME=mo.NAME  inner join (select NAME as pName,DISPLAYNAME as pDispName from ManagedObject where MOID = '" + prop.get("moID") + "') as ParentMO on  (ipa.PARENTNODE=pName )";
        final Map tables = IntfDataTableHandler.getInstance().selectLastingTableForReports(params.time.startTime, params.time.endTime, params.time.timeWindow, false);
        // No data table covers the range, so there is nothing to report.
        if (tables.isEmpty()) {
            throw new DataNotFoundException();
        }
        final List tableNamesList = IntfDataTableHandler.getInstance().getTableList(tables, false);
        System.out.println("tableNamesList ::" + tableNamesList);
        final StringBuffer queryBuf = new StringBuffer();
        final Iterator it = tableNamesList.iterator();
        // The first table is taken here, so the loop only handles later tables, each one led by
        // the group by that closes the part before it.
        String tableName = it.next().toString();
        queryBuf.append(query);
        queryBuf.append(" left join " + tableName + " on " + tableName + ".ID = MOID and COLLECTIONTIME between '" + new OpManagerTimeStamp(params.time.startTime) + "' and '" + new OpManagerTimeStamp(params.time.endTime) + "'");
        if (params.time.timeWindow) {
            queryBuf.append(" and " + timeWindowBuf.toString());
        }
        final Long intfGrpLoginID = GroupUserUtil.getInstance().getIntfGroupUserLoginID();
        // authStart marks where the authorisation filter begins, so authClause can copy it into
        // every later UNION part; it is empty when there is no interface group user.
        final int authStart = queryBuf.length();
        if (intfGrpLoginID != null) {
            final Map authIntfs = GroupUserUtil.getInstance().getAuthorisedIntfs(intfGrpLoginID, (Long)prop.get("moID"));
            final String authIntfIDs = authIntfs.keySet().toString();
            queryBuf.append(" where MOID in (");
            // keySet().toString() gives a form like [4, 7]; cutting the brackets leaves 4, 7 for
            // the IN list.
            queryBuf.append(authIntfIDs.substring(1, authIntfIDs.length() - 1));
            queryBuf.append(")");
        }
        final String authClause = queryBuf.substring(authStart);
        // The grouped select is repeated once per data table and joined with UNION ALL. Each part
        // carries its own group by, and any authorisation filter is added to every part.
        while (it.hasNext()) {
            queryBuf.append(" group by MOID,mo.NAME,displayname,si.NAME,ParentMO.pName,ParentMO.pDispName,IFSPEEDIN,IFSPEEDOUT ");
            queryBuf.append(" UNION ALL " + query);
            tableName = it.next().toString();
            queryBuf.append(" left join " + tableName + " on " + tableName + ".ID = MOID and COLLECTIONTIME between '" + new OpManagerTimeStamp(params.time.startTime) + "' and '" + new OpManagerTimeStamp(params.time.endTime) + "'");
            if (params.time.timeWindow) {
                queryBuf.append(" and " + timeWindowBuf.toString());
            }
            queryBuf.append(authClause);
        }
        // Closes the last or only part; each part needs its own group by because its select uses
        // sums.
        queryBuf.append(" group by MOID,mo.NAME,displayname,si.NAME,ParentMO.pName,ParentMO.pDispName,IFSPEEDIN,IFSPEEDOUT ");
        // getResult reads these columns by position, so their order must stay in step with it.
        final String finalQry = "select " + range + " DeviceName,DivDisplayName,MOID,IFNAME,DISPLAYNAME,round(sum(TOTAL)/sum(COUNTT),2) AVGG,round(sum(RCV)/sum(COUNTT),2),round(sum(TRANS)/sum(COUNTT),2),IFSPEEDIN,IFSPEEDOUT  from (" + queryBuf.toString() + ") as temp group by DeviceName,DivDisplayName,MOID,IFNAME,DISPLAYNAME,IFSPEEDIN,IFSPEEDOUT " + getOrderBy(params, dbType);
        return finalQry;
    }
    
    protected String getColumnsToQuery() {
        return " sum(((CAST(INOCTETS AS numeric)*800000)/(DELTATIME*(IFSPEEDIN+0.0001)))+((CAST(OUTOCTETS AS numeric)*800000)/(DELTATIME*(IFSPEEDOUT+0.0001)))) AS TOTAL,sum(((CAST(INOCTETS AS numeric)*800000)/(DELTATIME*(IFSPEEDIN+0.0001)))) as RCV ,sum(((CAST(OUTOCTETS AS numeric)*800000)/(DELTATIME*(IFSPEEDOUT+0.0001)))) as TRANS,count(ID) as COUNTT ";
    }
    
    /**
     * Range type 1 keeps the showOnly highest AVGG values and type 2 the lowest; any other type
     * sorts all rows by DISPLAYNAME. For MySQL, type 1 with showOnly 10 gives " order by AVGG DESC
     * LIMIT 0, 10". Any other database gets no ordering and no limit.
     */
    private String getOrderBy(final WidgetParams params, final String dbType) {
        if (dbType.equals("MYSQL")) {
            switch (params.range.type) {
                case 1: {
                    return " order by AVGG DESC LIMIT 0, " + params.range.showOnly;
                }
                case 2: {
                    return " order by AVGG LIMIT 0, " + params.range.showOnly;
                }
                default: {
                    return " order by DISPLAYNAME";
                }
            }
        }
        else if (dbType.equals("MSSQL")) {
            switch (params.range.type) {
                case 1: {
                    return " order by AVGG DESC";
                }
                case 2: {
                    return " order by AVGG";
                }
                default: {
                    return " order by DISPLAYNAME";
                }
            }
        }
        else if (dbType.equals("POSTGRESQL")) {
            switch (params.range.type) {
                case 1: {
                    return " order by AVGG DESC LIMIT " + params.range.showOnly + " OFFSET 0";
                }
                case 2: {
                    return " order by AVGG LIMIT " + params.range.showOnly + " OFFSET 0";
                }
                default: {
                    return " order by DISPLAYNAME";
                }
            }
        }
        else {
            return "";
        }
    }
    
    /**
     * Uses the report connection when leeEnabled is set, otherwise the general pool connection.
     * Each row becomes MOID, interface name, display name, three utilization values capped at 100
     * and an "in/out" speed string. Errors are printed, and the rows read so far are returned.
     */
    private List getResult(final String unionQuery, final WidgetParams params) {
        System.out.println(" DeviceIntfUtil--> " + unionQuery);
        final List toRet = new ArrayList();
        ResultSet rs = null;
        PreparedStatement ps = null;
        Connection conn = null;
        if (NmsUtil.leeEnabled) {
            NmsUtil.relapi.getConnectionPool();
            conn = ConnectionPool.getInstance().getReportConnection();
        }
        else {
            NmsUtil.relapi.getConnectionPool();
            conn = ConnectionPool.getInstance().getConnection();
        }
        try {
            ps = conn.prepareStatement(unionQuery);
            rs = ps.executeQuery();
            final ResultSetMetaData metaData = rs.getMetaData();
            metaData.getColumnCount();
            List row = null;
            String source = null;
            String displayName = null;
            while (rs.next()) {
                source = rs.getString(1);
                displayName = rs.getString(2);
                (row = new ArrayList()).add(rs.getObject(3));
                row.add(rs.getObject(4));
                row.add(rs.getString(5));
                // getFloat returns 0 for SQL NULL, so an interface with no samples shows 0.
                row.add(this.round(rs.getFloat(6)));
                row.add(this.round(rs.getFloat(7)));
                row.add(this.round(rs.getFloat(8)));
                final String speed = this.opmUtil.getFormattedIfSpeed(rs.getLong(9));
                row.add(speed + "/" + this.opmUtil.getFormattedIfSpeed(rs.getLong(10)));
                toRet.add(row);
            }
            // Device name and display name come from the last row; both are null when no row came
            // back.
            params.request.setAttribute("source", source);
            params.request.setAttribute("displayName", displayName);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            }
            catch (Exception ex2) {}
            try {
                if (ps != null) {
                    ps.close();
                }
            }
            catch (Exception ex3) {}
        }
        return toRet;
    }
    
    /**
     * Caps rather than rounds: 57.25 stays 57.25 and 123.4 becomes 100.0.
     */
    protected Object round(final float utilVal) {
        return new Float((utilVal < 100.0f) ? utilVal : 100.0f);
    }
    
    /**
     * Loads the widget association with its WidgetMOIDDetails row, joined on ASSOCIATIONID = ID,
     * so showEdit can read the chosen device and saveEdit can update it in one object.
     */
    private DataObject getDataObject(final Long widgetAssocID) throws DataAccessException {
        final SelectQuery sqi = WidgetUtil.getWidgetSQ(widgetAssocID);
        sqi.addSelectColumn(new Column("WidgetMOIDDetails", "*"));
        sqi.addJoin(new Join("WidgetAssociation", "WidgetMOIDDetails", new String[] { "ASSOCIATIONID" }, new String[] { "ID" }, Join.LEFT_JOIN));
        sqi.setCriteria(new Criteria(new Column("WidgetAssociation", "ASSOCIATIONID"), widgetAssocID, QueryConstants.EQUAL));
        return DataAccess.get(sqi);
    }
    
    /**
     * Device choices depend on the user: an interface group user gets only authorised parent
     * devices with probe names, a customer user only their own devices, and anyone else every
     * device.
     */
    @Override
    public EditWidgetResponse showEdit(final Long widgetAssocID, final HttpServletRequest request, final HttpServletResponse response, final EditWidgetResponse widgetResponse) throws WidgetException {
        try {
            final Long intfGrpLoginID = GroupUserUtil.getInstance().getIntfGroupUserLoginID();
            if (intfGrpLoginID != null) {
                final Properties customProps = new Properties();
                customProps.setProperty("needProbeName", "true");
                widgetResponse.setResponse("devices", GroupUserUtil.getInstance().getAuthorisedParentDevices(intfGrpLoginID, customProps));
            }
            else {
                final String userName = WidgetUtil.getUserNameIfCustomer(request);
                if (userName != null) {
                    widgetResponse.setResponse("devices", OpManagerDBUtil.getInstance().getAllDevicesAndID(userName));
                }
                else {
                    widgetResponse.setResponse("devices", OpManagerDBUtil.getInstance().getAllDevicesAndID());
                }
            }
            final DataObject widgetDO = this.getDataObject(widgetAssocID);
            WidgetUtil.setMoIDInRequest(widgetAssocID, widgetResponse);
            WidgetUtil.setValuesInRequest(widgetDO, request, widgetResponse);
            WidgetUtil.setColoringValuesInRequest(widgetDO, widgetResponse);
            widgetResponse.setPage(this.trafficUtil ? "editDeviceIntfColor" : "editDeviceIntf");
            return widgetResponse;
        }
        catch (DataAccessException e) {
            throw new WidgetException(e);
        }
    }
    
    /**
     * Time range, device and coloring values are set on the loaded object and written by a single
     * update. A missing or non-numeric deviceID makes new Long throw NumberFormatException, which
     * this catch does not handle.
     */
    @Override
    public void saveEdit(final Long widgetAssocID, final HttpServletRequest request, final HttpServletResponse response) throws WidgetException {
        try {
            final DataObject widgetDO = this.getDataObject(widgetAssocID);
            WidgetUtil.setTimeRangeInDO(widgetDO, request);
            WidgetUtil.setMoIDInDO(widgetDO, widgetAssocID, new Long(request.getParameter("deviceID")));
            WidgetUtil.setColoringValuesInDO(widgetDO, request);
            DataAccess.update(widgetDO);
        }
        catch (DataAccessException e) {
            throw new WidgetException(e);
        }
    }
    
    /**
     * Access follows the widget's chosen device instead of the business view check in the base
     * class.
     */
    @Override
    public boolean checkUserAccess(final Long widgetAssocID, final String userName) {
        return WidgetUtil.isMOIDAccessible(widgetAssocID, userName);
    }
}
