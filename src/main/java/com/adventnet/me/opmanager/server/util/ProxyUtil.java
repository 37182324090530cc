/*
 * Keeps one process-wide HTTP proxy configuration in step across the ProxyServerConfig table, a
 * cached Properties object, the HTTPClient library's global proxy setting and, in some cases, the
 * JVM proxy system properties. getInstance lazily builds the singleton. Its constructor loads the
 * first table row, falls back to migrating a proxy from properties files when there is none, and
 * records the local host name, address and canonical name as hosts that bypass the proxy.
 * enableProxy and disableProxy write changes to the table, apply them to connections, write an
 * audit entry and notify registered listeners. updateProxyPostHandle re-reads the table and pushes
 * the result to dependent components. JVM system properties are set or cleared only when
 * workingMode is non-zero, and only updateGivenProxyToDB assigns it.
 */
package com.adventnet.me.opmanager.server.util;

import HTTPClient.HTTPConnection;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.appmanager.AppManagerAuthUtil;
import com.adventnet.me.appmanager.AppManagerRequestUtil;
import com.adventnet.me.itom.framework.um.UMCertificateUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.devicetype.DevicePackageHandler;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.netflow.cloudflow.vpc.utils.AWSConnection;
import com.adventnet.nfaee.util.NFAEEUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.security.authorization.Coding;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public class ProxyUtil
{

    /**
     * Static cache with the keys host, port, username, password, status and noproxyhostlist. It is
     * null when the table has no row and nothing has been migrated or saved yet; enableProxy uses
     * that null to choose between inserting and updating.
     */
    private static Properties proxyProps = null;
    private String hostName="";
    private String ipAddress ="";
    private String canonicalName ="";
    /**
     * Set from the STATUS column on load, by migration, and by enableProxy and disableProxy. It is
     * not reset when a reload finds no row.
     */
    private boolean isProxyEnabled = false;
    private Map auditOperations = null;
    /**
     * Hosts that removeProxyForDeletedHosts never sends back through the proxy. It starts with the
     * three local names and grows through addToDontProxyFor.
     */
    private List<String> extraNoProxyHost = null;
    /**
     * Read from WORKING_MODE during migration. It stays 0 whenever the table already had a row at
     * construction, so then only HTTPClient is configured and the JVM proxy properties are left
     * alone.
     */
    private Integer workingMode=0;
    /**
     * Every fire passes null as the old value, so PropertyChangeSupport never suppresses it as
     * unchanged and listeners are notified on each call.
     */
    private PropertyChangeSupport observerable = new PropertyChangeSupport(this);

    public void addPropertyChangeListener(PropertyChangeListener pcl)
    {
        if(observerable != null)
        {
            observerable.addPropertyChangeListener(pcl);
        }
    }

    public void removePropertyChangeListener(PropertyChangeListener pcl)
    {
        if(observerable != null)
        {
            observerable.removePropertyChangeListener(pcl);
        }
    }

    /**
     * The DB load comes first so that migration runs only when no row exists. Any exception,
     * including a failed local host lookup, is printed and swallowed, and the fields not yet
     * assigned keep their initial values. No listener can be registered before construction
     * finishes, so the fire at the end reaches nobody.
     */
    private ProxyUtil()
    {
        try
        {
            reloadProxyPropsFromDB();

            if(proxyProps == null)
            {
               updateGivenProxyToDB();
            }
            this.hostName =  InetAddress.getLocalHost().getHostName();
            this.ipAddress = InetAddress.getLocalHost().getHostAddress();
            this.canonicalName = InetAddress.getLocalHost().getCanonicalHostName();
            extraNoProxyHost = new ArrayList<>();
            extraNoProxyHost.add(hostName); //To save host which is not configured in Proxy Table.(NoProxyHost)
            extraNoProxyHost.add(ipAddress);
            extraNoProxyHost.add(canonicalName);
            observerable.firePropertyChange("proxyProps", null, proxyProps);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }


    private static  ProxyUtil singleton;
    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public synchronized static ProxyUtil getInstance()
    {
        if (singleton == null)
        {
          singleton = new ProxyUtil();
        }
        return singleton;
    }

    /**
     * Replaces the cache wholesale, so a missing row sets proxyProps to null while isProxyEnabled
     * keeps its previous value.
     */
    public void reloadProxyPropsFromDB( ) {
        proxyProps = getProxyPropsfromDB();
    }
    
    //Process of conversion of Previous Proxy Server to New Proxy Server
    private void updateGivenProxyToDB()
    {        
        // Migration needs both nfa.properties with a non-zero WORKING_MODE and
        // ProxyServer.properties with host and port. For example, WORKING_MODE=2 with host and
        // port 8080 inserts a row with STATUS true and NOPROXY localhost.
        String confDir = System.getProperty("server.dir") + File.separator + "conf";
        File nfaFile = new File(confDir + File.separator + "netflow" + File.separator + "nfa.properties");
        if(!nfaFile.exists())
        {
             return;
        }
        Properties newProxyProps=new Properties();
        try 
        {
            newProxyProps.load(new FileInputStream(nfaFile));
            if(newProxyProps.size()==0)
            {
                 return;
            }
            String wrkmode=newProxyProps.getProperty("WORKING_MODE");
            // A non-numeric WORKING_MODE makes parseInt throw, which the catch below swallows,
            // ending migration. workingMode is assigned before any later return, so a non-zero
            // value stays even when the second file is absent.
            workingMode=(wrkmode!=null)?Integer.parseInt(wrkmode):0;
            if(workingMode==0)
            {
                return;
            }
            File proxyFile = new File(FileConstants.CONF_DIR+"ProxyServer.properties");
            if(!proxyFile.exists())
            {
                return;
            }
            newProxyProps = new  Properties();
            newProxyProps.load(new FileInputStream(proxyFile));
            if(newProxyProps.size()==0)
            {
               
                return;
            }
            
            String encryptedPassword = newProxyProps.getProperty("password");
            if(encryptedPassword != null)
            {
                // The stored password is replaced with the result of Coding.convertFromBase, and
                // that result is what goes into both the table and the cache.
                newProxyProps.setProperty("password", Coding.convertFromBase(encryptedPassword));
            }
            
            String host = newProxyProps.getProperty("host");
            String port = newProxyProps.getProperty("port");
            String username = newProxyProps.getProperty("username","");
            String password = newProxyProps.getProperty("password","");

            // Both host and port are required; username and password default to empty strings.
            if ((host != null) && (port != null))
            {
                //insert data to DB
                DataObject data = DataAccess.constructDataObject();
                // The migrated row always gets USERNAME "system", protocol HTTP, STATUS "true" and
                // only localhost in NOPROXY.
                Row row = new Row("ProxyServerConfig");
                row.set("USERNAME", "system");
                row.set("PROXYUSERNAME", username);
                row.set("PROXYPASSWORD", password);
                row.set("PROXYHOST", host);
                row.set("PROXYPORT", port);
                row.set("PROTOCOL", "HTTP");
                row.set("STATUS", "true");
                row.set("NOPROXY", "localhost");
                data.addRow(row);
                DataAccess.add(data);
                
                proxyProps = new Properties();
                proxyProps.setProperty("host", host);
                proxyProps.setProperty("port", port);
                proxyProps.setProperty("username", username);
                proxyProps.setProperty("password", password);
                proxyProps.setProperty("status","true");
                proxyProps.setProperty("noproxyhostlist","localhost");
                // Only the flag and cache are set here; nothing is applied to connections until
                // initProxy or another enable path runs.
                isProxyEnabled = true;

                // Proxy details are rewritten through UMCertificateUtil once the migrated row is
                // stored.
                UMCertificateUtil.getInstance().writeProxyDetailsForUM(false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * The constructor only loads settings. This applies the cached ones to HTTPClient and the
     * system properties, and only when the proxy is enabled. Errors are printed and swallowed.
     */
    public void initProxy()
    {
        try
        {
            if(isProxyEnabled)
            {
                enableProxyConnection(proxyProps.getProperty("host"),proxyProps.getProperty("port"), proxyProps.getProperty("noproxyhostlist"), proxyProps.getProperty("username"),proxyProps.getProperty("password"));
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Returns a fresh copy so callers cannot change the cache; it returns null when no
     * configuration is loaded. Username and password fall back to empty strings.
     */
    public java.util.Properties getProxyProps()
    {
            Properties retProp = null;
            if(proxyProps != null)
            {
                retProp = new Properties();
                retProp.setProperty("host", proxyProps.getProperty("host"));
                retProp.setProperty("port", proxyProps.getProperty("port"));
                retProp.setProperty("username", proxyProps.getProperty("username",""));
                retProp.setProperty("password", proxyProps.getProperty("password",""));

                retProp.setProperty("status", proxyProps.getProperty("status"));
                retProp.setProperty("noproxyhostlist", proxyProps.getProperty("noproxyhostlist"));
            }
            return retProp;
    }

    public Boolean isProxyEnabled()
    {
            return isProxyEnabled;
    }

    /**
     * Only the first row returned is read. STATUS goes through Boolean.parseBoolean, so any value
     * other than "true" (in any letter case) leaves the proxy disabled. Failures are printed and
     * give null.
     */
    private Properties getProxyPropsfromDB()
    {
        Properties props = null;
        try
        {

            SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("ProxyServerConfig"));
            selectQuery.addSelectColumn(new Column("ProxyServerConfig", "*"));
            DataObject dataObj = DataAccess.get(selectQuery);
            Iterator itr = dataObj.getRows("ProxyServerConfig");
            if(itr.hasNext())
            {
                Row row = (Row) itr.next();
                props = new Properties();
                props.setProperty("host", (String) row.get("PROXYHOST"));
                // PROXYPORT is read as an Integer and cached as its decimal string, because
                // enableProxyConnection parses it back.
                props.setProperty("port", String.valueOf((Integer) row.get("PROXYPORT")));
                String username = ((String)row.get("PROXYUSERNAME"));
                String password = ((String)row.get("PROXYPASSWORD"));                
                props.setProperty("username", (username == null)? "":username);
                props.setProperty("password", (password == null)? "":password);

                props.setProperty("status", (String) row.get("STATUS"));
                isProxyEnabled = Boolean.parseBoolean((String) row.get("STATUS"));
                props.setProperty("noproxyhostlist", (String) row.get("NOPROXY"));
            }
        }
        catch (Exception exp)
        {
            exp.printStackTrace();
        }
        return props;
    }

    /**
     * Expects the keys loginname, host, port, username, password, status, isSettingsSync and
     * optionally noproxyhostlist. The port is parsed before any DB work, so a non-numeric port
     * throws out of the method before any audit entry is written.
     */
    public void enableProxy(Properties props)
    {
        String user = props.getProperty("loginname");
        String host = props.getProperty("host");
        int port = Integer.parseInt(props.getProperty("port"));
        String username = props.getProperty("username");
        String password = props.getProperty("password");
        String status = props.getProperty("status");
        String noproxyhostlist = props.getProperty("noproxyhostlist", "");
        String query = null;
        Statement stmt = null;
        String databaseName=PureServerUtils.getDatabaseName();
        // auditing starts
        int moid = -1;
        Properties auditProps = new Properties();
        auditOperations = OpManagerServerUtil.auditOperations;
        auditProps.put("TIME", System.currentTimeMillis()+"");
        auditProps.put("MOID", moid);

        // Settings pushed by a sync are attributed to System from Central in the audit entry
        // instead of a user.
        if(props.getProperty("isSettingsSync").equals("true"))
        {
            auditProps.put("USERNAME", "System");
            auditProps.put("CLIENTADDRESS", "Central");
        }

        // auditing ends
        if(!noproxyhostlist.contains("localhost"))
        {
            if(noproxyhostlist.equals(""))
            {
                noproxyhostlist = "localhost";
            }
            else
            {
                noproxyhostlist = noproxyhostlist + ",localhost";
            }
            // Written back into props so that updateProxyCache stores the list with localhost
            // added.
            props.setProperty("noproxyhostlist", noproxyhostlist);
        }

        try
        {
            // An existing cache means a row exists, so the update applies to every row whose
            // PROTOCOL is HTTP instead of inserting another.
            if(proxyProps != null)
            {
                //update db
                UpdateQuery uquery = new UpdateQueryImpl("ProxyServerConfig");
                uquery.setUpdateColumn("PROXYUSERNAME", username);
                uquery.setUpdateColumn("PROXYPASSWORD", password);
                uquery.setUpdateColumn("PROXYHOST", host);
                uquery.setUpdateColumn("STATUS", status);
                uquery.setUpdateColumn("NOPROXY", noproxyhostlist);
                uquery.setUpdateColumn("PROXYPORT", port);
                uquery.setCriteria(new Criteria(new Column("ProxyServerConfig","PROTOCOL"), "HTTP", QueryConstants.EQUAL, false));
                DataAccess.update(uquery);

                auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.updateproxysettings")+"");
                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.proxy.update.success"), status));
                auditProps.put("LEVEL", 3);
            }
            else
            {
                //insert data to DB
                DataObject data = DataAccess.constructDataObject();
                Row row = new Row("ProxyServerConfig");
                row.set("USERNAME", user);
                row.set("PROXYUSERNAME", username);
                row.set("PROXYPASSWORD", password);
                row.set("PROXYHOST", host);
                row.set("PROXYPORT", Integer.valueOf(port));
                row.set("PROTOCOL", "HTTP");
                row.set("STATUS", status);
                row.set("NOPROXY", noproxyhostlist);
                data.addRow(row);
                DataAccess.add(data);

                auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.addproxysettings")+"");
                auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.proxy.success"), status));
                auditProps.put("LEVEL", 3);
            }
            // Only the exact string "true" enables the proxy; any other status clears it.
            if(status.equals("true"))
            {
                isProxyEnabled = true;
                enableProxyConnection(host, props.getProperty("port"),noproxyhostlist,username, password);
            }
            else
            {
                isProxyEnabled = false;
                disableProxyConnection();
            }

            // This must run before updateProxyCache, because it compares the old list still held
            // in proxyProps against the new one.
            removeProxyForDeletedHosts(noproxyhostlist); //Remove all the Removed Hosts from This Proxy
            updateProxyCache(props);
            // Listeners receive the cache after it has been updated with the saved values.
            observerable.firePropertyChange("proxyProps", null, proxyProps);
        }
        catch (Exception exp)
        {
            exp.printStackTrace();
            // On failure the entry is logged at level 1 with the failure text, keeping any
            // OPERATIONID already set.
            auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.proxy.failure"));
            auditProps.put("LEVEL", 1);
            OpManagerLogger.printLog(1, "Proxy Configuration :: unable to update Proxy Settings :"+exp.getMessage());
        }
        finally
        {
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (Exception e)
                {}
            }

            //add to AuditLog
            AuditUtil.getInstance().auditEntry(auditProps);

        }
    }

    /**
     * Re-reads the table, notifies listeners, then applies or clears the proxy and sets
     * DIRECT_CONNECTION_TO_INTERNET on the device template to the opposite of the enabled flag.
     * Any exception is logged and skips the remaining steps.
     */
    public void updateProxyPostHandle() {
        try {
            OpManagerLogger.printLog(1, "ProxyUtil.updateProxyPostHandle() :: Proceeding to start proxy post handling.");
            reloadProxyPropsFromDB( );
            observerable.firePropertyChange("proxyProps", null, proxyProps);
            // isProxyEnabled was just refreshed from the STATUS column by the reload above.
            if(isProxyEnabled) {
                enableProxyConnection(proxyProps.getProperty("host"),proxyProps.getProperty("port"), proxyProps.getProperty("noproxyhostlist"), proxyProps.getProperty("username"),proxyProps.getProperty("password"));
                DevicePackageHandler.getInstance().updateDeviceTemplateProp("DIRECT_CONNECTION_TO_INTERNET", String.valueOf(false));
            } else {
                disableProxyConnection();
                DevicePackageHandler.getInstance().updateDeviceTemplateProp("DIRECT_CONNECTION_TO_INTERNET", String.valueOf(true));
            }
             //update certificate file in UM for proxy server settings.
            UMCertificateUtil.getInstance().writeProxyDetailsForUM(false);
            
	    //pushing proxy configuration to plugin
            if (AppManagerAuthUtil.isAppManagerInstalled()) {
            	OpManagerLogger.printLog(1, "ProxyUtil.updateProxyPostHandle() :: Proceeding to start a thread to push proxy server configuration to APM Plugin");
            	// The push runs on its own thread, which is started and not joined, so this method
            	// does not wait for it.
            	Thread pluginPushProxyServerThread = new Thread(() -> AppManagerRequestUtil.pushProxyServerConfiguration());
            	pluginPushProxyServerThread.start();
            }

            // NFAEEUtil gets a copy of the cache, and AWSConnection rebuilds its HTTP client under
            // the new settings.
            NFAEEUtil.getInstance().loadProxyInformation(getProxyProps());
            AWSConnection.getInstance().setSDKHttpClient();
        } catch(Exception e) {
             OpManagerLogger.printLog(1, "ProxyUtil.updateProxyPostHandle() : Exception occurred :: "+e.getMessage());
        }
    }

    /**
     * Does nothing, not even an audit entry, when no configuration is cached. Otherwise it sets
     * STATUS to false with a plain SQL update through ConnectionPool instead of DataAccess.
     */
    public void disableProxy(String user, boolean isSettingsSyncFromCentral)
    {
        String query = null;
        Statement stmt = null;
        boolean result = false;
        // auditing starts
        Properties auditProps = new Properties();
        auditOperations = OpManagerServerUtil.auditOperations;
        auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.updateproxysettings")+"");
        auditProps.put("TIME", System.currentTimeMillis()+"");
        auditProps.put("MOID", -1);
        // auditing ends

        if(proxyProps != null)
        {
            query = "update ProxyServerConfig set STATUS='false' where PROTOCOL='HTTP'";

            auditProps.put("DESCRIPTION", NmsUtil.GetString("webclient.audit.proxy.disable.success"));
            auditProps.put("LEVEL", 3);
        }
        else
        {
            return;
        }

        if(isSettingsSyncFromCentral)
        {
            auditProps.put("USERNAME", "System");
            auditProps.put("CLIENTADDRESS", "Central");
        }

        try
        {
            // Only the statement is closed in the finally block; the connection comes from the
            // pool.
            stmt = ConnectionPool.getInstance().getConnection().createStatement();
            stmt.executeUpdate(query);
            disableProxyConnection();
            // The cache is kept with status false rather than cleared, so a later enableProxy
            // updates the row instead of inserting one.
            proxyProps.setProperty("status","false");
            isProxyEnabled = false;
            observerable.firePropertyChange("proxyProps", null, proxyProps);
        }
        catch (Exception exp)
        {
            exp.printStackTrace();
            OpManagerLogger.printLog(1, "Proxy Configuration :: failed to disable Proxy Connection :"+exp.getMessage());
        }
        finally
        {
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (Exception e)
                {}
            }

            //add to AuditLog
            AuditUtil.getInstance().auditEntry(auditProps);

        }
    }


    /**
     * Passes a null host to HTTPClient. The JVM host properties are cleared only when workingMode
     * is non-zero, and the port, user and password properties are left as they are.
     */
    private void disableProxyConnection()
    {
        HTTPConnection.setProxyServer(null, 25);
        if(workingMode!=0){
            System.clearProperty("http.proxyHost");
            System.clearProperty("https.proxyHost");
            }
    }

    private void enableProxyConnection(String host,String port, String noProxyHosts, String username,String password) throws Exception
    {
        System.setProperty("http.nonProxyHosts", ipAddress+"|"+hostName+"|"+canonicalName+",localhost");
        donotProxyFor(noProxyHosts);
        HTTPConnection.setProxyServer(host,Integer.parseInt(port));
        // JVM proxy properties for both HTTP and HTTPS are written only when workingMode is
        // non-zero.
        if(workingMode!=0){
            System.setProperty("http.proxyHost", host);
            System.setProperty("http.proxyPort", port);
            System.setProperty("http.proxyUser", username);
            System.setProperty("http.proxyPassword", password);
            System.setProperty("https.proxyHost", host);
            System.setProperty("https.proxyPort", port);
            System.setProperty("https.proxyUser", username);
            System.setProperty("https.proxyPassword", password);
            }
    }

    //To convert the comma separated host list to a String Array and Add to DontProxyFor
    private void donotProxyFor(String hostlist)
    {
        try
        {
            String[] hosts = convertToStringArr(hostlist+","+ipAddress+","+hostName+","+canonicalName+",localhost");
            HTTPConnection.dontProxyFor(hosts);
            String existingHostList = System.getProperty("http.nonProxyHosts","");
            String noProxHosts = (existingHostList+"|"+hostlist).replaceAll(",", "|");
            System.setProperty("http.nonProxyHosts", noProxHosts);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }


    // When No Proxy Host List is Edited this Method will remove the Proxy Usage for the Host,Which has been deleted from Proxy List
    //Deletion from List only has been handled here
    private void removeProxyForDeletedHosts(String newHostList)
    {
        if(proxyProps == null)
        {
            return;  //While Adding New Proxy
        }
        String hostListInDB = proxyProps.getProperty("noproxyhostlist");
        if(hostListInDB == null)
        {
            return;  //While Adding New Proxy
        }
        StringTokenizer tokens = new StringTokenizer(hostListInDB, ",");
        try
        {
            while(tokens.hasMoreTokens())
            {
                String host = tokens.nextToken();
                if(!newHostList.contains(host) && !extraNoProxyHost.contains(host))  //New Hostlist will not remove Host Added During Startup From the Proxy
                {
                    HTTPConnection.doProxyFor(host);
                    OpManagerLogger.printLog(1, "Proxy Configuration :: Removing "+host+" from NoProxyHostList");
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            OpManagerLogger.printLog(1, "Proxy Configuration :: unable to remove hosts from NoProxyHostList");
        }

    }



    /**
     * Copies only the six known keys into the cache, creating it on first use. Keys such as
     * loginname and isSettingsSync are ignored, and a key missing from props keeps its cached
     * value.
     */
    private void updateProxyCache(Properties props)
    {
         Enumeration e = props.propertyNames( );
         while(e.hasMoreElements()){
             if(proxyProps == null){
                 proxyProps = new Properties();
             }
            String nam = (String)e.nextElement();
            // props.get returns the raw value, so each value must be a String for the cast to
            // succeed.
            String val = (String)props.get(nam);
            if(nam.equals("host"))
            {
                    proxyProps.setProperty("host", val);
            }
            else if(nam.equals("username"))
            {
                    proxyProps.setProperty("username", val);
            }
            else if(nam.equals("password"))
            {
                    proxyProps.setProperty("password", val);
            }
            else if(nam.equals("status"))
            {
                    proxyProps.setProperty("status", val);
            }
            else if(nam.equals("port"))
            {
                    proxyProps.setProperty("port", val);
            }
            else if(nam.equals("noproxyhostlist"))
            {
                    proxyProps.setProperty("noproxyhostlist", val);
            }
         }
    }

    /**
     * A null argument is ignored. Each comma-separated host is bypassed now and also recorded so
     * that later list edits never send it back through the proxy.
     */
    public void addToDontProxyFor(String noProxyHost)
    {
        if(noProxyHost != null)
        {
           donotProxyFor(noProxyHost);
           StringTokenizer tokens = new StringTokenizer(noProxyHost, ",");
           while(tokens.hasMoreTokens())
           {
            extraNoProxyHost.add((String)tokens.nextElement());
           }
        }
    }


    /**
     * StringTokenizer skips empty tokens, so "a,,b" gives the two-element array ["a","b"], sized
     * by countTokens.
     */
    private String[] convertToStringArr(String host)
    {
        StringTokenizer tokens = new StringTokenizer(host, ",");
        String[] toRet = new String[tokens.countTokens()];
        int i = 0;
        while(tokens.hasMoreTokens())
        {
           String bypasshost = tokens.nextToken();
           toRet[i] = bypasshost;
           i++;
        }
        return toRet;
    }

    /**
     * Reads the cache directly, so a configuration must be loaded before this is called.
     */
    public String getNoProxyHostList(){
        return proxyProps.getProperty("noproxyhostlist");
    }
}
