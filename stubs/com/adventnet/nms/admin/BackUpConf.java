/* Stand-in for the host framework's BackUpConf: copies the settings files of a failover peer to this
 * server. No peer server runs beside this one, so there is nothing to copy from. */
package com.adventnet.nms.admin;

public class BackUpConf
{
    private final BEServerData peer;

    public BackUpConf(BEServerData peer)
    {
        this.peer = peer;
    }

    /** Copies the peer's files; fails, as no peer is reachable from this installation. */
    public void syncFiles() throws Exception
    {
        throw new Exception("No failover peer to copy " + peer.getBackUpDirsFiles() + " from");
    }
}
