/* Stand-in for the persistence framework's FOSConfig: the failover settings. A single server has no
 * peer, public address or replication settings. */
package com.adventnet.persistence.fos;

import java.util.Properties;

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

    public Properties replConf()
    {
        return new Properties();
    }

    public FOSErrorHandler errorHandler()
    {
        return errorHandler;
    }
}
