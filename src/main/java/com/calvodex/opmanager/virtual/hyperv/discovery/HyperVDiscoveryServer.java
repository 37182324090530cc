/*
 * Runs WMI queries against one host through a shared data fetcher and turns each result table into
 * rows of column name to text. It then parses those texts into the inherited host object, one VM
 * object per virtual machine, and an inventory map that starts with the host. Values are read
 * leniently: a missing or unparsable number becomes null or a default, and a failed query yields
 * no rows rather than an exception. The handler creates a new instance for each run, calls
 * getHostVsVMDetails once, then stores what it filled.
 */
package com.calvodex.opmanager.virtual.hyperv.discovery;

import com.adventnet.me.opmanager.wmi.WMIDataFetcherInterface;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherUtil;
import com.calvodex.opmanager.virtual.hyperv.etypes.HyperVVMObject;
import com.calvodex.opmanager.virtual.util.VirtualLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.table.DefaultTableModel;

/**
 * Reads the inventory of a Hyper-V host over WMI (the host's computer system, operating system,
 * processors, disks and network adapters, and its virtual machines from the virtualization
 * namespace) into the host and VM objects that {@link HyperVDiscoveryPersistence} stores.
 */
public class HyperVDiscoveryServer extends HyperVDiscoveryPersistence {

    /**
     * Bytes in a mebibyte, 1048576, so 8589934592 bytes of memory gives 8192.
     */
    private static final long MB = 1024L * 1024L;

    /**
     * Fetched once per instance and may be null, which query checks before each read.
     */
    private final WMIDataFetcherInterface df = WMIDataFetcherUtil.getWMIDataFetcherInterface();

    /** Rows of a WMI class, each as column to text; empty when the query fails. */
    private List<Map<String, String>> query(String machine, Properties credProps, String nameSpace, String className, String criteria, String... columns) {
        // Stays empty on a null fetcher or any exception, so a failed query looks the same as one
        // with no rows.
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        if (df == null) {
            VirtualLogger.logHyperVError(1, "HyperV Discovery : no WMI data fetcher to read " + className + " of " + machine);
            return rows;
        }
        try {
            Properties props = WMIDataFetcherUtil.getDataFetcherProps(machine, credProps, nameSpace, className, new ArrayList<String>(Arrays.asList(columns)), criteria);
            DefaultTableModel model = df.getWMIDataAsTableModel(props);
            for (int r = 0; r < model.getRowCount(); r++) {
                Map<String, String> row = new LinkedHashMap<String, String>();
                for (String col : columns) {
                    // findColumn gives -1 for a column the table lacks, which is stored as null,
                    // so every row has every requested key in the requested order.
                    int c = model.findColumn(col);
                    Object v = c >= 0 ? model.getValueAt(r, c) : null;
                    row.put(col, v != null ? v.toString() : null);
                }
                rows.add(row);
            }
        } catch (Exception ex) {
            VirtualLogger.logHyperVError(1, "HyperV Discovery : reading " + className + " of " + machine + " failed", ex);
        }
        return rows;
    }

    private static Long toLong(String value) {
        try {
            // Trims before parsing, so " 42 " gives 42, while null or text that is not a whole
            // number, such as "4.5", gives null.
            return value != null ? Long.valueOf(value.trim()) : null;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static Integer toInt(String value) {
        Long l = toLong(value);
        // Keeps toLong's leniency, then narrows the result with intValue.
        return l != null ? l.intValue() : null;
    }

    /**
     * Reads the host and its VMs. The first key of the map is the host's name, with the host's
     * properties; each further key is a VM's UUID with its properties (vmName, PowerState as
     * the WMI EnabledState, 2 being running). The host and VM objects are filled for storing.
     *
     * @param hyperVType  HYPERV2 for the V2 virtualization namespace, else HYPERV1
     * @param credProps   userName and password; empty for the local machine
     * @param isLocalHost the host is the machine this server runs on
     */
    public Map<String, Object> getHostVsVMDetails(String collectMachine, String hyperVType, Properties credProps, boolean isLocalHost) {
        Map<String, Object> inventory = new LinkedHashMap<String, Object>();
        // A local read passes empty credentials, whatever was supplied.
        Properties creds = isLocalHost ? new Properties() : credProps;
        String cimv2 = "ROOT\\CIMV2";
        // Any type other than HYPERV2 uses the older namespace.
        String virtNS = "HYPERV2".equals(hyperVType) ? "ROOT\\VIRTUALIZATION\\V2" : "ROOT\\VIRTUALIZATION";

        List<Map<String, String>> cs = query(collectMachine, creds, cimv2, "Win32_ComputerSystem", null, "Name", "Manufacturer", "Model", "NumberOfProcessors", "NumberOfLogicalProcessors", "TotalPhysicalMemory", "DNSHostName");
        // Without a computer system row nothing else is queried, and the empty map tells the
        // handler that the read failed. Only the first row is used.
        if (cs.isEmpty()) {
            return inventory;
        }
        Map<String, String> c = cs.get(0);
        List<Map<String, String>> os = query(collectMachine, creds, cimv2, "Win32_OperatingSystem", null, "Caption", "Version", "BuildNumber", "Manufacturer");
        List<Map<String, String>> cpus = query(collectMachine, creds, cimv2, "Win32_Processor", null, "DeviceID", "Name", "MaxClockSpeed", "NumberOfCores");
        List<Map<String, String>> disks = query(collectMachine, creds, cimv2, "Win32_LogicalDisk", "DriveType = 3", "Name", "Size", "FreeSpace");
        List<Map<String, String>> nics = query(collectMachine, creds, cimv2, "Win32_NetworkAdapter", "PhysicalAdapter = TRUE", "Name", "Description", "MACAddress", "ServiceName");

        String hostName = c.get("Name");
        hostObj.setHostName(hostName);
        hostObj.setDnsName(c.get("DNSHostName"));
        hostObj.setHardwareVendor(c.get("Manufacturer"));
        hostObj.setHostType(c.get("Model"));
        hostObj.setNumOfLogicalProcessors(toInt(c.get("NumberOfLogicalProcessors")));
        Long mem = toLong(c.get("TotalPhysicalMemory"));
        // Bytes become whole MB, rounded down; the value stays null when it cannot be read.
        hostObj.setMemCapacityInMb(mem != null ? mem / MB : null);
        if (!os.isEmpty()) {
            hostObj.setVendorName(os.get(0).get("Manufacturer"));
            hostObj.setVersion(os.get(0).get("Caption") + " " + os.get(0).get("Version"));
            hostObj.setBuildNumber(os.get(0).get("BuildNumber"));
        }
        int cores = 0;
        for (Map<String, String> cpu : cpus) {
            hostObj.getCPUProps().add(cpu.get("DeviceID"));
            Integer n = toInt(cpu.get("NumberOfCores"));
            // Counts one core for a processor whose core count is unreadable, so 8 cores plus one
            // unreadable processor gives 9. This core total, not the processor count, becomes
            // numOfCPU.
            cores += n != null ? n : 1;
        }
        if (!cpus.isEmpty()) {
            // Model and speed come from the first processor only.
            hostObj.setCPUModel(cpus.get(0).get("Name"));
            hostObj.setCPUSpeed(toLong(cpus.get(0).get("MaxClockSpeed")));
        }
        hostObj.setNumOfCPU(cores);
        for (Map<String, String> disk : disks) {
            Map<String, Object> d = new LinkedHashMap<String, Object>();
            d.put("diskName", disk.get("Name"));
            Long size = toLong(disk.get("Size"));
            Long free = toLong(disk.get("FreeSpace"));
            // Unreadable sizes count as 0 MB here, not null.
            d.put("capacityInMB", size != null ? size / MB : 0L);
            d.put("freeSpaceInMB", free != null ? free / MB : 0L);
            // Keyed by drive name, so a repeated name replaces the earlier entry; NICs below are
            // keyed the same way.
            hostObj.getDiskProps().put(disk.get("Name"), d);
        }
        for (Map<String, String> nic : nics) {
            Map<String, Object> n = new LinkedHashMap<String, Object>();
            n.put("nicName", nic.get("Name"));
            n.put("vendorDesc", nic.get("Description"));
            n.put("macAddress", nic.get("MACAddress"));
            n.put("driverName", nic.get("ServiceName"));
            hostObj.getNicProps().put(nic.get("Name"), n);
        }
        hostObj.setNumOfNICs(nics.size());
        hostObj.setPowerState("ON");
        hostObj.setLastUpdatedTime(System.currentTimeMillis());
        // A host is a client only when an OS caption was read and lacks "Server"; with no OS row
        // it is not a client.
        hostObj.setClient(!os.isEmpty() && os.get(0).get("Caption") != null && !os.get(0).get("Caption").contains("Server"));

        Properties hostProps = new Properties();
        for (Map.Entry<String, String> e : c.entrySet()) {
            // Null values are skipped because Properties, a Hashtable, rejects them.
            if (e.getValue() != null) {
                hostProps.setProperty(e.getKey(), e.getValue());
            }
        }
        // Put before any VM, so the host is the first key, which the handler relies on.
        inventory.put(hostName, hostProps);

        // The host itself is also a Msvm_ComputerSystem; its VMs have the caption "Virtual Machine".
        for (Map<String, String> vm : query(collectMachine, creds, virtNS, "Msvm_ComputerSystem", "Caption = 'Virtual Machine'", "Name", "ElementName", "EnabledState", "OnTimeInMilliseconds")) {
            String uuid = vm.get("Name");
            // A VM without a Name cannot be keyed and is skipped.
            if (uuid == null) {
                continue;
            }
            HyperVVMObject vmObj = new HyperVVMObject();
            vmObj.setUUID(uuid);
            vmObj.setVmName(vm.get("ElementName"));
            // An EnabledState of 2 maps to ON, and any other value or none maps to OFF.
            vmObj.setPowerState("2".equals(vm.get("EnabledState")) ? "ON" : "OFF");
            Long onTime = toLong(vm.get("OnTimeInMilliseconds"));
            vmObj.setLastSysUpTime(onTime);
            vmObj.setLastUpdatedTime(System.currentTimeMillis());
            vmObjMap.put(uuid, vmObj);

            Properties vmProps = new Properties();
            vmProps.setProperty("uuid", uuid);
            // Falls back to the UUID when the VM has no display name.
            vmProps.setProperty("vmName", vm.get("ElementName") != null ? vm.get("ElementName") : uuid);
            if (vm.get("EnabledState") != null) {
                vmProps.setProperty("PowerState", vm.get("EnabledState"));
            }
            inventory.put(uuid, vmProps);
        }
        return inventory;
    }
}
