/* Stand-in for the persistence framework's DefaultFileReplicationHandler: the base of the handlers that
 * copy files to the standby of a failover pair. A single server has no standby: the base does
 * nothing and subclasses bring their own copying. */
package com.adventnet.persistence.fos.filereplication;

import com.adventnet.persistence.fos.FOSConfig;
import com.adventnet.persistence.fos.FOSException;

import java.util.List;

public class DefaultFileReplicationHandler
{
    public void initialize(FOSConfig config, String confPath) throws FOSException
    {
    }

    public void startReplication() throws FOSException
    {
    }

    public void stopReplication() throws FOSException
    {
    }

    public boolean replicateOnce(FOSConfig config, List<String> files) throws FOSException
    {
        return false;
    }
}
