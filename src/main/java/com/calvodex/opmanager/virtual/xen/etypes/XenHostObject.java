/*
 * Builds a flat snapshot of one Xen host from its API record. The constructor stores the record
 * and connection, then calls setEntityProperties. That method fills configProps with software,
 * CPU, boot and memory values, then calls two helpers that query the server once per CPU and once
 * per physical interface. Each helper replaces its map with a fresh one keyed by the child's uuid,
 * holding one Properties bag per child. Remote lookups go through XenAPIUtil using the
 * connection's server session, and a lookup that throws usually just leaves its key or entry out,
 * so callers should expect derived keys to be absent.
 */
package com.calvodex.opmanager.virtual.xen.etypes;

import com.calvodex.opmanager.virtual.xen.XenAPIUtil;
import com.calvodex.opmanager.virtual.xen.XenConnection;
import com.xensource.xenapi.Host;
import com.xensource.xenapi.HostCpu;
import com.xensource.xenapi.PIF;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class XenHostObject extends XenEntityObject {
    private Host.Record hostRecord = null;
    private XenConnection connection = null;
    private String ipAddress = null;
    private String dnsName = null;
    private List<String> srUuidList = Collections.EMPTY_LIST;
    /**
     * Starts as the shared immutable empty map and is replaced by a new HashMap each time
     * updateCPUDetails runs, so it is only writable after that call.
     */
    private Map<String,Properties> cpuProps = Collections.EMPTY_MAP;
    private Map<String,Properties> pifProps = Collections.EMPTY_MAP;

    /**
     * Leaves hostRecord and connection null, so setEntityProperties cannot be called on an
     * instance built this way.
     */
    public XenHostObject() {
    }

    public XenHostObject(Host.Record hostRec, XenConnection connInfo) {
        super(hostRec.uuid, hostRec.nameLabel);
        hostRecord = hostRec;
        connection = connInfo;
        // Must come after both fields are assigned, because every step of setEntityProperties
        // reads hostRecord and the remote lookups read connection.
        setEntityProperties();
    } 

    @Override
    public void setEntityProperties() {
        configProps = new HashMap<>();

        Map<String,String> softwareDetails = hostRecord.softwareVersion;
        if(softwareDetails.containsKey("build_number")) //NOI18N
            configProps.put("BUILD_NO", softwareDetails.get("build_number")); //NOI18N
        if(softwareDetails.containsKey("product_version")) //NOI18N
            configProps.put("PRODUCT_VERSION", softwareDetails.get("product_version")); //NOI18N

        Map<String,String> cpuInfo = hostRecord.cpuInfo;
        String cpuModel = cpuInfo.get("modelname"); //NOI18N
        String cpuSpeed = cpuInfo.get("speed"); //NOI18N
        Integer avgSpeed = 0;
        String cpuCountStr = cpuInfo.get("cpu_count"); //NOI18N
        Integer cpuCount = 0;
        // One try covers both parses: speed "2394.7" becomes 2394 because intValue truncates, and
        // a missing speed makes Double.valueOf throw before cpuCount is parsed.
        try {
            Double cpuSpd = Double.valueOf(cpuSpeed);
            avgSpeed = cpuSpd.intValue();
            cpuCount = Integer.parseInt(cpuCountStr);
        } catch (Exception e) {
            // Also reached when the speed parsed but the count did not, so a valid speed is reset
            // to 0 and CPU_CORES stays 0.
            avgSpeed = 0;
        }
        
        configProps.put("POWER_ON_MODE", hostRecord.powerOnMode); //NOI18N
        configProps.put("IS_ENABLED", hostRecord.enabled); //NOI18N
        configProps.put("CPU_MODEL", cpuModel); //NOI18N
        configProps.put("CPU_SPEED_MHZ", avgSpeed); //NOI18N
        configProps.put("CPU_CORES", cpuCount); //NOI18N
        
        Map<String,String> otherConfigs = hostRecord.otherConfig;
        if (otherConfigs.containsKey("boot_time")) {
            String bootTimeTemp = otherConfigs.get("boot_time");
            if (bootTimeTemp != null && bootTimeTemp.length() > 1) {
                // Drops only the final character and reads the rest as whole seconds, so "12345X"
                // becomes 12345, stored as a Timestamp of 12345000 ms; a one-character value is
                // skipped by the length check.
                bootTimeTemp = bootTimeTemp.substring(0, bootTimeTemp.length() - 1);
                long bootTime = Long.valueOf(bootTimeTemp);
                long bootTimeInMS = bootTime * 1000L;
                configProps.put("UP_TIME", new Timestamp(bootTimeInMS)); //NOI18N
            }
        }
        
        Long overheadBytes = hostRecord.memoryOverhead;
            // Divides bytes by 1024 * 1024 and rounds, so 2147483648 bytes gives 2048 MB.
            Long overheadMB = Math.round(overheadBytes / 1.048576E06);
            configProps.put("MEM_OVERHEAD_MB", overheadMB); //NOI18N
            
        setHostAddress(hostRecord.address);
        try {
            // If the total-memory lookup throws, TOTAL_MEM_MB is simply never put, while the keys
            // set earlier remain.
            Long mem = XenAPIUtil.getHostTotalMemory(connection.getServerConnection(), hostRecord); 
                configProps.put("TOTAL_MEM_MB", Math.round(mem / 1.048576E06)); //NOI18N
        } catch (Exception ex) {

        }        

        updateCPUDetails();
        updatePhysicalNetworkInterfaces();
    }
    
    private void updateCPUDetails() {
        Set<HostCpu> hostCPUs = hostRecord.hostCPUs;
        String cpuStr="CPU";
        cpuProps = new HashMap<>();
        // A CPU whose record lookup throws or returns null is left out, so cpuProps can have fewer
        // entries than hostCPUs.
        for (HostCpu cpuRef : hostCPUs) {
            try {
                HostCpu.Record cpuRecord = XenAPIUtil.getHostCpuRecord(connection.getServerConnection(), cpuRef);
                if(cpuRecord == null) {
                    continue;
                }
                String cpuUuid = cpuRecord.uuid;
                Properties prop = new Properties();
                // Builds the display name from the CPU index, so number 3 gives "CPU3".
                prop.setProperty("CPU_NAME",cpuStr+cpuRecord.number); //NOI18N
                prop.setProperty("MODEL_NAME", cpuRecord.modelname); //NOI18N
                prop.put("MODEL_NUMBER", cpuRecord.model); //NOI18N
                prop.put("CPU_SPEED_MHZ", cpuRecord.speed); //NOI18N
                // setProperty rejects a null value with an exception, which the catch below turns
                // into skipping this whole CPU.
                prop.setProperty("VENDOR", cpuRecord.vendor); //NOI18N
                prop.setProperty("STEPPING", cpuRecord.stepping); //NOI18N
                cpuProps.put(cpuUuid, prop);
            } catch (Exception e) {
            }
        }
    }

    public Map<String, Properties> getCPUProps() {
        return cpuProps;
    }
    
    private void updatePhysicalNetworkInterfaces() {
        Set<PIF> hostPIFs = hostRecord.PIFs;
        pifProps = new HashMap<>();
        for (PIF pifRef : hostPIFs) {
            try {
                PIF.Record pifRecord = XenAPIUtil.getPIFRecord(connection.getServerConnection(), pifRef);
                if(pifRecord == null) {
                    continue;
                }
                String pifUuid = pifRecord.uuid;
                Properties prop = new Properties();
                // Numeric and boolean fields below use put instead of setProperty, so these
                // Properties hold non-String values that getProperty will not return.
                prop.setProperty("IP_ADDRESS", pifRecord.IP); //NOI18N
                prop.setProperty("MAC_ADDRESS", pifRecord.MAC); //NOI18N
                prop.put("MTU", pifRecord.MTU); //NOI18N
                prop.setProperty("DEVICE", pifRecord.device); //NOI18N
                prop.put("CURRENTLY_ATTACHED", pifRecord.currentlyAttached); //NOI18N
                prop.put("IS_PHYSICAL", pifRecord.physical); //NOI18N
                prop.put("IS_MANAGEMENT", pifRecord.management); //NOI18N
                prop.put("VLAN_TAG", pifRecord.VLAN); //NOI18N
                // A second remote call per interface; if it throws, the interface is dropped even
                // though its other fields were read.
                String netUuid = XenAPIUtil.getNetworkUuid(connection.getServerConnection(), pifRecord.network);
                prop.put("NETWORK_UUID", netUuid); //NOI18N
                pifProps.put(pifUuid, prop);
            } catch (Exception e) {
            }
        }
    }
    
    public Map<String, Properties> getPIFProps() {
        return pifProps;
    }

    public void setHostAddress(String ipAddr) {
        ipAddress = ipAddr;
    }

    public String getHostAddress() {
        return ipAddress;
    }
    
    public void setHostName(String dns){
        dnsName = dns;
    }
    
    public String getHostName(){
        return dnsName;
    }
}
