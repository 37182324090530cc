/*
 * Holds shared settings for Hyper-V monitoring: fixed device type names, WMI namespace paths,
 * status strings, discovery mode codes and audit message keys, plus three string-keyed lookup maps
 * filled from nested enums. Class initialization fills the prefix list and forces each enum to
 * load, so that each enum's own static block registers every one of its constants in its map. It
 * then reads two optional configuration parameters that can override the default event and poll
 * thread counts. The thread counts and the library-loaded flag are mutable statics that other code
 * may change after startup.
 */
package com.calvodex.opmanager.virtual.hyperv.util;

import com.adventnet.nms.util.NmsUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HyperVConstants {
    public static final String HYPERVHOST = "HyperV-Host";
    public static final String HYPERVVM = "HyperV-VM";
    public static final String HYPERV_CATEGORY = "VirtualDevice";
    public static final String HYPERVHOST_DEVICETYPE = "HyperV-Host";
    public static final String HYPERVVM_DEVICETYPE = "HyperV-VM";
    public static final String OPM_VIRTUAL_TYPE = "HyperV";
    public static final int HYPERV_DISCOVERY_THREAD = 1;
    /**
     * Default of 5, replaced during class initialization when the HYPERV_EVENT_THREAD parameter
     * holds a parsable integer.
     */
    public static int hyperVEventThread = 5;
    public static int hyperVPollThread = 10;
    public static final String HYPERV_NAMESPACE = "ROOT\\CIMV2";
    public static final String HYPERV_NAMESPACE1 = "ROOT\\VIRTUALIZATION";
    public static final String HYPERV_NAMESPACE2 = "ROOT\\VIRTUALIZATION\\V2";
    public static final String NOTSUPPORTED = "HYPERV NOT SUPPORTED";
    public static final String INTIALIZATION_ERROR = "INTITIALIZATION ERROR";
    public static final String DISCOVERY_ERROR = "DISCOVERY ERROR";
    public static final String SUCCESS = "SUCCESS";
    public static final long NON_MO_VM = -4L;
    public static final long DELETED_MO_VM = -5L;
    public static final long NOT_SELECTED_VM = -3L;
    public static final String HOST_COLLECTDATA_PREFIX = "HyperV.HostSystem";
    public static final String VM_COLLECTDATA_PREFIX = "HyperV.VirtualSystem";
    /**
     * The four mode codes 1 to 4 are distinct, so a single int identifies which mode is running.
     */
    public static final int DISCOVERY = 1;
    public static final int HOST_REDISCOVERY = 2;
    public static final int REDISCOVERY = 3;
    public static final int VM_REDISCOVERY = 4;
    public static final long HYPERVEVENT_SCHEDULEDELAY = 120L;
    public static final String HYPERV_PROTOCOL = "VIWMI";
    public static final String HYPERV_TYPE1 = "HYPERV1";
    public static final String HYPERV_TYPE2 = "HYPERV2";
    public static final int VM_OS_OTHER = 0;
    public static final int VM_OS_UNKNOWN = 1;
    public static final int VM_OS_WINDOWS = 2;
    public static final int VM_OS_LINUX = 3;
    public static final String VM_UNKNOWNOS = "Unknown";
    public static final int HYPERV_VM_POWERON = 12;
    public static final int HYPERV_VM_POWEROFF = 13;
    public static final String AUDIT_HYPERV_DISC_STARTED = "webclient.audit.hyperv.inventory.initiate";
    public static final String AUDIT_HYPERV_DISC_SUCCESS = "webclient.audit.hyperv.inventory.success";
    public static final String AUDIT_HYPERV_DISC_FAILED = "webclient.audit.hyperv.inventory.failure";
    public static final String AUDIT_HYPERV_MAP_SUCCESS = "webclient.audit.hyperv.map.success";
    public static final String AUDIT_HYPERV_UNMAP_SUCCESS = "webclient.audit.hyperv.unmap.success";
    public static final String AUDIT_HYPERV_TASK_SUCCESS = "webclient.audit.hyperv.task.success";
    public static final String AUDIT_HYPERV_TASK_FAILED = "webclient.audit.hyperv.task.failure";
    /**
     * Starts false and is never changed by this class; it is public and mutable so that code which
     * loads the library can flip it.
     */
    public static boolean isHypervDLLLoaded = false;
    /**
     * Each value is 64 hexadecimal characters, the length of a SHA-256 digest in hex, and each is
     * paired by name with the 32-bit or 64-bit build of the library named below.
     */
    public static final String HYPERVTASK_32BIT_DLL_SHA256 = "251f653ea8ec9cb829fbe10c00cbfca35ad6db327dd952a21a1e66b1ab91fdfe";
    public static final String HYPERVTASK_64BIT_DLL_SHA256 = "bf61ce2b499afa27fc9f25255c2443a76948ba398345735529edff1297e28483";
    public static final String HYPERV_TASK_DLL = "HyperVTask.dll";
    /**
     * Created empty here; its entries are added by the nested enums' static blocks, not by this
     * class's own initializer.
     */
    public static final Map<String, HyperVDataCollectionOIDs> HYPERV_OIDS = new HashMap();
    public static final List<String> HYPERV_COLLECTDATA_PREFIX = new ArrayList();
    /**
     * Sized at 8; the host enum adds eight entries and the VM enum adds seven.
     */
    public static final Map<String, HostCollectData> HOST_COLLECTDATA_ENUM = new HashMap(8);
    public static final Map<String, VmCollectData> VM_COLLECTDATA_ENUM = new HashMap(8);

    static {
        // Only the two base prefixes are listed; numbered variants such as "HyperV.HostSystem3"
        // appear only in the enum maps.
        HYPERV_COLLECTDATA_PREFIX.add("HyperV.HostSystem");
        HYPERV_COLLECTDATA_PREFIX.add("HyperV.VirtualSystem");
        Collections.unmodifiableList(HYPERV_COLLECTDATA_PREFIX);
        // Force enum initialization so the lookup maps are filled
        HostCollectData.values();
        VmCollectData.values();
        HyperVDataCollectionOIDs.values();
        // A null result leaves the default of 5 untouched.
        String eventThreads = NmsUtil.getParameter("HYPERV_EVENT_THREAD");
        try {
            if (eventThreads != null) {
                // Any string that Integer.parseInt accepts is stored as given, with no range
                // check, so "0" or "-2" would be kept; text such as "abc" throws, and the catch
                // keeps the previous value.
                hyperVEventThread = Integer.parseInt(eventThreads);
            }
        } catch (Exception e) {
            // keep the default thread count
        }
        String pollThreads = NmsUtil.getParameter("HYPERV_POLL_THREAD");
        try {
            if (pollThreads != null) {
                // Handled the same way as the event count: a parsable integer replaces the default
                // of 10, and anything unparsable leaves it in place.
                hyperVPollThread = Integer.parseInt(pollThreads);
            }
        } catch (Exception e) {
            // keep the default thread count
        }
    }

    public static enum HostCollectData {
        HyperVHostSystem("HyperV.HostSystem"),
        HyperVHostSystem1("HyperV.HostSystem1"),
        HyperVHostSystem2("HyperV.HostSystem2"),
        HyperVHostSystem3("HyperV.HostSystem3"),
        HyperVHostSystem4("HyperV.HostSystem4"),
        HyperVHostSystem5("HyperV.HostSystem5"),
        HyperVHostSystem6("HyperV.HostSystem6"),
        HyperVHostSystem7("HyperV.HostSystem7");

        /**
         * Holds the dotted key, which differs from the enum's built-in name():
         * HyperVHostSystem3.name() gives "HyperVHostSystem3", while this field gives
         * "HyperV.HostSystem3".
         */
        public final String name;

        HostCollectData(String name) {
            this.name = name;
        }

        static {
            // Runs after all constants exist and registers each under its dotted key, so looking
            // up "HyperV.HostSystem7" returns HyperVHostSystem7; the keys are unique, so no entry
            // overwrites another.
            for (HostCollectData collectData: values()) {
                HOST_COLLECTDATA_ENUM.put(collectData.name, collectData);
            }
        }
    }

    public static enum VmCollectData {
        HyperVVirtualSystem("HyperV.VirtualSystem"),
        HyperVVirtualSystem1("HyperV.VirtualSystem1"),
        HyperVVirtualSystem2("HyperV.VirtualSystem2"),
        HyperVVirtualSystem3("HyperV.VirtualSystem3"),
        HyperVVirtualSystem4("HyperV.VirtualSystem4"),
        HyperVVirtualSystem5("HyperV.VirtualSystem5"),
        HyperVVirtualSystem6("HyperV.VirtualSystem6");

        public final String name;

        VmCollectData(String name) {
            this.name = name;
        }

        static {
            // Same registration as the host enum, giving seven entries from "HyperV.VirtualSystem"
            // to "HyperV.VirtualSystem6".
            for(VmCollectData collectData: values()) {
                VM_COLLECTDATA_ENUM.put(collectData.name, collectData);
            }
        }
    }

    /**
     * Maps dotted metric keys to constants whose identifiers use underscores instead, for example
     * "vm.mem.demand" to vm_mem_demand; host keys start with "vhost." and VM keys start with
     * "vm.".
     */
    public static enum HyperVDataCollectionOIDs {
        vhost_cpu_usage_average("vhost.cpu.usage.average"),
        vhost_cpu_overall_usage("vhost.cpu.overall.usage"),
        vhost_cpu_idle_summation("vhost.cpu.idle.summation"),
        vhost_mem_usage_average("vhost.mem.usage.average"),
        vhost_mem_active_average("vhost.mem.active.average"),
        vhost_disk_usage_average("vhost.disk.usage.average"),
        vhost_disk_read_average("vhost.disk.read.average"),
        vhost_disk_deviceReadLatency_average("vhost.disk.deviceReadLatency.average"),
        vhost_disk_deviceWriteLatency_average("vhost.disk.deviceWriteLatency.average"),
        vhost_net_usage_average("vhost.net.usage.average"),
        vm_cpu_usage_average("vm.cpu.usage.average"),
        vm_cpu_ready_summation("vm.cpu.ready.summation"),
        vm_mem_usage_average("vm.mem.usage.average"),
        vm_disk_usage_average("vm.disk.usage.average"),
        vm_net_usage_average("vm.net.usage.average"),
        vm_mem_demand("vm.mem.demand");

        public final String name;

        HyperVDataCollectionOIDs(String name) {
            this.name = name;
        }

        static {
            for(HyperVDataCollectionOIDs oids: values()) {
                // Fills HYPERV_OIDS with all sixteen entries, keyed by the dotted string.
                HYPERV_OIDS.put(oids.name, oids);
            }

        }
    }
}
