package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.me.opmanager.chart.ChartGenerator;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.availability.AvailRepGenerator;
import com.adventnet.me.opmanager.server.availability.AvailabilityDataTableHandler;
import com.adventnet.me.opmanager.server.availability.AvailabilityQueryGenerator;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.report.ReportingAPI;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerChartUtil;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.server.util.SnapShotInfoParser;
import com.adventnet.me.opmanager.server.util.XLUtil;
import com.adventnet.nms.util.NmsUtil;

import java.io.File;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Device API endpoints that return a monitor's graph data, availability and state history as JSON,
 * or stream it as a PDF or XLS export when asked.
 */
public class DeviceApiHandler extends DefaultAPIHandler {

    /**
     * Returns response-time graph data, availability and state history for one service monitor.
     * Name (the agent) and Instance must both be present; otherwise error 5006 is sent. The graph
     * window comes from getTimeForGraph, while availability uses the period code chosen below. An
     * unrecognised TimePeriod keeps code "6", so the two windows can then differ.
     */
    public void getServiceResponseGraph(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String instance = request.getParameter("Instance");
        String agent = request.getParameter("Name");
        String timePeriod = request.getParameter("TimePeriod");
        String elementID = request.getParameter("elementID");
        // Default used when TimePeriod matches none of the labels below.
        String availPeriod = "6";//today
        TimeObject timeQuery = null;
        LinkedList stateHistoryProps = null;
        AvailRepGenerator availRepGen = AvailRepGenerator.getInstance();
        long startTimeMilli = 0;
        long endTimeMilli = 0;
        Map pdfTimeObject = new java.util.HashMap();

        if ((agent != null) && (instance != null)) {
            // Custom ranges read StartTime and EndTime as day/month/year hour:minute. A value in
            // any other layout makes parse throw.
            if (timePeriod.equalsIgnoreCase("Custom")) {
                String startTime = request.getParameter("StartTime");
                String endTime = request.getParameter("EndTime");

                SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                Date startDate = formatter.parse(startTime);
                Date endDate = formatter.parse(endTime);
                startTimeMilli = startDate.getTime();
                endTimeMilli = endDate.getTime();
                timeQuery = AvailabilityQueryGenerator.getInstance().constructCustomTimeQuery(startDate, endDate, null);
                pdfTimeObject.put("timeRange", NmsUtil.GetString("webclient.reports.timeframe.custom") + " [ " + timeQuery.subTitle + " ]");
            } else {
                Properties timeProps = OpManagerChartUtil.getInstance().getTimeForGraph(timePeriod);
                startTimeMilli = Long.parseLong(timeProps.getProperty("startTime"));
                endTimeMilli = Long.parseLong(timeProps.getProperty("endTime"));

                // Each period is accepted either as its constant name (exact case) or as its
                // display label (any case). The resulting code is what getTimeQuery understands.
                if (("LAST_24_HOURS").equals(timePeriod) || ("Last 24 hours").equalsIgnoreCase(timePeriod)) //Last 24 hours
                {
                    availPeriod = "3";
                } else if (("LAST_7_DAYS").equals(timePeriod) || ("Last 7 days").equalsIgnoreCase(timePeriod)) //Last 7 days
                {
                    availPeriod = "4";
                } else if (("LAST_30_DAYS").equals(timePeriod) || ("Last 30 days").equalsIgnoreCase(timePeriod)) //Last 30 days
                {
                    availPeriod = "5";
                } else if (("TODAY").equals(timePeriod) || ("Today").equalsIgnoreCase(timePeriod)) //Today
                {
                    availPeriod = "6";
                } else if (("YESTERDAY").equals(timePeriod) || ("Yesterday").equalsIgnoreCase(timePeriod)) //Yesterday
                {
                    availPeriod = "7";
                } else if (("THIS_WEEK").equals(timePeriod) || ("This week").equalsIgnoreCase(timePeriod)) //this week
                {
                    availPeriod = "8";
                } else if (("LAST_WEEK").equals(timePeriod) || ("Last week").equalsIgnoreCase(timePeriod)) //last week
                {
                    availPeriod = "9";
                } else if (("THIS_MONTH").equals(timePeriod) || ("This month").equalsIgnoreCase(timePeriod)) //this month
                {
                    availPeriod = "10";
                } else if (("LAST_MONTH").equals(timePeriod) || ("Last month").equalsIgnoreCase(timePeriod)) //last month
                {
                    availPeriod = "11";
                } else if (("LAST_12_HOURS").equals(timePeriod) || ("Last 12 hours").equalsIgnoreCase(timePeriod)) //Last 12 hours
                {
                    availPeriod = "16";
                }

                timeQuery = availRepGen.getTimeQuery(availPeriod, null, request);
                // timeRange is set only when a time query is found, so the PDF header may have no
                // range.
                if (timeQuery != null) {
                    pdfTimeObject.put("timeRange", timeQuery.shortTimeLabel);
                }
            }
            Vector chartsVect = SnapShotInfoParser.getInstance().getSingleSnapShotInfo("ResponseTime");
            String polledDataName = "";
            String yaxisText = "";
            // Only the snapshot entry named ResponseTime is used. If none exists, the polled-data
            // name and axis text stay empty.
            for (Enumeration enu = chartsVect.elements(); enu.hasMoreElements();) {
                Hashtable chartProps = (Hashtable) enu.nextElement();
                Vector chartInfoVect = (Vector) chartProps.get("ChartInfo");
                String chartName = (String) chartProps.get("Name");
                if (!("ResponseTime".equals(chartName))) {
                    continue;
                }
                Properties chartInfoProps = new Properties();
                // When ChartInfo has several entries, the last one's PolledDataName and YAXISTEXT
                // win.
                for (Enumeration enu1 = chartInfoVect.elements(); enu1.hasMoreElements();) {
                    Properties chartInfoProps2 = (Properties) enu1.nextElement();
                    chartInfoProps = chartInfoProps2;
                    polledDataName = chartInfoProps.getProperty("PolledDataName");
                    yaxisText = chartInfoProps.getProperty("YAXISTEXT");
                }
                break;
            }
            String polledDataKey = polledDataName + "\t" + agent + "\t2.2.1.16";
            Properties props = new Properties();

            Properties prop = ReportingAPI.getInstance().getCollectedDataForDevice(instance, polledDataKey, startTimeMilli, endTimeMilli, props, true);
            // A null result means the lookup failed and is reported as error 8314. An empty result
            // is not an error: it still returns availability, just without graph data or
            // consolidatedValues.
            if (prop == null) {
                params.resp.sendResponse(response, getResponseData(params.resp, 8314));
                return;
            }

            Map toRet = new HashMap();
            if (!prop.isEmpty()) {
                Double[] timeArr = (Double[]) prop.get("Times");
                Double[] values = (Double[]) prop.get("Values");
                Double[] minValues = (Double[]) prop.get("minValues");
                Double[] maxValues = (Double[]) prop.get("maxValues");
                Properties serviceStats = new Properties();
                // With no samples, serviceStats holds only seriesName.
                if (values.length > 0) {
                    ChartGenerator.getInstance();
                    serviceStats = ChartGenerator.getRequiredSeriesNameFromValues("service", values, minValues, maxValues);
                }
                serviceStats.put("seriesName", instance);
                // min, max and avg are stripped so only the derived series fields and the name
                // reach the client.
                serviceStats.remove("min");
                serviceStats.remove("max");
                serviceStats.remove("avg");
                Map consolidatedValues = new HashMap();
                consolidatedValues.put(instance, serviceStats);
                toRet.put("consolidatedValues", consolidatedValues);
                // Times and Values are paired by index, so Times must be at least as long as
                // Values.
                if (request.getParameter("isFluidic") != null) {
                    List dataList = new ArrayList();
                    List seriesList = new ArrayList();
                    if ((values != null) && (values.length > 0)) {
                        // Fluidic charts take [time, value] pairs with the time unchanged.
                        for (int i = 0; i < values.length; i++) {
                            Object[] arr = new Object[2];
                            arr[0] = timeArr[i];
                            arr[1] = values[i];
                            dataList.add(arr);
                        }
                    }
                    Map seriesMap = new LinkedHashMap();
                    seriesMap.put("seriesname", instance);
                    seriesMap.put("data", dataList);
                    seriesList.add(seriesMap);
                    toRet.put("graphData", seriesList);
                } else {
                    List list = new ArrayList();
                    if ((values != null) && (values.length > 0)) {
                        for (int i = 0; i < values.length; i++) {
                            Properties temp = new Properties();
                            temp.put("y", values[i]);
                            // The non-fluidic form divides time by 1000, so 5000.0 becomes 5.0
                            // (milliseconds to seconds when times are in ms).
                            temp.put("x", timeArr[i] / 1000);
                            list.add(temp);
                        }
                    }
                    toRet.put("graphData", list);
                }
            }

            // elementID must be numeric, or parseLong throws. The availability percentage is
            // computed from the request, not from timeQuery.
            Map availProps = availRepGen.getAvailPercent(Long.parseLong(elementID), request, null, null, null);
            toRet.put("availProps", availProps);
            stateHistoryProps = (LinkedList) availRepGen.getStateHistoryProps(elementID, timeQuery);
            toRet.put("StateHistoryProps", stateHistoryProps);

            List<String> xyTitlesList = new ArrayList();
            xyTitlesList.add(NmsUtil.GetString("webclient.general.time"));
            xyTitlesList.add(yaxisText);
            toRet.put("xyTitles", xyTitlesList);
            // PDF export builds its JSON by string concatenation, so each embedded part must
            // already be valid JSON from listToJSON or mapToJSON.
            if ("true".equalsIgnoreCase(request.getParameter("exportPdf"))) {
                List availabilityGraphDataList = getMonitorsAvailabilityGraphData(Long.parseLong(elementID));
                Map<Object, Object> displayTable = new HashMap<Object, Object>();
                displayTable.put(NmsUtil.GetString("webclient.devices.details.responsetime"), request.getParameter("responseTime"));
                displayTable.put(NmsUtil.GetString("webclient.topo.actions.deviceinfo.portno"), request.getParameter("port"));
                displayTable.put(NmsUtil.GetString("webclient.reports.tags.monitorname"), request.getParameter("Instance"));
                // The device name is resolved to its display name; the other rows are taken from
                // request parameters as sent.
                displayTable.put(NmsUtil.GetString("webclient.reports.tags.DeviceName"), OpManagerDBUtil.getInstance().getDisplayName(agent));
                Map<Object, Object> translatedKeys = new HashMap<Object, Object>();
                translatedKeys.put("responseTime", NmsUtil.GetString("webclient.monitor.responsetime"));
                translatedKeys.put("time", NmsUtil.GetString("webclient.general.time"));
                translatedKeys.put("availStat", NmsUtil.GetString("webclient.devices.snapshot.availstat"));
                translatedKeys.put("from", NmsUtil.GetString("webclient.devices.snapshot.statfrom"));
                translatedKeys.put("to", NmsUtil.GetString("webclient.devices.snapshot.statto"));
                translatedKeys.put("reason", NmsUtil.GetString("webclient.devices.snapshot.statreason"));
                pdfTimeObject.put("stateHistoryProps", stateHistoryProps); //No I18N
                exportMonitorSnapshotPdf("{\"availGraphData\" :" + util.listToJSON(availabilityGraphDataList) + " , \"outageHistoryMap\" : " + util.mapToJSON(pdfTimeObject) + ",\"monitorData\" :" + util.mapToJSON(toRet) + ",\"monitorType\" :\"service\",\"translatedKeys\":" + util.mapToJSON(translatedKeys) + "}", response,util.mapToJSON(displayTable));
            } else {
                params.resp.sendResponse(response, util.mapToJSON(toRet));
            }
        } else {
            params.resp.sendResponse(response, getResponseData(params.resp, 5006));
        }
    }

    /**
     * Returns graph data, availability intervals and state history for one process monitor, as
     * JSON, PDF or XLS. ID must be a numeric process id. Any exception is only printed, so in that
     * case no response body is written.
     */
    public void getProcessMonitorDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String timePeriod = request.getParameter("TimePeriod");
        long elementID = Long.parseLong(request.getParameter("ID"));
        String graphFormat = request.getParameter("graphFormat");
        long moid = dbUtil.getMOIDForProcId(elementID);
        String objName = MODBUtil.getInstance().getMONameForId(moid);
        Properties timeProps = new Properties();
        String availPeriod = "6";//today
        TimeObject timeQuery = null;
        Timestamp endTime = null;
        AvailRepGenerator availRepGen = AvailRepGenerator.getInstance();
        String exportPdf = request.getParameter("exportPdf");
        String exportXLS = request.getParameter("exportXLS");
        Map pdfTimeObject = new java.util.HashMap();
        try {

            // Custom ranges keep both the Date objects and their millisecond strings in timeProps,
            // plus the raw inputs and hours. This gives the graph helper whichever form it reads.
            if (timePeriod.equalsIgnoreCase("Custom")) {
                String startTimeVal = request.getParameter("StartTimeVal");
                String endTimeVal = request.getParameter("EndTimeVal");

                String startHour = request.getParameter("startHour");
                String endHour = request.getParameter("endHour");

                java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm");
                Date startDate = formatter.parse(startTimeVal);
                Date endDate = formatter.parse(endTimeVal);
                timeProps.put("startDate", startDate);
                timeProps.put("endDate", endDate);
                timeProps.put("startTime", startDate.getTime() + "");
                timeProps.put("endTime", endDate.getTime() + "");
                timeProps.put("startTimeVal", startTimeVal);
                timeProps.put("endTimeVal", endTimeVal);
                timeProps.put("startHour", startHour);
                timeProps.put("endHour", endHour);
                String title = "Custom(From " + startDate + " to " + endDate + ")";
                timeProps.put("title", title);
                timeQuery = AvailabilityQueryGenerator.getInstance().constructCustomTimeQuery(startDate, endDate, null);
                pdfTimeObject.put("timeRange", NmsUtil.GetString("webclient.reports.timeframe.custom") + " [ " + timeQuery.subTitle + " ]");
                // Custom ranges use period code "23" instead of a preset code.
                availPeriod = "23";
            } else {
                timeProps = OpManagerChartUtil.getInstance().getTimeForGraph(timePeriod);
                // These labels differ from the service endpoint's (for example twelvehours,
                // twfourhours). They are compared in any case, and an unmatched label keeps code
                // "6".
                if ("Today".equalsIgnoreCase(timePeriod)) {
                    availPeriod = "6";
                } else if ("twelvehours".equalsIgnoreCase(timePeriod)) {
                    availPeriod = "16";
                } else if ("twfourhours".equalsIgnoreCase(timePeriod)) { //24 hours
                    availPeriod = "3";
                } else if ("Yesterday".equalsIgnoreCase(timePeriod)) {
                    availPeriod = "7";
                } else if ("thisweek".equalsIgnoreCase(timePeriod)) {
                    availPeriod = "8";
                } else if ("thismonth".equalsIgnoreCase(timePeriod)) {
                    availPeriod = "10";
                } else if ("Last_7_Days".equalsIgnoreCase(timePeriod)) {
                    availPeriod = "4";
                } else if ("Last_30_Days".equalsIgnoreCase(timePeriod)) {
                    availPeriod = "5";
                } else if ("Last_Month".equalsIgnoreCase(timePeriod)) {
                    availPeriod = "11";
                }
                timeQuery = availRepGen.getTimeQuery(availPeriod, null, request);
            }
            if (timeQuery != null) {
                timeProps.put("timeQuery", timeQuery);
                // Custom ranges already set timeRange from the subtitle above; presets use the
                // short label.
                if (!timePeriod.equalsIgnoreCase("Custom")) {
                    pdfTimeObject.put("timeRange", timeQuery.shortTimeLabel);
                }
            }
            timeProps.setProperty("deviceName", objName);
            timeProps.setProperty("period", availPeriod);
            LinkedList stateHistoryProps = (LinkedList) availRepGen.getStateHistoryProps(Long.toString(elementID), timeQuery);
            Properties toRet = OpManagerChartUtil.getInstance().getProcessZoomGraphDetailsNew(elementID, timeProps, request, null, true);
            // A graph error ends the request with 8314 only for plain views. PDF and XLS exports
            // carry on with whatever toRet holds.
            if ((toRet.get("error") != null) && (!"true".equalsIgnoreCase(exportXLS)) && (!"true".equalsIgnoreCase(exportPdf))) {
                params.resp.sendResponse(response, getResponseData(params.resp, 8314));
                return;
            }
            Map availProps = availRepGen.getAvailPercent(elementID, request, null, null, null);
            String[] tables = new String[]{"ParentDown", "DownTime", "DependentUnavailable", "OnHold", "OnMaintenance"};//No I18N
            List availData = new java.util.ArrayList();
            long moID = elementID;
            Vector notClearList = new Vector();

            // Availability is collected from the period start up to now, not to timeQuery.endTime.
            Date date = new Date();
            endTime = new Timestamp(date.getTime());
            for (String tableName : tables) {
                // Each availability table is read only over the partitions that cover the window.
                List tableList = AvailabilityDataTableHandler.getInstance().getTableListForTimeFrame(new Long(timeQuery.startTime.getTime()), new Long(endTime.getTime()), tableName);
                dbUtil.getAvailabilityForDevice(moID, tableName, tableList, timeQuery.startTime, endTime, availData, notClearList);
            }
            // Not-monitored intervals are added only for Today.
            if ("Today".equalsIgnoreCase(timePeriod)) {
                dbUtil.getNotMonitoredData(moID, availData, notClearList, timeQuery.startTime, endTime);
            }
            // Sorting is required because the pairing below takes neighbouring timestamps as
            // interval bounds.
            Collections.sort(notClearList);
            long todayStartTime = timeQuery.startTime.getTime();
            long endTimeVal = endTime.getTime();
            // With no outages and no open entries, the whole window counts as UP.
            if ((notClearList.isEmpty()) && (availData.isEmpty())) {
                availData.add("UP," + todayStartTime + "," + endTimeVal);
            }
            // Entries are paired to form UP intervals, and the middle branch skips the next index.
            // For example, start 0, list [10,20,30,40] and now 100 give UP 0-10, 20-30 and 40-100.
            // With a single entry only the leading interval 0-t0 is added.
            for (int i = 0; i < notClearList.size(); i++) {
                if (i == 0) {
                    availData.add("UP," + todayStartTime + "," + notClearList.get(i));
                } else if (i == (notClearList.size()) - 1) {
                    availData.add("UP," + notClearList.get(i) + "," + endTimeVal);
                } else {
                    availData.add("UP," + notClearList.get(i) + "," + notClearList.get(i + 1));
                    i++;
                }
            }
            toRet.put("availData", availData);
            toRet.put("availMap", availProps);
            toRet.put("StateHistoryProps", stateHistoryProps);
            // graphFormat must be exactly "true" (case-sensitive) to get converted chart data.
            // Otherwise the raw properties are returned.
            if ((graphFormat != null) && (graphFormat.equals("true"))) {
                if (request.getParameter("isFluidic") != null) {
                    Map dataMap = util.convertProcessGraphDataToZChart(toRet);
                    toRet.put("graphData", dataMap);
                    // graphDataList is dropped once graphData holds the converted form, so it is
                    // not sent twice.
                    toRet.remove("graphDataList");
                    if ("true".equalsIgnoreCase(exportPdf)) {
                        List availabilityGraphDataList = getMonitorsAvailabilityGraphData(elementID);
                        Map<Object, Object> displayTable = new HashMap<Object, Object>();
                        displayTable.put(NmsUtil.GetString("webclient.reports.tags.monitorname"), request.getParameter("processName"));
                        displayTable.put(NmsUtil.GetString("webclient.reports.tags.DeviceName"), OpManagerDBUtil.getInstance().getDisplayName(request.getParameter("deviceName")));
                        Map<Object, Object> translatedKeys = new HashMap<Object, Object>();
                        translatedKeys.put("dateTime", NmsUtil.GetString("webclient.ipsla.reports.detentime"));
                        translatedKeys.put("time", NmsUtil.GetString("webclient.general.time"));
                        translatedKeys.put("availStat", NmsUtil.GetString("webclient.devices.snapshot.availstat"));
                        translatedKeys.put("cpuPerc", NmsUtil.GetString("webclient.dashboard.cpu%"));
                        translatedKeys.put("memPerc", NmsUtil.GetString("webclient.dashboard.memory%"));
                        translatedKeys.put("memBytes", NmsUtil.GetString("webclient.devices.details.processabsmemusage"));
                        translatedKeys.put("instances", NmsUtil.GetString("webclient.devices.details.numofinstances"));
                        translatedKeys.put("Min", NmsUtil.GetString("webclient.devices.intftypes.min"));
                        translatedKeys.put("Max", NmsUtil.GetString("webclient.devices.intftypes.max"));
                        translatedKeys.put("Avg", NmsUtil.GetString("webclient.devices.intftypes.avg"));
                        translatedKeys.put("NinFivePerc", NmsUtil.GetString("webclient.devices.intftypes.95percentile"));
                        translatedKeys.put("from", NmsUtil.GetString("webclient.devices.snapshot.statfrom"));
                        translatedKeys.put("to", NmsUtil.GetString("webclient.devices.snapshot.statto"));
                        translatedKeys.put("reason", NmsUtil.GetString("webclient.devices.snapshot.statreason"));
                        pdfTimeObject.put("stateHistoryProps", stateHistoryProps); //No I18N
                        exportMonitorSnapshotPdf("{\"availGraphData\" :" + util.listToJSON(availabilityGraphDataList) + " , \"outageHistoryMap\" : " + util.mapToJSON(pdfTimeObject) + ",\"monitorData\" :" + util.mapToJSON(toRet) + ",\"monitorType\" :\"process\",\"translatedKeys\":" + util.mapToJSON(translatedKeys) + "}", response,util.mapToJSON(displayTable));
                        // Return here because the PDF has already been written to the response.
                        return;
                    }
                    if ("true".equalsIgnoreCase(exportXLS)) {
                        try {
                            XLUtil xlUtil = new XLUtil();
                            // The millisecond timestamp keeps concurrent exports from sharing a
                            // file name under the temp folder.
                            String fName = "Process_" + System.currentTimeMillis() + ".xls";
                            String fileName = NmsUtil.AIM_ROOT + "temp" + File.separator + fName;
                            LinkedHashMap hdrMap = new LinkedHashMap();
                            hdrMap.put(NmsUtil.GetString("webclient.reports.tags.DeviceName"), request.getParameter("deviceName"));
                            hdrMap.put(NmsUtil.GetString("Period"), timeQuery.shortTimeLabel);
                            hdrMap.put(NmsUtil.GetString("webclient.fwa.widget.col.start.time"), timeQuery.startTime.toString());
                            hdrMap.put(NmsUtil.GetString("webclient.admin.archive.endtime"), timeQuery.endTime.toString());
                            Properties procAvailProp = new Properties();
                            procAvailProp.put("title", com.adventnet.nms.util.NmsUtil.GetString("webclient.reports.processstatistics") + " - " + request.getParameter("processName"));
                            procAvailProp.put("availProps", availProps);
                            Map perfProp = new HashMap();
                            perfProp.put("perfProp", toRet.get("perfProp"));
                            perfProp.put("procAvailProp", procAvailProp);
                            Map xlsProp = new HashMap();
                            xlsProp.put("headerMap", hdrMap);
                            xlsProp.put("fileName", fileName);
                            xlsProp.put("graphName", request.getParameter("processName"));
                            xlsProp.put("imgProp", perfProp);
                            xlsProp.put("monitorType", "process");
                            xlUtil.generateProcMonitorXLSReport(xlsProp);
                            XLUtil.saveFile(fileName, fName, response, "application/vnd.ms-excel");
                            // Return here because the file has already been streamed, and a second
                            // write would corrupt the response.
                            return;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // Reached as well when the XLS export failed
                    params.resp.sendResponse(response, util.mapToJSON(toRet));
                } else {
                    Map finalData = new HashMap();
                    // Both branches below send the same JSON, so an empty conversion yields
                    // "{}"-style output rather than an error.
                    finalData = OpmCommonUtil.getInstance().convertToGraphFormat(toRet);
                    if (finalData.size() != 0) {
                        params.resp.sendResponse(response, util.mapToJSON(finalData));
                    } else {
                        params.resp.sendResponse(response, util.mapToJSON(finalData));
                    }
                }
            } else {
                params.resp.sendResponse(response, util.propertiesToJson(toRet));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
