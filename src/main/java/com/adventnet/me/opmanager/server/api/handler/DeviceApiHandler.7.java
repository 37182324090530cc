package com.adventnet.me.opmanager.server.api.handler;

import com.adventnet.iam.xss.XSSUtil;
import com.adventnet.me.opmanager.adaptivethresholds.AdaptiveThresholdDBUtil;
import com.adventnet.me.opmanager.adaptivethresholds.AdaptiveThresholdUtil;
import com.adventnet.me.opmanager.mssql.MSSQLMonitoringUtil;
import com.adventnet.me.opmanager.server.api.APIRequestParams;
import com.adventnet.me.opmanager.server.commlayer.RequestDispatcher;
import com.adventnet.me.opmanager.server.util.DataCollectionForDevice;
import com.adventnet.me.opmanager.server.util.GraphInfoDBUtil;
import com.adventnet.me.opmanager.server.util.MODBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.server.util.ThresholdSupport;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.wmi.ConfigureWMIPolledData;
import com.adventnet.nms.poll.PollAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.ThresholdObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.calvodex.opmanager.server.monitor.MonitorHandler;
import com.me.opstor.utils.SANUtil;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DeviceApiHandler extends DefaultAPIHandler {
  public void getPerformanceMonitorDetails(APIRequestParams params, HttpServletRequest request, HttpServletResponse response)
  throws Exception
  {
    String deviceName = request.getParameter("name");
    // Every missing parameter is collected first, so one 5003 response lists all of them rather
    // than only the first.
    List errList = new ArrayList();
    if (deviceName == null) {
      errList.add("name");
    }

    String policyName = request.getParameter("policyName");
    if (policyName == null) {
      errList.add("policyName");
    }

    String checkNumeric = request.getParameter("checkNumeric");
    if (checkNumeric == null) {
      errList.add("checkNumeric");
    }

    String polledName = request.getParameter("graphName");
    if (polledName == null) {
      errList.add("graphName");
    }

    if (!errList.isEmpty()) {
      params.resp.prop.put("params", this.util.getListAsString(errList));
      params.resp.sendResponse(response, getResponseData(params.resp, 5003));
      return;
    }

    long deviceMoid = MODBUtil.getInstance().getMoID(deviceName);
    if (deviceMoid == -1L) {
      params.resp.prop.put("param", "deviceName");
      params.resp.sendResponse(response, getResponseData(params.resp, 5009));
        return;
      }

      String instanceName = request.getParameter("instanceName");
      String instance = request.getParameter("instance");
      Properties matchProps = MSSQLMonitoringUtil.getMSSQLMatchProps(instanceName);

      String oidNew = request.getParameter("oid");
      if (XSSUtil.detectXSS(oidNew)) {
        params.resp.prop.put("param", "oid");
        params.resp.sendResponse(response, getResponseData(params.resp, 5009));
        return;
      }
      // The raw oid is used only when the instance name yielded no MSSQL match properties. On a
      // database other than the three named here, matchProps stays empty.
      if ((matchProps == null) && (oidNew != null) && (!(oidNew.equals(""))))
      {
        matchProps = new Properties();
        oidNew = OpManagerUtil.getInstance().encodeString(oidNew);
        if (PureServerUtils.getDatabaseName().equalsIgnoreCase("POSTGRESQL")) {
          // Each backslash is doubled for the query, so a\b becomes a\\b. MSSQL takes the value
          // unchanged.
          matchProps.setProperty("oid", oidNew.replaceAll("\\\\", "\\\\\\\\"));
        }
        else if (PureServerUtils.getDatabaseName().equalsIgnoreCase("MYSQL")) {
          matchProps.setProperty("oid", oidNew.replaceAll("\\\\", "\\\\\\\\"));
        }
        else if (PureServerUtils.getDatabaseName().equalsIgnoreCase("MSSQL")) {
          matchProps.setProperty("oid", oidNew);
        }
      }
      Properties pollProps = DataCollectionForDevice.getInstance().getAllDataCollPropsAssociatedWithAgent_New_Temp(deviceName, policyName, polledName, matchProps);

      if ((pollProps == null) || (pollProps.size() == 0)) {
        // If there is no direct match, all graphs of the policy are fetched and the entry keyed
        // "<policyName>-<graphName>" is stored under graphName. For example, policy P and graph G
        // give key "P-G".
        Properties pollProps2 = DataCollectionForDevice.getInstance().getAllDataCollPropsAssociatedWithAgent_New_Temp(deviceName, policyName, null, matchProps);
        Properties tempProp = (Properties)pollProps2.get(policyName + "-" + polledName);
        if (tempProp != null) {
          pollProps.put(polledName, tempProp);
        }

      }

      String failureThreshold = null;
     
     
      // The "stat" graph replaces pollProps entirely with a single entry keyed "stat", built from
      // the device's polled data and its live instances.
      if (polledName.equals("stat")) {
        String key = "stat" + "\t" + deviceName.toLowerCase();
        Properties info = new Properties();
        key = key + "\t" + "2.2.1.16";
        PollAPI pollAPI = (PollAPI)NmsUtil.getAPI("PollAPI");
        PolledData toEditPd = pollAPI.getPolledData(key);
        Properties pollProps2 = toEditPd.getProperties();
        failureThreshold = String.valueOf(ThresholdSupport.getInstance().getFailureThreshold(toEditPd.getId() + instance));
        Properties tempProp = new Properties();
        tempProp.setProperty("agent", deviceName.toLowerCase());
        tempProp.setProperty("name", "stat");
        Properties thresProp = ThresholdSupport.getInstance().getMulThresholdProp(tempProp);
        Enumeration enu = thresProp.keys();
        String key1 = null;
        // Only the threshold whose key equals the requested instance, ignoring case, is kept.
        while (enu.hasMoreElements()) {
          key1 = (String)enu.nextElement();
          if (!(key1.equalsIgnoreCase(instance)))
          {
            thresProp.remove(key1);
          }
        }
        Properties pr = new Properties();

        tempProp.setProperty("AgentName", deviceName);
        tempProp.setProperty("PolledDataName", "stat");
        tempProp.setProperty("OID", "2.2.1.16");
        pr = RequestDispatcher.getInstance().getResultForRequest(tempProp, 116, 0);
        Vector v = new Vector();
        v = (Vector)pr.get("Vector");
        for (int i = 0; i < v.size(); ++i) {
          Properties p = (Properties)v.elementAt(i);
          if (p.getProperty("instance").equalsIgnoreCase(instance)) {
            p = this.util.getGraphThresholdProperties(p, pollProps2, thresProp, "EDIT");
            p.setProperty("agentName", deviceName);
            info.put("stat", p);
          }

        }

        // When no live row matches the instance, a default entry is built from the instance name
        // so the response still carries threshold settings.
        if (info.size() == 0)
        {
          Properties p = new Properties();
          p.setProperty("instance", instance);
          p.setProperty("agentName", deviceName);
          p.setProperty("DISPLAYNAME", instance);
          p.setProperty("name", "stat");
          p.setProperty("oid", "2.2.1.16");
          p = this.util.getGraphThresholdProperties(p, pollProps2, thresProp, "EDIT");

          info.put("stat", p);
        }

        Properties toUpd = (Properties)info.get("stat");
        // The stored interval is in seconds and is sent in minutes, defaulting to 300. For
        // example, 300 gives 5, and integer division turns 90 into 1.
        toUpd.setProperty("interval", Integer.toString(Integer.parseInt(toUpd.getProperty("interval", "300")) / 60));
        pollProps = info;
      }
      
      // The response is sent only when a non-empty entry exists under the graph name or under the
      // policy name.
      if ((pollProps != null) && (((pollProps.get(polledName) != null) && (!(((Properties)pollProps.get(polledName)).isEmpty()))) || ((pollProps.get(policyName) != null) && (!(((Properties)pollProps.get(policyName)).isEmpty())))))
      {
        String key = "";
        Properties prop = new Properties();
        // Only the value for the last key the enumeration yields is kept. The loop picks a
        // definite entry only when pollProps holds exactly one entry, as it does after the "stat"
        // branch.
        Enumeration en = pollProps.keys();
        while (en.hasMoreElements()) {
          key = (String)en.nextElement();
          prop = (Properties)pollProps.get(key);
        }

        if (failureThreshold != null) {
          prop.setProperty("FAILURETHRESHOLD", failureThreshold);
        }

        Boolean globalAT = (Boolean)AdaptiveThresholdUtil.globalDeviation.get("is_at_enabled");
        boolean isCustomGraph = AdaptiveThresholdDBUtil.getInstance().isCustomGraph(polledName);
        if (prop.get("thresholdSet") != null) {
          List thresList = new ArrayList();
          Set thresholdSet = (Set)prop.get("thresholdSet");
          Iterator itr = thresholdSet.iterator();
          while (itr.hasNext()) {
            ThresholdObject thObj = (ThresholdObject)itr.next();
            Properties thresProp = populateThresholdDetails(thObj);

            // The first threshold carrying isAtEnabled moves its flag up to the monitor. Because
            // of remove(), that threshold entry no longer holds the flag. populateThresholdDetails
            // always sets the key, so later thresholds keep their own flag once prop has one. The
            // move happens only with global adaptive thresholds on, a cpu/memory utilization
            // policy or the Device response-time graph enabled for it, server role other than 1,
            // and a graph that is not custom.
            if ((!(prop.containsKey("isAtEnabled"))) && (thresProp.containsKey("isAtEnabled")) && (globalAT != null) && (globalAT.booleanValue()) && (((policyName.toLowerCase().indexOf("cpuutilization") != -1) && (AdaptiveThresholdUtil.getInstance().isAdaptiveThresholdEnabledForMonitor("cpuutilization"))) || ((policyName.toLowerCase().indexOf("memoryutilization") != -1) && (AdaptiveThresholdUtil.getInstance().isAdaptiveThresholdEnabledForMonitor("memoryutilization"))) || ((polledName.equals("stat")) && (instance.equals("Device")) && (AdaptiveThresholdUtil.getInstance().isAdaptiveThresholdEnabledForMonitor("responsetime")))) && (NmsUtil.getServerRole() != 1) && (!(isCustomGraph)))
              prop.put("isAtEnabled", thresProp.remove("isAtEnabled"));
            thresList.add(thresProp);
          }
          prop.put("thresholdSet", thresList);
        }
        else if ((prop.get("thresholdSet") == null) && (globalAT != null) && (globalAT.booleanValue()) && (((policyName.toLowerCase().indexOf("cpuutilization") != -1) && (AdaptiveThresholdUtil.getInstance().isAdaptiveThresholdEnabledForMonitor("cpuutilization"))) || ((policyName.toLowerCase().indexOf("memoryutilization") != -1) && (AdaptiveThresholdUtil.getInstance().isAdaptiveThresholdEnabledForMonitor("memoryutilization"))) || ((polledName.equals("stat")) && (instance.equals("Device")) && (AdaptiveThresholdUtil.getInstance().isAdaptiveThresholdEnabledForMonitor("responsetime")))) && (!(isCustomGraph))) {
          prop.put("isAtEnabled", Boolean.FALSE);
        }

        String displayName = (String)prop.get("DISPLAYNAME");
        String oid = (String)prop.get("oid");

        prop.setProperty("agentName", deviceName);
        List graphStatsList;
        if ("OpManagerUrlStatusPoll".equals(policyName))
        {
          // URL status polls look up their stats with the lower-cased device name.
          graphStatsList = DataCollectionForDevice.getInstance().getGraphStats(displayName, deviceName.toLowerCase(), oid, polledName, instance, 95);
        }
        else
        {
          graphStatsList = DataCollectionForDevice.getInstance().getGraphStats(displayName, deviceName, oid, polledName, instance, 95);
        }
        String[] messages;
        // Url, Device and Packet_Loss instances use fixed stat messages, and other graphs derive
        // theirs from prop. Index 0 is the alarm message and index 1 the clear message.
        if ((instance != null) && (instance.equalsIgnoreCase("url")))
          messages = GraphInfoDBUtil.getInstance().getDefaultStatAlarmMessages("Url");
        else if ((instance != null) && (instance.equalsIgnoreCase("Device")))
          messages = GraphInfoDBUtil.getInstance().getDefaultStatAlarmMessages("Device");
        else if ((instance != null) && (instance.equalsIgnoreCase("Packet_Loss"))) {
          messages = GraphInfoDBUtil.getInstance().getDefaultStatAlarmMessages("Packet_Loss");
        }
        else {
          messages = GraphInfoDBUtil.getInstance().getDefaultAlarmMessages(prop);
        }

        prop.put("defaultMessage", messages[0]);
        prop.put("defaultClrMessage", messages[1]);
        // This is added whenever the flag is present, whether it is true or false.
        if (prop.containsKey("isAtEnabled"))
        {
          prop.put("defaultMessage_AT", NmsUtil.GetString("webclient.alarmmessage.atthreshold.utilalarmmsg"));
        }
        if (policyName.equals("DatabaseFileSize")) {
          String adPath = DataCollectionForDevice.getInstance().getADStoreFilePath(deviceName);
          prop.put("adStoreFilePath", (adPath == null) ? "" : adPath);
        }

        if ((policyName.equals("ISPUsedDiskSpace")) || (policyName.equals("ISMUsedDiskSpace"))) {
          prop.put("xchgStoreLocation", ConfigureWMIPolledData.getCriteriaForCollectDataName(oid));
        }

        Map monitorDetails = new HashMap();
        // From here on, policyName is the monitor's own value, not the request parameter.
        policyName = prop.getProperty("policyName");
        Map<String, Map<String, String>> alternativeOIDsMapFromCache = MonitorHandler.graphAlternativeOIDs.get(policyName);
       
        if (alternativeOIDsMapFromCache != null)
        {
            // The cached map is copied with INFO and DISPLAYNAME resolved through GetString, so
            // the shared cache entries are not written.
            Map<String, Map<String, String>> clone = new HashMap<String, Map<String, String>>();
            for (String altOid : alternativeOIDsMapFromCache.keySet()) {
                Map<String, String> oidProps = new HashMap<String, String>();
                oidProps.put("INFO", NmsUtil.GetString((String)((Map)alternativeOIDsMapFromCache.get(altOid)).get("INFO")));
                oidProps.put("ISDEFAULT", (String)((Map)alternativeOIDsMapFromCache.get(altOid)).get("ISDEFAULT"));
                oidProps.put("DISPLAYNAME", NmsUtil.GetString((String)((Map)alternativeOIDsMapFromCache.get(altOid)).get("DISPLAYNAME")));
                clone.put(altOid, oidProps);
            }
          prop.put("alternativeOIDs", clone);
        }

        monitorDetails.put("monitors", prop);
        monitorDetails.put("statsList", graphStatsList);

        OpManagerObject obj = this.util.getMO(deviceName);

        if (obj != null) {
          String category = obj.getCategory().toLowerCase();
          if (SANUtil.storageTypes.contains(category)){
            // -1 means no minimum is known, and then minInterval is left out. Seconds become
            // minutes, so 600 gives 10.
            long minInterval = SANUtil.getMinimumInterval(deviceName, polledName);
            if (minInterval != -1L){
              minInterval /= 60L;
              monitorDetails.put("minInterval", Long.valueOf(minInterval));
            }
          }

        }

        params.resp.sendResponse(response, this.util.mapToJSON(monitorDetails));
        return;
      } else {
        // errList is empty here because the earlier check returned. The listed names are the ones
        // that failed to match, reported with 5009.
        errList.add("graphName");
        errList.add("policyName");

        if (instanceName != null) {
          errList.add("instanceName");
        }
        params.resp.prop.put("param", this.util.getListAsString(errList));
        params.resp.sendResponse(response, getResponseData(params.resp, 5009));
      }
    }

    /**
     * Converts one threshold into flat properties whose keys are prefixed with the lower-cased
     * severity name, for example "<severity>ThresholdValue". The isAtEnabled key is always set.
     */
    public Properties populateThresholdDetails(ThresholdObject thObj)
    {
      Properties thresProp = new Properties();
      String severity = OpmCommonUtil.Severity.valueOf(thObj.getSeverity()).toString().toLowerCase(); // NO I18N
      String checkNumeric = thObj.getCheckNumeric();
      // Only the exact string "false" selects textual thresholds, and null counts as numeric.
      if ((checkNumeric != null) && (checkNumeric.equals("false"))) {
        thresProp.setProperty(severity + "ThresholdTextualType", thObj.getThresholdTextualType());
        thresProp.setProperty(severity + "ThresholdTextValue", thObj.getThresholdTextValue());

        thresProp.setProperty("rearmTextualType", thObj.getRearmTextualType());
        thresProp.setProperty("rearmTextValue", thObj.getRearmTextValue());
      }
      else if (thObj.getKind().startsWith("multiple")) // NO I18N
      {
        thresProp.setProperty(severity + "ThresholdType", thObj.getThresholdType());
        thresProp.setProperty(severity + "ThresholdValue", thObj.getThresholdTextValue() + "");
        thresProp.setProperty("rearmValue", thObj.getRearmTextValue() + "");
      } else if (thObj.getKind().equals("double")) // NO I18N
      {
        thresProp.setProperty(severity + "ThresholdType", thObj.getThresholdType());
        thresProp.setProperty(severity + "ThresholdValue", thObj.getThresholdValue() + "");
        thresProp.setProperty("rearmValue", thObj.getRearmValue() + "");
      }
      else {
        thresProp.setProperty(severity + "ThresholdType", thObj.getThresholdType());
        // The cast drops the fraction toward zero, so 85.9 becomes "85" and -2.5 becomes "-2".
        // Only the "double" kind keeps decimals.
        thresProp.setProperty(severity + "ThresholdValue", "" + (long) thObj.getThresholdValue());
        thresProp.setProperty("rearmValue", "" + (long) thObj.getRearmValue());
      }

      thresProp.setProperty("severity", thObj.getSeverity() + "");
      thresProp.setProperty(severity + "ThresholdName", thObj.getName());
      thresProp.setProperty(severity + "Message", thObj.getMessage());
      thresProp.setProperty("clrMessage", thObj.getClrMessage());
      thresProp.setProperty("oidType", thObj.getOidType());
      Boolean isAtEnabled = Boolean.valueOf(thObj.isATEnabled());

      thresProp.put("isAtEnabled", isAtEnabled);
      return thresProp;
    }
  }
