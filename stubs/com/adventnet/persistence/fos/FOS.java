/* Stand-in for the persistence framework's failover service (FOS): this installation runs as a single
 * server with no standby, so failover is not enabled and there is nothing to start. */
package com.adventnet.persistence.fos;

public class FOS
{
    private final FOSConfig config = new FOSConfig();

    public static boolean isEnabled()
    {
        return false;
    }

    /** Whether this stand-alone server may run as the master; with no failover pair it may. */
    public static boolean standAloneMasterHealthCheck()
    {
        return true;
    }

    /** Failover is not enabled: starting it is refused. */
    public void initialize() throws FOSException
    {
        throw new FOSException(FOSErrorCode.ERROR_MISC, "Failover is not enabled on this server");
    }

    public FOSConfig getFOSConfig()
    {
        return config;
    }
}
