/*
 * Builds, per device category, two parallel lists: CMDB field names and the device property keys
 * that fill them, kept aligned because add always appends to both. The base constructor adds the
 * nine common fields, and each subclass constructor runs after it and appends its own, so the base
 * fields always come first. Callers read the two lists by the same index.
 */
package com.adventnet.me.opmanager.service.tpiservice.model.sdpod;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields that the CIs of one device category carry in the CMDB: the field names (as the user
 * defined fields of the CI type) and, at the same positions, the device properties they are
 * filled from. Each category has its own subclass, named in SDPODConstants.CI_CLASS_MAP.
 */
public class SDPODCIField {

    /**
     * Index i here pairs with index i of fieldKeys; only add writes either list.
     */
    private final List<String> fields = new ArrayList<String>();
    private final List<String> fieldKeys = new ArrayList<String>();

    /**
     * The fields that every device has.
     */
    public SDPODCIField() {
        add("IP Address", "ipAddress");
        add("DNS Name", "dnsName");
        add("Device Type", "type");
        add("System Description", "sysDescr");
        add("Vendor", "vendorName");
        add("Monitored Through", "protocol");
        add("Dependent Device", "dependent");
        add("Service Tag", "servicetag");
        add("Serial Number", "serialNumber");
    }

    /**
     * Final, so no subclass can add to one list without the other; a duplicate field name is
     * appended again, not merged.
     */
    protected final void add(String field, String key) {
        fields.add(field);
        fieldKeys.add(key);
    }

    /**
     * Returns the internal list itself rather than a copy, so changes made by a caller show up in
     * later calls.
     */
    public List getFields() {
        return fields;
    }

    public List getFieldKeys() {
        return fieldKeys;
    }

    /**
     * Computers: disk and memory too.
     */
    public static class Computer extends SDPODCIField {
        /**
         * Computer ends with 11 entries: the nine common ones, then Hard Disk Size at index 9
         * keyed hardDiskSize and RAM Size at index 10 keyed ramSize.
         */
        public Computer() {
            add("Hard Disk Size", "hardDiskSize");
            add("RAM Size", "ramSize");
        }
    }

    public static class VMwareHost extends SDPODCIField {
        /**
         * The virtualization classes extend the base, not Computer, so they carry no Hard Disk
         * Size or RAM Size field; VMwareHost has 15 entries.
         */
        public VMwareHost() {
            add("CPU Model", "CPU_MODEL");
            add("CPU Cores", "CPU_CORES");
            add("Memory Capacity (MB)", "MEM_CAPACITY_MB");
            add("OS Type", "OS_TYPE");
            add("Power State", "POWER_STATE");
            add("Connection Status", "CONNECTION_STATUS");
        }
    }

    public static class VMwareVM extends SDPODCIField {
        public VMwareVM() {
            add("Memory (MB)", "MAX_MEMORY_MB");
            add("Virtual CPUs", "NUM_VCPU");
            add("Virtual Disks", "NUM_VDISK");
            add("Network Adapters", "NUM_ETHERNET");
            add("Instance UUID", "INSTANCE_UUID");
            add("Path", "PATH_NAME");
        }
    }

    public static class VCenter extends SDPODCIField {
        /**
         * VCenter adds only Instance UUID, giving 10 entries.
         */
        public VCenter() {
            add("Instance UUID", "INSTANCE_UUID");
        }
    }

    public static class HyperVHost extends SDPODCIField {
        public HyperVHost() {
            add("CPU Model", "CPUMODEL");
            add("CPU Cores", "CPUCORES");
            add("CPU Speed (MHz)", "AVGCPUSPEEDMHZ");
            add("Memory Capacity", "MEMCAPACITY");
            add("UUID", "UUID");
        }
    }

    public static class HyperVVM extends SDPODCIField {
        public HyperVVM() {
            add("Virtual CPUs", "NUMOFVCPUS");
            add("Virtual Disks", "NUMOFVDISKS");
            add("Network Adapters", "NUMOFNICS");
            add("Guest OS", "OSNAME");
            add("UUID", "UUID");
        }
    }

    public static class NutanixCluster extends SDPODCIField {
        /**
         * Property keys are taken exactly as written, so the Nutanix classes read uuid in lower
         * case while the Hyper-V classes read UUID.
         */
        public NutanixCluster() {
            add("AOS Version", "AOSVERSION");
            add("NCC Version", "NCC_VERSION");
            add("UUID", "uuid");
        }
    }

    public static class NutanixHost extends SDPODCIField {
        public NutanixHost() {
            add("CPU Model", "CPUMODEL");
            add("Disk Capacity", "DISKCAPACITY");
            add("UUID", "uuid");
        }
    }

    public static class NutanixVM extends SDPODCIField {
        public NutanixVM() {
            add("Memory Capacity", "MEMORYCAPACITY");
            add("Disk Capacity", "DISKCAPACITY");
            add("Network Adapters", "NOOFNETWORKADAPTERS");
            add("Virtual CPUs", "VCPUCOUNT");
            add("UUID", "uuid");
        }
    }
}
