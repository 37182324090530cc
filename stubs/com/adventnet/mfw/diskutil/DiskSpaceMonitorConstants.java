/* Stand-in for the host framework's disk space monitor constants: the status a check reports and the units of its limits and period. */
package com.adventnet.mfw.diskutil;

import java.util.concurrent.TimeUnit;

public class DiskSpaceMonitorConstants {

    public enum DISKSPACE_STATUS {
        /** Free space is at or above the upper limit. */
        THRESHOLD_NOT_REACHED,
        /** Free space is below the upper limit. */
        CRITICAL_LIMIT_REACHED
    }

    public enum SPACEUNIT {
        MB(1024L * 1024L);

        final long bytes;

        SPACEUNIT(long bytes) {
            this.bytes = bytes;
        }
    }

    public enum TIMEUNIT {
        MINUTES(TimeUnit.MINUTES);

        final TimeUnit unit;

        TIMEUNIT(TimeUnit unit) {
            this.unit = unit;
        }
    }
}
