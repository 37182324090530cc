package com.adventnet.me.opmanager.server.discovery;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wmi.WMIDataFetcherUtil;

import java.util.ArrayList;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.table.DefaultTableModel;

/**
 * The operating system of a Windows device, read over WMI (Win32_OperatingSystem) with the
 * given credential (userName, password).
 */
public class OSFinder {

    /**
     * The group keeps the version as written. "Windows Server 2008 R2" gives "2008 R2", "Windows
     * XP" gives "XP", and "Windows 8.1" gives "8.1".
     */
    private static final Pattern WINDOWS_VERSION = Pattern.compile("Windows\\s+(?:Server\\s+)?(\\d{4}(?:\\s+R2)?|XP|Vista|\\d+(?:\\.\\d+)?)", Pattern.CASE_INSENSITIVE);

    private static OSFinder finder = null;

    public static synchronized OSFinder getInstance() {
        if (finder == null) {
            finder = new OSFinder();
        }
        return finder;
    }

    /**
     * Whether the credential reads the operating system of the machine: result "true" or
     * "false", errMsg with the reason of a failure, TYPE and CAPTION on success.
     */
    public Properties wmiTestPrpWithErrorMessage(String machineName, Properties credential) {
        Properties toRet = new Properties();
        // The result starts as "false", so every early return and every exception reports a
        // failure.
        toRet.setProperty("result", "false");
        try {
            String caption = getCaption(machineName, credential);
            if (caption == null) {
                toRet.setProperty("errMsg", "No operating system found over WMI");
                return toRet;
            }
            toRet.setProperty("result", "true");
            toRet.setProperty("CAPTION", caption);
            toRet.setProperty("TYPE", getType(caption));
        } catch (Exception e) {
            OpManagerLogger.printLog(1, "OSFinder: WMI test of " + machineName + " failed: " + e);
            // Some exceptions carry no message; the exception's own text is used for them.
            toRet.setProperty("errMsg", e.getMessage() == null ? e.toString() : e.getMessage());
        }
        return toRet;
    }

    /**
     * The device type of the machine ("Windows 2019"), TYPE "Unknown" when WMI does not answer.
     */
    public Properties getTypeUsingWMI(String machineName, Properties credential) {
        Properties toRet = wmiTestPrpWithErrorMessage(machineName, credential);
        // TYPE is set only on success. A failure gets "Unknown" here, while its result "false" and
        // its errMsg stay.
        if (toRet.getProperty("TYPE") == null) {
            toRet.setProperty("TYPE", "Unknown");
        }
        return toRet;
    }

    private String getCaption(String machineName, Properties credential) throws Exception {
        ArrayList columns = new ArrayList();
        columns.add("Caption");
        DefaultTableModel model = WMIDataFetcherUtil.getWMIDataFetcherInterface().getWMIDataAsTableModel(
                WMIDataFetcherUtil.getDataFetcherProps(machineName, credential, "Win32_OperatingSystem", columns));
        // No rows, or an empty first cell, counts as no operating system found.
        if (model == null || model.getRowCount() == 0 || model.getValueAt(0, 0) == null) {
            return null;
        }
        return model.getValueAt(0, 0).toString().trim();
    }

    /**
     * "Microsoft Windows Server 2016 Standard" gives "Windows 2016", "Microsoft Windows 10 Pro"
     * gives "Windows 10".
     */
    static String getType(String caption) {
        Matcher m = WINDOWS_VERSION.matcher(caption);
        if (m.find()) {
            return "Windows " + m.group(1);
        }
        // A caption that mentions Windows with no version the pattern knows gives "Windows".
        // Anything else gives "Unknown".
        return caption.toLowerCase().contains("windows") ? "Windows" : "Unknown";
    }
}
