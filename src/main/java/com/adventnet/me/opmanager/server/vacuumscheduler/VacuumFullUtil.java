/*
 * Helpers for running a database maintenance task, all logging to the "VacuumFullTask" logger.
 * They start and stop the bundled database server through CreateWebNmsDB, read connection settings
 * from a parameters file into Properties, test whether a host and port accept a TCP connection,
 * open a JDBC connection, and decide from persistence-configurations.xml whether the database is
 * remote. getDBProps writes the keys "driverName", "url", "userName" and "password", and
 * getConnection reads exactly those, so its output can be passed straight in.
 */
package com.adventnet.me.opmanager.server.vacuumscheduler;

import com.adventnet.nms.util.PureUtils;
import com.adventnet.opm.util.DBParamsParser;
import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.tools.prevalent.ConsoleOut;

import java.io.File;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import jdbc.CreateWebNmsDB;

public class VacuumFullUtil {

    private Logger logger = null;

    public VacuumFullUtil() {
        this.logger = Logger.getLogger("VacuumFullTask");
    }

    public void startDBServer(String url) throws Exception {
        try {
            this.logger.log(Level.INFO, "Please wait ! Trying to start database server .....");
            ConsoleOut.println("Please wait ! Trying to start database server .....");
            // The arguments are given as name and value pairs. main returns nothing, so success is
            // read afterwards from the static isDemonstarted flag.
            CreateWebNmsDB.main(new String[]{"NMS_HOME", ".", "URL", url, "CREATE_DB", "false", "EXIT", "false"});
            if (CreateWebNmsDB.isDemonstarted) {
                this.logger.log(Level.INFO, "Successfully started database server.");
                ConsoleOut.println("Successfully started database server.");
            } else {
                throw new Exception("Unable to start database server.");
            }
        } catch (Exception ex) {
            // The "Unable to start" exception thrown above is also caught here, so callers always
            // get this outer message with the real failure as its cause.
            throw new Exception("Exception occured while trying to start DB Server", ex);
        }
    }

    public void stopDBServer() throws Exception {
        try {
            this.logger.log(Level.INFO, "Please wait ! Trying to stop database server .....");
            ConsoleOut.println("Please wait ! Trying to stop database server .....");
            // The success messages follow any stopPgsqld call that returns without throwing; there
            // is no separate check that the server is down.
            CreateWebNmsDB.stopPgsqld();
            this.logger.log(Level.INFO, "Successfully stopped database server.");
            ConsoleOut.println("Successfully stopped database server.");
        } catch (Exception ex) {
            throw new Exception("Exception occured while trying to stop DB Server", ex);
        }
    }

    public Properties getDBProps(String fileName) {
        Properties dbProps = new Properties();
        try {
            DBParamsParser dbpp = DBParamsParser.getInstance(new File(fileName));
            String dbName = dbpp.getDatabaseName();
            String url = dbpp.getURL();
            String dbHost = dbpp.getDbHost();
            // Null user name and password become empty strings because Properties.setProperty
            // throws NullPointerException on null values.
            String userName = dbpp.getUserName() == null ? "" : dbpp.getUserName();
            String password = dbpp.getPassword() == null ? "" : dbpp.getPassword();
            String driverName = dbpp.getDriverName();
            int port = dbpp.getPort();

            // The other values are not defaulted. A null driver name, host, URL or database name
            // throws part way through, is logged below, and the caller gets the Properties filled
            // up to that point, possibly empty but never null.
            dbProps.setProperty("port", String.valueOf(port));
            dbProps.setProperty("driverName", driverName);
            dbProps.setProperty("password", password);
            dbProps.setProperty("userName", userName);
            dbProps.setProperty("hostName", dbHost);
            dbProps.setProperty("url", url);
            dbProps.setProperty("dbServerName", dbName);
        } catch (Exception ex) {
            this.logger.log(Level.SEVERE, "Exception occurred while fetching DBProperties : ", ex);
        }
        return dbProps;
    }

    public boolean checkConnection(String host, int Port) {
        boolean flag = false;
        Socket conn = null;
        try {
            // Success means only that a TCP connection opened; it is closed at once. Any error,
            // including an unknown host or a refused port, leaves false.
            conn = new Socket(host, Port);
            flag = true;
        } catch (Exception exp) {
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception exp) {
            }
        }
        return flag;
    }

    public Connection getConnection(Properties dbProps) throws Exception {
        Connection con = null;
        try {
            // The driver class is loaded by name before DriverManager is asked. A missing
            // "driverName" key gives null and fails here, and that failure is wrapped like any
            // other.
            Class.forName(dbProps.getProperty("driverName"));
            con = DriverManager.getConnection(dbProps.getProperty("url"), dbProps.getProperty("userName"), dbProps.getProperty("password"));
            return con;
        } catch (Exception ex) {
            throw new Exception("Exception occured while trying to get connection from server ", ex);
        }
    }

    public boolean checkRemotePGSQL() {
        boolean isRemotePGSQL = false;
        String xmlPath = PureUtils.rootDir + File.separator + "conf" + File.separator + "Persistence" + File.separator + "persistence-configurations.xml";
        try {
            ConfigurationParser cp = new ConfigurationParser(xmlPath);
            boolean startDBServer = Boolean.valueOf(cp.getConfigurationValue("StartDBServer"));
            this.logger.log(Level.FINE, "startDBServer : {0}", startDBServer);
            // Boolean.valueOf gives false for a missing or non-"true" value, so an absent
            // StartDBServer counts as remote. A parse failure leaves the result false, meaning not
            // remote.
            isRemotePGSQL = !startDBServer;
        } catch (Exception ex) {
            this.logger.log(Level.SEVERE, "Exception occured while parsing persistence-configurations.xml", ex);
            ConsoleOut.println("Exception occured while parsing persistence-configurations.xml");
        }
        return isRemotePGSQL;
    }
}
