/* Stand-in for the host framework's BEFailOverManager: the failover role of this back-end server.
 * Failover is on when the server parameter FAILOVER_ENABLED says so (off on a fresh single server);
 * without it this server is the primary. No peer server runs beside it; requests to a named peer
 * go over HTTP(S) to that peer's web server. */
package com.adventnet.nms.admin;

import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.StringTokenizer;
import java.util.Vector;

public class BEFailOverManager
{
    private static final BEFailOverManager instance = new BEFailOverManager();

    private BEServerData primary = null;

    public static BEFailOverManager getInstance()
    {
        return instance;
    }

    /** Whether failover between two servers is set up. */
    public boolean isOpmFos()
    {
        return Boolean.parseBoolean(NmsUtil.getParameter("FAILOVER_ENABLED"));
    }

    /** Whether this server is the primary: always without failover, else unless the FAILOVER_ROLE parameter is STANDBY. */
    public boolean isPrimaryRole()
    {
        return !isOpmFos() || !"STANDBY".equalsIgnoreCase(NmsUtil.getParameter("FAILOVER_ROLE"));
    }

    /** Another server instance holding this database, or null when there is none. */
    public synchronized BEServerData getDbOccupiedInstance()
    {
        if (primary == null || primary.getHostAddress() == null || NmsUtil.isLocalHost(primary.getHostAddress()))
        {
            return null;
        }
        return primary;
    }

    /** Forgets a primary entry left from an earlier run. */
    public synchronized void removeStaleBeFailoverEntry()
    {
        primary = null;
    }

    public synchronized void makeDBEntryForPrimary(BEServerData data)
    {
        primary = data;
    }

    public synchronized void makePrimary(BEServerData data)
    {
        primary = data;
    }

    /** Seconds between two copies of the primary's files to the standby (FAILOVER_BACKUP_INTERVAL). */
    public int getBackupInterval()
    {
        try
        {
            String v = NmsUtil.getParameter("FAILOVER_BACKUP_INTERVAL");
            return v == null ? 300 : Integer.parseInt(v.trim());
        }
        catch (NumberFormatException e)
        {
            return 300;
        }
    }

    /** The folders and files a standby copies from the primary (FAILOVER_BACKUP_FILES, comma separated). */
    public Vector getBackupDirFiles()
    {
        Vector v = new Vector();
        String list = NmsUtil.getParameter("FAILOVER_BACKUP_FILES");
        if (list != null)
        {
            StringTokenizer st = new StringTokenizer(list, ",");
            while (st.hasMoreTokens())
            {
                String s = st.nextToken().trim();
                if (s.length() > 0)
                {
                    v.add(s);
                }
            }
        }
        return v;
    }

    /** The NMS_BE_FAILOVER setting of the primary server: no primary server runs beside this one. */
    public String getNMSBEFailOverFromPrimaryHost() throws Exception
    {
        throw new Exception("No primary server is known to this server");
    }

    /** Registers this standby with the primary server: no primary server runs beside this one. */
    public void registerToPrimaryServer(java.util.Properties standbyProps) throws Exception
    {
        throw new Exception("No primary server is known to this server");
    }

    /** A standby's take-over; false when there is no primary to take over from. */
    public boolean doFailOver(BEServerData data)
    {
        NmsLogMgr.MISCERR.fail("No primary server is known, so this standby cannot take over", null);
        return false;
    }

    /** Sends the parameters (name=value each) to the peer's web server and returns its answer. */
    public InputStream sendRequestToRemoteWebServer(String host, String port, String[] params, String method, boolean https)
            throws Exception
    {
        String path = NmsUtil.getParameter("FAILOVER_REQUEST_PATH");
        URL url = new URL((https ? "https" : "http") + "://" + host + ":" + port + (path != null ? path : "/"));
        StringBuilder body = new StringBuilder();
        if (params != null)
        {
            for (String p : params)
            {
                int eq = p.indexOf('=');
                String name = eq < 0 ? p : p.substring(0, eq);
                String value = eq < 0 ? "" : p.substring(eq + 1);
                body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(name, "UTF-8")).append('=')
                        .append(URLEncoder.encode(value, "UTF-8"));
            }
        }
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setConnectTimeout(30000);
        con.setReadTimeout(60000);
        if ("GET".equalsIgnoreCase(method))
        {
            con = (HttpURLConnection) new URL(url + (body.length() > 0 ? "?" + body : "")).openConnection();
            con.setRequestMethod("GET");
        }
        else
        {
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = con.getOutputStream())
            {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        return con.getInputStream();
    }
}
