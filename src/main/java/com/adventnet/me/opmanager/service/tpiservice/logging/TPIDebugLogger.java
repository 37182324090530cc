/*
 * Decides whether integration debug output is on from the DEBUGPRINTS entry of
 * OpManagerServerUtil.systemSettingsProps, and writes messages through OpManagerLogger at level 4.
 */
package com.adventnet.me.opmanager.service.tpiservice.logging;

import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

/**
 * Logger which logs debug prints of Integration Module based on the configuration in System Settings.
 *
 */
public class TPIDebugLogger implements DebugLogger
{
    public boolean isDebugLogsEnabled()
    {
        boolean isDebugEnabled = false;
        // A missing map, an empty map, an absent key, or a value other than true or false in any
        // letter case all leave the result false. For example, "TRUE" gives true and "yes" gives
        // false.
        if (OpManagerServerUtil.systemSettingsProps != null && !OpManagerServerUtil.systemSettingsProps.isEmpty() && OpManagerServerUtil.systemSettingsProps.containsKey("DEBUGPRINTS"))
        {
            String debugStatus = (String) OpManagerServerUtil.systemSettingsProps.get("DEBUGPRINTS");
            if (debugStatus != null && !debugStatus.isEmpty() && (debugStatus.equalsIgnoreCase("true") || debugStatus.equalsIgnoreCase("false")))
            {
                isDebugEnabled = Boolean.parseBoolean(debugStatus);
            }
        }
        return isDebugEnabled;
    }

    public void log(String logMessage)
    {
        // Writes whether or not isDebugLogsEnabled is true, so checking that flag is up to the
        // caller.
        OpManagerLogger.printLog(4, logMessage);
    }
}
