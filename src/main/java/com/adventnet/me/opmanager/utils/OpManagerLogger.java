/*
 * Gathers the application's named log channels as static constants fetched by name from LogMgr,
 * plus two JDK loggers. The first static block calls NmsLogMgr.init() before any field is set,
 * since static initialisers run in text order and the getLogUser lookups come after it. The
 * general output and error channels are resolved last, in the closing static block, and printLog
 * and printErr write through them.
 */
package com.adventnet.me.opmanager.utils;

import com.adventnet.management.log.DefaultLogUser;
import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.nms.util.NmsLogMgr;

import java.util.logging.Logger;

public class OpManagerLogger {
    static {NmsLogMgr.init();}
    public static LogUser OpManagerOutLogger = null;
    public static LogUser OpManagerErrLogger = null;

    /**
     * Unlike the two server channels, these constants get no fallback, so each holds whatever
     * getLogUser returns for its name.
     */
    public static final LogUser INTF_OUT = LogMgr.getLogUser("OMIntfOut");
    public static final LogUser RBA_OUT = LogMgr.getLogUser("RBAOut");
    public static final LogUser RBA_ERR = LogMgr.getLogUser("RBAErr");
    public static final LogUser THREAD_DUMP = LogMgr.getLogUser("ThreadDumpOut");

    public static final LogUser WMI_JNI = LogMgr.getLogUser("WMIJni");
    public static final LogUser WMI_SCRIPT = LogMgr.getLogUser("WMIScript");
    public static final LogUser WMI_SCRIPT_EVENTLOG = LogMgr.getLogUser("WMIScriptEventLog");
    public static final LogUser DAIO_ERR = LogMgr.getLogUser("DAIOErr");
    public static final LogUser SQLLOG = LogMgr.getLogUser("SQLLOG");

    public static final LogUser MSERR = LogMgr.getLogUser("MSERR");

    public static final LogUser SANOUT = LogMgr.getLogUser("SANOUT");
    public static final LogUser SANERR = LogMgr.getLogUser("SANERR");

    public static final LogUser REPORTSOUT = LogMgr.getLogUser("REPORTSOUT");
    public static final LogUser REPORTSERR = LogMgr.getLogUser("REPORTSERR");

    public static final LogUser WIRELESS_OUT = LogMgr.getLogUser("WirelessOut");
    public static final LogUser WIRELESS_ERR = LogMgr.getLogUser("WirelessErr");

    public static final LogUser AUTOPATCH_OUT = LogMgr.getLogUser("PatchOut");
    public static final LogUser AUTOPATCH_ERR = LogMgr.getLogUser("PatchErr");

    public static final LogUser SMS_OUT= LogMgr.getLogUser("SMSOUT");

    /**
     * These two are plain java.util.logging loggers, not LogUser, so callers use the JDK logging
     * methods on them.
     */
    public static final Logger ARCHIVE_OUT= Logger.getLogger("ArchiveOut");
    public static final Logger ARCHIVE_ERR= Logger.getLogger("ArchiveErr");

    public static final LogUser CACHE_OUT = LogMgr.getLogUser("CacheOut");
    public static final LogUser CACHE_ERR = LogMgr.getLogUser("CacheErr");
    public static final LogUser DISTOUT = LogMgr.getLogUser("DISTOUT");
    public static final LogUser DISTERR = LogMgr.getLogUser("DISTERR");
    public static final LogUser EE_ARCHIVELOG = LogMgr.getLogUser("DISTARCHIVELOG");
    public static final LogUser EE_ERR_TRACKER= LogMgr.getLogUser("EEERRORTRACKERLOG");

    static {
        // When a name yields no LogUser, a DefaultLogUser takes its place, so printLog and
        // printErr have a channel to write to.
        OpManagerOutLogger = LogMgr.getLogUser("OMServerOut");
        if(OpManagerOutLogger == null) {
            OpManagerOutLogger = new DefaultLogUser(null, 3, null);
        }
        OpManagerErrLogger = LogMgr.getLogUser("OMServerErr");
        if(OpManagerErrLogger == null) {
            OpManagerErrLogger = new DefaultLogUser(null, 3, null);
        }
    }

    public static void printLog(int logLevel, Object message)
    {
        OpManagerOutLogger.log(message.toString(),logLevel);
    }

    /**
     * Writes the message text to the error channel, then the exception's trace at the same level,
     * skipping the trace when the exception is null; a null message throws NullPointerException
     * from toString.
     */
    public static void printErr(int logLevel, Object message, Throwable exception)
    {
        OpManagerErrLogger.log(message.toString(),logLevel);
        if(null != exception)
        {OpManagerErrLogger.logException(exception,logLevel);}
    }

}
