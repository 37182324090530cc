/* Stand-in for the persistence framework's FOSErrorHandler: receives failover and replication errors. */
package com.adventnet.persistence.fos;

public interface FOSErrorHandler
{
    void handleError(FOSException e);

    void handleReplicationError(int exitValue, String directory, String message, boolean onTakeOver);
}
