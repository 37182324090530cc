package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.server.intfmonitoring.IntfDataTableHandler;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfGraphsAndCharts;
import com.adventnet.me.opmanager.server.intfmonitoring.IntfTemplatesDBUtil;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class OpManagerChartUtil {

  /**
   * Builds the zoom graph details for an interface, choosing the graph series
   * by name and filling the request and the returned properties.
   */
  public Properties getZoomGraphDetails(String intfName, String timePeriod, Hashtable graphHash, HttpServletRequest request, PrintWriter out, String graphName, String viewAs, boolean isPWriterNeeded) {
      long starttime = 0;
      long endtime = 0;
      String title = (String) graphHash.get("title");
      HttpSession session = (request == null ? null : request.getSession());
      String intfDisplayName = null;
      try {
          // A missing or unparsable start or end is only logged, so both times stay 0 and the
          // method goes on with an empty range.
          starttime = Long.parseLong((String) graphHash.get("start"));
          endtime = Long.parseLong((String) graphHash.get("end"));
      } catch (Exception e) {
          System.err.println("Exception in parsing custom date for Interface Custom graph : ET");
          e.printStackTrace();
      }
      String inIfSpeed = null;
      String outIfSpeed = null;
      String parentName = null;
      ManagedObject intfObj = null;
      String ifIndex = null;
      String ifDesc = null;
      String ifName = null;
      String inSpeed = null;
      String outSpeed = null;
      String circuitId = null;
      String ifAlias = null;
      try {
          intfObj = NmsWrapperUtil.getTopoAPI().getByName(intfName);
          // An unknown interface name returns null instead of properties, so callers must handle a
          // null result.
          if(intfObj == null){
        	  return null;
          }
      } catch (Exception e) {
          e.printStackTrace();
      }
      // Only an SnmpInterface supplies speeds, index, description, name, circuit ID and alias; any
      // other managed object leaves them all null.
      if (intfObj instanceof SnmpInterface) {
          SnmpInterface snmpIntf = (SnmpInterface) intfObj;
          inIfSpeed = snmpIntf.getIfSpeedIn() + "";
          outIfSpeed = snmpIntf.getIfSpeedOut() + "";
          inSpeed = OpManagerUtil.getInstance().formatIfSpeed(snmpIntf.getIfSpeedIn());
          outSpeed = OpManagerUtil.getInstance().formatIfSpeed(snmpIntf.getIfSpeedOut());
          parentName = snmpIntf.getParentNode();
          ifIndex = snmpIntf.getIfIndex() + "";
          ifDesc = snmpIntf.getIfDescr();
          ifName = snmpIntf.getIfName();
          circuitId = snmpIntf.getIfCircuitID();
          ifAlias = snmpIntf.getIfAlias();
      }
      // An empty or missing name is shown as "-" so the page and the details map never hold a
      // blank cell. The same applies to the next three fields.
      if ((ifName == null) || ifName.equals("")) {
          ifName = "-";
      }
      if ((ifDesc == null) || ifDesc.equals("")) {
          ifDesc = "-";
      }
      if ((circuitId == null) || circuitId.equals("")) {
          circuitId = "-";
      }
      if ((ifAlias == null) || ifAlias.equals("")) {
          ifAlias = "-";
      }
      if (request != null) {
          request.setAttribute("CircuitID", circuitId);
          request.setAttribute("IfName", ifName);
          request.setAttribute("IfDesc", ifDesc);
          request.setAttribute("parentName", parentName);
          request.setAttribute("isOpm7PPMApplied", IntfTemplatesDBUtil.getInstance().isStatsPolledDataTableEmpty(parentName) + "");
          request.setAttribute("pollInterval", intfObj.getPollInterval() + "");
          request.setAttribute("InterfaceName", intfName);
          request.setAttribute("InterfaceDisplayName", intfObj.getDisplayName());
          request.setAttribute("InSpeed", inSpeed);
          request.setAttribute("OutSpeed", outSpeed);
          request.setAttribute("IfIndex", ifIndex);
          // Starts as "false" and becomes "true" further down only when a data list was built for
          // the table.
          request.setAttribute("reportAvailable", "false");
          request.setAttribute("IfAlias", ifAlias);
      }
      // Raw speeds are kept as plain strings next to the formatted ones, for the graph code to
      // read from graphHash.
      graphHash.put("inSpeedlong", inIfSpeed);
      graphHash.put("outSpeedlong", outIfSpeed);
      graphHash.put("startTimeString", starttime + "");
      graphHash.put("endTimeString", endtime + "");
      // The zoom graph is always drawn at a fixed 650 by 220 size.
      graphHash.put("Width", "650");
      graphHash.put("Height", "220");
      Long intfId = new Long(intfObj.getMoID());
      Properties graphPropForWOP = new Properties();
      String plainStringTitle = "";
      Properties imgProp = new Properties();
      List dataList = null;
      List headers = null;
      // Each branch sets this to one more than the number of header labels, for example 2 labels
      // give 3 columns.
      int countCol = 0;
      intfDisplayName = intfObj.getDisplayName();
      Object[] displayName = {intfDisplayName};
      try {
          // Each branch picks the legend names, the SQL column expression and the headers for one
          // graph name. An unmatched name leaves the defaults in place: an empty imgProp, a null
          // dataList and an empty title.
          if (graphName.equals("Traffic")) {
              String[] legendName = {"InTraffic", "OutTraffic"};
              plainStringTitle = MessageFormat.format(NmsUtil.GetString("webclient.devices.graphtitle.traffic"), displayName);
              // Octets times 8 gives bits, and times 1000 over DELTATIME gives a per-second rate
              // if DELTATIME is in milliseconds. For example, 1,250,000 octets over 10,000 ms is
              // 1,000,000 bits per second. Each comma-separated expression matches one legend name
              // in the same order.
              String exp = "round((INOCTETS*8*1000.0)/(DELTATIME),2),round((OUTOCTETS*8*1000.0)/(DELTATIME),2)";
              graphPropForWOP = IntfTemplatesDBUtil.getInstance().getGraphProperties(intfId, null, null, exp, legendName, starttime, endtime, false, false, true, true);
              if ((graphPropForWOP != null) || (!graphPropForWOP.isEmpty())) {
                  dataList = IntfGraphsAndCharts.getInstance().getIntfGraphData(graphPropForWOP, legendName, viewAs);
                  ArrayList colorString = new ArrayList();
                  graphHash.put("yAxisText", NmsUtil.GetString("webclient.devices.intfgraph.traffic"));
                  imgProp = IntfGraphsAndCharts.getInstance().getIntfAreaGraph(intfId, legendName, out, session, graphHash, graphPropForWOP, isPWriterNeeded, false);
                  imgProp.setProperty("UtilGraph", "false");
                  headers = new ArrayList(Arrays.asList(new String[] { NmsUtil.GetString("webclient.devices.intfgraph.In"), NmsUtil.GetString("webclient.devices.intfgraph.Out") }));
                  // One table column per header plus one extra, so 2 headers give 3 columns.
                  countCol = 3;
              }
          } else if (graphName.equals("Errors")) {
              String[] legendName = {"InErrors", "OutErrors", "InDiscards", "OutDiscards"};
              plainStringTitle = MessageFormat.format(NmsUtil.GetString("webclient.devices.graphtitle.erranddiscards"), displayName);
              String exp = "INERRORS,OUTERRORS,INDISCARDS,OUTDISCARDS";
              // Ranges over one day use summed values, except for XLS export
              if (((endtime - starttime) > (24 * 60 * 60 * 1000L)) && !((viewAs != null) && viewAs.equals("XLS"))) {
                  // Each SUM is aliased back to the plain column name, so the result columns keep
                  // the names the shorter-range query produces.
                  exp = "SUM(INERRORS) INERRORS,SUM(OUTERRORS) OUTERRORS,SUM(INDISCARDS) INDISCARDS,SUM(OUTDISCARDS) OUTDISCARDS";
                  graphPropForWOP = getGraphProperties(intfId, exp, legendName, starttime, endtime);
              } else {
                  graphPropForWOP = IntfTemplatesDBUtil.getInstance().getGraphProperties(intfId, null, null, exp, legendName, starttime, endtime, false, false, true, true);
              }
              if ((graphPropForWOP != null) || (!graphPropForWOP.isEmpty())) {
                  dataList = IntfGraphsAndCharts.getInstance().getIntfGraphData(graphPropForWOP, legendName, viewAs);
                  graphHash.put("Name", NmsUtil.GetString("webclient.devices.intfgraph.erranddiscards"));
                  imgProp = IntfGraphsAndCharts.getInstance().getIntfBarGraph(intfId, legendName, out, session, graphHash, graphPropForWOP, isPWriterNeeded);
                  imgProp.setProperty("UtilGraph", "false");
                  headers = new ArrayList(Arrays.asList(new String[] { NmsUtil.GetString("webclient.devices.intfgraph.InErrors"), NmsUtil.GetString("webclient.devices.intfgraph.OutErrors"), NmsUtil.GetString("webclient.devices.intfgraph.InDiscards"), NmsUtil.GetString("webclient.devices.intfgraph.OutDiscards") }));
                  countCol = 5;
              }
          } else if (graphName.equals("TotalBytes")) {
              String[] legendName = {"InBytes", "OutBytes", "TotalBytes"};
              plainStringTitle = MessageFormat.format(NmsUtil.GetString("webclient.devices.graphtitle.totalbytes"), displayName);
              // The third series is the per-sample sum of in and out octets, matching the
              // "TotalBytes" legend.
              String exp = "INOCTETS,OUTOCTETS,INOCTETS+OUTOCTETS";
              if (((endtime - starttime) > (24 * 60 * 60 * 1000L)) && !((viewAs != null) && viewAs.equals("XLS"))) {
                  exp = "SUM(INOCTETS) INOCTETS,SUM(OUTOCTETS) OUTOCTETS,SUM(INOCTETS+OUTOCTETS) TOTAL";
                  graphPropForWOP = getGraphProperties(intfId, exp, legendName, starttime, endtime);
              } else {
                  graphPropForWOP = IntfTemplatesDBUtil.getInstance().getGraphProperties(intfId, null, null, exp, legendName, starttime, endtime, false, false, true, true);
              }
              if ((graphPropForWOP != null) || (!graphPropForWOP.isEmpty())) {
                  dataList = IntfGraphsAndCharts.getInstance().getIntfGraphData(graphPropForWOP, legendName, viewAs);
                  graphHash.put("Name", NmsUtil.GetString("webclient.devices.intfgraph.totalbytes"));
                  imgProp = IntfGraphsAndCharts.getInstance().getIntfBarGraph(intfId, legendName, out, session, graphHash, graphPropForWOP, isPWriterNeeded);
                  imgProp.setProperty("UtilGraph", "false");
                  headers = new ArrayList(Arrays.asList(new String[] { NmsUtil.GetString("webclient.devices.intfgraph.In"), NmsUtil.GetString("webclient.devices.intfgraph.Out"), NmsUtil.GetString("webclient.devices.intfgraph.Total") }));
                  countCol = 4;
              }
          } else if (graphName.equals("Packets")) {
              String[] legendName = {"InPackets", "OutPackets"};
              plainStringTitle = MessageFormat.format(NmsUtil.GetString("webclient.devices.graphtitle.packets"), displayName);
              // The packet rate adds all inbound packet kinds, including discards, errors and
              // unknown protocols, but counts only unicast, multicast and broadcast outbound. It
              // is scaled by 1000 over DELTATIME like the traffic rates.
              String exp = "round((INUCAST+INDISCARDS+INERRORS+INUNKNOWNPROTOS+HCINMCAST+HCINBCAST)*1000/(DELTATIME),2),round((OUTUCAST+HCOUTMCAST+HCOUTBCAST)*1000/(DELTATIME),2)";
              // A second form of the same rate, built from the INNUCAST and OUTNUCAST columns
              // instead of the HC multicast and broadcast columns. It is passed alongside exp as
              // the third argument.
              String oldValue = "round((INUCAST+INDISCARDS+INERRORS+INUNKNOWNPROTOS+INNUCAST)*1000/(DELTATIME),2),round((OUTUCAST+OUTNUCAST)*1000/(DELTATIME),2)";
              graphPropForWOP = IntfTemplatesDBUtil.getInstance().getGraphProperties(intfId, null, oldValue, exp, legendName, starttime, endtime, false, false, true, true);
              if ((graphPropForWOP != null) || (!graphPropForWOP.isEmpty())) {
                  dataList = IntfGraphsAndCharts.getInstance().getIntfGraphData(graphPropForWOP, legendName, viewAs);
                  graphHash.put("yAxisText", NmsUtil.GetString("webclient.devices.intfgraph.packets"));
                  imgProp = IntfGraphsAndCharts.getInstance().getIntfAreaGraph(intfId, legendName, out, session, graphHash, graphPropForWOP, isPWriterNeeded, false);
                  imgProp.setProperty("UtilGraph", "false");
                  headers = new ArrayList(Arrays.asList(new String[] { NmsUtil.GetString("webclient.devices.intfgraph.In"), NmsUtil.GetString("webclient.devices.intfgraph.Out") }));
                  countCol = 3;
              }
          } else if (graphName.equals("ErrorsRate")) {

              String[] legendName = {"Errors"};
              graphHash.put("yAxisText", NmsUtil.GetString("webclient.devices.intfgraph.errorsrate"));
              plainStringTitle = MessageFormat.format(NmsUtil.GetString("webclient.devices.graphtitle.errorsrate"), displayName);
              // The error percentage is errors times 100 over all packets counted. The added 0.001
              // keeps the divisor above zero when no packets were seen, so an idle interval gives
              // 0. For example, 5 errors in 1000 packets gives 0.5.
              String exp = "round(((INERRORS+OUTERRORS)*100)/(INUCAST+OUTUCAST+INDISCARDS+OUTDISCARDS+INERRORS+OUTERRORS+INUNKNOWNPROTOS+HCINMCAST+HCOUTMCAST+HCINBCAST+HCOUTBCAST+0.001),2)";
              String oldValue = "round(((INERRORS+OUTERRORS)*100)/(INUCAST+OUTUCAST+INDISCARDS+OUTDISCARDS+INERRORS+OUTERRORS+INUNKNOWNPROTOS+INNUCAST+OUTNUCAST+0.001),2)";
              graphPropForWOP = IntfTemplatesDBUtil.getInstance().getGraphProperties(intfId, null, oldValue, exp, legendName, starttime, endtime, false, false, true, true);
              if ((graphPropForWOP != null) || (!graphPropForWOP.isEmpty())) {
                  dataList = IntfGraphsAndCharts.getInstance().getIntfGraphData(graphPropForWOP, legendName, viewAs);
                  imgProp = IntfGraphsAndCharts.getInstance().getIntfAreaGraph(intfId, legendName, out, session, graphHash, graphPropForWOP, isPWriterNeeded, false);
                  imgProp.setProperty("UtilGraph", "true");
                  headers = new ArrayList(Arrays.asList(new String[]  { NmsUtil.GetString("webclient.devices.zoomgraph.errrate") }));
                  countCol = 2;
              }
          } else if (graphName.equals("InErrors")) {
              String[] legendName = {"InErrors"};
              graphHash.put("Name", NmsUtil.GetString("webclient.devices.intfgraph.errors"));
              plainStringTitle = MessageFormat.format(NmsUtil.GetString("webclient.devices.graphtitle.inerrors"), displayName);
              String exp = "INERRORS";
              if (((endtime - starttime) > (24 * 60 * 60 * 1000L)) && !((viewAs != null) && viewAs.equals("XLS"))) {
                  exp = "SUM(INERRORS) INERRORS";
                  graphPropForWOP = getGraphProperties(intfId, exp, legendName, starttime, endtime);
              } else {
                  // The single-counter error and discard graphs pass true as the eighth argument,
                  // unlike the combined graphs.
                  graphPropForWOP = IntfTemplatesDBUtil.getInstance().getGraphProperties(intfId, null, null, exp, legendName, starttime, endtime, true, false, true, true);
              }
              if ((graphPropForWOP != null) || (!graphPropForWOP.isEmpty())) {
                  dataList = IntfGraphsAndCharts.getInstance().getIntfGraphData(graphPropForWOP, legendName, viewAs);
                  imgProp = IntfGraphsAndCharts.getInstance().getIntfBarGraph(intfId, legendName, out, session, graphHash, graphPropForWOP, isPWriterNeeded);
                  imgProp.setProperty("UtilGraph", "true");
                  headers = new ArrayList(Arrays.asList(new String[]  { NmsUtil.GetString("webclient.devices.zoomgraph.InErrors") }));
                  countCol = 2;
              }
          } else if (graphName.equals("OutErrors")) {
              String[] legendName = {"OutErrors"};
              graphHash.put("Name", NmsUtil.GetString("webclient.devices.intfgraph.errors"));
              plainStringTitle = MessageFormat.format(NmsUtil.GetString("webclient.devices.graphtitle.outerrors"), displayName);
              String exp = "OUTERRORS";
              if (((endtime - starttime) > (24 * 60 * 60 * 1000L)) && !((viewAs != null) && viewAs.equals("XLS"))) {
                  exp = "SUM(OUTERRORS) OUTERRORS";
                  graphPropForWOP = getGraphProperties(intfId, exp, legendName, starttime, endtime);
              } else {
                  graphPropForWOP = IntfTemplatesDBUtil.getInstance().getGraphProperties(intfId, null, null, exp, legendName, starttime, endtime, true, false, true, true);
              }
              if ((graphPropForWOP != null) || (!graphPropForWOP.isEmpty())) {
                  dataList = IntfGraphsAndCharts.getInstance().getIntfGraphData(graphPropForWOP, legendName, viewAs);
                  imgProp = IntfGraphsAndCharts.getInstance().getIntfBarGraph(intfId, legendName, out, session, graphHash, graphPropForWOP, isPWriterNeeded);
                  imgProp.setProperty("UtilGraph", "true");
                  headers = new ArrayList(Arrays.asList(new String[]  { NmsUtil.GetString("webclient.devices.zoomgraph.OutErrors") }));
                  countCol = 2;
              }
          } else if (graphName.equals("InDiscards")) {
              String[] legendName = {"InDiscards"};
              graphHash.put("Name", NmsUtil.GetString("webclient.devices.intfgraph.discards"));
              plainStringTitle = MessageFormat.format(NmsUtil.GetString("webclient.devices.graphtitle.indiscards"), displayName);
              String exp = "INDISCARDS";
              if (((endtime - starttime) > (24 * 60 * 60 * 1000L)) && !((viewAs != null) && viewAs.equals("XLS"))) {
                  exp = "SUM(INDISCARDS) INDISCARDS";
                  graphPropForWOP = getGraphProperties(intfId, exp, legendName, starttime, endtime);
              } else {
                  graphPropForWOP = IntfTemplatesDBUtil.getInstance().getGraphProperties(intfId, null, null, exp, legendName, starttime, endtime, true, false, true, true);
              }
              if ((graphPropForWOP != null) || (!graphPropForWOP.isEmpty())) {
                  dataList = IntfGraphsAndCharts.getInstance().getIntfGraphData(graphPropForWOP, legendName, viewAs);
                  imgProp = IntfGraphsAndCharts.getInstance().getIntfBarGraph(intfId, legendName, out, session, graphHash, graphPropForWOP, isPWriterNeeded);
                  imgProp.setProperty("UtilGraph", "true");
                  headers = new ArrayList(Arrays.asList(new String[]  { NmsUtil.GetString("webclient.devices.zoomgraph.InDiscards") }));
                  countCol = 2;
              }
          } else if (graphName.equals("OutDiscards")) {
              String[] legendName = {"OutDiscards"};
              graphHash.put("Name", NmsUtil.GetString("webclient.devices.intfgraph.discards"));
              plainStringTitle = MessageFormat.format(NmsUtil.GetString("webclient.devices.graphtitle.outdiscards"), displayName);
              // This title is written to the request again after the graph is built, so the later
              // value is the one that stays.
              if (request != null) {
                  request.setAttribute("GraphTitle", plainStringTitle);
              }
              String exp = "OUTDISCARDS";
              if (((endtime - starttime) > (24 * 60 * 60 * 1000L)) && !((viewAs != null) && viewAs.equals("XLS"))) {
                  exp = "SUM(OUTDISCARDS) OUTDISCARDS";
                  graphPropForWOP = getGraphProperties(intfId, exp, legendName, starttime, endtime);
              } else {
                  graphPropForWOP = IntfTemplatesDBUtil.getInstance().getGraphProperties(intfId, null, null, exp, legendName, starttime, endtime, true, false, true, true);
              }
              if ((graphPropForWOP != null) || (!graphPropForWOP.isEmpty())) {
                  dataList = IntfGraphsAndCharts.getInstance().getIntfGraphData(graphPropForWOP, legendName, viewAs);
                  imgProp = IntfGraphsAndCharts.getInstance().getIntfBarGraph(intfId, legendName, out, session, graphHash, graphPropForWOP, isPWriterNeeded);
                  imgProp.setProperty("UtilGraph", "true");
                  headers = new ArrayList(Arrays.asList(new String[]  { NmsUtil.GetString("webclient.devices.zoomgraph.OutDiscards") }));
                  countCol = 2;
              }
          } else if (graphName.equals("DiscardsRate")) {
              String[] legendName = {"Discards"};
              graphHash.put("yAxisText", NmsUtil.GetString("webclient.devices.intfgraph.discardsrate"));
              plainStringTitle = MessageFormat.format(NmsUtil.GetString("webclient.devices.graphtitle.discardsrate"), displayName);
              // Same shape as the error rate, but the divisor offset here is 0.01.
              String exp = "round(((INDISCARDS+OUTDISCARDS)*100)/(INUCAST+OUTUCAST+INDISCARDS+OUTDISCARDS+INERRORS+OUTERRORS+INUNKNOWNPROTOS+HCINMCAST+HCOUTMCAST+HCINBCAST+HCOUTBCAST+0.01),2)";
              String oldValue = "round(((INDISCARDS+OUTDISCARDS)*100)/(INUCAST+OUTUCAST+INDISCARDS+OUTDISCARDS+INERRORS+OUTERRORS+INUNKNOWNPROTOS+INNUCAST+OUTNUCAST+0.01),2)";
              graphPropForWOP = IntfTemplatesDBUtil.getInstance().getGraphProperties(intfId, null, oldValue, exp, legendName, starttime, endtime, false, false, true, true);
              if ((graphPropForWOP != null) || (!graphPropForWOP.isEmpty())) {
                  dataList = IntfGraphsAndCharts.getInstance().getIntfGraphData(graphPropForWOP, legendName, viewAs);
                  imgProp = IntfGraphsAndCharts.getInstance().getIntfAreaGraph(intfId, legendName, out, session, graphHash, graphPropForWOP, isPWriterNeeded, false);
                  imgProp.setProperty("UtilGraph", "true");
                  headers = new ArrayList(Arrays.asList(new String[]  { NmsUtil.GetString("webclient.devices.zoomgraph.discrate") }));
                  countCol = 2;
              }
          } else if (graphName.equals("InUtilRate")) {
              String[] legendName = {"InUtil"};
              graphHash.put("yAxisText", NmsUtil.GetString("webclient.devices.intfgraph.util"));
              plainStringTitle = MessageFormat.format(NmsUtil.GetString("webclient.devices.graphtitle.inutil"), displayName);
              // The utilization percentage is bits per second times 100 over the interface speed.
              // CAST to numeric keeps the SQL division from being integer division. The added 0.01
              // keeps a speed of 0 from dividing by zero. For example, 125,000,000 octets over
              // 10,000 ms on a 1,000,000,000 speed gives 10.00. The speed is put into the SQL as a
              // parsed long, so only digits reach the expression.
              String exp = "round((CAST(INOCTETS AS numeric)*8*1000*100)/(DELTATIME*(" + Long.parseLong(inIfSpeed) + "+0.01)),2)";
              graphPropForWOP = IntfTemplatesDBUtil.getInstance().getGraphProperties(intfId, null, null, exp, legendName, starttime, endtime, false, false, true, true);
              if ((graphPropForWOP != null) || (!graphPropForWOP.isEmpty())) {
                  dataList = IntfGraphsAndCharts.getInstance().getIntfGraphData(graphPropForWOP, legendName, viewAs);
                  imgProp = IntfGraphsAndCharts.getInstance().getIntfAreaGraph(intfId, legendName, out, session, graphHash, graphPropForWOP, isPWriterNeeded, false);
                  imgProp.setProperty("UtilGraph", "true");
                  headers = new ArrayList(Arrays.asList(new String[]  { NmsUtil.GetString("webclient.devices.zoomgraph.inutilrate") }));
                  countCol = 2;
              }
          } else if (graphName.equals("OutUtilRate")) {
              String[] legendName = {"OutUtil"};
              graphHash.put("yAxisText", NmsUtil.GetString("webclient.devices.intfgraph.util"));
              plainStringTitle = MessageFormat.format(NmsUtil.GetString("webclient.devices.graphtitle.oututil"), displayName);

              // Same formula as the inbound utilization, using OUTOCTETS and the outbound speed.
              String exp = "round((CAST(OUTOCTETS AS numeric)*8*1000*100)/(DELTATIME*(" + Long.parseLong(outIfSpeed) + "+0.01)),2)";
              graphPropForWOP = IntfTemplatesDBUtil.getInstance().getGraphProperties(intfId, null, null, exp, legendName, starttime, endtime, false, false, true, true);
              if ((graphPropForWOP != null) || (!graphPropForWOP.isEmpty())) {
                  dataList = IntfGraphsAndCharts.getInstance().getIntfGraphData(graphPropForWOP, legendName, viewAs);
                  imgProp = IntfGraphsAndCharts.getInstance().getIntfAreaGraph(intfId, legendName, out, session, graphHash, graphPropForWOP, isPWriterNeeded, false);
                  imgProp.setProperty("UtilGraph", "true");
                  headers = new ArrayList(Arrays.asList(new String[]  { NmsUtil.GetString("webclient.devices.zoomgraph.oututilrate") }));
                  countCol = 2;
              }
          } else if (graphName.equals("InTraffic")) {
              String[] legendName = {"InTraffic"};
              graphHash.put("yAxisText", NmsUtil.GetString("webclient.devices.intfgraph.traffic"));
              plainStringTitle = MessageFormat.format(NmsUtil.GetString("webclient.devices.graphtitle.intraffic"), displayName);
              String exp = "round((INOCTETS*8*1000.0)/(DELTATIME),2)";
              graphPropForWOP = IntfTemplatesDBUtil.getInstance().getGraphProperties(intfId, null, null, exp, legendName, starttime, endtime, false, false, true, true);
              if ((graphPropForWOP != null) || (!graphPropForWOP.isEmpty())) {
                  dataList = IntfGraphsAndCharts.getInstance().getIntfGraphData(graphPropForWOP, legendName, viewAs);
                  imgProp = IntfGraphsAndCharts.getInstance().getIntfAreaGraph(intfId, legendName, out, session, graphHash, graphPropForWOP, isPWriterNeeded, false);
                  imgProp.setProperty("UtilGraph", "true");
                  headers = new ArrayList(Arrays.asList(new String[] { NmsUtil.GetString("webclient.devices.intfgraph.InTraffic") }));
                  countCol = 2;
              }
          } else if (graphName.equals("OutTraffic")) {
              String[] legendName = {"OutTraffic"};
              graphHash.put("yAxisText", NmsUtil.GetString("webclient.devices.intfgraph.traffic"));
              plainStringTitle = MessageFormat.format(NmsUtil.GetString("webclient.devices.graphtitle.outtraffic"), displayName);
              String exp = "round((OUTOCTETS*8*1000.0)/(DELTATIME),2)";
              graphPropForWOP = IntfTemplatesDBUtil.getInstance().getGraphProperties(intfId, null, null, exp, legendName, starttime, endtime, false, false, true, true);
              if ((graphPropForWOP != null) || (!graphPropForWOP.isEmpty())) {
                  dataList = IntfGraphsAndCharts.getInstance().getIntfGraphData(graphPropForWOP, legendName, viewAs);
                  imgProp = IntfGraphsAndCharts.getInstance().getIntfAreaGraph(intfId, legendName, out, session, graphHash, graphPropForWOP, isPWriterNeeded, false);
                  imgProp.setProperty("UtilGraph", "true");
                  headers = new ArrayList(Arrays.asList(new String[]  { NmsUtil.GetString("webclient.devices.zoomgraph.OutTraffic") }));
                  countCol = 2;
              }
          } else if (graphName.equals("BandWidth")) {
              String[] legendName = {"InUtil", "OutUtil"};
              // Marks graphHash as a utilization graph for the graph builder. The series are
              // percentages of the two speeds.
              graphHash.put("util", "true");
              graphHash.put("yAxisText", NmsUtil.GetString("webclient.devices.intfgraph.util"));
              plainStringTitle = MessageFormat.format(NmsUtil.GetString("webclient.devices.graphtitle.bandwidth"), displayName);
              String exp = "round((CAST(INOCTETS AS numeric)*8*1000*100)/(DELTATIME*(" + Long.parseLong(inIfSpeed) + "+0.01)),2),round((CAST(OUTOCTETS AS numeric)*8*1000*100)/(DELTATIME*(" + Long.parseLong(outIfSpeed) + "+0.01)),2)";
              graphPropForWOP = IntfTemplatesDBUtil.getInstance().getGraphProperties(intfId, null, null, exp, legendName, starttime, endtime, false, false, true, true);
              if ((graphPropForWOP != null) || (!graphPropForWOP.isEmpty())) {
                  dataList = IntfGraphsAndCharts.getInstance().getIntfGraphData(graphPropForWOP, legendName, viewAs);
                  imgProp = IntfGraphsAndCharts.getInstance().getIntfAreaGraph(intfId, legendName, out, session, graphHash, graphPropForWOP, isPWriterNeeded, false);
                  imgProp.setProperty("UtilGraph", "false");
                  // Fixed colours for the two utilization series: in is green, out is blue.
                  imgProp.put("PrimaryColor", "#00CC00");
                  imgProp.put("SecondaryColor", "#0000FF");
                  headers = new ArrayList(Arrays.asList(new String[]  { NmsUtil.GetString("webclient.devices.intfgraph.In"), NmsUtil.GetString("webclient.devices.intfgraph.Out") }));
                  // Two headers plus one extra column, matching the other two-series graphs,
                  // although the count set here is 4.
                  countCol = 4;
              }
          } else if (graphName.equals("Interface_BandWidth")) {
              String exp = "";
              plainStringTitle = MessageFormat.format(NmsUtil.GetString("webclient.devices.graphtitle.bandwidth"), displayName);
              // The table chosen for the time range decides the query. If the raw table covers the
              // range there is one value per sample. Otherwise the aggregated path also returns
              // minimum and maximum series.
              Map resourceIds = IntfDataTableHandler.getInstance().selectLastingTableForReports(starttime, endtime, false, false, true);
              boolean isRaw = resourceIds.containsKey("IfHCRaw");
              if (isRaw) {
                  // Here the legend is only traffic in, traffic out and their total, and the
                  // legend properties are built without drawing an area or bar image.
                  String[] legend = {"InTraffic", "OutTraffic", "Total"};
                  exp = "round((INOCTETS*8*1000.0)/DELTATIME,2),round((OUTOCTETS*8*1000.0)/DELTATIME,2),round(((INOCTETS+OUTOCTETS)*8*1000.0)/DELTATIME,2)";
                  graphPropForWOP = IntfTemplatesDBUtil.getInstance().getGraphProperties(intfId, null, null, exp, legend, starttime, endtime, false, false, true);

                  // This branch, unlike the others, checks for a non-null and non-empty result
                  // before reading the data.
                  if ((graphPropForWOP != null) && !graphPropForWOP.isEmpty()) {
                      dataList = IntfGraphsAndCharts.getInstance().getIntfGraphData(graphPropForWOP, legend, viewAs);

                      imgProp = IntfGraphsAndCharts.getInstance().getLegendProps(intfId, legend, graphHash, graphPropForWOP);
                      imgProp.setProperty("UtilGraph", "false");

                      headers = new ArrayList(Arrays.asList(new String[]  { NmsUtil.GetString("webclient.devices.intfgraph.In"), NmsUtil.GetString("webclient.devices.intfgraph.Out"), NmsUtil.GetString("webclient.devices.intfgraph.Total") }));
                      countCol = 4;
                  }
              } else {
                  // This legend order is what bandwidthGraphProperties is given, with the averages
                  // first and then the maxima and minima.
                  String[] legend = {"InTraffic", "OutTraffic", "Total", "InTrafficMax", "InTrafficMin", "OutTrafficMax", "OutTrafficMin"
                  };
                  exp = "round(INOCTETS*8*1000.0/DELTATIME,2),round(OUTOCTETS*8*1000.0/DELTATIME,2),round((INOCTETS+OUTOCTETS)*8*1000.0/DELTATIME,2)";
                  graphPropForWOP = IntfTemplatesDBUtil.getInstance().bandwidthGraphProperties(intfId, null, null, exp, legend, starttime, endtime, false, false, true, true, null);
                  if ((graphPropForWOP != null) && !graphPropForWOP.isEmpty()) {
                      // Reordered to average, minimum and maximum per direction, then total, so
                      // the data columns line up with the seven headers below.
                      legend = new String[] {
                          "InTraffic", "InTrafficMin", "InTrafficMax", "OutTraffic", "OutTrafficMin", "OutTrafficMax", "Total"
                      };
                      dataList = IntfGraphsAndCharts.getInstance().getIntfGraphData(graphPropForWOP, legend, viewAs);

                      imgProp = IntfGraphsAndCharts.getInstance().getLegendProps(intfId, legend, graphHash, graphPropForWOP);
                      imgProp.setProperty("UtilGraph", "false");

                      headers = new ArrayList(Arrays.asList(new String[]  { NmsUtil.GetString("webclient.devices.intfgraph.InAvg"), NmsUtil.GetString("webclient.devices.intfgraph.InMin"), NmsUtil.GetString("webclient.devices.intfgraph.InMax"), NmsUtil.GetString("webclient.devices.intfgraph.OutAvg"), NmsUtil.GetString("webclient.devices.intfgraph.OutMin"), NmsUtil.GetString("webclient.devices.intfgraph.OutMax"), NmsUtil.GetString("webclient.devices.intfgraph.Total") }));
                      // Seven headers plus one extra column.
                      countCol = 8;
                  }
              }
          }
      } catch (Exception e) {
          // A result without "CollectionTime" is taken to mean the period had no samples, and gets
          // only a short message. Any other failure prints its stack trace. Either way the method
          // goes on and returns whatever was built.
          if (graphPropForWOP.get("CollectionTime") == null) {
              System.err.println("For Interface Zoom Graph, no data found for the selected period.");
          } else {
              e.printStackTrace();
          }
      }
      // The details use the parent's display name rather than its internal name.
      String dispName = OpManagerDBUtil.getInstance().getDisplayName(parentName);
      // A LinkedHashMap keeps the details in insertion order, so they are shown in the order
      // listed here.
      Map details = new LinkedHashMap();
      details.put(NmsUtil.GetString("webclient.devices.details.parentname"), dispName);
      details.put(NmsUtil.GetString("webclient.devices.details.ifname"), ifName);
      details.put(NmsUtil.GetString("webclient.map.actions.ifdescr"), ifDesc);
      details.put(NmsUtil.GetString("webclient.devices.details.ifalias"), ifAlias);
      details.put(NmsUtil.GetString("webclient.devices.details.rxbandwidth"), inSpeed);
      details.put(NmsUtil.GetString("webclient.devices.details.txbandwidth"), outSpeed);
      details.put(NmsUtil.GetString("webclient.map.actions.ifindex"), ifIndex);
      details.put(NmsUtil.GetString("webclient.devices.details.circuitid"), circuitId);
      if (request != null) {
          request.setAttribute("name", dispName);
          // The table attributes and reportAvailable "true" are set only when a branch produced
          // data. Otherwise the page keeps "false" from above.
          if (dataList != null) {
              request.setAttribute("dataProps", dataList);
              request.setAttribute("headerCount", countCol + "");
              request.setAttribute("headers", headers);
              request.setAttribute("reportAvailable", "true");
          }
          // Set last, so it replaces the title any branch put on the request earlier.
          request.setAttribute("GraphTitle", plainStringTitle);
      }
      // These keys are set even when no graph was built, so callers always find the title, graph
      // name and details.
      imgProp.setProperty("intfDisplayName", intfDisplayName);
      imgProp.setProperty("title", title);
      imgProp.setProperty("graphName", graphName);
      imgProp.put("Details", details);
      imgProp.setProperty("GraphTitle", plainStringTitle);
      // headers and dataList are added together and only when a branch filled the headers, so
      // callers can test for one key.
      if (headers != null) {
          imgProp.put("headers", headers);
          imgProp.put("dataList", dataList);
      }

      return imgProp;
    }
}
