/*
 * Polls one stacked switch device over SNMP and keeps its stack members and stack ports in the
 * SwitchStackDetails and SwitchStackPortDetails tables in step with what the device reports. run
 * calls collectAndStoreData, which walks the switch columns, fetches serial number and model for
 * the switches that need them, walks the stack-port columns, and then fetches interface
 * descriptions for the ports that need them. Every value lands in oidResponseMap through
 * processVarBind or addCollectedData, which also fill the sets of switch and port instances that
 * decide what is queried next. storeData then reads that map once: it adds rows for unseen
 * instances, updates changed ones, deletes stored ones no longer reported, raises or deletes
 * alerts, and hands added and changed rows to MonitorNotifier.
 */
package com.adventnet.me.opmanager.switchstack;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpNode;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.mibs.MibOperations;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Holds the state of one poll of one device; the response map and instance sets are only ever
 * added to, so running the same instance twice would mix the first poll's values into the second.
 */
public class SwitchStackDataCollector implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(SwitchStackDataCollector.class.getName());
    MibOperations mibops = null;
    /**
     * Start of the poll in milliseconds, set once at the top of collectAndStoreData; it is written
     * into COLLECTIONTIME of every row added or touched in this poll and is the base of the
     * elapsed time logged at the end.
     */
    private long collectionTime = 0;
    /**
     * The polled device; its MoID keys every stored row and every alert entity built here, and it
     * is also cast to SnmpNode to build the SNMP target.
     */
    private OpManagerObject opmObj = null;
    /**
     * When true, the stored-row comparisons are skipped so every reported switch and port is
     * re-queried, and adding a new switch also calls updateMETrackFeatureDetails.
     */
    boolean isDiscovery = Boolean.FALSE;
    /**
     * Column OID to a map of instance suffix to value string; for example the switch-number value
     * of instance "1001" sits at get(switchNumOID).get("1001"); getValue reads it and storeData
     * builds every row from it.
     */
    private Map<String, Map<String, String>> oidResponseMap = null;
    /**
     * Instance suffixes seen under the switch-number column; an empty set after the first walk
     * ends the poll, and the set also seeds the switch list used to prune port rows.
     */
    private Set<String> collSwitchInstSet = null;
    /**
     * Instance suffixes seen under the stack-port column, the column whose value storeData stores
     * as PORTSTATUS; it decides which ports get an interface-description lookup.
     */
    private Set<String> collStackPortInstSet = null;
    /**
     * The switch instance of each switch number, from the switch-number column of this poll;
     * filled while the switches are stored and read while the ports are, to find the switch that
     * owns a new port.
     */
    private Map<Integer, String> switchNumInstMap = new HashMap<Integer, String>();

    /**
     * The casts mean the managed object must be an OpManagerObject here and an SnmpNode in
     * collectAndStoreData; the outer response map is concurrent while each inner map is a plain
     * HashMap.
     */
    public SwitchStackDataCollector(ManagedObject mObj, boolean isDiscovery) {
        this.isDiscovery = isDiscovery;
        this.opmObj = (OpManagerObject) mObj;
        mibops
                = PureServerUtils.getSnmpTarget().getMibOperations();
        oidResponseMap = new ConcurrentHashMap<String, Map<String, String>>();
        collSwitchInstSet = new HashSet<String>();
        collStackPortInstSet = new HashSet<String>();
    }

    @Override
    public void run() {
        collectAndStoreData();
    }

    /**
     * Runs four SNMP phases in a fixed order and then storeData; each phase has its own catch, so
     * a failed phase is logged or printed and later phases still run on whatever was already
     * collected.
     */
    private void collectAndStoreData() {
        SnmpTarget target = null;
        collectionTime = System.currentTimeMillis();
        String[] oids = null;
        try {
            try {
                {
                    // The SNMP target is built once here and reused by every later phase; if this
                    // step throws, target stays null.
                    oids = SwitchStackUtil.getSwitchStackDetailsOIDs();
                    target = getSnmpTarget((SnmpNode) opmObj);

                    target.setObjectIDList(oids);
                    // The loop treats each row res[i] as holding one binding per requested column,
                    // in the order of oids, so oids[j] names the column of res[i][j].
                    SnmpVarBind[][] res = target.snmpGetAllVariableBindings();
                    int i = 0;
                    int j = 0;
                    int k = 0;

                    if (res != null) {
                        k = res.length;

                        for (i = 0; i < k; i++) {
                            for (j = 0; j < oids.length; j++) {
                                // Values of the switch-number column also add their instance to
                                // collSwitchInstSet, which the next check depends on.
                                processVarBind(res[i][j], oids[j]);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                OpManagerLogger.printErr(1, "[SwitchStackDetails Collect Switch Info Data] :: Error while handling Switch Info for " + opmObj.getMoID(), ex);

            }

            Set<String> instToPoll = null;
            // No switch-number entries means nothing identifies a stack member, so the poll stops
            // before any lookup or store; the finally block below still releases the target.
            if (collSwitchInstSet.size() == 0) {

                LOGGER.info("SwitchStackDetails Data is not fetched. Either Switches are not available or Check SNMP Credentials is Responding or not. SNMP Port " + target.getTargetPort());
                return;
            }
            try {
// Collect Entity MO details - Serial Number, Model number
                {
                    DataObject dObj = null;
                    oids = new String[collSwitchInstSet.size()];
                    // Incremental mode: only when this is not a discovery run and the
                    // SWTCHSTACK_FULLDISCOVERY parameter is not "true" are switches compared
                    // against stored rows to limit the entity lookups.
                    if (this.isDiscovery != true && !"true".equals(NmsUtil.getParameter("SWTCHSTACK_FULLDISCOVERY"))) {
                        dObj = SwitchStackUtil.getInstance().getSwitchStackDetailsDO(this.opmObj.getMoID(), null);
                        // With exactly one switch reported and at most one stored row the poll
                        // ends without storing anything; with more stored rows it goes on, so
                        // storeData can delete the ones the device no longer reports.
                        if (dObj.size("SwitchStackDetails") <= 1 && collSwitchInstSet.size() == 1) {
                            return;
                        }
                        if (!dObj.isEmpty()) {
                            instToPoll = new HashSet<String>();

                            Iterator<String> it = collSwitchInstSet.iterator();

                            while (it.hasNext()) {
                                String switchInst = it.next();
                                // Each reported switch instance is matched to its stored row by
                                // SWITCHINSTANCE.
                                Row dRow = dObj.getRow("SwitchStackDetails", new Criteria(new Column("SwitchStackDetails", "SWITCHINSTANCE"), switchInst, QueryConstants.EQUAL));

                                if (dRow != null) {
                                    // A stored switch is skipped only when both its MAC address
                                    // and its switch number equal this poll's values; for example
                                    // stored number 2 and reported number 3 puts it back into
                                    // instToPoll, as does any switch with no stored row.
                                    String switchNum = this.getValue(switchInst, ".1.3.6.1.4.1.9.9.500.1.2.1.1.1");
                                    String macAddress = getValue(switchInst, ".1.3.6.1.4.1.9.9.500.1.2.1.1.7");

                                    if (macAddress.equals(dRow.get("MACADDRESS")) && dRow.get("SWITCHNUMBER").equals(switchNum)) {
                                        continue;
                                    }
                                }
                                instToPoll.add(switchInst);
                            }
                        } else if (collSwitchInstSet.size() == 1) {
                            return;
                        } else {
                            // Nothing stored yet and more than one switch reported, so every
                            // switch gets serial number and model fetched.
                            instToPoll = collSwitchInstSet;
                        }
                    } else {
                        // Full mode fetches entity data for every switch, but a single reported
                        // switch still ends the poll here.
                        instToPoll = collSwitchInstSet;
                        if (collSwitchInstSet.size() == 1) {
                            return;
                        }
                    }
                }
            } catch (Exception ex) {
                OpManagerLogger.printErr(1, "[SwitchStackDetails Collect ENTITY Data] :: Error while handling Entity MIB data for " + opmObj.getMoID(), ex);
            }

            int oidcnt = 0;
            if (instToPoll != null && instToPoll.size() > 0) {

                // Both base OIDs are suffixed with the switch instance itself, so a switch
                // instance "1001" is fetched as serialNumOID + ".1001" and the result files under
                // the same instance key as the switch columns.
                String serialNumOID = ".1.3.6.1.2.1.47.1.1.1.1.11";
                String hwModelOID = ".1.3.6.1.2.1.47.1.1.1.1.13";

                String[] serialNumOIDs = new String[instToPoll.size()];
                String[] hwmodelOIDs = new String[instToPoll.size()];

                Iterator<String> it = instToPoll.iterator();
                while (it.hasNext()) {
                    String instVal = it.next();
                    // Both arrays are filled in one pass, so index i names the same switch
                    // instance in serialNumOIDs and hwmodelOIDs.
                    serialNumOIDs[oidcnt] = serialNumOID + "." + instVal;
                    hwmodelOIDs[oidcnt] = hwModelOID + "." + instVal;
                    oidcnt++;
                }

                try {
                    target.setObjectIDList(serialNumOIDs);

                    // The loop pairs values[i] with serialNumOIDs[i], relying on snmpGetVariables
                    // returning values in request order.
                    SnmpVar[] values = target.snmpGetVariables();
                    String resval = null;

                    if (values != null) {
                        for (int i = 0; i < values.length; i++) {
                            resval = values[i].toValue().toString();
                            // Passing a null instance makes addCollectedData strip the base OID
                            // and the dot from the full OID to recover the switch instance.
                            this.addCollectedData(serialNumOID, serialNumOIDs[i], resval, null);
                        }

                    } else {
                        LOGGER.info(" SwitchStackDetails NO Data for Serial Number ::" + values);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                try {
                    target.setObjectIDList(hwmodelOIDs);

                    SnmpVar[] values = target.snmpGetVariables();

                    if (values != null) {
                        String val = null;
                        for (int i = 0; i < values.length; i++) {
                            // A null model value is stored as "--"; storeData later writes it into
                            // the MODEL column.
                            val = (values[i].toValue() != null) ? values[i].toValue().toString() : "--";
                            this.addCollectedData(hwModelOID, hwmodelOIDs[i], val, null);
                        }
                    } else {
                        LOGGER.info(" SwitchStackDetails No Data for Model Details ::" + values);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            try {
                {
                    // Walks the stack-port columns; port-column entries fill collStackPortInstSet
                    // and the neighbor column supplies NEIGHBORSWITCHINSTANCE.
                    oids = SwitchStackUtil.getSwtichStackPortOIDs();

                    target.setObjectIDList(oids);
                    SnmpVarBind[][] res = target.snmpGetAllVariableBindings();
                    int i, j;
                    if (res != null) {
                        for (i = 0; i < res.length; i++) {
                            for (j = 0; j < oids.length; j++) {
                                processVarBind(res[i][j], oids[j]);
                            }
                        }
                    } else {
                        LOGGER.info(" SwitchStackDetails NO Response for Stack PortResponse ::" + res);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();

            }

            try {
// Stack Interface Port Details
                Set<String> newStkPortSet = null;
                // Same mode test as for switches: only in incremental mode are ports compared with
                // stored rows.
                if (this.isDiscovery != true && !"true".equals(NmsUtil.getParameter("SWTCHSTACK_FULLDISCOVERY"))) {
                    DataObject stkportDO = SwitchStackUtil.getInstance().getSwitchStackPortDetailsDO(this.opmObj.getMoID(), null);
                    newStkPortSet = new HashSet<String>();
                    if (!stkportDO.isEmpty()) {
                        Iterator<String> it = collStackPortInstSet.iterator();
                        while (it.hasNext()) {
                            String portInstance = it.next();
                            // A stored port whose NEIGHBORSWITCHINSTANCE equals the value just
                            // collected is skipped; new ports and ports with a changed neighbor
                            // have their interface description fetched.
                            Row r = stkportDO.getRow("SwitchStackPortDetails", new Criteria(new Column("SwitchStackPortDetails", "PORTINSTANCE"), portInstance, QueryConstants.EQUAL));
                            if (r != null) {
                                String prevValue = (String) r.get("NEIGHBORSWITCHINSTANCE");
                                String currValue = getValue(portInstance, ".1.3.6.1.4.1.9.9.500.1.2.2.1.2");
                                if (prevValue.equals(currValue)) {
                                    continue;
                                }
                            }
                            newStkPortSet.add(portInstance);
                        }
                    } else {
                        // No stored ports for the device, so every reported port is queried.
                        newStkPortSet = collStackPortInstSet;
                    }

                } else {
                    newStkPortSet = collStackPortInstSet;
                }

                if (newStkPortSet != null && newStkPortSet.size() > 0) {

                    oids = new String[newStkPortSet.size()];

                    // The port instance is used as the interface index of this description column;
                    // storeData parses the description to find which switch owns a new port.
                    String qryOID = ".1.3.6.1.2.1.2.2.1.2";
                    oidcnt = 0;
                    Iterator<String> it = newStkPortSet.iterator();
                    while (it.hasNext()) {
                        oids[oidcnt] = qryOID + "." + it.next();
                        oidcnt++;
                    }
                    target.setObjectIDList(oids);

                    SnmpVar[] values = target.snmpGetVariables();

                    String val = null;
                    if (values != null) {
                        for (int i = 0; i < values.length; i++) {
                            // A null description is stored as "Unknown", which has no "StackSub"
                            // text, so storeData skips such a port if it is new.
                            val = (values[i].toValue() != null) ? values[i].toValue().toString() : "Unknown";
                            this.addCollectedData(qryOID, oids[i], val, null);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Storing happens only after all four phases, so storeData sees one complete snapshot
            // of this poll.
            if (oidResponseMap.size() > 0) {
                storeData();
            } else {
                LOGGER.info(" SwitchStackDataCollector:: No Data to Process for " + opmObj.getMoID());
            }
            LOGGER.info("SwitchStackPoll Total Time to Poll and Process Data for " + opmObj.getMoID() + "::" + (System.currentTimeMillis() - collectionTime));
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Runs on every path, including the early returns above, so the SNMP session opened by
            // getSnmpTarget is released.
            if (target != null) {
                target.releaseResources();
            }
        }
    }

    /**
     * Two-level lookup that returns null when either the column or the instance was not collected;
     * storeData turns such nulls into defaults.
     */
    private String getValue(String instance, String oid) {
        Map<String, String> oidInstValueMap = oidResponseMap.get(oid);
        return oidInstValueMap != null ? oidInstValueMap.get(instance) : null;
    }

    /**
     * Converts one binding into a string and files it under its column; for columns flagged by
     * SwitchStackUtil.isByteToHexOID the raw bytes become lowercase hex pairs joined by colons.
     */
    private void processVarBind(SnmpVarBind res, String oid) {
        String resVal = null;
        if (SwitchStackUtil.isByteToHexOID(oid)) {
            byte[] mac = res.getVariable().toBytes();
            resVal = "";
            // build a colon separated hex string from the raw bytes
            for (byte b : mac) {
                // %02x on a byte gives its unsigned value, so bytes 0x00, 0x1A, 0xFF build
                // "00:1a:ff:".
                resVal += String.format("%02x", b) + ":";
            }

            // Removes the final character, the trailing colon, so "00:1a:ff:" becomes "00:1a:ff";
            // with no bytes the string stays "".
            resVal = resVal.replaceFirst(".$", "");
        } else {
            resVal = res.getVariable().toString();
        }
        // A missing value is stored as "Unknown", so getValue returns that text rather than null
        // for such a column.
        if (resVal == null || resVal.equals("null")) {
            resVal = "Unknown";
        }
        // The binding's full OID carries the instance after the column OID, and addCollectedData
        // cuts it out.
        this.addCollectedData(oid, res.getObjectID().toString(), resVal, null);
    }

    /**
     * Files a value under its column and instance; when no instance is given it is the part of
     * resOID after oid and its leading dot, so oid ".1.3.6.1.2.1.2.2.1.2" with resOID
     * ".1.3.6.1.2.1.2.2.1.2.10101" gives "10101".
     */
    private void addCollectedData(String oid, String resOID, String value, String instance) {
        if (instance == null) {
            instance = resOID.substring(oid.length()).substring(1);
        }
        // The per-column map is created on first use, and a repeated instance overwrites the
        // earlier value.
        Map<String, String> valueMap = oidResponseMap.get(oid);
        if (valueMap == null) {
            valueMap = new HashMap<String, String>();
            oidResponseMap.put(oid, valueMap);
        }
        valueMap.put(instance, value);

        // Only full OIDs under the switch-number column register a switch and only those under the
        // stack-port column register a port; these sets decide what the later phases query.
        if (resOID.startsWith(".1.3.6.1.4.1.9.9.500.1.2.1.1.1")) {
            collSwitchInstSet.add(instance);
        } else if (resOID.startsWith(".1.3.6.1.4.1.9.9.500.1.2.2.1.1")) {
            collStackPortInstSet.add(instance);
        }
    }

    /**
     * Builds a new target from the node's address, port, community, timeout and retries; "v2" maps
     * to setSnmpVersion(1), "v3" to 3 with the user name as principal and the context name, and
     * any other string to 0.
     */
    private SnmpTarget getSnmpTarget(SnmpNode nd) {
        SnmpTarget target = new SnmpTarget();
        String host = nd.getIpAddress();
        int port = nd.getSnmpport();
        String community = nd.getCommunity();
        String version = nd.getVersion();

        target.setTargetHost(host);
        target.setTargetPort(port);
        target.setCommunity(community);
        target.setTimeout(nd.getSnmpTimeout());
        target.setRetries(nd.getSnmpRetries());
        if (version.equalsIgnoreCase("v2")) {
            target.setSnmpVersion(1);
        } else if (version.equalsIgnoreCase("v3")) {
            target.setSnmpVersion(3);
            String securityName = nd.getUserName();
            target.setPrincipal(securityName);
            target.setContextName(nd.getContextName());
        } else {
            target.setSnmpVersion(0);
        }

        return target;
    }

    /**
     * Adds one new row to dObj, the object that collects new rows only, copying the non-null
     * values of the nine columns; it returns true once the row is in dObj, even if a later step in
     * the method throws.
     */
    private boolean addSwitchDetails(String tableName, Map<String, Object> collInfo, DataObject dObj, boolean initSwitchStack, List<Map<String, Object>> alarmEventList) {
        boolean isAdded = Boolean.FALSE;
        try {
            String[] colNames = {"SWITCHNUMBER", "ROLE", "SWPRIORITY", "HWPRIORITY", "STATE", "MACADDRESS", "SWIMAGE", "SERIALNUMBER", "MODEL"};
            Row newRow = new Row(tableName);
            newRow.set("MOID", opmObj.getMoID());
            for (int i = 0; i < colNames.length; i++) {
                if (collInfo.get(colNames[i]) != null) {
                    newRow.set(colNames[i], collInfo.get(colNames[i]));
                }
            }
            newRow.set("COLLECTIONTIME", collectionTime);

            String instance = (String) collInfo.get("SWITCHINSTANCE");
            Integer switchNum = (Integer) collInfo.get("SWITCHNUMBER");
            Integer switchState = (Integer) collInfo.get("STATE");
            // STATUS of a new switch comes from its STATE alone; element 0 of the result is a
            // severity number used as STATUS and alarm severity, element 1 the alarm message.
            String[] currStatus = SwitchStackUtil.getInstance().getAlertStatus(switchState.toString(), null, "Cisco", opmObj.getType(), "SwitchStackInfo", "SwitchState", switchNum, instance);

            newRow.set("STATUS", Integer.valueOf(currStatus[0]));
            newRow.set("SWITCHINSTANCE", instance);
            dObj.addRow(newRow);
            isAdded = true;
            // A role of 1 is passed to addOrUpdateSwitchStackMaster with this switch instance.
            if (((Integer) collInfo.get("ROLE")).intValue() == 1) {
                SwitchStackUtil.getInstance().addOrUpdateSwitchStackMaster(opmObj.getMoID(), (String) collInfo.get("SWITCHINSTANCE"));
            }

            // initSwitchStack is true when the device had no stored switches, so the first store
            // of a stack raises no alarms for its members.
            if (!initSwitchStack) {
                HashMap<String, Object> alarmMap = new HashMap<String, Object>();
                // The entity key ends in 2, the same key storeData uses for state-change alarms
                // and deleteSwitchDetails clears.
                alarmMap.put("ENTITY", opmObj.getMoID() + "_SWITCHSTACK_" + instance + "_" + 2);
                alarmMap.put("ALARMCODE", "SWITCHSTACK_" + instance + "_" + currStatus[0]);
                alarmMap.put("EVENTTYPE", "SWITCHSTACK");
                alarmMap.put("MESSAGE", currStatus[1]);
                alarmMap.put("SEVERITY", Integer.parseInt(currStatus[0]));
                alarmEventList.add(alarmMap);

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isAdded;
    }

    /**
     * Copies the listed changed columns from collInfo into the stored row, sets STATUS only when
     * the severity moved, and always stamps COLLECTIONTIME before queuing the row update in dObj;
     * it returns true only when a column or the status changed, and false on null input or an
     * exception.
     */
    private boolean updateSwitchDetails(DataObject dObj, Row row, Map<String, Object> collInfo, int currSatus, int prevStatus, List<String> colToUpdateList) {
        boolean updateStatus = Boolean.FALSE;
        try {
            if (row == null || collInfo == null) {
                return updateStatus;
            }
            String colName = null;
            Iterator<String> it = colToUpdateList.iterator();
            while (it.hasNext()) {
                colName = it.next();
                if (collInfo.get(colName) != null) {
                    row.set(colName, collInfo.get(colName));
                    updateStatus = Boolean.TRUE;
                }
            }
            if (currSatus != prevStatus) {
                row.set("STATUS", currSatus);
                updateStatus = Boolean.TRUE;
            }

            row.set("COLLECTIONTIME", collectionTime);
// need to update all the row
            dObj.updateRow(row);

        } catch (Exception ex) {
            updateStatus = Boolean.FALSE;
            ex.printStackTrace();
        }

        return updateStatus;
    }

    /**
     * Lists the columns whose collected value is non-null and not equal to the stored one; for
     * example stored ROLE 2 against collected 1 gives ["ROLE"], while a null MODEL or SERIALNUMBER
     * keeps the stored value.
     */
    private List<String> getUpdatedColumns(Row r, Map<String, Object> collInfo) {
        String[] colList = {"SWITCHNUMBER", "ROLE", "SWPRIORITY", "HWPRIORITY", "STATE", "MACADDRESS", "SWIMAGE", "SERIALNUMBER", "MODEL"};
        List<String> colToUpdate = new ArrayList<String>();

        for (String col : colList) {
            if (collInfo.get(col) != null && !r.get(col).equals(collInfo.get(col))) {
                colToUpdate.add(col);
            }
        }
        return colToUpdate;
    }

    /**
     * Marks for deletion in dObj each row of this device whose SWITCHINSTANCE is not in
     * instanceList and clears that switch's alerts; the deletions reach the database only when
     * storeData later calls DataAccess.update on the same object.
     */
    private boolean deleteSwitchDetails(String[] instanceList, DataObject dObj) {
        boolean status = Boolean.FALSE;
        try {
            Criteria instanceCriteria = new Criteria(new Column("SwitchStackDetails", "SWITCHINSTANCE"), instanceList, QueryConstants.NOT_IN).and(new Column("SwitchStackDetails", "MOID"), opmObj.getMoID(), QueryConstants.EQUAL);
            com.adventnet.nms.alertdb.AlertAPI alertApi = (AlertAPI) NmsWrapperUtil.getAPI("AlertAPI");
            Iterator<Row> iterator = dObj.getRows("SwitchStackDetails", instanceCriteria);
            Row row = null;
            String alertEntity = null;
            String instance = null;
            while (iterator.hasNext()) {
                row = iterator.next();
                instance = (String) row.get("SWITCHINSTANCE");
                dObj.deleteRow(row);
                status = Boolean.TRUE;
                // The three alert entities ending in 4, 2 and 1 are each deleted and followed by a
                // notification; a failure here is logged and the loop goes on to the next row.
                try {
                    alertEntity = opmObj.getMoID() + "_SWITCHSTACK_" + instance + "_" + 4;
                    alertApi.deleteAlert(alertEntity);
                    OpManagerServerUtil.sendNotification(alertEntity, 38, null, "rmiuser", null);

                    alertEntity = opmObj.getMoID() + "_SWITCHSTACK_" + instance + "_" + 2;
                    alertApi.deleteAlert(alertEntity);
                    OpManagerServerUtil.sendNotification(alertEntity, 38, null, "rmiuser", null);

                    alertEntity = opmObj.getMoID() + "_SWITCHSTACK_" + instance + "_" + 1;
                    alertApi.deleteAlert(alertEntity);
                    OpManagerServerUtil.sendNotification(alertEntity, 38, null, "rmiuser", null);

                } catch (Exception alertEx) {
                    OpManagerLogger.printErr(1, "[SwitchStackDetails Clean Old Data Exception] :: Error while deleting the Instance Alerts", alertEx);

                }

            }
        } catch (Exception ex) {
            OpManagerLogger.printErr(1, "[SwitchStackDetails Exception] :: Error while deleting the Switch Details", ex);
            ex.printStackTrace();
        }

        return status;
    }

    /**
     * Works in two blocks, switches first and then ports, because new ports are tied to a switch
     * through switchNumInstMap, which the switch block fills; any exception ends the rest of the
     * method.
     */
    private void storeData() {
        try {
            LOGGER.info("SwitchStackDataCollector Inside Store Data oidResponseMap=" + this.oidResponseMap + " collectionTime In Millis =" + collectionTime);
            // New rows go into this empty object and are persisted with DataAccess.add, while
            // changes to stored rows are made in dataObj and persisted with DataAccess.update.
            DataObject stackDetailsDO = DataAccess.constructDataObject();
            String tableName = "SwitchStackDetails";
            String colName = "SWITCHINSTANCE";
            boolean isUpdate = Boolean.FALSE;
            boolean isRecordAdded = Boolean.FALSE;
            boolean updateDO = Boolean.FALSE;
            List<Map<String, Object>> alarmEventList = new ArrayList<Map<String, Object>>();
            Row r = null;
            DataObject dataObj = SwitchStackUtil.getInstance().getSwitchStackDetailsDO(this.opmObj.getMoID(), null);
            // An empty stored set means this is the first store for the device, which suppresses
            // alarms for the switches added now.
            boolean initSwitchStack = dataObj.isEmpty() ? true : false;
// Switch Details
            {
                String switchNumOID = ".1.3.6.1.4.1.9.9.500.1.2.1.1.1";
                Map<String, String> switchNumValueMap = oidResponseMap.get(switchNumOID);
                // Reset on each store so the switch-number to instance mapping reflects this poll
                // only.
                switchNumInstMap = new HashMap<Integer, String>();
                Set<String> switchInstaneIDs = new HashSet<String>();
                String instance = null;
                String collValue = null;
                Map<String, Object> collInfo = null;
                AlertAPI alertApi = (AlertAPI) NmsWrapperUtil.getAPI("AlertAPI");
                String UnknownStr = "Unknown";

                // Every instance with a switch-number value is processed, whether or not its
                // entity data was fetched this time.
                for (Map.Entry<String, String> entry : switchNumValueMap.entrySet()) {
                    instance = entry.getKey();
                    switchInstaneIDs.add(instance);
                    collInfo = new HashMap<String, Object>();
                    collInfo.put("SWITCHINSTANCE", instance);

                    collValue = getValue(instance, ".1.3.6.1.4.1.9.9.500.1.2.1.1.1");
                    // Missing numeric values default to 0 and a missing state to "0"; a value that
                    // is not a number makes Integer.valueOf throw, which ends storeData through
                    // the outer catch.
                    int switchNum = (collValue != null) ? Integer.valueOf(collValue) : 0;
                    collInfo.put("SWITCHNUMBER", switchNum);

                    collValue = getValue(instance, ".1.3.6.1.4.1.9.9.500.1.2.1.1.3");
                    int role = (collValue != null) ? Integer.valueOf(collValue) : 0;
                    collInfo.put("ROLE", role);

                    collValue = getValue(instance, ".1.3.6.1.4.1.9.9.500.1.2.1.1.4");
                    int swPriority = (collValue != null) ? Integer.valueOf(collValue) : 0;
                    collInfo.put("SWPRIORITY", swPriority);

                    collValue = getValue(instance, ".1.3.6.1.4.1.9.9.500.1.2.1.1.5");
                    int hwPriority = (collValue != null) ? Integer.valueOf(collValue) : 0;
                    collInfo.put("HWPRIORITY", hwPriority);

                    collValue = getValue(instance, ".1.3.6.1.4.1.9.9.500.1.2.1.1.6");
                    String switchState = (collValue != null) ? collValue : "0";
                    collInfo.put("STATE", Integer.valueOf(switchState));

                    String macAddress = getValue(instance, ".1.3.6.1.4.1.9.9.500.1.2.1.1.7");
                    // A missing MAC address is stored as all-zero colon text so the MACADDRESS
                    // column always has a value.
                    macAddress = macAddress == null ? "00:00:00:00:00:00" : macAddress;

                    collInfo.put("MACADDRESS", macAddress);

                    String swImage = getValue(instance, ".1.3.6.1.4.1.9.9.500.1.2.1.1.8");
                    swImage = swImage == null ? UnknownStr : swImage;

                    collInfo.put("SWIMAGE", swImage);

                    String hwModel = getValue(instance, ".1.3.6.1.2.1.47.1.1.1.1.13");
                    boolean isStoredSwitch = dataObj.getRow(tableName, new Criteria(new Column(tableName, colName), instance, QueryConstants.EQUAL)) != null;
                    // A stored switch whose model was not re-fetched keeps MODEL null here, so
                    // getUpdatedColumns leaves its stored model alone; a new switch gets "Unknown"
                    // instead.
                    hwModel = (hwModel == null && !isStoredSwitch) ? UnknownStr : hwModel;

                    collInfo.put("MODEL", hwModel);

                    String serialNum = getValue(instance, ".1.3.6.1.2.1.47.1.1.1.1.11");
                    serialNum = (serialNum == null && !isStoredSwitch) ? UnknownStr : serialNum;
                    collInfo.put("SERIALNUMBER", serialNum);
                    // Two instances reporting the same switch number leave the later one in the
                    // map.
                    switchNumInstMap.put(switchNum, instance);
                    r = dataObj.getRow(tableName, new Criteria(new Column(tableName, colName), instance, QueryConstants.EQUAL));
                    if (r == null) {
// Add the Switch Details
                        isRecordAdded = this.addSwitchDetails("SwitchStackDetails", collInfo, stackDetailsDO, initSwitchStack, alarmEventList);
                    } else {
// Update the Switch Details
                        List<String> updatedColList = this.getUpdatedColumns(r, collInfo);
                        // Nothing changed: only the collection time is refreshed, which persists
                        // the row without notifying.
                        if (updatedColList.size() == 0) {
                            r.set("COLLECTIONTIME", collectionTime);
                            dataObj.updateRow(r);
                            isUpdate = Boolean.TRUE;
                        } else {
// Identify the columns that need to be updated and the Alerts also
// Once all the alerts are generated, then update the status back to the dataObject
                            int prevSwitchNum = ((Integer) r.get("SWITCHNUMBER")).intValue();
                            int prevRole = ((Integer) r.get("ROLE")).intValue();
                            int prevState = ((Integer) r.get("STATE")).intValue();
                            int prevStatus = ((Integer) r.get("STATUS")).intValue();
                            int currSevStatus = prevStatus;
                            String alertEntity = null;
                            String[] currStatus = null;
                            // A new switch number deletes all three alerts of the instance, then
                            // may raise one under the entity ending in 1.
                            if (prevSwitchNum != switchNum) {
                                alertEntity = opmObj.getMoID() + "_SWITCHSTACK_" + instance + "_" + 4;
                                alertApi.deleteAlert(alertEntity);
                                OpManagerServerUtil.sendNotification(alertEntity, 38, null, "rmiuser", null);

                                alertEntity = opmObj.getMoID() + "_SWITCHSTACK_" + instance + "_" + 2;
                                alertApi.deleteAlert(alertEntity);
                                OpManagerServerUtil.sendNotification(alertEntity, 38, null, "rmiuser", null);
                                alertEntity = opmObj.getMoID() + "_SWITCHSTACK_" + instance + "_" + 1;
                                alertApi.deleteAlert(alertEntity);
                                OpManagerServerUtil.sendNotification(alertEntity, 38, null, "rmiuser", null);

                                // getAlertStatus can return null, in which case no alarm is queued
                                // for this change.
                                currStatus = SwitchStackUtil.getInstance().getAlertStatus(String.valueOf(switchNum), String.valueOf(prevSwitchNum), "Cisco", opmObj.getType(), "SwitchStackInfo", "SwitchNumber", switchNum, instance);
                                if (currStatus != null) {
                                    HashMap<String, Object> alarmMap = new HashMap<String, Object>();
                                    alarmMap.put("ENTITY", opmObj.getMoID() + "_SWITCHSTACK_" + instance + "_" + 1);
                                    alarmMap.put("ALARMCODE", "SWITCHSTACK_" + instance + "_" + currStatus[0]);
                                    alarmMap.put("EVENTTYPE", "SWITCHSTACK");
                                    alarmMap.put("SEVERITY", Integer.parseInt(currStatus[0]));
                                    alarmMap.put("MESSAGE", currStatus[1]);
                                    alarmEventList.add(alarmMap);
                                    
                                }
                            }
                            // A state change queues an alarm under the entity ending in 2, and its
                            // severity becomes the new STATUS.
                            if (prevState != Integer.valueOf(switchState).intValue()) {
                                currStatus = SwitchStackUtil.getInstance().getAlertStatus(switchState, String.valueOf(prevState), "Cisco", opmObj.getType(), "SwitchStackInfo", "SwitchState", switchNum, instance);
                                if (currStatus != null) {
                                    HashMap<String, Object> alarmMap = new HashMap<String, Object>();
                                    alarmMap.put("ENTITY", opmObj.getMoID() + "_SWITCHSTACK_" + instance + "_" + 2);
                                    alarmMap.put("ALARMCODE", "SWITCHSTACK_" + instance + "_" + currStatus[0]);
                                    currSevStatus = Integer.valueOf(currStatus[0]);
                                    alarmMap.put("EVENTTYPE", "SWITCHSTACK");
                                    alarmMap.put("SEVERITY", Integer.parseInt(currStatus[0]));
                                    alarmMap.put("MESSAGE", currStatus[1]);
                                    alarmEventList.add(alarmMap);
                                    currSevStatus = Integer.parseInt(currStatus[0]);
                                }
                            }
                            // Only a change into role 1 is acted on: the instance is recorded as
                            // master and an alarm is queued; its severity overwrites the one from
                            // a state change, so a switch whose state and role both changed stores
                            // the role alarm's severity as STATUS.
                            if (prevRole != role && role == 1) {
// update the master to Instance "instance"
                                SwitchStackUtil.getInstance().addOrUpdateSwitchStackMaster(opmObj.getMoID(), instance);
                                currStatus = SwitchStackUtil.getInstance().getAlertStatus(String.valueOf(role), String.valueOf(prevRole), "Cisco", opmObj.getType(), "SwitchStackInfo", "SwitchRole", switchNum, instance);
                                if (currStatus != null) {
                                    HashMap<String, Object> alarmMap = new HashMap<String, Object>();
                                    alarmMap.put("ENTITY", opmObj.getMoID() + "_SWITCHSTACK_" + instance + "_" + 1);
                                    alarmMap.put("ALARMCODE", "SWITCHSTACK_" + instance + "_" + currStatus[0]);
                                    alarmMap.put("EVENTTYPE", "SWITCHSTACK");
                                    alarmMap.put("SEVERITY", Integer.parseInt(currStatus[0]));
                                    alarmMap.put("MESSAGE", currStatus[1]);
                                    alarmEventList.add(alarmMap);
                                    currSevStatus = Integer.parseInt(currStatus[0]);
                                }
                            }

                            // updateDO ends up reflecting the last switch that had changes; a
                            // switch with changes always sets it true unless updateSwitchDetails
                            // fails.
                            updateDO = this.updateSwitchDetails(dataObj, r, collInfo, currSevStatus, prevStatus, updatedColList);

                        }

                    }

                }

                // Alarms for all switches go out in one call before stale rows are deleted and
                // anything is persisted.
                if (alarmEventList.size() > 0) {
                    SwitchStackUtil.getInstance().generateAlarm(alarmEventList, opmObj, System.currentTimeMillis());

                }

                if (switchInstaneIDs.size() > 0) {
                    String[] idsArray = new String[switchInstaneIDs.size()];
                    switchInstaneIDs.toArray(idsArray);
                    // Any deletion counts as both a persisted update and a change to notify about.
                    if (deleteSwitchDetails(idsArray, dataObj) == true) {
                        isUpdate = Boolean.TRUE;
                        updateDO = Boolean.TRUE;
                    }
                }

                // A clone of the new rows is taken before DataAccess.add and sent with 0 as the
                // second argument; updateMETrackFeatureDetails is called only on discovery runs.
                if (isRecordAdded) {
                    if (isDiscovery) {
                        APIDBUtil.getInstance().updateMETrackFeatureDetails("SWITCHSTACK");
                    }
                    DataObject switchDetDOClone = (DataObject) stackDetailsDO.clone();
                    DataAccess.add(stackDetailsDO);
                    MonitorNotifier.sendData(switchDetDOClone, 372, 0, 2);
                }

                // Rows touched only by timestamps are persisted without a notification; real
                // changes are cloned and sent with 1 as the second argument.
                if (isUpdate || updateDO) {
                    dataObj = DataAccess.fillGeneratedValues(dataObj);
                    DataObject dataObjClone = updateDO ? (DataObject) dataObj.clone() : null;
                    DataAccess.update(dataObj);
                    if (dataObjClone != null) {
                        LOGGER.info("SwitchStackDataCollector:: Switch Stack Details updated info Notified to CS for MO " + opmObj.getMoID());
                        MonitorNotifier.sendData(dataObjClone, 372, 1, 2);
                    }
                }

            }
// Switch Port Details
            {
                // The stack-port column drives this block; its value for a port is also that
                // port's status.
                String portInstOID = ".1.3.6.1.4.1.9.9.500.1.2.2.1.1";
                Map<String, String> portInsValueMap = oidResponseMap.get(portInstOID);
                String portinstance = null;
                String portStatus = null;
                DataObject stkPortdataObj = SwitchStackUtil.getInstance().getSwitchStackPortDetailsDO(this.opmObj.getMoID(), null);
                String neighorswitchInstance = null;
                String prevneighSwitchInst = null;
                int prevPortStatus;
                DataObject newstackPortDO = DataAccess.constructDataObject();
                tableName = "SwitchStackPortDetails";
                colName = "PORTINSTANCE";
                isRecordAdded = Boolean.FALSE;
                isUpdate = Boolean.FALSE;
                updateDO = Boolean.FALSE;
                // A copy of the field, so the ownership additions below do not alter the field; it
                // feeds the switch list for port deletion.
                Set<String> collSwitchInstSet = new HashSet<String>(this.collSwitchInstSet);
                Set<String> portInstanceSet = new HashSet<String>();
                for (Map.Entry<String, String> entry : portInsValueMap.entrySet()) {

                    portinstance = entry.getKey();
                    portInstanceSet.add(portinstance);
                    portStatus = getValue(portinstance, portInstOID);
                    neighorswitchInstance = getValue(portinstance, ".1.3.6.1.4.1.9.9.500.1.2.2.1.2");
                    // Stored PORTINSTANCE values are compared as Integer, so the port instance
                    // suffix must be numeric.
                    r = stkPortdataObj.getRow(tableName, new Criteria(new Column(tableName, colName), Integer.valueOf(portinstance), QueryConstants.EQUAL));
                    if (r == null) {
                        String portDescr = getValue(portinstance, ".1.3.6.1.2.1.2.2.1.2");
                        String portSwitchNum = null;
                        // The owner switch number is read from the interface description;
                        // "StackSub-St2-1" splits on "StackSub-St" to "2-1" and then on "-" to
                        // "2".
                        if (portDescr != null && portDescr.trim().contains("StackSub")) {
                            String[] ifStr = portDescr.split("StackSub-St")[1].split("-");
                            portSwitchNum = ifStr[0];
                        }
                        // A new port with no description collected this poll, or none in the
                        // expected form, is skipped and not stored.
                        if (portSwitchNum == null) {
                            continue;
                        }
                        // The parsed number is mapped to a switch instance through
                        // switchNumInstMap; a number no reported switch has means the port is
                        // skipped.
                        String srcSwitchInst = switchNumInstMap.get(Integer.valueOf(portSwitchNum));
                        if (srcSwitchInst == null) {
                            continue;
                        }
                        // This local set shadows the field and starts with every switch reported
                        // in this poll, so the owner of a new port is normally already in it.
                        collSwitchInstSet.add(srcSwitchInst);
                        r = new Row("SwitchStackPortDetails");
                        r.set("MOID", opmObj.getMoID());
                        r.set("SWITCHINSTANCE", srcSwitchInst);
                        r.set("PORTINSTANCE", portinstance);
                        r.set("NEIGHBORSWITCHINSTANCE", neighorswitchInstance);
                        r.set("PORTSTATUS", portStatus);
                        r.set("COLLECTIONTIME", collectionTime);
                        newstackPortDO.addRow(r);
                        isRecordAdded = true;
                    } else {
                        // An existing port gets its neighbor and status replaced only when they
                        // differ; its timestamp is always refreshed and the row queued for update.
                        prevneighSwitchInst = (String) r.get("NEIGHBORSWITCHINSTANCE");
                        if (!prevneighSwitchInst.equals(neighorswitchInstance)) {
                            r.set("NEIGHBORSWITCHINSTANCE", neighorswitchInstance);
                            updateDO = Boolean.TRUE;
                        }
                        prevPortStatus = ((Integer) r.get("PORTSTATUS")).intValue();
                        if (prevPortStatus != Integer.valueOf(portStatus).intValue()) {
                            r.set("PORTSTATUS", portStatus);
                            updateDO = Boolean.TRUE;
                        }
                        r.set("COLLECTIONTIME", collectionTime);
                        isUpdate = true;
                        stkPortdataObj.updateRow(r);
                    }
                }
                // Both sets must be non-empty, so a poll without any port entries never prunes
                // stored ports.
                if (collSwitchInstSet.size() > 0 && portInstanceSet.size() > 0) {
                    String[] switchInstArray = new String[collSwitchInstSet.size()];
                    collSwitchInstSet.toArray(switchInstArray);
                    String[] portInstArray = new String[portInstanceSet.size()];
                    portInstanceSet.toArray(portInstArray);
                    // The rows are matched against stkPortdataObj, the stored port details.
                    if (this.deleteStackPortDetails(switchInstArray, portInstArray, stkPortdataObj) == true) {
                        isUpdate = Boolean.TRUE;
                        updateDO = Boolean.TRUE;
                    }

                }

                // Same pattern as for switches: new port rows are cloned, added, and the clone
                // sent with 0.
                if (isRecordAdded) {
                    DataObject newstkPortCloneDO = (DataObject) newstackPortDO.clone();
                    DataAccess.add(newstackPortDO);
                    MonitorNotifier.sendData(newstkPortCloneDO, 372, 0, 2);
                }

                // Changed port rows are persisted, and a clone is sent only when a neighbor,
                // status or deletion changed something.
                if (isUpdate || updateDO) {
                    stkPortdataObj = DataAccess.fillGeneratedValues(stkPortdataObj);
                    DataObject stkPortCloneDO = updateDO ? (DataObject) stkPortdataObj.clone() : null;
                    DataAccess.update(stkPortdataObj);
                    if (stkPortCloneDO != null) {

                        LOGGER.info("SwitchStackDataCollector:: Updated Details of Stack Port info Notified to CS for MO " + opmObj.getMoID());
                        MonitorNotifier.sendData(stkPortCloneDO, 372, 1, 2);
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Deletes rows from dObj whose switch or port instance is outside the given sets. It returns
     * true only when at least one row was deleted.
     */
    private boolean deleteStackPortDetails(String[] switchInstancIds, String[] portInstanceIds, DataObject dObj) {
        boolean delStatus = Boolean.FALSE;
        try {
            String col1 = "SWITCHINSTANCE";
            String col2 = "PORTINSTANCE";
            String tableName = "SwitchStackPortDetails";
            Integer[] portInstNums = new Integer[portInstanceIds.length];
            for (int i = 0; i < portInstanceIds.length; i++) {
                // Ports are matched as Integer against the stored column; a non-numeric instance
                // throws here and the method returns false without deleting anything.
                portInstNums[i] = Integer.valueOf(portInstanceIds[i]);
            }
            // A row is deleted when either its switch or its port is not in the given sets; for
            // example switches {A, B} and ports {10, 11} remove a stored row (C, 10) and a stored
            // row (A, 12).
            Criteria delCrit = new Criteria(new Column(tableName, col1), switchInstancIds, QueryConstants.NOT_IN).or(new Criteria(new Column(tableName, col2), portInstNums, QueryConstants.NOT_IN));
            Iterator<Row> iterator = dObj.getRows(tableName, delCrit);
            Row row = null;
            while (iterator.hasNext()) {
                row = iterator.next();
                dObj.deleteRow(row);
                delStatus = Boolean.TRUE;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return delStatus;
    }

}
