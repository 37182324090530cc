/*
 * Collects hardware sensor readings from SNMP devices and turns them into per-sensor status rows,
 * statistics and alarms. collectData passes a batch of polled data to the hardware scheduler,
 * pollHardwareData finds each entry's device, and collectHardwareData picks a vendor routine from
 * the entry's name and the device type. Vendor routines either walk fixed name, value and status
 * columns through getValues, or first walk a type column to find sensor indexes and then GET each
 * sensor. Every route ends in StoreData, which maps statuses to severities, reconciles sensor
 * rows, raises alarms and writes statistics.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.me.opmanager.server.audit.PollDataCollAudit;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.switchstack.SwitchStackUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.watchdog.dc.FailedPDUtil;
import com.adventnet.nms.alertdb.AlertAPI;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.PollingInfo;
import com.adventnet.nms.poll.ProtocolProvider;
import com.adventnet.nms.severity.SeverityInfo;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpNode;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.mibs.LeafSyntax;
import com.adventnet.snmp.mibs.MibNode;
import com.adventnet.snmp.mibs.MibOperations;
import com.adventnet.snmp.snmp2.SnmpInt;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.calvodex.opmanager.hardwaremonitoring.hardware.HardwareDataArchiverUtil;
import com.calvodex.opmanager.hardwaremonitoring.hardware.HardwareMonitoringScheduler;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareLogger;
import com.calvodex.opmanager.hardwaremonitoring.util.HardwareSensorUtil;
import com.me.opmanager.extranet.remote.communication.fw.MonitorNotifier;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Implements the ProtocolProvider callback. One instance holds the TopoAPI, MIB operations and
 * severity helper it reuses across polls, plus the mutable error field, so every poll run through
 * one instance reads and writes that same field.
 */
public class HWProvider implements ProtocolProvider {

    /**
     * Looked up by getTopoAPI the first time pollHardwareData needs it, then reused for later
     * polls.
     */
    TopoAPI api = null;
    public static final String ALARM_CODE = "Hardware_Critical";
    public static final String EVENT_TYPE = "Hardware";
    public static final String ALARM_CODE_CLEAR = "Hardware_Clear";
    /**
     * Sensor status values. SENSOR_GREEN is the starting status in StoreData, and StoreData gives
     * a newly inserted sensor the status 5, which equals this value.
     */
    public static final long SENSOR_GREEN = 5;
    public static final long SENSOR_RED = 1;
    public static final long SENSOR_UNKNOWN = 7;
    public static final long SENSOR_YELLOW = 3;
    public static final long SENSOR_ORANGE = 2;
    public static final long SENSOR_PURPLE = 4;
    /**
     * Values the Cisco index walk compares each row against; they also serve as the keys of the
     * map getIndexForCiscoDevices returns, so both sides must use the same constants.
     */
    private static final int CISCO_ENTITY_FAN = 10;
    private static final int CISCO_ENTITY_TEMP = 8;
    private static final int CISCO_ENTITY_POWER = 6;
    /**
     * Only StoreData reads it here, through its sensorHealthStateMap, to put a readable state into
     * alarm messages.
     */
    public HardwareSensorUtil sutil = null;
    /**
     * MIB operations of the shared SNMP target; convertToEnumeratedInteger uses them to turn
     * enumerated values into labels and falls back to the raw value when this is null.
     */
    MibOperations mibops = null;
    HardwareMonitoringScheduler hwSchd = null;
    /**
     * Static, yet reassigned by every constructor call; each SNMP request made in this class
     * increments its hardware poll counter. The static checkIfHwLocationOidisImplemented uses it
     * too, so an instance must have been constructed before that method is called.
     */
    private static DataCollectionAudit audit = null;
    
    /**
     * Last SNMP error text, set whenever a walk returns nothing. Nothing here clears it, so the
     * watchdog failure message can carry an error from an earlier request or an earlier device.
     */
    String error = null;
    
    /**
     * A failure to get the scheduler is only printed and leaves hwSchd null; collectData then
     * throws inside its own try, and no batch is polled.
     */
    public HWProvider() {
        mibops = PureServerUtils.getSnmpTarget().getMibOperations();
        sutil = new HardwareSensorUtil();
        try {
            hwSchd = HardwareMonitoringScheduler.getInstance();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        audit = DataCollectionAudit.getInstance();
    }

    /**
     * Runs one poll for one device: name is the polled data's name and selects the vendor routine,
     * while the device type chooses among the Cisco routines. Timing is recorded only when the
     * polled data has statistics enabled; otherwise pinfo stays null and every timing call further
     * down is skipped.
     */
    public void collectHardwareData(final SnmpNode nd, final String name, final PolledData pd) {
        final long moid = nd.getMoID();
        // Lower-cased once so the substring checks on the type ignore case.
        final String type = nd.getType().toLowerCase();
        PollingInfo pinfo = null;
        if (pd.isStatsEnabled()) {
            // Built from this polled data, so its schedule time is the one pollHardwareData has
            // just set; its minimum ID is the polled data ID.
            pinfo = new PollingInfo(pd.getScheduleTime(), pd.getProtocol(), pd.getAgent(), pd.getName(), pd.getPeriod());
            pinfo.setMinID(pd.getId());
        }
        // A moid of -1 skips the device entirely, with no store and no watchdog update.
        if (moid != -1) {
            String hwManufacturer = null;
            // Juniper returns early, which skips the threshold write at the end of this method;
            // doDeepCollectionForJuniper performs its own write.
            if (name.equalsIgnoreCase("HardwareMonitoring_Juniper_Device")) {
                final Vector v = collectDataForJuniperDevice(nd, pinfo);
                doDeepCollectionForJuniper(nd, v, pinfo, pd.getId());
                return;
            }
            // An unrecognised name yields an empty string, so none of the vendor branches below
            // match it.
            hwManufacturer = this.getHardwareManufacturer(name);
            if (hwManufacturer.equalsIgnoreCase("HP")) {
                this.collectDataForHPDevice(nd, name, hwManufacturer, pinfo, pd.getId());
            }
            if (hwManufacturer.equalsIgnoreCase("Dell")) {
                this.collectDataForDellDevice(nd, name, hwManufacturer, pinfo, pd.getId());
            }
            if (hwManufacturer.equalsIgnoreCase("Cisco")) {
                // Cisco devices are split by type substring: asa walks one table and isr, asr or
                // ncs another to find sensor indexes, nexus has its own routine, and every other
                // Cisco type polls the fixed tables. The order matters, e.g. a type containing
                // both asa and nexus takes the asa path.
                if (type.contains("asa")) {
                    final HashMap<Integer, Vector> dataMap = this.getIndexForCiscoDevices(".1.3.6.1.2.1.99.1.1.1.1", nd);
                    this.doDeepCollectionForCiscoDevices(nd, dataMap, pinfo, pd.getId());
                }
                else if (type.contains("isr") || type.contains("asr") || type.contains("ncs")) {
                    final HashMap<Integer, Vector> dataMap = this.getIndexForCiscoDevices(".1.3.6.1.4.1.9.9.91.1.1.1.1.1", nd);
                    this.doDeepCollectionForCiscoDevices(nd, dataMap, pinfo, pd.getId());
                }
                else if (type.contains("nexus")) {
                    this.collectDataForNexusDevice(nd, name, hwManufacturer, pinfo, pd.getId());
                }
                else {
                    this.collectDataForCiscoDevice(nd, name, hwManufacturer, pinfo, pd.getId());
                }
            }
            // Chosen by device type, not by manufacturer, so it runs for any monitor name whose
            // type contains check point, with hwManufacturer possibly empty, and can run in
            // addition to a vendor branch above.
            if (type.contains("check point") || type.contains("checkpoint")) {
                this.collectDataForCheckPointDevice(nd, name, hwManufacturer, pinfo, pd.getId());
            }
            if (hwManufacturer.equalsIgnoreCase("Supermicro")) {
                final Vector v = this.collectDataforSupermicroDevice(nd, pinfo);
                this.doDeepCollectionForSupermicro(nd, v, pinfo);
            }
            if (hwManufacturer.equalsIgnoreCase("Hewlett-Packard")) {
                this.collectDataForHPNetworkDevice(nd, name, hwManufacturer, pinfo);
            }
            // Writes the overall poll timing once per device after the vendor routine; the Cisco
            // index path, the HP switch path and the Supermicro path have already written it once
            // inside their own routines.
            if (pinfo != null) {
                try {
                    PollDataCollAudit.getInstance().checkThresholdAndWrite(pinfo, System.currentTimeMillis(), System.currentTimeMillis(), (boolean)Boolean.TRUE);
                }
                catch (Exception exTest) {
                    exTest.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Stores each category found by the index walk and reports the outcome to the watchdog. A
     * category without indexes sends no request, and oidFailure is incremented once per category
     * that had indexes, so it ends at zero only when the walk found no fan, temperature or power
     * sensors, either because the device did not answer or because no row matched.
     */
    private void doDeepCollectionForCiscoDevices(final SnmpNode nd, final HashMap<Integer, Vector> dataMap, final PollingInfo pinfo, final long hwPollID) {
        int oidFailure = 0;
        try {
            // One timestamp serves all three categories, while each sub polling info below gets
            // its own schedule time.
            long schTime = System.currentTimeMillis();
            Timestamp st = new Timestamp(schTime);
            PolledData pd = new PolledData();
            // The map always holds all three keys, so these lookups return a list, possibly empty,
            // rather than null.
            final Vector fanindex = dataMap.get(CISCO_ENTITY_FAN);
            if (fanindex.size() > 0) {
                pd.setName("fan");
                pd.setLogFile("rpm");
                String category = "fan";
                String units = "rpm";
                // Each category gets its own sub polling info, so its request and store times are
                // kept apart from the other categories.
                PollingInfo pinfo2 = (pinfo != null) ? pinfo.getSubPollingInfo(schTime, category) : null;
                storeDataForCiscoDevices(fanindex, category, units, nd, st, pinfo2);
                oidFailure += 1;
            }
            final Vector temperatureindex = dataMap.get(CISCO_ENTITY_TEMP);
            if (temperatureindex.size() > 0) {
                schTime = System.currentTimeMillis();
                pd.setName("temperature");
                pd.setLogFile("degrees c");
                String category = "temperature";
                String units = "degrees c";
                PollingInfo pinfo2 = (pinfo != null) ? pinfo.getSubPollingInfo(schTime, category) : null;
                storeDataForCiscoDevices(temperatureindex, category, units, nd, st, pinfo2);
                oidFailure += 1;
            }
            final Vector powerindex = dataMap.get(CISCO_ENTITY_POWER);
            if (powerindex.size() > 0) {
                schTime = System.currentTimeMillis();
                pd.setName("power");
                pd.setLogFile("watts");
                String category = "power";
                String units = "watts";
                PollingInfo pinfo2 = (pinfo != null) ? pinfo.getSubPollingInfo(schTime, category) : null;
                storeDataForCiscoDevices(powerindex, category, units, nd, st, pinfo2);
                oidFailure += 1;
            }
            if (pinfo != null) {
                pinfo.setStoreTime(System.currentTimeMillis());
                try {
                    PollDataCollAudit.getInstance().checkThresholdAndWrite(pinfo, System.currentTimeMillis(), pinfo.getStoreTime(), (boolean)Boolean.TRUE);
                }
                catch (Exception exTest) {
                    HardwareLogger.error("HWProvider :: doDeepCollectionForCiscoDevices : Exception during PollDataCollAudit for Cisco ASA/ASR/ISR devices - " + exTest.getMessage(), exTest);
                }
            }
            // Zero categories with sensors logs a failure with the last stored error text or a
            // default message; any non-empty category resumes the failed polled data.
            if (FailedPDUtil.isWatchDogEnabled()) {
                if (oidFailure == 0) {
                    DataCollectionAudit.getInstance().logFailureUsingPollID(hwPollID, (error != null && !error.equals(""))?error:"SNMP response not received", true, 31);
                }
                else {
                    FailedPDUtil.getInstance().resumeFailedPD(hwPollID);
                }
            }
        }
        catch (Exception ex) {
            HardwareLogger.error("HWProvider :: doDeepCollectionForCiscoDevices : Exception while spliting category polls for Cisco ASA/ASR/ISR devices - " + ex.getMessage(), ex);
        }
    }
    
    /**
     * Null-safe setter used after each category, so a missing PollingInfo needs no check at the
     * call sites.
     */
    private void setPollCollectionTime(final long t, final PollingInfo pinfo) {
        if (pinfo != null) {
            pinfo.setCollectionTime(t);
        }
    }
    
    /**
     * Polls one three-column table through getValues and passes the resulting parallel arrays to
     * StoreData. getValues returns either nothing or all four arrays in the order index, value,
     * status, enumerated status, which the unpacking below relies on. An empty result, from a
     * failed walk or a walk with no rows, returns false without touching the database and is
     * counted as a failure by the caller.
     */
    private boolean pollAndStoreData(final SnmpNode nd, final String[] oids, final String hwManufacturer, final String category, final String units, final boolean isInstanceDescr, final Timestamp st, final PollingInfo pinfo) {
        final Vector v = this.getValues(nd, oids, hwManufacturer, category, units, isInstanceDescr, pinfo);
        if (!v.isEmpty()) {
            final String[] index = (String[])v.elementAt(0);
            final String[] status = (String[])v.elementAt(2);
            final String[] val = (String[])v.elementAt(1);
            final String[] enumeratedStatus = (String[])v.elementAt(3);
            if (pinfo != null) {
                // The store time is stamped before StoreData runs, so it marks the start of
                // storing rather than its end.
                pinfo.setStoreTime(System.currentTimeMillis());
            }
            this.StoreData(nd.getMoID(), category, units, index, status, val, st, enumeratedStatus);
            return true;
        }
        return false;
    }
    
    /**
     * Polls four fixed tables in turn, temperature, voltage, fan and power, each read as name,
     * value and status columns, and counts the tables that return nothing. Only when all four fail
     * is a failure logged; a single answering table resumes the polled data. For fan and power
     * getValues blanks the value later, so only names and statuses are stored for them.
     */
    private void collectDataForCiscoDevice(final SnmpNode nd, final String name, final String hwManufacturer, final PollingInfo pinfo, final long hwPollID) {
        // One timestamp is shared by all four tables, so their statistics rows carry the same
        // collection time.
        Timestamp st = new Timestamp(System.currentTimeMillis());
        long schTime = System.currentTimeMillis();
        String category = "temperature";
        String units = "degrees c";
        boolean isInstanceDescr = false;
        boolean isPollSucceed = true;
        int oidSetCount = 4;
        int failureCount = 0;
        // Members of a switch stack take sensor names from the enumerated label of the first
        // column, which getValues uses when isInstanceDescr is true; this applies to all four
        // tables.
        final boolean isSwitchStack = SwitchStackUtil.getInstance().isSwitchStackDevice(nd.getMoID());
        if (isSwitchStack) {
            isInstanceDescr = true;
        }
        String[] toids = { ".1.3.6.1.4.1.9.9.13.1.3.1.2", ".1.3.6.1.4.1.9.9.13.1.3.1.3", ".1.3.6.1.4.1.9.9.13.1.3.1.6" };
        // pinfo2 is null whenever statistics are off, and both pollAndStoreData and
        // setPollCollectionTime accept that.
        PollingInfo pinfo2 = (pinfo != null) ? pinfo.getSubPollingInfo(schTime, category) : null;
        isPollSucceed = this.pollAndStoreData(nd, toids, hwManufacturer, category, units, isInstanceDescr, st, pinfo2);
        if (!isPollSucceed) {
            ++failureCount;
        }
        // Stamped only after StoreData has returned for this table, so the collection time covers
        // the request and the store.
        this.setPollCollectionTime(System.currentTimeMillis(), pinfo2);
        schTime = System.currentTimeMillis();
        category = "voltage";
        units = "volts";
        final String[] voids = { ".1.3.6.1.4.1.9.9.13.1.2.1.2", ".1.3.6.1.4.1.9.9.13.1.2.1.3", ".1.3.6.1.4.1.9.9.13.1.2.1.7" };
        pinfo2 = ((pinfo != null) ? pinfo.getSubPollingInfo(schTime, category) : null);
        isPollSucceed = this.pollAndStoreData(nd, voids, hwManufacturer, category, units, isInstanceDescr, st, pinfo2);
        if (!isPollSucceed) {
            ++failureCount;
        }
        this.setPollCollectionTime(System.currentTimeMillis(), pinfo2);
        schTime = System.currentTimeMillis();
        category = "fan";
        units = "rpm";
        final String[] foids = { ".1.3.6.1.4.1.9.9.13.1.4.1.2", ".1.3.6.1.4.1.9.9.13.1.4.1.3", ".1.3.6.1.4.1.9.9.13.1.4.1.3" };
        pinfo2 = ((pinfo != null) ? pinfo.getSubPollingInfo(schTime, category) : null);
        isPollSucceed = this.pollAndStoreData(nd, foids, hwManufacturer, category, units, isInstanceDescr, st, pinfo2);
        if (!isPollSucceed) {
            ++failureCount;
        }
        this.setPollCollectionTime(System.currentTimeMillis(), pinfo2);
        schTime = System.currentTimeMillis();
        category = "power";
        units = "watts";
        final String[] pooids = { ".1.3.6.1.4.1.9.9.13.1.5.1.2", ".1.3.6.1.4.1.9.9.13.1.5.1.3", ".1.3.6.1.4.1.9.9.13.1.5.1.3" };
        pinfo2 = ((pinfo != null) ? pinfo.getSubPollingInfo(schTime, category) : null);
        isPollSucceed = this.pollAndStoreData(nd, pooids, hwManufacturer, category, units, isInstanceDescr, st, pinfo2);
        if (!isPollSucceed) {
            ++failureCount;
        }
        this.setPollCollectionTime(System.currentTimeMillis(), pinfo2);
        // oidSetCount must equal the number of tables polled above; with four tables, failureCount
        // 4 logs the failure and any count from 0 to 3 resumes the polled data.
        if (FailedPDUtil.isWatchDogEnabled()) {
            if (oidSetCount == failureCount) {
                DataCollectionAudit.getInstance().logFailureUsingPollID(hwPollID, (error != null && !error.equals(""))?error:"SNMP response not received", true, 31);
            }
            else {
                FailedPDUtil.getInstance().resumeFailedPD(hwPollID);
            }
        }
    }
    
    /**
     * Polls seven fixed tables in the order temperature, fan, processors, power, voltage, disk
     * array data and battery, counting those that return nothing. getValues divides these
     * temperatures by ten and blanks battery values, so batteries produce status rows but never
     * statistics rows.
     */
    private void collectDataForDellDevice(final SnmpNode nd, final String name, final String hwManufacturer, final PollingInfo pinfo, final long hwPollID) {
        Timestamp st = new Timestamp(System.currentTimeMillis());
        String category = "temperature";
        String units = "degrees c";
        boolean isInstanceDescr = false;
        boolean isPollSucceed = true;
        // Must equal the seven tables below; failureCount reaching 7 is the only case logged as a
        // failure, and anything less resumes the polled data.
        int oidSetCount = 7;
        int failureCount = 0;
        long schTime = System.currentTimeMillis();
        String[] toids = { ".1.3.6.1.4.1.674.10892.1.700.20.1.8", ".1.3.6.1.4.1.674.10892.1.700.20.1.6", ".1.3.6.1.4.1.674.10892.1.700.20.1.5" };
        PollingInfo pinfo2 = (pinfo != null) ? pinfo.getSubPollingInfo(schTime, category) : null;
        isPollSucceed = this.pollAndStoreData(nd, toids, hwManufacturer, category, units, isInstanceDescr, st, pinfo2);
        this.setPollCollectionTime(System.currentTimeMillis(), pinfo2);
        if (!isPollSucceed) {
            ++failureCount;
        }
        schTime = System.currentTimeMillis();
        category = "fan";
        units = "rpm";
        final String[] foids = { ".1.3.6.1.4.1.674.10892.1.700.12.1.8", ".1.3.6.1.4.1.674.10892.1.700.12.1.6", ".1.3.6.1.4.1.674.10892.1.700.12.1.5" };
        pinfo2 = ((pinfo != null) ? pinfo.getSubPollingInfo(schTime, category) : null);
        isPollSucceed = this.pollAndStoreData(nd, foids, hwManufacturer, category, units, isInstanceDescr, st, pinfo2);
        this.setPollCollectionTime(System.currentTimeMillis(), pinfo2);
        if (!isPollSucceed) {
            ++failureCount;
        }
        schTime = System.currentTimeMillis();
        category = "processors";
        units = "mhz";
        final String[] poids = { ".1.3.6.1.4.1.674.10892.1.1100.30.1.23", ".1.3.6.1.4.1.674.10892.1.1100.30.1.11", ".1.3.6.1.4.1.674.10892.1.1100.30.1.5" };
        // Turned on only for processors and back off before power, so the remaining tables use the
        // first column's raw value as the sensor name.
        isInstanceDescr = true;
        pinfo2 = ((pinfo != null) ? pinfo.getSubPollingInfo(schTime, category) : null);
        isPollSucceed = this.pollAndStoreData(nd, poids, hwManufacturer, category, units, isInstanceDescr, st, pinfo2);
        this.setPollCollectionTime(System.currentTimeMillis(), pinfo2);
        if (!isPollSucceed) {
            ++failureCount;
        }
        schTime = System.currentTimeMillis();
        category = "power";
        units = "watts";
        final String[] pooids = { ".1.3.6.1.4.1.674.10892.1.600.60.1.6", ".1.3.6.1.4.1.674.10892.1.600.60.1.9", ".1.3.6.1.4.1.674.10892.1.600.60.1.5" };
        isInstanceDescr = false;
        pinfo2 = ((pinfo != null) ? pinfo.getSubPollingInfo(schTime, category) : null);
        isPollSucceed = this.pollAndStoreData(nd, pooids, hwManufacturer, category, units, isInstanceDescr, st, pinfo2);
        this.setPollCollectionTime(System.currentTimeMillis(), pinfo2);
        if (!isPollSucceed) {
            ++failureCount;
        }
        schTime = System.currentTimeMillis();
        category = "voltage";
        units = "volts";
        final String[] voids = { ".1.3.6.1.4.1.674.10892.1.600.20.1.8", ".1.3.6.1.4.1.674.10892.1.600.20.1.6", ".1.3.6.1.4.1.674.10892.1.600.20.1.5" };
        pinfo2 = ((pinfo != null) ? pinfo.getSubPollingInfo(schTime, category) : null);
        isPollSucceed = this.pollAndStoreData(nd, voids, hwManufacturer, category, units, isInstanceDescr, st, pinfo2);
        this.setPollCollectionTime(System.currentTimeMillis(), pinfo2);
        if (!isPollSucceed) {
            ++failureCount;
        }
        schTime = System.currentTimeMillis();
        category = "disk array data";
        units = "mb";
        final String[] doids = { ".1.3.6.1.4.1.674.10893.1.20.130.4.1.2", ".1.3.6.1.4.1.674.10893.1.20.130.4.1.17", ".1.3.6.1.4.1.674.10893.1.20.130.4.1.4" };
        pinfo2 = ((pinfo != null) ? pinfo.getSubPollingInfo(schTime, category) : null);
        isPollSucceed = this.pollAndStoreData(nd, doids, hwManufacturer, category, units, isInstanceDescr, st, pinfo2);
        this.setPollCollectionTime(System.currentTimeMillis(), pinfo2);
        if (!isPollSucceed) {
            ++failureCount;
        }
        schTime = System.currentTimeMillis();
        category = "battery";
        units = "na";
        final String[] coids = { ".1.3.6.1.4.1.674.10892.1.600.50.1.7", ".1.3.6.1.4.1.674.10892.1.600.50.1.4", ".1.3.6.1.4.1.674.10892.1.600.50.1.5" };
        pinfo2 = ((pinfo != null) ? pinfo.getSubPollingInfo(schTime, category) : null);
        isPollSucceed = this.pollAndStoreData(nd, coids, hwManufacturer, category, units, isInstanceDescr, st, pinfo2);
        this.setPollCollectionTime(System.currentTimeMillis(), pinfo2);
        if (!isPollSucceed) {
            ++failureCount;
        }
        if (FailedPDUtil.isWatchDogEnabled()) {
            if (oidSetCount == failureCount) {
                DataCollectionAudit.getInstance().logFailureUsingPollID(hwPollID, (error != null && !error.equals(""))?error:"SNMP response not received", true, 31);
            }
            else {
                FailedPDUtil.getInstance().resumeFailedPD(hwPollID);
            }
        }
    }
    
    /**
     * Polls seven tables: temperature, fan, processors, power, partition details, memory and disk
     * array data. For temperature and fans it first probes whether a preferred name column
     * answers; if so names come from it, otherwise from a fallback column whose enumerated label
     * is used. getValues prefixes memory names with Board and renames a disk named by the text
     * null to Disk.
     */
    private void collectDataForHPDevice(final SnmpNode nd, final String name, final String hwManufacturer, final PollingInfo pinfo, final long hwPollID) {
        Timestamp st = new Timestamp(System.currentTimeMillis());
        String category = "temperature";
        String units = "degrees c";
        // Each probe is a separate walk made before the table's own walk, so this path sends nine
        // walks per poll: two probes and seven tables.
        boolean isPresent = checkIfHwLocationOidisImplemented(nd, ".1.3.6.1.4.1.232.6.2.6.8.1.8");
        String[] oids = new String[3];
        boolean isInstanceDescr = false;
        boolean isPollSucceed = true;
        // This must match the seven calls to pollAndStoreData that follow, because that count
        // decides between failure and resume.
        int oidSetCount = 7;
        int failureCount = 0;
        long schTime = System.currentTimeMillis();
        if (isPresent) {
            oids[0] = ".1.3.6.1.4.1.232.6.2.6.8.1.8";
        }
        else {
            oids[0] = ".1.3.6.1.4.1.232.6.2.6.8.1.3";
            isInstanceDescr = true;
        }
        oids[1] = ".1.3.6.1.4.1.232.6.2.6.8.1.4";
        oids[2] = ".1.3.6.1.4.1.232.6.2.6.8.1.6";
        PollingInfo pinfo2 = (pinfo != null) ? pinfo.getSubPollingInfo(schTime, category) : null;
        isPollSucceed = this.pollAndStoreData(nd, oids, hwManufacturer, category, units, isInstanceDescr, st, pinfo2);
        this.setPollCollectionTime(System.currentTimeMillis(), pinfo2);
        if (!isPollSucceed) {
            ++failureCount;
        }
        schTime = System.currentTimeMillis();
        category = "fan";
        units = "rpm";
        isPresent = false;
        isPresent = checkIfHwLocationOidisImplemented(nd, ".1.3.6.1.4.1.232.6.2.6.7.1.11");
        String[] foids = new String[3];
        isInstanceDescr = false;
        // The probe decides both the name and the value column for fans, while the status column
        // is the same either way; only the fallback pair uses the enumerated label for names.
        if (isPresent) {
            foids[0] = ".1.3.6.1.4.1.232.6.2.6.7.1.11";
            foids[1] = ".1.3.6.1.4.1.232.6.2.6.7.1.12";
        }
        else {
            foids[0] = ".1.3.6.1.4.1.232.6.2.6.7.1.3";
            foids[1] = ".1.3.6.1.4.1.232.6.2.6.7.1.6";
            isInstanceDescr = true;
        }
        foids[2] = ".1.3.6.1.4.1.232.6.2.6.7.1.9";
        pinfo2 = ((pinfo != null) ? pinfo.getSubPollingInfo(schTime, category) : null);
        isPollSucceed = this.pollAndStoreData(nd, foids, hwManufacturer, category, units, isInstanceDescr, st, pinfo2);
        this.setPollCollectionTime(System.currentTimeMillis(), pinfo2);
        if (!isPollSucceed) {
            ++failureCount;
        }
        schTime = System.currentTimeMillis();
        category = "processors";
        units = "mhz";
        final String[] poids = new String[3];
        isInstanceDescr = true;
        poids[0] = ".1.3.6.1.4.1.232.1.2.2.1.1.3";
        poids[1] = ".1.3.6.1.4.1.232.1.2.2.1.1.4";
        poids[2] = ".1.3.6.1.4.1.232.1.2.2.1.1.6";
        pinfo2 = ((pinfo != null) ? pinfo.getSubPollingInfo(schTime, category) : null);
        isPollSucceed = this.pollAndStoreData(nd, poids, hwManufacturer, category, units, isInstanceDescr, st, pinfo2);
        this.setPollCollectionTime(System.currentTimeMillis(), pinfo2);
        if (!isPollSucceed) {
            ++failureCount;
        }
        schTime = System.currentTimeMillis();
        category = "power";
        units = "watts";
        final String[] pooids = new String[3];
        isInstanceDescr = false;
        pooids[0] = ".1.3.6.1.4.1.232.6.2.9.3.1.11";
        pooids[1] = ".1.3.6.1.4.1.232.6.2.9.3.1.8";
        pooids[2] = ".1.3.6.1.4.1.232.6.2.9.3.1.4";
        pinfo2 = ((pinfo != null) ? pinfo.getSubPollingInfo(schTime, category) : null);
        isPollSucceed = this.pollAndStoreData(nd, pooids, hwManufacturer, category, units, isInstanceDescr, st, pinfo2);
        this.setPollCollectionTime(System.currentTimeMillis(), pinfo2);
        if (!isPollSucceed) {
            ++failureCount;
        }
        schTime = System.currentTimeMillis();
        category = "partition details";
        units = "na";
        final String[] doids = new String[3];
        isInstanceDescr = false;
        doids[0] = ".1.3.6.1.4.1.232.11.2.4.1.1.2";
        doids[1] = ".1.3.6.1.4.1.232.11.2.4.1.1.5";
        doids[2] = ".1.3.6.1.4.1.232.11.2.4.1.1.8";
        pinfo2 = ((pinfo != null) ? pinfo.getSubPollingInfo(schTime, category) : null);
        isPollSucceed = this.pollAndStoreData(nd, doids, hwManufacturer, category, units, isInstanceDescr, st, pinfo2);
        this.setPollCollectionTime(System.currentTimeMillis(), pinfo2);
        if (!isPollSucceed) {
            ++failureCount;
        }
        schTime = System.currentTimeMillis();
        category = "memory";
        units = "mb";
        final String[] moids = new String[3];
        isInstanceDescr = false;
        moids[0] = ".1.3.6.1.4.1.232.6.2.14.12.1.3";
        moids[1] = ".1.3.6.1.4.1.232.6.2.14.12.1.9";
        moids[2] = ".1.3.6.1.4.1.232.6.2.14.12.1.11";
        pinfo2 = ((pinfo != null) ? pinfo.getSubPollingInfo(schTime, category) : null);
        isPollSucceed = this.pollAndStoreData(nd, moids, hwManufacturer, category, units, isInstanceDescr, st, pinfo2);
        this.setPollCollectionTime(System.currentTimeMillis(), pinfo2);
        if (!isPollSucceed) {
            ++failureCount;
        }
        schTime = System.currentTimeMillis();
        category = "disk array data";
        units = "mb";
        final String[] aoids = new String[3];
        aoids[0] = ".1.3.6.1.4.1.232.3.2.5.1.1.64";
        aoids[1] = ".1.3.6.1.4.1.232.3.2.5.1.1.45";
        aoids[2] = ".1.3.6.1.4.1.232.3.2.5.1.1.6";
        pinfo2 = ((pinfo != null) ? pinfo.getSubPollingInfo(schTime, category) : null);
        // disk array data reuses isInstanceDescr as last set for memory, which is false.
        isPollSucceed = this.pollAndStoreData(nd, aoids, hwManufacturer, category, units, isInstanceDescr, st, pinfo2);
        this.setPollCollectionTime(System.currentTimeMillis(), pinfo2);
        if (!isPollSucceed) {
            ++failureCount;
        }
        if (FailedPDUtil.isWatchDogEnabled()) {
            if (oidSetCount == failureCount) {
                DataCollectionAudit.getInstance().logFailureUsingPollID(hwPollID, (error != null && !error.equals(""))?error:"SNMP response not received", true, 31);
            }
            else {
                FailedPDUtil.getInstance().resumeFailedPD(hwPollID);
            }
        }
    }
    
    /**
     * Stores power and fan through pollAndStoreNexusData, then finds temperature sensors with the
     * same index walk used for isr and asr types. failureCount starts at 1, counting temperature
     * as failed until its sensors are found: each failed poll adds one and finding temperature
     * indexes removes one, so it reaches oidSetCount 3 only when both polls fail and the walk
     * finds no temperature sensors.
     */
    private void collectDataForNexusDevice(final SnmpNode nd, final String name, final String hwManufacturer, final PollingInfo pinfo, final long hwPollID) {
        Timestamp st = new Timestamp(System.currentTimeMillis());
        String category = "power";
        String units = "watts";
        boolean isInstanceDescr = false;
        boolean isPollSucceed = true;
        int oidSetCount = 3;
        int failureCount = 1;
        String[] toids = { ".1.3.6.1.4.1.9.9.117.1.1.2.1.1", ".1.3.6.1.4.1.9.9.117.1.1.2.1.2", ".1.3.6.1.4.1.9.9.117.1.1.2.1.3" };
        PollingInfo pinfo2 = (pinfo != null) ? pinfo.getSubPollingInfo(st.getTime(), category) : null;
        isPollSucceed = this.pollAndStoreNexusData(nd, toids, hwManufacturer, category, units, isInstanceDescr, st, nd.getType(), pinfo2);
        if (pinfo2 != null) {
            pinfo2.setCollectionTime(System.currentTimeMillis());
        }
        if (!isPollSucceed) {
            ++failureCount;
        }
        long schTime = System.currentTimeMillis();
        category = "fan";
        units = "rpm";
        // All three OIDs are the same column, so for fans the name, value and status come from one
        // column; pollAndStoreNexusData then renames the sensors fan.0, fan.1 and so on, and
        // getValues blanks Cisco fan values.
        toids = new String[] { ".1.3.6.1.4.1.9.9.117.1.4.1.1.1", ".1.3.6.1.4.1.9.9.117.1.4.1.1.1", ".1.3.6.1.4.1.9.9.117.1.4.1.1.1" };
        pinfo2 = ((pinfo != null) ? pinfo.getSubPollingInfo(schTime, category) : null);
        isPollSucceed = this.pollAndStoreNexusData(nd, toids, hwManufacturer, category, units, isInstanceDescr, st, nd.getType(), pinfo2);
        if (pinfo2 != null) {
            pinfo2.setCollectionTime(System.currentTimeMillis());
        }
        if (!isPollSucceed) {
            ++failureCount;
        }
        final HashMap<Integer, Vector> dataMap = this.getIndexForCiscoDevices(".1.3.6.1.4.1.9.9.91.1.1.1.1.1", nd);
        final Vector temperatureindex = dataMap.get(CISCO_ENTITY_TEMP);
        if (temperatureindex.size() > 0) {
            final PolledData pd = new PolledData();
            pd.setName("temperature");
            pd.setLogFile("degrees c");
            category = "temperature";
            units = "degrees c";
            // The temperature sub polling info reuses schTime from the fan step, and storing uses
            // the timestamp taken at the start of the method.
            pinfo2 = ((pinfo != null) ? pinfo.getSubPollingInfo(schTime, category) : null);
            storeDataForCiscoDevices(temperatureindex, category, units, nd, st, pinfo2);
            --failureCount;
        }
        if (FailedPDUtil.isWatchDogEnabled()) {
            if (oidSetCount == failureCount) {
                DataCollectionAudit.getInstance().logFailureUsingPollID(hwPollID, (error != null && !error.equals(""))?error:"SNMP response not received", true, 31);
            }
            else {
                FailedPDUtil.getInstance().resumeFailedPD(hwPollID);
            }
        }
    }
    
    /**
     * Sends one GET per sensor index for its name, status and value, appending the index suffix to
     * each base OID, and stores all answers in one StoreData call. The sensor name is the returned
     * name plus the suffix, e.g. name Inlet and suffix .1004 give Inlet.1004. ASA types read
     * status and value from other bases. Any exception ends the loop and is only logged, so
     * nothing is stored for this category.
     */
    private void storeDataForCiscoDevices(final Vector sensorIndex, final String category, final String units, final SnmpNode nd, final Timestamp st, final PollingInfo pinfo) {
        try {
            final String moType = nd.getType().toLowerCase();
            final SnmpTarget target = this.createSnmpTarget(nd);
            final Vector val = new Vector();
            final Vector index = new Vector();
            final Vector status = new Vector();
            final Vector enumeratedStatus = new Vector();
            for (int i = 0; i < sensorIndex.size(); ++i) {
                final String indexStr = (String)sensorIndex.elementAt(i);
                final String parameteroid = ".1.3.6.1.2.1.47.1.1.1.1.7" + indexStr;
                String statusoid = ".1.3.6.1.4.1.9.9.91.1.1.1.1.5" + indexStr;
                String valOid = ".1.3.6.1.4.1.9.9.91.1.1.1.1.4" + indexStr;
                if (moType.contains("asa")) {
                    statusoid = ".1.3.6.1.2.1.99.1.1.1.5" + indexStr;
                    valOid = ".1.3.6.1.2.1.99.1.1.1.4" + indexStr;
                }
                final String[] oids = { parameteroid, statusoid, valOid };
                target.setObjectIDList(oids);
                audit.incrementHardwareSNMPPollCount();
                final SnmpVarBind[] res = target.snmpGetVariableBindings();
                if (pinfo != null) {
                    final long t1 = System.currentTimeMillis();
                    pinfo.setReqProcessOffset(t1, System.currentTimeMillis(), (boolean)Boolean.TRUE);
                    pinfo.setReqToDevTime(t1);
                }
                // Version 0 needs a non-empty answer; other targets continue only when the version
                // is 1 or 3 and the error index is zero. A skipped sensor is missing from the name
                // list, so deleteSensorName removes its stored row.
                if (res != null && res.length > 0 && target.getSnmpVersion() == 0) {
                    index.addElement(res[0].getVariable().toString() + indexStr);
                    final String sts = getStatus(res[1].getVariable().toString(), "Cisco", category, nd.getType().toLowerCase());
                    status.addElement(sts);
                    final String enumeratedSts = this.convertToEnumeratedInteger(res[1]);
                    enumeratedStatus.addElement(enumeratedSts);
                    final String value = res[2].getVariable().toString();
                    val.addElement(value);
                }
                else {
                    if ((target.getSnmpVersion() != 1 && target.getSnmpVersion() != 3) || target.getErrorIndex() != 0) {
                        continue;
                    }
                    index.addElement(res[0].getVariable().toString() + indexStr);
                    final String sts = getStatus(res[1].getVariable().toString(), "Cisco", category, nd.getType().toLowerCase());
                    status.addElement(sts);
                    final String enumeratedSts = this.convertToEnumeratedInteger(res[1]);
                    enumeratedStatus.addElement(enumeratedSts);
                    final String value = res[2].getVariable().toString();
                    val.addElement(value);
                }
            }
            if (pinfo != null) {
                pinfo.setStoreTime(System.currentTimeMillis());
            }
            // The four vectors grow together, one element per answered sensor, so the copied
            // arrays line up position by position as StoreData requires.
            this.StoreData(nd.getMoID(), category, units, Arrays.asList(index.toArray()).<String>toArray(new String[index.toArray().length]), Arrays.asList(status.toArray()).<String>toArray(new String[status.toArray().length]), Arrays.asList(val.toArray()).<String>toArray(new String[val.toArray().length]), st, Arrays.asList(enumeratedStatus.toArray()).<String>toArray(new String[enumeratedStatus.toArray().length]));
            target.releaseResources();
        }
        catch (Exception ex) {
            HardwareLogger.error("HWProvider :: storeDataForCiscoDevices : Exception while Storing Cisco Nexus/ASA/ASR/ISR data - " + ex.getMessage(), ex);
        }
    }
    
    /**
     * Walks one column and sorts its row suffixes into fan, temperature and power lists by each
     * row's integer value, using the CISCO_ENTITY constants; other values are ignored. The suffix
     * keeps its leading dot, e.g. a row at the base OID plus .1004 adds .1004, which callers
     * append to their own base OIDs. All three keys are put in the result even after an exception.
     */
    private HashMap<Integer, Vector> getIndexForCiscoDevices(final String oid, final SnmpNode nd) {
        final HashMap<Integer, Vector> toRet = new HashMap<>();
        final Vector fan = new Vector();
        final Vector temperature = new Vector();
        final Vector power = new Vector();
        try {
            final SnmpTarget target = this.createSnmpTarget(nd);
            target.setObjectID(oid);
            audit.incrementHardwareSNMPPollCount();
            final SnmpVarBind[][] varbind = target.snmpGetAllVariableBindings();
            if (varbind != null) {
                for (int i = 0; i < varbind.length; ++i) {
                    // Assumes the walked column holds integers; any other type throws, the catch
                    // prints it, and the lists gathered so far are still returned.
                    final int val = ((SnmpInt)varbind[i][0].getVariable()).intValue();
                    final String resoid = varbind[i][0].getObjectID().toString();
                    final String index = resoid.substring(oid.length());
                    if (val == CISCO_ENTITY_FAN) {
                        fan.add(index);
                    }
                    else if (val == CISCO_ENTITY_TEMP) {
                        temperature.add(index);
                    }
                    else {
                        if (val != CISCO_ENTITY_POWER) {
                            continue;
                        }
                        power.add(index);
                    }
                }
            }
            else {
                // A null walk stores the error text in the shared field, where the watchdog
                // failure message in the callers picks it up.
                error = target.getErrorString();
                HardwareLogger.debug("HWProvider :: Error in getting values from  device : " + nd.getName() + " for type : " + nd.getType() + ". Error : " + error);
            }
            target.releaseResources();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        toRet.put(CISCO_ENTITY_FAN, fan);
        toRet.put(CISCO_ENTITY_TEMP, temperature);
        toRet.put(CISCO_ENTITY_POWER, power);
        return toRet;
    }
    
    /**
     * Polls voltage, fan and temperature tables, taking a fresh timestamp for each, so their
     * statistics carry different collection times; all three failing logs a failure and anything
     * else resumes. hwManufacturer may be empty here, and getStatusFromMap looks it up like any
     * vendor name, falling back to the default map when it has no entry.
     */
    private void collectDataForCheckPointDevice(final SnmpNode nd, final String name, final String hwManufacturer, final PollingInfo pinfo, final long hwPollID) {
        Timestamp st = new Timestamp(System.currentTimeMillis());
        String category = "voltage";
        String units = "volts";
        boolean isInstanceDescr = false;
        boolean isPollSucceed = true;
        int oidSetCount = 3;
        int failureCount = 0;
        String[] voids = { ".1.3.6.1.4.1.2620.1.6.7.8.3.1.2", ".1.3.6.1.4.1.2620.1.6.7.8.3.1.3", ".1.3.6.1.4.1.2620.1.6.7.8.3.1.6" };
        PollingInfo pinfo2 = (pinfo != null) ? pinfo.getSubPollingInfo(st.getTime(), category) : null;
        isPollSucceed = this.pollAndStoreData(nd, voids, hwManufacturer, category, units, isInstanceDescr, st, pinfo2);
        if (!isPollSucceed) {
            ++failureCount;
        }
        this.setPollCollectionTime(System.currentTimeMillis(), pinfo2);
        st = new Timestamp(System.currentTimeMillis());
        category = "fan";
        units = "rpm";
        isInstanceDescr = false;
        String[] foids = { ".1.3.6.1.4.1.2620.1.6.7.8.2.1.2", ".1.3.6.1.4.1.2620.1.6.7.8.2.1.3", ".1.3.6.1.4.1.2620.1.6.7.8.2.1.6" };
        pinfo2 = ((pinfo != null) ? pinfo.getSubPollingInfo(st.getTime(), category) : null);
        isPollSucceed = this.pollAndStoreData(nd, foids, hwManufacturer, category, units, isInstanceDescr, st, pinfo2);
        if (!isPollSucceed) {
            ++failureCount;
        }
        this.setPollCollectionTime(System.currentTimeMillis(), pinfo2);
        st = new Timestamp(System.currentTimeMillis());
        category = "temperature";
        units = "degrees c";
        isInstanceDescr = false;
        String[] toids = { ".1.3.6.1.4.1.2620.1.6.7.8.1.1.2", ".1.3.6.1.4.1.2620.1.6.7.8.1.1.3", ".1.3.6.1.4.1.2620.1.6.7.8.1.1.6" };
        pinfo2 = ((pinfo != null) ? pinfo.getSubPollingInfo(st.getTime(), category) : null);
        isPollSucceed = this.pollAndStoreData(nd, toids, hwManufacturer, category, units, isInstanceDescr, st, pinfo2);
        if (!isPollSucceed) {
            ++failureCount;
        }
        this.setPollCollectionTime(System.currentTimeMillis(), pinfo2);
        if (FailedPDUtil.isWatchDogEnabled()) {
            if (oidSetCount == failureCount) {
                DataCollectionAudit.getInstance().logFailureUsingPollID(hwPollID, (error != null && !error.equals(""))?error:"SNMP response not received", true, 31);
            }
            else {
                FailedPDUtil.getInstance().resumeFailedPD(hwPollID);
            }
        }
    }
    
    /**
     * Maps a monitor name to the vendor string that the branches in collectHardwareData and the
     * severity map lookups use; matching ignores case and an unknown name gives an empty string.
     */
    private String getHardwareManufacturer(final String name) {
        String hwManufacturer = "";
        if (name.equalsIgnoreCase("HardwareMonitoring_DELL_Device")) {
            hwManufacturer = "Dell";
        }
        else if (name.equalsIgnoreCase("HardwareMonitoring_HP_Device")) {
            hwManufacturer = "HP";
        }
        else if (name.equalsIgnoreCase("HardwareMonitoring_Cisco_Device")) {
            hwManufacturer = "Cisco";
        }
        else if (name.equalsIgnoreCase("HardwareMonitoring_Juniper_Device")) {
            hwManufacturer = "Juniper";
        }
        else if (name.equalsIgnoreCase("HardwareMonitoring_Supermicro_Device")) {
            hwManufacturer = "Supermicro";
        }
        else if (name.equalsIgnoreCase("HardwareMonitoring_HPNetwork_Device")) {
            hwManufacturer = "Hewlett-Packard";
        }
        return hwManufacturer;
    }
    
    /**
     * Builds a target from the node's stored SNMP settings, with the host taken from
     * APIUtil.getPollUsing for the node name. Version text v2 maps to 1, v3 maps to 3 with user
     * and context name, and anything else maps to 0; the response checks in the store methods
     * compare against these numbers.
     */
    private SnmpTarget createSnmpTarget(final SnmpNode nd) {
        final SnmpTarget target = new SnmpTarget();
        final String host = APIUtil.getInstance().getPollUsing(nd.getName(), true);
        target.setTargetHost(host);
        target.setTargetPort(nd.getSnmpport());
        target.setCommunity(nd.getCommunity());
        target.setTimeout(nd.getSnmpTimeout());
        target.setRetries(nd.getSnmpRetries());
        final String version = nd.getVersion();
        if (version.equalsIgnoreCase("v2")) {
            target.setSnmpVersion(1);
        }
        else if (version.equalsIgnoreCase("v3")) {
            target.setSnmpVersion(3);
            target.setPrincipal(nd.getUserName());
            target.setContextName(nd.getContextName());
        }
        else {
            target.setSnmpVersion(0);
        }
        return target;
    }
    
    /**
     * Same per-sensor GET as the Cisco store, except that the name is the returned name alone,
     * without the index suffix. A value of 0 is stored as empty, so that sensor gets a status row
     * but no statistics row. Exceptions are not caught here and pass up through
     * doDeepCollectionForJuniper and collectHardwareData to pollHardwareData.
     */
    private void storeDataForJuniper(final Vector powerindex, final String category, final String units, final SnmpNode nd, final Timestamp st, final PollingInfo pinfo) {
        final SnmpTarget target = this.createSnmpTarget(nd);
        final Vector val = new Vector();
        final Vector index = new Vector();
        final Vector status = new Vector();
        final Vector enumeratedStatus = new Vector();
        for (int i = 0; i < powerindex.size(); ++i) {
            final String indexStr = (String)powerindex.elementAt(i);
            final String parameteroid = ".1.3.6.1.4.1.2636.3.1.13.1.5" + indexStr;
            final String statusoid = ".1.3.6.1.4.1.2636.3.1.13.1.6" + indexStr;
            final String tempOid = ".1.3.6.1.4.1.2636.3.1.13.1.7" + indexStr;
            final String[] oids = { parameteroid, statusoid, tempOid };
            final long t1 = System.currentTimeMillis();
            target.setObjectIDList(oids);
            audit.incrementHardwareSNMPPollCount();
            final SnmpVarBind[] res = target.snmpGetVariableBindings();
            if (pinfo != null) {
                pinfo.setReqProcessOffset(t1, System.currentTimeMillis(), (boolean)Boolean.TRUE);
                pinfo.setReqToDevTime(t1);
            }
            if (res != null && res.length > 0 && target.getSnmpVersion() == 0) {
                index.addElement(res[0].getVariable().toString());
                final String sts = getStatus(res[1].getVariable().toString(), "Juniper", category, nd.getType().toLowerCase());
                status.addElement(sts);
                final String enumeratedSts = this.convertToEnumeratedInteger(res[1]);
                enumeratedStatus.addElement(enumeratedSts);
                final String tempVal = res[2].getVariable().toString();
                if (tempVal.equalsIgnoreCase("0")) {
                    val.addElement("");
                }
                else {
                    val.addElement(tempVal);
                }
            }
            else {
                if ((target.getSnmpVersion() != 1 && target.getSnmpVersion() != 3) || target.getErrorIndex() != 0) {
                    continue;
                }
                index.addElement(res[0].getVariable().toString());
                final String sts = getStatus(res[1].getVariable().toString(), "Juniper", category, nd.getType().toLowerCase());
                status.addElement(sts);
                final String enumeratedSts = this.convertToEnumeratedInteger(res[1]);
                enumeratedStatus.addElement(enumeratedSts);
                final String tempVal = res[2].getVariable().toString();
                if (tempVal.equalsIgnoreCase("0")) {
                    val.addElement("");
                }
                else {
                    val.addElement(tempVal);
                }
            }
        }
        if (pinfo != null) {
            pinfo.setStoreTime(System.currentTimeMillis());
        }
        this.StoreData(nd.getMoID(), category, units, Arrays.asList(index.toArray()).<String>toArray(new String[index.toArray().length]), Arrays.asList(status.toArray()).<String>toArray(new String[status.toArray().length]), Arrays.asList(val.toArray()).<String>toArray(new String[val.toArray().length]), st, Arrays.asList(enumeratedStatus.toArray()).<String>toArray(new String[enumeratedStatus.toArray().length]));
        target.releaseResources();
    }
    
    /**
     * Expects the three lists from collectDataForJuniperDevice in the order power, fan,
     * temperature; any other size means the walk failed and is logged as a failure. After a
     * successful walk the polled data is resumed even if all three lists are empty. All three
     * categories share one timestamp.
     */
    private void doDeepCollectionForJuniper(final SnmpNode nd, final Vector v, final PollingInfo pinfo, final long hwPollID) {
        if (v.size() == 3) {
            long schTime = System.currentTimeMillis();
            Timestamp st = new Timestamp(System.currentTimeMillis());
            final Vector powerindex = (Vector)v.elementAt(0);
            PolledData pd = new PolledData();
            pd.setName("power");
            pd.setLogFile("watts");
            String category = "power";
            String units = "watts";
            PollingInfo pinfo2 = (pinfo != null) ? pinfo.getSubPollingInfo(schTime, category) : null;
            this.storeDataForJuniper(powerindex, category, units, nd, st, pinfo2);
            schTime = System.currentTimeMillis();
            final Vector fanindex = (Vector)v.elementAt(1);
            pd.setName("fan");
            pd.setLogFile("rpm");
            category = "fan";
            units = "rpm";
            pinfo2 = ((pinfo != null) ? pinfo.getSubPollingInfo(schTime, category) : null);
            this.storeDataForJuniper(fanindex, category, units, nd, st, pinfo2);
            schTime = System.currentTimeMillis();
            final Vector temperatureindex = (Vector)v.elementAt(2);
            pd.setName("temperature");
            pd.setLogFile("degrees c");
            category = "temperature";
            units = "degrees c";
            pinfo2 = ((pinfo != null) ? pinfo.getSubPollingInfo(schTime, category) : null);
            this.storeDataForJuniper(temperatureindex, category, units, nd, st, pinfo2);
            if (pinfo != null) {
                pinfo.setStoreTime(System.currentTimeMillis());
                try {
                    PollDataCollAudit.getInstance().checkThresholdAndWrite(pinfo, System.currentTimeMillis(), pinfo.getStoreTime(), (boolean)Boolean.TRUE);
                }
                catch (Exception exTest) {
                    exTest.printStackTrace();
                }
            }
            if (FailedPDUtil.isWatchDogEnabled()) {
                FailedPDUtil.getInstance().resumeFailedPD(hwPollID);
            }
        }
        else if (FailedPDUtil.isWatchDogEnabled()) {
            DataCollectionAudit.getInstance().logFailureUsingPollID(hwPollID, "SNMP response not received", true, 31);
        }
    }
    
    /**
     * Walks one column and sorts row suffixes by value: 7 into power, 13 into fan and 6 into
     * temperature, ignoring the rest. The result holds the three lists only when the walk returned
     * data and is empty otherwise, which is how doDeepCollectionForJuniper tells success from
     * failure.
     */
    private Vector collectDataForJuniperDevice(final SnmpNode nd, final PollingInfo pinfo) {
        final Vector toRet = new Vector();
        final SnmpTarget target = this.createSnmpTarget(nd);
        final String oid = ".1.3.6.1.4.1.2636.3.1.15.1.6";
        target.setObjectID(oid);
        long t1 = System.currentTimeMillis();
        long t2 = 0L;
        audit.incrementHardwareSNMPPollCount();
        final SnmpVarBind[][] varbind = target.snmpGetAllVariableBindings();
        if (pinfo != null) {
            pinfo.setReqProcessOffset(t1, t2, (boolean)Boolean.TRUE);
            pinfo.setReqToDevTime(t1);
        }
        if (varbind != null) {
            final Vector power = new Vector();
            final Vector fan = new Vector();
            final Vector temperature = new Vector();
            for (int i = 0; i < varbind.length; ++i) {
                final int val = ((SnmpInt)varbind[i][0].getVariable()).intValue();
                final String resoid = varbind[i][0].getObjectID().toString();
                final String index = resoid.substring(oid.length());
                if (val == 7) {
                    power.add(index);
                }
                else if (val == 13) {
                    fan.add(index);
                }
                else {
                    if (val != 6) {
                        continue;
                    }
                    temperature.add(index);
                }
            }
            toRet.add(power);
            toRet.add(fan);
            toRet.add(temperature);
        }
        target.releaseResources();
        return toRet;
    }
    
    /**
     * Sorts row suffixes by value into fan for 0, voltage for 1, temperature for 2 and power for
     * 8, ignoring other values, and returns the four lists in that order, or an empty vector when
     * the walk fails or throws.
     */
    private Vector collectDataforSupermicroDevice(final SnmpNode nd, final PollingInfo pinfo) {
        final Vector toRet = new Vector();
        try {
            final SnmpTarget target = this.createSnmpTarget(nd);
            final String oid = ".1.3.6.1.4.1.10876.2.1.1.1.1.3";
            target.setObjectID(oid);
            long t1 = System.currentTimeMillis();
            long t2 = 0L;
            audit.incrementHardwareSNMPPollCount();
            final SnmpVarBind[][] varbind = target.snmpGetAllVariableBindings();
            if (pinfo != null) {
                pinfo.setReqProcessOffset(t1, t2, (boolean)Boolean.TRUE);
                pinfo.setReqToDevTime(t1);
            }
            if (varbind != null) {
                final Vector fan = new Vector();
                final Vector voltage = new Vector();
                final Vector temperature = new Vector();
                final Vector power = new Vector();
                for (int i = 0; i < varbind.length; ++i) {
                    final int val = ((SnmpInt)varbind[i][0].getVariable()).intValue();
                    final String resoid = varbind[i][0].getObjectID().toString();
                    final String index = resoid.substring(oid.length());
                    if (val == 0) {
                        fan.add(index);
                    }
                    else if (val == 1) {
                        voltage.add(index);
                    }
                    else if (val == 2) {
                        temperature.add(index);
                    }
                    else {
                        if (val != 8) {
                            continue;
                        }
                        power.add(index);
                    }
                }
                toRet.add(fan);
                toRet.add(voltage);
                toRet.add(temperature);
                toRet.add(power);
            }
            target.releaseResources();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return toRet;
    }
    
    /**
     * Runs only when all four lists are present; after a failed walk nothing is stored and, unlike
     * the other vendor paths, no watchdog update is sent. The four categories share one timestamp,
     * and the overall timing is written after the last one.
     */
    private void doDeepCollectionForSupermicro(final SnmpNode nd, final Vector v, final PollingInfo pinfo) {
        try {
            if (v.size() == 4) {
                long schTime = System.currentTimeMillis();
                Timestamp st = new Timestamp(System.currentTimeMillis());
                final Vector fanIndex = (Vector)v.elementAt(0);
                PolledData pd = new PolledData();
                pd.setName("fan");
                pd.setLogFile("rpm");
                String category = "fan";
                String units = "rpm";
                PollingInfo pinfo2 = (pinfo != null) ? pinfo.getSubPollingInfo(schTime, category) : null;
                this.storeDataForSuperMicro(fanIndex, category, units, nd, st, pinfo2);
                schTime = System.currentTimeMillis();
                final Vector voltageIndex = (Vector)v.elementAt(1);
                pd.setName("voltage");
                pd.setLogFile("volts");
                category = "voltage";
                units = "volts";
                pinfo2 = ((pinfo != null) ? pinfo.getSubPollingInfo(schTime, category) : null);
                this.storeDataForSuperMicro(voltageIndex, category, units, nd, st, pinfo2);
                schTime = System.currentTimeMillis();
                final Vector temperatureIndex = (Vector)v.elementAt(2);
                pd.setName("temperature");
                pd.setLogFile("degrees c");
                category = "temperature";
                units = "degrees c";
                pinfo2 = ((pinfo != null) ? pinfo.getSubPollingInfo(schTime, category) : null);
                this.storeDataForSuperMicro(temperatureIndex, category, units, nd, st, pinfo2);
                schTime = System.currentTimeMillis();
                final Vector powerIndex = (Vector)v.elementAt(3);
                pd.setName("power");
                pd.setLogFile("watts");
                category = "power";
                units = "watts";
                pinfo2 = ((pinfo != null) ? pinfo.getSubPollingInfo(schTime, category) : null);
                this.storeDataForSuperMicro(powerIndex, category, units, nd, st, pinfo2);
                if (pinfo != null) {
                    pinfo.setStoreTime(System.currentTimeMillis());
                    try {
                        PollDataCollAudit.getInstance().checkThresholdAndWrite(pinfo, System.currentTimeMillis(), pinfo.getStoreTime(), (boolean)Boolean.TRUE);
                    }
                    catch (Exception exTest) {
                        exTest.printStackTrace();
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Gets name, status, value and two threshold columns per sensor and derives the severity from
     * the thresholds through getStatusForSuperMicro. The threshold columns depend on the category:
     * fans read column 6 as both limits, temperature reads column 5 as both, and power and voltage
     * read column 5 as the maximum and column 6 as the minimum.
     */
    private void storeDataForSuperMicro(final Vector powerindex, final String category, final String units, final SnmpNode nd, final Timestamp st, final PollingInfo pinfo) {
        try {
            final SnmpTarget target = this.createSnmpTarget(nd);
            final Vector val = new Vector();
            final Vector index = new Vector();
            final Vector status = new Vector();
            final Vector enumeratedStatus = new Vector();
            for (int i = 0; i < powerindex.size(); ++i) {
                final String indexStr = (String)powerindex.elementAt(i);
                final String parameteroid = ".1.3.6.1.4.1.10876.2.1.1.1.1.2" + indexStr;
                final String statusoid = ".1.3.6.1.4.1.10876.2.1.1.1.1.10" + indexStr;
                String maxThresholdOid = "";
                String minThresholdOid = "";
                if (category.equalsIgnoreCase("fan")) {
                    maxThresholdOid = ".1.3.6.1.4.1.10876.2.1.1.1.1.6" + indexStr;
                    minThresholdOid = ".1.3.6.1.4.1.10876.2.1.1.1.1.6" + indexStr;
                }
                if (category.equalsIgnoreCase("temperature")) {
                    maxThresholdOid = ".1.3.6.1.4.1.10876.2.1.1.1.1.5" + indexStr;
                    minThresholdOid = ".1.3.6.1.4.1.10876.2.1.1.1.1.5" + indexStr;
                }
                if (category.equalsIgnoreCase("power") || category.equalsIgnoreCase("voltage")) {
                    maxThresholdOid = ".1.3.6.1.4.1.10876.2.1.1.1.1.5" + indexStr;
                    minThresholdOid = ".1.3.6.1.4.1.10876.2.1.1.1.1.6" + indexStr;
                }
                final String valOid = ".1.3.6.1.4.1.10876.2.1.1.1.1.4" + indexStr;
                final String[] oids = { parameteroid, statusoid, valOid, maxThresholdOid, minThresholdOid };
                final long t1 = System.currentTimeMillis();
                target.setObjectIDList(oids);
                audit.incrementHardwareSNMPPollCount();
                final SnmpVarBind[] res = target.snmpGetVariableBindings();
                if (pinfo != null) {
                    pinfo.setReqProcessOffset(t1, System.currentTimeMillis(), (boolean)Boolean.TRUE);
                    pinfo.setReqToDevTime(t1);
                }
                // Same answer check as the other per-sensor stores: version 0 needs a non-empty
                // answer, others need version 1 or 3 with error index zero, and an unanswered
                // sensor is left out of this category's store.
                if (res != null && res.length > 0 && target.getSnmpVersion() == 0) {
                    index.addElement(res[0].getVariable().toString());
                    final String tempVal = res[2].getVariable().toString();
                    final String managedStatus = res[1].getVariable().toString();
                    // A value and managed status both 0 are stored as an empty value, so no
                    // statistics row is written. Power and voltage values are divided by 1000 with
                    // integer division, e.g. 12050 becomes 12, while the status check below still
                    // receives the undivided value.
                    if (tempVal.equalsIgnoreCase("0") && managedStatus.equalsIgnoreCase("0")) {
                        val.addElement("");
                    }
                    else if (!category.equalsIgnoreCase("power") && !category.equalsIgnoreCase("voltage")) {
                        val.addElement(tempVal);
                    }
                    else {
                        val.addElement(String.valueOf(Integer.parseInt(tempVal) / 1000));
                    }
                    final String maxThreshold = res[3].getVariable().toString();
                    final String minThreshold = res[4].getVariable().toString();
                    final String sts = getStatusForSuperMicro(managedStatus, maxThreshold, minThreshold, category, tempVal);
                    status.addElement(sts);
                    final String enumeratedSts = this.convertToEnumeratedInteger(res[1]);
                    enumeratedStatus.addElement(enumeratedSts);
                }
                else {
                    if ((target.getSnmpVersion() != 1 && target.getSnmpVersion() != 3) || target.getErrorIndex() != 0) {
                        continue;
                    }
                    index.addElement(res[0].getVariable().toString());
                    final String tempVal = res[2].getVariable().toString();
                    final String managedStatus = res[1].getVariable().toString();
                    if (tempVal.equalsIgnoreCase("0") && managedStatus.equalsIgnoreCase("0")) {
                        val.addElement("");
                    }
                    else if (!category.equalsIgnoreCase("power") && !category.equalsIgnoreCase("voltage")) {
                        val.addElement(tempVal);
                    }
                    else {
                        val.addElement(String.valueOf(Integer.parseInt(tempVal) / 1000));
                    }
                    final String maxThreshold = res[3].getVariable().toString();
                    final String minThreshold = res[4].getVariable().toString();
                    final String sts = getStatusForSuperMicro(managedStatus, maxThreshold, minThreshold, category, tempVal);
                    status.addElement(sts);
                    final String enumeratedSts = this.convertToEnumeratedInteger(res[1]);
                    enumeratedStatus.addElement(enumeratedSts);
                }
            }
            if (pinfo != null) {
                pinfo.setStoreTime(System.currentTimeMillis());
            }
            this.StoreData(nd.getMoID(), category, units, Arrays.asList(index.toArray()).<String>toArray(new String[index.toArray().length]), Arrays.asList(status.toArray()).<String>toArray(new String[status.toArray().length]), Arrays.asList(val.toArray()).<String>toArray(new String[val.toArray().length]), st, Arrays.asList(enumeratedStatus.toArray()).<String>toArray(new String[enumeratedStatus.toArray().length]));
            target.releaseResources();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * First reads the sensor table to seed the fan, temperature and power lists with named entries
     * that carry an empty value, then walks a power, a fan and a temperature table whose rows are
     * appended to the same lists. Each list, seeded entries plus table rows, is stored as one
     * category, so only the table rows can produce statistics. No watchdog update is sent on this
     * path.
     */
    private void collectDataForHPNetworkDevice(final SnmpNode nd, final String name, final String hwManufacturer, final PollingInfo pinfo) {
        HardwareLogger.debug("HWProvider :: CollectDataForHPNetworkDevice for " + nd.getDnsName());
        try {
            Vector fan = new Vector();
            Vector temp = new Vector();
            Vector power = new Vector();
            this.collectHPSwitchData(nd, name, fan, temp, power, hwManufacturer, pinfo);
            HardwareLogger.debug("HWProvider :: CollectDataForHPNetworkDevice ::: Initial fan - " + fan + " | Temperature - " + temp + " | Power - " + power + " for " + nd.getName());
            // Each category gets its own timestamp, taken just before its walk.
            Timestamp st = new Timestamp(System.currentTimeMillis());
            String category = "power";
            String units = "watts";
            boolean isInstanceDescr = false;
            // The columns are read as name, value and status in that order by
            // getAndStoreDataForHPSwitches.
            String[] voids = { ".1.3.6.1.4.1.11.2.14.11.5.1.55.1.1.1.5", ".1.3.6.1.4.1.11.2.14.11.5.1.55.1.1.1.6", ".1.3.6.1.4.1.11.2.14.11.5.1.55.1.1.1.2" };
            PollingInfo pinfo2 = (pinfo != null) ? pinfo.getSubPollingInfo(st.getTime(), category) : null;
            this.getAndStoreDataForHPSwitches(nd, voids, hwManufacturer, category, units, isInstanceDescr, st, pinfo2, power);
            this.setPollCollectionTime(System.currentTimeMillis(), pinfo2);
            st = new Timestamp(System.currentTimeMillis());
            category = "fan";
            units = "rpm";
            isInstanceDescr = false;
            String[] foids = { ".1.3.6.1.4.1.11.2.14.11.5.1.54.2.1.1.3", ".1.3.6.1.4.1.11.2.14.11.5.1.54.2.1.1.4", ".1.3.6.1.4.1.11.2.14.11.5.1.54.2.1.1.4" };
            pinfo2 = ((pinfo != null) ? pinfo.getSubPollingInfo(st.getTime(), category) : null);
            this.getAndStoreDataForHPSwitches(nd, foids, hwManufacturer, category, units, isInstanceDescr, st, pinfo2, fan);
            this.setPollCollectionTime(System.currentTimeMillis(), pinfo2);
            st = new Timestamp(System.currentTimeMillis());
            category = "temperature";
            units = "degrees c";
            isInstanceDescr = false;
            String[] toids = { ".1.3.6.1.4.1.11.2.14.11.1.2.8.1.1.2", ".1.3.6.1.4.1.11.2.14.11.1.2.8.1.1.3", ".1.3.6.1.4.1.11.2.14.11.1.2.8.1.1.6" };
            pinfo2 = ((pinfo != null) ? pinfo.getSubPollingInfo(st.getTime(), category) : null);
            this.getAndStoreDataForHPSwitches(nd, toids, hwManufacturer, category, units, isInstanceDescr, st, pinfo2, temp);
            this.setPollCollectionTime(System.currentTimeMillis(), pinfo2);
            if (pinfo != null) {
                pinfo.setStoreTime(System.currentTimeMillis());
                try {
                    PollDataCollAudit.getInstance().checkThresholdAndWrite(pinfo, System.currentTimeMillis(), pinfo.getStoreTime(), (boolean)Boolean.TRUE);
                }
                catch (Exception exTest) {
                    HardwareLogger.error("HWProvider :: collectDataForHPNetworkDevice : Exception during PollDataCollAudit for HP Switch - " + exTest.getMessage(), exTest);
                }
            }
        }
        catch (Exception e) {
            HardwareLogger.error("HWProvider :: collectDataForHPNetworkDevice : Exception while spliting category polls for HP Switch - " + e.getMessage(), e);
        }
    }
    
    /**
     * Each row is classified by its type column and added as a map with name, status, enumerated
     * status and an empty value. The status uses an empty category, so getStatus takes the
     * category map's default entry unless that map has an entry for the empty string. A failed
     * walk leaves the three lists unchanged and records the error text.
     */
    private void collectHPSwitchData(final SnmpNode nd, final String name, final Vector fan, final Vector temp, final Vector power, final String hwManufacturer, final PollingInfo pinfo) {
        final Long t1 = System.currentTimeMillis();
        final SnmpTarget target = this.createSnmpTarget(nd);
        String[] oids = new String[3];
        oids[0] = ".1.3.6.1.4.1.11.2.14.11.1.2.6.1.7";
        oids[1] = ".1.3.6.1.4.1.11.2.14.11.1.2.6.1.2";
        oids[2] = ".1.3.6.1.4.1.11.2.14.11.1.2.6.1.4";
        target.setObjectIDList(oids);
        audit.incrementHardwareSNMPPollCount();
        HardwareLogger.debug("HWProvider :: CollectHPSwitchData OIDs : " + Arrays.asList(oids));
        final SnmpVarBind[][] result = target.snmpGetAllVariableBindings();
        if (pinfo != null) {
            final Long t2 = System.currentTimeMillis();
            pinfo.setReqProcessOffset(t1, t2, (boolean)Boolean.TRUE);
            pinfo.setReqToDevTime(t1);
        }
        final Long t3 = System.currentTimeMillis();
        if (result != null) {
            for (int i = 0; i < result.length; ++i) {
                final Map data = new HashMap();
                String ins = result[i][0].getObjectID().toString();
                // Keeps the last arc including its dot, e.g. .2, so appending it turns a name PSU
                // into PSU.2.
                ins = ins.substring(ins.lastIndexOf("."));
                String sensorName = result[i][0].getVariable().toString();
                final String type = result[i][1].getVariable().toString();
                final String status = result[i][2].getVariable().toString();
                final String sensorStatus = getStatus(status, hwManufacturer, "", nd.getType().toString());
                final String enumstatus = this.convertToEnumeratedInteger(result[i][2]);
                sensorName += ins;
                data.put("name", sensorName);
                data.put("status", sensorStatus);
                data.put("enumstatus", enumstatus);
                data.put("value", "");
                HardwareLogger.debug("HWProvider :: Sensor Type : " + type + " | Values : " + sensorName + " | Status : " + sensorStatus + " | Enum Status : " + enumstatus);
                // Each category accepts either a symbolic type name or a numeric suffix in the
                // type text; rows of any other type are ignored.
                if (type.contains("icfFanSensor") || type.contains("2.3.7.8.3.2")) {
                    fan.add(data);
                }
                else if (type.contains("icfTemperatureSensor") || type.contains("2.3.7.8.3.3")) {
                    temp.add(data);
                }
                else {
                    if (!type.contains("icfPowerSupplySensor") && !type.contains("2.3.7.8.3.1")) {
                        continue;
                    }
                    power.add(data);
                }
            }
            HardwareLogger.debug("HWProvider :: Hardware HP Switch : Fan : - " + fan);
            HardwareLogger.debug("HWProvider :: Hardware HP Switch : temperature : - " + temp);
            HardwareLogger.debug("HWProvider :: Hardware HP Switch : power : - " + power);
        }
        else {
            error = target.getErrorString();
            HardwareLogger.debug("HWProvider :: Result of the OID is null and was unable to proceed for " + nd.getName() + ". Error - " + error);
        }
        target.releaseResources();
    }
    
    /**
     * Walks one table of name, value and status columns, builds a map per row and appends it to
     * output, which already holds entries from collectHPSwitchData, then stores the whole list.
     * Fan values are blanked and names prefixed, e.g. Fan Tray becomes fan - Fan Tray; power names
     * are trimmed; a temperature value loses its last character, e.g. 45C becomes 45.
     */
    private void getAndStoreDataForHPSwitches(final SnmpNode nd, final String[] oids, final String hwManufacturer, final String category, final String units, final boolean isInstanceDescr, final Timestamp st, final PollingInfo pinfo, final Vector output) {
        final Long t1 = System.currentTimeMillis();
        final SnmpTarget target = this.createSnmpTarget(nd);
        target.setObjectIDList(oids);
        audit.incrementHardwareSNMPPollCount();
        HardwareLogger.debug("HWProvider :: getAndStoreDataForHPSwitches OIDs : " + Arrays.asList(oids));
        final SnmpVarBind[][] result = target.snmpGetAllVariableBindings();
        if (pinfo != null) {
            final Long t2 = System.currentTimeMillis();
            pinfo.setReqProcessOffset(t1, t2, (boolean)Boolean.TRUE);
            pinfo.setReqToDevTime(t1);
        }
        if (result != null) {
            for (int i = 0; i < result.length; ++i) {
                final Map data = new HashMap();
                String ins = result[i][0].getObjectID().toString();
                ins = ins.substring(ins.lastIndexOf("."));
                String sensorName = result[i][0].getVariable().toString();
                String value = result[i][1].getVariable().toString();
                final String status = result[i][2].getVariable().toString();
                final String sensorStatus = getStatus(status, hwManufacturer, category, nd.getType().toString());
                final String enumstatus = this.convertToEnumeratedInteger(result[i][2]);
                if (category.equalsIgnoreCase("fan")) {
                    value = "";
                    sensorName = category + " - " + sensorName;
                }
                else if (category.equalsIgnoreCase("power")) {
                    sensorName = sensorName.trim();
                }
                else if (category.equalsIgnoreCase("temperature") && value != null && !"".equals(value)) {
                    value = value.substring(0, value.length() - 1);
                }
                sensorName += ins;
                data.put("name", sensorName);
                data.put("status", sensorStatus);
                data.put("enumstatus", enumstatus);
                data.put("value", value);
                HardwareLogger.debug("HWProvider :: getAndStoreDataForHPSwitches Results : " + sensorName + " | " + sensorStatus + " | " + enumstatus + " | " + value);
                output.add(data);
            }
        }
        else {
            // A failed walk still stores whatever the list already held from collectHPSwitchData,
            // so the seeded sensors keep their rows.
            error = target.getErrorString();
            HardwareLogger.debug("HWProvider :: Result of the OID is null and was unable to proceed for " + nd.getName() + ". Error - " + error);
        }
        target.releaseResources();
        if (pinfo != null) {
            pinfo.setStoreTime(System.currentTimeMillis());
        }
        this.storeDataForHPSwitches(output, category, units, nd, st, pinfo);
    }
    
    /**
     * Flattens the maps into four parallel arrays at matching positions, as StoreData needs. Every
     * map must carry all four keys, as both builders above ensure; a missing key would throw from
     * toString and end the whole HP switch collection in its catch.
     */
    private void storeDataForHPSwitches(final Vector data, final String category, final String units, final SnmpNode nd, final Timestamp st, final PollingInfo pinfo) {
        final String[] val = new String[data.size()];
        final String[] index = new String[data.size()];
        final String[] status = new String[data.size()];
        final String[] enumstatus = new String[data.size()];
        for (int i = 0; i < data.size(); ++i) {
            final HashMap vec = (HashMap)data.elementAt(i);
            index[i] = vec.get("name").toString();
            status[i] = vec.get("status").toString();
            enumstatus[i] = vec.get("enumstatus").toString();
            val[i] = vec.get("value").toString();
        }
        HardwareLogger.debug("HWProvider :: Final Results before storing : " + Arrays.asList(index) + " | " + Arrays.asList(status) + " | " + Arrays.asList(val) + " | " + Arrays.asList(enumstatus));
        if (pinfo != null) {
            pinfo.setStoreTime(System.currentTimeMillis());
        }
        this.StoreData(nd.getMoID(), category, units, index, status, val, st, enumstatus);
    }
    
    /**
     * Builds its own target with the same settings as createSnmpTarget and walks the given OID to
     * see whether the device answers it. Though static, it increments the audit counter, which
     * only a constructor sets.
     */
    public static boolean checkIfHwLocationOidisImplemented(final SnmpNode nd, final String oid) {
        final SnmpTarget target = new SnmpTarget();
        final String host = APIUtil.getInstance().getPollUsing(nd.getName(), true);
        target.setTargetHost(host);
        target.setTargetPort(nd.getSnmpport());
        target.setCommunity(nd.getCommunity());
        target.setTimeout(nd.getSnmpTimeout());
        target.setRetries(nd.getSnmpRetries());
        final String version = nd.getVersion();
        target.setObjectID(oid);
        if (version.equalsIgnoreCase("v2")) {
            target.setSnmpVersion(1);
        }
        else if (version.equalsIgnoreCase("v3")) {
            target.setSnmpVersion(3);
            target.setPrincipal(nd.getUserName());
            target.setContextName(nd.getContextName());
        }
        else {
            target.setSnmpVersion(0);
        }
        audit.incrementHardwareSNMPPollCount();
        final String[][] res = target.snmpGetAllList();
        final int errorCode = target.getErrorCode();
        target.releaseResources();
        // Treats the OID as implemented only when the walk returned data, so an empty walk or one
        // answered with an error code counts as absent.
        return res != null;
    }
    
    /**
     * Hands the batch to the hardware scheduler and returns at once; when scheduleNow refuses the
     * job, the batch is only logged as busy and is not polled in this cycle.
     */
    @Override
    public void collectData(final Vector pds) {
        try {
            if (!hwSchd.scheduleNow(new Runnable() {
                @Override
                public void run() {
                    pollHardwareData(pds);
                }
            })) {
                OpManagerLogger.printLog(1, "Hardware Monitoring.. HardwareMonitoringScheduler is busy with some other jobs ");
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Polls each entry of the batch in turn. The try wraps the whole loop, so an exception from
     * one entry ends the batch and the remaining entries are not polled this time.
     */
    private void pollHardwareData(final Vector pds) {
        try {
            final Enumeration en = pds.elements();
            while (en.hasMoreElements()) {
                final PolledData pd = (PolledData)en.nextElement();
                // With the watchdog enabled, a period below 60 suspends the entry instead of
                // polling it; the suspend message treats 60 as one minute.
                if (FailedPDUtil.isWatchDogEnabled() && pd.getPeriod() < 60) {
                    FailedPDUtil.getInstance().suspendFailedPD(pd, "Monitoring interval is less than 1 Mins, Hence poll suspended");
                }
                else {
                    // The schedule time is refreshed before collection because collectHardwareData
                    // builds its PollingInfo from it.
                    pd.setScheduleTime(System.currentTimeMillis());
                    final String name = pd.getParentObj();
                    // The TopoAPI is looked up on first use and kept in the field for later
                    // entries.
                    if (this.api == null) {
                        this.getTopoAPI();
                    }
                    final ManagedObject obj = this.api.getByName(name);
                    // The parent object name locates the device; entries whose parent is not an
                    // SnmpNode, including names that are not found, are skipped without any
                    // watchdog update.
                    if (!(obj instanceof SnmpNode)) {
                        continue;
                    }
                    final SnmpNode nd = (SnmpNode)obj;
                    this.collectHardwareData(nd, pd.getName(), pd);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Walks the given columns together, so each result row holds one sensor's name, value and
     * status in that order, and turns them into four parallel arrays with vendor-specific
     * adjustments. On failure the error text is stored and logged and an empty vector is returned.
     * With rows, the vector holds index, value, status and enumerated status, in that order.
     */
    private Vector getValues(final SnmpNode nd, final String[] oids, final String hwManufacturer, final String category, final String unitName, final boolean isInstanceData, final PollingInfo pinfo) {
        final String deviceIPorDNS = APIUtil.getInstance().getPollUsing(nd.getName(), true);
        final int port = nd.getSnmpport();
        final String community = nd.getCommunity();
        final String version = nd.getVersion();
        final SnmpTarget target = new SnmpTarget();
        target.setTargetHost(deviceIPorDNS);
        target.setTargetPort(port);
        target.setCommunity(community);
        target.setTimeout(nd.getSnmpTimeout());
        target.setRetries(nd.getSnmpRetries());
        final String moType = nd.getType().toLowerCase();
        if (version.equalsIgnoreCase("v2")) {
            target.setSnmpVersion(1);
        }
        else if (version.equalsIgnoreCase("v3")) {
            target.setSnmpVersion(3);
            target.setPrincipal(nd.getUserName());
            target.setContextName(nd.getContextName());
        }
        else {
            target.setSnmpVersion(0);
        }
        final Vector<String[]> output = new Vector<>();
        long t3 = System.currentTimeMillis();
        target.setObjectIDList(oids);
        audit.incrementHardwareSNMPPollCount();
        final SnmpVarBind[][] res = target.snmpGetAllVariableBindings();
        if (pinfo != null) {
            pinfo.setReqProcessOffset(t3, System.currentTimeMillis(), (boolean)Boolean.TRUE);
            pinfo.setReqToDevTime(t3);
        }
        target.releaseResources();
        if (res != null) {
            final String[] index = new String[res.length];
            final String[] value = new String[res.length];
            final String[] status = new String[res.length];
            final String[] resoid = new String[res.length];
            final String[] enumeratedStatus = new String[res.length];
            for (int i = 0; i < res.length; ++i) {
                // isInstanceData takes the enumerated label of the name column instead of its raw
                // text.
                if (isInstanceData) {
                    index[i] = this.convertToEnumeratedInteger(res[i][0]);
                }
                else {
                    index[i] = res[i][0].getVariable().toString();
                }
                value[i] = res[i][1].getVariable().toString();
                if (category.equalsIgnoreCase("Battery") && hwManufacturer.equalsIgnoreCase("Dell")) {
                    value[i] = "";
                }
                if (category.equalsIgnoreCase("Memory") && hwManufacturer.equalsIgnoreCase("HP")) {
                    index[i] = "Board " + index[i];
                }
                // Cisco power names keep the part before the last comma and gain a category
                // prefix, e.g. PS1, AC Power becomes power - PS1 before the instance is appended.
                if (category.equalsIgnoreCase("power") && hwManufacturer.equalsIgnoreCase("Cisco") && index[i].contains(",")) {
                    final String temp = index[i];
                    index[i] = category + " - " + index[i].substring(0, index[i].lastIndexOf(","));
                    HardwareLogger.debug("HWProvider :: " + temp + " - changed to - " + index[i]);
                }
                status[i] = res[i][2].getVariable().toString();
                // Nexus power takes its status from the second column instead of the third, for
                // both the severity and the enumerated text.
                if (hwManufacturer.equalsIgnoreCase("Cisco") && moType.contains("nexus") && category.equalsIgnoreCase("power")) {
                    status[i] = res[i][1].getVariable().toString();
                }
                enumeratedStatus[i] = this.convertToEnumeratedInteger(res[i][2]);
                if (hwManufacturer.equalsIgnoreCase("Cisco") && moType.contains("nexus") && category.equalsIgnoreCase("power")) {
                    enumeratedStatus[i] = this.convertToEnumeratedInteger(res[i][1]);
                }
                resoid[i] = res[i][0].getObjectID().toString();
                // The instance is the row OID's suffix after the first column's OID, minus its
                // leading dot, e.g. a row at that OID plus .1004 gives 1004, and a name Inlet then
                // becomes Inlet.1004.
                String instance = resoid[i].substring(oids[0].length());
                instance = instance.substring(1);
                if (category.equalsIgnoreCase("temperature") && hwManufacturer.equalsIgnoreCase("Dell")) {
                    // These temperatures are divided by ten with integer division, e.g. 254
                    // becomes 25; a non-numeric value throws out of this method and ends the
                    // device's collection.
                    final Integer d = new Integer(value[i]) / 10;
                    value[i] = d.toString();
                }
                // An empty value later makes StoreData skip the statistics row for that sensor
                // while still keeping its status.
                if (category.equalsIgnoreCase("Chassis Information") || (hwManufacturer.equalsIgnoreCase("Cisco") && (category.equalsIgnoreCase("fan") || category.equalsIgnoreCase("power")))) {
                    value[i] = "";
                }
                if (hwManufacturer.equalsIgnoreCase("HP") && category.equalsIgnoreCase("disk array data") && "null".equalsIgnoreCase(index[i])) {
                    index[i] = "Disk";
                }
                index[i] = index[i] + "." + instance;
                // The raw status is replaced here by a severity from the vendor map, so the status
                // array holds severities while the enumerated array keeps the device's own status
                // text.
                final String stat = getStatus(status[i], hwManufacturer, category, nd.getType().toLowerCase());
                status[i] = stat;
            }
            // All four arrays share the walk's length, so with any rows all four are added and
            // with zero rows none are, giving the empty vector that callers treat as failure.
            if (index.length != 0) {
                output.addElement(index);
            }
            if (value.length != 0) {
                output.addElement(value);
            }
            if (status.length != 0) {
                output.addElement(status);
            }
            if (enumeratedStatus.length != 0) {
                output.addElement(enumeratedStatus);
            }
        }
        else {
            error = target.getErrorString();
            OpManagerLogger.printErr(4, "[Hardware Monitoring] Error in getting values from  device : " + nd.getName() + " for category : " + category + ". Error : " + target.getErrorString(), null);
        }
        return output;
    }
    
    /**
     * Returns the MIB label of an enumerated value, or the value's plain text when the MIB
     * operations, the MIB node or an enumerated syntax is missing. StoreData compares this text
     * with the stored status string to detect changes.
     */
    private String convertToEnumeratedInteger(final SnmpVarBind varbind) {
        final SnmpVar var = varbind.getVariable();
        if (this.mibops != null) {
            final MibNode node = this.mibops.getMibNode(varbind.getObjectID());
            if (node != null) {
                final LeafSyntax syntax = node.getSyntax();
                if (syntax != null && syntax.isEnumerated()) {
                    final String stringval = this.mibops.toString(var, varbind.getObjectID());
                    return stringval;
                }
            }
        }
        return var.toString();
    }
    
    /**
     * Flags a breach from the thresholds, then combines it with the managed status. A fan breaches
     * at or below its minimum, a temperature at or above its maximum, anything else outside either
     * limit. Managed status 1 without breach gives Clear, 0 or 2 gives Unknown, otherwise a breach
     * gives Critical; e.g. a fan reading 500 with minimum 600 and managed status 1 is Critical.
     * Non-numeric text throws out of the method.
     */
    public static String getStatusForSuperMicro(final String managedStatus, final String maxThreshold, final String minThreshold, final String category, final String valueStr) {
        int status = 1;
        // -1 marks a missing value, which never breaches; a missing limit is also -1, so a present
        // temperature of 0 or more counts as a breach when its maximum is missing.
        final int value = (valueStr != null && !valueStr.equalsIgnoreCase("NULL")) ? Integer.parseInt(valueStr) : -1;
        final int minThresholdVal = (minThreshold != null && !minThreshold.equalsIgnoreCase("NULL")) ? Integer.parseInt(minThreshold) : -1;
        final int maxThresholdVal = (maxThreshold != null && !maxThreshold.equalsIgnoreCase("NULL")) ? Integer.parseInt(maxThreshold) : -1;
        if (category.equalsIgnoreCase("fan")) {
            if (value != -1 && value <= minThresholdVal) {
                status = 2;
            }
        }
        else if (category.equalsIgnoreCase("temperature")) {
            if (value != -1 && value >= maxThresholdVal) {
                status = 2;
            }
        }
        else if (value != -1 && (value <= minThresholdVal || value >= maxThresholdVal)) {
            status = 2;
        }
        // Clear is the default, which also stands when the managed status is something other than
        // 0, 1 or 2 and no limit is breached.
        String stat = String.valueOf(SeverityInfo.getInstance().getValue("Clear"));
        try {
            if (managedStatus.equalsIgnoreCase("1") && status != 2) {
                stat = String.valueOf(SeverityInfo.getInstance().getValue("Clear"));
            }
            else if (managedStatus.equalsIgnoreCase("0") || managedStatus.equalsIgnoreCase("2")) {
                stat = String.valueOf(SeverityInfo.getInstance().getValue("Unknown"));
            }
            else if (status == 2) {
                stat = String.valueOf(SeverityInfo.getInstance().getValue("Critical"));
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return stat;
    }
    
    /**
     * Turns a device status into a severity string through the vendor and type maps: the
     * category's map is used if present, otherwise its default entry; the status is looked up
     * there, then the others entry, then Clear. Any failure, such as a map missing both the
     * category and the default entry, is logged and gives Clear.
     */
    public static String getStatus(final String status, final String hwManufacturer, final String category, final String moType) {
        String stat = String.valueOf(SeverityInfo.getInstance().getValue("Clear"));
        try {
            final HashMap<String, HashMap> categoryMap = getStatusFromMap(hwManufacturer, moType);
            final HashMap<String, Long> statusMap = (categoryMap.get(category) != null) ? categoryMap.get(category) : categoryMap.get("default");
            stat = statusMap.getOrDefault(status, statusMap.getOrDefault("others", new Long(SeverityInfo.getInstance().getValue("Clear")))).toString();
        }
        catch (Exception ex) {
            HardwareLogger.error("HWProvider :: getStatus : Unable to fetch the Status for " + hwManufacturer + " [" + category + "] - " + moType + " : " + ex.getMessage(), ex);
        }
        return stat;
    }
    
    /**
     * Picks the status maps for one vendor and device type from HardwareSensorUtil.hwSeverityMap,
     * falling back to the default vendor entry. An empty vendor map returns an empty map, which
     * getStatus turns into Clear through its catch.
     */
    public static HashMap<String, HashMap> getStatusFromMap(final String vendor, final String type) {
        HashMap<String, HashMap> vendorMap = HardwareSensorUtil.hwSeverityMap.get(vendor);
        HashMap<String, HashMap> statusMap = new HashMap<>();
        if (vendorMap == null) {
            vendorMap = HardwareSensorUtil.hwSeverityMap.get("default");
        }
        if (!vendorMap.isEmpty()) {
            String typeCast = "default";
            if (type != null) {
                // a key may list several device types separated by '|'
                for (final String key : vendorMap.keySet()) {
                    final String[] mulTypeKeys = key.split("\\|");
                    for (final String mulType : mulTypeKeys) {
                        if (type.toLowerCase().contains(mulType.toLowerCase())) {
                            // The break leaves only the inner loop, so when several keys match the
                            // type, the last one met in the map's iteration order wins; when none
                            // match, the default key is used.
                            typeCast = key;
                            break;
                        }
                    }
                }
            }
            statusMap = vendorMap.get(typeCast);
        }
        return statusMap;
    }
    
    /**
     * Fills the api field as well as returning it; pollHardwareData relies on the field.
     */
    private TopoAPI getTopoAPI() {
        this.api = (TopoAPI)NmsUtil.getAPI("TopoAPI");
        return this.api;
    }
    
    /**
     * Reconciles one category of one device with the database: loads the device's sensor rows and
     * the category and parameter definitions, updates or inserts a row per reported sensor,
     * deletes rows no longer reported, queues alarms for severity changes and writes one
     * statistics row per sensor with a numeric value. The four arrays are parallel and status
     * holds severity numbers. Any exception is printed and the whole store is abandoned.
     */
    public void StoreData(final long moid, final String category, final String units, final String[] index, final String[] status, final String[] val, final Timestamp st, final String[] enumeratedStatus) {
        try {
            final List<HashMap> alarmEventList = new ArrayList<>();
            final List<String> sensorNameList = new ArrayList<>();
            long sensorStatus = SENSOR_GREEN;
            long sensorOldStatus = SENSOR_GREEN;
            String isAlarmSuppressed = "false";
            boolean sensorAlarmSuppressed = false;
            boolean sensorMonitored = true;
            // The SENSOR_FAILED_ALERT setting defaults to true when absent and is copied only onto
            // newly inserted sensors.
            Object alertStatus = OpManagerServerUtil.systemSettingsProps.get("SENSOR_FAILED_ALERT");
            final boolean isAlertStatusEnabled = (alertStatus != null) ? Boolean.parseBoolean((String)alertStatus) : true;
            final DataObject hardwareSensorDataObject = HardwareSensorUtil.getHardwareSensorDataObject(moid);
            final DataObject hardwareCategoryDataObject = HardwareSensorUtil.getHardwareCategoryDataObject();
            Object componentID = -1;
            String enumeratedOldStatus = null;
            final Criteria componentCriteria = new Criteria(new Column("HardwareComponent", "MOID"), (Object)moid, QueryConstants.EQUAL);
            // When several rows match, the last one read supplies the component ID and the
            // suppression flag; with none, the component ID stays -1 and the flag stays false.
            Iterator<Row> iterator = hardwareSensorDataObject.getRows("HardwareComponent", componentCriteria);
            while (iterator.hasNext()) {
                final Row componentRow = iterator.next();
                componentID = componentRow.get("COMPONENTID");
                isAlarmSuppressed = (String)componentRow.get("ISALARMSUPPRESSED");
            }
            final Criteria categoryCriteria = new Criteria(new Column("HardwareCategory", "TYPE"), (Object)category, QueryConstants.EQUAL);
            Row categoryRow = null;
            Object categoryID = -1;
            Iterator<Row> rows1 = hardwareCategoryDataObject.getRows("HardwareCategory", categoryCriteria);
            while (rows1.hasNext()) {
                categoryRow = rows1.next();
                categoryID = categoryRow.get("CATEGORYID");
            }
            Object parameterID = -1;
            Row parameterRow = null;
            // The parameter is found by units and category together; if none matches, parameterID
            // stays -1 and no statistics rows are written in this call.
            final Criteria parameterCriteria = new Criteria(new Column("HardwareParameter", "UNITS"), (Object)units, QueryConstants.EQUAL).and(new Column("HardwareParameter", "CATEGORYID"), categoryID, QueryConstants.EQUAL);
            rows1 = hardwareCategoryDataObject.getRows("HardwareParameter", parameterCriteria);
            while (rows1.hasNext()) {
                parameterRow = rows1.next();
                parameterID = parameterRow.get("PARAMETERID");
            }
            boolean isAnyUpdate = false;
            final DataObject hardwareSensorStatsDataObject = DataAccess.constructDataObject();
            for (int i = 0; i < index.length; ++i) {
                final String ind = index[i];
                String stat = status[i];
                final String value = val[i];
                enumeratedOldStatus = enumeratedStatus[i];
                sensorNameList.add(ind);
                // The old status starts equal to the new one, so without a stored row no change is
                // seen; a stored row read below replaces it.
                sensorOldStatus = new Long(stat);
                Row hardwareSensorRow = null;
                boolean hardwareSensorExists = false;
                final Criteria hardwareSensorCriteria = new Criteria(new Column("HardwareSensor", "COMPONENTID"), componentID, QueryConstants.EQUAL).and(new Column("HardwareSensor", "CATEGORYID"), categoryID, QueryConstants.EQUAL).and(new Column("HardwareSensor", "SENSORNAME"), (Object)ind, QueryConstants.EQUAL);
                sensorStatus = new Long(stat);
                enumeratedOldStatus = enumeratedStatus[i];
                // A stored row is updated only when the sensor is active, neither the device nor
                // the sensor has alarms suppressed, and the severity or the status text differs.
                for (Iterator<Row> sensorRows = hardwareSensorDataObject.getRows("HardwareSensor", hardwareSensorCriteria); sensorRows.hasNext(); hardwareSensorExists = true) {
                    hardwareSensorRow = sensorRows.next();
                    // These unboxing casts need the columns filled; a null would throw and abandon
                    // the store.
                    sensorMonitored = (boolean)hardwareSensorRow.get("IS_SENSOR_ACTIVE");
                    sensorOldStatus = (long)hardwareSensorRow.get("SENSORSTATUS");
                    enumeratedOldStatus = (String)hardwareSensorRow.get("STATUSSTR");
                    sensorAlarmSuppressed = (boolean)hardwareSensorRow.get("SUPPRESS_SENSOR_ALARM");
                    if (sensorMonitored && !isAlarmSuppressed.equals("true") && !sensorAlarmSuppressed && (sensorStatus != sensorOldStatus || !enumeratedOldStatus.equalsIgnoreCase(enumeratedStatus[i]))) {
                        hardwareSensorRow.set("SENSORSTATUS", (Object)new Long(stat));
                        hardwareSensorRow.set("STATUSSTR", (Object)enumeratedStatus[i]);
                        hardwareSensorRow.set("LASTUPDATEDTIME", (Object)new Timestamp(System.currentTimeMillis()));
                        hardwareSensorDataObject.updateRow(hardwareSensorRow);
                        isAnyUpdate = true;
                    }
                }
                // New sensors are inserted with status 5 whatever the polled severity, and stat
                // keeps that 5 as the severity of any alarm queued below.
                if (!hardwareSensorExists) {
                    stat = "5";
                    hardwareSensorRow = new Row("HardwareSensor");
                    hardwareSensorRow.set("COMPONENTID", componentID);
                    hardwareSensorRow.set("CATEGORYID", categoryID);
                    hardwareSensorRow.set("SENSORSTATUS", (Object)new Long(stat));
                    hardwareSensorRow.set("SENSORNAME", (Object)ind);
                    hardwareSensorRow.set("STATUSSTR", (Object)enumeratedStatus[i]);
                    hardwareSensorRow.set("FAILURECOUNT", (Object)0);
                    hardwareSensorRow.set("ALERT_SENSOR_FAILURE", (Object)isAlertStatusEnabled);
                    hardwareSensorRow.set("LASTUPDATEDTIME", (Object)new Timestamp(System.currentTimeMillis()));
                    hardwareSensorDataObject.addRow(hardwareSensorRow);
                    isAnyUpdate = true;
                }
                Object sensorID = -1;
                // Reads the sensor ID and active flag back from the row now in the data object,
                // whether it was found or has just been added.
                for (Iterator<Row> sensorRows = hardwareSensorDataObject.getRows("HardwareSensor", hardwareSensorCriteria); sensorRows.hasNext(); sensorID = hardwareSensorRow.get("SENSORID")) {
                    hardwareSensorRow = sensorRows.next();
                    sensorMonitored = (boolean)hardwareSensorRow.get("IS_SENSOR_ACTIVE");
                }
                // An alarm is queued when the severity changed, or when a new sensor's polled
                // severity is not Clear; e.g. a new sensor polled as Critical queues an alarm,
                // while one polled as Clear does not.
                if (!isAlarmSuppressed.equals("true") && !sensorAlarmSuppressed && sensorMonitored && (sensorOldStatus != sensorStatus || (!hardwareSensorExists && sensorStatus != SeverityInfo.getInstance().getValue("Clear")))) {
                    final StringBuilder builder = new StringBuilder();
                    // The message ends with the device's status text and the readable state for
                    // the new severity from sutil's sensorHealthStateMap.
                    final String alarmMessage = builder.append(NmsUtil.GetString("webclient.report.status.hardwaresensor")).append(" ").append(NmsUtil.GetString("webclient.report.status.message.name")).append(" ").append(ind).append(". ").append(NmsUtil.GetString("webclient.report.status.message.cateory")).append(" ").append(category).append(". ").append(NmsUtil.GetString("webclient.report.status.message.currentstate")).append(" ").append(enumeratedStatus[i]).append(" - ").append(this.sutil.sensorHealthStateMap.get(sensorStatus)).toString();
                    final HashMap<String, Object> alarmMap = new HashMap<>();
                    alarmMap.put("sensorName", ind);
                    alarmMap.put("alarmMessage", alarmMessage);
                    alarmMap.put("severity", new Integer(stat));
                    alarmEventList.add(alarmMap);
                }
                final String pid = parameterID.toString().trim();
                // Values are rounded to whole numbers, e.g. 23.6 is stored as 24; a value that is
                // not a number throws and abandons the whole store.
                if (!pid.equalsIgnoreCase("-1") && !value.equalsIgnoreCase("")) {
                    // Statistics go to whichever table HardwareDataArchiverUtil reports as current
                    // for HardwareSensorStatistics.
                    final String statisticsTable = HardwareDataArchiverUtil.getCurrentTable("HardwareSensorStatistics");
                    final Row statRow = new Row(statisticsTable);
                    final long longValue = Math.round(Double.parseDouble(value));
                    statRow.set("SENSORID", sensorID);
                    statRow.set("PARAMETERID", parameterID);
                    statRow.set("COLLECTIONTIME", (Object)st);
                    statRow.set("VALUE", (Object)new Long(longValue));
                    final Criteria statsCriteria = new Criteria(new Column(statisticsTable, "SENSORID"), sensorID, QueryConstants.EQUAL).and(new Column(statisticsTable, "PARAMETERID"), parameterID, QueryConstants.EQUAL).and(new Column(statisticsTable, "COLLECTIONTIME"), (Object)st, QueryConstants.EQUAL);
                    boolean isStatsExists = false;
                    // The duplicate check looks only at rows added during this call; since every
                    // sensor shares st, two entries with the same name map to one sensor and the
                    // second is skipped. Inactive sensors take the same branch and are logged with
                    // the same duplicate message.
                    Iterator<Row> rows2 = hardwareSensorStatsDataObject.getRows(statisticsTable, statsCriteria);
                    if (rows2.hasNext()) {
                        rows2.next();
                        isStatsExists = true;
                    }
                    if (sensorMonitored && !isStatsExists) {
                        hardwareSensorStatsDataObject.addRow(statRow);
                    }
                    else {
                        OpManagerLogger.printLog(4, "[HardwareMonitoring Exception] :: Duplicated Entry trying to insert in Stats table. So, skipping it...");
                    }
                }
            }
            // Runs after the loop so it can compare the stored rows against every name just
            // reported.
            if (this.deleteSensorName(sensorNameList, hardwareSensorDataObject, categoryID, moid)) {
                isAnyUpdate = Boolean.TRUE;
            }
            final DataObject hardwareDO = DataAccess.fillGeneratedValues(hardwareSensorDataObject);
            if (alarmEventList.size() > 0) {
                // generateAlarm gets a clone, so the data object written below is not shared with
                // alarm handling.
                HardwareSensorUtil.generateAlarm((DataObject)hardwareDO.clone(), alarmEventList, moid);
            }
            // The sensor rows are written and the notification sent only when a row changed, was
            // added or was deleted; statistics are written on every call.
            if (isAnyUpdate) {
                final DataObject notifierCopy = (DataObject)hardwareDO.clone();
                DataAccess.update(hardwareDO);
                // The notifier copy is cloned before DataAccess.update runs, so it holds the rows
                // as they were before writing.
                MonitorNotifier.sendData(notifierCopy, 374, 1, 2);
            }
            DataAccess.update(hardwareSensorStatsDataObject);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Deletes from the loaded data object every sensor row of this category whose name is not in
     * the reported list, and removes the alert for each, whose entity joins the moid, ALARM_CODE
     * and sensor ID with underscores, e.g. 12_Hardware_Critical_34. Returns true when at least one
     * row was removed. Only the data object changes here; StoreData writes it to the database.
     */
    private boolean deleteSensorName(final List sensorNameList, final DataObject hardwareSensorDataObject, final Object categoryID, final long moid) {
        boolean isDeletePerformed = Boolean.FALSE;
        final Vector<String> deletedsensors = new Vector<>();
        try {
            if (hardwareSensorDataObject == null) {
                OpManagerLogger.printLog(1, "[HardwareHealth Exception] :: Error Hardware Sensor DataObject is null...");
                return false;
            }
            final String[] sensorNames = new String[sensorNameList.size()];
            for (int i = 0; i < sensorNameList.size(); ++i) {
                sensorNames[i] = (String)sensorNameList.get(i);
            }
            // The criteria match on name and category only; the rows searched are those StoreData
            // loaded for this moid.
            final Criteria sensorCriteria = new Criteria(new Column("HardwareSensor", "SENSORNAME"), (Object)sensorNames, QueryConstants.NOT_IN).and(new Column("HardwareSensor", "CATEGORYID"), categoryID, QueryConstants.EQUAL);
            for (Iterator<Row> iterator = hardwareSensorDataObject.getRows("HardwareSensor", sensorCriteria); iterator.hasNext(); isDeletePerformed = Boolean.TRUE) {
                final Row sensorRow = iterator.next();
                final Object sensorID = sensorRow.get("SENSORID");
                deletedsensors.addElement((String)sensorRow.get("SENSORNAME"));
                hardwareSensorDataObject.deleteRow(sensorRow);
                long sid = -1L;
                if (sensorID != null) {
                    // A row without a sensor ID leaves sid at -1, so the row is still deleted but
                    // no alert is removed.
                    sid = (long)sensorID;
                }
                if (sid != -1L) {
                    final AlertAPI api = (AlertAPI)NmsWrapperUtil.getAPI("AlertAPI");
                    if (api != null) {
                        final String entity = moid + "_" + ALARM_CODE + "_" + sid;
                        api.deleteAlert(entity);
                        OpManagerServerUtil.sendNotification(entity, 38, null, "rmiuser", null);
                    }
                }
            }
        }
        catch (Exception ex) {
            OpManagerLogger.printErr(1, "[HardwareHealth Exception] :: Error while deleting the Sensor names", ex);
        }
        if (deletedsensors.size() > 0) {
            OpManagerLogger.printLog(1, "HWProvider :: Printing Deleted SensorNames(" + deletedsensors.size() + ") :: MOID - [" + moid + "] :: CategoryID - [" + categoryID.toString() + "]  :: SensorNameList - " + deletedsensors);
        }
        return isDeletePerformed;
    }
    
    /**
     * Same as pollAndStoreData except that names are rewritten before storing: power names become
     * power followed by the name without its first character, and every other category is renamed
     * by position, e.g. fan.0, fan.1. Positional names follow the walk order, so a fan keeps its
     * name only while that order stays the same.
     */
    private boolean pollAndStoreNexusData(final SnmpNode nd, final String[] oids, final String hwManufacturer, final String category, final String units, final boolean isInstanceDescr, final Timestamp st, final String moType, final PollingInfo pinfo) {
        final Vector v = this.getValues(nd, oids, hwManufacturer, category, units, isInstanceDescr, pinfo);
        OpManagerLogger.printLog(1, "The NexusDataVector is :: " + v + "category is :: " + category);
        if (!v.isEmpty()) {
            final String[] index = (String[])v.elementAt(0);
            final String[] status = (String[])v.elementAt(2);
            final String[] val = (String[])v.elementAt(1);
            final String[] enumeratedStatus = (String[])v.elementAt(3);
            for (int i = 0; i < index.length; ++i) {
                if (category.equals("power")) {
                    index[i] = category + index[i].substring(1);
                }
                else {
                    index[i] = category + "." + i + "";
                }
                OpManagerLogger.printLog(1, "The index Value  is :: " + index[i]);
            }
            for (int i = 0; i < val.length; ++i) {
                OpManagerLogger.printLog(1, "The sensor Value  is :: " + val[i]);
            }
            for (int i = 0; i < status.length; ++i) {
                OpManagerLogger.printLog(1, "The status Value  is :: " + status[i]);
            }
            this.StoreDataForNexusdevices(nd.getMoID(), category, units, index, status, val, st, enumeratedStatus);
            return true;
        }
        return false;
    }
    
    /**
     * Keeps every entry for other categories, but for power only those whose name contains 470 or
     * 471, e.g. power470.3 is kept and power12.3 dropped, then stores the survivors. Dropped power
     * sensors are missing from the name list, so StoreData's deletion removes any stored rows for
     * them.
     */
    private void StoreDataForNexusdevices(final long moid, final String category, final String units, final String[] index, final String[] status, final String[] val, final Timestamp st, final String[] enumeratedStatus) {
        final List newIndex = new ArrayList();
        final List newStatus = new ArrayList();
        final List newValue = new ArrayList();
        final List newEnumeratedStatus = new ArrayList();
        for (int i = 0; i < index.length; ++i) {
            if (category.equals("power")) {
                if (index[i].indexOf("470") == -1) {
                    if (index[i].indexOf("471") == -1) {
                        continue;
                    }
                }
                newIndex.add(index[i]);
                newStatus.add(status[i]);
                newValue.add(val[i]);
                newEnumeratedStatus.add(enumeratedStatus[i]);
            }
            else {
                newIndex.add(index[i]);
                newStatus.add(status[i]);
                newValue.add(val[i]);
                newEnumeratedStatus.add(enumeratedStatus[i]);
            }
        }
        OpManagerLogger.printLog(4, "The newindex Value in StoreData is :: " + newIndex);
        OpManagerLogger.printLog(4, "The sensor newValue in StoreData is :: " + newValue);
        OpManagerLogger.printLog(4, "The status newsstatus in StoreData is :: " + newStatus);
        OpManagerLogger.printLog(4, "The status enumeratedStatus in StoreData is :: " + enumeratedStatus);
        this.StoreData(moid, category, units, (String[])newIndex.toArray(new String[newIndex.toArray().length]), (String[])newStatus.toArray(new String[newStatus.toArray().length]), (String[])newValue.toArray(new String[newValue.toArray().length]), st, (String[])newEnumeratedStatus.toArray(new String[newEnumeratedStatus.toArray().length]));
    }
}
