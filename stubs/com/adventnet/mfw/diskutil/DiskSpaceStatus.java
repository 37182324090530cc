/* Stand-in for the host framework's DiskSpaceStatus: the result of one disk space check. */
package com.adventnet.mfw.diskutil;

public class DiskSpaceStatus {

    private final String monitoringPath;
    private final long freeSpace;
    private final DiskSpaceMonitorConstants.DISKSPACE_STATUS status;

    DiskSpaceStatus(String monitoringPath, long freeSpace, DiskSpaceMonitorConstants.DISKSPACE_STATUS status) {
        this.monitoringPath = monitoringPath;
        this.freeSpace = freeSpace;
        this.status = status;
    }

    public String getMonitoringPath() {
        return monitoringPath;
    }

    /** Free bytes on the monitored path's file system when checked. */
    public long getFreeSpace() {
        return freeSpace;
    }

    public DiskSpaceMonitorConstants.DISKSPACE_STATUS getDiskSpaceStatusConstant() {
        return status;
    }
}
