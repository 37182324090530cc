/* Stand-in for the host framework's ApplnLogManager: the application module's logs. */
package com.adventnet.nms.applnfw.services.server;

import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;

public class ApplnLogManager
{
    public static final LogUser APPLNOUT = LogMgr.getLogUser("APPLNOUT");
    public static final LogUser APPLNERR = LogMgr.getLogUser("APPLNERR");
}
