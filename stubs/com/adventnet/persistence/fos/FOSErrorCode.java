/* Stand-in for the persistence framework's FOSErrorCode: the failure kinds of the failover service. */
package com.adventnet.persistence.fos;

public class FOSErrorCode
{
    public static final int ERROR_MISC = 1;
    public static final int ERROR_PING_FAILURE_DURING_REPLICATION = 2;
    public static final int ERROR_IN_STOPPING_REPLICATION_SCHEDULE = 3;
    public static final int ERROR_FILE_REPLICATION = 4;
}
