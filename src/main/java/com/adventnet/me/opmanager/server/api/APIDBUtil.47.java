package com.adventnet.me.opmanager.server.api;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.adaptivethresholds.AdaptiveThresholdDBUtil;
import com.adventnet.me.opmanager.adaptivethresholds.AdaptiveThresholdUtil;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.me.opmanager.server.devicetype.StorageModelGraphHandler;
import com.adventnet.me.opmanager.server.util.GraphConstants;
import com.adventnet.me.opmanager.server.util.GraphInfoDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerUtil;
import com.adventnet.me.opmanager.server.util.OpmCommonUtil;
import com.adventnet.me.opmanager.server.util.ThresholdSupport;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opstor.utils.SANUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Database helpers for device templates: graphs, thresholds, categories, vendors
 * and sysOID rule sets.
 */
public class APIDBUtil {
    /**
     * Links a device template to graphs from the graphObj JSON and the comma-separated graphID
     * parameter. Returns the linked graph ids as strings. Exceptions are swallowed, and the ids
     * gathered so far are still returned.
     */
    public List addDeviceTypeToGraphs(HttpServletRequest request, DataObject devTypeDO, Object devTypeID, Long vendorID) {
        List<String> graphIDList = new ArrayList<String>();
        List<String> existingGraphList = new ArrayList<String>();
        JSONObject jsonObj = null;
        JSONArray jsonArr = null;
        boolean isCustomGraph = false;
        try {
            String jsonStr = (String) request.getParameter("graphObj");
            if (jsonStr != null) {
                jsonObj = new JSONObject(jsonStr);
                if (jsonObj != null) {
                    jsonArr = jsonObj.getJSONArray("dataArray");
                }
            }
            String graphIDs = (String) request.getParameter("graphID");
            if (graphIDs != null && graphIDs.length() > 0) {
                for (String graphID : graphIDs.split(",")) {
                    // Ids containing custGraph are skipped here and are only handled from the JSON
                    // array, which carries their definition.
                    if (!graphID.contains("custGraph")) {
                        existingGraphList.add(graphID);
                    } else {
                        isCustomGraph = true;
                    }
                }
            }
            String graphID = null;
            List existGraphJson = new ArrayList();
            if (jsonArr != null) {
                for (int i = 0; i < jsonArr.length(); i++) {
                    JSONObject obj = (JSONObject) jsonArr.getJSONObject(i);
                    graphID = (String) obj.getString("id");
                    if (graphID.contains("custGraph")) {
                        isCustomGraph = true;
                        continue;
                    }
                    existGraphJson.add(graphID);
                }
            }
            if (!existGraphJson.isEmpty()) {
                for (int i = 0; i < jsonArr.length(); i++) {
                    JSONObject obj = (JSONObject) jsonArr.getJSONObject(i);
                    if (!existGraphJson.contains(obj.getString("id"))) continue;
                    // Every non-custom JSON id must parse as a Long. An existing row gets the new
                    // interval and timeout, and a missing row is added.
                    Iterator<Row> it = devTypeDO.getRows("DevicePackageToGraph", new Criteria(new Column("DevicePackageToGraph", "GRAPHID"), Long.valueOf((String) obj.getString("id")), 0));
                    graphIDList.add(obj.getString("id"));
                    Row monRow = null;
                    if (it.hasNext()) {
                        monRow = it.next();
                        Long interval = obj.getLong("interval");
                        monRow.set("DTINTERVAL", (Object) new Long(interval));
                        Long failureThreshold = obj.getLong("timeout");
                        monRow.set("DTCONSECUTIVETIME", (Object) new Long(failureThreshold));
                        devTypeDO.updateRow(monRow);
                        continue;
                    }
                    monRow = this.addDevicePackageToGraph(devTypeID, Long.parseLong((String) obj.getString("id")), obj);
                    devTypeDO.addRow(monRow);
                }
                // Graphs already updated or added from the JSON keep their interval and timeout.
                // Removing them here stops the default-row pass at the end from touching them
                // again.
                existingGraphList.removeAll(existGraphJson);
            }
            if (isCustomGraph) {
                Row monRow;
                Long maxGraphID = null;
                GraphInfoDBUtil graphDBUtil = GraphInfoDBUtil.getInstance();
                APIUtil apiUtil = APIUtil.getInstance();
                DevicePackageHandler devPackHandler = DevicePackageHandler.getInstance();
                for (int i = 0; i < jsonArr.length(); ++i) {
                    JSONObject obj = (JSONObject) jsonArr.getJSONObject(i);
                    if (!obj.getString("id").contains("custGraph")) continue;
                    // A custom graph whose name already exists is reused by id rather than created
                    // again. Otherwise it is added under a newly allocated GRAPHDETAILS id.
                    boolean status = graphDBUtil.doesGraphExist(obj.getString("graphName"));
                    if (!status) {
                        maxGraphID = graphDBUtil.getNewMaxID("GRAPHDETAILS", "GRAPHID");
                        Properties jsonProps = apiUtil.customGraphToProperties(obj);
                        maxGraphID = DevicePackageHandler.getInstance().addGraph(jsonProps, maxGraphID, vendorID, false);
                    } else {
                        maxGraphID = devPackHandler.getGraphID(obj.getString("graphName"));
                    }
                    graphIDList.add(maxGraphID.toString());
                    monRow = this.addDevicePackageToGraph(devTypeID, maxGraphID, obj);
                    devTypeDO.addRow(monRow);
                    String category = (String) request.getParameter("category");
                    // The storage association is made only when the category, lowercased, is a
                    // storage type. A missing category skips it.
                    if (category == null || !SANUtil.storageTypes.contains(category.toLowerCase())) continue;
                    StorageModelGraphHandler smgh = StorageModelGraphHandler.getInstance();
                    smgh.checkAndAddCustomMonitorAssociation(devTypeDO, devTypeID, maxGraphID, true);
                }
            }
            // These are ids sent only in the graphID parameter. They get a default row, but only
            // when the template has no row for that graph yet, so existing settings are not
            // overwritten.
            if (!existingGraphList.isEmpty()) {
                for (String graph : existingGraphList) {
                    graphIDList.add(graph);
                    Iterator<Row> it = devTypeDO.getRows("DevicePackageToGraph", new Criteria(new Column("DevicePackageToGraph", "GRAPHID"), Long.valueOf(graph), 0));
                    Row monRow = null;
                    if (it.hasNext()) continue;
                    monRow = this.addDevicePackageToGraph(devTypeID, Long.valueOf(graph), null);
                    devTypeDO.addRow(monRow);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return graphIDList;
    }

    /**
     * Builds an unsaved DevicePackageToGraph row. Without JSON the interval defaults to 900 and
     * the consecutive-failure count to 1. JSON values are read through toString, so numbers and
     * numeric strings both work.
     */
    public Row addDevicePackageToGraph(Object deviceTypeID, Long graphID, JSONObject obj) {
        Row monRow = null;
        try {
            monRow = new Row("DevicePackageToGraph");
            monRow.set("DEVICETYPEID", deviceTypeID);
            monRow.set("GRAPHID", (Object) graphID);
            Long interval = 900L;
            Long failureThreshold = 1L;
            if (obj != null) {
                interval = Long.valueOf(obj.get("interval").toString());
                failureThreshold = Long.valueOf(obj.get("timeout").toString());
            }
            monRow.set("DTINTERVAL", (Object) interval);
            monRow.set("DTCONSECUTIVETIME", (Object) failureThreshold);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return monRow;
    }

    public void addDeviceTypeToThresholds(HttpServletRequest request, DataObject devTypeDO, ArrayList<Properties> monProps) {
        try {
            String jsonStr;
            JSONObject jsonObj = null;
            JSONArray jsonArr = null;
            Row devPackRow = null;
            Long deviceTypeID = null;
            // The device type id comes from the first DevicePackage row. It stays null if the data
            // object has none.
            Iterator<Row> it = devTypeDO.getRows("DevicePackage");
            if (it.hasNext()) {
                devPackRow = it.next();
                deviceTypeID = (Long)devPackRow.get("DEVICETYPEID");
            }
            DataObject devToGraphToThreshDO = this.getThresholdDO4TemplateMonitors(monProps, deviceTypeID);
            DevicePackageHandler handler = DevicePackageHandler.getInstance();
            if ((jsonStr = (String)request.getParameter("graphObj")) != null) {
                jsonObj = new JSONObject(jsonStr);
                if (jsonObj != null) {
                    jsonArr = jsonObj.getJSONArray("dataArray");
                    String graphName = null;
                    Long graphID = null;
                    for (int i = 0; i < jsonArr.length(); ++i) {
                        JSONObject obj = (JSONObject)jsonArr.getJSONObject(i);
                        if (obj.getString("id").contains("custGraph")) {
                            graphName = obj.getString("graphName");
                            graphID = handler.getGraphID(graphName);
                            Iterator<Row> iterator = devTypeDO.getRows("DevicePackageToGraph", new Criteria(new Column("DevicePackageToGraph", "GRAPHID"), (Object)graphID, 0));
                            Row monRow = null;
                            if (iterator.hasNext()) {
                                monRow = iterator.next();
                            }
                            // A custom graph's id in the JSON is a placeholder, not a number, so
                            // its graph is found by name. Passing null monProps skips the
                            // per-monitor graph-detail update for it.
                            this.addTemplateThresholdObjects(obj, devToGraphToThreshDO, monRow, null, graphID.toString());
                            continue;
                        }
                        graphID = Long.valueOf(obj.getString("id"));
                        Iterator<Row> iterator = devTypeDO.getRows("DevicePackageToGraph", new Criteria(new Column("DevicePackageToGraph", "GRAPHID"), graphID, 0));
                        Row monRow = null;
                        if (iterator.hasNext()) {
                            monRow = iterator.next();
                        }
                        this.addTemplateThresholdObjects(obj, devToGraphToThreshDO, monRow, monProps, graphID.toString());
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addTemplateThresholdObjects(JSONObject obj, DataObject devToGraphToThreshDO, Row monRow, ArrayList<Properties> monProps, String graphID) {
        Properties threshProp;
        String[] messages = null;
        try {
            if (monProps != null) {
                for (Properties props : monProps) {
                    String YAXISTEXT;
                    if (!graphID.equalsIgnoreCase(((Long)props.get("GRAPHID")).toString())) continue;
                    Set thrSet = (Set)props.get("thresholdSet");
                    // The interval must be a JSON integer. Any other type throws, and the outer
                    // catch then abandons the whole method, including the final update.
                    int interval = (Integer)obj.get(GraphConstants.TIMEINTERVAL);
                    props.put(GraphConstants.TIMEINTERVAL, String.valueOf(interval));
                    YAXISTEXT = "";
                    // Units take precedence over YAXISTEXT. When neither is given, the axis text
                    // is set to empty.
                    if (obj.has("units") && obj.getString("units").length() > 0) {
                        YAXISTEXT = ((String)obj.get("units")).trim();
                    } else if (obj.has("YAXISTEXT") && obj.getString("YAXISTEXT").length() > 0) {
                        YAXISTEXT = ((String)obj.get("YAXISTEXT")).trim();
                    }
                    props.setProperty(GraphConstants.YAXISTEXT, YAXISTEXT);
                    // sSave defaults to "true" when the JSON does not give it.
                    if (obj.has("sSave")) {
                        String sSave = ((String)obj.get("sSave")).trim();
                        props.setProperty("sSave", sSave);
                    } else {
                        props.setProperty("sSave", "true");
                    }
                    // numericType is 3 only for a numeric monitor that asks for 3. Other numeric
                    // monitors get 1 and non-numeric ones get 2.
                    if (props.getProperty(GraphConstants.ISNUMERIC) != null && props.getProperty(GraphConstants.ISNUMERIC).equals("true")) {
                        if (obj.has("numericType") && obj.getString("numericType").length() > 0 && obj.getString("numericType").equals("3")) {
                            props.put("numericType", "3");
                        } else {
                            props.put("numericType", "1");
                        }
                    } else {
                        props.put("numericType", "2");
                    }
                    // A failure updating graph details or the poll template is logged and skipped,
                    // so threshold handling for the monitor still goes ahead.
                    try {
                        GraphInfoDBUtil.getInstance().updateGraphDetailsRow(props, Long.valueOf(graphID));
                        GraphInfoDBUtil.getInstance().updatePollTemplateRow(props, Long.valueOf(graphID), new Long(-1L));
                    }
                    catch (Exception ee) {
                        OpManagerLogger.printLog(4, "Issue while updating GraphDetails/PollDataTemplate table:::::::::::::::" + props.getProperty(GraphConstants.DISPLAYNAME));
                        ee.printStackTrace();
                    }
                    boolean graphIdExist = false;
                    SelectQuery devToGraphToThresholdSQ = new SelectQueryImpl(new Table("DeviceToGraphToThreshold"));
                    devToGraphToThresholdSQ.addSelectColumn(new Column("DeviceToGraphToThreshold", "*"));
                    Criteria devToGraphToThresholdCriteria = new Criteria(new Column("DeviceToGraphToThreshold", "DEVICEGRAPHID"), monRow.get("DEVICEGRAPHID"), 0);
                    devToGraphToThresholdSQ.setCriteria(devToGraphToThresholdCriteria);
                    DataObject dobj = DataAccess.get(devToGraphToThresholdSQ);
                    // Adaptive thresholds are switched on only when the row is not yet enabled and
                    // the request asks for it. Existing thresholds are backed up first, and only
                    // when there are any, so they can be kept alongside the adaptive ones.
                    if (!((Boolean)monRow.get("IS_AT_ENABLED")).booleanValue() && obj.has("isAtEnabled") && obj.getBoolean("isAtEnabled")) {
                        AdaptiveThresholdDBUtil.getInstance().updateAdaptiveThresholdsForDevicePackageToGraph((Long)monRow.get("DEVICEGRAPHID"), Boolean.TRUE);
                        if (dobj != null && !dobj.isEmpty()) {
                            AdaptiveThresholdDBUtil.getInstance().backupExistingThresholdsForDevicePackageToGraph(dobj, (Long)monRow.get("DTCONSECUTIVETIME"), (Long)monRow.get("DEVICEGRAPHID"));
                        }
                    }
                    if (dobj != null) {
                        graphIdExist = true;
                    }
                    if (thrSet != null && !thrSet.isEmpty() && !graphIdExist) continue;
                    // This only removes rows from devToGraphToThreshDO, so it runs unless the
                    // monitor has a threshold set and the lookup gave no result. The loop also
                    // reassigns monRow to each removed threshold row, and the DEVICEGRAPHID read
                    // further down then comes from that row.
                    Iterator dev2Grp2ThItr = devToGraphToThreshDO.getRows("DeviceToGraphToThreshold", monRow);
                    while (dev2Grp2ThItr.hasNext()) {
                        monRow = (Row)dev2Grp2ThItr.next();
                        dev2Grp2ThItr.remove();
                    }
                }
            }
            // With adaptive thresholds on, the global adaptive threshold names replace the
            // per-severity thresholds from the JSON.
            if (obj.has("isAtEnabled") && obj.getBoolean("isAtEnabled")) {
                Vector<String> thresholdNames = AdaptiveThresholdUtil.getInstance().getGlobalATThresholdNameForDeviceGraph((Long)monRow.get("DEVICEGRAPHID"));
                for (String thresholdName : thresholdNames) {
                    Row sdRow = new Row("DeviceToGraphToThreshold");
                    sdRow.set("DEVICEGRAPHID", monRow.get("DEVICEGRAPHID"));
                    sdRow.set("THRESHOLDNAME", (Object)thresholdName);
                    devToGraphToThreshDO.addRow(sdRow);
                }
            } else {
                for (OpmCommonUtil.Severity severity : OpmCommonUtil.Severity.values()) {
                    // REARM gets no threshold row of its own. Severities with no properties in the
                    // JSON are skipped.
                    if (severity == OpmCommonUtil.Severity.REARM) continue;
                    threshProp = APIUtil.getInstance().getThresholdPropertyFor(severity, obj);
                    OpManagerLogger.printLog(4, "Threshold Properties --->" + threshProp);
                    if (threshProp.isEmpty() || threshProp == null) continue;
                    String name = threshProp.getProperty("THRESHOLDNAME");
                    Row sdRow = new Row("DeviceToGraphToThreshold");
                    sdRow.set("DEVICEGRAPHID", monRow.get("DEVICEGRAPHID"));
                    sdRow.set("THRESHOLDNAME", (Object)name);
                    devToGraphToThreshDO.addRow(sdRow);
                    messages = GraphInfoDBUtil.getInstance().getDefaultAlarmMessages(APIUtil.getInstance().customGraphToProperties((JSONObject)obj));
                    if (messages != null) {
                        // The default alarm messages fill only what the threshold properties leave
                        // out. Index 0 is the raise message and index 1 is the clear message.
                        if (threshProp.getProperty("message") == null) {
                            threshProp.put("message", messages[0]);
                        }
                        if (threshProp.getProperty("clrMessage") == null) {
                            threshProp.put("clrMessage", messages[1]);
                        }
                    }
                    if (!obj.has("isAtEnabled") || !obj.getBoolean("isAtEnabled")) {
                        ThresholdSupport.getInstance().addThresholdObject(name, threshProp);
                    }
                }
            }
            // All threshold mapping changes are saved here in one update. Nothing in this method
            // reaches the database through devToGraphToThreshDO before this point.
            DataAccess.update((DataObject)devToGraphToThreshDO);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addDeviceTypeToCategory(HttpServletRequest request, DataObject devTypeDO, Object devTypeID) {
        try {
            Row catRow = new Row("DevicePackageToCategory");
            catRow.set("DEVICETYPEID", devTypeID);
            catRow.set("CATEGORYID", (Object)DevicePackageHandler.getInstance().getCatID((String)request.getParameter("category")));
            devTypeDO.addRow(catRow);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null and adds no mapping when the vendor parameter is missing or empty, and also on
     * any failure.
     */
    public Long addDeviceTypeToVendor(HttpServletRequest request, DataObject devTypeDO, Object devTypeID) {
        String vendorName = null;
        Long vendorID = null;
        try {
            vendorName = (String)request.getParameter("vendor");
            if (vendorName != null && vendorName.length() > 0) {
                vendorID = GraphInfoDBUtil.getInstance().getVendorID(vendorName);
                if (vendorID == null) {
                    // An unknown vendor is saved at once, apart from devTypeDO, and then cached so
                    // later lookups by name find it.
                    vendorID = GraphInfoDBUtil.getInstance().getNewMaxID("VENDORDETAILS", "VENDORID");
                    Row customVendor = new Row("VENDORDETAILS");
                    customVendor.set("VENDORID", (Object)vendorID);
                    customVendor.set("NAME", (Object)vendorName);
                    DataObject doObj = DataAccess.constructDataObject();
                    doObj.addRow(customVendor);
                    DataAccess.add(doObj);
                    OpManagerUtil.addToVendorCache(vendorID, vendorName);
                }
                Row venRow = new Row("DevicePackageToVendor");
                venRow.set("DEVICETYPEID", devTypeID);
                venRow.set("VENDORID", (Object)vendorID);
                devTypeDO.addRow(venRow);
            }
            return vendorID;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * With a null or empty rule list, no rule set is created and null is returned.
     */
    public Object addSysOidRuleNew(Object oid, DataObject devPackDO, List ruleList) {
        Object setId = null;
        try {
            if (ruleList != null && !ruleList.isEmpty()) {
                setId = this.addRuleSet(devPackDO, oid);
                this.populateRuleTables(devPackDO, ruleList, setId);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return setId;
    }

    private Object addRuleSet(DataObject rsDO, Object oid) throws Exception {
        Row rsRow = new Row("RULESET");
        rsRow.set("NAME", (Object)oid);
        rsDO.addRow(rsRow);
        // SETID is read from the unsaved row and used to link the rule rows added to the same data
        // object.
        return rsRow.get("SETID");
    }

    private void populateRuleTables(DataObject rsDO, List ruleObject, Object rsId) throws Exception {
        Iterator it = ruleObject.iterator();
        while (it.hasNext()) {
            Properties ruleProps = (Properties)it.next();
            // Each rule is a Properties with KEY, OPERATOR, VALUE and OIDVALUE, the same keys
            // setRulesList produces.
            this.populateRuleDefinition(rsDO, ruleProps.getProperty("VALUE"), 4, ruleProps.getProperty("KEY"), rsId, ruleProps.getProperty("OPERATOR"), ruleProps.getProperty("OIDVALUE"));
        }
    }

    public void populateRuleDefinition(DataObject rsDO, Object ruleValue, Integer ruleType, String rulekeyId, Object rsId, String opId, String oidValue) throws Exception {
        Row ruleRow = new Row("RULEDEFINITION");
        ruleRow.set("RTID", (Object)ruleType);
        // The key and operator ids must be numeric strings. Otherwise parseInt throws to the
        // caller.
        ruleRow.set("RULEKEYID", (Object)Integer.parseInt(rulekeyId));
        ruleRow.set("OPERATORID", (Object)Integer.parseInt(opId));
        // For operator "14", the stored rule value is the OID value instead of VALUE.
        if (opId != null && opId.equals("14")) {
            ruleRow.set("RULEVALUE", (Object)oidValue);
        } else {
            ruleRow.set("RULEVALUE", ruleValue);
        }
        rsDO.addRow(ruleRow);
        // The extra OIDVALUE row is written only for a non-empty value other than "empty", in any
        // case.
        if (!(oidValue == null || oidValue.equals("") || oidValue.equalsIgnoreCase("empty"))) {
            rsDO.addRow(this.addExtraProps(ruleRow.get("RULEID"), oidValue));
        }
        // Every rule is mapped to its set, whether or not it has extra properties.
        rsDO.addRow(this.addRuleSetVsRuleMapping(rsId, ruleRow.get("RULEID")));
    }

    private Row addExtraProps(Object ruleId, String oidValue) throws JSONException {
        Row xtraRow = new Row("RULEADDITIONALPROPS");
        xtraRow.set("RULEID", ruleId);
        xtraRow.set("PROPNAME", (Object)"OIDVALUE");
        xtraRow.set("PROPVALUE", (Object)oidValue);
        return xtraRow;
    }

    private Row addRuleSetVsRuleMapping(Object setId, Object ruleId) {
        Row mappingRow = new Row("RULESETVSRULES");
        mappingRow.set("SETID", (Object)setId);
        mappingRow.set("RULEID", ruleId);
        return mappingRow;
    }

    /**
     * Deletes the rows whose ID matches. Failures are printed and not rethrown.
     */
    public void deleteSysOidVSRules(Object sysOidId) throws Exception {
        try {
            DataAccess.delete((Criteria)new Criteria(new Column("SYSOIDVSRULESET", "ID"), sysOidId, 0));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns each RULEDEFINITION row into rule Properties, adding the operator and rule display
     * names. Matching OPERATORS and RULEKEYS rows must be present. A failure returns the rules
     * built so far.
     */
    private List setRulesList(DataObject rules) {
        List ruleList = new ArrayList();
        try {
            int i = 0;
            Iterator rsIt = rules.getRows("RULEDEFINITION");
            while (rsIt.hasNext()) {
                Row rsRow = (Row)rsIt.next();
                Properties p = new Properties();
                String ruleKey = String.valueOf(rsRow.get("RULEKEYID"));
                String oprter = String.valueOf(rsRow.get("OPERATORID"));
                String ruleVal = String.valueOf(rsRow.get("RULEVALUE"));
                p.put("KEY", ruleKey);
                p.put("OPERATOR", oprter);
                p.put("VALUE", ruleVal);
                Row ruleRow = rules.getRow("OPERATORS", rsRow);
                String oprtVal = NmsUtil.GetString(String.valueOf(ruleRow.get("OPERATOR")));
                p.put("OPERATORDISPNAME", oprtVal);
                Row ruleNameRow = rules.getRow("RULEKEYS", rsRow);
                String ruledispName = String.valueOf(ruleNameRow.get("RULENAME"));
                p.put("RULENAME", ruledispName);
                // Only the first additional property row is used, as OIDVALUE.
                Iterator ruleAdditionalRow = rules.getRows("RULEADDITIONALPROPS", rsRow);
                if (ruleAdditionalRow.hasNext()) {
                    Row ruleAddRow = (Row)ruleAdditionalRow.next();
                    String ruleAddVal = String.valueOf(ruleAddRow.get("PROPVALUE"));
                    p.put("OIDVALUE", ruleAddVal);
                }
                ruleList.add(p);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return ruleList;
    }

    /**
     * Each key of ruleObject maps to its rule list. A failure midway returns the entries built so
     * far.
     */
    public Map parseJASONObj(JSONObject ruleObject) {
        Map mainOidvsRuleMap = new HashMap();
        try {
            Iterator it = ruleObject.keys();
            while (it.hasNext()) {
                String typeId = (String)it.next();
                mainOidvsRuleMap.put(typeId, (ArrayList)this.setRulesList(ruleObject.optJSONArray(typeId)));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return mainOidvsRuleMap;
    }
}
