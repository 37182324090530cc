/*
 * Builds the event-summary dashboard widget, which reports for each event type how many events
 * matched the filters and the smallest SEVERITY value among them. getQuery assembles a per-table
 * SQL statement and copies it into a UNION ALL over every event table. While doing so it fills
 * stmtValues and stmtTypes in the same order as the "?" placeholders. generateWidget binds those
 * values, reads the rows and copies them and the filter values into request attributes before
 * forwarding to the "EventSummary" view. setReportID adds the report linked to the widget
 * association, and showEdit and saveEdit load and store the widget's edit settings.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.me.opmanager.server.api.AlarmApiUtil;
import com.adventnet.me.opmanager.server.dynamictables.EventTableHandler;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.me.opmanager.server.util.LogicalGroupUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Event Summary Widget for by default OpManager Dashboard
 */
public class EventSummary extends DefaultWidgetDataSource {

    /**
     * Each result row becomes a list built from three columns; when the request carries an apiKey
     * parameter the first column is added twice, as its string and as NmsUtil.GetString of it, so
     * API rows hold four entries instead of three.
     */
    @Override
    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
        WidgetResponse response = new WidgetResponse();
        List data = new ArrayList();
        ResultSet rs = null;
        ArrayList stmtValues = new ArrayList();
        ArrayList stmtTypes = new ArrayList();
        PreparedStatement ps = null;
        try {
            // getQuery returns null when there is no event table to read, and it appends the bind
            // values as a side effect.
            String query = getQuery(params, stmtValues, stmtTypes);

            ps = NmsUtil.relapi.getConnection().prepareStatement(query);
            // Values are bound strictly in list order, so they must line up with the placeholders
            // in the order getQuery appended them.
            ReportUtil.addPreparedStatementValues(ps, stmtValues, stmtTypes);

            OpManagerLogger.printLog(4, "WidgetID : " + params.reportID + " : " + params.name + " Widget Query : \n" + query);
            if (query != null) {
                rs = NmsUtil.relapi.executeQuery(ps);
                // The outer query built by getQuery selects exactly three columns: EVENTTYPE, the
                // summed count and the minimum severity.
                int columnCount = 3;
                List dList = null;
                while (rs.next()) {
                    data.add(dList = new ArrayList());
                    for (int i = 1; i <= columnCount; i++) {
                        if (i == 1) {
                            if (params.request.getParameter("apiKey") == null) {
                                dList.add(rs.getObject(i));
                            } else {
                                dList.add(rs.getObject(i).toString());
                                dList.add(NmsUtil.GetString(rs.getObject(i).toString()));
                            }
                        } else {
                            dList.add(rs.getObject(i));
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Any failure is only printed; rows read before it stay in data and the widget is
            // still rendered.
            e.printStackTrace();
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (Exception e) {
                }
            }
        }
        // The view receives the string "nodata" instead of an empty list when no row was read.
        if (!data.isEmpty()) {
            params.request.setAttribute("eventType", data);
        } else {
            params.request.setAttribute("eventType", "nodata");
        }
        response.reportData = data;
        params.request.setAttribute("time", params.time.timePeriod);
        params.request.setAttribute("category", params.category);
        params.request.setAttribute("bview", params.bview);
        params.request.setAttribute("timeWindow", String.valueOf(params.time.timeWindow));
        if (NmsUtil.getServerRole() == 1) {
            // Without a customer the attribute falls back to "0".
            params.request.setAttribute("customerId", (params.customerId != null ? String.valueOf(params.customerId) : "0"));
        }
        setReportID(params);
        response.forward = "EventSummary";
        return response;
    }

    /**
     * Filters are attached as joins before the WHERE clause and conditions after it. The whole
     * statement is then repeated per event table with the bind values repeated to match. Example:
     * with category and bview set and three event tables, stmtValues ends as [category, bview,
     * category, bview, category, bview].
     */
    private String getQuery(WidgetParams params, ArrayList stmtValues, ArrayList stmtTypes) {
        StringBuffer queryBuf = new StringBuffer();
        PreparedStatement stmt = null;
        String customerId = (params.customerId != null ? params.customerId.toString() : null);

        queryBuf.append("select EVENTTYPE,count(*) as count ,min(SEVERITY) as sev from EventTable INNER JOIN ManagedObject ON "
                + "EventTable.SOURCE=ManagedObject.NAME INNER JOIN OpManagerObject ON ManagedObject.NAME=OpManagerObject.NAME");

        if (params.category != null) {
            // This text lands inside the ON clause of the OpManagerObject join, so it must be
            // appended before the GroupTable join below.
            queryBuf.append(" AND OpManagerObject.CATEGORY= ? ");
            stmtValues.add(params.category);
            stmtTypes.add(ReportUtil.STRING);
            params.request.setAttribute("category", params.category);
        }

        if (params.bview != null) {
            // Restricts events to members of the named group through the GroupTable join.
            queryBuf.append(" INNER JOIN GroupTable as GT ON ManagedObject.NAME=GT.MEMBERNAME AND GT.NAME= ? ");
            stmtValues.add(params.bview);
            stmtTypes.add(ReportUtil.STRING);
            params.request.setAttribute("bview", params.bview);
        }

        // A logical group takes precedence over the per-user filter; both helpers append their own
        // bind values in step with the SQL they return.
        if (params.logicalGroupId != 0) {

            queryBuf.append(ReportUtil.getInstance().getLogicalGroupQuery(params, stmtValues, stmtTypes));
            params.request.setAttribute("logicalGroup", LogicalGroupUtil.getInstance().getMoName(params.logicalGroupId));
        } else if (params.userName != null) {

            queryBuf.append(OpManagerDBUtil.getInstance().getQueryFilterIfBVUser("ManagedObject.NAME",
                    params.userName, stmtValues, stmtTypes));
            params.request.setAttribute("userName", params.userName);
        }
        queryBuf.append(" where ");
        queryBuf.append(ReportUtil.getTimeBlock(params));
        
        if (customerId != null) {
            queryBuf.append(" and ManagedObject.SITEID in(?)");
            stmtValues.add(customerId);
            // Bound as LONG even though it is stored as a string.
            stmtTypes.add(ReportUtil.LONG);
        }
        String productFilter = AlarmApiUtil.getInstance().getProductFilterAlertQuery("EventTable");

        if (!productFilter.equals("")) {
            queryBuf.append(" AND ").append(productFilter);
        }
        queryBuf.append(" group by EVENTTYPE");

        List eventTables = ReportUtil.getEventTableList(EventTableHandler.TABLE_COUNT_FOR_REPORY_QRY, params);
        StringBuffer eventQry = new StringBuffer();
        try {
            if (eventTables == null || eventTables.size() <= 0) {
                return null;
            }
            // Every textual occurrence of "EventTable" is replaced, including qualified column
            // names such as EventTable.SOURCE, so each subquery refers only to its own table.
            String subQry = Pattern.compile("EventTable").matcher(queryBuf.toString()).replaceAll((String) eventTables.get(0));
            eventQry.append(" (" + subQry + ") ");
            // The first table has already been used, so the loop below covers only the remaining
            // ones; this removal changes the list returned by getEventTableList.
            eventTables.remove(0);
            // Snapshot of the bind values for one subquery, appended again once for each further
            // table.
            ArrayList tempStmtValues = new ArrayList();
            ArrayList tempStmtTypes = new ArrayList();
            if (stmtValues != null && stmtTypes != null) {
                tempStmtValues.addAll(stmtValues);
                tempStmtTypes.addAll(stmtTypes);
            }
            for (int i = 0; i < eventTables.size(); i++) {
                subQry = Pattern.compile("EventTable").matcher(queryBuf.toString()).replaceAll((String) eventTables.get(i));
                eventQry.append(" UNION ALL (" + subQry + ") ");
                if (stmtValues != null && stmtTypes != null) {
                    stmtValues.addAll(tempStmtValues);
                    stmtTypes.addAll(tempStmtTypes);
                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        // Merges per-table rows: an event type with count 4, sev 2 in one table and count 1, sev 1
        // in another becomes one row with 5 and 1.
        String finalQry = "select EVENTTYPE, SUM(count), min(sev) from ("+eventQry.toString() +") as events GROUP BY EVENTTYPE";
        System.out.println("EventSummary Query::" + finalQry);
        return finalQry;
    }

    /**
     * Sets the reportID attribute from the first WidgetToReport row whose widget has the
     * association id params.reportID; if there is no row or the query fails, the attribute is left
     * unset.
     */
    private void setReportID(WidgetParams params) {
        ResultSet rs = null;
        try {
            rs = NmsUtil.relapi.query("select REPORTID from WidgetToReport "
                    + "INNER JOIN WidgetAssociation on WidgetAssociation.WIDGETID=WidgetToReport.WIDGETID "
                    + "AND ASSOCIATIONID=" + params.reportID
            );
            if (rs.next()) {
                params.request.setAttribute("reportID", rs.getObject(1));
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Copies the stored widget settings into the request and selects the "editTime" page;
     * persistence errors are wrapped in WidgetException.
     */
    @Override
    public EditWidgetResponse showEdit(Long widgetAssocID,
            HttpServletRequest request,
            HttpServletResponse response,
            EditWidgetResponse widgetResponse) throws WidgetException {
        try {
            WidgetUtil.setValuesInRequest(widgetAssocID, request, widgetResponse);
            widgetResponse.setPage("editTime");
            return widgetResponse;
        } catch (DataAccessException ex) {
            throw new WidgetException(ex);
        }

    }

    /**
     * Loads the widget's stored data object, applies the submitted request values to it and writes
     * it back.
     */
    @Override
    public void saveEdit(Long widgetAssocID,
            HttpServletRequest request,
            HttpServletResponse response) throws WidgetException {
        try {
            DataObject toUpdate = DataAccess.get(WidgetUtil.getWidgetSQ(widgetAssocID));

            WidgetUtil.setValuesinDO(toUpdate, request);
            DataAccess.update(toUpdate);
        } catch (DataAccessException ex) {
            throw new WidgetException(ex);
        }
    }
}
