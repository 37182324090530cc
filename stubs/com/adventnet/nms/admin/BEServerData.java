/* Stand-in for the host framework's BEServerData: the addresses and ports of a back-end server, as
 * the failover handling passes them around. */
package com.adventnet.nms.admin;

import java.util.Vector;

public class BEServerData implements java.io.Serializable
{
    private String hostAddress;
    private int bePort = -1;
    private int rmiRegPort = -1;
    private int webServerPort = -1;
    private String webProtocol = "http";
    private Vector backUpDirsFiles = new Vector();

    public String getHostAddress()
    {
        return hostAddress;
    }

    public void setHostAddress(String hostAddress)
    {
        this.hostAddress = hostAddress;
    }

    public int getBePort()
    {
        return bePort;
    }

    public void setBePort(int bePort)
    {
        this.bePort = bePort;
    }

    public int getRmiRegPort()
    {
        return rmiRegPort;
    }

    public void setRmiRegPort(int rmiRegPort)
    {
        this.rmiRegPort = rmiRegPort;
    }

    public int getWebServerPort()
    {
        return webServerPort;
    }

    public void setWebServerPort(int webServerPort)
    {
        this.webServerPort = webServerPort;
    }

    public String getWebProtocol()
    {
        return webProtocol;
    }

    public void setWebProtocol(String webProtocol)
    {
        this.webProtocol = webProtocol;
    }

    /** The folders and files (relative to the installation) a standby copies from its peer. */
    public Vector getBackUpDirsFiles()
    {
        return backUpDirsFiles;
    }

    public void setBackUpDirsFiles(Vector backUpDirsFiles)
    {
        this.backUpDirsFiles = backUpDirsFiles != null ? backUpDirsFiles : new Vector();
    }
}
