/* Stand-in for the host framework's NmsUtil: server parameters and product flags from
 * conf/serverparameters.conf on the classpath (a system property of the same name wins), texts from
 * a resource bundle falling back to the key, module APIs from an in-process registry, mail server
 * settings held as loaded from the MailServer table, and the shared relational API. */
package com.adventnet.nms.util;

import com.adventnet.nms.store.relational.RelationalAPI;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.sql.PreparedStatement;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NmsUtil
{
    private static final Logger LOG = Logger.getLogger(NmsUtil.class.getName());
    private static final String SETTINGS = "conf/serverparameters.conf";
    private static final String INTERFACE_PREFIX = "interface.";

    private static final Properties serverParams = loadSettings();

    /** Installation folder with a trailing separator. */
    public static String AIM_ROOT = PureUtils.rootDir;
    public static String MIBDIR = PureUtils.rootDir + "mibs" + java.io.File.separator;
    public static int SNMP_TIMEOUT = intParam("SNMP_TIMEOUT", 5);

    public static String language = serverParams.getProperty("LANGUAGE", "en");
    public static String country = serverParams.getProperty("COUNTRY", "US");

    /** Product and edition flags; set from the settings by setProductType(). */
    public static boolean isOPM, isOPMPLUS, isOPMEE, isOPMStandardEdition, isOPMLiteEdition, isFreeEdition;
    public static boolean isNCM, isNCMEE, isNetFlow, isNetFlowDE, isFWA, isFWADistributed, isFWAStdEdition,
            isFWAAddonEnabled, isOpUtils, isVMManagerPlus, isCIM, isNDP, leeEnabled;
    /** Deployment flags: a fresh installation is a single server. */
    public static boolean isMSPEdition, isMSPCentral, isMSPProbe, isOPMCentral, isOPMProbe, isRMMEdition,
            isRMMCentral, isRMMProbe, isCentral, isProbe, isRemotePoller;
    static
    {
        setProductType();
    }

    public static RelationalAPI relapi = RelationalAPI.getInstance();

    public static String localHostName = findLocalHostName();
    public static InetAddress[] localHostInetAddrObjs = findLocalAddresses();
    public static String localhostDeviceName = "";

    public static Map mailServerDetailsHash = new Hashtable();

    /** Modules started by the host (RunProcessInterface), and whether they have all started. */
    public static Vector runProcessModules = new Vector();
    public static volatile boolean webNMSModulesStarted = false;

    public static boolean schemaLoaded = false;
    public static boolean failOver = false;
    public static boolean primaryRole = true;
    public static boolean standByStartupNotify = false;
    public static boolean isShutdownRequestReceived = false;
    public static boolean isLicensePopupTerminated = false;
    public static boolean fileDumpSupported = false;

    private static final Map<String, CommonModuleAPI> apis = new ConcurrentHashMap<String, CommonModuleAPI>();
    private static ResourceBundle bundle;
    private static boolean bundleLoaded = false;
    private static int serverRole = 0;
    private static boolean freshStart = false;
    private static long batchStartID = 0;
    private static long netflowID = 0;
    private static String rdpPort = null;

    private static Properties loadSettings()
    {
        Properties p = new Properties();
        try (InputStream in = NmsUtil.class.getClassLoader().getResourceAsStream(SETTINGS))
        {
            if (in != null)
            {
                p.load(in);
            }
        }
        catch (Exception e)
        {
            LOG.log(Level.WARNING, "Cannot read " + SETTINGS, e);
        }
        return p;
    }

    private static int intParam(String name, int def)
    {
        try
        {
            String v = getParameter(name);
            return v == null ? def : Integer.parseInt(v.trim());
        }
        catch (NumberFormatException e)
        {
            return def;
        }
    }

    private static boolean flag(String name)
    {
        return Boolean.parseBoolean(getParameter(name));
    }

    /** Reads the settings file again into the server parameters. */
    public static void readServerParams()
    {
        Properties p = loadSettings();
        synchronized (serverParams)
        {
            serverParams.clear();
            serverParams.putAll(p);
        }
    }

    /** A server parameter: the system property of that name, else the settings file, else null. */
    public static String getParameter(String name)
    {
        if (name == null)
        {
            return null;
        }
        String v = System.getProperty(name);
        return v != null ? v : serverParams.getProperty(name);
    }

    /** Sets the product and edition flags from the settings. */
    public static void setProductType()
    {
        isOPM = flag("isOPM");
        isOPMPLUS = flag("isOPMPLUS");
        isOPMEE = flag("isOPMEE");
        isOPMStandardEdition = flag("isOPMStandardEdition");
        isOPMLiteEdition = flag("isOPMLiteEdition");
        isFreeEdition = flag("isFreeEdition");
        isNCM = flag("isNCM");
        isNCMEE = flag("isNCMEE");
        isNetFlow = flag("isNetFlow");
        isNetFlowDE = flag("isNetFlowDE");
        isFWA = flag("isFWA");
        isFWADistributed = flag("isFWADistributed");
        isFWAStdEdition = flag("isFWAStdEdition");
        isFWAAddonEnabled = flag("isFWAAddonEnabled");
        isOpUtils = flag("isOpUtils");
        isVMManagerPlus = flag("isVMManagerPlus");
        isCIM = flag("isCIM");
        isNDP = flag("isNDP");
        leeEnabled = flag("leeEnabled");
        isMSPEdition = flag("isMSPEdition");
        isMSPCentral = flag("isMSPCentral");
        isMSPProbe = flag("isMSPProbe");
        isOPMCentral = flag("isOPMCentral");
        isOPMProbe = flag("isOPMProbe");
        isRMMEdition = flag("isRMMEdition");
        isRMMCentral = flag("isRMMCentral");
        isRMMProbe = flag("isRMMProbe");
        isCentral = isMSPCentral || isOPMCentral || isRMMCentral;
        isProbe = isMSPProbe || isOPMProbe || isRMMProbe;
        isRemotePoller = flag("isRemotePoller");
    }

    public static boolean IsFreeEdition()
    {
        return isFreeEdition;
    }

    /** The text for a key from the resource bundle named by RESOURCE_BUNDLE; the key itself when none. */
    public static String GetString(String key)
    {
        if (key == null)
        {
            return null;
        }
        ResourceBundle rb = getBundle();
        if (rb != null)
        {
            try
            {
                return rb.getString(key);
            }
            catch (MissingResourceException e)
            {
                // falls back to the key
            }
        }
        return key;
    }

    private static synchronized ResourceBundle getBundle()
    {
        if (!bundleLoaded)
        {
            bundleLoaded = true;
            String name = getParameter("RESOURCE_BUNDLE");
            if (name != null)
            {
                try
                {
                    bundle = ResourceBundle.getBundle(name, new Locale(language, country));
                }
                catch (MissingResourceException e)
                {
                    bundle = null;
                }
            }
        }
        return bundle;
    }

    /** Drops the loaded bundle so that the next text is read with the current language and country. */
    static synchronized void reloadBundle()
    {
        bundleLoaded = false;
        bundle = null;
    }

    /**
     * The module API registered under this name (TopoAPI, PollAPI, ...). One not registered yet is
     * taken from what the settings name for it (api.<name>: Class#staticField, or a class made with
     * its public no-argument constructor) and registered; null when there is none.
     */
    public static CommonModuleAPI getAPI(String name)
    {
        if (name == null)
        {
            return null;
        }
        CommonModuleAPI api = apis.get(name);
        if (api != null)
        {
            return api;
        }
        String impl = getParameter("api." + name);
        if (impl == null)
        {
            return null;
        }
        synchronized (apis)
        {
            api = apis.get(name);
            if (api == null)
            {
                try
                {
                    String[] ref = impl.trim().split("#", 2);
                    Class<?> c = Class.forName(ref[0]);
                    api = (CommonModuleAPI) (ref.length == 2 ? c.getField(ref[1]).get(null) : c.getDeclaredConstructor().newInstance());
                    if (api == null)
                    {
                        return null;
                    }
                    apis.put(name, api);
                }
                catch (Exception | LinkageError e)
                {
                    LOG.log(Level.WARNING, "Cannot make the module API " + name + " from " + impl, e);
                    return null;
                }
            }
            return api;
        }
    }

    /** Registers a module API; the host's modules call this as they start. */
    public static void registerAPI(String name, CommonModuleAPI api)
    {
        if (api == null)
        {
            apis.remove(name);
        }
        else
        {
            apis.put(name, api);
        }
    }

    /** 0 for a standalone server, 1 for a central server, 2 for a probe. */
    public static int getServerRole()
    {
        return serverRole;
    }

    public static void setServerRole(int role)
    {
        serverRole = role;
    }

    public static boolean isFreshStart()
    {
        return freshStart;
    }

    public static void setFreshStart(boolean fresh)
    {
        freshStart = fresh;
    }

    public static long getBatch_StartID()
    {
        return batchStartID;
    }

    public static void setBatch_StartID(long id)
    {
        batchStartID = id;
    }

    /** The netflow id follows the batch start id of this server. */
    public static void setNetflowID()
    {
        netflowID = batchStartID;
    }

    /** The key of this probe: its id, the batch start id. */
    public static String getProbeKey()
    {
        return String.valueOf(batchStartID);
    }

    public static void setRdpPort(String port)
    {
        rdpPort = port;
    }

    /** The time zone of the central server; a standalone server is its own. */
    public static String getCSTimeZone()
    {
        String tz = getParameter("CS_TIMEZONE");
        return tz != null ? tz : getTimeZoneID();
    }

    public static String getTimeZoneID()
    {
        return TimeZone.getDefault().getID();
    }

    /** The database kind of the central server; a standalone server's own. */
    public static String getCentralDBName()
    {
        String db = getParameter("CENTRAL_DATABASE_NAME");
        return db != null ? db : PureServerUtils.getDatabaseName();
    }

    /** The file suffix of the device images. */
    public static String getImageType()
    {
        String t = getParameter("IMAGE_TYPE");
        return t != null ? t : ".png";
    }

    public static boolean isHttpsEnabled()
    {
        return flag("HTTPS_ENABLED");
    }

    public static String getProtocolName()
    {
        return isHttpsEnabled() ? "https" : "http";
    }

    /** The web server port: the webserver.port system property, else the settings. */
    public static String getWebServerPort()
    {
        String port = System.getProperty("webserver.port");
        if (port == null || port.trim().length() == 0)
        {
            port = serverParams.getProperty("WEBSERVER_PORT");
        }
        return port == null ? null : port.trim();
    }

    /** HTTP_PORT or HTTPS_PORT with the web server port; empty when no port is set. */
    public static HashMap getWebServerPortDetails()
    {
        HashMap details = new HashMap();
        String port = getWebServerPort();
        if (port != null)
        {
            details.put(isHttpsEnabled() ? "HTTPS_PORT" : "HTTP_PORT", port);
        }
        return details;
    }

    public static int getRegistryPort()
    {
        return intParam("RMI_REGISTRY_PORT", -1);
    }

    /** The module interface implementations named in the settings (keys without "interface."). */
    public static Properties loadInterfacesList()
    {
        Properties p = new Properties();
        synchronized (serverParams)
        {
            for (String key : serverParams.stringPropertyNames())
            {
                if (key.startsWith(INTERFACE_PREFIX))
                {
                    p.setProperty(key.substring(INTERFACE_PREFIX.length()), serverParams.getProperty(key));
                }
            }
        }
        return p;
    }

    /**
     * Loads the mail server settings into mailServerDetailsHash through the program's loader of the
     * MailServer table (named by MAIL_SERVER_LOADER; the host does not link against the program).
     */
    public static void loadMailServerSettings()
    {
        String loader = getParameter("MAIL_SERVER_LOADER");
        try
        {
            Map m = (Map) Class.forName(loader).getMethod("loadMailServerSettings").invoke(null);
            mailServerDetailsHash = m != null ? m : new Hashtable();
        }
        catch (Exception e)
        {
            LOG.log(Level.WARNING, "Cannot load the mail server settings with " + loader, e);
        }
    }

    public static boolean hasPrimaryMailServerSettings()
    {
        Properties p = (Properties) mailServerDetailsHash.get(Integer.valueOf(1));
        if (p == null)
        {
            return false;
        }
        String server = p.getProperty("mailservername");
        return server != null && server.trim().length() > 0;
    }

    /** Whether the name or address is one of this machine's. */
    public static boolean isLocalHost(String host)
    {
        if (host == null || host.trim().length() == 0)
        {
            return false;
        }
        try
        {
            InetAddress addr = InetAddress.getByName(host.trim());
            return addr.isLoopbackAddress() || addr.isAnyLocalAddress() || NetworkInterface.getByInetAddress(addr) != null;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public static boolean isResourceLocalHost(String host)
    {
        return isLocalHost(host);
    }

    /** Drops control characters (other than tab) that devices leave in their strings, and trims. */
    public static String removeUnwantedChars(String value)
    {
        if (value == null)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            if (c == '\t' || !Character.isISOControl(c))
            {
                sb.append(c);
            }
        }
        return sb.toString().trim();
    }

    /** A copy of the object's properties fit for a log: secrets masked. */
    public static Properties getLogMOProps(Properties props)
    {
        return maskSecrets(props);
    }

    /** A copy of the request's properties fit for a log: secrets masked. */
    public static Properties getLogReqProps(Properties props)
    {
        return maskSecrets(props);
    }

    private static Properties maskSecrets(Properties props)
    {
        Properties copy = new Properties();
        if (props == null)
        {
            return copy;
        }
        for (Enumeration e = props.keys(); e.hasMoreElements();)
        {
            Object key = e.nextElement();
            Object value = props.get(key);
            String k = String.valueOf(key).toLowerCase(Locale.ENGLISH);
            if (k.contains("password") || k.contains("community") || k.contains("secret") || k.contains("apikey")
                    || k.contains("authkey") || k.contains("privkey") || k.contains("passphrase"))
            {
                value = "*****";
            }
            if (value != null)
            {
                copy.put(key, value);
            }
        }
        return copy;
    }

    /** Writes this machine's name into the ServerStatus rows. */
    public static void updateServerNameInServerStatusTable()
    {
        PreparedStatement ps = null;
        try
        {
            ps = relapi.getConnection().prepareStatement("UPDATE ServerStatus SET SERVERNAME=?");
            ps.setString(1, localHostName);
            ps.executeUpdate();
        }
        catch (Exception e)
        {
            LOG.log(Level.WARNING, "Cannot update the server name in ServerStatus", e);
        }
        finally
        {
            try
            {
                if (ps != null)
                {
                    ps.close();
                }
            }
            catch (Exception e)
            {
                // nothing to do
            }
        }
    }

    private static String findLocalHostName()
    {
        try
        {
            return InetAddress.getLocalHost().getHostName();
        }
        catch (Exception e)
        {
            return "localhost";
        }
    }

    private static InetAddress[] findLocalAddresses()
    {
        try
        {
            return InetAddress.getAllByName(localHostName);
        }
        catch (Exception e)
        {
            return new InetAddress[0];
        }
    }
}
