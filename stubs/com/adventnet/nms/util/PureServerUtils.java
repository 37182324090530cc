/* Stand-in for the host framework's PureServerUtils: the database kind from the settings, the JDBC URL
 * of the shared connection, the shared SNMP target with the MIBs listed in conf/mibsToBeLoaded.conf,
 * and the backup-in-progress flag. */
package com.adventnet.nms.util;

import com.adventnet.snmp.beans.SnmpTarget;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PureServerUtils
{
    private static final Logger LOG = Logger.getLogger(PureServerUtils.class.getName());

    /** JDBC URL of the database, known after getDatabaseParams(). */
    public static String url = null;
    /** Set by the program when it talks to the database over JDBC. */
    public static boolean useJDBC = false;
    /** Set while a backup of the database runs. */
    public static volatile boolean backUpInProcess = false;

    private static SnmpTarget snmpTarget = null;

    /** The kind of database: POSTGRESQL, MSSQL or MYSQL. */
    public static String getDatabaseName()
    {
        String name = NmsUtil.getParameter("DATABASE_NAME");
        return name != null ? name : "POSTGRESQL";
    }

    /** Reads the connection parameters of the database from its settings. */
    public static void getDatabaseParams()
    {
        url = com.adventnet.db.api.RelationalAPI.getURL();
    }

    /** Waits while a database backup runs. */
    public static void backUpInProcess()
    {
        while (backUpInProcess)
        {
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** The shared SNMP target of the server, with its MIBs loaded. */
    public static synchronized SnmpTarget getSnmpTarget()
    {
        if (snmpTarget == null)
        {
            snmpTarget = new SnmpTarget();
            loadMibs();
        }
        return snmpTarget;
    }

    /** Loads the MIB files listed in conf/mibsToBeLoaded.conf (MIB elements, fileName relative to the installation). */
    public static synchronized void loadMibs()
    {
        SnmpTarget target = snmpTarget;
        if (target == null)
        {
            getSnmpTarget();
            return;
        }
        File list = new File(PureUtils.confDir + "mibsToBeLoaded.conf");
        if (!list.exists())
        {
            return;
        }
        try
        {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = f.newDocumentBuilder().parse(list);
            NodeList mibs = doc.getElementsByTagName("MIB");
            for (int i = 0; i < mibs.getLength(); i++)
            {
                String fileName = ((Element) mibs.item(i)).getAttribute("fileName");
                if (fileName == null || fileName.trim().length() == 0)
                {
                    continue;
                }
                try
                {
                    target.getMibOperations().loadMibModule(PureUtils.rootDir + fileName.trim());
                }
                catch (Exception e)
                {
                    LOG.log(Level.WARNING, "Cannot load MIB " + fileName, e);
                }
            }
        }
        catch (Exception e)
        {
            LOG.log(Level.WARNING, "Cannot read " + list, e);
        }
    }
}
