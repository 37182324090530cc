/*
 * Holds the values discovery reads for one Hyper-V host through plain getters and setters. Its
 * three collections for CPUs, disks and NICs are filled in place through their getters. The entity
 * methods give code that handles hosts and VMs alike the host name, a fixed type and the UUID.
 * Because print reflects on this class's own declared fields, its output lists each field here but
 * not the inherited moId.
 */
package com.calvodex.opmanager.virtual.hyperv.etypes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A Hyper-V host as read by discovery: its identity, hardware, CPUs (names), disks (diskName,
 * capacityInMB, freeSpaceInMB by disk) and NICs (nicName, vendorDesc, macAddress, driverName by
 * NIC). A client host (a Windows desktop running Hyper-V) never discovers its VMs on its own.
 */
public class HyperVHostObject extends HyperVEntityObject {

    private Long hostId;
    private String hostName;
    /**
     * Set by the handler from the managed object's moId when that is a Long.
     */
    private Long hostMoid;
    private String dnsName;
    /**
     * Returned as the entity UUID; null until setUUID is called.
     */
    private String uuid;
    private String hostType;
    private String vendorName;
    /**
     * The OS caption and version joined by a space.
     */
    private String version;
    private String buildNumber;
    private String hardwareVendor;
    /**
     * Discovery sets "ON" for any host it could read.
     */
    private String powerState;
    /**
     * Name of the first processor only.
     */
    private String cpuModel;
    /**
     * Total cores summed over processors, not the number of processors.
     */
    private Integer numOfCPU;
    private Integer numOfLogicalProcessors;
    /**
     * MaxClockSpeed of the first processor, as WMI reports it.
     */
    private Long cpuSpeed;
    /**
     * Physical memory in whole MB: bytes divided by 1048576 and rounded down.
     */
    private Long memCapacityInMb;
    /**
     * Number of physical adapter rows read, set apart from the size of nicProps.
     */
    private Integer numOfNICs;
    private Long lastSysUpTime;
    /**
     * Epoch milliseconds from System.currentTimeMillis at the time of the read.
     */
    private Long lastUpdatedTime;
    /**
     * Hours between runs, the handler's interval after defaulting.
     */
    private Integer scanInterval;
    /**
     * Copied on each run from the per-host setting in VMDiscoveryStatus.
     */
    private boolean autoVMDiscEnabled;
    /**
     * True when the OS caption lacks "Server".
     */
    private boolean client;
    /**
     * Processor DeviceIDs in the order WMI returned them.
     */
    private List<String> cpuProps = new ArrayList<String>();
    /**
     * Keyed by disk name, each value itself a map; a repeated name replaces the earlier entry.
     */
    private Map<String, Object> diskProps = new LinkedHashMap<String, Object>();
    private Map<String, Object> nicProps = new LinkedHashMap<String, Object>();

    public Long getHostId() {
        return hostId;
    }

    public void setHostId(Long hostId) {
        this.hostId = hostId;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public Long getHostMoid() {
        return hostMoid;
    }

    public void setHostMoid(Long hostMoid) {
        this.hostMoid = hostMoid;
    }

    public String getDnsName() {
        return dnsName;
    }

    public void setDnsName(String dnsName) {
        this.dnsName = dnsName;
    }

    public String getUUID() {
        return uuid;
    }

    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    public String getHostType() {
        return hostType;
    }

    public void setHostType(String hostType) {
        this.hostType = hostType;
    }

    public String getVendorName() {
        return vendorName;
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getBuildNumber() {
        return buildNumber;
    }

    public void setBuildNumber(String buildNumber) {
        this.buildNumber = buildNumber;
    }

    public String getHardwareVendor() {
        return hardwareVendor;
    }

    public void setHardwareVendor(String hardwareVendor) {
        this.hardwareVendor = hardwareVendor;
    }

    public String getPowerState() {
        return powerState;
    }

    public void setPowerState(String powerState) {
        this.powerState = powerState;
    }

    public String getCPUModel() {
        return cpuModel;
    }

    public void setCPUModel(String cpuModel) {
        this.cpuModel = cpuModel;
    }

    public Integer getNumOfCPU() {
        return numOfCPU;
    }

    public void setNumOfCPU(Integer numOfCPU) {
        this.numOfCPU = numOfCPU;
    }

    public Integer getNumOfLogicalProcessors() {
        return numOfLogicalProcessors;
    }

    public void setNumOfLogicalProcessors(Integer numOfLogicalProcessors) {
        this.numOfLogicalProcessors = numOfLogicalProcessors;
    }

    public Long getCPUSpeed() {
        return cpuSpeed;
    }

    public void setCPUSpeed(Long cpuSpeed) {
        this.cpuSpeed = cpuSpeed;
    }

    public Long getMemCapacityInMb() {
        return memCapacityInMb;
    }

    public void setMemCapacityInMb(Long memCapacityInMb) {
        this.memCapacityInMb = memCapacityInMb;
    }

    public Integer getNumOfNICs() {
        return numOfNICs;
    }

    public void setNumOfNICs(Integer numOfNICs) {
        this.numOfNICs = numOfNICs;
    }

    public Long getLastSysUpTime() {
        return lastSysUpTime;
    }

    public void setLastSysUpTime(Long lastSysUpTime) {
        this.lastSysUpTime = lastSysUpTime;
    }

    public Long getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    public void setLastUpdatedTime(Long lastUpdatedTime) {
        this.lastUpdatedTime = lastUpdatedTime;
    }

    public Integer getScanInterval() {
        return scanInterval;
    }

    public void setScanInterval(Integer scanInterval) {
        this.scanInterval = scanInterval;
    }

    public boolean isAutoVMDiscEnabled() {
        return autoVMDiscEnabled;
    }

    public void setAutoVMDiscEnabled(boolean autoVMDiscEnabled) {
        this.autoVMDiscEnabled = autoVMDiscEnabled;
    }

    public boolean isClient() {
        return client;
    }

    public void setClient(boolean client) {
        this.client = client;
    }

    /**
     * Returns the live list, not a copy, and discovery appends to it through this getter.
     */
    public List<String> getCPUProps() {
        return cpuProps;
    }

    /**
     * Replaces the list outright, so later getCPUProps calls return the new one.
     */
    public void setCPUProps(List<String> cpuProps) {
        this.cpuProps = cpuProps;
    }

    public Map<String, Object> getDiskProps() {
        return diskProps;
    }

    public void setDiskProps(Map<String, Object> diskProps) {
        this.diskProps = diskProps;
    }

    public Map<String, Object> getNicProps() {
        return nicProps;
    }

    public void setNicProps(Map<String, Object> nicProps) {
        this.nicProps = nicProps;
    }

    @Override
    public String getEntityName() {
        return hostName;
    }

    @Override
    public String getEntityType() {
        // A constant, the same for every host.
        return "HyperV-Host";
    }

    @Override
    public String getEntityUUID() {
        return uuid;
    }
}
