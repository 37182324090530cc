/* Stand-in for the host framework's FailOverUtil: failover details of this server. A fresh
 * installation runs no standby, so there is no peer to copy from, replicate to or shut down, and
 * the licence check finds no licence. */
package com.adventnet.nms.util;

import com.adventnet.nms.admin.BEFailOverManager;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.json.JSONObject;

public class FailOverUtil
{
    private static int failoverStatus = 0;

    /** The name of this machine. */
    public static String getLocalHostName()
    {
        try
        {
            return InetAddress.getLocalHost().getHostName();
        }
        catch (Exception e)
        {
            return NmsUtil.localHostName;
        }
    }

    /** The whole text of a file (UTF-8). */
    public static String getContentsAsString(String fileName) throws Exception
    {
        return new String(Files.readAllBytes(new File(fileName).toPath()), StandardCharsets.UTF_8);
    }

    public static JSONObject propertiesToJSONObject(Properties props)
    {
        JSONObject json = new JSONObject();
        if (props != null)
        {
            for (String key : props.stringPropertyNames())
            {
                json.put(key, props.getProperty(key));
            }
        }
        return json;
    }

    /** The servers of the failover pair, by role ("Primary Server"); here only this one. */
    public static Properties getFailoverDetails()
    {
        Properties server = new Properties();
        server.setProperty("HostName", getLocalHostName());
        String port = NmsUtil.getWebServerPort();
        if (port != null)
        {
            server.setProperty("Port", port);
        }
        server.setProperty("Protocol", NmsUtil.getProtocolName());
        server.setProperty("Status", "Running");
        Properties details = new Properties();
        details.put("Primary Server", server);
        return details;
    }

    /** HOSTNAME, WEBSERVER_PORT and WEBPROTOCOL of the server in that role; empty when there is none. */
    public static Properties getPrimaryServerDetailsFromDB(String role)
    {
        Properties p = new Properties();
        if ("PRIMARY".equalsIgnoreCase(role) && BEFailOverManager.getInstance().isPrimaryRole())
        {
            p.setProperty("HOSTNAME", getLocalHostName());
            String port = NmsUtil.getWebServerPort();
            if (port != null)
            {
                p.setProperty("WEBSERVER_PORT", port);
            }
            p.setProperty("WEBPROTOCOL", NmsUtil.getProtocolName());
        }
        return p;
    }

    /** Records the failover status of this server (1 running alone, 2 with a standby). */
    public static synchronized void updateFailoverStatus(int status, int peerStatus)
    {
        failoverStatus = status;
    }

    /** A failover entry of this server left from an earlier run; none is kept. */
    public static void checkAndRemoveServerFromDB()
    {
        BEFailOverManager.getInstance().removeStaleBeFailoverEntry();
    }

    /** Whether the database is replicated to a standby: only with failover and FAILOVER_REPLICATION set. */
    public static boolean getReplicationStatus()
    {
        return BEFailOverManager.getInstance().isOpmFos() && Boolean.parseBoolean(NmsUtil.getParameter("FAILOVER_REPLICATION"));
    }

    /** Copies the licence from the primary server: there is none beside this one. */
    public static void copyLicenseFromPrimary()
    {
        NmsLogMgr.MISCERR.fail("No primary server to copy the licence from", null);
    }

    /** Validates a licence file: the stand-in finds no licence, so none is applied. */
    public static boolean doValidateLicense(String rootDir, String licenseFile)
    {
        return false;
    }

    /** Asks the peer server to shut down: no peer runs beside this server. */
    public static void shutdownRemoteServer(boolean restart)
    {
        NmsLogMgr.MISCERR.fail("No failover peer to shut down", null);
    }
}
