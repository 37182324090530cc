/*
 * Holds one Hyper-V virtual machine's discovered settings as plain fields, each read and written
 * through its own getter and setter with no checks or conversion. The CPU list and the disk and
 * NIC maps start empty, so entries can be added without first calling a setter, while each
 * collection setter replaces the whole collection with the one passed in. The three entity
 * overrides tie the object to the entity map: its entity name is vmName, its entity UUID is the
 * uuid field, and its entity type is always HyperV-VM.
 */
package com.calvodex.opmanager.virtual.hyperv.etypes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A Hyper-V virtual machine as read by discovery: identity, OS, power state, CPU and memory
 * allocation and reservation, virtual CPUs, disks (by path) and NICs (by name).
 */
public class HyperVVMObject extends HyperVEntityObject {

    private Long vmId;
    private String vmName;
    /**
     * The same value is returned by getUUID and by getEntityUUID, so setUUID also changes the
     * entity identity.
     */
    private String uuid;
    private String osType;
    private String osName;
    private String powerState;
    private Long maxCpuAllocation;
    private Long maxMemAllocation;
    private Long memCapacityInMb;
    private Integer numOfCPU;
    private Integer numOfDisks;
    private String vhdFilePath;
    private Long cpuReservation;
    private Long cpuLimit;
    private Long memReservation;
    private Long memLimit;
    private Long lastSysUpTime;
    private Long lastUpdatedTime;
    /**
     * Created empty so callers can add to the list returned by getCPUProps at once; setCPUProps
     * stores the reference it is given in place of this list.
     */
    private List<String> cpuProps = new ArrayList<String>();
    /**
     * Linked maps keep entries in the order they were added, so disks and NICs are read back in
     * discovery order.
     */
    private Map<String, Object> diskProps = new LinkedHashMap<String, Object>();
    private Map<String, Object> nicProps = new LinkedHashMap<String, Object>();

    public Long getVmId() {
        return vmId;
    }

    public void setVmId(Long vmId) {
        this.vmId = vmId;
    }

    public String getVmName() {
        return vmName;
    }

    public void setVmName(String vmName) {
        this.vmName = vmName;
    }

    public String getUUID() {
        return uuid;
    }

    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    public String getOsType() {
        return osType;
    }

    public void setOsType(String osType) {
        this.osType = osType;
    }

    public String getOsName() {
        return osName;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public String getPowerState() {
        return powerState;
    }

    public void setPowerState(String powerState) {
        this.powerState = powerState;
    }

    public Long getMaxCPUAllocation() {
        return maxCpuAllocation;
    }

    public void setMaxCPUAllocation(Long maxCpuAllocation) {
        this.maxCpuAllocation = maxCpuAllocation;
    }

    public Long getMaxMemAllocation() {
        return maxMemAllocation;
    }

    public void setMaxMemAllocation(Long maxMemAllocation) {
        this.maxMemAllocation = maxMemAllocation;
    }

    public Long getMemCapacityInMb() {
        return memCapacityInMb;
    }

    public void setMemCapacityInMb(Long memCapacityInMb) {
        this.memCapacityInMb = memCapacityInMb;
    }

    public Integer getNumOfCPU() {
        return numOfCPU;
    }

    public void setNumOfCPU(Integer numOfCPU) {
        this.numOfCPU = numOfCPU;
    }

    public Integer getNumOfDisks() {
        return numOfDisks;
    }

    public void setNumOfDisks(Integer numOfDisks) {
        this.numOfDisks = numOfDisks;
    }

    public String getVhdFilePath() {
        return vhdFilePath;
    }

    public void setVhdFilePath(String vhdFilePath) {
        this.vhdFilePath = vhdFilePath;
    }

    public Long getCPUReservation() {
        return cpuReservation;
    }

    public void setCPUReservation(Long cpuReservation) {
        this.cpuReservation = cpuReservation;
    }

    public Long getCPULimit() {
        return cpuLimit;
    }

    public void setCPULimit(Long cpuLimit) {
        this.cpuLimit = cpuLimit;
    }

    public Long getMemReservation() {
        return memReservation;
    }

    public void setMemReservation(Long memReservation) {
        this.memReservation = memReservation;
    }

    public Long getMemLimit() {
        return memLimit;
    }

    public void setMemLimit(Long memLimit) {
        this.memLimit = memLimit;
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

    public List<String> getCPUProps() {
        return cpuProps;
    }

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

    /** Adds a virtual disk under its path. */
    public void addDiskProps(String diskPath, String diskName) {
        // The path is the key, so a second disk at the same path replaces the first one's name and
        // keeps its original position in the map.
        diskProps.put(diskPath, diskName);
    }

    @Override
    public String getEntityName() {
        // Returns vmName, so setVmName changes the name this VM shows as an entity.
        return vmName;
    }

    @Override
    public String getEntityType() {
        // The same string HyperVUtil compares against the ENTITYTYPE column to tell VMs from
        // hosts.
        return "HyperV-VM";
    }

    @Override
    public String getEntityUUID() {
        return uuid;
    }
}
