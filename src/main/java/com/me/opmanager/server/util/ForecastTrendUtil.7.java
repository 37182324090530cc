package com.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.chart.ChartGenerator;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.MSPUtil;
import com.adventnet.me.opmanager.server.util.OpManagerChartUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.itomee.OpmeeHandler;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class ForecastTrendUtil
{
    public String getGraphDisplayName(final String deviceName, final Long pollID)
    {
        String graphDisplayname = "";
        PreparedStatement stmt = null;
        ResultSet rs = null;
        final ArrayList<Object> psStmtValues = new ArrayList<Object>();
        final ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();
        try {
            final StringBuilder query = new StringBuilder("select graph.displayname,pd.protocol,gt.GRAPHTYPENAME,pd.NAME from ManagedObject mo inner join PolledData pd on mo.NAME=pd.AGENT inner join graphtopollmap map on pd.id=map.pollid inner join GraphDetails graph on graph.graphid=map.graphid inner join GRAPHTYPE gt on graph.GRAPHTYPEID=gt.GRAPHTYPEID WHERE mo.name=? and pd.ID=?");
            psStmtValues.add(deviceName);
            psStmtValTypes.add(ReportUtil.STRING);
            psStmtValues.add(pollID);
            psStmtValTypes.add(ReportUtil.LONG);
            stmt = ConnectionPool.getInstance().getPreparedStatement(query.toString());
            ReportUtil.addPreparedStatementValues(stmt, psStmtValues, psStmtValTypes);
            rs = stmt.executeQuery();
            if (rs.next()) {
                graphDisplayname = rs.getString(1);
                final String graphType = rs.getString(3);
                final String graphName = rs.getString(4);
                if (graphType.equals("multiplenode")) {
                    // Only the first matching row is used. For "multiplenode" graphs the
                    // PolledData name is inserted so instances of the same graph can be told
                    // apart, e.g. "Disk Usage - C: (SNMP)". Other graphs get only the protocol,
                    // e.g. "CPU Utilization (SNMP)".
                    graphDisplayname = NmsUtil.GetString(graphDisplayname) + " - " + graphName + " (" + rs.getString(2) + ")";
                }
                else {
                    graphDisplayname = NmsUtil.GetString(graphDisplayname) + " (" + rs.getString(2) + ")";
                }
                // An empty string is returned when no row matches.
                return graphDisplayname;
            }
        }
        catch (final Exception ex) {
            // If anything fails after the first column is read, such as a null graph type, the raw
            // display name read so far is returned. Otherwise an empty string is returned.
            OpManagerLogger.printErr(1, "[::ForecastTrendUtil::] Exception in getPDProps " + stmt, ex);
            return graphDisplayname;
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            }
            catch (final Exception ee) {
                OpManagerLogger.printErr(1, "[::ForecastTrendUtil::] Exception in finally getPDProps", ee);
            }
        }
        return graphDisplayname;
    }

    public String getGraphDisplayName(final String deviceName, final String policyName, final String index)
    {
        String graphDisplayname = "";
        PreparedStatement stmt = null;
        ResultSet rs = null;
        final ArrayList<Object> psStmtValues = new ArrayList<Object>();
        final ArrayList<Integer> psStmtValTypes = new ArrayList<Integer>();
        try {
            final StringBuilder query = new StringBuilder("select graph.displayname,pd.protocol,gt.GRAPHTYPENAME,pd.NAME from ManagedObject mo inner join PolledData pd on mo.NAME=pd.AGENT inner join graphtopollmap map on pd.id=map.pollid inner join GraphDetails graph on graph.graphid=map.graphid inner join GRAPHTYPE gt on graph.GRAPHTYPEID=gt.GRAPHTYPEID WHERE mo.name=? and pd.NAME=? and pd.POLICYNAME=?");
            psStmtValues.add(deviceName);
            psStmtValTypes.add(ReportUtil.STRING);
            // Values are bound in placeholder order, so index goes to pd.NAME before policyName
            // goes to pd.POLICYNAME. Reordering these adds would swap the filters.
            psStmtValues.add(index);
            psStmtValTypes.add(ReportUtil.STRING);
            psStmtValues.add(policyName);
            psStmtValTypes.add(ReportUtil.STRING);
            stmt = ConnectionPool.getInstance().getPreparedStatement(query.toString());
            ReportUtil.addPreparedStatementValues(stmt, psStmtValues, psStmtValTypes);
            rs = stmt.executeQuery();
            if (rs.next()) {
                graphDisplayname = rs.getString(1);
                final String graphType = rs.getString(3);
                final String graphName = rs.getString(4);
                if (graphType.equals("multiplenode")) {
                    // The label is built the same way as in the poll-ID overload, so both lookups
                    // give identical labels for the same graph.
                    graphDisplayname = NmsUtil.GetString(graphDisplayname) + " - " + graphName + " (" + rs.getString(2) + ")";
                }
                else {
                    graphDisplayname = NmsUtil.GetString(graphDisplayname) + " (" + rs.getString(2) + ")";
                }
                return graphDisplayname;
            }
        }
        catch (final Exception ex) {
            OpManagerLogger.printErr(1, "[::ForecastTrendUtil::] Exception in getPDProps " + stmt, ex);
            return graphDisplayname;
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            }
            catch (final Exception ee) {
                OpManagerLogger.printErr(1, "[::ForecastTrendUtil::] Exception in finally getPDProps", ee);
            }
        }
        return graphDisplayname;
    }

    public List<List<String>> convertGraphDataToTableData(final Map<String, Object> forecastedGraphData, final String unit) {
        final List<List<String>> forecastedTableData = new ArrayList<List<String>>();
        // A new formatter and calendar are created on every call and reused across rows, so they
        // are never shared between threads. Example output: "05 Mar 2024 14:30 PM IST".
        final SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy HH:mm aa z");
        final Calendar calendar = Calendar.getInstance();
        try {
            final List<List<Object>> dataCollectedValue = (List<List<Object>>)forecastedGraphData.get("datacollectedValues");
            final List<List<Object>> forecastedValue = (List<List<Object>>)forecastedGraphData.get("forecastedValues");
            final Integer numericType = (Integer)forecastedGraphData.get("numericType");
            if (dataCollectedValue != null && !dataCollectedValue.isEmpty()) {
                // Collected rows are added before forecast rows. The table therefore lists history
                // first and prediction second, with no merge by time.
                this.populateExportDataForDataCollected(dataCollectedValue, forecastedTableData, formatter, calendar, unit, numericType);
            }
            if (forecastedValue != null && !forecastedValue.isEmpty()) {
                this.populateExportDataForForecasted(forecastedValue, forecastedTableData, formatter, calendar, unit, numericType);
            }
        }
        catch (final Exception e) {
            OpManagerLogger.printErr(1, "[::ForecastTrendUtil::] Exception in catch parseOutputDataForExporting", e);
        }
        return forecastedTableData;
    }

    private void populateExportDataForDataCollected(final List<List<Object>> inputData, final List<List<String>> outputData, final SimpleDateFormat formatter, final Calendar calendar, final String unit, final Integer numericType) {
        for (final List<Object> dcList : inputData) {
            final Long time = (Long)dcList.get(0);
            Object val = dcList.get(1);
            // This unboxes numericType, so a null value throws here. The caller's catch then keeps
            // only the rows added so far. The cast needs a Double value. Math.round returns a
            // long, e.g. 12.6 becomes 13.
            if (numericType == 1) {
                val = Math.round((double)val);
            }
            final List<String> temp = new ArrayList<String>();
            calendar.setTimeInMillis(time);
            temp.add(formatter.format(calendar.getTime()));
            // Each row has three columns: time, collected value, forecasted value. Collected rows
            // put "-" in the forecast column.
            temp.add(val + " " + unit);
            temp.add("-");
            outputData.add(temp);
        }
    }

    private void populateExportDataForForecasted(final List<List<Object>> inputData, final List<List<String>> outputData, final SimpleDateFormat formatter, final Calendar calendar, final String unit, final Integer numericType) {
        for (final List<Object> fcList : inputData) {
            final Long time = (Long)fcList.get(0);
            Object val = fcList.get(1);
            if (numericType == 1) {
                val = Math.round((double)val);
            }
            final List<String> temp = new ArrayList<String>();
            calendar.setTimeInMillis(time);
            temp.add(formatter.format(calendar.getTime()));
            // Forecast rows put "-" in the collected column, so the table keeps three columns for
            // every row.
            temp.add("-");
            temp.add(val + " " + unit);
            outputData.add(temp);
        }
    }

    /**
     * This builds series for the rendered chart, with times kept as Long. Collected data comes
     * first, then forecast. The vector is empty when the map is null or empty.
     */
    public Vector<Properties> parseGraphDataForExporting(final Map<String, Object> forecastedGraphData, final String unit) {
        final Vector<Properties> dataVector = new Vector<Properties>();
        if (forecastedGraphData != null && !forecastedGraphData.isEmpty()) {
            int count = 0;
            List<List<Object>> datacollectedValues = (List<List<Object>>)forecastedGraphData.get("datacollectedValues");
            if (datacollectedValues != null && !datacollectedValues.isEmpty()) {
                final int dcSize = datacollectedValues.size();
                final Long[] dcTime = new Long[dcSize];
                final Double[] dcValue = new Double[dcSize];
                for (final List<Object> dcList : datacollectedValues) {
                    dcTime[count] = (Long)dcList.get(0);
                    // Values must be Double. Any other numeric type throws ClassCastException, and
                    // nothing here catches it.
                    dcValue[count++] = (Double)dcList.get(1);
                }
                final Properties dcProps = new Properties();
                dcProps.put("Times", dcTime);
                dcProps.put("Values", dcValue);
                dcProps.put("seriesName", forecastedGraphData.get("datacollectedDisplay"));
                dcProps.put("YAXISTEXT", unit);
                // maxVal and avg reference the same array as Values, so the chart sees identical
                // data under all three keys.
                dcProps.put("maxVal", dcValue);
                dcProps.put("avg", dcValue);
                dataVector.add(dcProps);
            }
            final List<List<Object>> forecastedValues = (List<List<Object>>)forecastedGraphData.get("forecastedValues");
            if (forecastedValues != null && !forecastedValues.isEmpty()) {
                final int fcSize = forecastedValues.size();
                final Long[] fcTime = new Long[fcSize];
                final Double[] fcValue = new Double[fcSize];
                // The index is reset because the same counter fills the forecast arrays.
                count = 0;
                for (final List<Object> fcList : forecastedValues) {
                    fcTime[count] = (Long)fcList.get(0);
                    fcValue[count++] = (Double)fcList.get(1);
                }
                final Properties fcProps = new Properties();
                fcProps.put("Times", fcTime);
                fcProps.put("Values", fcValue);
                fcProps.put("seriesName", forecastedGraphData.get("expectedDisplay"));
                fcProps.put("YAXISTEXT", unit);
                fcProps.put("maxVal", fcValue);
                fcProps.put("avg", fcValue);
                dataVector.add(fcProps);
                return dataVector;
            }
        }
        return dataVector;
    }

    /**
     * This is the CSV variant. Times are converted to Double, unlike parseGraphDataForExporting.
     * The map must not be null, because it is dereferenced without a check.
     */
    public Vector<Properties> parseGraphDataForExport(final Map<String, Object> forecastedGraphData, final String unit) {
        final Vector<Properties> dataVector = new Vector<Properties>();
        final List<List<Object>> datacollectedValues = (List<List<Object>>)forecastedGraphData.get("datacollectedValues");
        final List<List<Object>> forecastedValues = (List<List<Object>>)forecastedGraphData.get("forecastedValues");
        int count = 0;
        if (datacollectedValues != null && !datacollectedValues.isEmpty()) {
            final int dcSize = datacollectedValues.size();
            final Double[] dcTime = new Double[dcSize];
            final Double[] dcValue = new Double[dcSize];
            for (final List<Object> dcList : datacollectedValues) {
                // The time must be boxed as a Long. The cast to long unboxes it, and the value is
                // then widened to double.
                dcTime[count] = new Long((long)dcList.get(0)).doubleValue();
                dcValue[count++] = (Double)dcList.get(1);
            }
            final Properties dcProps = new Properties();
            dcProps.put("Times", dcTime);
            dcProps.put("Values", dcValue);
            dcProps.put("seriesName", forecastedGraphData.get("datacollectedDisplay"));
            dcProps.put("YAXISTEXT", unit);
            dcProps.put("maxVal", dcValue);
            dcProps.put("avg", dcValue);
            dataVector.add(dcProps);
        }
        // The counter restarts so the forecast arrays fill from index 0.
        count = 0;
        if (forecastedValues != null && !forecastedValues.isEmpty()) {
            final int fcSize = forecastedValues.size();
            final Double[] fcTime = new Double[fcSize];
            final Double[] fcValue = new Double[fcSize];
            for (final List<Object> fcList : forecastedValues) {
                fcTime[count] = new Long((long)fcList.get(0)).doubleValue();
                fcValue[count++] = (Double)fcList.get(1);
            }
            final Properties fcProps = new Properties();
            fcProps.put("Times", fcTime);
            fcProps.put("Values", fcValue);
            fcProps.put("seriesName", forecastedGraphData.get("expectedDisplay"));
            fcProps.put("YAXISTEXT", unit);
            fcProps.put("maxVal", fcValue);
            fcProps.put("avg", fcValue);
            dataVector.add(fcProps);
        }
        return dataVector;
    }

    public boolean isAuthorizedRequest(final long userID, final long siteID, final String probeID) {
        try {
            // Both checks must pass: the user must belong to the site, and the probe must belong
            // to that same site. Any exception counts as a denial.
            return this.isAuthorizedUser(userID, siteID) && this.isAuthorizedCustomer(probeID, siteID);
        }
        catch (final Exception e) {
            OpManagerLogger.printErr(1, "[::ForecastTrendUtil::] Exception in isAuthorizedRequest ", e);
            return false;
        }
    }

    private boolean isAuthorizedUser(final long userId, final long custId) throws Exception {
        boolean isAuthorized = false;
        final List<Long> customers = MSPUtil.getInstance().getCustomersForUser(userId);
        for (final Long customerId : customers) {
            // A customer ID of -1 in the user's list grants access to every site. An empty list
            // leaves the user unauthorized.
            if (customerId == -1L || custId == (long)customerId) {
                isAuthorized = true;
                break;
            }
        }
        return isAuthorized;
    }

    private boolean isAuthorizedCustomer(final String probeID, final long custId) {
        boolean isAuthorizedCustomer = false;
        // A null or non-numeric probeID throws NumberFormatException here. isAuthorizedRequest
        // catches it and denies the request.
        final long customerID = OpmeeHandler.getInstance().getCustomerIDForProbe(Long.valueOf(probeID));
        if (customerID == custId) {
            isAuthorizedCustomer = true;
        }
        return isAuthorizedCustomer;
    }

    public SelectQuery getWidgetSQForShowEdit(final Long widgetAssocID) {
        // Selects one widget association together with its optional time-period and extra report
        // parameters, keyed by association ID.
        final SelectQuery sqi = new SelectQueryImpl(new Table("WidgetAssociation"));
        sqi.addSelectColumn(new Column("WidgetAssociation", "*"));
        sqi.addSelectColumn(new Column("ReportDefaultTimePeriod", "*"));
        sqi.addSelectColumn(new Column("AddnlReportParams", "*"));
        sqi.addJoin(new Join("WidgetAssociation", "ReportDefaultTimePeriod", new String[] { "ASSOCIATIONID" }, new String[] { "REPORTID" }, 1));
        sqi.addJoin(new Join("WidgetAssociation", "AddnlReportParams", new String[] { "ASSOCIATIONID" }, new String[] { "ID" }, 1));
        sqi.setCriteria(new Criteria(new Column("WidgetAssociation", "ASSOCIATIONID"), widgetAssocID, 0));
        return sqi;
    }

    public SelectQuery getWidgetSQForSaveEdit(final Long widgetAssocID) {
        // Like getWidgetSQForShowEdit, but it also pulls the Widget row and the default range that
        // are needed when saving.
        final SelectQuery sqi = new SelectQueryImpl(new Table("WidgetAssociation"));
        sqi.addSelectColumn(new Column("WidgetAssociation", "*"));
        sqi.addSelectColumn(new Column("Widget", "*"));
        sqi.addSelectColumn(new Column("ReportDefaultRange", "*"));
        sqi.addSelectColumn(new Column("ReportDefaultTimePeriod", "*"));
        sqi.addSelectColumn(new Column("AddnlReportParams", "*"));
        sqi.addJoin(new Join("WidgetAssociation", "Widget", new String[] { "WIDGETID" }, new String[] { "WIDGETID" }, 1));
        sqi.addJoin(new Join("WidgetAssociation", "ReportDefaultRange", new String[] { "ASSOCIATIONID" }, new String[] { "REPORTID" }, 1));
        sqi.addJoin(new Join("WidgetAssociation", "ReportDefaultTimePeriod", new String[] { "ASSOCIATIONID" }, new String[] { "REPORTID" }, 1));
        sqi.addJoin(new Join("WidgetAssociation", "AddnlReportParams", new String[] { "ASSOCIATIONID" }, new String[] { "ID" }, 1));
        sqi.setCriteria(new Criteria(new Column("WidgetAssociation", "ASSOCIATIONID"), widgetAssocID, 0));
        return sqi;
    }

    /**
     * Only the first two elements of each pair, time and value, are kept. An entry with fewer than
     * two elements throws IndexOutOfBoundsException.
     */
    public List<Object[]> convertListToArray(final List<List<Object>> forecastedValues) {
        final List<Object[]> newList = new ArrayList<Object[]>();
        if (forecastedValues == null || forecastedValues.isEmpty()) {
            return newList;
        }
        for (final List<Object> list : forecastedValues) {
            final Object[] strArr = { list.get(0), list.get(1) };
            newList.add(strArr);
        }
        return newList;
    }

    /**
     * Builds the chart image and CSV data for one forecast graph. imageFileName defaults to
     * "NODATA" and is replaced only when a real chart is produced.
     */
    public Properties generateForecastChartsForGraph(final Properties props) {
        final String time = props.getProperty("timePeriod");
        final String deviceName = props.getProperty("nameOfTheMO");
        final String policyName = props.getProperty("graphName");
        final String index = props.getProperty("index");
        final Map<String, String> additionalData = this.getAdditionalData(deviceName, policyName, index, APIUtil.getInstance().getUserName());
        final Map<String, Object> forecastedGraphData = this.forecast(APIUtil.getInstance().getUserName(), deviceName, policyName, index, time);
        final String title = additionalData.get("displayName");
        final String graphDisplayname = additionalData.get("graphDisplayname");
        final Properties toRet = new Properties();
        toRet.put("Title", title);
        toRet.put("domainRange", props.getProperty("domainRange"));
        toRet.put("name", props.getProperty("deviceDisplayName"));
        toRet.put("graphName", graphDisplayname);
        toRet.put("GraphTitle", title);
        toRet.put("startTime", forecastedGraphData.get("startTime"));
        toRet.put("endTime", forecastedGraphData.get("endTime"));
        toRet.put("imageFileName", "NODATA");
        toRet.put("isForecast", "true");
        // On a forecast error, the result is returned with empty data and no chart is rendered.
        if (forecastedGraphData != null && forecastedGraphData.get("error") != null) {
            toRet.put("data", new Properties());
            return toRet;
        }
        // The same forecast data is shaped twice: with Long times for the image and with Double
        // times for CSV.
        final Vector<Properties> graphDataForExportingPDF = this.parseGraphDataForExporting(forecastedGraphData, additionalData.get("yAxis"));
        final Vector<Properties> graphDataForExportingXL = this.parseGraphDataForExport(forecastedGraphData, additionalData.get("yAxis"));
        final Hashtable chartConfig = new Hashtable();
        chartConfig.put("Width", "850");
        chartConfig.put("Height", "400");
        // start and end are both set to the current time. The forecast chart is drawn from the
        // series times, not from this range.
        final long dummyParam = System.currentTimeMillis();
        chartConfig.put("start", dummyParam + "");
        chartConfig.put("end", dummyParam + "");
        chartConfig.put("yaxisLabel", additionalData.get("yAxis"));
        chartConfig.put("isForecastTrendReport", true);
        chartConfig.put("trimMinMaxFromSeriesName", "true");
        final String imageFileName = ChartGenerator.generateMultiLineChart("", graphDataForExportingPDF, null, null, chartConfig);
        final Properties data = OpManagerChartUtil.getInstance().getCSVData(null, graphDataForExportingXL);
        // An empty name, or the generator's "nodataareachart.png" placeholder, is treated as no
        // chart.
        if (imageFileName != null && !imageFileName.equals("") && !imageFileName.equals("nodataareachart.png")) {
            toRet.put("imageFileName", imageFileName);
        }
        else {
            toRet.put("imageFileName", "NODATA");
        }
        // A null CSV result becomes an empty Properties object, so callers always find a "data"
        // entry.
        if (data == null) {
            toRet.put("data", new Properties());
            return toRet;
        }
        toRet.put("data", data);
        return toRet;
    }
}
