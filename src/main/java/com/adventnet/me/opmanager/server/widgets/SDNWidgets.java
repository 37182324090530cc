/*
 * Serves data for a group of dashboard widgets tied to ACI devices. generateWidget runs only when
 * at least one ACI managed object exists; it then picks a branch by widget name and either builds
 * the rows itself or hands off to HeatMapWidget, RecentAlarmWidget or UtilizationNodeReport. Each
 * widget's chosen device is kept in WidgetMOIDDetails, keyed by the widget association ID:
 * saveEdit writes it, showEdit reads it back, and getDeviceProps turns it into a ManagedObject row
 * during generation. Fabric scores come from raw SQL joined with UNION ALL across the time-bucket
 * tables of the window, while tenant and spine data use SelectQuery through RelationalAPI.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.dynamictables.DynamicTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.reports.ReportParams;
import com.adventnet.me.opmanager.server.reports.UtilizationNodeReport;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.sdn.ACIDBHandler;
import com.calvodex.opmanager.server.sdn.ACIUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Has no fields, so every call builds its own queries, statements and connections and no state
 * carries over between widgets.
 */
public class SDNWidgets extends DefaultWidgetDataSource {

    @Override
    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
        WidgetResponse response = new WidgetResponse();

        // When this list is empty, no case runs and the widget gets an empty reportData list with
        // forward set.
        List<Long> aciMOIds = ACIDBHandler.getInstance().getAllACIMOIds();
        List<Properties> responseData = new ArrayList();

        response.additionalRespData = new HashMap();

        try {
            if (!aciMOIds.isEmpty()) {
                switch (params.widgetName) {

                    // Spine and leaf widgets differ only in the entity string, which
                    // getFabricRoleMap uses to choose which fabric objects to score.
                    case "widget.name.leastSpineHS": {
                        final Properties deviceProps = this.getDeviceProps(params.reportID);
                        responseData = getFabricHealthScore(params, deviceProps, "spine");
                        break;
                    }

                    case "widget.name.leastLeafHS": {
                        final Properties deviceProps = this.getDeviceProps(params.reportID);
                        responseData = getFabricHealthScore(params, deviceProps, "leaf");
                        break;
                    }

                    // Both tenant widgets share getTenantHealthScore; what differs is the range
                    // and showLessThanN values held in params.
                    case "widget.name.leastTenantHS": {
                        final Properties deviceProps = this.getDeviceProps(params.reportID);
                        responseData = getTenantHealthScore(params, deviceProps);
                        break;
                    }

                    // Passing "fabric" makes getFabricHealthScore also copy each object's role
                    // from the role map into a "type" property.
                    case "widget.name.fabricHSLessN": {
                        final Properties deviceProps = this.getDeviceProps(params.reportID);
                        responseData = getFabricHealthScore(params, deviceProps, "fabric");
                        break;
                    }

                    case "widget.name.tenantHSLessN": {
                        final Properties deviceProps = this.getDeviceProps(params.reportID);
                        responseData = getTenantHealthScore(params, deviceProps);
                        break;
                    }

                    // Uses every ACI ID, not the single device picked for this widget.
                    case "widget.name.spineLeafConn": {
                        responseData = getSpineLeafConn(params, aciMOIds);
                        break;
                    }

                    case "widget.name.fabricHeatMap": {
                        response = getFabricHM(params);
                        response.forward = "SDNWidget";
                        return response;
                    }

                    case "widget.name.recentNAlarms": {
                        response = getRecentNAlarms(params);
                        response.forward = "SDNWidget";
                        return response;
                    }

                    case "widget.name.topncpuutil": {
                        response = getCPUUtil(params);
                        response.forward = "SDNWidget";
                        return response;
                    }

                    // With no device saved for the widget, deviceProps is empty and moName is null
                    // when passed on.
                    case "widget.name.infraHealth": {
                        final Properties deviceProps = this.getDeviceProps(params.reportID);
                        responseData = ACIUtil.getInstance().getInfraHealthStat(deviceProps.getProperty("moName"));
                        break;
                    }

                    default:
                        break;
                }
            }
            // Reached for the row-building cases and for names that match no case, which leave the
            // empty list.
            response.reportData = responseData;
            response.forward = "SDNWidget";
        } catch (Exception dae) {
            dae.printStackTrace();
        }

        return response;
    }

    /**
     * Finds the entity MOIDs for the widget's device, builds one SELECT per time-bucket table in
     * the window, and averages val per MOID across them. Every error, including the
     * DataNotFoundException thrown inside the try, ends in the catch below, so the caller gets the
     * rows collected so far, usually none.
     */
    public List<Properties> getFabricHealthScore(ReportParams params, Properties deviceProps, String entity) throws DataNotFoundException {

        List<Properties> healthScore = new ArrayList();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Empty props mean getDeviceProps found no ManagedObject for this widget.
            if (deviceProps.isEmpty()) {
                return healthScore;
            }
            final String aciName = deviceProps.getProperty("moName");
            List<Long> entityIDs = new ArrayList();
            String type = "Fabric";
            boolean isFabric = "fabric".equals(entity);
            // The keys are the entity MOIDs to query. The values are role strings, read again
            // below when the entity is "fabric".
            Map<Long, String> fabricRoleMap = ACIUtil.getInstance().getFabricRoleMap(aciName, entity);
            entityIDs.addAll(fabricRoleMap.keySet());

            if (entityIDs.isEmpty()) {
                return healthScore;
            }
            final String dbType = PureServerUtils.getDatabaseName();

            // Epoch milliseconds, compared in the 45-day check and passed on to pick the bucket
            // tables.
            long startTime = params.time.startTime;
            long endTime = params.time.endTime;

            // Custom time windows are limited to 45 days
            if (params.time.timeWindow && (endTime - startTime) > 45 * 24 * 60 * 60 * 1000L) {
                // The limit is 45*24*60*60*1000 = 3,888,000,000 ms, which is larger than
                // Integer.MAX_VALUE; the last factor 1000L makes the product finish as a long. The
                // message is stored on the request before the throw, so it stays there even though
                // the catch below swallows the exception.
                params.request.setAttribute("errorMessage", NmsUtil.GetString("webclient.reports.tags.changePeriod"));
                throw new DataNotFoundException();
            }

            // Bucket tables for the window; with none, the thrown exception is caught below and an
            // empty list is returned.
            List tableList = DynamicTableHandler.getInstance().getTables(startTime, endTime, params.time.timeWindow);

            if (tableList.isEmpty()) {
                throw new DataNotFoundException();
            }
            Iterator it = tableList.iterator();
            // The first table is taken here. The loop at the UNION step goes on from the same
            // iterator, so each table is used exactly once.
            String tableName = (String) it.next();

            String timeBlock = ReportUtil.getTimeBlock(params);

            Properties userProps = new Properties();
            // Range type 1 maps to DESC and every other type to ASC. The template from getHSQuery
            // reads these props.
            if (params.range != null) {
                userProps.setProperty("range", String.valueOf(params.range.showOnly));
                int order = params.range.type;
                final String orderBy = order == 1 ? "DESC" : "ASC";
                userProps.setProperty("orderBy", orderBy);
            }

            // The threshold goes to the query template as a string.
            final String lessThanN = params.addnlParams != null ? params.addnlParams.get("showLessThanN").toString() : null;
            if (lessThanN != null) {
                userProps.setProperty("lessThanN", lessThanN);
            }

            if (timeBlock != null) {
                userProps.setProperty("timeBlock", timeBlock);
            }

            LinkedHashMap<String, Properties> moHSMap = new LinkedHashMap();
            // JDBC parameter index, starting at 1 and running across the placeholders of every
            // unioned table.
            int i = 1;
            String selQuery;
            // One bind placeholder per entity ID
            StringBuilder sb = new StringBuilder();
            for (Long moid : entityIDs) {
                sb.append("?,");
            }
            // Drops the trailing comma. For three IDs the loop gives "?,?,?," and this leaves
            // "?,?,?". The isEmpty check above guarantees at least one "?,", so the cut is never
            // negative.
            sb.setLength(sb.length() - 1);
            selQuery = ACIDBHandler.getInstance().getHSQuery(type, sb.toString(), userProps);

            OpManagerUtil opmUtil = OpManagerUtil.getInstance();
            // Each $tableName token in the template is replaced with a table name; this copy takes
            // the first table.
            StringBuilder unionSelQuery = new StringBuilder(opmUtil.findAndReplaceAll(selQuery, "\\$tableName", tableName));
            while (it.hasNext()) {
                // Each extra time-bucket table adds the same SELECT, so the query carries one set
                // of placeholders per table. The binding loop below fills one set of
                // entityIDs positions for each table in the window.
                unionSelQuery.append(" UNION ALL ");
                unionSelQuery.append(opmUtil.findAndReplaceAll(selQuery, "\\$tableName", ((String) it.next())));
            }

            // For a database other than PostgreSQL or MSSQL the prefix stays empty, and getOrderBy
            // also returns an empty suffix.
            String qryPrefix = "";

            if (dbType.equals("POSTGRESQL")) {
                // PostgreSQL gets no row cap here; getOrderBy appends LIMIT instead.
                qryPrefix = "select MOID, PARENTOBJ, DISPLAYNAME, ROUND(avg(val)," + ReportUtil.getInstance().getRoundOffVal() + ") as val ";
            } else if (dbType.equals("MSSQL")) {
                String topStr = "";
                // MSSQL caps rows with TOP in the select list. With range type 1 and showOnly 10
                // the prefix begins "select Top 10 MOID, ...". Type 0 or showOnly 0 gives no cap.
                if (params.range.type != 0 && params.range.showOnly > 0) {
                    topStr = "Top " + params.range.showOnly;
                }
                qryPrefix = "select " + topStr + " MOID, PARENTOBJ, DISPLAYNAME, ROUND(avg(val)," + ReportUtil.getInstance().getRoundOffVal() + ") as val ";

            }
            // Rows from every table are grouped per MOID and averaged. A MOID with val 80 in one
            // bucket table and 90 in another comes out as 85, rounded to the configured number of
            // places.
            String query = qryPrefix + "from ( " + unionSelQuery.toString() + " ) as temp group by MOID, PARENTOBJ, DISPLAYNAME " + this.getOrderBy(params, dbType);

            OpManagerLogger.printLog(1, "WidgetID/ReportID : " + params.reportID + " : " + params.name + " Widget/Report Query : \n" + query + " >>> MO IDs ::: " + entityIDs);
            ps = NmsUtil.relapi.getPreparedStatement(query);
            // Binding must follow the UNION order. With 2 tables and 3 IDs, indexes 1-3 take the
            // IDs for the first table and 4-6 take the same IDs again for the second.
            for (int t = 0; t < tableList.size(); t++) {
                for (Long moId : entityIDs) {
                    ps.setLong(i++, moId);
                }
            }
            rs = ps.executeQuery();
            // Keyed by MO name; a LinkedHashMap keeps the order set by the ORDER BY clause, and
            // the loops below add rows in that order.
            moHSMap = ACIDBHandler.getInstance().getHSResult(rs);
            if (isFabric) {
                for (String moName : moHSMap.keySet()) {
                    Properties props = moHSMap.get(moName);
                    // moID comes back as a Long, which is the key type of fabricRoleMap.
                    Long fabricMoid = (Long) props.get("moID");
                    props.setProperty("type", fabricRoleMap.get(fabricMoid));
                    healthScore.add(props);
                }
            } else {
                for (String moName : moHSMap.keySet()) {
                    Properties props = moHSMap.get(moName);
                    healthScore.add(props);
                }
            }
        } catch (Exception ex) {
            // Stack trace only; whatever was added to healthScore before the failure is returned.
            ex.printStackTrace();
            return healthScore;
        } finally {
            // Runs on every exit, including the early returns and the error path.
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return healthScore;
    }

    /**
     * Reads the stored score of each tenant under the widget's ACI device, optionally keeps only
     * scores below a threshold, then sorts and limits them through the SelectQuery overload of
     * getOrderBy.
     */
    public List<Properties> getTenantHealthScore(ReportParams params, Properties deviceProps) throws DataNotFoundException {

        List<Properties> healthScore = new ArrayList();
        Connection conn = null;
        DataSet ds = null;
        try {
            if (deviceProps.isEmpty()) {
                return healthScore;
            }
            // getDeviceProps stores moid with put as a Long, so this cast matches; getProperty
            // would not return it.
            final Long aciId = (Long) deviceProps.get("moid");
            final String lessThanN = params.addnlParams != null ? params.addnlParams.get("showLessThanN").toString() : null;

            SelectQuery sq = new SelectQueryImpl(new Table("ACITenants"));
            Column tenantMOName = new Column("ManagedObject", "NAME");
            sq.addSelectColumn(tenantMOName);
            Column tenantDispName = new Column("ManagedObject", "DISPLAYNAME");
            sq.addSelectColumn(tenantDispName);
            Column tenantHS = new Column("ACITenants", "HEALTHSCORE");
            sq.addSelectColumn(tenantHS);
            // Brings in the tenant's ManagedObject row through TENANTID = MOID to get its NAME and
            // DISPLAYNAME.
            sq.addJoin(new Join("ACITenants", "ManagedObject", new String[]{"TENANTID"}, new String[]{"MOID"}, Join.INNER_JOIN));

            Criteria crit = new Criteria(new Column("ACITenants", "ACIID"), aciId, QueryConstants.EQUAL);
            if (lessThanN != null) {
                // Strict less-than: with the default threshold of 100, a score of exactly 100 is
                // left out.
                final Criteria lessThanNCrit = new Criteria(new Column("ACITenants", "HEALTHSCORE"), lessThanN, QueryConstants.LESS_THAN);
                crit = crit.and(lessThanNCrit);
            }
            sq.setCriteria(crit);

            // Range types 1 and 2 sort on HEALTHSCORE and cap the rows; any other type leaves the
            // query unsorted and uncapped.
            sq = this.getOrderBy(params, sq, tenantHS);

            final RelationalAPI relAPI = RelationalAPI.getInstance();
            conn = relAPI.getConnection();
            OpManagerLogger.printLog(1, "WidgetID/ReportID : " + params.reportID + " : " + params.name + " Widget/Report Query : \n" + relAPI.getSelectSQL(sq));
            ds = relAPI.executeQuery(sq, conn);
            // Each result row becomes one Properties with the keys tenantMOName, dispName and
            // healthScore.
            while (ds.next()) {
                Properties props = new Properties();
                props.setProperty("tenantMOName", ds.getAsString("NAME"));
                props.setProperty("dispName", ds.getAsString("DISPLAYNAME"));
                props.setProperty("healthScore", ds.getAsString("HEALTHSCORE"));
                healthScore.add(props);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return healthScore;
        } finally {
            // Releases the DataSet and connection on every path, including the early return for
            // empty device props.
            OpManagerDBUtil.getInstance().closeDataSetAndConn(ds, conn);
        }
        return healthScore;
    }

    /**
     * Counts ACITopology rows whose source is a spine-role fabric object, for each spine across
     * all given ACI devices. Errors are printed and give back the rows collected so far.
     */
    private List<Properties> getSpineLeafConn(final ReportParams params, final List<Long> aciIds) throws DataNotFoundException {
        final List<Properties> spineVsLeaf = new ArrayList();
        Connection conn = null;
        DataSet ds = null;
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("ACIObject"));
            Column spineMOName = new Column("ManagedObject", "NAME");
            sq.addSelectColumn(spineMOName);
            Column spineDispName = new Column("ManagedObject", "DISPLAYNAME");
            sq.addSelectColumn(spineDispName);
            // COUNT over SOURCE_MOID, aliased LEAFCOUNT so the loop below can read it by that
            // name.
            Column leafCount = new Column("ACITopology", "SOURCE_MOID").count();
            leafCount.setColumnAlias("LEAFCOUNT");
            sq.addSelectColumn(leafCount);

            // Topology rows are matched to ACI objects by ACIID. The source of each row is then
            // joined to its fabric object and that object's ManagedObject, so NAME and DISPLAYNAME
            // are the spine's.
            sq.addJoin(new Join("ACIObject", "ACITopology", new String[]{"ACIID"}, new String[]{"ACIID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("ACITopology", "ACIFabricObject", new String[]{"SOURCE_MOID"}, new String[]{"ACIFABRICID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("ACIFabricObject", "ManagedObject", new String[]{"ACIFABRICID"}, new String[]{"MOID"}, Join.INNER_JOIN));

            // IN over every ACI ID. generateWidget only calls this when the list is not empty.
            Criteria crit = new Criteria(new Column("ACIObject", "ACIID"), aciIds.toArray(), QueryConstants.IN);
            final Criteria roleCrit = new Criteria(new Column("ACIFabricObject", "ROLE"), "spine", QueryConstants.EQUAL);
            crit = crit.and(roleCrit);
            sq.setCriteria(crit);

            // Grouping by name and display name gives one count row per spine.
            final List<Column> groupByColumns = new ArrayList();
            groupByColumns.add(spineMOName);
            groupByColumns.add(spineDispName);

            final GroupByClause groupBy = new GroupByClause(groupByColumns);
            sq.setGroupByClause(groupBy);

            final RelationalAPI relAPI = RelationalAPI.getInstance();
            conn = relAPI.getConnection();
            OpManagerLogger.printLog(1, "WidgetID/ReportID : " + params.reportID + " : " + params.name + " Widget/Report Query : \n" + relAPI.getSelectSQL(sq));
            ds = relAPI.executeQuery(sq, conn);
            while (ds.next()) {
                Properties props = new Properties();
                props.setProperty("moName", ds.getAsString("NAME"));
                props.setProperty("spineDispName", ds.getAsString("DISPLAYNAME"));
                props.setProperty("leafCount", ds.getAsString("LEAFCOUNT"));
                spineVsLeaf.add(props);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return spineVsLeaf;
        } finally {
            OpManagerDBUtil.getInstance().closeDataSetAndConn(ds, conn);
        }
        return spineVsLeaf;
    }

    /**
     * Replaces addnlParams with a new map holding only isFabric=true, so any earlier entries are
     * lost before HeatMapWidget reads them.
     */
    private WidgetResponse getFabricHM(WidgetParams params) throws DataNotFoundException {
        WidgetResponse response = new WidgetResponse();
        try {
            params.addnlParams = new HashMap();
            params.addnlParams.put("isFabric", "true");
            HeatMapWidget heat = new HeatMapWidget();
            response = heat.generateWidget(params);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return response;
    }

    /**
     * Passes params through unchanged; any exception leaves an empty WidgetResponse.
     */
    private WidgetResponse getCPUUtil(WidgetParams params) throws DataNotFoundException {
        WidgetResponse response = new WidgetResponse();
        try {
            UtilizationNodeReport tUtil = new UtilizationNodeReport();
            response = tUtil.generateWidget(params);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return response;
    }

    /**
     * A new map carries only fromSDNWidget=true to RecentAlarmWidget, dropping earlier
     * addnlParams.
     */
    private WidgetResponse getRecentNAlarms(WidgetParams params) throws DataNotFoundException {
        WidgetResponse response = new WidgetResponse();
        try {
            params.addnlParams = new HashMap();
            params.addnlParams.put("fromSDNWidget", "true");
            RecentAlarmWidget recAlarmWid = new RecentAlarmWidget();
            response = recAlarmWid.generateWidget(params);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return response;
    }

    /**
     * Suffix tests pick the edit form. Names seen in generateWidget ending in "HS" are
     * leastSpineHS, leastLeafHS and leastTenantHS; fabricHSLessN and tenantHSLessN end in
     * "HSLessN". infraHealth is named explicitly because it ends in neither.
     */
    @Override
    public EditWidgetResponse showEdit(final Long widgetAssocID, final HttpServletRequest request, final HttpServletResponse response, EditWidgetResponse widgetResponse) throws WidgetException {
        try {
            final DataObject widgetDO = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            final String name = (String) widgetDO.getFirstValue("Widget", "WIDGETNAME");

            final boolean widgetHS = name.endsWith("HS");
            final boolean widgetHSLessN = name.endsWith("HSLessN");

            if (widgetHS || widgetHSLessN || name.equals("widget.name.infraHealth")) {
                // The device list is limited to what the customer user, if any, may see; the saved
                // choice is then marked as selectedDevice.
                final Map<Long, String> aciMap = ACIDBHandler.getInstance().getAllACIs(WidgetUtil.getUserNameIfCustomer(request));
                widgetResponse.setResponse("devices", aciMap);
                setMoIDInRequest(widgetAssocID, widgetResponse);
            } else if (name.equals("widget.name.recentNAlarms")) {
                RecentAlarmWidget recAlarm = new RecentAlarmWidget();
                // Delegated forms return at once and keep the page set by the delegate rather than
                // SDNWidget.
                widgetResponse = recAlarm.showEdit(widgetAssocID, request, response, widgetResponse);
                return widgetResponse;
            } else if (name.equals("widget.name.fabricHeatMap")) {
                HeatMapWidget heat = new HeatMapWidget();
                widgetResponse = heat.showEdit(widgetAssocID, request, response, widgetResponse);
                return widgetResponse;
            } else if (name.equals("widget.name.topncpuutil")) {
                UtilizationNodeReport util = new UtilizationNodeReport();
                widgetResponse = util.showEdit(widgetAssocID, request, response, widgetResponse);
                return widgetResponse;
            }

            // Widgets that read scores over a period let the user set their time range.
            if (widgetHS || widgetHSLessN) {
                WidgetUtil.setTimeRangeInRequest(widgetDO, widgetResponse);
            }

            // Single-list score widgets drop the show-type and top-N controls that the time-range
            // setup may add.
            if (widgetHS) {
                widgetResponse.removeResponse("showTypeList");
                widgetResponse.removeResponse("showTypeValues");
                widgetResponse.removeResponse("topLists");
                widgetResponse.removeResponse("show");
            }

            if (widgetHSLessN) {
                String value = WidgetUtil.getAddnlReportParams(widgetAssocID, "showLessThanN");
                // Defaults to 100 when nothing is saved, so a new HSLessN widget lists scores
                // below 100.
                value = (value != null && !value.isEmpty()) ? value : "100";
                widgetResponse.setResponse("showLessThanN", Long.parseLong(value));
            }
        } catch (final DataAccessException e) {
            throw new WidgetException(e);
        }
        // Reached only for the SDN widgets' own forms, since delegated forms returned above.
        widgetResponse.setPage("SDNWidget");
        return widgetResponse;
    }

    @Override
    public void saveEdit(final Long widgetAssocID, final HttpServletRequest request, final HttpServletResponse response) throws WidgetException {
        // Parsed with new Long below, so a missing or non-numeric deviceID fails with an unchecked
        // exception for the score and infraHealth widgets.
        final String deviceID = request.getParameter("deviceID");
        try {
            final DataObject widgetDO = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));
            final String name = (String) widgetDO.getFirstValue("Widget", "WIDGETNAME");

            final boolean widgetHS = name.endsWith("HS");
            final boolean widgetHSLessN = name.endsWith("HSLessN");

            if (widgetHS || widgetHSLessN || name.equals("widget.name.infraHealth")) {
                // Loads the association together with any WidgetMOIDDetails row, so the MOID can
                // be set on that DataObject and written in one update.
                final DataObject dObj = getDataObject(widgetAssocID);
                WidgetUtil.setMoIDInDO(dObj, widgetAssocID, new Long(deviceID));
                DataAccess.update(dObj);
            } else if (name.equals("widget.name.recentNAlarms")) {
                RecentAlarmWidget recAlarm = new RecentAlarmWidget();
                recAlarm.saveEdit(widgetAssocID, request, response);
            } else if (name.equals("widget.name.fabricHeatMap")) {
                HeatMapWidget heat = new HeatMapWidget();
                heat.saveEdit(widgetAssocID, request, response);
            } else if (name.equals("widget.name.topncpuutil")) {
                UtilizationNodeReport util = new UtilizationNodeReport();
                util.saveEdit(widgetAssocID, request, response);
            }

            // A second update on widgetDO, separate from the MOID update on dObj above.
            if (widgetHS || widgetHSLessN) {
                WidgetUtil.setTimeRangeInDO(widgetDO, request);
                if (widgetHSLessN) {
                    // The raw request value is stored; showEdit later replaces null or empty with
                    // 100.
                    WidgetUtil.setAddnlReportParams(widgetDO, widgetAssocID, "showLessThanN", request.getParameter("showLessThanN"));
                }
                DataAccess.update(widgetDO);
            }
        } catch (final DataAccessException dae) {
            throw new WidgetException(dae);
        }
    }

    /**
     * The left join returns the association row even when no WidgetMOIDDetails row exists for it
     * yet.
     */
    private DataObject getDataObject(final Long widgetAssocID) throws DataAccessException {
        final SelectQuery sqi = WidgetUtil.getWidgetSQ(widgetAssocID);
        sqi.addSelectColumn(new Column("WidgetMOIDDetails", "*"));
        sqi.addJoin(new Join("WidgetAssociation", "WidgetMOIDDetails", new String[]{"ASSOCIATIONID"}, new String[]{"ID"}, Join.LEFT_JOIN));
        sqi.setCriteria(new Criteria(new Column("WidgetAssociation", "ASSOCIATIONID"), widgetAssocID, QueryConstants.EQUAL));
        final DataObject dObjs = DataAccess.get(sqi);
        return dObjs;
    }

    /**
     * WidgetMOIDDetails.ID holds the association ID. When no row matches, selectedDevice is left
     * unset and the form shows no preselection.
     */
    private void setMoIDInRequest(final Long widgetAssocID, final EditWidgetResponse widgetResponse) throws WidgetException {
        try {
            final String moidTable = "WidgetMOIDDetails";
            final Row idRow = DataAccess.get(moidTable, new Criteria(new Column(moidTable, "ID"), widgetAssocID, QueryConstants.EQUAL)).getRow(moidTable);
            if (idRow != null) {
                widgetResponse.setResponse("selectedDevice", idRow.get("MOID"));
            }
        } catch (final DataAccessException dae) {
            throw new WidgetException(dae);
        }
    }

    /**
     * reportId is matched against WidgetMOIDDetails.ID, the same key saveEdit writes. It returns
     * empty Properties when no device is saved, and callers check isEmpty before using it.
     */
    private Properties getDeviceProps(final long reportId) throws DataAccessException {
        final Properties deviceProps = new Properties();
        final String moidTable = "WidgetMOIDDetails";
        final SelectQuery sq = new SelectQueryImpl(new Table("ManagedObject"));
        sq.addSelectColumn(new Column("ManagedObject", "*"));
        sq.addJoin(new Join("ManagedObject", moidTable, new Criteria(new Column("ManagedObject", "MOID"), new Column(moidTable, "MOID"), QueryConstants.EQUAL), Join.INNER_JOIN));
        sq.setCriteria(new Criteria(new Column(moidTable, "ID"), reportId, QueryConstants.EQUAL));
        final Row row = DataAccess.get(sq).getRow("ManagedObject");
        if (row != null) {
            deviceProps.setProperty("deviceName", (String) row.get("DISPLAYNAME"));
            deviceProps.setProperty("moName", (String) row.get("NAME"));
            // Stored as a Long object with put rather than setProperty, so getTenantHealthScore
            // can cast it back.
            deviceProps.put("moid", (Long) row.get("MOID"));
        }
        return deviceProps;
    }

    /**
     * Range type 1 sorts descending (lowest first is not wanted) and type 2 ascending; both set a
     * range starting at 1 of size showOnly. Any other type returns the query unchanged.
     */
    private SelectQuery getOrderBy(ReportParams params, SelectQuery sq, Column sortColumn) {
        switch (params.range.type) {
            case 1:
                sq.addSortColumn(new SortColumn(sortColumn, false));
                sq.setRange(new Range(1, params.range.showOnly));
                return sq;

            case 2:
                sq.addSortColumn(new SortColumn(sortColumn, true));
                sq.setRange(new Range(1, params.range.showOnly));
                return sq;

            default:
                break;
        }
        return sq;
    }

    /**
     * Builds the ORDER BY text for the raw fabric query, with DISPLAYNAME as the tie-breaker. On
     * PostgreSQL, type 1 with showOnly 5 gives " order by VAL DESC,DISPLAYNAME LIMIT 5 OFFSET 0".
     * MSSQL gets no limit here because its TOP goes in the select prefix.
     */
    private String getOrderBy(ReportParams params, String dbType) {
        if (dbType.equals("MSSQL")) {
            switch (params.range.type) {
                case 1:
                    return " order by VAL DESC, DISPLAYNAME";
                case 2:
                    return " order by VAL, DISPLAYNAME";
                default:
                    return " order by DISPLAYNAME";
            }
        } else if (dbType.equals("POSTGRESQL")) {
            switch (params.range.type) {
                case 1:
                    return " order by VAL DESC,DISPLAYNAME LIMIT " + params.range.showOnly + " OFFSET 0";
                case 2:
                    return " order by VAL,DISPLAYNAME LIMIT " + params.range.showOnly + " OFFSET 0";
                default:
                    return " order by DISPLAYNAME";
            }
        } else {
            return "";
        }
    }
}
