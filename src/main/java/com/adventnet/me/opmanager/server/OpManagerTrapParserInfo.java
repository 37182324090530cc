/*
 * Loads the properties file that maps alarm variables to trap OIDs the first time it is asked for,
 * then hands every caller the same cached Properties object.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * The OIDs that a trap notification uses for each alarm variable ($message, $severity,
 * CustomField, ...), read from conf/OpManager/OidVsAlertProps.properties.
 */
public class OpManagerTrapParserInfo {

    private static OpManagerTrapParserInfo instance = null;
    /**
     * Null until the first getOidVsAlertProps call, then never reloaded.
     */
    private Properties oidVsAlertProps = null;

    public static synchronized OpManagerTrapParserInfo getInstance() {
        if (instance == null) {
            instance = new OpManagerTrapParserInfo();
        }
        return instance;
    }

    /**
     * Synchronized so that concurrent first calls read the file once. A missing or unreadable file
     * still caches an empty or partly read Properties, and no later call retries.
     */
    public synchronized Properties getOidVsAlertProps() {
        if (oidVsAlertProps == null) {
            Properties props = new Properties();
            // PureUtils.rootDir is joined by plain concatenation, so it must already end with a
            // separator.
            File file = new File(PureUtils.rootDir + "conf" + File.separator + "OpManager" + File.separator + "OidVsAlertProps.properties");
            if (file.exists()) {
                try (FileInputStream in = new FileInputStream(file)) {
                    props.load(in);
                } catch (Exception e) {
                    OpManagerLogger.printErr(1, "OpManagerTrapParserInfo :: Unable to read " + file, e);
                }
            }
            oidVsAlertProps = props;
        }
        return oidVsAlertProps;
    }
}
