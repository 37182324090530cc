/*
 * Loads stack configuration from an XML file into lookup maps, then combines those maps with
 * database queries to build alert statuses, member lists, topology data and summary rows for
 * stacked switches. One instance is created lazily by getInstance. Its constructor parses the XML
 * into the per-instance value-to-display-name map and the shared sysOID-to-device-type map, and
 * seeds the shared MOID-to-role-1-instance map from SwitchStackDetails. The query methods read
 * rows, translate numeric role and state codes through the loaded maps and resource-string
 * lookups, and return plain maps and lists, several of them bounded by the 24-hour window from
 * getStartEndTime. getStackTopologyMap calls getSwitchProps first, because that method fills both
 * a per-instance property map and a side map of stack-wide values that the topology code then
 * reads.
 */
package com.adventnet.me.opmanager.switchstack;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.util.OpManagerDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.OpManagerTimeStamp;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The static sysOID map and byteToHexOID are filled only by the constructor, so static lookups
 * such as isByteToHexOID give empty results until getInstance has run at least once.
 */
public class SwitchStackUtil {

    /**
     * Null until the first getInstance call, and set exactly once after that.
     */
    private static SwitchStackUtil utilInst = null;

    // SysOID Vs Dev Types details
    private static Map<String, String> stackSysOIDMap = new HashMap<String, String>();

    /**
     * Maps a device MOID to the SWITCHINSTANCE whose ROLE is 1. The constructor seeds it from the
     * database and addOrUpdateSwitchStackMaster changes it later. A concurrent map lets puts and
     * gets come from different threads, and a later put for the same MOID replaces the earlier
     * instance.
     */
    private static Map<Long, String> stackMasterMap = new ConcurrentHashMap<Long, String>();

    // Parameter Vs Value Vs Name details
    private Map<String, Map<Integer, String>> paramValueNameMap = new HashMap<String, Map<Integer, String>>();

    /**
     * Backs isByteToHexOID. Its single entry is added in the constructor and matches the sixth OID
     * returned by getSwitchStackDetailsOIDs.
     */
    private static Set<String> byteToHexOID = new HashSet<String>();

    private static final Logger LOGGER = Logger.getLogger(SwitchStackUtil.class.getName());

    public static final int SWITHCSTACK_SWITCHROLE = 1;
    public static final int SWITCHSTACK_SWITCHSTATE = 2;
    public static final int SWITCHSTACK_PORTSTATUS = 3;
    public static final int SWITCHSTACK_SWITCHNUM = 4;
    
    /**
     * getSwitchProps compares each row's role with this code to choose the switch name shown as
     * the stack's master. masterSwitchStackDetails filters on the same literal 1.
     */
    public static final int ROLE_MASTER = 1;

    /**
     * Passed as the event type for every event that generateAlarm raises.
     */
    public static final String EVENT_TYPE = "SWITCHSTACK";
    
    public static final String FEATURE_SWITCHSTACK = "SWITCHSTACK";

    /**
     * Private, so instances come only from getInstance. Each step fills a separate map, and each
     * loader catches its own failures, so construction still succeeds with partial or empty maps.
     */
    private SwitchStackUtil() {
        loadSwitchStackParamInfo();
        masterSwitchStackDetails();
        byteToHexOID.add(".1.3.6.1.4.1.9.9.500.1.2.1.1.7");
    }

    /**
     * Walks VendorParameterSet, ParameterSetType, ParameterSet and Param elements and keys each
     * value map by vendor, set type and set name joined with underscores. For example, VENDORNAME
     * "V", type NAME "SWITCHSTACK" and set NAME "ROLE" give the key "V_SWITCHSTACK_ROLE", which is
     * the same form getValueNameMap builds. Returns true only if the whole file was read without
     * an exception.
     */
    private boolean loadSwitchStackParamInfo() {
        boolean loadStatus = Boolean.FALSE;
        try {
            String fileName = FileConstants.CONF_DIR + File.separator + "opmanager_switchstackParamInfo.xml";
            Document doc = XmlUtil.getSafeDocumentBuilder().parse(fileName);
            Element rootElem = doc.getDocumentElement();
            // getElementsByTagName matches descendants at any depth, not only direct children, so
            // nested elements with these tag names are picked up too.
            NodeList list = rootElem.getElementsByTagName("VendorParameterSet");
            int setSize = list != null ? list.getLength() : 0;
            for (int i = 0; i < setSize; i++) {
                Element setEle = (Element)list.item(i);
                String vendorName = setEle.getAttribute("VENDORNAME");
                NodeList paramSetTypeList = setEle.getElementsByTagName("ParameterSetType");
                int setTypeSize = paramSetTypeList.getLength();
                for (int j = 0; j < setTypeSize; j++) {
                    Element setTypeEle = (Element)paramSetTypeList.item(j);
                    String setTypeName = setTypeEle.getAttribute("NAME");
                    NodeList paramSetList = setTypeEle.getElementsByTagName("ParameterSet");
                    int paramSetSize = paramSetList.getLength();
                    for (int k = 0; k < paramSetSize; k++) {
                        Element paramSetEle = (Element)paramSetList.item(k);
                        String setName = paramSetEle.getAttribute("NAME");
                        String entryKey = vendorName + "_" + setTypeName + "_" + setName;
                        // An existing map is reused, so several ParameterSet elements with the
                        // same key merge their entries. A repeated VALUE overwrites the display
                        // name stored earlier.
                        Map<Integer, String> valueNameMap = paramValueNameMap.get(entryKey);
                        if (valueNameMap == null) {
                            valueNameMap = new HashMap<Integer, String>();
                            paramValueNameMap.put(entryKey, valueNameMap);
                        }

                        NodeList paramList = paramSetEle.getElementsByTagName("Param");
                        int paramSize = paramList.getLength();
                        for (int l = 0; l < paramSize; l++) {
                            Element paramEle = (Element)paramList.item(l);
                            // A missing or non-integer VALUE attribute throws
                            // NumberFormatException. That ends the whole load at the outer catch,
                            // leaving both maps filled only up to that point.
                            Integer val = Integer.valueOf(paramEle.getAttribute("VALUE"));
                            String dispName = paramEle.getAttribute("DISPLAYNAME");
                            valueNameMap.put(val, dispName);
                        }
                    }

                    // SysOID entries from every vendor and set type go into one flat map. A sysOID
                    // listed twice keeps the last DEVICETYPE read.
                    NodeList sysOIDList = setTypeEle.getElementsByTagName("SysOIDToDeviceType");
                    int sysoidSize = sysOIDList.getLength();
                    for (int m = 0; m < sysoidSize; m++) {
                        Element sysoidSetEle = (Element)sysOIDList.item(m);
                        NodeList oidTypeList = sysoidSetEle.getElementsByTagName("SysOIDToType");
                        int oidSize = oidTypeList.getLength();
                        for (int n = 0; n < oidSize; n++) {
                            Element sysoidEle = (Element)oidTypeList.item(n);
                            String sysOID = sysoidEle.getAttribute("SYSOID");
                            String devType = sysoidEle.getAttribute("DEVICETYPE");
                            stackSysOIDMap.put(sysOID, devType);
                        }
                    }
                }
            }
            loadStatus = Boolean.TRUE;
        }
        catch (Exception ex) {
            loadStatus = Boolean.FALSE;
            ex.printStackTrace();
        }
        // Logs after both the success and the failure path, so a partial load is visible in the
        // log.
        LOGGER.info("SwitchStackUtil Config Details SysoiD Vs Device Types ::" + stackSysOIDMap + " Switch Stack ParamMap::" + paramValueNameMap);
        return loadStatus;
    }

    /**
     * Builds a new array on each call, so a caller can change its copy without affecting other
     * callers.
     */
    public static String[] getSwitchStackDetailsOIDs() {
        String[] oids = new String[7];
        oids[0] = ".1.3.6.1.4.1.9.9.500.1.2.1.1.1";
        oids[1] = ".1.3.6.1.4.1.9.9.500.1.2.1.1.3";
        oids[2] = ".1.3.6.1.4.1.9.9.500.1.2.1.1.4";
        oids[3] = ".1.3.6.1.4.1.9.9.500.1.2.1.1.5";
        oids[4] = ".1.3.6.1.4.1.9.9.500.1.2.1.1.6";
        oids[5] = ".1.3.6.1.4.1.9.9.500.1.2.1.1.7";
        oids[6] = ".1.3.6.1.4.1.9.9.500.1.2.1.1.8";
        return oids;
    }
    
    public static boolean isByteToHexOID(String oid){
        return byteToHexOID.contains(oid);
    }

    /**
     * Like getSwitchStackDetailsOIDs, this returns a fresh array on every call.
     */
    public static String[] getSwtichStackPortOIDs() {
        String[] oids = new String[2];
        oids[0] = ".1.3.6.1.4.1.9.9.500.1.2.2.1.1";
        oids[1] = ".1.3.6.1.4.1.9.9.500.1.2.2.1.2";
        return oids;
    }

    /**
     * Returns null for any sysOID not listed in the XML. getStackDetailsData and
     * getStackTopologyMap treat that null as "not a stack" and return empty results.
     */
    public String getDeviceType(String sysOID) {
        return stackSysOIDMap.get(sysOID);
    }

    /**
     * The null check is repeated inside the synchronized block, so two threads that both saw null
     * still create only one instance. The lock is the SwitchStackPoller class object, so it is
     * shared with any code that synchronizes on that class.
     */
    public static SwitchStackUtil getInstance() {
        if (utilInst == null) {
            synchronized (SwitchStackPoller.class) {
                utilInst = utilInst == null ? new SwitchStackUtil() : utilInst;
            }
        }
        return utilInst;
    }

    /**
     * Reads all columns of the device's rows. A null or empty instList drops the instance filter
     * and returns every row for the MOID; otherwise only rows whose SWITCHINSTANCE is in the list
     * are returned.
     */
    public DataObject getSwitchStackDetailsDO(Long moID, Object[] instList) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(new Table("SwitchStackDetails"));
        sq.addSelectColumn(new Column("SwitchStackDetails", "*"));
        Criteria crit = (instList != null && instList.length != 0) ? new Criteria(new Column("SwitchStackDetails", "MOID"), moID, QueryConstants.EQUAL).and(new Criteria(new Column("SwitchStackDetails", "SWITCHINSTANCE"), instList, QueryConstants.IN)) : new Criteria(new Column("SwitchStackDetails", "MOID"), moID, QueryConstants.EQUAL);
        sq.setCriteria(crit);
        return DataAccess.get(sq);
    }

    /**
     * Same shape as getSwitchStackDetailsDO, but it filters port rows on PORTINSTANCE when
     * instList is non-empty.
     */
    public DataObject getSwitchStackPortDetailsDO(Long moID, Object[] instList) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(new Table("SwitchStackPortDetails"));
        sq.addSelectColumn(new Column("SwitchStackPortDetails", "*"));
        Criteria crit = (instList != null && instList.length != 0) ? new Criteria(new Column("SwitchStackPortDetails", "MOID"), moID, QueryConstants.EQUAL).and(new Criteria(new Column("SwitchStackPortDetails", "PORTINSTANCE"), instList, QueryConstants.IN)) : new Criteria(new Column("SwitchStackPortDetails", "MOID"), moID, QueryConstants.EQUAL);
        sq.setCriteria(crit);
        return DataAccess.get(sq);
    }

    /**
     * Returns null when the value is unchanged. Otherwise it returns a two-element array: the
     * severity value as a string, then the message. Element 0 starts at Clear, and element 1 stays
     * null when no branch matches, for example a different vendor or module. currValue must be
     * non-null whenever prevValue is non-null, because equals is called on it. Codes that reach
     * Integer.valueOf must be numeric, or the NumberFormatException reaches the caller.
     */
    public String[] getAlertStatus(String currValue, String prevValue, String vendor, String moType, String stackModule, String context, int switchNum, String switchInst) {
        String stat = String.valueOf(SeverityInfo.getInstance().getValue("Clear"));
        String[] currStatus = new String[2];
        currStatus[0] = stat;
        // A null prevValue, as on a first reading, never counts as unchanged, so it always goes on
        // to build a status.
        if (prevValue != null && currValue.equals(prevValue)) {
            return null;
        }
        if ("Cisco".equals(vendor) && "SwitchStackInfo".equals(stackModule)) {
            if ("SwitchState".equals(context)) {
                // State 4 and state 3 both give Clear but with different messages, 11 gives
                // Attention, and any other state is Critical with its display name. For example,
                // currValue "7" with no mapping gets the ...State.Others resource key.
                if ("4".equals(currValue)) {
                    currStatus[0] = String.valueOf(SeverityInfo.getInstance().getValue("Clear"));
                    currStatus[1] = MessageFormat.format(NmsUtil.GetString("opm.switchStack.alertmsg.activeSwitch"), "Switch-" + switchNum + "-" + switchInst);
                }
                else if ("3".equals(currValue)) {
                    currStatus[0] = String.valueOf(SeverityInfo.getInstance().getValue("Clear"));
                    currStatus[1] = MessageFormat.format(NmsUtil.GetString("opm.switchStack.alertmsg.MemberAdded"), "Switch-" + switchNum + "-" + switchInst);
                }
                else if ("11".equals(currValue)) {
                    currStatus[0] = String.valueOf(SeverityInfo.getInstance().getValue("Attention"));
                    currStatus[1] = MessageFormat.format(NmsUtil.GetString("opm.switchStack.alertmsg.MemberRemoved"), "Switch-" + switchNum + "-" + switchInst);
                }
                else {
                    currStatus[0] = String.valueOf(SeverityInfo.getInstance().getValue("Critical"));
                    String statName = this.getDisplayName("Cisco", "SWITCHSTACK", "STATE", Integer.valueOf(currValue));
                    // getDisplayName returns null when the code is missing from a loaded map and
                    // "Unknown" when the map itself is missing. Only the null case gets the
                    // fallback key here.
                    statName = statName == null ? "opm.switchStack.State.Others" : statName;
                    currStatus[1] = MessageFormat.format(NmsUtil.GetString("opm.switchStack.alertmsg.ProblematicSwitch"), "Switch-" + switchNum + "-" + switchInst, NmsUtil.GetString(statName));
                }
            }
            else if ("SwitchRole".equals(context)) {
                // This branch fires only on a change into role 1. "1" after "1" already returned
                // null above, while a null prevValue with "1" still counts as a change and
                // produces the new-master message.
                if (!"1".equals(prevValue) && "1".equals(currValue)) {
                    currStatus[0] = String.valueOf(SeverityInfo.getInstance().getValue("Clear"));
                    currStatus[1] = MessageFormat.format(NmsUtil.GetString("opm.switchStack.alertmsg.newMasterInit"), "Switch-" + switchNum + "-" + switchInst);
                }
                else if ("3".equals(currValue)) {
                    currStatus[0] = String.valueOf(SeverityInfo.getInstance().getValue("Trouble"));
                    currStatus[1] = MessageFormat.format(NmsUtil.GetString("opm.switchStack.alertmsg.notMember"), "Switch-" + switchNum + "-" + switchInst);
                }
                else if ("4".equals(currValue)) {
                    currStatus[0] = String.valueOf(SeverityInfo.getInstance().getValue("Critical"));
                    currStatus[1] = MessageFormat.format(NmsUtil.GetString("opm.switchStack.alertmsg.StandBy"), "Switch-" + switchNum + "-" + switchInst, NmsUtil.GetString("opm.switchStack.Role.StandBy"));
                }
                else if (prevValue != null && currValue != null) {
                    currStatus[0] = String.valueOf(SeverityInfo.getInstance().getValue("Clear"));
                    final String prevRole = this.getDisplayName("Cisco", "SWITCHSTACK", "ROLE", Integer.valueOf(prevValue));
                    final String currRole = this.getDisplayName("Cisco", "SWITCHSTACK", "ROLE", Integer.valueOf(currValue));
                    currStatus[1] = MessageFormat.format(NmsUtil.GetString("opm.switchStack.alertmsg.NormalRole"), "Switch-" + switchNum + "-" + switchInst, NmsUtil.GetString(prevRole), NmsUtil.GetString(currRole));
                }
            }
            else if ("SwitchNumber".equals(context) && prevValue != null && !prevValue.equals(currValue)) {
                currStatus[0] = String.valueOf(SeverityInfo.getInstance().getValue("Attention"));
                currStatus[1] = MessageFormat.format(NmsUtil.GetString("opm.switchStack.alertmsg.SwitchNameUpdated"), "Switch-" + prevValue, "Switch-" + currValue);
            }
        }
        return currStatus;
    }

    /**
     * Builds the key in the same underscore-joined form used when the XML was loaded. Returns null
     * when no ParameterSet produced that key.
     */
    public Map<Integer, String> getValueNameMap(String vendor, String type, String paramName) {
        final String key = vendor + "_" + type + "_" + paramName;
        return this.paramValueNameMap.get(key);
    }

    /**
     * If an exception occurs, the result is the resource string for "Unknown" rather than the
     * literal "Unknown" used when the map is absent.
     */
    public String getDisplayName(final String vendorName, final String type, final String paramName, final Integer val) {
        try {
            final Map<Integer, String> valueMap = this.getValueNameMap(vendorName, type, paramName);
            return (valueMap != null) ? valueMap.get(val) : "Unknown";
        }
        catch (final Exception ex) {
            ex.printStackTrace();
            return NmsUtil.GetString("Unknown");
        }
    }
    
    /**
     * Returns one map per stack member row collected in the last 24 hours for the device in
     * opmProps. The list is empty when the sysOID is absent or unknown, and whatever was gathered
     * is returned if the query fails. opmProps must hold "sysOID" and "moName", as getMOProperties
     * produces them. The vendor filter keeps only devices whose vendor name contains the same
     * vendor string used for the role and state map keys.
     */
    public List getStackDetailsData(Map<String, Object> opmProps) {
        List dataList = new ArrayList();
        String sysOID = (String)opmProps.get("sysOID");
        if (sysOID != null && getInstance().getDeviceType(sysOID) != null) {
            TimeObject timeObj = this.getStartEndTime();
            StringBuilder qry = new StringBuilder();
            qry.append("select sd.SWITCHINSTANCE, sd.SWITCHNUMBER, sd.MACADDRESS, sd.SWPRIORITY, sd.SERIALNUMBER, sd.MODEL, sd.ROLE, sd.STATUS, sd.STATE  from SwitchStackDetails sd inner join ManagedObject mo on sd.MOID=mo.MOID inner join OpManagerObject oo on oo.NAME=mo.NAME inner join VendorDetails vd on vd.VENDORID=oo.VENDORID where vd.NAME like '%Cisco%' and mo.NAME=? and ");
            // The time bounds are appended as epoch milliseconds, making the window
            // start-exclusive and end-inclusive. Only the device name is a bound parameter.
            qry.append(" COLLECTIONTIME > ").append(timeObj.startTime.getTime()).append(" and COLLECTIONTIME <=").append(timeObj.endTime.getTime());
            
            OpManagerLogger.printLog(4, "Switch Stack Member Details Query::" + qry.toString());
            ResultSet rs = null;
            PreparedStatement ps = null;
            // Both maps come from the XML. If either key was not loaded, the first row throws
            // inside the try, and the catch returns the list as it stands.
            final Map<Integer, String> roleValMap = paramValueNameMap.get("Cisco_SWITCHSTACK_ROLE");
            final Map<Integer, String> stateValMap = paramValueNameMap.get("Cisco_SWITCHSTACK_STATE");
            try {
                NmsUtil.relapi.getConnectionPool();
                ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(qry.toString());
                ps.setString(1, (String)opmProps.get("moName"));
                rs = APIDBUtil.getInstance().getResultSet(ps);
                while (rs.next()) {
                    final String switchInst = rs.getString(1);
                    final int switchNum = rs.getInt(2);
                    final String macAddr = rs.getString(3);
                    final int priority = rs.getInt(4);
                    final String serialNum = rs.getString(5);
                    final String model = rs.getString(6);
                    final int role = rs.getInt(7);
                    final int sevStatus = rs.getInt(8);
                    final int switchOprState = rs.getInt(9);
                    final Map dataMap = new HashMap();
                    // A state code missing from the map falls back to the ...State.Others resource
                    // key. A role code gets no such fallback.
                    String stateName = stateValMap.get(switchOprState);
                    stateName = (stateName == null) ? "opm.switchStack.State.Others" : stateName;
                    dataMap.put("displayName", "Switch-" + switchNum);
                    dataMap.put("role", NmsUtil.GetString(roleValMap.get(role)));
                    dataMap.put("state", NmsUtil.GetString(stateName));
                    dataMap.put("macaddress", macAddr);
                    dataMap.put("priorityNum", priority);
                    dataMap.put("model", model);
                    dataMap.put("serialnumber", serialNum);
                    dataMap.put("statusNum", sevStatus);
                    // statusNum keeps the raw severity number and statusStr its localized name, so
                    // callers can sort by one and display the other.
                    dataMap.put("statusStr", NmsUtil.GetString(SeverityInfo.getInstance().getName(sevStatus)));
                    dataList.add(dataMap);
                }
            }
            catch (Exception ex) {
            	ex.printStackTrace();
            	// Returns the rows added before the failure. The finally block still closes the
            	// result set and statement.
            	return dataList;
            }
            finally {
                // Runs on the normal path, the exception path and the early return alike, so the
                // statement is never left open.
                OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
            }
            return dataList;
        }
        return dataList;
    }

    /**
     * Builds a map from SWITCHINSTANCE to display properties for all of the device's rows, and
     * writes two stack-wide values into otherProp: NAME of the role-1 switch and
     * PROBLEMATICSWITCHCOUNT. This query filters by MOID only, with no collection-time bounds.
     */
    private Map<String, Map<String, Object>> getSwitchProps(final Long moID, final Map<String, String> otherProp, TimeObject timeObj) {
        final Map<String, Map<String, Object>> detMap = new HashMap<String, Map<String, Object>>();
        try {
            if (timeObj == null) {
                timeObj = this.getStartEndTime();
            }
            final StringBuilder qry = new StringBuilder();
            qry.append("select SWITCHNUMBER, SWITCHINSTANCE, MACADDRESS, ROLE, STATE, STATUS from SwitchStackDetails where MOID=?");
            ResultSet rs = null;
            PreparedStatement ps = null;
            final Map<Integer, String> roleValMap = paramValueNameMap.get("Cisco_SWITCHSTACK_ROLE");
            final Map<Integer, String> stateValMap = paramValueNameMap.get("Cisco_SWITCHSTACK_STATE");
            try {
                NmsUtil.relapi.getConnectionPool();
                ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(qry.toString());
                ps.setLong(1, moID.longValue());
                rs = APIDBUtil.getInstance().getResultSet(ps);
                int probSwitch = 0;
                while (rs.next()) {
                    final int switchNum = rs.getInt(1);
                    final String switchInst = rs.getString(2);
                    final String macAddr = rs.getString(3);
                    final int role = rs.getInt(4);
                    final int switchOprState = rs.getInt(5);
                    final int sevStatus = rs.getInt(6);
                    final Map<String, Object> prop = new HashMap<String, Object>();
                    prop.put("SWITCHNUMBER", switchNum);
                    prop.put("NAME", "Switch-" + switchNum);
                    prop.put("ROLE", NmsUtil.GetString(roleValMap.get(role)));
                    // If several rows have role 1, the name from the last one read wins.
                    if (role == ROLE_MASTER) {
                        otherProp.put("NAME", "Switch-" + switchNum);
                    }
                    String stateName = stateValMap.get(switchOprState);
                    stateName = (stateName == null) ? "opm.switchStack.State.Others" : stateName;
                    prop.put("STATE", NmsUtil.GetString(stateName));
                    // Any state other than 4 counts as problematic. For example, members in states
                    // 4, 9 and 11 give a count of 2.
                    if (switchOprState != 4) {
                        ++probSwitch;
                    }
                    prop.put("STATUS", SeverityInfo.getInstance().getName(sevStatus));
                    prop.put("MACADDRESS", macAddr);
                    final Map clrMap = new HashMap();
                    // Status 5 gets one background color and every other status gets another.
                    // getStackTopologyMap copies this map into each device entry.
                    if (sevStatus == 5) {
                        clrMap.put("background", "#42B67A");
                    }
                    else {
                        clrMap.put("background", "#D60808");
                    }
                    prop.put("COLOR", clrMap);
                    // Keyed by instance string because the port query returns instances, not
                    // switch numbers. A duplicate instance keeps the last row's properties.
                    detMap.put(switchInst, prop);
                }
                // This is set only when the loop finishes. After an exception the key is absent,
                // so getStackTopologyMap shows the half-redundancy text and a null count.
                otherProp.put("PROBLEMATICSWITCHCOUNT", String.valueOf(probSwitch));
            }
            catch (Exception ex) {
                ex.printStackTrace();
                return detMap;
            }
            finally {
                OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
            }
            return detMap;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return detMap;
        }
    }

    /**
     * Returns up to three keys: "Devices" and "linkDetails", each present only with two or more
     * entries, and "stackDetails", a list of three key/value rows. Switch properties come from
     * getSwitchProps first. Port rows from the last 24 hours are then read in SWITCHINSTANCE order
     * and turned into links between named switches.
     */
    public Map getStackTopologyMap(Map<String, Object> opmProps) {
        Map dataList = new HashMap();
        String sysOID = (String)opmProps.get("sysOID");
        if (sysOID != null && getInstance().getDeviceType(sysOID) != null) {
            TimeObject timeObj = this.getStartEndTime();
            Map<String, String> otherProp = new HashMap<String, String>();
            Map<String, Map<String, Object>> switchPropsMap = getSwitchProps((Long)opmProps.get("moID"), otherProp, timeObj);
            if (switchPropsMap == null) {
                return dataList;
            }

            StringBuilder qry = new StringBuilder();
            // The inner join keeps only port rows whose switch instance also has a
            // SwitchStackDetails row for the same MOID.
            qry.append("select spd.SWITCHINSTANCE, NEIGHBORSWITCHINSTANCE, PORTSTATUS from SwitchStackPortDetails spd inner join SwitchStackDetails sd on spd.MOID=sd.MOID and spd.SWITCHINSTANCE=sd.SWITCHINSTANCE where spd.MOID=? and ");
            qry.append("spd.COLLECTIONTIME > ").append(timeObj.startTime.getTime()).append(" and spd.COLLECTIONTIME <=").append(timeObj.endTime.getTime());
            qry.append(" order by spd.SWITCHINSTANCE");
            OpManagerLogger.printLog(4, "Switch Stack Port Details Query::" + qry.toString());
            ResultSet rs = null;
            PreparedStatement ps = null;
            try {
                NmsUtil.relapi.getConnectionPool();
                ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(qry.toString());
                ps.setLong(1, (Long)opmProps.get("moID"));
                rs = APIDBUtil.getInstance().getResultSet(ps);
                List deviceList = new ArrayList();
                List linkDetails = new ArrayList();
                boolean isFullRedundant = Boolean.TRUE;
                Map<String, String> tempSwitchInst = new HashMap<String, String>();
                String mastersw = "";
                while (rs.next()) {
                    String srcSwitchInst = rs.getString(1);
                    String dstSwitchInst = rs.getString(2);
                    int portStatus = rs.getInt(3);
                    // The flag stays true only while every port read so far is up. With no rows it
                    // stays true.
                    isFullRedundant = isFullRedundant && (portStatus == 1);
                    Map<String, Object> srcswitchProp = switchPropsMap.get(srcSwitchInst);
                    Map<String, Object> dstswitchProp = switchPropsMap.get(dstSwitchInst);
                    // Links whose source or destination instance is missing from the switch map
                    // are skipped, but their port status has already counted toward
                    // isFullRedundant above.
                    if (srcswitchProp != null && srcswitchProp.size() != 0 && dstswitchProp != null && dstswitchProp.size() != 0) {
                        Map linkDet = new HashMap();
                        linkDet.put("source", (String)srcswitchProp.get("NAME"));
                        linkDet.put("dest", (String)dstswitchProp.get("NAME"));
                        linkDet.put("linkStatus", (portStatus == 1) ? 1 : 0);
                        linkDetails.add(linkDet);
                        Map devDet = new HashMap();
                        // Each source instance is added to Devices once, on its first link. A
                        // switch that appears only as a destination is never listed as a device.
                        if (tempSwitchInst.get(srcSwitchInst) == null) {
                            devDet.put("label", (String)srcswitchProp.get("NAME"));
                            devDet.put("objName", (String)srcswitchProp.get("NAME"));
                            devDet.put("color", (Map)srcswitchProp.get("COLOR"));
                            devDet.put("macaddress", (String)srcswitchProp.get("MACADDRESS"));
                            devDet.put("role", (String)srcswitchProp.get("ROLE"));
                            devDet.put("state", (String)srcswitchProp.get("STATE"));
                            deviceList.add(devDet);
                            tempSwitchInst.put(srcSwitchInst, srcSwitchInst);
                        }
                    }
                }
                // With fewer than two entries the key is left out; for example, a single link
                // yields only stackDetails.
                if (deviceList.size() >= 2) {
                    dataList.put("Devices", deviceList);
                }
                if (linkDetails.size() >= 2) {
                    dataList.put("linkDetails", linkDetails);
                }
                List stkDetList = new ArrayList();
                Map stkDetProp = new HashMap();
                stkDetProp.put("key", NmsUtil.GetString("webclient.common.widgets.bandwith"));
                // Full redundancy needs every port status to be 1 and the problematic count to be
                // exactly "0". For example, all ports up but one member in a state other than 4
                // gives the half-redundancy text.
                stkDetProp.put("value", (isFullRedundant && "0".equals(otherProp.get("PROBLEMATICSWITCHCOUNT"))) ? NmsUtil.GetString("opm.switchStack.Bandwidth.FullRedundancy") : NmsUtil.GetString("opm.switchStack.Bandwidth.HalfRedundancy"));
                stkDetList.add(stkDetProp);
                stkDetProp = new HashMap();
                stkDetProp.put("key", NmsUtil.GetString("opm.switchStack.Master_Switch"));
                // Null when no row had role 1, or when getSwitchProps failed before reaching such
                // a row.
                stkDetProp.put("value", otherProp.get("NAME"));
                stkDetList.add(stkDetProp);
                stkDetProp = new HashMap();
                stkDetProp.put("key", NmsUtil.GetString("opm.stackSwitch.Problematic_Switch"));
                stkDetProp.put("value", otherProp.get("PROBLEMATICSWITCHCOUNT"));
                stkDetList.add(stkDetProp);
                dataList.put("stackDetails", stkDetList);
            }
            catch (Exception ex) {
                ex.printStackTrace();
                return dataList;
            }
            finally {
                OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
            }
            return dataList;
        }
        return dataList;
    }

    /**
     * Raises one event per map, reading SEVERITY (unboxed through the int cast, so it must be a
     * non-null Integer), ENTITY, MESSAGE and ALARMCODE. The device name, category and display name
     * come from moObj. An exception stops the loop, so later alarms in the list are not raised.
     */
    public void generateAlarm(final List<Map<String, Object>> alarmList, final OpManagerObject moObj, final long currTime) {
        try {
            final Iterator<Map<String, Object>> it = alarmList.iterator();
            while (it.hasNext()) {
                final Map<String, Object> alarmMap = it.next();
                OpManagerServerUtil.generateEvent(moObj.getName(), (int)alarmMap.get("SEVERITY"), (String)alarmMap.get("ENTITY"), moObj.getCategory(), (String)alarmMap.get("MESSAGE"), (String)alarmMap.get("ALARMCODE"), moObj.getDisplayName(), EVENT_TYPE, currTime);
            }
        }
        catch (Exception ex) {
            OpManagerLogger.printErr(1, "[SwitchStackMonitoring Exception] :: Error while generating the alarm for the MOID : " + moObj.getMoID(), ex);
        }
    }

    /**
     * Returns true only when the MOID has at least one SwitchStackDetails row joined to a
     * HardwareComponent row with the same MOID. Any query failure yields false.
     */
    public boolean isSwitchStackDevice(long moID) {
        try {
            SelectQuery selQ = new SelectQueryImpl(new Table("SwitchStackDetails"));
            selQ.addSelectColumn(new Column("SwitchStackDetails", "MOID"));
            selQ.addSelectColumn(new Column("HardwareComponent", "MOID"));
            selQ.addJoin(new Join("SwitchStackDetails", "HardwareComponent", new String[] { "MOID" }, new String[] { "MOID" }, Join.INNER_JOIN));
            selQ.setCriteria(new Criteria(new Column("SwitchStackDetails", "MOID"), new Long(moID), QueryConstants.EQUAL, false));
            DataObject dObj = DataAccess.get(selQ);
            if (dObj.isEmpty()) {
                return false;
            }
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Seeds stackMasterMap with each MOID that has a role-1 row. If a MOID has several such rows,
     * the last one iterated wins. A failure is printed and leaves the map as filled so far.
     */
    private void masterSwitchStackDetails() {
        try {
            SelectQuery selQ = new SelectQueryImpl(new Table("SwitchStackDetails"));
            selQ.addSelectColumn(new Column("SwitchStackDetails", "MOID"));
            selQ.addSelectColumn(new Column("SwitchStackDetails", "SWITCHINSTANCE"));
            selQ.setCriteria(new Criteria(new Column("SwitchStackDetails", "ROLE"), Integer.valueOf(1), QueryConstants.EQUAL, false));
            DataObject dataObj = DataAccess.get(selQ);

            Iterator itr = dataObj.getRows("SwitchStackDetails");
            while (itr.hasNext()) {
                Row stackRow = (Row)itr.next();
                if (stackRow != null) {
                    stackMasterMap.put((Long)stackRow.get("MOID"), (String)stackRow.get("SWITCHINSTANCE"));
                }
            }
            LOGGER.info("SwitchStackUtil masterSwitchStackDetails ::" + stackMasterMap);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Overwrites any earlier entry for the MOID. A null switchInst makes ConcurrentHashMap.put
     * throw NullPointerException, which the catch prints, leaving the previous entry in place.
     */
    public void addOrUpdateSwitchStackMaster(long moID, String switchInst) {
        try {
            stackMasterMap.put(moID, switchInst);
            LOGGER.info("SwitchStackUtil Master Role for MOID :: " + moID + " -- Switch Instance :: " + switchInst);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns null when no role-1 instance is known for the MOID.
     */
    public String getMasterSwitchInstance(long moid) {
        return stackMasterMap.get(moid);
    }
    
    /**
     * Counts the rows for the trimmed device name. The result is false for a null name, for zero
     * rows, and also when the query fails, since records stays 0.
     */
    public boolean switchStackDataAvailable(final String deviceName) {
        if (deviceName == null) {
            return false;
        }
        ResultSet rs = null;
        PreparedStatement ps = null;
        int records = 0;
        final StringBuilder qry = new StringBuilder();
        try {
            qry.append("select count(sd.MOID) from SwitchStackDetails sd inner Join ManagedObject mo on mo.MOID=sd.MOID WHERE mo.NAME=?");
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(qry.toString());
            ps.setString(1, deviceName.trim());
            rs = APIDBUtil.getInstance().getResultSet(ps);
            if (rs.next()) {
                records = rs.getInt(1);
            }
        }
        catch (final Exception ex) {
            OpManagerLogger.printErr(1, "switchStackDataAvailable Exception ::" + deviceName, ex);
        }
        finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return records > 0;
    }
    
    /**
     * Returns moID (boxed as Long), moName and sysOID from the first matching row, in the shape
     * that getStackDetailsData and getStackTopologyMap read. Returns null when the name is null,
     * when nothing matches, or when the query fails before a row is read.
     */
    public Map<String, Object> getMOProperties(String deviceName) {
        if (deviceName == null) {
            return null;
        }
        ResultSet rs = null;
        PreparedStatement ps = null;
        final StringBuilder qry = new StringBuilder();
        Map<String, Object> moProps = null;
        try {
            qry.append("select mo.MOID, mo.NAME,sn.SYSOID from ManagedObject mo inner join OpManagerObject oo on oo.NAME=mo.NAME inner join SNMPNode sn on sn.NAME=oo.NAME where mo.NAME=?");
            NmsUtil.relapi.getConnectionPool();
            ps = ConnectionPool.getInstance().getRestAPIConnection().prepareStatement(qry.toString());
            ps.setString(1, deviceName.trim());
            rs = APIDBUtil.getInstance().getResultSet(ps);
            if (rs.next()) {
                moProps = new HashMap<String, Object>();
                long moID = rs.getLong(1);
                String moName = rs.getString(2);
                String sysOID = rs.getString(3);
                moProps.put("moID", moID);
                moProps.put("moName", moName);
                moProps.put("sysOID", sysOID);
            }
        }
        catch (final Exception ex) {
            OpManagerLogger.printErr(1, "SwtichStack-getMOProperties Exception ::" + deviceName, ex);
            return moProps;
        }
        finally {
            OpManagerDBUtil.getInstance().closeResultSetAndPreparedStmt(rs, ps);
        }
        return moProps;
    }

    /**
     * For example, at currTime 100,000,000 ms the window starts at 13,600,000 ms, because 24 hours
     * is 86,400,000 ms. Each call reads the clock again, so two calls give slightly different
     * windows.
     */
    TimeObject getStartEndTime() {
        TimeObject timeObj = new TimeObject();
        long currTime = System.currentTimeMillis();
        //Last 24 hours time interval is take from the collection time
        long startTime = currTime - (1000 * 24 * 3600L);
        Timestamp currTS = new OpManagerTimeStamp(currTime);
        Timestamp startTS = new OpManagerTimeStamp(startTime);
        timeObj.endTime = currTS;
        timeObj.startTime = startTS;
        return timeObj;
    }
}
