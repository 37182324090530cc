/* Stand-in for the host framework's FileConstants: the folders and files of the installation,
 * under PureUtils.rootDir (folders end with a separator). */
package com.adventnet.nms.util;

import java.io.File;

public class FileConstants
{
    private static final String S = File.separator;
    private static final String ROOT = PureUtils.rootDir;

    // folders
    public static final String CONF_DIR = ROOT + "conf" + S;
    public static final String CONF_ACTUALDIR = CONF_DIR;
    public static final String CONF_APPLICATION_DIR = CONF_DIR + "application" + S;
    public static final String CONF_DO_DIR = CONF_DIR + "dataobjects" + S;
    public static final String BIN_DIR = ROOT + "bin" + S;
    public static final String LIB_DIR = ROOT + "lib" + S;
    public static final String LOGS_DIR = ROOT + "logs" + S;
    public static final String BLOG_DIR = LOGS_DIR;
    public static final String HTML_DIR = ROOT + "html" + S;
    public static final String IMAGES_DIR = ROOT + "images" + S;
    public static final String DEVICEICONS_DIR = ROOT + "images" + S + "deviceicons" + S;
    public static final String FONT_DIR = ROOT + "fonts" + S;
    public static final String MAPS_DIR = IMAGES_DIR + "maps" + S;
    public static final String MIBS_DIR = ROOT + "mibs" + S;
    public static final String STATE_DIR = ROOT + "state" + S;
    public static final String USERS_DIR = ROOT + "users" + S;
    public static final String PATCH_DIR = ROOT + "Patch" + S;
    public static final String OPM_TEMP_DIR = ROOT + "temp" + S;
    public static final String TEMP_RTDATA_DIR = ROOT + "temp" + S + "rtdata" + S;
    public static final String NETWORK_PATH_DIR = ROOT + "networkpath" + S;
    public static final String NCM_CONF_DIR = ROOT + "ncm" + S + "conf";
    public static final String PGSQL_LOGS_DIR = ROOT + "pgsql" + S + "data" + S + "pg_log";
    public static final String WLC_TEMPLATE_DIR_NAME = CONF_DIR + "wlc";
    /** Relative to the installation folder. */
    public static final String FLUIDICV2_IMG_DIR = "apiclient" + S + "fluidicv2" + S + "images" + S;
    public static final String WIN_SYS_ROOT = (System.getenv("SystemRoot") != null ? System.getenv("SystemRoot") : "C:\\Windows")
            + S + "System32" + S;

    // files
    public static final String ABOUT_PROPERTIES = CONF_DIR + "About.properties";
    public static final String ADDON_XML = CONF_DIR + "addon.xml";
    public static final String ADVENTNETLICENSE_XML = LIB_DIR + "License.xml";
    public static final String FREELICENSE_XML = CONF_DIR + "FreeLicense.xml";
    public static final String BRANDPROP_PROPERTIES = CONF_DIR + "brandProps.properties";
    public static final String DEFAULTBRANDPROP_PROPERTIES = CONF_DIR + "defaultbrand.properties";
    public static final String CALVODEX_KEYSTORE = CONF_DIR + "calvodex.keystore";
    public static final String OPMANAGER_TRUSTSTORE = CONF_DIR + "itom.truststore";
    public static final String CUSTOM_PROBE_PATCHDETAILS_PROPS = CONF_DIR + "probepatchdetails.props";
    public static final String DATABASE_SCHEMA_CONF = CONF_DIR + "database_schema.conf";
    public static final String DATA_DICTIONARY_XML = CONF_DIR + "data-dictionary.xml";
    public static final String DBPARAMS_CONF = CONF_DIR + "database_params.conf";
    public static final String HOSTRESOURCE_XML = CONF_DIR + "hostresource.xml";
    public static final String HWINFO_XML = CONF_DIR + "hwinfo.xml";
    public static final String ITOM_CERTIFICATE_STORE_PROPS = CONF_DIR + "certificatestore.props";
    public static final String ITOM_CIPHER_PROPS = CONF_DIR + "cipher.props";
    public static final String ITOM_FOS_CONF = CONF_DIR + "itom_fos" + S + "fos.conf";
    public static final String ITOM_FOS_TEMPLATE_FILE = CONF_DIR + "itom_fos" + S + "fos.conf.template";
    public static final String MODULE_STARTSTOP_PROCESSORS_XML = CONF_DIR + "itom_fos" + S + "module-startstop-processors.xml";
    public static final String LAYER2_PROPERTIES = CONF_DIR + "layer2.properties";
    public static final String LOGGING_PARAMETERS_CONF = CONF_DIR + "logging_parameters.conf";
    public static final String NOCSERVERDETAILS_XML = CONF_DIR + "nocserverdetails.xml";
    public static final String ONLINEDEMO_XML = CONF_DIR + "onlinedemo.xml";
    public static final String PING_PROPERTIES = CONF_DIR + "ping.properties";
    public static final String POLLING_CONF = CONF_DIR + "polling.conf";
    public static final String PORT_PROPERTIES = CONF_DIR + "port.properties";
    public static final String PRIMARYSERVER_PROPERTIES = CONF_DIR + "primaryserver.properties";
    public static final String SERVER_XML = CONF_DIR + "server.xml";
    public static final String SMSSERVER_CONF = CONF_DIR + "smsserver.conf";
    public static final String SUPPORTINFO_XML = CONF_DIR + "supportinfo.xml";
    public static final String THREADS_CONF = CONF_DIR + "threads.conf";
    public static final String UI_PROPERTIES = CONF_DIR + "ui.properties";
    public static final String UM_INSTANCE_CONFIG = CONF_DIR + "um_instance.config";
    public static final String UM_PROXY = CONF_DIR + "um_proxy.conf";
    public static final String WRAPPER_CONF_FILE = CONF_DIR + "wrapper.conf";
    public static final String WEB_XML_FILE = ROOT + "webapps" + S + "ROOT" + S + "WEB-INF" + S + "web.xml";
    public static final String MAP_HTML_FILE = ROOT + "apiclient" + S + "fluidicv2" + S + "map.html";
    public static final String REGION_MAP_HTML_FILE = ROOT + "apiclient" + S + "fluidicv2" + S + "regionmap.html";
    public static final String RMM_REDIRECT_HTML_FILE = HTML_DIR + "rmmredirect.html";
    public static final String RMM_REDIRECT_TEMPLATE_HTML_FILE = HTML_DIR + "rmmredirect_template.html";
    public static final String REPLICATEFILES_BAT = BIN_DIR + "replicatefiles.bat";
    public static final String BCP_EXE = BIN_DIR + "bcp.exe";
    public static final String BCP_RLL = BIN_DIR + "bcp.rll";
    public static final String FIXES_FILE = PATCH_DIR + "fixes.txt";
    public static final String PGSQL_ERR_FILE = LOGS_DIR + "pgsql.err";
    public static final String STARTUP_LOGACTION_FILE = LOGS_DIR + "startup_logaction.txt";
    public static final String ADMIN_ACC_LOGIN_HALT = OPM_TEMP_DIR + "admin_login_halt.tmp";
    public static final String APM_DISCOVERY_ADDM = CONF_DIR + "apm" + S + "addm.xml";
    public static final String APM_TEMPDIR_LICENSE = OPM_TEMP_DIR + "apmlicense";
    /** Relative to the installation folder. */
    public static final String DEFAULTSOUND_FILE = "sounds" + S + "default.wav";
}
