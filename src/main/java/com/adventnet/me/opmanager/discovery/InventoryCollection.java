/*
 * Collects a device's RAM and hard disk sizes in one of three ways and writes changed values back
 * to the topology store. The three sources are user properties set by an agent, WMI queries, and
 * SNMP host details. performInventoryCollection(String, TopoObject) picks the route from the
 * device's agent type, its WMI credential status and its SNMP flag. Each collector checks out a
 * fresh copy of the device and reads the RAMSIZE and HARDDISKSIZE rediscovery flags to decide
 * whether to collect each size or keep the stored one. On a change it updates the topology,
 * refreshes AssetDetailsCache and writes an audit entry, then unlocks the copy. The WMI collectors
 * retry through SNMP when both resulting sizes are 0 and the device is SNMP-enabled.
 */
package com.adventnet.me.opmanager.discovery;

import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.hostresource.HRDetails;
import com.adventnet.me.opmanager.server.hostresource.HostResourceAPI;
import com.adventnet.me.opmanager.server.util.CredentialsUtil;
import com.adventnet.me.opmanager.server.util.HostDetail;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherInterface;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherUtil;
import com.adventnet.nms.topodb.TopoAPI;
import com.adventnet.nms.topodb.TopoObject;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.snmp.beans.SnmpTarget;
import com.me.opmanager.server.cache.AssetDetailsCache;
import com.me.opmanager.server.topo.CoreTopoUtil;
import com.me.opmanager.server.topo.DeviceTopoUtil;
import com.me.opmanager.server.topo.UpdateTopoTable;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.table.DefaultTableModel;

/**
 * Inventory details(RAM & Disk) will be collected for devices using the
 * agent, WMI or SNMP. If a device is rediscovered old values of RAM & Disk
 * size will be updated.
 */
public class InventoryCollection {

    /**
     * Shared topology API handle. It is used for unlocking checked-out copies, for the agent
     * path's check-out and update, and for reading SNMP timeout and retry settings.
     * releaseResources sets it to null.
     */
    TopoAPI          tApi           = null;
    /**
     * Lazily created singleton returned by getInstance. releaseResources resets it to null.
     */
    private static InventoryCollection handle = null;

    /**
     * Read only by the name-based WMI overload, as a baseline when no old size is given. Element 0
     * holds RAM and element 1 holds disk. Every collector writes it through
     * AssetDetailsCache.getInstance() after a successful topology update.
     */
    private AssetDetailsCache assetCache; // cached RAM and disk size per device

    private InventoryCollection() {
        // The TopoAPI handle is fetched once here and reused by every collector method.
        tApi  = (TopoAPI) NmsUtil.getAPI("TopoAPI");
        this.assetCache = AssetDetailsCache.getInstance();
    }

    public static InventoryCollection getInstance() {
        // The first call builds the instance. After releaseResources, the next call builds a new
        // one with a freshly fetched TopoAPI.
        if (handle == null) {
            handle = new InventoryCollection();
        }
        return handle;
    }

    /**
     * This method will be called for agent, SNMP and WMI Devices. Inventory will
     * be collected based on the parameters of the input device(OpManagerObject)
     */
    public void performInventoryCollection(String type, TopoObject topoObj) {
        // The cast is unconditional, so the TopoObject passed in must be an OpManagerObject even
        // for agent devices.
        OpManagerObject obj  = (OpManagerObject) topoObj;
        String name          = obj.getName();

        // Agent devices ("MON-AGENT") are only collected through their agent, and only for "Added"
        // or "SpeedyDiscovery_Added" events. They never fall through to WMI or SNMP. Any other
        // event type does nothing on either branch.
        if (obj.getAgentType().equals("MON-AGENT")) {
            if (type.equals("Added") || type.equals("SpeedyDiscovery_Added")) {
                performInventoryCollectionUsingAgent(obj);
            }
        }
        else if (type.equals("Added") || type.equals("SpeedyDiscovery_Added")) {

            // WMI takes priority over SNMP. Passing 0 for both old sizes makes the WMI overload
            // compare new values against the cache, or accept any positive value if there is no
            // cache entry.
            if (CredentialsUtil.getInstance().isWMIPassedDevice(name)) {
                performInventoryCollectionUsingWMI(name, 0, 0);
            }
            else if (topoObj instanceof OpManagerObject && topoObj.getIsSNMP()) {
                // The SNMP route runs with zero baselines, so any positive collected size counts
                // as a change.
                performInventoryCollection(obj);
            }
        }
    }

    public void performInventoryCollectionUsingWMI(OpManagerObject obj) {
        // Variant that also writes collected sizes onto the caller's object. It compares them
        // against the checked-out copy's stored values instead of old sizes or the cache.
        boolean update         = false;
        String deviceName      = obj.getName();
        OpManagerObject opmNewObj    = null;
        UpdateTopoTable updateObj = new UpdateTopoTable();

        OpManagerLogger
                .printLog(4,
                        "WMI Inventory Collection initiated for device ------> "
                                + deviceName);

        try {
            // The checked-out copy is unlocked near the end of the method. The early returns here
            // happen before any copy exists, so there is nothing to unlock.
            opmNewObj = (OpManagerObject) DeviceTopoUtil.getInstance()
                    .checkOutDeviceObject(deviceName);
        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (opmNewObj == null) {
            return;
        }
        // Host resource details are fetched once and handed to both WMI queries below.
        HRDetails hrd               = HostResourceAPI.getInstance().getHRDetails(deviceName);
        // Boolean.valueOf returns true only for "true" in any letter case. A missing or other
        // value therefore keeps the stored RAM size and skips the WMI query.
        String discoveryProperties  = DiscoveryUtil.rediscProps.getProperty("RAMSIZE");
        int ramSize                 = 0;
        if (!Boolean.valueOf(discoveryProperties)) {
            ramSize = opmNewObj.getRamSize();
        }
        else {
            ramSize = getRAMSize(deviceName, hrd);
            // A result of 0 means the query failed or returned no rows, so it never overwrites the
            // stored size. The caller's object receives any positive value, but an update is
            // flagged only when it differs from the stored one. Example: stored 4096 and WMI 4096
            // sets obj but leaves update false.
            if (ramSize > 0) {
                obj.setRamSize(ramSize);
                updateObj.setProperty("OpManagerObject.RAMSIZE#@DT@#int",ramSize);
                if (ramSize != opmNewObj.getRamSize()) {
                    opmNewObj.setRamSize(ramSize);
                    updateObj.setProperty("OpManagerObject.RAMSIZE#@DT@#int",ramSize);
                    update = true;
                }
            }
        }
        // Same flag rule for disk size: anything other than "true" keeps the stored value.
        discoveryProperties = DiscoveryUtil.rediscProps.getProperty("HARDDISKSIZE");
        int diskSize = 0;
        if (!Boolean.valueOf(discoveryProperties)) {
            diskSize = opmNewObj.getHardDiskSize();
        }
        else {
            diskSize = getHardDiskSize(deviceName, hrd);
            // As with RAM, a positive disk size always reaches obj, and only a value that differs
            // from the stored one marks the copy for update.
            if (diskSize > 0) {
                obj.setHardDiskSize(diskSize);
                updateObj.setProperty("OpManagerObject.HARDDISKSIZE#@DT@#int",diskSize);
                if (diskSize != opmNewObj.getHardDiskSize()) {
                    opmNewObj.setHardDiskSize(diskSize);
                    updateObj.setProperty("OpManagerObject.HARDDISKSIZE#@DT@#int",diskSize);
                    update = true;
                }
            }
        }

        // These steps run in order inside one try block. An exception skips the rest. For example,
        // if the local host lookup fails, the topology and cache are already updated but no audit
        // entry is written.
        if (update) {
            try {
                CoreTopoUtil.getInstance().updateObject(opmNewObj, updateObj, obj);
                // The cache entry layout is [RAM, disk]. When a flag is off, the stored size fills
                // that slot.
                Long[] ramAndHardDiskSize = { (long) ramSize, (long) diskSize };
                AssetDetailsCache.getInstance().put(opmNewObj.getName(), ramAndHardDiskSize);
                Properties props = new Properties();
                Map auditOperations = OpManagerServerUtil.auditOperations;
                props.put("TIME", System.currentTimeMillis() + "");
                props.put("MOID", obj.getMoID() + "");
                props.put("LEVEL", 3);
                // Concatenating "" turns a missing operation key into the string "null" rather
                // than throwing.
                props.put("OPERATIONID", auditOperations
                        .get("webclient.audit.assetdetails.update")
                        + "");
                props.put("DESCRIPTION", NmsUtil
                        .GetString("webclient.audit.assetdetails.update"));
                props.put("USERNAME", "System");
                // The audit records this server's canonical host name as the client address, with
                // "System" as the user.
                props.put("CLIENTADDRESS", InetAddress.getLocalHost().getCanonicalHostName());
                AuditUtil.getInstance().auditEntry(props);
            }
            catch (Exception e) {
                OpManagerLogger.printLog(4,
                        "Unable to update Object " + e);
                e.printStackTrace();
            }
        }
        hrd = null;
        try {
            // Unlock is attempted whenever a copy was checked out, even if the update failed.
            // Unlock errors are only printed.
            if (opmNewObj != null) {
                tApi.unlock(opmNewObj);
            }
        }
        catch (Exception eeee) {
            eeee.printStackTrace();

        }
        // The SNMP retry runs only after the unlock, because the SNMP path checks out the device
        // again. Example: WMI login fails with both flags true, both getters return 0, and an SNMP
        // device is then collected with zero baselines.
        if (ramSize == 0 && diskSize == 0 && ((TopoObject)obj).getIsSNMP()){
    	    OpManagerLogger.printLog(4,"Retry started with SNMP,as rediscover with WMI is failed::::::::::");	
    	    performInventoryCollection(obj);
    	}

    }

    /**
     * WMI Inventory Collection for the given device. The collected values are
     * compared with the old values (or the cached values) before updating.
     * 
     * @param deviceName
     * @param oldRAMSize
     * @param oldDiskSize
     */
    public void performInventoryCollectionUsingWMI(String deviceName,
            int oldRAMSize, int oldDiskSize) {
        // Unlike the object-based overload, this one never touches a caller's object. It sends the
        // device name to updateObject.
        boolean update         = false;
        OpManagerObject opmNewObj    = null;
        UpdateTopoTable updateObj = new UpdateTopoTable();

        OpManagerLogger
                .printLog(4,
                        "WMI Inventory Collection initiated for device ======> "
                                + deviceName);

        try {
            opmNewObj = (OpManagerObject) DeviceTopoUtil.getInstance()
                    .checkOutDeviceObject(deviceName);
        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (opmNewObj == null) {
            return;
        }
        HRDetails hrd              = HostResourceAPI.getInstance().getHRDetails(deviceName);
        String discoveryProperties = DiscoveryUtil.rediscProps.getProperty("RAMSIZE");

        int ramSize                = 0;
        if (!Boolean.valueOf(discoveryProperties)) {
            ramSize = opmNewObj.getRamSize();
        }
        else {
            ramSize = getRAMSize(deviceName, hrd);
            // The baseline is chosen in this order: a nonzero oldRAMSize, then the cached RAM
            // value, then none, in which case any positive size is written. Example: old 0 and
            // cache [8192, 500]. WMI 8192 causes no update, while WMI 16384 triggers one.
            if (oldRAMSize != 0) {
                if (ramSize > 0 && ramSize != oldRAMSize) {
                    opmNewObj.setRamSize(ramSize);
                    updateObj.setProperty("OpManagerObject.RAMSIZE#@DT@#int",ramSize);
                    update = true;
                }
            } else {
                if (assetCache.get(deviceName) != null ) {
                	Long[] ramAndHardDiskSize = assetCache.get(deviceName);
                	// The cached Long is unboxed and narrowed to int for the comparison.
                	long cacheRamSize = ramAndHardDiskSize[0];
                	if (ramSize > 0 && ramSize != (int)cacheRamSize) {
                		opmNewObj.setRamSize(ramSize);
                		updateObj.setProperty("OpManagerObject.RAMSIZE#@DT@#int",ramSize);
                		update = true;
                	}
                } else {
                	// With no old size and no cache entry, any positive collected RAM size is
                	// written.
                	if (ramSize > 0) {
                		opmNewObj.setRamSize(ramSize);
                		updateObj.setProperty("OpManagerObject.RAMSIZE#@DT@#int",ramSize);
                		update = true;
                	}
                }
            }
        }
        int diskSize = 0;
        discoveryProperties = DiscoveryUtil.rediscProps.getProperty("HARDDISKSIZE");
        if (!Boolean.valueOf(discoveryProperties)) {
            diskSize = opmNewObj.getHardDiskSize();
        }
        else {
            diskSize = getHardDiskSize(deviceName, hrd);
            // Disk follows the same order as RAM: oldDiskSize, then cache element 1, then any
            // positive value.
            if (oldDiskSize != 0) {
                if (diskSize > 0 && diskSize != oldDiskSize) {
                    opmNewObj.setHardDiskSize(diskSize);
                    updateObj.setProperty("OpManagerObject.HARDDISKSIZE#@DT@#int",diskSize);
                    update = true;
                }
            } else {
            	if (assetCache.get(deviceName) != null ) {
                	Long[] ramAndHardDiskSize = assetCache.get(deviceName);
                	long cacheHardDiskSize = ramAndHardDiskSize[1];
                	if (diskSize > 0 && diskSize != (int)cacheHardDiskSize) {
                		opmNewObj.setHardDiskSize(diskSize);
                		updateObj.setProperty("OpManagerObject.HARDDISKSIZE#@DT@#int",diskSize);
                		update = true;
                	}
                } else {
                	if (diskSize > 0) {
                		opmNewObj.setHardDiskSize(diskSize);
                		updateObj.setProperty("OpManagerObject.HARDDISKSIZE#@DT@#int",diskSize);
                		update = true;
                	}
                }
            }
        }
        
        if (update) {
            try {
                CoreTopoUtil.getInstance().updateObject(opmNewObj, updateObj, opmNewObj.getName());
                // The cache gets both sizes as collected or stored, even if only one changed.
                // Example: RAM changes to 8192 while the disk query returns 0, so the cache holds
                // [8192, 0].
                Long[] ramAndHardDiskSize = { (long) ramSize, (long) diskSize };
                AssetDetailsCache.getInstance().put(opmNewObj.getName(), ramAndHardDiskSize);
                Properties props = new Properties();
                Map auditOperations = OpManagerServerUtil.auditOperations;
                props.put("TIME", System.currentTimeMillis() + "");
                props.put("MOID", opmNewObj.getMoID() + "");
                props.put("LEVEL", 3);
                props.put("OPERATIONID", auditOperations
                        .get("webclient.audit.assetdetails.update")
                        + "");
                props.put("DESCRIPTION", NmsUtil
                        .GetString("webclient.audit.assetdetails.update"));
                props.put("USERNAME", "System");
                props.put("CLIENTADDRESS", InetAddress.getLocalHost().getCanonicalHostName());
                AuditUtil.getInstance().auditEntry(props);
            }
            catch (Exception e) {
                OpManagerLogger.printLog(4,
                        "Unable to update Object " + e);
                e.printStackTrace();
            }
        }
        hrd = null;
        try {
            if (opmNewObj != null) {
                tApi.unlock(opmNewObj);
            }
        }
        catch (Exception eeee) {
            eeee.printStackTrace();

        }
        // The retry passes the caller's old sizes on, so SNMP compares against the same baseline
        // that WMI used.
        if (ramSize == 0 && diskSize == 0 && ((TopoObject)opmNewObj).getIsSNMP()){
    	    OpManagerLogger.printLog(4,"Retry started with SNMP,as rediscover with WMI is failed::::::::::");	
    	    performInventoryCollection(opmNewObj,oldRAMSize,oldDiskSize);
    	}
    }

    /**
     * Retrieve the Total Physical Memory(RAM) of the corresponding device using
     * WMI
     * 
     * @param deviceName
     * @param hrd
     * @return ramSize
     */
    private int getRAMSize(String deviceName, HRDetails hrd) {
        // Returns 0 when the query yields no rows or any exception occurs.
        int ramSize = 0;

        ArrayList variableColumns   = new ArrayList();
        variableColumns.add("TotalPhysicalMemory");
        // The poll address from APIUtil is used when it is non-empty. Otherwise the device name is
        // the WMI target.
        String pollUsingIPorDNS     = APIUtil.getInstance().getPollUsing(deviceName, true);
        pollUsingIPorDNS            = (pollUsingIPorDNS!=null && !pollUsingIPorDNS.isEmpty()) ? pollUsingIPorDNS : deviceName;
        Properties dataFetProps     = WMIDataFetcherUtil.getDataFetcherProps(pollUsingIPorDNS,
                hrd, "ROOT\\CIMV2", "Win32_ComputerSystem", variableColumns,
                null, true);
        hrd = null;
        WMIDataFetcherInterface wdfi = WMIDataFetcherUtil
                .getWMIDataFetcherInterface();
        try {
            DefaultTableModel dataTable = wdfi
                    .getWMIDataAsTableModel(dataFetProps);

            // Only the first cell of the first row is read. Example: "17179869184" bytes divided
            // by 1024 gives 16777216 KB, which is then passed to getRamSizeInMB.
            if (dataTable != null && dataTable.getRowCount() != 0) {
                String physicalMemory = (String) dataTable.getValueAt(0, 0);
                // Narrowing to int holds for totals below 2^31 KB.
                long totalMemory = Long.parseLong(physicalMemory) / 1024;
                ramSize = new HostDetail().getRamSizeInMB((int)totalMemory);
            }
        }
        catch (Exception ex) {
            OpManagerLogger
                    .printLog(4,
                            "Exception thrown while taking RAM Size " + ex);
            ex.printStackTrace();
        }
        finally {
            dataFetProps = null;
        }
        return ramSize;
    }

    /**
     * Retrieve the Capacity(Hard Disk Size) of the corresponding device using
     * WMI
     * 
     * @param deviceName
     * @param hrd
     * @return diskSize
     */
    private int getHardDiskSize(String deviceName, HRDetails hrd) {
        // Sums the Capacity of every NTFS volume and returns the total in whole GiB, or 0 on no
        // rows or on any exception.
        int diskSize = 0;

        ArrayList variableColumns   = new ArrayList();
        variableColumns.add("Capacity");
        String pollUsingIPorDNS     = APIUtil.getInstance().getPollUsing(deviceName, true);
        pollUsingIPorDNS            = (pollUsingIPorDNS != null && !pollUsingIPorDNS.isEmpty()) ? pollUsingIPorDNS : deviceName;
        // The NTFS filter excludes volumes with other file systems from the total.
        Properties dataFetcherProps = WMIDataFetcherUtil.getDataFetcherProps(pollUsingIPorDNS,
                hrd, "ROOT\\CIMV2", "Win32_Volume", variableColumns,
                "FileSystem='NTFS'", true);
        if (hrd != null) {
            hrd = null;
        }
        WMIDataFetcherInterface wdfi = WMIDataFetcherUtil
                .getWMIDataFetcherInterface();
        try {
            DefaultTableModel dataTable = wdfi
                    .getWMIDataAsTableModel(dataFetcherProps);

            if (dataTable != null && dataTable.getRowCount() != 0) {
                double totalDiskMemory = 0d;
                for (int i = 0; i < dataTable.getRowCount(); i++) {
                    String harddiskSize = (String) dataTable.getValueAt(i, 0);
                    // A "-" cell is skipped. Any other non-numeric cell throws, which abandons the
                    // whole sum and leaves diskSize at 0.
                    if (!harddiskSize.equals("-")) {
                        // The divisor 1024*1024*1024 still fits in an int. Example: volumes of
                        // 107374182400 and 53687091200 bytes give 100.0 + 50.0, which rounds to
                        // 150.
                        totalDiskMemory += (Double.parseDouble(harddiskSize) / (1024 * 1024 * 1024));
                    }
                }
                // Rounding happens once on the total, not per volume.
                diskSize = (int) Math.round(totalDiskMemory);
            }
        }
        catch (Exception ex) {
            OpManagerLogger
                    .printLog(4,
                            "Exception thrown while taking Hard Drive disk size "
                                    + ex);
            ex.printStackTrace();

        }
        finally {
            dataFetcherProps = null;
        }
        return diskSize;
    }

    public void performInventoryCollection(OpManagerObject obj) {
        // With zero baselines, any positive SNMP-collected size is written.
        performInventoryCollection(obj, 0, 0);
    }

    public void performInventoryCollection(OpManagerObject obj,int oldRAMSize, int oldDiskSize) {
        boolean update         = false;
        SnmpTarget target      = new SnmpTarget();
        OpManagerObject opmNewObj    = null;
        HashMap attributeMap   = new HashMap();
        UpdateTopoTable updateObj = new UpdateTopoTable();
        // Unlike the other collectors, a check-out exception does not return here. The null check
        // below handles it and releases the SNMP target.
        try {
            opmNewObj = (OpManagerObject) DeviceTopoUtil.getInstance()
                    .checkOutDeviceObject(obj.getName());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        if (opmNewObj == null) {
            target.releaseResources();
            return;
        }

        // The target takes its version, address, port and credentials from the caller's object.
        setTargetParameters(target, obj);
        HostDetail hd = new HostDetail();

        OpManagerLogger.printLog(4,
                "SNMP Inventory Collection initiated for device ------> "
                        + obj.getName());
        // The sizes read below come from this HostDetail after getHostDetail has run on the
        // device.
        hd.getHostDetail(obj);
        String discoveryProperties = DiscoveryUtil.rediscProps.getProperty("RAMSIZE");
        int ramSize                = 0;

        if (!Boolean.valueOf(discoveryProperties)) {
            ramSize = opmNewObj.getRamSize();
        }
        else {
            ramSize = hd.getRAMSize();
            // The comparison is against oldRAMSize, not the stored value. Example: old 4096 and
            // SNMP 4096 gives no update, even if the stored size differs.
            if (ramSize > 0 && ramSize != oldRAMSize) {
                obj.setRamSize(ramSize);
                opmNewObj.setRamSize(ramSize);
                updateObj.setProperty("OpManagerObject.RAMSIZE#@DT@#int",ramSize);
                update = true;
            }
        }

        int diskSize               = 0;
        discoveryProperties        = DiscoveryUtil.rediscProps.getProperty("HARDDISKSIZE");
        if (!Boolean.valueOf(discoveryProperties)) {
            diskSize = opmNewObj.getHardDiskSize();
        }
        else {
            diskSize = hd.getDiskSize();

            // The same rule applies to disk: a positive size that differs from oldDiskSize is
            // written to obj, the copy and the update set.
            if (diskSize > 0 && diskSize != oldDiskSize) {
                obj.setHardDiskSize(diskSize);
                opmNewObj.setHardDiskSize(diskSize);
                updateObj.setProperty("OpManagerObject.HARDDISKSIZE#@DT@#int",diskSize);
                update = true;
            }
        }

        if (update) {
            try {
                // The update set lists only the changed columns, so the topology update touches
                // just those sizes.
                CoreTopoUtil.getInstance().updateObject(opmNewObj, updateObj, obj);
                Long[] ramAndHardDiskSize = { (long) ramSize, (long) diskSize };
                AssetDetailsCache.getInstance().put(opmNewObj.getName(), ramAndHardDiskSize);
                Properties props = new Properties();
                Map auditOperations = OpManagerServerUtil.auditOperations;
                props.put("TIME", System.currentTimeMillis() + "");
                props.put("MOID", obj.getMoID() + "");
                props.put("LEVEL", 3);
                props.put("OPERATIONID", auditOperations
                        .get("webclient.audit.assetdetails.update")
                        + "");
                props.put("DESCRIPTION", NmsUtil
                        .GetString("webclient.audit.assetdetails.update"));
                props.put("USERNAME", "System");
                props.put("CLIENTADDRESS", InetAddress.getLocalHost().getCanonicalHostName());
                AuditUtil.getInstance().auditEntry(props);
            }
            catch (Exception e) {
                OpManagerLogger.printLog(4,
                        "Unable to update Object " + e);
                e.printStackTrace();
            }
        }
        try {
            if (opmNewObj != null) {
                tApi.unlock(opmNewObj);
            }
        }
        catch (Exception eeee) {
            eeee.printStackTrace();
        }
        // The SNMP target is released on this normal path as well as the early return above.
        target.releaseResources();
    }

    public void performInventoryCollectionUsingAgent(OpManagerObject obj) {
        // Zero baselines mean any positive agent-reported size is written.
        performInventoryCollectionUsingAgent(obj, 0, 0);
    }

    public void performInventoryCollectionUsingAgent(OpManagerObject obj,
            int oldRAMSize, int oldDiskSize) {
        boolean update         = false;
        String deviceName      = obj.getName();
        OpManagerObject opmNewObj    = null;
        int ramSize            = 0;
        int diskSize           = 0;

        OpManagerLogger
                .printLog(
                        4,
                        "Agent Based WMI Inventory Collection initiated for device "
                                + " ------> " + deviceName);

        try {
            // The agent path checks out through TopoAPI directly rather than DeviceTopoUtil.
            opmNewObj = (OpManagerObject) tApi.checkOut(deviceName, 5);
        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (opmNewObj == null) {
            return;
        }
        String discoveryProperties = DiscoveryUtil.rediscProps.getProperty("RAMSIZE");

        if (!Boolean.valueOf(discoveryProperties)) {
            ramSize = opmNewObj.getRamSize();
        }
        else {

            // The agent supplies sizes as user properties. A missing or non-integer property
            // leaves the size at 0.
            if (obj.getUserProperty("ramSize_Agent") != null) {
                try {
                    ramSize = Integer.valueOf(obj
                            .getUserProperty("ramSize_Agent"));
                }
                catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }
                // The comparison is against oldRAMSize only. The stored value of the copy is not
                // consulted.
                if (ramSize > 0 && ramSize != oldRAMSize) {
                    obj.setRamSize(ramSize);
                    opmNewObj.setRamSize(ramSize);
                    update = true;
                }
            }
        }
        discoveryProperties = DiscoveryUtil.rediscProps.getProperty("HARDDISKSIZE");
        if (!Boolean.valueOf(discoveryProperties)) {
            diskSize = opmNewObj.getHardDiskSize();
        }
        else {
            // Disk uses the same user-property rule as RAM: a missing or non-integer
            // "diskSize_Agent" leaves 0 and no update.
            if (obj.getUserProperty("diskSize_Agent") != null) {
                try {
                    diskSize = Integer.valueOf(obj
                            .getUserProperty("diskSize_Agent"));
                }
                catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }
                if (diskSize > 0 && diskSize != oldDiskSize) {
                    obj.setHardDiskSize(diskSize);
                    opmNewObj.setHardDiskSize(diskSize);
                    update = true;
                }
            }
        }

        if (update) {
            try {
                // No UpdateTopoTable is built here. The changed copy itself is passed to TopoAPI.
                tApi.updateObject(opmNewObj, false, false);
                Long[] ramAndHardDiskSize = { (long) ramSize, (long) diskSize };
                AssetDetailsCache.getInstance().put(opmNewObj.getName(), ramAndHardDiskSize);
                Properties props = new Properties();
                Map auditOperations = OpManagerServerUtil.auditOperations;
                props.put("TIME", System.currentTimeMillis() + "");
                props.put("MOID", obj.getMoID() + "");
                props.put("LEVEL", 3);
                props.put("OPERATIONID", auditOperations
                        .get("webclient.audit.assetdetails.update")
                        + "");
                props.put("DESCRIPTION", NmsUtil
                        .GetString("webclient.audit.assetdetails.update"));
                props.put("USERNAME", "System");
                props.put("CLIENTADDRESS", InetAddress.getLocalHost().getCanonicalHostName());
                AuditUtil.getInstance().auditEntry(props);
            }
            catch (Exception e) {
                OpManagerLogger.printLog(4, "Unable to update Object "+ e);
                e.printStackTrace();
            }
        }
        // The agent path ends after unlocking and has no SNMP fallback.
        try {
            if (opmNewObj != null) {
                tApi.unlock(opmNewObj);
            }
        }
        catch (Exception eeee) {
            eeee.printStackTrace();
        }
    }

    public void setTargetParameters(SnmpTarget target, OpManagerObject obj) {
        // Maps "v2" to 1 and "v3" to 3. Null, "v1" or any other string gives 0. Surrounding
        // whitespace is ignored.
        String version = obj.getVersion();
        int ver = 0;

        if (version != null) {
            version = version.trim();
            if (version.equals("v2"))
                ver = 1;
            else if (version.equals("v3"))
                ver = 3;
        }
        target.setSnmpVersion(ver);

        String pollUsingIPorDNS     = APIUtil.getInstance().getPollUsing(obj.getName(), true);
        // If the poll address is empty, the device's IP address is used here, whereas the WMI
        // getters fall back to the device name.
        pollUsingIPorDNS            = (pollUsingIPorDNS != null && !pollUsingIPorDNS.isEmpty()) ? pollUsingIPorDNS : obj.getIpAddress();
        target.setTargetHost(pollUsingIPorDNS);
        // Both settings share one try block. A missing or non-numeric SNMP_TIMEOUT also leaves the
        // retries unset, and the error is only printed.
        try {
            target.setTimeout(Integer.parseInt(tApi.getDiscoveryParameters().getProperty("SNMP_TIMEOUT")));
            target.setRetries(Integer.parseInt(tApi.getDiscoveryParameters().getProperty("SNMP_RETRIES")));
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        target.setTargetPort(obj.getSnmpport());

        // Version 3 authenticates with the principal and context name, and every other version
        // uses the community string.
        if (ver == 3) {
            target.setPrincipal(obj.getUserName());
            target.setContextName(obj.getContextName());
        }
        else {
            target.setCommunity(obj.getCommunity());
        }
    }

    /**
     * Clears the shared TopoAPI handle and the singleton. The next getInstance call builds a new
     * instance.
     */
    public void releaseResources() {
        tApi = null;
        handle = null;
        
    }
}
