/* Stand-in for the persistence framework's FOSConfig: the failover settings. A single server has no
 * peer or public address; its replication settings file (fos.replication.conf in
 * framework.properties) is not there. */
package com.adventnet.persistence.fos;

public class FOSConfig
{
    private FOSErrorHandler errorHandler;

    public String getPeerIP()
    {
        return null;
    }

    public String publicIP()
    {
        return null;
    }

    /** The path of the replication settings file. */
    public String replConf()
    {
        return com.adventnet.mfw.FrameworkSettings.getFile("fos.replication.conf", "conf/fos_replication.conf").getPath();
    }

    public FOSErrorHandler errorHandler()
    {
        return errorHandler;
    }
}
