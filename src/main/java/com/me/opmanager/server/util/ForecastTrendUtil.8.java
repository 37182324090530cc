package com.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.chart.ChartGenerator;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerChartUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class ForecastTrendUtil {

    /**
     * Builds the chart image and the tabular data for a forecast of one interface graph. On any
     * forecast error it returns the title and time range with empty data and the NODATA image
     * name.
     */
    public Properties generateForecastChartsForInterfaceGraph(Properties props){
        //time is the forecast period like day/week etc so pass it to the forecast method
        String time = props.getProperty("timePeriod");
        //nameOfTheMO is the device name
        String deviceName = props.getProperty("nameOfTheMO");
        String graphName = props.getProperty("graphName");
        // Both the chart and the data use the raw graph name.
        Map<String, Object> forecastedGraphData = getForecastDataForInterface(deviceName, graphName, time);
        Map<String, String> interfaceDisplayNameMap = new HashMap<String, String>();
        interfaceDisplayNameMap.put("Interface Rx Traffic", NmsUtil.GetString("webclient.reports.type.interface_rx_traffic"));
        interfaceDisplayNameMap.put("Interface Tx Traffic", NmsUtil.GetString("webclient.reports.type.interface_tx_traffic"));
        interfaceDisplayNameMap.put("Interface Rx Utilization", NmsUtil.GetString("opmanagerclient.list.switchgraphsmenu.InterfaceRxUtilization"));
        interfaceDisplayNameMap.put("Interface Tx Utilization", NmsUtil.GetString("opmanagerclient.list.graphsmenu.InterfaceTxUtilization"));
        interfaceDisplayNameMap.put("Interface Rx Discards", NmsUtil.GetString("opmanagerclient.list.printergraphsmenu.InterfaceRxDiscards"));
        interfaceDisplayNameMap.put("Interface Tx Discards", NmsUtil.GetString("opmanagerclient.list.switchgraphsmenu.InterfaceTxDiscards"));
        interfaceDisplayNameMap.put("Interface Rx Errors", NmsUtil.GetString("webclient.reports.type.interface_rx_errors"));
        interfaceDisplayNameMap.put("Interface Tx Errors", NmsUtil.GetString("webclient.reports.type.interface_tx_errors"));
        interfaceDisplayNameMap.put("Interface Rx Packets", NmsUtil.GetString("Rx\\ Packets"));
        interfaceDisplayNameMap.put("Interface Tx Packets", NmsUtil.GetString("Tx\\ Packets"));
        // A graphName missing from this map gives a null display name in the title.
        String graphDisplayname = interfaceDisplayNameMap.get(graphName);
        String intfDisplayName = MODBUtil.getInstance().getDisplayName(deviceName);
        Object[] args = new Object[]{graphDisplayname, intfDisplayName};
        // Arguments are passed in order: the graph display name first, then the interface display
        // name.
        String title = MessageFormat.format(NmsUtil.GetString("webclient.devices.realtime.chartTitle"), args);

        Properties toRet = new Properties();

        toRet.put("domainRange", props.getProperty("domainRange"));
        toRet.put("name", props.getProperty("deviceDisplayName"));
        toRet.put("GraphTitle", title);
        toRet.put("Title", title);
        toRet.put("graphName", graphDisplayname);

        toRet.put("startTime", forecastedGraphData.get("startTime"));
        toRet.put("endTime", forecastedGraphData.get("endTime"));
        toRet.put("isForecast", "true");

        // Placeholder kept unless a real image is produced below.
        toRet.put("imageFileName", "NODATA");
        if(forecastedGraphData == null || forecastedGraphData.get("error") != null){
            toRet.put("data", new Properties());
            return toRet;
        }

        // Parsed twice: one shape feeds the chart image and the other feeds the CSV and
        // spreadsheet data.
        Vector<Properties> graphDataForExportingPDF = parseGraphDataForExporting(forecastedGraphData, (String) forecastedGraphData.get("yAxis"));
        Vector<Properties> graphDataForExportingXL = parseGraphDataForExport(forecastedGraphData, (String) forecastedGraphData.get("yAxis"));

        Hashtable chartConfig = new Hashtable();
        chartConfig.put("Width", "850");
        chartConfig.put("Height", "400");
        // The chart config takes start and end values; both get the same current time, since the
        // forecast data carries its own timestamps.
        long dummyParam= System.currentTimeMillis();
        chartConfig.put("start", dummyParam+"");
        chartConfig.put("end", dummyParam+"");

        chartConfig.put("yaxisLabel", (String) forecastedGraphData.get("yAxis"));
        chartConfig.put("isForecastTrendReport", true);
        chartConfig.put("trimMinMaxFromSeriesName", "true");
        String imageFileName = ChartGenerator.generateMultiLineChart("", graphDataForExportingPDF, null, null, chartConfig);
        Properties data = OpManagerChartUtil.getInstance().getCSVData(null, graphDataForExportingXL);

        // An empty name or the no-data chart image counts as no chart, so NODATA stays.
        if(imageFileName != null && !imageFileName.equals("") && !imageFileName.equals("nodataareachart.png")){
            toRet.put("imageFileName", imageFileName);
        }

        // A null CSV result still returns the chart metadata, with empty data.
        if(data == null){
            toRet.put("data", new Properties());
            return toRet;
        }

        toRet.put("data", data);                   // No I18N

        return toRet;
    }

    /**
     * Spreadsheet export of an interface forecast. The result is keyed by the raw graphName and
     * holds Title and data.
     */
    public Properties generateForecastDataForInterfaceXLS(Properties props){
        //time is the forecast period like day/week etc so pass it to the forecast method
        String time = props.getProperty("timePeriod");
        //nameOfTheMO is the device name
        String deviceName = props.getProperty("nameOfTheMO");
        String graphName = props.getProperty("graphName");
        Map<String, Object> forecastedGraphData = getForecastDataForInterface(deviceName, graphName, time);
        Map<String, String> interfaceDisplayNameMap = new HashMap<String, String>();
        interfaceDisplayNameMap.put("Interface Rx Traffic", NmsUtil.GetString("webclient.reports.type.interface_rx_traffic"));
        interfaceDisplayNameMap.put("Interface Tx Traffic", NmsUtil.GetString("webclient.reports.type.interface_tx_traffic"));
        interfaceDisplayNameMap.put("Interface Rx Utilization", NmsUtil.GetString("opmanagerclient.list.switchgraphsmenu.InterfaceRxUtilization"));
        interfaceDisplayNameMap.put("Interface Tx Utilization", NmsUtil.GetString("opmanagerclient.list.graphsmenu.InterfaceTxUtilization"));
        interfaceDisplayNameMap.put("Interface Rx Discards", NmsUtil.GetString("opmanagerclient.list.printergraphsmenu.InterfaceRxDiscards"));
        interfaceDisplayNameMap.put("Interface Tx Discards", NmsUtil.GetString("opmanagerclient.list.switchgraphsmenu.InterfaceTxDiscards"));
        interfaceDisplayNameMap.put("Interface Rx Errors", NmsUtil.GetString("webclient.reports.type.interface_rx_errors"));
        interfaceDisplayNameMap.put("Interface Tx Errors", NmsUtil.GetString("webclient.reports.type.interface_tx_errors"));
        interfaceDisplayNameMap.put("Interface Rx Packets", NmsUtil.GetString("Rx\\ Packets"));
        interfaceDisplayNameMap.put("Interface Tx Packets", NmsUtil.GetString("Tx\\ Packets"));
        String graphDisplayname = interfaceDisplayNameMap.get(graphName);
        String intfDisplayName = MODBUtil.getInstance().getDisplayName(deviceName);
        Object[] args = new Object[]{graphDisplayname, intfDisplayName};
        String title = MessageFormat.format(NmsUtil.GetString("webclient.devices.realtime.chartTitle"), args);

        // Writes into the caller's props, so the caller sees the display name, title, time range
        // and forecast flag.
        props.put("graphName", graphDisplayname);
        props.put("GraphTitle", title);
        props.put("requestid", "DynamicGraph");

        props.put("startTime", forecastedGraphData.get("startTime"));
        props.put("endTime", forecastedGraphData.get("endTime"));
        props.put("isForecast", "true");
        if(forecastedGraphData == null || forecastedGraphData.get("error") != null){
            Properties p = new Properties ();
            Properties temp = new Properties ();
            temp.put("Title", title); 
            temp.put("data",new Properties()); 
            // Even on error the result keeps the same shape, so the exporter gets a titled sheet
            // with no rows.
            p.put(graphName, temp);
            return p;
        }

        // The y-axis label is set only when the forecast supplies one.
        if(forecastedGraphData.get("yAxis") != null){
        	props.put("YAXISTEXT", forecastedGraphData.get("yAxis"));
        }

        Vector<Properties> graphDataForExportingXL = parseGraphDataForExport(forecastedGraphData, (String) forecastedGraphData.get("yAxis"));
        Properties data = OpManagerChartUtil.getInstance().getCSVData(null, graphDataForExportingXL);

        if(data == null){
            Properties p = new Properties ();
            Properties temp = new Properties ();
            temp.put("Title", title); 
            temp.put("data",new Properties()); 
            p.put(graphName, temp);
            return p;
        }

        Properties parsedDataForXLS = null;

        // Only when both the collected and expected series are present is there anything to line
        // up. A single series is exported unchanged.
        if(data != null && data.size() == 2){
            parseCSVData(data);
        }
        Properties temp = new Properties (); 
        temp.put("Title", title); 
        temp.put("data",data); 
        Properties toRet = new Properties ();
        toRet.put(graphName, temp);
        return toRet;
    }

    /**
     * Spreadsheet export for a policy-based forecast. Title, display name and y-axis label come
     * from getAdditionalData rather than from the forecast result.
     */
    public Properties generateForecastDataForXLS(Properties props){
        //time is the forecast period like day/week etc so pass it to the forecast method
        String time = props.getProperty("timePeriod");
        //nameOfTheMO is the device name
        String deviceName = props.getProperty("nameOfTheMO");
        //graphName is the policy name
        String policyName = props.getProperty("graphName");
        //index contains the instance

        String index = props.getProperty("index");
        // Both lookups use the current API user name.
        Map<String, String> additionalData = getAdditionalData(deviceName, policyName, index, APIUtil.getInstance().getUserName());
        Map<String, Object> forecastedGraphData = forecast(APIUtil.getInstance().getUserName(), deviceName, policyName, index, time);
        String title=additionalData.get("displayName");
        String graphDisplayname=additionalData.get("graphDisplayname");
        props.put("graphName", graphDisplayname);
        props.put("GraphTitle", title);
        props.put("requestid", "DynamicGraph");

        props.put("startTime", forecastedGraphData.get("startTime"));
        props.put("endTime", forecastedGraphData.get("endTime"));
        props.put("isForecast", "true");
        if(forecastedGraphData == null || forecastedGraphData.get("error") != null){
            Properties p = new Properties ();
            Properties temp = new Properties ();
            temp.put("Title", title); 
            temp.put("data",new Properties()); 
            // The result is keyed by the raw policy name, as on the success path.
            p.put(policyName, temp);
            return p;
        }

        // Here the y-axis label comes from additionalData, not the forecast map.
        if(additionalData.get("yAxis") != null){
        	props.put("YAXISTEXT", additionalData.get("yAxis"));
        }

        Vector<Properties> graphDataForExportingXL = parseGraphDataForExport(forecastedGraphData, (String) additionalData.get("yAxis"));
        Properties data = OpManagerChartUtil.getInstance().getCSVData(null, graphDataForExportingXL);

        if(data == null){
            Properties p = new Properties ();
            Properties temp = new Properties ();
            temp.put("Title", title); 
            temp.put("data",new Properties()); 
            p.put(policyName, temp);
            return p;
        }

        Properties parsedDataForXLS = null;

        // Same alignment as the interface export; it needs both series.
        if(data != null && data.size() == 2){
            parseCSVData(data);
        }
        Properties temp = new Properties (); 
        temp.put("Title", title); 
        temp.put("data",data); 
        Properties toRet = new Properties ();
        toRet.put(policyName, temp);
        return toRet;
    }

    /**
     * Localized names, in the same order as the keys of the display-name maps above.
     */
    public List<String> getInterfaceGraphNames(){
        List<String> interfaceNames = new ArrayList<String>();
        interfaceNames.add(NmsUtil.GetString("webclient.reports.type.interface_rx_traffic"));
        interfaceNames.add(NmsUtil.GetString("webclient.reports.type.interface_tx_traffic"));
        interfaceNames.add(NmsUtil.GetString("opmanagerclient.list.switchgraphsmenu.InterfaceRxUtilization"));
        interfaceNames.add(NmsUtil.GetString("opmanagerclient.list.graphsmenu.InterfaceTxUtilization"));
        interfaceNames.add(NmsUtil.GetString("opmanagerclient.list.printergraphsmenu.InterfaceRxDiscards"));
        interfaceNames.add(NmsUtil.GetString("opmanagerclient.list.switchgraphsmenu.InterfaceTxDiscards"));
        interfaceNames.add(NmsUtil.GetString("webclient.reports.type.interface_rx_errors"));
        interfaceNames.add(NmsUtil.GetString("webclient.reports.type.interface_tx_errors"));
        interfaceNames.add(NmsUtil.GetString("Rx\\ Packets"));
        interfaceNames.add(NmsUtil.GetString("Tx\\ Packets"));
        return interfaceNames;
    }

    /**
     * Returns the INSTANCE of the first matching row. It returns "" when no row matches or the
     * query fails.
     */
    public String getScheduledPDInstance(Long scheduleID){
        String graphName = "";
        try{
            SelectQuery selQ  = new SelectQueryImpl(new Table("ScheduledPDInstances"));
            selQ.addSelectColumn(new Column("ScheduledPDInstances", "*"));
            Criteria crit1 = new Criteria(new Column("ScheduledPDInstances", "SCHEDULEID"), scheduleID, 0); // NO I18N
            selQ.setCriteria(crit1);
            DataObject dObj = DataAccess.get(selQ);
            if(dObj != null && !dObj.isEmpty()){
                Iterator<Row> iter = dObj.getRows("ScheduledPDInstances");// No I18N
                if(iter.hasNext()) {
                    Row r = iter.next();
                    graphName = (String) r.get("INSTANCE");
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }

        return graphName;
    }

    /**
     * Returns the MOID of the first matching row. It returns null when no row matches or the query
     * fails.
     */
    public Long getInterfaceMOID(Long scheduleID){
        Long moid = null;
        try{
            SelectQuery selQ  = new SelectQueryImpl(new Table("ScheduledMOIDs"));
            selQ.addSelectColumn(new Column("ScheduledMOIDs", "*"));
            Criteria crit1 = new Criteria(new Column("ScheduledMOIDs", "SCHEDULEID"), scheduleID, 0); // NO I18N
            selQ.setCriteria(crit1);
            DataObject dObj = DataAccess.get(selQ);
            if(dObj != null && !dObj.isEmpty()){
                Iterator<Row> iter = dObj.getRows("ScheduledMOIDs");// No I18N
                if(iter.hasNext()) {
                    Row r = iter.next();
                    moid = (Long) r.get("MOID");
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }

        return moid;
    }

    /**
     * Makes both series cover the same timestamps. Collected rows keep their values, with blank
     * rows added for each forecast timestamp. The expected series starts with blank rows for each
     * collected timestamp, then the forecast rows. Example: 3 collected and 2 forecast rows give 5
     * rows in each. Expected rows 0-2 are blank and 3-4 hold forecasts; collected rows 0-2 hold
     * values and 3-4 are blank.
     */
    private void parseCSVData (Properties data) { // This is to just change "Values" key to empty string if timestamp doesn't exist either in actual values or in forecasted values
        // Both headers must be present in data, and each series must be keyed by Integer 0, 1, 2
        // and so on. Each loop stops at the first missing index.
        Properties dataCollecProp = (Properties) data.get(NmsUtil.GetString("webclient.opm.reports.forecasttrend.header.datacollectedvalue"));
        Properties forecastProp = (Properties) data.get(NmsUtil.GetString("webclient.opm.reports.forecasttrend.header.expectedvalue"));
        Properties newForecastProp = new Properties();
        int count =0;
        Properties tempData = (Properties) dataCollecProp.get(count);
        while(tempData!= null){
            Properties props = new Properties();
            props.setProperty("Values", "");
            props.setProperty("Date", tempData.getProperty("Date"));
            props.setProperty("Hours", tempData.getProperty("Hours"));
            newForecastProp.put(count++, props);
            tempData = (Properties) dataCollecProp.get(count);
        }

        // Forecast rows go after the last collected index, so the expected values appear only from
        // the point where the collected data ends.
        count = 0;
        tempData = (Properties) forecastProp.get(count);
        int dcSize = dataCollecProp.size();
        while(tempData != null){
            newForecastProp.put(dcSize++, tempData);
            tempData = (Properties) forecastProp.get(++count);
        }

        // dataCollecProp has not grown yet, so this is still the collected row count n. Padding
        // rows take indices n, n+1 and so on.
        int dcRow = dataCollecProp.size();
        count = 0;
        tempData = (Properties) forecastProp.get(count);
        while(tempData != null){
            Properties props = new Properties();
            props.setProperty("Values", "");
            props.setProperty("Date", tempData.getProperty("Date"));
            props.setProperty("Hours", tempData.getProperty("Hours"));
            dataCollecProp.put(dcRow++, props);
            tempData = (Properties) forecastProp.get(++count);
        }

        // Putting the keys back replaces the expected series with the combined one. The collected
        // series is the same object, now padded.
        data.put(NmsUtil.GetString("webclient.opm.reports.forecasttrend.header.datacollectedvalue"), dataCollecProp);
        data.put(NmsUtil.GetString("webclient.opm.reports.forecasttrend.header.expectedvalue"), newForecastProp);
    }

    /**
     * Returns NAME and DISPLAYNAME for the object. The map is empty when the MOID is unknown or
     * the query fails.
     */
    public Map<String, String> getMODetails(long moid) {
        Map<String, String> moDetails = new HashMap<String, String>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try{
            String query = "select NAME,DISPLAYNAME from ManagedObject where MOID=?";
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            stmt.setLong(1, moid);
            rs = stmt.executeQuery();
            if(rs.next()){
                moDetails.put("NAME", rs.getString(1));
                moDetails.put("DISPLAYNAME", rs.getString(2));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally{
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }


        return moDetails;
    }

    public Long getPollID(Long moid, String index, String policyName){
        Map<String, String> moDetails = new HashMap<String, String>();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try{
            // Polled data is linked to the object by matching its AGENT to the object's NAME. The
            // index is matched against pd.NAME.
            String query = "select pd.ID from ManagedObject mo inner join PolledData pd on mo.NAME=pd.AGENT where mo.MOID=? AND pd.NAME=? AND pd.POLICYNAME=?";
            stmt = ConnectionPool.getInstance().getPreparedStatement(query);
            stmt.setLong(1, moid);
            stmt.setString(2, index);
            stmt.setString(3, policyName);

            rs = stmt.executeQuery();
            // Only the first matching ID is returned. The finally block still closes the result
            // set and statement after this return.
            if(rs.next()){
                return rs.getLong(1);
            }else{
                return null;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally{
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }

        // Reached only when the query throws.
        return null;
    }

    /**
     * Both lists are expected to hold rows with the value at position 1. An absent or empty list
     * is skipped.
     */
    public void convertDoubleToLong(Map<String, Object> forecastedGraphData){
        List<List<Object>> dataCollectedValue = (List<List<Object>>)forecastedGraphData.get("datacollectedValues");
        List<List<Object>> forecastedValue = (List<List<Object>>)forecastedGraphData.get("forecastedValues");

        if(dataCollectedValue != null && !dataCollectedValue.isEmpty()){
            convertDataFromDoubleToLong(dataCollectedValue);
        }
        if(forecastedValue != null && !forecastedValue.isEmpty()){
            convertDataFromDoubleToLong(forecastedValue);
        }
    }

    private void convertDataFromDoubleToLong(List<List<Object>> data){
        for(List<Object> list : data){
            Object val =list.get(1);
            val = Math.round((Double)val);
        }
    }
}
