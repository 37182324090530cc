/*
 * Holds AlarmsOne integration constants: error codes mapped to message-bundle keys, API paths for
 * the older and OAuth-based versions keyed by SYNC, INTEG, DEL and POST, and runtime flags. A
 * static initializer loads alarmsone.properties from the conf directory, creating an empty file if
 * it is missing. It then sets isAOIntegEnabled and isOAuthSupported from AO_STATUS and
 * OAUTH_SUPPORTED.
 */
package com.adventnet.me.opmanager.server.alarmsone;

import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class AlarmsOneConstants {
    public static final String ALARMSONE_URL="https://plus-collector.example";
    public static final String ALARMSONE_URL1="https://collector.example";
    //Agent.errorcode and their corresponding Message bundle
    public static final String INVALID_AOKEY="AOERR001";
    /**
     * Read-only map built from an anonymous subclass; get returns null for an unknown code.
     */
    public static final Map<String,String> AOERR_MAP = Collections.unmodifiableMap(new HashMap<String,String> () {
        private static final long serialVersionUID = 1L;
        {
            put("AOERR001", "webclient.admin.alarmsone.aokey.invalid");
            put("OPME001", "webclient.admin.alarmsone.appkey.invalid");//Invalid AO key
            put("OPME002", "webclient.admin.alarmsone.integ.failure");// Failed to integrate with AlarmsOne.
            put("OPME006", "webclient.admin.alarmsone.exists");//Integration already done
            put("OPM001","webclient.admin.alarmsone.integ.success");//Integration successful
            put("OPME003", "webclient.admin.alarmsone.priviledge.error");//Request forbidden
            put("OPME004", "webclient.admin.alarmsone.payload.error");//Payload Incorrect
            put("OPME007", "webclient.admin.alarmsone.integ.failure");
            put("OPM_SYNCE001", "webclient.admin.alarmsone.sync.exceedlimit");//Sync not allowed, watch limit exceeded
            put("OPM_SYNCE002", "webclient.admin.alarmsone.appl.error");
            put("OPM_SYNC003", "webclient.admin.alarmsone.dumping.error");
            
        }
    });
    //URL
    public static final Map<String,String> URL_OLD_VERSION = Collections.unmodifiableMap(new HashMap<String,String> () {
        private static final long serialVersionUID = 1L;
        {
            put("SYNC", "/api/integrate_opm/sync");
            put("INTEG", "/api/integrate_opm");
            put("DEL", "/api/integrate_opm/delete");
            put("POST", "/OpmanagerAlarmCollector");
            
        }
    });
    /**
     * Same keys as the older map, with paths under /api/oauth.
     */
    public static final Map<String,String> URL_NEW_VERSION = Collections.unmodifiableMap(new HashMap<String,String> () {
        private static final long serialVersionUID = 1L;
        {
            put("SYNC", "/api/oauth/integrate_opm/sync");
            put("INTEG", "/api/oauth/integrate_opm");
            put("DEL", "/api/oauth/integrate_opm/delete");
            put("POST", "/Opmanager");
            
        }
    });
    /**
     * Keys into URL_OLD_VERSION and URL_NEW_VERSION.
     */
    public static final String SYNC="SYNC";
    public static final String INTEG="INTEG";
    public static final String POST="POST";
    public static final String DEL="DEL";

    public enum RequestMethod{GET,HEAD,POST,PUT,PATCH,DELETE,OPTIONS,TRACE}

    public static final String ALARMSONE_PROPERTIES = FileConstants.CONF_DIR+"alarmsone.properties";

    public static final String DEFAULT_ERROR = "webclient.admin.alarmsone.integ.failure";

    /**
     * Defaults stay false when the property is absent or empty, or when loading fails.
     */
    public static boolean isAOIntegEnabled = false;
    public static boolean isOAuthSupported = false;

    public static boolean isAOMailSent = false;

    /**
     * Shared, mutable properties filled once by the static block.
     */
    public static Properties aoProperties = new Properties();


    static{

        FileInputStream in = null;
        String confFilePath = ALARMSONE_PROPERTIES;
        try {
            File file = new File(confFilePath);
            // A missing file is created empty, so the load below is skipped and the flags keep
            // their defaults.
            if(!file.exists()){
                file.createNewFile();
            }
            // Loads only a non-empty file.
            if(file.length() > 0) {
                in = new FileInputStream(file);
                aoProperties.load(in);
            }
            String ao_url = "";
            String ao_status = aoProperties.getProperty("AO_STATUS");
            String oAuthSupported = aoProperties.getProperty("OAUTH_SUPPORTED");
            // Any value other than TRUE, in any case, sets the flag false; an absent value leaves
            // the default.
            if(ao_status!=null && !ao_status.isEmpty()) {
                isAOIntegEnabled = ao_status.equalsIgnoreCase("TRUE");
            }
            if(oAuthSupported!=null && !oAuthSupported.isEmpty()) {
                isOAuthSupported = oAuthSupported.equalsIgnoreCase("TRUE");
            }
        } catch (Exception exc) {
            // Errors are printed and class initialisation still completes with whatever was
            // loaded.
            exc.printStackTrace();
        } finally {
            // The stream is closed only if it was opened.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
