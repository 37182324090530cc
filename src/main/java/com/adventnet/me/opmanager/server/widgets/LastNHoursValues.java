/*
 * Builds the response of a single-monitor graph widget. It loads the widget association with its
 * monitor, looks the monitor up in PolledData by ID, and puts its name, policy name and parent
 * object into the properties that getChartVector reads. The response carries that chart vector,
 * the parent object and the requested start and end times, and forwards to "LastNHoursValues".
 * Subclasses can override getMonitorInstance, getChartVector and getWidgetDO. Every failure
 * reaches the caller as a DataNotFoundException.
 */
package com.adventnet.me.opmanager.server.widgets;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.reports.DataNotFoundException;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

/**
 * Widget that graphs the values of the monitor chosen for it (WidgetMonitorDetails) over the
 * last hours of its time period: the response carries the graph definition (getChartVector)
 * that the page draws for the widget's time range.
 */
public abstract class LastNHoursValues extends DefaultWidgetDataSource {

    @Override
    public WidgetResponse generateWidget(WidgetParams params) throws DataNotFoundException {
        WidgetResponse response = new WidgetResponse();
        // The report ID of the parameters is the association ID used for every lookup below.
        Long widgetAssocID = params.reportID;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            DataObject widgetDO = getWidgetDO(widgetAssocID);
            Row monRow = widgetDO.getRow("WidgetMonitorDetails");
            // The left join returns the association even when no monitor is set, so a missing
            // monitor shows up here as a null row.
            if (monRow == null) {
                throw new DataNotFoundException("Monitor not associated.");
            }
            ps = ConnectionPool.getInstance().getPreparedStatement("select NAME,POLICYNAME,PARENTOBJ from PolledData where ID=?");
            // MONITORID is parsed from its text form, so any numeric column type works; a value
            // that is not a number throws NumberFormatException, which ends up wrapped below.
            ps.setLong(1, Long.parseLong(monRow.get("MONITORID").toString()));
            rs = ps.executeQuery();
            // Only the first matching row is used.
            if (!rs.next()) {
                throw new DataNotFoundException("Monitor not found.");
            }
            Properties prop = new Properties();
            // Properties rejects null values, so a null NAME, POLICYNAME or PARENTOBJ throws
            // NullPointerException and is reported as a DataNotFoundException.
            prop.setProperty("polledDataName", rs.getString(1));
            prop.setProperty("graphName", rs.getString(2));
            prop.setProperty("nameOfTheMO", rs.getString(3));
            prop.setProperty("inst", getMonitorInstance(widgetAssocID));
            response.reportData = getChartVector(prop);
            HashMap addnl = new HashMap();
            addnl.put("nameOfTheMO", prop.getProperty("nameOfTheMO"));
            // The start and end times are passed on as strings of the requested range, not taken
            // from the stored time period.
            addnl.put("startTime", String.valueOf(params.time.startTime));
            addnl.put("endTime", String.valueOf(params.time.endTime));
            response.additionalRespData = addnl;
            response.forward = "LastNHoursValues";
            return response;
        } catch (DataNotFoundException dnfe) {
            // Rethrown as it is, so the message stays and it is not wrapped a second time.
            throw dnfe;
        } catch (Exception e) {
            // Any other failure, including SQL and parsing errors, is wrapped so that callers
            // handle a single exception type.
            throw new DataNotFoundException(e);
        } finally {
            // The result set is closed before its statement; close errors are ignored so they
            // cannot replace the response or the exception.
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Instance of the monitor that is graphed; "" for all of them.
     */
    protected String getMonitorInstance(Long widgetAssocID) throws DataAccessException {
        return "";
    }

    /**
     * The graph of the monitor: its display name and one entry per graphed instance.
     */
    protected Vector getChartVector(Properties prop) {
        // For example, with graph name G, instance "" and polled data name N, this gives one entry
        // {DISPLAYNAME:G, Vector:[{instance:"", DISPLAYNAME:"", name:N}]}.
        Vector toRet = new Vector();
        Properties p = new Properties();
        p.setProperty("DISPLAYNAME", prop.getProperty("graphName"));
        Properties instProp = new Properties();
        instProp.setProperty("instance", prop.getProperty("inst", ""));
        instProp.setProperty("DISPLAYNAME", prop.getProperty("inst", ""));
        instProp.setProperty("name", prop.getProperty("polledDataName"));
        Vector instVec = new Vector();
        instVec.addElement(instProp);
        // put is needed because the value is a Vector; getProperty returns null for values that
        // are not strings, so readers must use get.
        p.put("Vector", instVec);
        toRet.addElement(p);
        return toRet;
    }

    @Override
    public boolean checkUserAccess(Long widgetAssocID, String userName) {
        // Access depends only on the association ID and the user name, through WidgetUtil.
        return WidgetUtil.isPollIDAccessible(widgetAssocID, userName);
    }

    /**
     * The association with its monitor and time period.
     */
    protected DataObject getWidgetDO(Long widgetAssocID) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(new Table("WidgetAssociation"));
        sq.addSelectColumn(new Column("WidgetAssociation", "*"));
        sq.addSelectColumn(new Column("WidgetMonitorDetails", "*"));
        sq.addSelectColumn(new Column("ReportDefaultTimePeriod", "*"));
        sq.addJoin(new Join("WidgetAssociation", "WidgetMonitorDetails", new String[]{"ASSOCIATIONID"}, new String[]{"ASSOCIATIONID"}, Join.LEFT_JOIN));
        // Both joins are left joins, so the association row returns even when its monitor or time
        // period row is absent.
        sq.addJoin(new Join("WidgetAssociation", "ReportDefaultTimePeriod", new String[]{"ASSOCIATIONID"}, new String[]{"REPORTID"}, Join.LEFT_JOIN));
        sq.setCriteria(new Criteria(new Column("WidgetAssociation", "ASSOCIATIONID"), widgetAssocID, QueryConstants.EQUAL));
        return DataAccess.get(sq);
    }
}
