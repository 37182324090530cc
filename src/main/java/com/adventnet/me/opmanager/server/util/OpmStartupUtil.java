package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * The web server's protocol setting, kept in Ports.properties of the conf directory: the protocol
 * (http or https) and whether HTTPS is enabled. It takes effect at the next start.
 */
public class OpmStartupUtil {

    private static OpmStartupUtil instance = null;

    /**
     * Synchronized, so that concurrent first calls create only one instance.
     */
    public static synchronized OpmStartupUtil getInstance() {
        if (instance == null) {
            instance = new OpmStartupUtil();
        }
        return instance;
    }

    private File portsFile() {
        return new File(FileConstants.CONF_DIR, "Ports.properties");
    }

    /**
     * Every call reads the file again, so a change made by another process is seen by the next
     * call.
     */
    private Properties load() {
        Properties props = new Properties();
        File file = portsFile();
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (Exception e) {
                OpManagerLogger.printErr(1, "OpmStartupUtil :: Unable to read " + file, e);
            }
        }
        return props;
    }

    public boolean isHttpsEnabled() {
        Properties props = load();
        // HTTPS counts as on when either key says so, compared without case. A missing or
        // unreadable file gives empty properties, so the answer is then false.
        return "https".equalsIgnoreCase(props.getProperty("PROTOCOL")) || "Enable".equalsIgnoreCase(props.getProperty("HTTPS"));
    }

    /** Stores the protocol and the HTTPS state (Enable / Disable). */
    public void setHttpsProperties(String protocol, String httpsState) {
        // The existing file is loaded first so that its other keys, such as the ports, are written
        // back with the new two. Properties.store rewrites the whole file, which drops any
        // comments and the original key order.
        Properties props = load();
        props.setProperty("PROTOCOL", protocol);
        props.setProperty("HTTPS", httpsState);
        File file = portsFile();
        // Creates a missing conf directory, so the write can succeed on a fresh install.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            props.store(out, "Web server ports and protocol");
        } catch (Exception e) {
            // A failed write is only logged and is not thrown, so the caller cannot tell that the
            // setting was not saved.
            OpManagerLogger.printErr(1, "OpmStartupUtil :: Unable to write " + file, e);
        }
    }
}
