/* Stand-in for the host framework's NmsLogMgr: the framework's named logs (LogMgr log users, written
 * through java.util.logging), with the levels of the installation's logging parameters file. */
package com.adventnet.nms.util;

import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;

public class NmsLogMgr
{
    public static final LogUser OPMMISC = LogMgr.getLogUser("OPMMISC");
    public static final LogUser CONFIG = LogMgr.getLogUser("CONFIG");
    public static final LogUser MISCERR = LogMgr.getLogUser("MISCERR");
    public static final LogUser MISCUSER = LogMgr.getLogUser("MISCUSER");
    public static final LogUser TOPOERR = LogMgr.getLogUser("TOPOERR");
    public static final LogUser DISCOVERYUSER = LogMgr.getLogUser("DISCOVERYUSER");
    public static final LogUser POLLUSER = LogMgr.getLogUser("POLLUSER");
    public static final LogUser POLLERR = LogMgr.getLogUser("POLLERR");
    public static final LogUser EVENTUSER = LogMgr.getLogUser("EVENTUSER");
    public static final LogUser eventAudit = LogMgr.getLogUser("EVENTAUDIT");
    public static final LogUser ALERTERR = LogMgr.getLogUser("ALERTERR");
    public static final LogUser ALERT_AUDITUSER = LogMgr.getLogUser("ALERT_AUDITUSER");
    public static final LogUser faultErr = LogMgr.getLogUser("FAULTERR");
    public static final LogUser MAPERR = LogMgr.getLogUser("MAPERR");
    public static final LogUser MAPUSER = LogMgr.getLogUser("MAPUSER");
    public static final LogUser POLICYERR = LogMgr.getLogUser("POLICYERR");
    public static final LogUser MONITORS = LogMgr.getLogUser("MONITORS");
    public static final LogUser NOTIFICATION = LogMgr.getLogUser("NOTIFICATION");
    public static final LogUser REPORTS = LogMgr.getLogUser("REPORTS");
    public static final LogUser SCHEDULE = LogMgr.getLogUser("SCHEDULE");

    private static boolean initialized = false;

    /** Reads the levels of the logs from the installation's logging parameters file, once. */
    public static synchronized void init()
    {
        if (initialized)
        {
            return;
        }
        initialized = true;
        LogMgr.init(PureUtils.rootDir, FileConstants.LOGGING_PARAMETERS_CONF);
    }
}
