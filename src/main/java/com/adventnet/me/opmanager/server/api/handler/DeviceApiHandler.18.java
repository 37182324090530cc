package com.adventnet.me.opmanager.server.api.handler;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataTableHandler;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.ScheduleReportUtil;
import com.adventnet.me.opmanager.utils.DefaultLogger;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the interface graph APIs: the list of selectable graphs and the graph data for one
 * interface over a time range.
 */
public class DeviceApiHandler extends DefaultAPIHandler {

    /**
     * Year-first layout with minute precision. It is chosen when the start date matches the digit
     * pattern tested below.
     */
    private static final String ISO_DATE_FIELD_CUSTOM_PERIOD = "yyyy/MM/dd HH:mm";
    /**
     * Day-first layout with minute precision. It is used for every start date that does not match
     * the year-first pattern.
     */
    private static final String SHORT_DATE_FIELD_CUSTOM_PERIOD = "dd/MM/yyyy HH:mm";

    /**
     * Lists the selectable interface graphs as displayName/policyName pairs. Each policyName
     * matches a graphName branch in getInterfaceGraphs, so renaming one without the other breaks
     * the selection.
     */
    public void getInterfaceGraphNames(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        List toRet = new ArrayList();
        
        Properties intfInfoProps = new Properties();
        intfInfoProps.setProperty("displayName", NmsUtil.GetString("webclient.interface.graph.traffic"));
        intfInfoProps.setProperty("policyName", "traffic");
        toRet.add(intfInfoProps);
        
        intfInfoProps = new Properties();
        intfInfoProps.setProperty("displayName", NmsUtil.GetString("webclient.interface.graph.packetspersecond"));
        intfInfoProps.setProperty("policyName", "packets");
        toRet.add(intfInfoProps);
        
        intfInfoProps = new Properties();
        intfInfoProps.setProperty("displayName", NmsUtil.GetString("webclient.interface.graph.errorsanddiscards"));
        intfInfoProps.setProperty("policyName", "errors");
        toRet.add(intfInfoProps);
        
        intfInfoProps = new Properties();
        intfInfoProps.setProperty("displayName", NmsUtil.GetString("webclient.interface.graph.totalbytestransfered"));
        intfInfoProps.setProperty("policyName", "totalPackets");
        toRet.add(intfInfoProps);
        
        intfInfoProps = new Properties();
        intfInfoProps.setProperty("displayName", NmsUtil.GetString("webclient.interface.graphs.traffic"));
        intfInfoProps.setProperty("policyName", "utilization");
        toRet.add(intfInfoProps);
        
        intfInfoProps = new Properties();
        intfInfoProps.setProperty("displayName", NmsUtil.GetString("webclient.interface.graph.errorrate"));
        intfInfoProps.setProperty("policyName", "errorRate");
        toRet.add(intfInfoProps);
        
        intfInfoProps = new Properties();
        intfInfoProps.setProperty("displayName", NmsUtil.GetString("webclient.interface.graph.discardrate"));
        intfInfoProps.setProperty("policyName", "discardRate");
        toRet.add(intfInfoProps);
        
        params.resp.sendResponse(response, util.listToJSON(toRet));
    }

    /**
     * Returns the data for one interface graph chosen by graphName, or all graphs when graphName
     * matches no branch. interfaceName is required. period "custom" (in any case) also needs
     * startDate and endDate. Any other period, including none, goes to util.getTimeForGraph as
     * given.
     */
    public void getInterfaceGraphs(APIRequestParams params, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String period = request.getParameter("period");
        String interfacename = request.getParameter("interfaceName");
        String graphName = request.getParameter("graphName");
        Date startDate = null;
        Date endDate = null;
        long startTime = 0, endTime = 0;
        String inSpeed = null;
        String outSpeed = null;
        String rxBandwidth = null, txBandwidth = null;
        // Only a missing parameter is rejected here. An empty name goes on to the lookup and ends
        // as 5009 when nothing matches.
        if (interfacename == null) {
            DefaultLogger.INTF_DEBUG.printLog(Level.FINE, "DEBUG :: interfacename == null");
            params.resp.prop.put("params", "interfaceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5003));
            return;
        }
        TopoAPI tApi = (TopoAPI) OpManagerServerUtil.getAPI("TopoAPI");
        ManagedObject intfObj = null;
        // A lookup exception is only printed. The null check below then reports the interface as
        // not found with code 5009.
        try {
            intfObj = tApi.getByName(interfacename);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (intfObj == null) {
            DefaultLogger.INTF_DEBUG.printLog(Level.FINE, "DEBUG :: intfObj == null for " + interfacename);
            params.resp.prop.put("params", "interfaceName");
            params.resp.sendResponse(response, getResponseData(params.resp, 5009));
            return;
        }

        // Only an SnmpInterface fills inSpeed and outSpeed. For any other object they stay null,
        // and every utilization branch below calls Long.parseLong on them, which throws
        // NumberFormatException for null. Those branches therefore need the name to resolve to an
        // SnmpInterface.
        if (intfObj instanceof SnmpInterface) {
            SnmpInterface snmpIntf = (SnmpInterface) intfObj;
            // The speeds are kept as text because the exact min/max queries take them as strings.
            // The utilization expressions parse them back into longs.
            inSpeed = snmpIntf.getIfSpeedIn() + "";
            outSpeed = snmpIntf.getIfSpeedOut() + "";
            rxBandwidth = OpManagerUtil.getInstance().formatIfSpeed(snmpIntf.getIfSpeedIn());
            txBandwidth = OpManagerUtil.getInstance().formatIfSpeed(snmpIntf.getIfSpeedOut());
        }
        // The managed object id is the key every graph query below uses for this interface.
        Long intfId = new Long(intfObj.getMoID());
        // Absence is checked before emptiness. A missing date gives 5003, while a present but
        // empty one gives 5006, each naming the offending parameters.
        if ("custom".equalsIgnoreCase(period)) {
            String[] param = {"startDate", "endDate"};
            List errList = util.getMissingParams(request, param);
            if (!errList.isEmpty()) {
                params.resp.prop.put("params", util.getListAsString(errList));
                params.resp.sendResponse(response, getResponseData(params.resp, 5003));
                return;
            }
            List emptyList = util.getEmptyParams(request, param);
            if (!emptyList.isEmpty()) {
                params.resp.prop.put("params", util.getListAsString(emptyList));
                params.resp.sendResponse(response, getResponseData(params.resp, 5006));
                return;
            }
            String startDateStr = request.getParameter("startDate");
            // The start date decides the pattern used for both dates
            SimpleDateFormat formatter = null;
            // Only the start date picks the layout, and the end date is parsed with the same
            // formatter. A request that mixes year-first and day-first dates therefore misreads or
            // fails on the end date. \s+ accepts one or more whitespace characters between date
            // and time.
            if(startDateStr.matches("\\d{4}/\\d{2}/\\d{2}\\s+\\d{2}:\\d{2}")){
            	formatter = new SimpleDateFormat(ISO_DATE_FIELD_CUSTOM_PERIOD);
            } else {
                formatter = new SimpleDateFormat(SHORT_DATE_FIELD_CUSTOM_PERIOD);
            } 
            // SimpleDateFormat.parse(String) stops once the pattern is satisfied, so trailing text
            // after the minutes is ignored. Text that does not match throws ParseException, which
            // leaves this method uncaught. Parsing uses the JVM's default time zone.
            startDate = formatter.parse(request.getParameter("startDate"));
            endDate = formatter.parse(request.getParameter("endDate"));

            // Long.parseLong throws if getTimeForGraph leaves startTime or endTime unset or
            // non-numeric.
            Properties timeProps = util.getTimeForGraph(period, startDate, endDate);
            startTime = Long.parseLong(timeProps.getProperty("startTime"));
            endTime = Long.parseLong(timeProps.getProperty("endTime"));
        } else {
            Properties timeProps = util.getTimeForGraph(period);
            startTime = Long.parseLong(timeProps.getProperty("startTime"));
            endTime = Long.parseLong(timeProps.getProperty("endTime"));
        }
        Map archiveTables = null;
        boolean isFluidic = false;
        // Presence alone enables fluidic output, so isFluidic=false or an empty value also turns
        // it on.
        if (request.getParameter("isFluidic") != null) {
            isFluidic = true;
        }
        Properties intfProps = ScheduleReportUtil.getInstance().getInterfaceProps(interfacename);
        // The keys are localized labels, so the key text follows the server locale. Two labels
        // resolving to the same text would overwrite each other. Values may be null when intfProps
        // lacks a property.
        Map<Object, Object> displayTable = new HashMap<Object, Object>();
        displayTable.put(NmsUtil.GetString("webclient.devices.details.parentname"), intfProps.getProperty("name"));
        displayTable.put(NmsUtil.GetString("webclient.devices.details.ifname"), intfProps.getProperty("IfName"));
        displayTable.put(NmsUtil.GetString("webclient.devices.details.circuitid"), intfProps.getProperty("CircuitID"));
        displayTable.put(NmsUtil.GetString("webclient.map.actions.ifindex"), intfProps.getProperty("IfIndex"));
        displayTable.put(NmsUtil.GetString("webclient.map.actions.ifdescr"), intfProps.getProperty("IfDesc"));
        displayTable.put(NmsUtil.GetString("webclient.devices.details.ifalias"), intfProps.getProperty("IfAlias")); 
        DefaultLogger.INTF_DEBUG.printLog(java.util.logging.Level.FINE, "DEBUG :: getInterfaceGraphs :: interfacename : " + interfacename
                + "  graphName : " + graphName + " period : " + period + " startTime : " + startTime + " endTime : " + endTime);
        // The server parameter must be exactly "true" here. SHOW_EXACT_MIN_MAX_VALUES below is
        // compared ignoring case.
        String exactMinMax = NmsUtil.getParameter("EXACT_MIN_MAX");
        boolean isExactMinMax = exactMinMax != null && exactMinMax.equals("true");
        // Only the exact string "true" enables XLS export. "TRUE" or "1" do not.
        boolean isXLS = "true".equals(request.getParameter("exportXLS"));
        DefaultLogger.INTF_DEBUG.printLog(java.util.logging.Level.FINE, "DEBUG :: isXLS : " + isXLS);
        // Traffic is octets*8*1000/DELTATIME. For example, INOCTETS 1250000 and DELTATIME 10000
        // give 1250000*8*1000/10000 = 1000000. Without a CAST, the arithmetic type follows the
        // columns, unlike the utilization expressions.
        if ("traffic".equals(graphName)) {
            String[] trafficSeries = {"Rx Traffic", "Tx Traffic"};
            archiveTables = IntfDataTableHandler.getInstance().selectLastingTableForGraphs(startTime, endTime);
            // For traffic and packets the out-of-range check runs on the selected archive tables,
            // before any query. The later branches instead check the "error" key of the query
            // result. Both paths answer with error 8314 and the same out-of-range message.
            if (archiveTables.get("error") != null) {
                Map resp = new HashMap();
                resp.put("displayName", NmsUtil.GetString("webclient.interface.graph.traffic"));
                resp.put("error", 8314);
                resp.put("message", NmsUtil.GetString("webclient.graphdisplaystats.outofrange.message"));
                params.resp.sendResponse(response, util.mapToJSON(resp));
                return;
            }
            Properties graphProps = null;
            // The exact min/max query is skipped for XLS exports. That path also gets the raw
            // interface speeds and no isFluidic flag.
            if (isExactMinMax && !isXLS){
                graphProps = dbUtil.getIntfGraphProperties(intfId, archiveTables, null, "round(((INOCTETS*8*1000)/DELTATIME),2),round(((OUTOCTETS*8*1000)/DELTATIME),2)", trafficSeries, startTime, endTime, false, inSpeed,outSpeed,isXLS,true);
            }else{
                graphProps = dbUtil.getGraphProperties(intfId, archiveTables, null, "round(((INOCTETS*8*1000)/DELTATIME),2),round(((OUTOCTETS*8*1000)/DELTATIME),2)", trafficSeries, startTime, endTime, false, isFluidic,isXLS,true);
            }
            // The exportXLS download happens only inside this branch. Without isFluidic the
            // request gets the raw graphProps as JSON, even when exportXLS is "true".
            if (isFluidic) {
                List graphData = (List) graphProps.get("graphData");
                List<String> xyTitlesList = new ArrayList<String>();
                xyTitlesList.add(NmsUtil.GetString("webclient.general.time"));
                xyTitlesList.add(NmsUtil.GetString("webclient.devices.intfgraph.traffic"));
                ArrayList<String> seriesNames = new ArrayList<String>(Arrays.asList(trafficSeries));
                String displayName = NmsUtil.GetString("webclient.interface.graph.traffic");
                if (isXLS) {
                    exportIntfXLS(graphData, xyTitlesList, seriesNames, displayName, intfProps, request, response);
                    return;
                }
                Map resp = new HashMap();
                resp.put("displayName", displayName);
                resp.put("graphData", graphData);
                resp.put("interfaceDetails", displayTable);
                resp.put("xyTitles", xyTitlesList);
                resp.put("suffix", graphProps.get("unit"));
                resp.put("consolidatedValues", graphProps.get("consolidatedValues"));
                if ("true".equalsIgnoreCase(NmsUtil.getParameter("SHOW_EXACT_MIN_MAX_VALUES"))) {
                    resp.put("exactMaxRange",graphProps.get("exactMaxRange"));
                }
                resp.put("seriesNames", seriesNames);
                DefaultLogger.INTF_DEBUG.printLog(java.util.logging.Level.FINE, "Traffic for " + interfacename + "  : " + resp);
                params.resp.sendResponse(response, util.mapToJSON(resp));
            } else {
                params.resp.sendResponse(response, util.mapToJSON(graphProps));
            }
        } else if ("packets".equals(graphName)) {
            String[] packetSeries = {"Rx Packets", "Tx Packets"};
            archiveTables = IntfDataTableHandler.getInstance().selectLastingTableForGraphs(startTime, endTime);
            if (archiveTables.get("error") != null) {
                Map resp = new HashMap();
                resp.put("displayName", NmsUtil.GetString("webclient.interface.graph.packetspersecond"));
                resp.put("error", 8314);
                resp.put("message", NmsUtil.GetString("webclient.graphdisplaystats.outofrange.message"));
                params.resp.sendResponse(response, util.mapToJSON(resp));
                return;
            }
            // dbUtil receives both expressions. exp reads the HC multicast and broadcast counters,
            // and oldExp reads the combined INNUCAST/OUTNUCAST counters. Keep both in step when
            // changing a column. Rx also counts discards, errors and unknown protocols, while Tx
            // counts only unicast, multicast and broadcast. The *1000/DELTATIME step matches the
            // traffic expression.
            String exp = "round((INUCAST+INDISCARDS+INERRORS+INUNKNOWNPROTOS+HCINMCAST+HCINBCAST)*1000/(DELTATIME),2),round((OUTUCAST+HCOUTMCAST+HCOUTBCAST)*1000/(DELTATIME),2)";
            String oldExp = "round((INUCAST+INDISCARDS+INERRORS+INUNKNOWNPROTOS+INNUCAST)*1000/(DELTATIME),2),round((OUTUCAST+OUTNUCAST)*1000/(DELTATIME),2)";
            Properties graphProps = dbUtil.getGraphProperties(intfId, archiveTables, oldExp, exp, packetSeries, startTime, endTime, false, isFluidic,isXLS,true);
            if (isFluidic) {
                List graphData = (List) graphProps.get("graphData");
                List<String> xyTitlesList = new ArrayList<String>();
                xyTitlesList.add(NmsUtil.GetString("webclient.general.time"));
                xyTitlesList.add(NmsUtil.GetString("webclient.devices.intfgraph.packets"));
                ArrayList<String> seriesNames = new ArrayList<String>(Arrays.asList(packetSeries));
                String displayName = NmsUtil.GetString("webclient.interface.graph.packetspersecond");
                if (isXLS) {
                    exportIntfXLS(graphData, xyTitlesList, seriesNames, displayName, intfProps, request, response);
                    return;
                }
                Map resp = new HashMap();
                resp.put("displayName", displayName);
                resp.put("graphData", graphData);
                resp.put("interfaceDetails", displayTable);
                resp.put("xyTitles", xyTitlesList);
                resp.put("suffix", graphProps.get("unit"));
                resp.put("consolidatedValues", graphProps.get("consolidatedValues"));
                resp.put("seriesNames", seriesNames);
                DefaultLogger.INTF_DEBUG.printLog(java.util.logging.Level.FINE, "Rx and Tx Packets for " + interfacename + "  : " + resp);
                params.resp.sendResponse(response, util.mapToJSON(resp));
            } else {
                params.resp.sendResponse(response, util.mapToJSON(graphProps));
            }
        } else if ("errors".equals(graphName)) {
            String[] errorSeries = {"Rx Errors", "Tx Errors", "Rx Discards", "Tx Discards"};
            archiveTables = IntfDataTableHandler.getInstance().selectLastingTableForGraphs(startTime, endTime);
            // Errors and discards are sent as raw counter values, not per-second or percentage
            // values.
            Properties graphProps = dbUtil.getGraphProperties(intfId, archiveTables, null, "INERRORS,OUTERRORS,INDISCARDS,OUTDISCARDS", errorSeries, startTime, endTime, false, isFluidic,isXLS,true);
            if (graphProps.get("error") != null) {
                Map resp = new HashMap();
                resp.put("displayName", NmsUtil.GetString("webclient.interface.graph.errorsanddiscards"));
                resp.put("error", 8314);
                resp.put("message", NmsUtil.GetString("webclient.graphdisplaystats.outofrange.message"));
                params.resp.sendResponse(response, util.mapToJSON(resp));
                return;
            }

            if (isFluidic) {
                List graphData = (List) graphProps.get("graphData");
                List<String> xyTitlesList = new ArrayList<String>();
                xyTitlesList.add(NmsUtil.GetString("webclient.general.time"));
                xyTitlesList.add(NmsUtil.GetString("webclient.interface.graphs.erroranddiscards"));
                ArrayList<String> seriesNames = new ArrayList<String>(Arrays.asList(errorSeries));
                String displayName = NmsUtil.GetString("webclient.interface.graph.errorsanddiscards");
                if (isXLS) {
                    exportIntfXLS(graphData, xyTitlesList, seriesNames, displayName, intfProps, request, response);
                    return;
                }
                Map resp = new HashMap();
                resp.put("displayName", NmsUtil.GetString("webclient.interface.graph.errorsanddiscards"));
                resp.put("graphData", graphData);
                resp.put("interfaceDetails", displayTable);
                resp.put("xyTitles", xyTitlesList);
                resp.put("suffix", graphProps.get("unit"));
                resp.put("consolidatedValues", graphProps.get("consolidatedValues"));
                resp.put("seriesNames", seriesNames);
                DefaultLogger.INTF_DEBUG.printLog(java.util.logging.Level.FINE, "Errors and Discards for " + interfacename + "  : " + resp);
                params.resp.sendResponse(response, util.mapToJSON(resp));
            } else {
                params.resp.sendResponse(response, util.mapToJSON(graphProps));
            }
        } else if ("totalPackets".equals(graphName)) {
            String[] series = {"Rx Bytes", "Tx Bytes", "Total Bytes"};
            archiveTables = IntfDataTableHandler.getInstance().selectLastingTableForGraphs(startTime, endTime);
            // Despite the name totalPackets, this graph sums octets. The third series is
            // INOCTETS+OUTOCTETS for each row.
            Properties graphProps = dbUtil.getGraphProperties(intfId, archiveTables, null, "INOCTETS,OUTOCTETS,INOCTETS+OUTOCTETS", series, startTime, endTime, false, isFluidic,isXLS,true);
            if (graphProps.get("error") != null) {
                Map resp = new HashMap();
                resp.put("displayName", NmsUtil.GetString("webclient.interface.graph.totalbytestransfered"));
                resp.put("error", 8314);
                resp.put("message", NmsUtil.GetString("webclient.graphdisplaystats.outofrange.message"));
                params.resp.sendResponse(response, util.mapToJSON(resp));
                return;
            }
            if (isFluidic) {
                List graphData = (List) graphProps.get("graphData");
                List<String> xyTitlesList = new ArrayList<String>();
                xyTitlesList.add(NmsUtil.GetString("webclient.general.time"));
                xyTitlesList.add(NmsUtil.GetString("webclient.processmonitor.absmembytes"));
                ArrayList<String> seriesNames = new ArrayList<String>(Arrays.asList(series));
                String displayName = NmsUtil.GetString("webclient.interface.graph.totalbytestransfered");
                if (isXLS) {
                    exportIntfXLS(graphData, xyTitlesList, seriesNames, displayName, intfProps, request, response);
                    return;
                }
                Map resp = new HashMap();
                resp.put("displayName", displayName);
                resp.put("graphData", graphData);
                resp.put("interfaceDetails", displayTable);
                resp.put("xyTitles", xyTitlesList);
                resp.put("suffix", graphProps.get("unit"));
                resp.put("consolidatedValues", graphProps.get("consolidatedValues"));
                resp.put("seriesNames", seriesNames);
                DefaultLogger.INTF_DEBUG.printLog(java.util.logging.Level.FINE, "Total packets for " + interfacename + "  : " + resp);
                params.resp.sendResponse(response, util.mapToJSON(resp));
            } else {
                params.resp.sendResponse(response, util.mapToJSON(graphProps));
            }
        } else if ("utilization".equals(graphName)) {
            String[] series = {"Rx Utilization", "Tx Utilization"};
            archiveTables = IntfDataTableHandler.getInstance().selectLastingTableForGraphs(startTime, endTime);
            Properties graphProps = null;
            if (isExactMinMax && !isXLS){
                // Utilization percentage is octets*8*1000*100 / (DELTATIME*(speed+0.01)). For
                // example, INOCTETS 1250000, DELTATIME 10000 and speed 1000000 give 1e12 /
                // 10000000100 ≈ 99.999999, which rounds to 100.00. The +0.01 keeps the divisor
                // non-zero when the speed is 0. CAST AS numeric makes the products numeric
                // whatever the column type is. The speed goes into the SQL text through
                // Long.parseLong, so only a long's digits and sign reach the query.
                graphProps = dbUtil.getIntfGraphProperties(intfId, archiveTables, null, "round(((CAST(INOCTETS AS numeric)*8*1000*100)/(DELTATIME*(" + Long.parseLong(inSpeed) + "+0.01))),2),round(((CAST(OUTOCTETS AS numeric)*8*1000*100)/(DELTATIME*(" + Long.parseLong(outSpeed) + "+0.01))),2)", series, startTime, endTime, false, inSpeed,outSpeed,isXLS,true);
            }else{
                graphProps = dbUtil.getGraphProperties(intfId, archiveTables, null, "round(((CAST(INOCTETS AS numeric)*8*1000*100)/(DELTATIME*(" + Long.parseLong(inSpeed) + "+0.01))),2),round(((CAST(OUTOCTETS AS numeric)*8*1000*100)/(DELTATIME*(" + Long.parseLong(outSpeed) + "+0.01))),2)", series, startTime, endTime, false, isFluidic,isXLS,true);
            }
            if (graphProps.get("error") != null) {
                Map resp = new HashMap();
                resp.put("displayName", NmsUtil.GetString("webclient.interface.graphs.traffic"));
                resp.put("error", 8314);
                resp.put("message", NmsUtil.GetString("webclient.graphdisplaystats.outofrange.message"));
                params.resp.sendResponse(response, util.mapToJSON(resp));
                return;
            }

            if (isFluidic) {
                List graphData = (List) graphProps.get("graphData");
                List<String> xyTitlesList = new ArrayList<String>();
                xyTitlesList.add(NmsUtil.GetString("webclient.general.time"));
                xyTitlesList.add(NmsUtil.GetString("webclient.devices.intfgraph.util"));
                ArrayList<String> seriesNames = new ArrayList<String>(Arrays.asList(series));
                String displayName = NmsUtil.GetString("webclient.interface.graphs.traffic");
                if (isXLS) {
                    exportIntfXLS(graphData, xyTitlesList, seriesNames, displayName, intfProps, request, response);
                    return;
                }
                Map resp = new HashMap();
                resp.put("displayName", displayName);
                resp.put("graphData", graphData);
                resp.put("interfaceDetails", displayTable);
                resp.put("xyTitles", xyTitlesList);
                resp.put("suffix", graphProps.get("unit"));
                resp.put("consolidatedValues", graphProps.get("consolidatedValues"));
                if ("true".equalsIgnoreCase(NmsUtil.getParameter("SHOW_EXACT_MIN_MAX_VALUES"))) {
                    // Utilization is a percentage, so its exact maximum is fixed at 100.0 instead
                    // of coming from graphProps. Only this branch and traffic ever send
                    // exactMaxRange.
                    resp.put("exactMaxRange", 100.0);
                }
                resp.put("seriesNames", seriesNames);
                DefaultLogger.INTF_DEBUG.printLog(java.util.logging.Level.FINE, "Utilization for " + interfacename + "  : " + resp);
                params.resp.sendResponse(response, util.mapToJSON(resp));
            } else {
                params.resp.sendResponse(response, util.mapToJSON(graphProps));
            }
        } else if ("rxutilization".equals(graphName)) {
            String[] series = {"Rx Utilization"};
            archiveTables = IntfDataTableHandler.getInstance().selectLastingTableForGraphs(startTime, endTime);
            Properties graphProps = null;
            if (isExactMinMax && !isXLS){
                graphProps = dbUtil.getIntfGraphProperties(intfId, archiveTables, null, "round(((CAST(INOCTETS AS numeric)*8*1000*100)/(DELTATIME*(" + Long.parseLong(inSpeed) + "+0.01))),2)", series, startTime, endTime, false, inSpeed,outSpeed,isXLS,true);
            }else{
                graphProps = dbUtil.getGraphProperties(intfId, archiveTables, null, "round(((CAST(INOCTETS AS numeric)*8*1000*100)/(DELTATIME*(" + Long.parseLong(inSpeed) + "+0.01))),2)", series, startTime, endTime, false, isFluidic,isXLS,true);
            }
            if (graphProps.get("error") != null) {
                Map resp = new HashMap();
                resp.put("displayName", NmsUtil.GetString("webclient.device.vlan.rxutil"));
                resp.put("error", 8314);
                resp.put("message", NmsUtil.GetString("webclient.graphdisplaystats.outofrange.message"));
                params.resp.sendResponse(response, util.mapToJSON(resp));
                return;
            }

            if (isFluidic) {
                List graphData = (List) graphProps.get("graphData");
                List<String> xyTitlesList = new ArrayList<String>();
                xyTitlesList.add(NmsUtil.GetString("webclient.general.time"));
                xyTitlesList.add(NmsUtil.GetString("webclient.devices.intfgraph.util"));
                ArrayList<String> seriesNames = new ArrayList<String>(Arrays.asList(series));
                String displayName = NmsUtil.GetString("webclient.device.vlan.rxutil");
                if (isXLS) {
                    exportIntfXLS(graphData, xyTitlesList, seriesNames, displayName, intfProps, request, response);
                    return;
                }
                Map resp = new HashMap();
                resp.put("displayName", displayName);
                resp.put("graphData", graphData);
                resp.put("interfaceDetails", displayTable);
                resp.put("xyTitles", xyTitlesList);
                resp.put("suffix", graphProps.get("unit"));
                resp.put("consolidatedValues", graphProps.get("consolidatedValues"));
                resp.put("seriesNames", seriesNames);
                DefaultLogger.INTF_DEBUG.printLog(java.util.logging.Level.FINE, "Rx Utilization for " + interfacename + "  : " + resp);
                params.resp.sendResponse(response, util.mapToJSON(resp));
            } else {
                params.resp.sendResponse(response, util.mapToJSON(graphProps));
            }
        } else if ("txutilization".equals(graphName)) {
            String[] series = {"Tx Utilization"};
            archiveTables = IntfDataTableHandler.getInstance().selectLastingTableForGraphs(startTime, endTime);
            Properties graphProps = null;
            if (isExactMinMax && !isXLS){
                graphProps = dbUtil.getIntfGraphProperties(intfId, archiveTables, null, "round(((CAST(OUTOCTETS AS numeric)*8*1000*100)/(DELTATIME*(" + Long.parseLong(outSpeed) + "+0.01))),2)", series, startTime, endTime, false, inSpeed,outSpeed,isXLS,true);
            }else{
                graphProps = dbUtil.getGraphProperties(intfId, archiveTables, null, "round(((CAST(OUTOCTETS AS numeric)*8*1000*100)/(DELTATIME*(" + Long.parseLong(outSpeed) + "+0.01))),2)", series, startTime, endTime, false, isFluidic,isXLS,true);
            }
            if (graphProps.get("error") != null) {
                Map resp = new HashMap();
                resp.put("displayName", NmsUtil.GetString("webclient.device.vlan.txutil"));
                resp.put("error", 8314);
                resp.put("message", NmsUtil.GetString("webclient.graphdisplaystats.outofrange.message"));
                params.resp.sendResponse(response, util.mapToJSON(resp));
                return;
            }

            if (isFluidic) {
                List graphData = (List) graphProps.get("graphData");
                List<String> xyTitlesList = new ArrayList<String>();
                xyTitlesList.add(NmsUtil.GetString("webclient.general.time"));
                xyTitlesList.add(NmsUtil.GetString("webclient.devices.intfgraph.util"));
                ArrayList<String> seriesNames = new ArrayList<String>(Arrays.asList(series));
                String displayName = NmsUtil.GetString("webclient.device.vlan.txutil");
                if (isXLS) {
                    exportIntfXLS(graphData, xyTitlesList, seriesNames, displayName, intfProps, request, response);
                    return;
                }
                Map resp = new HashMap();
                resp.put("displayName", displayName);
                resp.put("graphData", graphData);
                resp.put("interfaceDetails", displayTable);
                resp.put("xyTitles", xyTitlesList);
                resp.put("suffix", graphProps.get("unit"));
                resp.put("consolidatedValues", graphProps.get("consolidatedValues"));
                resp.put("seriesNames", seriesNames);
                DefaultLogger.INTF_DEBUG.printLog(java.util.logging.Level.FINE, "Tx Utilization for " + interfacename + "  : " + resp);
                params.resp.sendResponse(response, util.mapToJSON(resp));
            } else {
                params.resp.sendResponse(response, util.mapToJSON(graphProps));
            }
        } else if ("errorRate".equals(graphName)) {
            String[] series = {"Total Errors"};
            archiveTables = IntfDataTableHandler.getInstance().selectLastingTableForGraphs(startTime, endTime);
            // Error rate is the percentage of errors over all counted packets. The +0.001 keeps a
            // zero-traffic row from dividing by zero. For example, 3 in-errors and 2 out-errors in
            // 1000 packets give 500/1000.001 ≈ 0.4999995, which rounds to 0.50.
            String exp = "round(((INERRORS+OUTERRORS)*100)/(INUCAST+OUTUCAST+INDISCARDS+OUTDISCARDS+INERRORS+OUTERRORS+INUNKNOWNPROTOS+HCINMCAST+HCOUTMCAST+HCINBCAST+HCOUTBCAST+0.001),2)";
            String oldExp = "round(((INERRORS+OUTERRORS)*100)/(INUCAST+OUTUCAST+INDISCARDS+OUTDISCARDS+INERRORS+OUTERRORS+INUNKNOWNPROTOS+INNUCAST+OUTNUCAST+0.001),2)";
            Properties graphProps = dbUtil.getGraphProperties(intfId, archiveTables, oldExp, exp, series, startTime, endTime, false, isFluidic,isXLS,true);
            if (graphProps.get("error") != null) {
                Map resp = new HashMap();
                resp.put("displayName", NmsUtil.GetString("webclient.interface.graph.errorrate"));
                resp.put("error", 8314);
                resp.put("message", NmsUtil.GetString("webclient.graphdisplaystats.outofrange.message"));
                params.resp.sendResponse(response, util.mapToJSON(resp));
                return;
            }

            if (isFluidic) {
                List graphData = (List) graphProps.get("graphData");
                List<String> xyTitlesList = new ArrayList<String>();
                xyTitlesList.add(NmsUtil.GetString("webclient.general.time"));
                xyTitlesList.add(NmsUtil.GetString("webclient.devices.intfgraph.errorrate"));
                ArrayList<String> seriesNames = new ArrayList<String>(Arrays.asList(series));
                String displayName = NmsUtil.GetString("webclient.interface.graph.errorrate");
                if (isXLS) {
                    exportIntfXLS(graphData, xyTitlesList, seriesNames, displayName, intfProps, request, response);
                    return;
                }
                Map resp = new HashMap();
                resp.put("displayName", displayName);
                resp.put("graphData", graphData);
                resp.put("interfaceDetails", displayTable);
                resp.put("xyTitles", xyTitlesList);
                resp.put("suffix", graphProps.get("unit"));
                resp.put("consolidatedValues", graphProps.get("consolidatedValues"));
                resp.put("seriesNames", seriesNames);
                DefaultLogger.INTF_DEBUG.printLog(java.util.logging.Level.FINE, "Error Rate for " + interfacename + "  : " + resp);
                params.resp.sendResponse(response, util.mapToJSON(resp));
            } else {
                params.resp.sendResponse(response, util.mapToJSON(graphProps));
            }
        } else if ("discardRate".equals(graphName)) {
            String[] series = {"Total Discards"};
            archiveTables = IntfDataTableHandler.getInstance().selectLastingTableForGraphs(startTime, endTime);
            // Discard rate uses +0.01 in the divisor, not the +0.001 of the error rate. With zero
            // traffic both give 0 rather than a division error. For example, 10 discards in 1000
            // packets give 1000/1000.01 ≈ 0.99999, which rounds to 1.00.
            String exp = "round(((INDISCARDS+OUTDISCARDS)*100)/(INUCAST+OUTUCAST+INDISCARDS+OUTDISCARDS+INERRORS+OUTERRORS+INUNKNOWNPROTOS+HCINMCAST+HCOUTMCAST+HCINBCAST+HCOUTBCAST+0.01),2)";
            String oldExp = "round(((INDISCARDS+OUTDISCARDS)*100)/(INUCAST+OUTUCAST+INDISCARDS+OUTDISCARDS+INERRORS+OUTERRORS+INUNKNOWNPROTOS+INNUCAST+OUTNUCAST+0.01),2)";
            Properties graphProps = dbUtil.getGraphProperties(intfId, archiveTables, oldExp, exp, series, startTime, endTime, false, isFluidic,isXLS,true);
            if (graphProps.get("error") != null) {
                Map resp = new HashMap();
                resp.put("displayName", NmsUtil.GetString("webclient.interface.graph.discardrate"));
                resp.put("error", 8314);
                resp.put("message", NmsUtil.GetString("webclient.graphdisplaystats.outofrange.message"));
                params.resp.sendResponse(response, util.mapToJSON(resp));
                return;
            }

            if (isFluidic) {
                List graphData = (List) graphProps.get("graphData");
                List<String> xyTitlesList = new ArrayList<String>();
                xyTitlesList.add(NmsUtil.GetString("webclient.general.time"));
                xyTitlesList.add(NmsUtil.GetString("webclient.devices.intfgraph.discardrate"));
                ArrayList<String> seriesNames = new ArrayList<String>(Arrays.asList(series));
                String displayName = NmsUtil.GetString("webclient.interface.graph.discardrate");
                if (isXLS) {
                    exportIntfXLS(graphData, xyTitlesList, seriesNames, displayName, intfProps, request, response);
                    return;
                }
                Map resp = new HashMap();
                resp.put("displayName", displayName);
                resp.put("graphData", graphData);
                resp.put("interfaceDetails", displayTable);
                resp.put("xyTitles", xyTitlesList);
                resp.put("suffix", graphProps.get("unit"));
                resp.put("consolidatedValues", graphProps.get("consolidatedValues"));
                resp.put("seriesNames", seriesNames);
                DefaultLogger.INTF_DEBUG.printLog(java.util.logging.Level.FINE, "Discard Rate for " + interfacename + "  : " + resp);
                params.resp.sendResponse(response, util.mapToJSON(resp));
            } else {
                params.resp.sendResponse(response, util.mapToJSON(graphProps));
            }
        } else {
            // Any other graphName, including a missing one, lands here and returns all seven
            // graphs in one map keyed by the policy names. Every query passes false for the XLS
            // flag, but the exact min/max choice still honours the request's exportXLS. Only the
            // traffic result is checked for an error, and only its failure ends the request, with
            // code 8314. The other six graphs go out as returned.
            String[] trafficSeries = {"Rx Traffic", "Tx Traffic"};
            archiveTables = IntfDataTableHandler.getInstance().selectLastingTableForGraphs(startTime, endTime);
            Properties trafficProps = null;
            if (isExactMinMax && !isXLS){
                trafficProps = dbUtil.getIntfGraphProperties(intfId, archiveTables, null, "round(((INOCTETS*8*1000)/DELTATIME),2),round(((OUTOCTETS*8*1000)/DELTATIME),2)", trafficSeries, startTime, endTime, false, inSpeed,outSpeed,false,true);
            }else{
                trafficProps = dbUtil.getGraphProperties(intfId, archiveTables, null, "round(((INOCTETS*8*1000)/DELTATIME),2),round(((OUTOCTETS*8*1000)/DELTATIME),2)", trafficSeries, startTime, endTime, false, isFluidic,false,true);
            }
            if (trafficProps.get("error") != null) {
                params.resp.sendResponse(response, getResponseData(params.resp, 8314));
                return;
            }
            String[] packetSeries = {"Rx Packets", "Tx Packets"};
            String exp = "round((INUCAST+INDISCARDS+INERRORS+INUNKNOWNPROTOS+HCINMCAST+HCINBCAST)*1000/(DELTATIME),2),round((OUTUCAST+HCOUTMCAST+HCOUTBCAST)*1000/(DELTATIME),2)";
            String oldExp = "round((INUCAST+INDISCARDS+INERRORS+INUNKNOWNPROTOS+INNUCAST)*1000/(DELTATIME),2),round((OUTUCAST+OUTNUCAST)*1000/(DELTATIME),2)";
            Properties packetProps = dbUtil.getGraphProperties(intfId, archiveTables, oldExp, exp, packetSeries, startTime, endTime, false, isFluidic,false,true);
            String[] utilSeries = {"Rx Utilization", "Tx Utilization"};
            Properties utilGraphs = null;
            if (isExactMinMax && !isXLS){
                utilGraphs = dbUtil.getIntfGraphProperties(intfId, archiveTables, null, "round(((CAST(INOCTETS AS numeric)*8*1000*100)/(DELTATIME*(" + Long.parseLong(inSpeed) + "+0.01))),2),round(((CAST(OUTOCTETS AS numeric)*8*1000*100)/(DELTATIME*(" + Long.parseLong(outSpeed) + "+0.01))),2)", utilSeries, startTime, endTime, false, inSpeed,outSpeed,false,true);
            }else{
                utilGraphs = dbUtil.getGraphProperties(intfId, archiveTables, null, "round(((CAST(INOCTETS AS numeric)*8*1000*100)/(DELTATIME*(" + Long.parseLong(inSpeed) + "+0.01))),2),round(((CAST(OUTOCTETS AS numeric)*8*1000*100)/(DELTATIME*(" + Long.parseLong(outSpeed) + "+0.01))),2)", utilSeries, startTime, endTime, false, isFluidic,false,true);
            }
            String[] errRate = {"Total Errors"};
            exp = "round(((INERRORS+OUTERRORS)*100)/(INUCAST+OUTUCAST+INDISCARDS+OUTDISCARDS+INERRORS+OUTERRORS+INUNKNOWNPROTOS+HCINMCAST+HCOUTMCAST+HCINBCAST+HCOUTBCAST+0.001),2)";
            oldExp = "round(((INERRORS+OUTERRORS)*100)/(INUCAST+OUTUCAST+INDISCARDS+OUTDISCARDS+INERRORS+OUTERRORS+INUNKNOWNPROTOS+INNUCAST+OUTNUCAST+0.001),2)";
            Properties errorGraph = dbUtil.getGraphProperties(intfId, archiveTables, oldExp, exp, errRate, startTime, endTime, false, isFluidic,false,true);
            String[] discardRate = {"Total Discards"};
            exp = "round(((INDISCARDS+OUTDISCARDS)*100)/(INUCAST+OUTUCAST+INDISCARDS+OUTDISCARDS+INERRORS+OUTERRORS+INUNKNOWNPROTOS+HCINMCAST+HCOUTMCAST+HCINBCAST+HCOUTBCAST+0.01),2)";
            oldExp = "round(((INDISCARDS+OUTDISCARDS)*100)/(INUCAST+OUTUCAST+INDISCARDS+OUTDISCARDS+INERRORS+OUTERRORS+INUNKNOWNPROTOS+INNUCAST+OUTNUCAST+0.01),2)";
            Properties discardGraphs = dbUtil.getGraphProperties(intfId, archiveTables, oldExp, exp, discardRate, startTime, endTime, false, isFluidic,false,true);
            String[] errorSeries = {"Rx Errors", "Tx Errors", "Rx Discards", "Tx Discards"};
            // Ranges of an hour or more read the bar chart tables
            if (endTime - startTime < 60 * 60 * 1000) {
                archiveTables = IntfDataTableHandler.getInstance().selectLastingTableForGraphs(startTime, endTime);
            } else {
                archiveTables = IntfDataTableHandler.getInstance().selectTableForBarCharts(startTime, endTime);
            }
            // The eighth argument is true only for the errors and byte-total queries, which read
            // the table chosen just above.
            Properties errorProps = dbUtil.getGraphProperties(intfId, archiveTables, null, "INERRORS,OUTERRORS,INDISCARDS,OUTDISCARDS", errorSeries, startTime, endTime, true, isFluidic,false,true);
            String[] series = {"Rx Bytes", "Tx Bytes", "Total Bytes"};
            Properties totalPacketProps = dbUtil.getGraphProperties(intfId, archiveTables, null, "INOCTETS,OUTOCTETS,INOCTETS+OUTOCTETS", series, startTime, endTime, true, isFluidic,false,true);  
            
            // The keys equal the policyName values from getInterfaceGraphNames, so a client can
            // index the combined reply with the same names.
            Properties graphDataProps = new Properties();
            graphDataProps.put("traffic", trafficProps);
            graphDataProps.put("packets", packetProps);
            graphDataProps.put("errors", errorProps);
            graphDataProps.put("totalPackets", totalPacketProps);
            graphDataProps.put("utilization", utilGraphs);
            graphDataProps.put("errorRate", errorGraph);
            graphDataProps.put("discardRate", discardGraphs);
            DefaultLogger.INTF_DEBUG.printLog(java.util.logging.Level.FINE, "DEBUG : graphDataProps for " + interfacename + " : " + graphDataProps);
            params.resp.sendResponse(response, util.mapToJSON(graphDataProps));
        }
    }

}
