package com.adventnet.me.opmanager.server.util;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

/**
 * Database side of the management of Windows machines: whether the login (a Windows credential)
 * that the WMI queries need is known for a device.
 */
public class WindowsMgmtDBUtil {

    private static WindowsMgmtDBUtil instance = null;

    public static synchronized WindowsMgmtDBUtil getInstance() {
        if (instance == null) {
            instance = new WindowsMgmtDBUtil();
        }
        return instance;
    }

    /**
     * Whether a Windows credential is associated with the device: without it neither WMI
     * monitors nor Windows services can be polled.
     */
    public boolean doesLoginDetailsPresent(String deviceName) {
        // A null or empty name is false without any lookup.
        if (deviceName == null || deviceName.length() == 0) {
            return false;
        }
        try {
            return CredentialsUtil.getInstance().isWMIPassedDevice(deviceName);
        } catch (Exception e) {
            // A failed check counts as no credential.
            OpManagerLogger.printErr(1, "WindowsMgmtDBUtil :: Unable to check the Windows login of " + deviceName, e);//NO I18N
            return false;
        }
    }
}
