/*
 * Keeps an in-memory snapshot of one monitored device: identity, state, HA pairing and, for SNMP
 * devices, the SNMP access settings. It is built either from the current row of a database
 * ResultSet or from a topology object. Afterwards updateDetails copies only the fields named in a
 * list of modified keys, and updateHADetails or removeHADetails refresh or reset the HA pairing
 * fields. When NmsUtil.leeEnabled is set, the device also owns a map of InterfaceCache entries
 * keyed by interface MOID. Adding an entry schedules its polling through DevicePollScheduler, and
 * removeInterface or doCleanup abort the interface pollers.
 */
package com.me.opmanager.server.cache;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.applnfw.services.server.ApplnLogManager;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.topodb.ManagedObject;
import com.adventnet.nms.topodb.SnmpInterface;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.server.poll.DevicePollScheduler;
import com.me.opmanager.server.poll.IntfDataPoller;

import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DeviceCache {

    private Long moID;
    private Long probeID;
    private Long siteID;
    private int state;
    private int portNumber;
    private int debounceCount;
    private Long vendorID;
    private Long haPrimaryMoid;
    private Long haSecondaryMoid;
    private int haMode;
    private int primaryState;
    private int secondaryState;
    /**
     * True whenever a secondary IP is known, set by the ResultSet constructor or updateHADetails,
     * and cleared by removeHADetails.
     */
    private boolean isHAPair;
    private String deviceName;
    private String virtualType;
    private String displayName;
    private String ipAddress;
    private String category;
    private String dnsName;
    private String pollUsingIPAdress;
    private String agentType;
    private String secondaryIP;
    private String dependent;
    private String deviceType;
    private String regionID;
    private boolean isManaged;
    /**
     * Interface caches keyed by interface MOID; the map is created only when NmsUtil.leeEnabled is
     * true at construction, so the interface methods depend on that flag.
     */
    private Map<Long, InterfaceCache> intfs;
    private boolean loadedInterface;

    // SNMP details, loaded only for SNMP devices
    private String community;
    private String version;
    private int snmpport;
    private int snmpRetries;
    private int timeout;
    private boolean isSNMP;
    private String userName;
    private String contextName;

    /**
     * Shared base for both public constructors and loadDetailsAndGetDevice, so every instance gets
     * its own interface map under the same flag check.
     */
    private DeviceCache() {
        if (NmsUtil.leeEnabled) {
            this.intfs = new HashMap<>();
        }
    }

    /**
     * Reads the row the cursor is already on, so the caller must have advanced it. JDBC getLong
     * and getInt return 0 for SQL NULL, so a device without HA data ends up with zero HA ids,
     * states and mode.
     */
    public DeviceCache(final ResultSet rs) throws Exception {
        this();
        this.moID = rs.getLong("MOID");
        this.category = rs.getString("CATEGORY");
        this.displayName = rs.getString("DISPLAYNAME");
        this.deviceName = rs.getString("NAME");
        this.state = rs.getInt("STATE");
        this.ipAddress = rs.getString("IPADDRESS");
        this.pollUsingIPAdress = rs.getString("POLLUSINGIPADDRESS");
        this.agentType = rs.getString("AGENTTYPE");
        this.virtualType = rs.getString("VIRTUALTYPE");
        this.dnsName = rs.getString("DNSNAME");
        this.haPrimaryMoid = rs.getLong("PRIMARYMOID");
        this.vendorID = rs.getLong("VENDORID");
        this.secondaryIP = validateSecondaryIP(rs.getString("SECONDARYIP"));
        // Any non-null result counts as an HA pair, including an invalid value that was replaced
        // by the primary IP.
        this.isHAPair = (this.secondaryIP != null);
        this.primaryState = rs.getInt("PRIMARYSTATE");
        this.secondaryState = rs.getInt("SECONDARYSTATE");
        this.haSecondaryMoid = rs.getLong("SECONDARYMOID");
        this.haMode = rs.getInt("MODE");
        this.deviceType = rs.getString("TYPE");
        this.portNumber = rs.getInt("PORTNUMBER");
        this.debounceCount = rs.getInt("DEBOUNCECOUNT");
        // Boolean.valueOf yields true only for the text "true" in any letter case; null or any
        // other text gives false.
        this.isManaged = Boolean.valueOf(rs.getString("MANAGED"));
        this.dependent = rs.getString("DEPENDENT");
        // Probe, site and region columns are read only on a central server; elsewhere these fields
        // stay null.
        if (NmsUtil.isMSPCentral || NmsUtil.isOPMCentral) {
            this.probeID = rs.getLong("PROBEID");
            this.siteID = rs.getLong("SITEID");
            this.regionID = rs.getString("REGIONID");
        }
        this.isSNMP = Boolean.valueOf(rs.getString("ISSNMP"));
        // For non-SNMP devices the SNMP fields keep their defaults: null strings and zero numbers.
        if (!this.isSNMP) {
            return;
        }
        this.snmpport = rs.getInt("SNMPPORT");
        this.community = rs.getString("COMMUNITY");
        this.version = rs.getString("VERSION");
        this.snmpRetries = rs.getInt("SNMPRETRIES");
        this.timeout = rs.getInt("SNMPTIMEOUT");
        this.userName = rs.getString("USERNAME");
        this.contextName = rs.getString("CONTEXTNAME");
    }

    /**
     * HA fields are not considered in this constructor.
     */
    public DeviceCache(final OpManagerObject opmObj) {
        this();
        this.moID = opmObj.getMoID();
        this.category = opmObj.getCategory();
        this.displayName = opmObj.getDisplayName();
        this.deviceName = opmObj.getName();
        this.state = opmObj.getState();
        this.ipAddress = opmObj.getIpAddress();
        this.pollUsingIPAdress = opmObj.getPollUsingIPAddress();
        this.agentType = opmObj.getAgentType();
        this.virtualType = opmObj.getVirtualType();
        this.dnsName = opmObj.getDnsName();
        this.vendorID = opmObj.getVendorID();
        // Only a ManagedObject carries a type, so other objects leave deviceType null.
        if (opmObj instanceof ManagedObject) {
            this.deviceType = ((ManagedObject) opmObj).getType();
        }
        this.portNumber = opmObj.getPortNumber();
        this.debounceCount = opmObj.getDebounceCount();
        this.isManaged = opmObj.getManaged();
        this.dependent = opmObj.getDependent();
        // Region ID is not copied here; it can be supplied later through setRegionID.
        if (NmsUtil.isMSPCentral || NmsUtil.isOPMCentral) {
            this.probeID = opmObj.getProbeID();
            this.siteID = opmObj.getSiteID();
        }
        this.isSNMP = opmObj.getIsSNMP();
        if (!this.isSNMP) {
            return;
        }
        this.snmpport = opmObj.getSnmpport();
        this.community = opmObj.getCommunity();
        this.version = opmObj.getVersion();
        this.snmpRetries = opmObj.getSnmpRetries();
        this.timeout = opmObj.getSnmpTimeout();
        this.userName = opmObj.getUserName();
        this.contextName = opmObj.getContextName();
    }

    /**
     * Copies only the fields whose key appears in keysModified; unknown keys are ignored. Matching
     * is exact and case-sensitive, so "POLLUSINGIPADDRESS" must arrive in capitals while the other
     * keys are camel case.
     */
    void updateDetails(final OpManagerObject mo, final List<String> keysModified) {
        ApplnLogManager.APPLNOUT.log("DeviceCache: Update device Details invoked for " + mo.getName() + " with modified keys " + keysModified, 3);
        for (final String key : keysModified) {
            switch (key) {
                case "displayName":
                    this.displayName = mo.getDisplayName();
                    break;
                case "POLLUSINGIPADDRESS":
                    this.pollUsingIPAdress = mo.getPollUsingIPAddress();
                    break;
                case "agentType":
                    this.agentType = mo.getAgentType();
                    break;
                case "virtualType":
                    this.virtualType = mo.getVirtualType();
                    break;
                case "ipAddress":
                    this.ipAddress = mo.getIpAddress();
                    break;
                case "community":
                    this.community = mo.getCommunity();
                    break;
                case "snmpport":
                	this.snmpport=mo.getSnmpport();
                	break;
                case "dnsName":
                    this.dnsName=mo.getDnsName();
                	break;
                case "version":
                    this.version = mo.getVersion();
                    break;
                case "userName":
                    this.userName = mo.getUserName();
                    break;
                case "contextName":
                    this.contextName = mo.getContextName();
                    break;
                case "snmpTimeout":
                    this.timeout = mo.getSnmpTimeout();
                    break;
                case "snmpRetries":
                    this.snmpRetries = mo.getSnmpRetries();
                    break;
                case "category":
                    this.category = mo.getCategory();
                    break;
                case "state":
                    this.state = mo.getState();
                    break;
                case "vendorID":
                    this.vendorID = mo.getVendorID();
                    break;
                case "dependent":
                    this.dependent = mo.getDependent();
                    break;
                case "managed":
                    this.isManaged = mo.getManaged();
                    break;
                case "portNumber":
                    this.portNumber = mo.getPortNumber();
                    break;
                case "debounceCount":
                    this.debounceCount = mo.getDebounceCount();
                    break;
                // The recursive call runs before the flag is changed, so a false-to-true switch
                // fills all seven SNMP fields from mo. Its key list has no "isSNMP", so it cannot
                // recurse again. A true-to-false switch keeps the old SNMP values.
                case "isSNMP":
                    // If previously it is not SNMP Type and now it is SNMP ,fetch other values also
                    if (!this.isSNMP && mo.getIsSNMP()) {
                        this.updateDetails(mo, Arrays.asList("community", "snmpport", "version", "userName", "contextName", "snmpTimeout", "snmpRetries"));
                    }
                    this.isSNMP = mo.getIsSNMP();
                    break;
                case "type":
                    // Assumes mo is a ManagedObject; any other OpManagerObject makes this cast
                    // throw ClassCastException.
                    this.deviceType = ((ManagedObject) mo).getType();
                    break;
            }
        }
        ApplnLogManager.APPLNOUT.log("DeviceCache: Device details updated successfully for " + this.deviceName + " : " + this, 4);

    }

    /**
     * Reads the HAMonitoringDetails row. If it is present, the HA fields are copied and the device
     * is marked as a pair even when the secondary IP is null. If it is absent, the fields are
     * reset as in removeHADetails.
     */
    void updateHADetails(final DataObject dataObj) {
        try {
            final Row row = dataObj.getRow("HAMonitoringDetails");
            if (row != null) {
                // A null column value fails on the cast or unboxing. The catch below only prints
                // it, so assignments made before the failure stay and the success log still runs.
                this.haPrimaryMoid = ((Long) row.get("PRIMARYMOID")).longValue();
                this.secondaryIP = validateSecondaryIP((String) row.get("SECONDARYIP"));
                this.primaryState = (Integer) row.get("PRIMARYSTATE");
                this.secondaryState = (Integer) row.get("SECONDARYSTATE");
                this.haSecondaryMoid = ((Long) row.get("SECONDARYMOID")).longValue();
                this.haMode = (Integer) row.get("MODE");
                this.isHAPair = true;
            } else {
                this.haPrimaryMoid = new Long(0);
                this.secondaryIP = null;
                this.primaryState = 0;
                this.secondaryState = 0;
                this.haSecondaryMoid = new Long(0);
                this.haMode = 0;
                this.isHAPair = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        ApplnLogManager.APPLNOUT.log("DeviceCache:HA Device details updated successfully for " + this.deviceName + " : " + this, 4);

    }

    /**
     * Uses the same reset values as the no-row branch of updateHADetails; keep both in step.
     */
    void removeHADetails() {
        this.haPrimaryMoid = new Long(0);
        this.secondaryIP = null;
        this.primaryState = 0;
        this.secondaryState = 0;
        this.haSecondaryMoid = new Long(0);
        this.haMode = 0;
        this.isHAPair = false;
        ApplnLogManager.APPLNOUT.log("DeviceCache:HA Device details removed successfully for " + this.deviceName + " : " + this, 3);
    }

    void addInterface(final SnmpInterface snmpIntf) {
        // Sub-interfaces are never cached or polled.
        if (snmpIntf.getIsSubInterface()) {
            ApplnLogManager.APPLNOUT.log("DeviceCache: Add interface failed. Reason: Sub Interface - " + snmpIntf.getName(), 3);
            return;
        }

        final InterfaceCache intf = new InterfaceCache(this, snmpIntf);
        // A put with an existing interface MOID replaces the earlier entry in the map.
        this.intfs.put(intf.getMoID(), intf);
        // Polling is scheduled only after the entry is in the map.
        DevicePollScheduler.getInstance().scheduleIntfPolling(intf);
        ApplnLogManager.APPLNOUT.log("DeviceCache: Interface has been successfully added in to cache - " + snmpIntf.getName(), 3);
    }

    /**
     * Takes the entry out of the map first, then aborts its poller if one exists. removePoller
     * runs even when no poller was found.
     */
    void removeInterface(final Long moID) {
        final InterfaceCache intf = this.intfs.remove(moID);
        if (intf == null) {
            ApplnLogManager.APPLNOUT.log("DeviceCache: Remove interface from cache failed. Interface not found in cache - " + moID, 3);
            return;
        }
        final IntfDataPoller intfPoller = intf.getPoller();
        if (intfPoller == null) {
            ApplnLogManager.APPLNOUT.log("DeviceCache: Interface poller not found - " + intf.getName(), 3);
        }
        if (intfPoller != null) {
            intfPoller.abortTask();
        }
        intf.removePoller();
        ApplnLogManager.APPLNOUT.log("DeviceCache: Interface has been successfully removed from cache - " + intf.getName(), 3);
    }

    /**
     * Delegates the keyed update to the cached interface; an uncached interface is only logged.
     */
    void updateInterfaceDetails(final SnmpInterface snmpIntf, final Vector<String> keysModified) {
        final InterfaceCache intf = this.intfs.get(snmpIntf.getMoID());
        if (intf == null) {
            ApplnLogManager.APPLNOUT.log("DeviceCache: Update interface details to cache failed. Interface not found in cache - " + snmpIntf.getName(), 3);
            return;
        }
        intf.updateDetails(snmpIntf,keysModified);
    }

    /**
     * Quietly does nothing when the interface is not cached.
     */
    void clearLastValueForInterface(final Long moID) {
        final InterfaceCache intf = this.intfs.get(moID);
        if (intf == null) {
            return;
        }
        intf.clearLastCollectedValue();
    }

    /**
     * Returns null when leeEnabled is off, otherwise the live map itself, so changes made by
     * callers affect this cache.
     */
    public Map<Long, InterfaceCache> getAllInterfaces() {
        if (!NmsUtil.leeEnabled) {
            return null;
        }
        if (!this.loadedInterface) {
        }
        return intfs;
    }

    /**
     * Returns null when leeEnabled is off or the MOID is not cached.
     */
    public InterfaceCache getInterface(final Long moID) {
        if (!NmsUtil.leeEnabled) {
            return null;
        }
        if (!this.loadedInterface) {
        }
        return intfs.get(moID);
    }

    /**
     * Does not read this instance. It builds a new device whose identity fields come from device
     * and whose DNS name and SNMP settings come from pd. Fields not listed keep defaults: isSNMP
     * false, snmpRetries 0, HA, probe, site, region, managed, port and dependent empty.
     */
    DeviceCache loadDetailsAndGetDevice(final DeviceCache device, final PolledData pd) {
        DeviceCache newDevice = new DeviceCache();
        newDevice.moID = device.moID;
        newDevice.deviceName = device.deviceName;
        newDevice.dnsName = pd.getDnsName();
        newDevice.displayName = device.getDisplayName();
        newDevice.category = device.category;
        newDevice.timeout = pd.getSnmpTimeout();
        newDevice.snmpport = pd.getPort();
        newDevice.userName = pd.getUserName();
        newDevice.community = pd.getCommunity();
        newDevice.contextName = pd.getContextName();
        newDevice.state = device.state;
        newDevice.version = pd.getSnmpVersion();
        newDevice.ipAddress = device.ipAddress;
        newDevice.vendorID = device.vendorID;
        newDevice.pollUsingIPAdress = device.pollUsingIPAdress;
        newDevice.agentType = device.agentType;
        newDevice.debounceCount = device.debounceCount;
        newDevice.virtualType = device.virtualType;
        newDevice.deviceType = device.deviceType;
        return newDevice;
    }

    public Long getMoID() {
        return this.moID;
    }

    public String getCategory() {
        return this.category;
    }

    public String getName() {
        return this.deviceName;
    }

    public String getDnsName()
    {
        return this.dnsName;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getCommunity() {
        return this.community;
    }

    public boolean getIsSNMP() {
        return this.isSNMP;
    }

    /**
     * The int fields are boxed on return, so these getters never return null.
     */
    public Integer getSnmpport() {
        return this.snmpport;
    }

    public Integer getSnmpTimeout() {
        return this.timeout;
    }

    public Integer getSnmpRetries() {
        return this.snmpRetries;
    }

    public String getVersion() {
        return this.version;
    }

    public String getUserName() {
        return this.userName;
    }

    public String getContextName() {
        return this.contextName;
    }

    public Integer getState() {
        return this.state;
    }

    public String getPollUsingIPAddress() {
        return this.pollUsingIPAdress;
    }

    public String getAgentType() {
        return this.agentType;
    }

    public String getVirtualType() {
        return this.virtualType;
    }

    public String getIpAddress() {
        return this.ipAddress;
    }

    public Long getVendorID() {
        return this.vendorID;
    }

    public Long getProbeID() {
        return this.probeID;
    }

    public Long getSiteID() {
        return this.siteID;
    }

    public String getRegionID() {
        return this.regionID;
    }

    public boolean getIsHAPair() {
        return this.isHAPair;
    }

    public Long getHAPrimaryMoID() {
        return this.haPrimaryMoid;
    }

    public Long getHASecondaryMoID() {
        return this.haSecondaryMoid;
    }

    public String getSecondaryIP() {
        return this.secondaryIP;
    }

    public int getPrimaryState() {
        return this.primaryState;
    }

    public int getSecondaryState() {
        return this.secondaryState;
    }

    public int getHAMode() {
        return this.haMode;
    }

    public String getDependent() {
        return this.dependent;
    }

    public int getPortNumber() {
        return this.portNumber;
    }

    public int getDebounceCount() {
        return this.debounceCount;
    }

    /**
     * Returns the same field as getDnsName.
     */
    public String getDNSName() {
        return this.dnsName;
    }

    public boolean getManaged() {
        return this.isManaged;
    }

    public void setRegionID(final String regionID) {
        this.regionID = regionID;
    }

    public String getDeviceType() {
        return this.deviceType;
    }

    /**
     * Aborts every interface poller but leaves the entries in the map; it does nothing when
     * leeEnabled is off.
     */
    void doCleanup() {
        if (!NmsUtil.leeEnabled) {
            return;
        }

        for (final InterfaceCache intf : this.intfs.values()) {
            final IntfDataPoller intfPoller = intf.getPoller();
            if (intfPoller != null) {
                intfPoller.abortTask();
            }
        }
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("[moID=").append(this.moID).append(", deviceName=").append(this.deviceName);
        sb.append(", displayName=").append(this.displayName).append(", category=").append(this.category).append(", state=").append(this.state).append(", pollUsingIPAdress").append(this.pollUsingIPAdress).append(", ipAddress=").append(this.ipAddress).append(", dnsName=").append(this.dnsName).append(", secondaryIP=").append(this.secondaryIP).append(", primaryState=").append(this.primaryState).append(", secondaryState=").append(this.secondaryState).append(", haPrimaryMoID=").append(this.haPrimaryMoid).append(", haSecondaryMoid=").append(this.haSecondaryMoid).append(", haMode=").append(this.haMode).append(", isHAPair=").append(this.isHAPair).append(", agentType").append(this.agentType).append(", vendorID=").append(this.vendorID).append(", virtualType=").append(this.virtualType).append(", deviceType=").append(this.deviceType);
        if (NmsUtil.leeEnabled) {
			sb.append(", isSNMP=").append(this.isSNMP).append(", snmpPort=").append(this.snmpport);
            sb.append(", version=").append(this.version).append(", snmpRetries=").append(this.snmpRetries).append(", timeout=").append(this.timeout);
            sb.append(", userName=").append(this.userName).append(", contextName=").append(this.contextName);
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Null or blank input is returned unchanged. A non-blank value that APIUtil rejects is logged
     * and replaced by the current primary IP, so ipAddress must be set before this runs.
     */
    private String validateSecondaryIP(String secondaryIP) {
        boolean isValidIP = true;
        if ((secondaryIP != null) && !secondaryIP.trim().equals("")) {
            isValidIP = APIUtil.getInstance().isValidIP(secondaryIP);
            if (!isValidIP) {
                ApplnLogManager.APPLNOUT.log("DeviceCache: The SecondaryIP (" + secondaryIP + ") is not an valid IPAddress.", 3);
                return getIpAddress();
            }
        }
        return secondaryIP;
    }
}
