package com.adventnet.me.opmanager.server.api;

import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataTableHandler;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.ScheduleReportUtil;
import com.adventnet.me.opmanager.utils.DefaultLogger;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

public class APIDBUtil {

    private static APIDBUtil dbUtil = null;

    /*
     * Builds the interface graph data for a named interface and returns it for
     * the requested graph type, or a set of all graph properties when no type
     * matches.
     */
    public Map getInterfaceDataFromDB(String interfacename, String graphName, String period, Date startDate, Date endDate,boolean isFluidic) {
        try {

            long startTime = 0L, endTime = 0L;
            String inSpeed = null;
            String outSpeed = null;
            String rxBandwidth = null;
            String txBandwidth = null;

            if (interfacename == null) {
                DefaultLogger.INTF_DEBUG.printLog(Level.FINE, "APIDBUtil.java :: getInterfaceDataFromDB : interfacename == null");
                return null;
            }

            TopoAPI tApi = (TopoAPI) OpManagerServerUtil.getAPI("TopoAPI");
            ManagedObject intfObj = null;
            try {
                intfObj = tApi.getByName(interfacename);
            } catch (Exception ex) {
                // A lookup failure is only printed. intfObj stays null and the method returns null
                // just below.
                ex.printStackTrace();
            }

            if (intfObj == null) {
                DefaultLogger.INTF_DEBUG.printLog(Level.FINE, "APIDBUtil.java :: getInterfaceDataFromDB : intfObj == null");
                return null;
            }

            if (intfObj instanceof SnmpInterface) {
                SnmpInterface snmpIntf = (SnmpInterface) intfObj;
                // Speeds are kept as decimal strings so the utilization expressions can parse them
                // back into the SQL text. They stay null for any non-SNMP interface.
                inSpeed = snmpIntf.getIfSpeedIn() + "";
                outSpeed = snmpIntf.getIfSpeedOut() + "";
                // Human-readable forms of the same speeds. They are computed but do not go into
                // any returned map.
                rxBandwidth = OpManagerUtil.getInstance().formatIfSpeed(snmpIntf.getIfSpeedIn());
                txBandwidth = OpManagerUtil.getInstance().formatIfSpeed(snmpIntf.getIfSpeedOut());
            }

            Long intfId = new Long(intfObj.getMoID());
            // Only "custom", in any letter case, uses startDate and endDate. Every other period
            // derives its window from the period alone and ignores the dates.
            if("custom".equalsIgnoreCase(period)) {
                Properties prop = APIUtil.getInstance().getTimeForGraph(period, startDate, endDate);
                // Either property missing or not numeric makes parseLong throw, and the outer
                // catch returns null.
                startTime = Long.parseLong(prop.getProperty("startTime"));
                endTime = Long.parseLong(prop.getProperty("endTime"));
            } else {
                Properties prop = APIUtil.getInstance().getTimeForGraph(period);
                startTime = Long.parseLong(prop.getProperty("startTime"));
                endTime = Long.parseLong(prop.getProperty("endTime"));
            }

            Map archiveTables = null;
            Properties intfProp = ScheduleReportUtil.getInstance().getInterfaceProps(interfacename);
            // Keys are localized labels, so they change with the locale. Values come straight from
            // the interface properties and may be null, which HashMap accepts.
            Map displayTable = new HashMap();
            displayTable.put(NmsUtil.GetString("webclient.devices.details.parentname"), intfProp.getProperty("name"));
            displayTable.put(NmsUtil.GetString("webclient.devices.details.ifname"), intfProp.getProperty("IfName"));
            displayTable.put(NmsUtil.GetString("webclient.devices.details.circuitid"), intfProp.getProperty("CircuitID"));
            displayTable.put(NmsUtil.GetString("webclient.map.actions.ifindex"), intfProp.getProperty("IfIndex"));
            displayTable.put(NmsUtil.GetString("webclient.map.actions.ifdescr"), intfProp.getProperty("IfDesc"));
            displayTable.put(NmsUtil.GetString("webclient.devices.details.ifalias"), intfProp.getProperty("IfAlias"));
		
            String exactMinMax = NmsUtil.getParameter("EXACT_MIN_MAX");
            // Only the exact string "true" turns this on. It switches traffic and utilization to
            // getIntfGraphProperties, which also receives the raw speeds.
            boolean flag = exactMinMax != null && exactMinMax.equals("true");

            // Names are matched case-sensitively. Each graph accepts exactly the two spellings
            // listed.
            if ("traffic".equals(graphName) || "Traffic".equals(graphName)) {
                String[] degrName = {"Rx Traffic", "Tx Traffic"};
                Properties props = null;
                if(flag){
                   // The *8 turns octets into bits and the *1000 scales by DELTATIME. For example,
                   // 125000 octets over a DELTATIME of 1000 gives 125000*8*1000/1000 = 1000000,
                   // which is bits per second if DELTATIME is in milliseconds.
                   props = dbUtil.getIntfGraphProperties(intfId, archiveTables, null, "round(((INOCTETS*8*1000)/DELTATIME),2),round(((OUTOCTETS*8*1000)/DELTATIME),2)", degrName, startTime, endTime, false, inSpeed, outSpeed, false, true);
                }else{
                   props = dbUtil.getGraphProperties(intfId, archiveTables, null, "round(((INOCTETS*8*1000)/DELTATIME),2),round(((OUTOCTETS*8*1000)/DELTATIME),2)", degrName, startTime, endTime, false,isFluidic,false,true);
                }
                // The fluidic reply repackages the graph into fixed keys: graphData,
                // interfaceDetails, xyTitles, suffix, consolidatedValues and seriesNames.
                // Otherwise the query result is returned unchanged.
                if(isFluidic){
                   List graphData  = (List)props.get("graphData");
                   Map replyMap = new HashMap();
                   replyMap.put("graphData",graphData);
                   replyMap.put("interfaceDetails", displayTable);
                   List list = new ArrayList();
                   list.add(NmsUtil.GetString("webclient.general.time"));
                   list.add(NmsUtil.GetString("webclient.devices.intfgraph.traffic"));
                   replyMap.put("xyTitles", list);
                   replyMap.put("suffix", props.get("unit"));
                   replyMap.put("consolidatedValues",props.get("consolidatedValues"));
                   // exactMaxRange is added only when this second parameter is "true", in any
                   // case. It is independent of EXACT_MIN_MAX above.
                   if("true".equalsIgnoreCase(NmsUtil.getParameter("SHOW_EXACT_MIN_MAX_VALUES"))){
                        replyMap.put("exactMaxRange", props.get("exactMaxRange"));
                    }
                   // seriesNames is a fresh ArrayList, so changes to it do not write through to
                   // degrName.
                   replyMap.put("seriesNames", new ArrayList(Arrays.asList(degrName)));
                 return replyMap;
                }else{
                  return props;
                }

            } else if ("packets".equals(graphName) || "Packets".equals(graphName)) {
                String degrName[] = {"Rx Packets", "Tx Packets"};
                // Only the packets graph picks archive tables from the time range. Every other
                // branch passes archiveTables as null or still null.
                archiveTables = IntfDataTableHandler.getInstance().selectLastingTableForReports(startTime, endTime, false, false, true);
                // The first expression sums inbound unicast, discards, errors, unknown protocols
                // and HC multicast/broadcast per second. The second sums outbound unicast plus HC
                // multicast/broadcast.
                String txPacketsGraph = "round((INUCAST+INDISCARDS+INERRORS+INUNKNOWNPROTOS+HCINMCAST+HCINBCAST)*1000/(DELTATIME),2),round((OUTUCAST+HCOUTMCAST+HCOUTBCAST)*1000/(DELTATIME),2)";
                String txOldPacketsGraph = "round((INUCAST+INDISCARDS+INERRORS+INUNKNOWNPROTOS+INNUCAST)*1000/(DELTATIME),2),round((OUTUCAST+OUTNUCAST)*1000/(DELTATIME),2)";
                Properties packetsProp = dbUtil.getGraphProperties(intfId, archiveTables, txOldPacketsGraph, txPacketsGraph, degrName, startTime, endTime, false,isFluidic);
                if(isFluidic){
                   List graphData  = (List)packetsProp.get("graphData");
                   Map replyMap = new HashMap();
                   replyMap.put("graphData",graphData);
                   replyMap.put("interfaceDetails", displayTable);
                   List list = new ArrayList();
                   list.add(NmsUtil.GetString("webclient.general.time"));
                   list.add(NmsUtil.GetString("webclient.devices.intfgraph.packets"));
                   replyMap.put("xyTitles", list);
                   replyMap.put("suffix", packetsProp.get("unit"));
                   replyMap.put("consolidatedValues",packetsProp.get("consolidatedValues"));
                   replyMap.put("seriesNames", new ArrayList(Arrays.asList(degrName)));
                   return replyMap;
                }else{
                  return packetsProp;
                }
            } else if ("errors".equals(graphName) || "Errors".equals(graphName)) {
                String[] degrName = {"Rx Errors", "Tx Errors", "Rx Discards", "Tx Discards"};
                // The error and discard counters are plotted as stored, with no per-second
                // scaling.
                Properties props = dbUtil.getGraphProperties(intfId, archiveTables, null, "INERRORS,OUTERRORS,INDISCARDS,OUTDISCARDS", degrName, startTime, endTime, false, isFluidic,false,true);
                if(isFluidic){
                   List graphData  = (List)props.get("graphData");
                   Map replyMap = new HashMap();
                   replyMap.put("graphData",graphData);
                   replyMap.put("interfaceDetails", displayTable);
                   List list = new ArrayList();
                   list.add(NmsUtil.GetString("webclient.general.time"));
                   list.add(NmsUtil.GetString("webclient.interface.graphs.erroranddiscards"));
                   replyMap.put("xyTitles", list);
                   replyMap.put("suffix", props.get("unit"));
                   replyMap.put("consolidatedValues",props.get("consolidatedValues"));
                   replyMap.put("seriesNames", new ArrayList(Arrays.asList(degrName)));
                   return replyMap;
                }else{
                  return props;
                }
            } else if ("totalPackets".equals(graphName) || "TotalBytes".equals(graphName)) {
                String degrName[] = {"Rx Bytes", "Tx Bytes", "Total Bytes"};
                Properties totalPacketProp = dbUtil.getGraphProperties(intfId, archiveTables, null, "INOCTETS,OUTOCTETS,INOCTETS+OUTOCTETS", degrName, startTime, endTime, false,isFluidic,false,true);
                if(isFluidic){
                   List graphData  = (List)totalPacketProp.get("graphData");
                   Map replyMap = new HashMap();
                   replyMap.put("graphData",graphData);
                   replyMap.put("interfaceDetails", displayTable);
                   List list = new ArrayList();
                   list.add(NmsUtil.GetString("webclient.general.time"));
                   list.add(NmsUtil.GetString("webclient.processmonitor.absmembytes"));
                   replyMap.put("xyTitles", list);
                   replyMap.put("suffix", totalPacketProp.get("unit"));
                   replyMap.put("consolidatedValues",totalPacketProp.get("consolidatedValues"));
                   replyMap.put("seriesNames", new ArrayList(Arrays.asList(degrName)));
                   return replyMap;
                }else{
                  return totalPacketProp;
                }
            } else if ("utilization".equals(graphName) || "BandWidth".equals(graphName)) {
                String degrName[] = {"Rx Utilization", "Tx Utilization"};
                Properties props = null;
                // Long.parseLong puts only digits into the SQL text. It needs inSpeed and outSpeed
                // set, which happens only for an SnmpInterface. Otherwise parseLong(null) throws
                // and the outer catch returns null.
                if(flag){
                   // Utilization is the bit rate as a percentage of interface speed. The +0.01
                   // keeps the divisor nonzero when the speed is 0. CAST to numeric keeps the
                   // division from being integer division. For example, 125000 octets, a DELTATIME
                   // of 1000 and a speed of 10000000 give 1e11/(1000*10000000.01), about 10.00.
                   props = dbUtil.getIntfGraphProperties(intfId, null, null, "round(((CAST(INOCTETS AS numeric)*8*1000*100)/(DELTATIME*(" + Long.parseLong(inSpeed) + "+0.01))),2),round(((CAST(OUTOCTETS AS numeric)*8*1000*100)/(DELTATIME*(" + Long.parseLong(outSpeed) +"+0.01))),2)", degrName, startTime, endTime, false, inSpeed, outSpeed, false, true);
                }else{
                   props = dbUtil.getGraphProperties(intfId, null, null, "round(((CAST(INOCTETS AS numeric)*8*1000*100)/(DELTATIME*(" + Long.parseLong(inSpeed) + "+0.01))),2),round(((CAST(OUTOCTETS AS numeric)*8*1000*100)/(DELTATIME*(" + Long.parseLong(outSpeed) +"+0.01))),2)", degrName, startTime, endTime, false, isFluidic,false,true);
                }
                if(isFluidic){
                   List graphData  = (List)props.get("graphData");
                   Map replyMap = new HashMap();
                   replyMap.put("graphData",graphData);
                   replyMap.put("interfaceDetails", displayTable);
                   List list = new ArrayList();
                   list.add(NmsUtil.GetString("webclient.general.time"));
                   list.add(NmsUtil.GetString("webclient.devices.intfgraph.util"));
                   replyMap.put("xyTitles", list);
                   replyMap.put("suffix", props.get("unit"));
                   replyMap.put("consolidatedValues",props.get("consolidatedValues"));
                   if("true".equalsIgnoreCase(NmsUtil.getParameter("SHOW_EXACT_MIN_MAX_VALUES"))){
                        // Utilization is a percentage, so the exact maximum is fixed at 100 rather
                        // than taken from the data.
                        replyMap.put("exactMaxRange", 100.0);
                    }
                   replyMap.put("seriesNames", new ArrayList(Arrays.asList(degrName)));
                 return replyMap;
                }else{
                  return props;
                }
            } else if ("rxutilization".equals(graphName) || "InUtilRate".equals(graphName)) {
                // Builds only the inbound half of the utilization expression. It still depends on
                // inSpeed being set.
                String degrName[] = {"Rx Utilization"};
                Properties rxUtilGraphs = null;
                if(flag){
                    rxUtilGraphs = dbUtil.getIntfGraphProperties(intfId, null, null, "round(((CAST(INOCTETS AS numeric)*8*1000*100)/(DELTATIME*(" + Long.parseLong(inSpeed) + "+0.01))),2)", degrName, startTime, endTime, false, inSpeed, outSpeed, false, true);
                }else{
                    rxUtilGraphs = dbUtil.getGraphProperties(intfId, null, null, "round(((CAST(INOCTETS AS numeric)*8*1000*100)/(DELTATIME*(" + Long.parseLong(inSpeed) + "+0.01))),2)", degrName, startTime, endTime, false,isFluidic,false,true);
                }
                if(isFluidic){
                   List graphData  = (List)rxUtilGraphs.get("graphData");
                   Map replyMap = new HashMap();
                   replyMap.put("graphData",graphData);
                   replyMap.put("interfaceDetails", displayTable);
                   List list = new ArrayList();
                   list.add(NmsUtil.GetString("webclient.general.time"));
                   list.add(NmsUtil.GetString("webclient.devices.intfgraph.util"));
                   replyMap.put("xyTitles", list);
                   replyMap.put("suffix", rxUtilGraphs.get("unit"));
                   replyMap.put("consolidatedValues",rxUtilGraphs.get("consolidatedValues"));
                   replyMap.put("seriesNames", new ArrayList(Arrays.asList(degrName)));
                return replyMap;
                }else{
               return rxUtilGraphs;
                }
            } else if ("txutilization".equals(graphName) || "OutUtilRate".equals(graphName)) {
                // Builds only the outbound half. It needs outSpeed, which is set only for an
                // SnmpInterface.
                String degrName[] = {"Tx Utilization"};
                Properties txUtilGraphs = null;
                if(flag){
                   txUtilGraphs = dbUtil.getIntfGraphProperties(intfId, null, null, "round(((CAST(OUTOCTETS AS numeric)*8*1000*100)/(DELTATIME*(" + Long.parseLong(outSpeed) + "+0.01))),2)", degrName, startTime, endTime, false, inSpeed, outSpeed, false, true);
                }else{
                   txUtilGraphs = dbUtil.getGraphProperties(intfId, null, null, "round(((CAST(OUTOCTETS AS numeric)*8*1000*100)/(DELTATIME*(" + Long.parseLong(outSpeed) + "+0.01))),2)", degrName, startTime, endTime, false, isFluidic,false,true);
                }
                if(isFluidic){
                   List graphData  = (List)txUtilGraphs.get("graphData");
                   Map replyMap = new HashMap();
                   replyMap.put("graphData",graphData);
                   replyMap.put("interfaceDetails", displayTable);
                   List list = new ArrayList();
                   list.add(NmsUtil.GetString("webclient.general.time"));
                   list.add(NmsUtil.GetString("webclient.devices.intfgraph.util"));
                   replyMap.put("xyTitles", list);
                   replyMap.put("suffix", txUtilGraphs.get("unit"));
                   replyMap.put("consolidatedValues",txUtilGraphs.get("consolidatedValues"));
                   replyMap.put("seriesNames", new ArrayList(Arrays.asList(degrName)));
                 return replyMap;
                }else{
                  return txUtilGraphs;
                }

            } else if ("errorrate".equals(graphName) || "ErrorsRate".equals(graphName)) {
                String degrName[] = {"Total Errors"};
                // Percentage of errors over all counted packets. The +0.001 keeps the divisor
                // nonzero on an idle interval. For example, 5 errors out of 1000 packets gives
                // 500/1000.001, about 0.50. With all counters at 0 the result is 0, not a division
                // error.
                String txErrorsGraph = "round(((INERRORS+OUTERRORS)*100)/(INUCAST+OUTUCAST+INDISCARDS+OUTDISCARDS+INERRORS+OUTERRORS+INUNKNOWNPROTOS+HCINMCAST+HCOUTMCAST+HCINBCAST+HCOUTBCAST+0.001),2)";
                // The older expression counts non-unicast traffic as INNUCAST/OUTNUCAST. The newer
                // one uses separate HC multicast and broadcast columns. Both are passed, so the
                // call can use whichever matches the data it reads.
                String txOldErrorsGraph = "round(((INERRORS+OUTERRORS)*100)/(INUCAST+OUTUCAST+INDISCARDS+OUTDISCARDS+INERRORS+OUTERRORS+INUNKNOWNPROTOS+INNUCAST+OUTNUCAST+0.001),2)";

                Properties errorGraph = dbUtil.getGraphProperties(intfId, null,txOldErrorsGraph, txErrorsGraph, degrName, startTime, endTime, false,isFluidic,false,true);
                if(isFluidic){
                   List graphData  = (List)errorGraph.get("graphData");
                   Map replyMap = new HashMap();
                   replyMap.put("graphData",graphData);
                   replyMap.put("interfaceDetails", displayTable);
                   List list = new ArrayList();
                   list.add(NmsUtil.GetString("webclient.general.time"));
                   list.add(NmsUtil.GetString("webclient.devices.intfgraph.errorrate"));
                   replyMap.put("xyTitles", list);
                   replyMap.put("suffix", errorGraph.get("unit"));
                   replyMap.put("consolidatedValues",errorGraph.get("consolidatedValues"));
                   replyMap.put("seriesNames", new ArrayList(Arrays.asList(degrName)));
                 return replyMap;
                }else{
                  return errorGraph;
                }
            } else if ("discardrate".equals(graphName) || "DiscardsRate".equals(graphName)) {
                String degrName[] = {"Total Discards"};
                // Same shape as the error rate, but the divisor offset here is 0.01, not 0.001.
                // For example, 10 discards out of 2000 packets gives 1000/2000.01, about 0.50.
                String txDiscardsGraph = "round(((INDISCARDS+OUTDISCARDS)*100)/(INUCAST+OUTUCAST+INDISCARDS+OUTDISCARDS+INERRORS+OUTERRORS+INUNKNOWNPROTOS+HCINMCAST+HCOUTMCAST+HCINBCAST+HCOUTBCAST+0.01),2)";
                String txOldDiscardsGraph = "round(((INDISCARDS+OUTDISCARDS)*100)/(INUCAST+OUTUCAST+INDISCARDS+OUTDISCARDS+INERRORS+OUTERRORS+INUNKNOWNPROTOS+INNUCAST+OUTNUCAST+0.01),2)";

                Properties discardsGraph = dbUtil.getGraphProperties(intfId, null, txOldDiscardsGraph, txDiscardsGraph, degrName, startTime, endTime, false,isFluidic,false,true);
                if(isFluidic){
                   List graphData  = (List)discardsGraph.get("graphData");
                   Map replyMap = new HashMap();
                   replyMap.put("graphData",graphData);
                   replyMap.put("interfaceDetails", displayTable);
                   List list = new ArrayList();
                   list.add(NmsUtil.GetString("webclient.general.time"));
                   list.add(NmsUtil.GetString("webclient.devices.intfgraph.discardrate"));
                   replyMap.put("xyTitles", list);
                   replyMap.put("suffix", discardsGraph.get("unit"));
                   replyMap.put("consolidatedValues",discardsGraph.get("consolidatedValues"));
                   replyMap.put("seriesNames", new ArrayList(Arrays.asList(degrName)));
                 return replyMap;
                }else{
                  return discardsGraph;
                }
            }

            // Reached only when graphName matched none of the names above. Every branch above
            // returns, so archiveTables is still null here. All seven graphs are built and
            // returned under fixed keys.
            String degrName[] = {"Rx Traffic", "Tx Traffic"};
            Properties props = null;
            if(flag){
                props = dbUtil.getIntfGraphProperties(intfId, null, null, "round(((INOCTETS*8*1000)/DELTATIME),2),round(((OUTOCTETS*8*1000)/DELTATIME),2)", degrName, startTime, endTime, false, inSpeed, outSpeed, false, true);
            }else{
               props = dbUtil.getGraphProperties(intfId, archiveTables, null, "round(((INOCTETS*8*1000)/DELTATIME),2),round(((OUTOCTETS*8*1000)/DELTATIME),2)", degrName, startTime, endTime, false,isFluidic,false,true);
            }

            String degrName1[] = {"Rx Packets", "Tx Packets"};
            String txPacketsGraph = "round((INUCAST+INDISCARDS+INERRORS+INUNKNOWNPROTOS+HCINMCAST+HCINBCAST)*1000/(DELTATIME),2),round((OUTUCAST+HCOUTMCAST+HCOUTBCAST)*1000/(DELTATIME),2)";
            String txOldPacketsGraph = "round((INUCAST+INDISCARDS+INERRORS+INUNKNOWNPROTOS+INNUCAST)*1000/(DELTATIME),2),round((OUTUCAST+OUTNUCAST)*1000/(DELTATIME),2)";
            Properties packetsProp = dbUtil.getGraphProperties(intfId, archiveTables, txOldPacketsGraph, txPacketsGraph, degrName1, startTime, endTime, false,isFluidic);

            String errordegr[] = {"Rx Errors", "Tx Errors", "Rx Discards", "Tx Discards"};
            // Unlike the single "errors" branch, this call and the total-bytes call below pass
            // true as the eighth argument.
            Properties errorProp = dbUtil.getGraphProperties(intfId, archiveTables, null, "INERRORS,OUTERRORS,INDISCARDS,OUTDISCARDS", errordegr, startTime, endTime, true, isFluidic,false,true);

            String degrName2[] = {"Rx Bytes", "Tx Bytes", "Total Bytes"};
            Properties totalPacketProp = dbUtil.getGraphProperties(intfId, archiveTables, null, "INOCTETS,OUTOCTETS,INOCTETS+OUTOCTETS", degrName2, startTime, endTime, true,isFluidic,false,true);

            String degrName3[] = {"Rx Utilization", "Tx Utilization"};
            Properties utilGraphs = null;
            if(flag){
               utilGraphs = dbUtil.getIntfGraphProperties(intfId, null, null, "round(((CAST(INOCTETS AS numeric)*8*1000*100)/(DELTATIME*(" + Long.parseLong(inSpeed) + "+0.01))),2),round(((CAST(OUTOCTETS AS numeric)*8*1000*100)/(DELTATIME*(" + Long.parseLong(outSpeed) +"+0.01))),2)", degrName3, startTime, endTime, false, inSpeed, outSpeed, false, true);
            }else{
               utilGraphs = dbUtil.getGraphProperties(intfId, null, null, "round(((CAST(INOCTETS AS numeric)*8*1000*100)/(DELTATIME*(" + Long.parseLong(inSpeed) + "+0.01))),2),round(((CAST(OUTOCTETS AS numeric)*8*1000*100)/(DELTATIME*(" + Long.parseLong(outSpeed) +"+0.01))),2)", degrName3, startTime, endTime, false, isFluidic,false,true);
            }
            String degrName4[] = {"Total Errors"};
            String txErrorsGraph = "round(((INERRORS+OUTERRORS)*100)/(INUCAST+OUTUCAST+INDISCARDS+OUTDISCARDS+INERRORS+OUTERRORS+INUNKNOWNPROTOS+HCINMCAST+HCOUTMCAST+HCINBCAST+HCOUTBCAST+0.001),2)";
            String txOldErrorsGraph = "round(((INERRORS+OUTERRORS)*100)/(INUCAST+OUTUCAST+INDISCARDS+OUTDISCARDS+INERRORS+OUTERRORS+INUNKNOWNPROTOS+INNUCAST+OUTNUCAST+0.001),2)";
            Properties errorGraph = dbUtil.getGraphProperties(intfId, null, txOldErrorsGraph, txErrorsGraph, degrName4, startTime, endTime, false,isFluidic,false,true);

            String degrName5[] = {"Total Discards"};
            String txDiscardsGraph = "round(((INDISCARDS+OUTDISCARDS)*100)/(INUCAST+OUTUCAST+INDISCARDS+OUTDISCARDS+INERRORS+OUTERRORS+INUNKNOWNPROTOS+HCINMCAST+HCOUTMCAST+HCINBCAST+HCOUTBCAST+0.01),2)";
            String txOldDiscardsGraph = "round(((INDISCARDS+OUTDISCARDS)*100)/(INUCAST+OUTUCAST+INDISCARDS+OUTDISCARDS+INERRORS+OUTERRORS+INUNKNOWNPROTOS+INNUCAST+OUTNUCAST+0.01),2)";
            Properties discardsGraph = dbUtil.getGraphProperties(intfId, null, txOldDiscardsGraph, txDiscardsGraph, degrName5, startTime, endTime, false,isFluidic,false,true);

            // Properties is a Hashtable, so put throws NullPointerException if any graph came back
            // null. The catch then turns that into a null result.
            Properties nextGraphsProps = new Properties();
            nextGraphsProps.put("traffic", props);
            nextGraphsProps.put("packets", packetsProp);
            nextGraphsProps.put("errors", errorProp);
            nextGraphsProps.put("totalPackets", totalPacketProp);
            nextGraphsProps.put("utilization", utilGraphs);
            nextGraphsProps.put("errorRate", errorGraph);
            nextGraphsProps.put("discardRate", discardsGraph);
            return nextGraphsProps;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
