/*
 * Builds a snapshot of one Xen virtual machine from its API record in a single pass run by the
 * constructor. setEntityProperties puts power state, vCPU counts and memory sizes converted to MB
 * into configProps. It then makes three independent guarded passes: one over guest metrics for OS
 * name, tools status and IP, one over VM metrics for uptime and actual memory, and one over
 * resident and affinity hosts to choose the host uuid. Each pass swallows its own failure, so one
 * missing piece does not stop the others. Finally it gathers per-VIF details keyed by VIF uuid.
 */
package com.calvodex.opmanager.virtual.xen.etypes;

import com.calvodex.opmanager.virtual.xen.XenAPIUtil;
import com.calvodex.opmanager.virtual.xen.XenConnection;
import com.xensource.xenapi.Host;
import com.xensource.xenapi.Types;
import com.xensource.xenapi.VIF;
import com.xensource.xenapi.VM;
import com.xensource.xenapi.VMGuestMetrics;
import com.xensource.xenapi.VMMetrics;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class XenVMObject extends XenEntityObject {
    private VM.Record vmRecord = null;
    private XenConnection connection = null;
    private String hostUuid = null;
    private String ipAddress = null;
    private List<String> vdiUuidList = Collections.EMPTY_LIST;
    private Map<String,Properties> vifProps = Collections.EMPTY_MAP;

    public XenVMObject() {
    }

    public XenVMObject(VM.Record vmRec, XenConnection connInfo) {
        super(vmRec.uuid, vmRec.nameLabel);
        vmRecord = vmRec;
        connection = connInfo;
        setEntityProperties();
    }
    
    @Override
    public void setEntityProperties() {
        configProps = new HashMap<>();
        Types.VmPowerState pwr = vmRecord.powerState ;
        String pwState = null;
        // A record without a power state stores null under POWER_STATE instead of throwing.
        if(pwr != null){
            pwState = pwr.toString();
        }
        configProps.put("POWER_STATE", pwState); //NOI18N
        configProps.put("NO_OF_VCPUS", vmRecord.VCPUsAtStartup); //NOI18N
        configProps.put("MAX_VCPUS", vmRecord.VCPUsMax); //NOI18N
        configProps.put("KERNEL_PATH", vmRecord.PVKernel); //NOI18N
        // Each memory value is bytes over 1024 * 1024, rounded: 536870912 bytes gives 512 MB.
        configProps.put("MEM_OVERHEAD_MB", Math.round(vmRecord.memoryOverhead / 1.048576E06)); //NOI18N
        configProps.put("MAX_DYNAMIC_MEM_MB", Math.round(vmRecord.memoryDynamicMax / 1.048576E06)); //NOI18N
        configProps.put("MIN_DYNAMIC_MEM_MB", Math.round(vmRecord.memoryDynamicMin / 1.048576E06)); //NOI18N
        configProps.put("MAX_STATIC_MEM_MB", Math.round(vmRecord.memoryStaticMax / 1.048576E06)); //NOI18N
        configProps.put("MIN_STATIC_MEM_MB", Math.round(vmRecord.memoryStaticMin / 1.048576E06)); //NOI18N
        configProps.put("MEM_TARGET_MB", Math.round(vmRecord.memoryTarget / 1.048576E06)); //NOI18N
        // Default that the guest-metrics block overwrites only after the OS version map has been
        // read, so any failure before that point keeps "NOT INSTALLED".
        configProps.put("TOOLS_STATUS", "NOT INSTALLED"); //NOI18N
        
        try {
            VMGuestMetrics guestMetrics = vmRecord.guestMetrics;
            if(guestMetrics != null){
                VMGuestMetrics.Record vmGuestRec = XenAPIUtil.getVMGuestMetricsRecord(connection.getServerConnection(), guestMetrics);
                Map<String,String> osVersion = vmGuestRec.osVersion;
                String osName = osVersion.get("name"); //NOI18N
                if(osName != null){
                   configProps.put("OSNAME", osName);
                }
                configProps.put("TOOLS_STATUS", "INSTALLED"); //NOI18N
                Map<String,String> nwkConfig = vmGuestRec.networks;
                // Takes only the "0/ip" entry of the guest network map; if it is absent, the
                // address stays unset.
                String ipAddr = nwkConfig.get("0/ip"); //NOI18N
                if(ipAddr != null) {
                    setHostAddress(ipAddr);
                }
            }
        } catch (Exception ex) {

        }
        try {
            VMMetrics vmMetrics = vmRecord.metrics;
            // Both lookups run before either put, so if either throws, neither UP_TIME nor
            // TOTAL_MEM_MB is stored; a null memory value throws only after UP_TIME is in.
            Long mem = XenAPIUtil.getVMActualMemory(connection.getServerConnection(), vmMetrics);
            Timestamp sysUpDate = XenAPIUtil.getVMStartTime(connection.getServerConnection(), vmMetrics);
            configProps.put("UP_TIME", sysUpDate); //NOI18N
            configProps.put("TOTAL_MEM_MB", Math.round(mem / 1.048576E06)); //NOI18N
        } catch (Exception ex) {

        }

        try {
            Host residentHost = vmRecord.residentOn;
            String resUuid=null;
            if(residentHost != null){
                // A resolved resident host always wins. Example: resident unresolved and affinity
                // resolving to A gives hostUuid A, while resident B and affinity A gives hostUuid
                // B and HOME_SERVER A.
                resUuid = XenAPIUtil.getHostUuid(connection.getServerConnection(), residentHost);
                if(resUuid != null){
                    setHostUuid(resUuid);
                }
            }
            // If the resident lookup throws, the catch below also skips this affinity step,
            // leaving HOME_SERVER unset.
            Host affinityHost = vmRecord.affinity;
            if(affinityHost != null){
                String afUuid = XenAPIUtil.getHostUuid(connection.getServerConnection(), affinityHost);
                if(afUuid != null){
                    if(resUuid == null){ //Not resident on any host, fall back to the affinity host
                        setHostUuid(afUuid);
                    }
                    //Custom affinity host can be set
                    configProps.put("HOME_SERVER", afUuid); //NOI18N
                  }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateVirtualNetworkInterfaces();
    }

    private void updateVirtualNetworkInterfaces() {
        Set<VIF> vmVIFs = vmRecord.VIFs;
        vifProps = new HashMap<>();
        for (VIF vifRef : vmVIFs) {
            try {
                // No null check here: a null record throws on the next line and the catch drops
                // this VIF, the same as a failed lookup.
                VIF.Record vifRecord = XenAPIUtil.getVIFRecord(connection.getServerConnection(), vifRef);
                String vifUuid = vifRecord.uuid;
                Properties prop = new Properties();
                prop.setProperty("MAC_ADDRESS", vifRecord.MAC); //NOI18N
                prop.put("MTU", vifRecord.MTU); //NOI18N
                prop.setProperty("DEVICE", vifRecord.device); //NOI18N
                prop.put("CURRENTLY_ATTACHED", vifRecord.currentlyAttached); //NOI18N
                // Stored even when null, since put on Properties with a null value throws and
                // sends this VIF to the catch as well.
                String netUuid = XenAPIUtil.getNetworkUuid(connection.getServerConnection(), vifRecord.network);
                prop.put("NETWORK_UUID", netUuid); //NOI18N
                vifProps.put(vifUuid, prop);
            } catch (Exception e) {
            }
        }
    }
    
    
    public Map<String, Properties> getVIFProps() {
       return vifProps;
    }

    public void setHostUuid(String uuid){
        hostUuid = uuid;
    }
    
    public String getHostUuid() {
        return hostUuid;
    }
    
    public void setHostAddress(String ipAddr) {
        ipAddress = ipAddr;
    }

    public String getHostAddress() {
        return ipAddress;
    }

}
