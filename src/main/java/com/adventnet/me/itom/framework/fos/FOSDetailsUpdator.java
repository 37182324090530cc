/*
 * Command-line tool that sets the failover virtual IP given as the first argument, in both the
 * FosParams database table and the ITOM FOS conf file. main runs the steps in a fixed order: load
 * system properties, confirm FOS is enabled, validate the IP, start persistence, stop if the
 * standalone master health check passes, then update. Each early stop exits the JVM with its own
 * status constant. The static dbStarted flag ties startDB to stopDB so that shutdown is only
 * attempted after a successful start.
 */
package com.adventnet.me.itom.framework.fos;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.Starter;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.fos.FOS;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class FOSDetailsUpdator {
    private static final int SERVICE_RUNNING = 1;
    private static final int FOS_NOT_ENABLED = 2;
    private static final int FOS_RUNNING = 3;
    private static final int DB_FAILURE = 4;
    private static final int INVALID_IP = 6;
    private static final int END = 11;
    private static boolean dbStarted = false;

    public static void main(String[] args) throws ParserConfigurationException, IOException, SAXException {

        // Exits with status 1 when the shutdown listener port check fails, before any
        // configuration is read.
        if (!Starter.checkShutdownListenerPort())
        {
            System.exit(1);
        }
        // Loaded first so the values from system_properties.conf are already in place when
        // FOS.isEnabled and persistence read system properties.
        setSystemProps();

        Boolean isFosEnabled = false;
        try {
            System.setProperty("server.home", PureUtils.rootDir);

            isFosEnabled = FOS.isEnabled();
        }
        catch (Exception e) {
            e.printStackTrace();
            System.exit(FOS_NOT_ENABLED);
        }

        if (!isFosEnabled)
        {
            System.exit(FOS_NOT_ENABLED);
        }

        String vip = args[0];

        validateIP(vip);
        startDB();

	// A passing health check exits with FOS_RUNNING before any update is attempted.
	if(FOS.standAloneMasterHealthCheck()){
		System.exit(FOS_RUNNING);
	}

        boolean result = updateVip(vip);

        ConsoleOut.println("");
        ConsoleOut.println("----------------------------------------------------------");
        ConsoleOut.println(result ? "[SUCCESS] Virtual IP has been successfully updated." : "[ERROR] Failed to update Virtual IP.");
        ConsoleOut.println("----------------------------------------------------------");
        ConsoleOut.println("");

        // The process exits with END whether the update succeeded or not, so callers must read the
        // printed result to tell the two apart.
        stopDB();
        System.exit(END);
    }

    private static boolean updateVip(String vip) {

        // The database row is written first, and the conf file is only touched if that succeeds;
        // if the file write then fails, the database already holds the new value.
        if (updateFosParams("VIRTUAL_IP", vip)) {
            return updateFOSConf("publicIP.ipaddr", vip);
        }

        return false;
    }

    private static boolean updateFosParams(String paramName, String paramValue) {
        String updateSql = "UPDATE FosParams SET PARAM_VALUE=? WHERE PARAM_NAME=?";
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement updatePS = con.prepareStatement(updateSql)) {
            updatePS.setString(1, paramValue);
            updatePS.setString(2, paramName);
            int executeUpdate = updatePS.executeUpdate();
            // True only if a row with this PARAM_NAME already existed; an absent row updates
            // nothing and returns false.
            return executeUpdate > 0;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }
    private static boolean updateFOSConf(String paramName, String paramValue) {
        Properties itomFosConfProps = loadProperties(FileConstants.ITOM_FOS_CONF);

        ConsoleOut.println("Fos conf props size : " + itomFosConfProps.size());

        // An empty result means the conf file was missing, unreadable or empty; returning here
        // avoids writing a file that would hold only this one key.
        if (itomFosConfProps.size() == 0) {
            return false;
        }

        itomFosConfProps.setProperty(paramName, paramValue);

        return saveFOSConf(itomFosConfProps);
    }

    private static boolean saveFOSConf(Properties updatedProps) {
        try (FileOutputStream fos = new FileOutputStream(FileConstants.ITOM_FOS_CONF)) {
            // store rewrites the whole file in Properties format, so the original comments and key
            // order are not kept.
            updatedProps.store(fos, null);
            ConsoleOut.println("Itom fos conf updated successfully");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            ConsoleOut.println("Failed to update Itom fos conf");
        }

        return false;
    }

    private static void validateIP(String ip) {
        try {
            ConsoleOut.println("IP : " + ip);

            String ipv4Regx = "(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])";

            Pattern ipv4Pattern = Pattern.compile(ipv4Regx, Pattern.CASE_INSENSITIVE);

            if (!ipv4Pattern.matcher(ip).matches()) {
                System.exit(INVALID_IP);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void startDB() {
        try {
            String confPath = PureUtils.rootDir + File.separator + "conf";
            PersistenceInitializer.initialize(confPath);
            // Set only after initialize returns normally, so stopDB does nothing if startup
            // failed.
            dbStarted = true;
        } catch (Exception ex) {
            ConsoleOut.println("Exception in initializing persistence");
            ex.printStackTrace();
            System.exit(DB_FAILURE);
        }
    }

    private static void stopDB() {
        if (!dbStarted) {
            return;
        }

        try {
            PersistenceInitializer.stopDB();
            dbStarted = false;
        } catch (Exception ex) {
            ConsoleOut.println("Exception while stoppping database");
            ex.printStackTrace();
        }
    }

    private static Properties loadProperties(String fileName) {
        Properties props = new Properties();
        File propsFile = new File(fileName);

        // A missing file or a read error yields an empty Properties rather than an exception, and
        // callers test for that emptiness.
        if (propsFile.exists()) {
            try (FileInputStream fs = new FileInputStream(propsFile)) {
                props.load(fs);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return props;
    }

    private static void setSystemProps() {
        Properties systemProps = loadProperties(PureUtils.rootDir + File.separator + "conf" + File.separator + "system_properties.conf");
        Set<Object> keySet = systemProps.keySet();
        // Each key from the file overwrites any system property of the same name.
        for (Object keyStr : keySet) {
            String key = String.valueOf(keyStr);
            System.setProperty(key, systemProps.getProperty(key));
        }
    }
}
