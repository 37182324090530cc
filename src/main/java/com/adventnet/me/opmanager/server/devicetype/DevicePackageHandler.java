/*
 * Reads and stores device templates and monitors through the DataAccess persistence layer plus a
 * few direct SQL queries, and renders them as DOM elements. The lookups that catch their errors
 * log them and return null, empty or a default value instead of throwing. getContent joins
 * DevicePackage with its optional side tables and passes the monitor part to addTemplateGraphs.
 * addTemplateGraphs merges each template link row with the monitor's properties from
 * GraphInfoDBUtil and builds a Graph element through toGraphElement, which is also what
 * getGraphDetails uses for monitors chosen by a criteria. Imports go the other way through
 * ImportDeviceTemplate.
 */
package com.adventnet.me.opmanager.server.devicetype;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.server.category.CategoryHandler;
import com.adventnet.me.opmanager.server.util.GraphConstants;
import com.adventnet.me.opmanager.server.util.GraphInfoDBUtil;
import com.adventnet.me.opmanager.server.util.OIDDataUtil;
import com.adventnet.me.opmanager.server.util.ThresholdSupport;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.opmanager.nutanix.NutanixConstants;

import java.io.StringWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The device templates (device packages): a device type with its icon, ping interval, sysOIDs,
 * category, vendor and monitors (DevicePackage and the DevicePackageTo... tables), and the
 * monitors (graphs) they are made of.
 *
 * A template travels as an element (to ApplyDeviceType, to the probes, from the template files):
 * a DevicePackages element holding one CustomDevicePackage element per template (deviceType,
 * iconName, pingInterval, isCustom) with SysOIDs/SysOID (oid), Category (name), Vendor (name) and
 * GRAPHDETAILS/Graph elements. A Graph element carries the monitor's attributes (graphID,
 * graphName, displayName, description, YAXISTEXT, protocol, graphType, oid, period in seconds,
 * failureThreshold, timeAvg, SaveAbsolutes, sSave, isNumeric, numericType, Index, DisplayColumn,
 * vendorID) with Threshold elements (the properties of its threshold objects), UserProp elements
 * (COMMUNITY, GROUPNAME or POLICYNAME) and an OTHEROIDS/OTHEROID element.
 */
public class DevicePackageHandler {

    /**
     * Created lazily by the synchronized getInstance. Apart from it, the class holds only the
     * constant array below, so one shared instance serves all callers.
     */
    private static DevicePackageHandler handler = null;

    /**
     * Template names that isVirtualTemplate matches exactly. The last three entries come from the
     * imported constants class.
     */
    private static final String[] VIRTUAL_TEMPLATES = {"HyperV-Host", "HyperV-VM", "VMwareVirtualMachine", "ESXServer", "XenVirtualMachine", "XenServer",
        NutanixConstants.nutanix_CLUSTER_MOTYPE, NutanixConstants.nutanix_HOST_MOTYPE, NutanixConstants.nutanix_VM_MOTYPE};

    private DevicePackageHandler() {
    }

    public static synchronized DevicePackageHandler getInstance() {
        if (handler == null) {
            handler = new DevicePackageHandler();
        }
        return handler;
    }

    // ---- device templates ----

    private Row getDevicePackageRow(String deviceType, boolean ignoreCase) {
        // A null type gives null without running a query.
        if (deviceType == null) {
            return null;
        }
        try {
            // The fourth Criteria argument is case sensitivity, so ignoreCase=true passes false.
            // When several rows match, only the first row is used.
            Criteria crit = new Criteria(new Column("DevicePackage", "DEVICETYPE"), deviceType, QueryConstants.EQUAL, !ignoreCase);
            DataObject dObj = DataAccess.get("DevicePackage", crit);
            return dObj.isEmpty() ? null : dObj.getFirstRow("DevicePackage");
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "DevicePackageHandler : cannot read the device template " + deviceType, e);
            return null;
        }
    }

    /** The id of the device template of that type, null when there is none. */
    public Long getDeviceTemplateID(String deviceType) {
        // Matches the type case-sensitively, so "router" does not find a template named "Router".
        Row row = getDevicePackageRow(deviceType, false);
        return row == null ? null : (Long) row.get("DEVICETYPEID");
    }

    public boolean doesDevPackExist(String deviceType) {
        return doesDevPackExist(deviceType, false);
    }

    /** Whether a device template of that type exists, its name compared ignoring case if asked. */
    public boolean doesDevPackExist(String deviceType, boolean ignoreCase) {
        return getDevicePackageRow(deviceType, ignoreCase) != null;
    }

    /** The names of all device templates, sorted. */
    public Vector getAllDeviceTemplates() {
        Vector types = new Vector();
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("DevicePackage"));
            sq.addSelectColumn(new Column("DevicePackage", "*"));
            sq.addSortColumn(new SortColumn("DevicePackage", "DEVICETYPE", true));
            // The sort column returns the rows in ascending DEVICETYPE order, and the Vector keeps
            // that order. When the read fails, the method logs it and returns the Vector as filled
            // so far, usually empty.
            Iterator<Row> it = DataAccess.get(sq).getRows("DevicePackage");
            while (it.hasNext()) {
                types.add(it.next().get("DEVICETYPE"));
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "DevicePackageHandler : cannot read the device templates", e);
        }
        return types;
    }

    /** Device template name to its id. */
    public Map<String, Long> getDeviceTypeMap() {
        Map<String, Long> map = new HashMap<String, Long>();
        try {
            // The null criteria reads every DevicePackage row. If two rows had the same name, the
            // id read last would win in the map.
            Iterator<Row> it = DataAccess.get("DevicePackage", (Criteria) null).getRows("DevicePackage");
            while (it.hasNext()) {
                Row row = it.next();
                map.put((String) row.get("DEVICETYPE"), (Long) row.get("DEVICETYPEID"));
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "DevicePackageHandler : cannot read the device templates", e);
        }
        return map;
    }

    /** The device templates that have the sysOID; empty when none has. */
    public List isSysOIDExist(String sysOID) {
        // A sysOID linked to several templates gives one name for each template. The inner join
        // drops link rows that have no matching DevicePackage row.
        List types = new ArrayList();
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("DeviceTypeToSysOID"));
            sq.addSelectColumn(new Column("DeviceTypeToSysOID", "*"));
            sq.addSelectColumn(new Column("DevicePackage", "*"));
            sq.addJoin(new Join("DeviceTypeToSysOID", "DevicePackage", new String[]{"DEVICETYPEID"}, new String[]{"DEVICETYPEID"}, Join.INNER_JOIN));
            sq.setCriteria(new Criteria(new Column("DeviceTypeToSysOID", "SYSOID"), sysOID, QueryConstants.EQUAL));
            Iterator<Row> it = DataAccess.get(sq).getRows("DevicePackage");
            while (it.hasNext()) {
                types.add(it.next().get("DEVICETYPE"));
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "DevicePackageHandler : cannot read the templates of sysOID " + sysOID, e);
        }
        return types;
    }

    /** Whether the template is one of the virtual ones (VMware, Hyper-V, Xen, Nutanix). */
    public boolean isVirtualTemplate(String typeName) {
        // Exact, case-sensitive comparison; a null typeName matches no entry.
        for (String virtual : VIRTUAL_TEMPLATES) {
            if (virtual.equals(typeName)) {
                return true;
            }
        }
        return false;
    }

    public Long getVendorID(String vendorName) {
        return GraphInfoDBUtil.getInstance().getVendorID(vendorName);
    }

    public String getVendorName(Long vendorID) {
        // A null id gives null straight away, without asking OIDDataUtil.
        return vendorID == null ? null : OIDDataUtil.getInstance().getVendorName(vendorID);
    }

    /**
     * The category ("category", "categoryId") and vendor ("vendor", "vendorId") of the device
     * template; "Unknown" for what it has none of.
     */
    public Map getCategoryAndVendor(String deviceType) {
        // The defaults are set first, so a failed query or a missing link still gives "Unknown"
        // for both. The categoryId and vendorId keys appear only when a name was found.
        HashMap details = new HashMap();
        details.put("category", "Unknown");
        details.put("vendor", "Unknown");
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("DevicePackage"));
            sq.addSelectColumn(new Column("DevicePackage", "*"));
            sq.addSelectColumn(new Column("DevicePackageToCategory", "*"));
            sq.addSelectColumn(new Column("DevicePackageToVendor", "*"));
            // Left joins keep the template row even when it has no category or vendor link. In
            // that case getRow below returns null for the missing side.
            sq.addJoin(new Join("DevicePackage", "DevicePackageToCategory", new String[]{"DEVICETYPEID"}, new String[]{"DEVICETYPEID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("DevicePackage", "DevicePackageToVendor", new String[]{"DEVICETYPEID"}, new String[]{"DEVICETYPEID"}, Join.LEFT_JOIN));
            sq.setCriteria(new Criteria(new Column("DevicePackage", "DEVICETYPE"), deviceType, QueryConstants.EQUAL));
            DataObject dObj = DataAccess.get(sq);
            // getRow gives a single row, so a template with several category or vendor links
            // reports only one of them.
            Row catRow = dObj.getRow("DevicePackageToCategory");
            if (catRow != null) {
                Long catID = (Long) catRow.get("CATEGORYID");
                // A link to a category id that has no name keeps the "Unknown" default and adds no
                // categoryId. The vendor below works the same way.
                String category = CategoryHandler.getInstance().getCategoryName(catID);
                if (category != null) {
                    details.put("category", category);
                    details.put("categoryId", catID);
                }
            }
            Row venRow = dObj.getRow("DevicePackageToVendor");
            if (venRow != null) {
                Long vendorID = (Long) venRow.get("VENDORID");
                String vendor = getVendorName(vendorID);
                if (vendor != null) {
                    details.put("vendor", vendor);
                    details.put("vendorId", vendorID);
                }
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "DevicePackageHandler : cannot read the category and vendor of " + deviceType, e);
        }
        return details;
    }

    public Long getCatID(String categoryName) {
        return CategoryHandler.getInstance().getCategoryID(categoryName);
    }

    /** The ids of the categories named (those that exist). */
    public ArrayList<Long> getCategoryIDs(String[] categoryNames) {
        // Names with no id are dropped without a log. For example, {"Server","Bogus"} gives one id
        // when only Server exists, so the list can be shorter than the array.
        ArrayList<Long> ids = new ArrayList<Long>();
        for (String name : categoryNames) {
            Long id = getCatID(name);
            if (id != null) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** The names of all categories, sorted. */
    public List getCategories() {
        List categories = new ArrayList(CategoryHandler.getInstance().getAllCategories());
        // The sort ignores case, so "router" and "Router" sit next to each other. Sorting a copy
        // leaves the collection returned by CategoryHandler as it was.
        Collections.sort(categories, String.CASE_INSENSITIVE_ORDER);
        return categories;
    }

    /**
     * The rules of a sysOID of a template (its SYSOIDVSRULESET id): the RULEDEFINITION rows with
     * their OPERATORS, RULEKEYS and RULEADDITIONALPROPS rows.
     */
    public DataObject getOldSysOIDRule(Object sysOidId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("SYSOIDVSRULESET"));
        sq.addSelectColumn(new Column("SYSOIDVSRULESET", "*"));
        sq.addSelectColumn(new Column("RULESETVSRULES", "*"));
        sq.addSelectColumn(new Column("RULEDEFINITION", "*"));
        sq.addSelectColumn(new Column("OPERATORS", "*"));
        sq.addSelectColumn(new Column("RULEKEYS", "*"));
        sq.addSelectColumn(new Column("RULEADDITIONALPROPS", "*"));
        sq.addJoin(new Join("SYSOIDVSRULESET", "RULESETVSRULES", new String[]{"SETID"}, new String[]{"SETID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("RULESETVSRULES", "RULEDEFINITION", new String[]{"RULEID"}, new String[]{"RULEID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("RULEDEFINITION", "OPERATORS", new String[]{"OPERATORID"}, new String[]{"OPERATORID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("RULEDEFINITION", "RULEKEYS", new String[]{"RULEKEYID"}, new String[]{"RULEKEYID"}, Join.INNER_JOIN));
        // Only this join is a left join, so rules without additional properties still come back.
        // The inner joins drop any rule whose operator or key row is missing. Exceptions are not
        // caught and reach the caller.
        sq.addJoin(new Join("RULEDEFINITION", "RULEADDITIONALPROPS", new String[]{"RULEID"}, new String[]{"RULEID"}, Join.LEFT_JOIN));
        sq.setCriteria(new Criteria(new Column("SYSOIDVSRULESET", "ID"), sysOidId, QueryConstants.EQUAL));
        return DataAccess.get(sq);
    }

    /**
     * The search filters of the failed monitor lists as properties (devDispName, monDispName,
     * devCategory, monTypeName, intfDispName, intfType, devType, credTypeName). The filters come
     * as JSON: an object of field to value, an array of rules with "field" and "data", or an
     * object holding such an array under "rulesList" or "rules".
     */
    public Properties getDTFilters(String searchFilters) {
        Properties props = new Properties();
        // Null or blank input gives an empty Properties.
        if (searchFilters == null || searchFilters.trim().equals("")) {
            return props;
        }
        try {
            String text = searchFilters.trim();
            JSONArray rules = null;
            // Three input shapes are accepted. Text starting with "[" is a rule array. Otherwise
            // the text is an object: its rulesList or rules entry is taken as the rule array, and
            // an object with neither has its own keys read as the filters.
            if (text.startsWith("[")) {
                rules = new JSONArray(text);
            } else {
                JSONObject obj = new JSONObject(text);
                if (obj.has("rulesList")) {
                    // rulesList is read through its string form, so it works both as an embedded
                    // array and as a string that holds array text.
                    rules = new JSONArray(String.valueOf(obj.get("rulesList")));
                } else if (obj.has("rules")) {
                    rules = obj.getJSONArray("rules");
                } else {
                    Iterator keys = obj.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        // Values are trimmed and blank ones skipped. For example, {"devType":"
                        // Router ","devCategory":""} gives only devType=Router.
                        String value = String.valueOf(obj.get(key)).trim();
                        if (!value.equals("")) {
                            props.setProperty(key, value);
                        }
                    }
                }
            }
            if (rules != null) {
                for (int i = 0; i < rules.length(); i++) {
                    // Each rule is parsed again from its string form. Rules without a field or
                    // with blank data are skipped, and a later rule for the same field replaces an
                    // earlier one.
                    JSONObject rule = new JSONObject(String.valueOf(rules.get(i)));
                    String value = rule.has("data") ? String.valueOf(rule.get("data")).trim() : "";
                    if (rule.has("field") && !value.equals("")) {
                        props.setProperty(rule.getString("field"), value);
                    }
                }
            }
        } catch (Exception e) {
            // A parse error is logged, and the filters already set before it stay in the result.
            OpManagerLogger.printErr(2, "DevicePackageHandler : cannot read the search filters " + searchFilters, e);
        }
        return props;
    }

    /**
     * The monitors of the device template by name, each with its "unit" and "displayName".
     */
    public Hashtable getDevTypeVsAttrDetails(String type) {
        Hashtable attrs = new Hashtable();
        // An unknown type (matched case-sensitively) gives an empty table without querying the
        // monitors.
        Long typeID = getDeviceTemplateID(type);
        if (typeID == null) {
            return attrs;
        }
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("DevicePackageToGraph"));
            sq.addSelectColumn(new Column("DevicePackageToGraph", "*"));
            sq.addSelectColumn(new Column("GRAPHDETAILS", "*"));
            sq.addJoin(new Join("DevicePackageToGraph", "GRAPHDETAILS", new String[]{"GRAPHID"}, new String[]{"GRAPHID"}, Join.INNER_JOIN));
            sq.setCriteria(new Criteria(new Column("DevicePackageToGraph", "DEVICETYPEID"), typeID, QueryConstants.EQUAL));
            Iterator<Row> it = DataAccess.get(sq).getRows("GRAPHDETAILS");
            while (it.hasNext()) {
                Row row = it.next();
                Properties attr = new Properties();
                // A null YAXISTEXT becomes an empty unit, not "null".
                attr.setProperty("unit", row.get("YAXISTEXT") == null ? "" : String.valueOf(row.get("YAXISTEXT")));
                Object displayName = row.get("DISPLAYNAME");
                // The display name falls back to GRAPHNAME when DISPLAYNAME is null, and is then
                // passed through NmsUtil.GetString.
                attr.setProperty("displayName", NmsUtil.GetString(String.valueOf(displayName == null ? row.get("GRAPHNAME") : displayName)));
                // Keyed by GRAPHNAME, so if two monitors shared a name the one read last would
                // win.
                attrs.put(row.get("GRAPHNAME"), attr);
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "DevicePackageHandler : cannot read the monitors of " + type, e);
        }
        return attrs;
    }

    /** Whether an interface template of that name exists. */
    public boolean doesInterfaceExist(String intfName) {
        try {
            // The false argument makes the name match case-insensitive, unlike the device template
            // lookups above. A read error answers false.
            Criteria crit = new Criteria(new Column("InterfaceDefinitionTemplate", "NAME"), intfName, QueryConstants.EQUAL, false);
            return !DataAccess.get("InterfaceDefinitionTemplate", crit).isEmpty();
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "DevicePackageHandler : cannot read the interface template " + intfName, e);
            return false;
        }
    }

    /** Stores a setting of the device templates (DeviceTemplateProps), replacing its old value. */
    public void updateDeviceTemplateProp(String propName, String propValue) {
        try {
            // Every row of the name is deleted before the new row is added, so the setting is left
            // with a single value.
            DataAccess.delete(new Criteria(new Column("DeviceTemplateProps", "PROPNAME"), propName, QueryConstants.EQUAL));
            DataObject dObj = new WritableDataObject();
            Row row = new Row("DeviceTemplateProps");
            row.set("PROPNAME", propName);
            row.set("PROPVALUE", propValue);
            dObj.addRow(row);
            DataAccess.add(dObj);
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "DevicePackageHandler : cannot store the device template setting " + propName, e);
        }
    }

    /** A setting of the device templates, null when it is not set. */
    public String getDeviceTemplateProp(String propName) {
        try {
            DataObject dObj = DataAccess.get("DeviceTemplateProps", new Criteria(new Column("DeviceTemplateProps", "PROPNAME"), propName, QueryConstants.EQUAL));
            // When several rows exist, the first value is returned.
            return dObj.isEmpty() ? null : (String) dObj.getFirstValue("DeviceTemplateProps", "PROPVALUE");
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "DevicePackageHandler : cannot read the device template setting " + propName, e);
            return null;
        }
    }

    /**
     * Whether the threshold is in use apart from the one monitor being edited: by another
     * monitor of a device, by a template's monitor or as a monitor's default threshold.
     */
    public boolean isThresholdUsedByOtherPDs(String thresholdName) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // The four patterns match the name as the whole list, or as the first, last or a
            // middle entry of a comma-separated THRESHOLDLIST. So "cpu" matches "mem,cpu" but not
            // "cpu2,mem".
            ps = ConnectionPool.getInstance().getPreparedStatement("select count(*) from PolledData where THRESHOLDLIST=? or THRESHOLDLIST like ? or THRESHOLDLIST like ? or THRESHOLDLIST like ?");
            ps.setString(1, thresholdName);
            ps.setString(2, thresholdName + ",%");
            ps.setString(3, "%," + thresholdName);
            ps.setString(4, "%," + thresholdName + ",%");
            rs = ps.executeQuery();
            // A count above one means some monitor besides the one being edited uses the
            // threshold. A count of zero or one falls through to the template checks.
            if (rs.next() && rs.getInt(1) > 1) {
                return true;
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "DevicePackageHandler : cannot count the monitors of threshold " + thresholdName, e);
            // A read error answers true, as if the threshold were in use. The template check below
            // does the same.
            return true;
        } finally {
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
        try {
            Criteria templCrit = new Criteria(new Column("DeviceToGraphToThreshold", "THRESHOLDNAME"), thresholdName, QueryConstants.EQUAL);
            Criteria graphCrit = new Criteria(new Column("THRESHOLDTEMPLATE", "THRESHOLDNAME"), thresholdName, QueryConstants.EQUAL);
            // Here a single row is enough. Any template monitor link or THRESHOLDTEMPLATE row that
            // names the threshold counts as a use.
            return !DataAccess.get("DeviceToGraphToThreshold", templCrit).isEmpty() || !DataAccess.get("THRESHOLDTEMPLATE", graphCrit).isEmpty();
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "DevicePackageHandler : cannot read the template thresholds", e);
            return true;
        }
    }

    /**
     * Deletes the device template with its sysOIDs, category, vendor and monitors (their rows
     * go with the template's). False when it could not be deleted.
     */
    public boolean deleteDevicePackage(Long typeID) {
        try {
            DataAccess.delete(new Criteria(new Column("DevicePackage", "DEVICETYPEID"), typeID, QueryConstants.EQUAL));
            return true;
        } catch (Exception e) {
            OpManagerLogger.printErr(1, "DevicePackageHandler : cannot delete the device template " + typeID, e);
            return false;
        }
    }

    /** Takes the template off the list of the user's templates to export. */
    public void deleteMyDeviceTemplateToExport(Long typeID) {
        try {
            DataAccess.delete(new Criteria(new Column("MyDeviceTemplateToExport", "DEVICETYPEID"), typeID, QueryConstants.EQUAL));
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "DevicePackageHandler : cannot remove the template " + typeID + " from the templates to export", e);
        }
    }

    // ---- monitors ----

    /** The id of the monitor of that name, null when there is none. */
    public Long getGraphID(String graphName) {
        // Only GRAPHID and GRAPHNAME are selected. If several monitors had the name, the first id
        // would be returned.
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("GRAPHDETAILS"));
            sq.addSelectColumn(new Column("GRAPHDETAILS", "GRAPHID"));
            sq.addSelectColumn(new Column("GRAPHDETAILS", "GRAPHNAME"));
            sq.setCriteria(new Criteria(new Column("GRAPHDETAILS", "GRAPHNAME"), graphName, QueryConstants.EQUAL));
            DataObject dObj = DataAccess.get(sq);
            return dObj.isEmpty() ? null : (Long) dObj.getFirstValue("GRAPHDETAILS", "GRAPHID");
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "DevicePackageHandler : cannot read the monitor " + graphName, e);
            return null;
        }
    }

    /** The names of all monitors, in lower case. */
    public List<String> getGraphNames() {
        List<String> names = new ArrayList<String>();
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("GRAPHDETAILS"));
            sq.addSelectColumn(new Column("GRAPHDETAILS", "GRAPHID"));
            sq.addSelectColumn(new Column("GRAPHDETAILS", "GRAPHNAME"));
            Iterator<Row> it = DataAccess.get(sq).getRows("GRAPHDETAILS");
            while (it.hasNext()) {
                Object name = it.next().get("GRAPHNAME");
                if (name != null) {
                    // Names are lower-cased and null names skipped, so a name checked against this
                    // list must be lower-cased too.
                    names.add(name.toString().toLowerCase());
                }
            }
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "DevicePackageHandler : cannot read the monitors", e);
        }
        return names;
    }

    /** The properties of the monitors of those ids (GraphInfoDBUtil's form; GRAPHID a Long). */
    public ArrayList<Properties> getMonitorProps(String[] graphIDs) {
        List<Long> ids = new ArrayList<Long>();
        for (String id : graphIDs) {
            try {
                // Each id is trimmed, and non-numeric entries are logged and skipped. For example,
                // {"12"," 15","x"} asks for monitors 12 and 15.
                ids.add(Long.valueOf(id.trim()));
            } catch (NumberFormatException e) {
                OpManagerLogger.printLog(3, "DevicePackageHandler : " + id + " is no monitor id");
            }
        }
        return getMonitorProps(ids.toArray(new Long[ids.size()]));
    }

    public ArrayList<Properties> getMonitorProps(Long[] graphIDs) {
        ArrayList<Properties> list = new ArrayList<Properties>();
        // A null or empty array returns an empty list without querying.
        if (graphIDs == null || graphIDs.length == 0) {
            return list;
        }
        try {
            // One IN query covers every id. Ids with no monitor add nothing, so the list can be
            // shorter than the array and follows GraphInfoDBUtil's order.
            list.addAll(GraphInfoDBUtil.getInstance().getGraphVector(new Criteria(new Column("GRAPHDETAILS", "GRAPHID"), graphIDs, QueryConstants.IN)));
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "DevicePackageHandler : cannot read the monitors", e);
        }
        return list;
    }

    /**
     * Adds a custom monitor of the vendor under the id given and returns its id (null when a
     * monitor of that name exists). On a central or probe it goes to the other servers too,
     * unless it comes with a new vendor.
     */
    public Long addGraph(Properties graphProps, Long maxGraphID, Long vendorID, boolean newVendor) throws Exception {
        GraphInfoDBUtil graphUtil = GraphInfoDBUtil.getInstance();
        // In role 0 the monitor is stored here and then linked to the vendor (when one is given)
        // and to the custom monitors. A null id skips both links. Other roles pass everything,
        // newVendor included, to addSingleGraphInfoTemplate.
        if (NmsUtil.getServerRole() == 0) {
            Long graphID = graphUtil.addSingleGraphInfo(graphProps, maxGraphID);
            if (graphID != null) {
                if (vendorID != null) {
                    graphUtil.addVendorGraphMap(vendorID, graphID);
                }
                graphUtil.addtoCustomGraph(graphID);
            }
            return graphID;
        }
        return graphUtil.addSingleGraphInfoTemplate(graphProps, maxGraphID, vendorID, newVendor);
    }

    /** The monitors of those names as Graph elements under a GRAPHDETAILS element. */
    public Element getGraphDetails(String[] graphNames) {
        // No monitor profile overrides are applied here; the next overload works the same way.
        return getGraphDetails(new Criteria(new Column("GRAPHDETAILS", "GRAPHNAME"), graphNames, QueryConstants.IN), false, null);
    }

    /** The monitors of those ids as Graph elements under a GRAPHDETAILS element. */
    public Element getGraphDetails(Long[] graphIDs) {
        return getGraphDetails(new Criteria(new Column("GRAPHDETAILS", "GRAPHID"), graphIDs, QueryConstants.IN), false, null);
    }

    /**
     * The monitors the criteria selects as Graph elements under a GRAPHDETAILS element; null when
     * it selects none. For a monitor profile, the settings of performanceMonitorsMap (by monitor
     * id or name: "interval" in seconds, "failureThreshold") replace the monitors' own.
     */
    public Element getGraphDetails(Criteria crit, boolean isFromMonitorProfile, Map performanceMonitorsMap) {
        try {
            Vector graphs = GraphInfoDBUtil.getInstance().getGraphVector(crit);
            // When no monitor matches, the result is null rather than an empty GRAPHDETAILS
            // element.
            if (graphs.isEmpty()) {
                return null;
            }
            // Each call builds a new document. The returned root belongs to that document, so
            // another document must import it before appending it.
            Document doc = XmlUtil.getSafeDocumentBuilder().newDocument();
            Element root = doc.createElement("GRAPHDETAILS");
            doc.appendChild(root);
            for (Object obj : graphs) {
                Properties graphProps = (Properties) obj;
                // The period is the monitor's own TIMEINTERVAL, and the failure threshold defaults
                // to "1". The thresholds are taken from the "thresholdSet" entry of the
                // properties.
                Element graph = toGraphElement(doc, graphProps, graphProps.getProperty(GraphConstants.TIMEINTERVAL), graphProps.getProperty(GraphConstants.FAILURETHRESHOLD, "1"), (Set) graphProps.get("thresholdSet"));
                if (isFromMonitorProfile && performanceMonitorsMap != null) {
                    // The map is tried with the id as stored, then with its string form, then with
                    // the monitor name. So a key of Long 12, "12" or the name all find the
                    // settings. Settings that are not a Map are ignored.
                    Object settings = performanceMonitorsMap.get(graphProps.get(GraphConstants.GRAPHID));
                    if (settings == null) {
                        settings = performanceMonitorsMap.get(String.valueOf(graphProps.get(GraphConstants.GRAPHID)));
                    }
                    if (settings == null) {
                        settings = performanceMonitorsMap.get(graphProps.get(GraphConstants.GRAPHNAME));
                    }
                    if (settings instanceof Map) {
                        Map map = (Map) settings;
                        if (map.get("interval") != null) {
                            // Profile values overwrite the attributes toGraphElement set; a
                            // missing key keeps the monitor's own value.
                            graph.setAttribute("period", String.valueOf(map.get("interval")));
                        }
                        if (map.get("failureThreshold") != null) {
                            graph.setAttribute("failureThreshold", String.valueOf(map.get("failureThreshold")));
                        }
                    }
                }
                root.appendChild(graph);
            }
            return root;
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "DevicePackageHandler : cannot read the monitors", e);
            return null;
        }
    }

    /**
     * A null value leaves the attribute out instead of writing "null".
     */
    private static void setAttribute(Element ele, String name, Object value) {
        if (value != null) {
            ele.setAttribute(name, String.valueOf(value));
        }
    }

    /**
     * The Graph element of a monitor from its properties (GraphInfoDBUtil's form), with the
     * polling period (seconds), failure threshold and thresholds to apply.
     */
    Element toGraphElement(Document doc, Properties graphProps, String period, String failureThreshold, Set thresholds) {
        Element graph = doc.createElement("Graph");
        setAttribute(graph, "graphID", graphProps.get(GraphConstants.GRAPHID));
        setAttribute(graph, "graphName", graphProps.get(GraphConstants.GRAPHNAME));
        setAttribute(graph, "displayName", graphProps.get(GraphConstants.DISPLAYNAME));
        setAttribute(graph, "description", graphProps.get(GraphConstants.DESCRIPTION));
        setAttribute(graph, "YAXISTEXT", graphProps.get(GraphConstants.YAXISTEXT));
        setAttribute(graph, "protocol", graphProps.get(GraphConstants.PROTOCOLNAME));
        setAttribute(graph, "graphType", graphProps.get(GraphConstants.GRAPHTYPENAME));
        setAttribute(graph, "oid", graphProps.get(GraphConstants.OID));
        setAttribute(graph, "period", period);
        setAttribute(graph, "failureThreshold", failureThreshold);
        setAttribute(graph, "timeAvg", graphProps.get(GraphConstants.TIMEAVG));
        setAttribute(graph, "SaveAbsolutes", graphProps.get(GraphConstants.SAVEABSOLUTES));
        setAttribute(graph, "sSave", graphProps.get(GraphConstants.sSAVE));
        setAttribute(graph, "isNumeric", graphProps.get(GraphConstants.ISNUMERIC));
        setAttribute(graph, "numericType", graphProps.get(GraphConstants.NUMERICTYPE));
        setAttribute(graph, GraphConstants.INDEXCOLUMN, graphProps.get(GraphConstants.INDEXCOLUMN));
        setAttribute(graph, GraphConstants.DISPLAYCOLUMN, graphProps.get(GraphConstants.DISPLAYCOLUMN));
        setAttribute(graph, "vendorID", graphProps.get("vendorID"));
        // Each pair is the property key and its attribute name on UserProp; for example, community
        // becomes COMMUNITY and PolicyName becomes POLICYNAME. Each key that is present gets its
        // own UserProp element with that one attribute.
        String[][] userProps = {{"community", "COMMUNITY"}, {"GROUPNAME", "GROUPNAME"}, {"PolicyName", "POLICYNAME"}};
        for (String[] userProp : userProps) {
            if (graphProps.get(userProp[0]) != null) {
                Element ele = doc.createElement("UserProp");
                ele.setAttribute(userProp[1], String.valueOf(graphProps.get(userProp[0])));
                graph.appendChild(ele);
            }
        }
        if (thresholds != null) {
            for (Object obj : thresholds) {
                Properties thProps = (Properties) obj;
                Element ele = doc.createElement("Threshold");
                // Every threshold property becomes an attribute. A key that is not a legal XML
                // name throws DOMException and is skipped, and the rest are kept.
                for (String key : thProps.stringPropertyNames()) {
                    try {
                        ele.setAttribute(key, thProps.getProperty(key));
                    } catch (DOMException e) {
                        OpManagerLogger.printLog(3, "DevicePackageHandler : threshold property " + key + " left out: " + e.getMessage());
                    }
                }
                graph.appendChild(ele);
            }
        }
        Map otherOIDs = (Map) graphProps.get("OTHEROIDS");
        if (otherOIDs != null && !otherOIDs.isEmpty()) {
            Element oids = doc.createElement("OTHEROIDS");
            // All other OIDs go on one OTHEROID element, each key as an attribute name. A null or
            // empty map adds no OTHEROIDS element.
            Element oid = doc.createElement("OTHEROID");
            for (Object key : otherOIDs.keySet()) {
                try {
                    oid.setAttribute(String.valueOf(key), String.valueOf(otherOIDs.get(key)));
                } catch (DOMException e) {
                    OpManagerLogger.printLog(3, "DevicePackageHandler : other OID " + key + " left out: " + e.getMessage());
                }
            }
            oids.appendChild(oid);
            graph.appendChild(oids);
        }
        return graph;
    }

    // ---- template content ----

    public Element getDevicePackageContent(Long typeID) {
        // Without isAtRequired the thresholds carry no is_AT_enabled attribute.
        return getDevicePackageContent(typeID, false);
    }

    /**
     * The device template as a DevicePackages element. With isAtRequired, its thresholds say
     * whether adaptive thresholds are on for their monitor (is_AT_enabled); without, they carry
     * no such setting. Null when there is no such template.
     */
    public Element getDevicePackageContent(Long typeID, boolean isAtRequired) {
        return getContent(typeID, isAtRequired, null);
    }

    /**
     * The device template as getDevicePackageContent gives it, for another server: its monitors
     * say whether they come from the central (dataFromCentral).
     */
    public Element getNewDevicePackageContent(Long typeID, boolean isFromCentral) {
        // Always asks for the adaptive-threshold setting and tags every monitor with
        // dataFromCentral "true" or "false".
        return getContent(typeID, true, String.valueOf(isFromCentral));
    }

    private Element getContent(Long typeID, boolean isAtRequired, String dataFromCentral) {
        // A null id gives null without running a query.
        if (typeID == null) {
            return null;
        }
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("DevicePackage"));
            sq.addSelectColumn(new Column("DevicePackage", "*"));
            sq.addSelectColumn(new Column("CustomDevicePackage", "*"));
            sq.addSelectColumn(new Column("DeviceTypeToSysOID", "*"));
            sq.addSelectColumn(new Column("DevicePackageToCategory", "*"));
            sq.addSelectColumn(new Column("DevicePackageToVendor", "*"));
            // Left joins keep the template row when the side tables have no row for it. Whether a
            // CustomDevicePackage row exists is all that decides isCustom.
            sq.addJoin(new Join("DevicePackage", "CustomDevicePackage", new String[]{"DEVICETYPEID"}, new String[]{"DEVICETYPEID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("DevicePackage", "DeviceTypeToSysOID", new String[]{"DEVICETYPEID"}, new String[]{"DEVICETYPEID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("DevicePackage", "DevicePackageToCategory", new String[]{"DEVICETYPEID"}, new String[]{"DEVICETYPEID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("DevicePackage", "DevicePackageToVendor", new String[]{"DEVICETYPEID"}, new String[]{"DEVICETYPEID"}, Join.LEFT_JOIN));
            sq.setCriteria(new Criteria(new Column("DevicePackage", "DEVICETYPEID"), typeID, QueryConstants.EQUAL));
            DataObject dObj = DataAccess.get(sq);
            // No DevicePackage row for the id means there is no such template, and null is
            // returned.
            Row devRow = dObj.getRow("DevicePackage");
            if (devRow == null) {
                return null;
            }
            Document doc = XmlUtil.getSafeDocumentBuilder().newDocument();
            Element root = doc.createElement("DevicePackages");
            doc.appendChild(root);
            Element pack = doc.createElement("CustomDevicePackage");
            root.appendChild(pack);
            setAttribute(pack, "deviceType", devRow.get("DEVICETYPE"));
            setAttribute(pack, "iconName", devRow.get("ICONNAME"));
            setAttribute(pack, "pingInterval", devRow.get("PINGINTERVAL"));
            pack.setAttribute("isCustom", String.valueOf(dObj.getRow("CustomDevicePackage") != null));

            // SysOIDs is added even when the template has no sysOID. Category and Vendor elements
            // are added only when their names resolve.
            Element sysOIDs = doc.createElement("SysOIDs");
            pack.appendChild(sysOIDs);
            Iterator<Row> it = dObj.getRows("DeviceTypeToSysOID");
            while (it.hasNext()) {
                Element sysOID = doc.createElement("SysOID");
                setAttribute(sysOID, "oid", it.next().get("SYSOID"));
                sysOIDs.appendChild(sysOID);
            }
            Row catRow = dObj.getRow("DevicePackageToCategory");
            String category = catRow == null ? null : CategoryHandler.getInstance().getCategoryName((Long) catRow.get("CATEGORYID"));
            if (category != null) {
                Element cat = doc.createElement("Category");
                cat.setAttribute("name", category);
                pack.appendChild(cat);
            }
            Row venRow = dObj.getRow("DevicePackageToVendor");
            String vendor = venRow == null ? null : getVendorName((Long) venRow.get("VENDORID"));
            if (vendor != null) {
                Element ven = doc.createElement("Vendor");
                ven.setAttribute("name", vendor);
                pack.appendChild(ven);
            }
            // GRAPHDETAILS is appended even when addTemplateGraphs finds no monitors, in which
            // case it stays empty.
            Element graphs = doc.createElement("GRAPHDETAILS");
            pack.appendChild(graphs);
            addTemplateGraphs(doc, graphs, typeID, isAtRequired, dataFromCentral);
            return root;
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "DevicePackageHandler : cannot read the device template " + typeID, e);
            return null;
        }
    }

    /** The monitors of the template with its polling period, failure threshold and thresholds. */
    private void addTemplateGraphs(Document doc, Element graphs, Long typeID, boolean isAtRequired, String dataFromCentral) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("DevicePackageToGraph"));
        sq.addSelectColumn(new Column("DevicePackageToGraph", "*"));
        sq.addSelectColumn(new Column("DeviceToGraphToThreshold", "*"));
        // The left join on DEVICEGRAPHID keeps monitors that have no threshold row.
        sq.addJoin(new Join("DevicePackageToGraph", "DeviceToGraphToThreshold", new String[]{"DEVICEGRAPHID"}, new String[]{"DEVICEGRAPHID"}, Join.LEFT_JOIN));
        sq.setCriteria(new Criteria(new Column("DevicePackageToGraph", "DEVICETYPEID"), typeID, QueryConstants.EQUAL));
        DataObject dObj = DataAccess.get(sq);
        // Link rows are keyed by GRAPHID in query order; if a monitor were linked twice, the later
        // link row would win.
        Map<Long, Row> templateGraphs = new LinkedHashMap<Long, Row>();
        Iterator<Row> it = dObj.getRows("DevicePackageToGraph");
        while (it.hasNext()) {
            Row row = it.next();
            templateGraphs.put((Long) row.get("GRAPHID"), row);
        }
        // A template without monitors returns before GraphInfoDBUtil is asked.
        if (templateGraphs.isEmpty()) {
            return;
        }
        ThresholdSupport thresholdSupport = ThresholdSupport.getInstance();
        // One IN query reads the properties of all the template's monitors. The output follows the
        // order of this vector, not the link order.
        Vector graphVector = GraphInfoDBUtil.getInstance().getGraphVector(new Criteria(new Column("GRAPHDETAILS", "GRAPHID"), templateGraphs.keySet().toArray(), QueryConstants.IN));
        for (Object obj : graphVector) {
            Properties graphProps = (Properties) obj;
            // Going through String.valueOf and Long.valueOf matches the map's Long keys whatever
            // type the GRAPHID property holds. Monitors with no link row are skipped.
            Row tempRow = templateGraphs.get(Long.valueOf(String.valueOf(graphProps.get(GraphConstants.GRAPHID))));
            if (tempRow == null) {
                continue;
            }
            Object atEnabled = tempRow.get("IS_AT_ENABLED");
            List<Properties> thresholds = new ArrayList<Properties>();
            // Given the link row, getRows returns only the threshold rows joined to that link.
            Iterator<Row> thIt = dObj.getRows("DeviceToGraphToThreshold", tempRow);
            while (thIt.hasNext()) {
                Properties thProps = thresholdSupport.getThresholdObjectProps((String) thIt.next().get("THRESHOLDNAME"));
                // Threshold names with no threshold object are skipped, so a monitor can end up
                // with fewer thresholds than it has rows.
                if (thProps == null) {
                    continue;
                }
                if (isAtRequired) {
                    // IS_AT_ENABLED belongs to the monitor link, so every threshold of one monitor
                    // gets the same value. Anything other than Boolean TRUE, null included, gives
                    // "false".
                    thProps.setProperty("is_AT_enabled", String.valueOf(Boolean.TRUE.equals(atEnabled)));
                } else {
                    // Removed in case the threshold object carries the key, so that without
                    // isAtRequired no such setting is sent.
                    thProps.remove("is_AT_enabled");
                }
                thresholds.add(thProps);
            }
            // The template's own interval and consecutive-failure count take priority. For
            // example, DTINTERVAL 300 with TIMEINTERVAL 900 gives period "300", and a null
            // DTCONSECUTIVETIME gives failure threshold "1".
            Object period = tempRow.get("DTINTERVAL") != null ? tempRow.get("DTINTERVAL") : graphProps.get(GraphConstants.TIMEINTERVAL);
            Object failureThreshold = tempRow.get("DTCONSECUTIVETIME") != null ? tempRow.get("DTCONSECUTIVETIME") : "1";
            // Copying into a HashSet loses the order of the list; toGraphElement only iterates
            // over it.
            Element graph = toGraphElement(doc, graphProps, String.valueOf(period), String.valueOf(failureThreshold), new java.util.HashSet(thresholds));
            if (dataFromCentral != null) {
                // Set after toGraphElement, so only the content for another server carries
                // dataFromCentral.
                graph.setAttribute("dataFromCentral", dataFromCentral);
            }
            graphs.appendChild(graph);
        }
    }

    /** The element as XML text. */
    public String getDevicePackageContentString(Element elem) {
        if (elem == null) {
            return null;
        }
        try {
            // A default transformer without indenting. With the declaration left out, the text
            // begins at the element itself.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(elem), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            OpManagerLogger.printErr(2, "DevicePackageHandler : cannot write the template element", e);
            return null;
        }
    }

    /**
     * Stores the device templates of the element (a template sent by the central, or the root of
     * a template file), replacing the stored templates of the same types.
     */
    public void importDeviceTemplate(Element root) {
        if (root == null) {
            return;
        }
        // A null root does nothing. Otherwise a new ImportDeviceTemplate is made on each call and
        // does all the storing.
        new ImportDeviceTemplate("xml", Boolean.FALSE).importDT(root);
    }
}
