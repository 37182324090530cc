/* Stand-in for the host framework's DiskSpaceMonitorHandler: told each check's result, and told before the server is shut down for lack of space. */
package com.adventnet.mfw.diskutil;

public interface DiskSpaceMonitorHandler {

    void monitoredDiskUsage(DiskSpaceStatus status);

    DiskSpaceMonitorConstants.DISKSPACE_STATUS preInvokeServerShutDown();
}
