/*
 * Holds the constants shared by the failover code: lock file paths under conf/itom_fos, IP-add and
 * folder-access exit codes, itom_fos.conf property keys, FOSParams table, column and row names,
 * and probe status strings. Nested classes group the constants by where they are used. Their
 * fields are static, so code such as FOSChecks reads them as FOSConstants.FOSParams.PARAM_NAME
 * without creating an instance.
 */
package com.adventnet.me.itom.framework.fos;

import com.adventnet.nms.util.PureUtils;

import java.io.File;

public class FOSConstants
{
    public static final String FOS_ISPPM = "fos.isppm";

    public static final String LICENSE_FOS_COMPONENT = "FailOver";

    /**
     * These paths are computed once, when the class is initialized, from PureUtils.rootDir. A
     * rootDir changed after that point is not reflected in them.
     */
    public static final String FOS_ENABLED_LOCK_FILE = PureUtils.rootDir + File.separator + "conf" + File.separator + "itom_fos" + File.separator +"fos_enabled.lock";

    public static final String FOS_DISABLED_LOCK_FILE = PureUtils.rootDir + File.separator + "conf" + File.separator + "itom_fos" + File.separator +"fos_disabled.lock";

    public static final String LICENSE_UPDATED_LOCK_FILE = PureUtils.rootDir + File.separator + "conf" + File.separator + "itom_fos" + File.separator + "license_updated.lock";
    
    public static final int IPADD_SUCCESS = 0;

    public static final int IPADD_ACCESS_DENIED = 5;

    /**
     * Exit codes here are strings, not ints like IPADD_SUCCESS above, so they are matched with
     * equals against text such as "76".
     */
    public class FolderAccessExitCodes
    {
		public static final String SUCCESS = "1";
		public static final String PATH_NOT_FOUND = "76";
		public static final String PERMISSION_DENIED = "70";
		public static final String SERVER_UNAVAILABLE = "462";
    }

    /**
     * Property keys of itom_fos.conf. Ten of them, from http.poll.URI to create.folders, match the
     * keys listed in FOSChecks.getDefaultConfKeys. syncFosConf resets those keys to the template
     * value when the two differ.
     */
    public class ItomFosConf
    {
        public static final String MODE_STANDBY = "fos.mode.standby";
        public static final String PRIMARY_SERVER = "fos.primary.server";
        public static final String SECONDARY_SERVER = "fos.secondary.server";
        public static final String IPADDR = "ipaddr";
        public static final String PUBLICIP_ENABLED = "publicIP.enabled";
    	public static final String PUBLIC_IPADDRESS = "publicIP.ipaddr";
    	public static final String PUBLICIP_IFNAME = "publicIP.Ifname";
    	public static final String HTTP_CONNECTOR_PORT = "http.poll.connectorport";
    	public static final String HTTP_POLL_PROTOCOL="http.poll.protocol";
    	public static final String HTTP_POLL_URI="http.poll.URI";
    	public static final String PUBLICIP_NETMASK = "publicIP.netmask";
		public static final String INSTALLATION_DIR = "repl.remoteinstallationDir";
        public static final String REPLICATION_HANDLER = "repl.handler";
        public static final String REPLICATION_ENABLED = "repl.enabled";
    	public static final String REPLICATION_SCRIPT = "repl.script";
        public static final String REPLICATION_LOG = "repl.log";
        public static final String REPLICATION_MIRROR_LIST = "repl.mirrorlist";
        public static final String REPLICATION_MIRROR_XCLUDE_DIR = "repl.mirror.excludedir";
        public static final String REPLICATION_MIRROR_XCLUDE_FILE = "repl.mirror.excludefile"; 
        public static final String REPLICATION_COPY_LIST = "repl.copylist";
        public static final String REPLICATION_COPY_XCLUDE_DIR = "repl.copy.excludedir";
        public static final String REPLICATION_COPY_XCLUDE_FILE = "repl.copy.excludefile";
        public static final String REPLICATION_USE_CREDENTIALS = "repl.usecredentials";
		public static final String REPLICATION_SHARENAME = "repl.sharename";
		public static final String REPLICATION_USERNAME = "repl.username";
		public static final String REPLICATION_PASSWORD = "repl.password";
        public static final String REPLICATION_SCHEDULE_DELAY = "repl.scheduledelay";
        public static final String REPLICATION_WAIT_FOR_COMPLETION = "repl.waitforcompletion";
		public static final String TOOLS_DIR = "tools.dir";
		public static final String CENTRAL_STANDBY = "fos.central.standby";
		public static final String PROBE_STANDBY = "fos.probe.standby";
        public static final String SHARED_FOLDER_RESOURCES = "shared.folder.resources";
        public static final String CREATE_FOLDERS = "create.folders";
        public static final String IS_TAKEOVER = "fos.is.takeover";
        public static final String FOS_ERROR_HANDLER="fos.errorhandler";
        public static final String TAKEOVER_HANDLER="takeover.handler";
    }

    /**
     * FOS_PARAMS_TABLE, PARAM_NAME and PARAM_VALUE name the table and its columns; FOSChecks uses
     * FOS_LICENSE_DISABLED and the two CONF_UPDATE constants as PARAM_NAME values.
     */
    public class FOSParams
    {
        public static final String FOS_PARAMS_TABLE = "FOSParams";
        public static final String PARAM_NAME = "PARAM_NAME";
        public static final String PARAM_VALUE = "PARAM_VALUE";
        public static final String SHARED_FOLDER = "SHARED_FOLDER_PATH";
		public static final String NOTIFICATION_EMAIL = "NOTIFICATION_EMAIL";
		public static final String VIRTUAL_IP = "VIRTUAL_IP";
		public static final String MOVE_FILES_TO_SHARE = "MOVE_FILES_TO_SHARE";
		public static final String REPL_LAST_EXECUTION_TIME = "REPL_LAST_EXECUTION_TIME";
		public static final String REPL_LAST_EXECUTION_RESULT = "REPL_LAST_EXECUTION_RESULT";
		public static final String SKIP_EMAIL_NOTIFICATION = "SKIP_EMAIL_NOTIFICATION";
		public static final String WEBSERVER_PORT = "WEBSERVER_PORT";
		public static final String NETFLOW_PORT = "NETFLOW_PORT";
		public static final String HTTP_POLL_PROTOCOL = "HTTP_POLL_PROTOCOL";
		public static final String UPDATE_LICENSE_IN_PRIMARY = "UPDATE_LICENSE_IN_PRIMARY";
		public static final String UPDATE_LICENSE_IN_SECONDARY = "UPDATE_LICENSE_IN_SECONDARY";
		public static final String APPLY_LICENSE_IN_PRIMARY = "APPLY_LICENSE_IN_PRIMARY";
		public static final String APPLY_LICENSE_IN_SECONDARY = "APPLY_LICENSE_IN_SECONDARY";
		public static final String FOS_LICENSE_DISABLED = "FOS_LICENSE_DISABLED";
		/**
		 * The constant names carry a FOS_ prefix but the stored values do not; queries bind the
		 * value, e.g. CONF_UPDATE_IN_PRIMARY.
		 */
		public static final String FOS_CONF_UPDATE_IN_PRIMARY="CONF_UPDATE_IN_PRIMARY";
		public static final String FOS_CONF_UPDATE_IN_SECONDARY="CONF_UPDATE_IN_SECONDARY";
    }

    public class ProbeStatus
    {
        public static final String ACTIVE = "ACTIVE";
        public static final String STANDBY = "STANDBY";
        public static final String SHUTDOWN = "SHUTDOWN";
    }
}
