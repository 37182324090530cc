/* Stand-in for the storage add-on's main helper: the add-on is not installed, so no category is a storage type, no device is a storage device, no template or monitor exists and the statistics tables are the plain ones. A device's SNMP target is built from the credential settings given, by the program's CredentialsUtil. */
package com.me.opstor.utils;

import com.adventnet.me.opmanager.server.util.CredentialsUtil;
import com.adventnet.me.opmanager.topodb.OpManagerObject;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.snmp.beans.SnmpTarget;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class SANUtil {
    /** Storage categories, lower case. */
    public static final Set<String> storageTypes = new HashSet<String>();

    /** Types of storage child components. */
    public static final Set<String> storageChildComponents = new HashSet<String>();

    /** Statistics tables by protocol; filled by loadStatsDataTableList. */
    public static Properties statsDataProperties = null;

    private static final String NOT_INSTALLED = "The storage add-on is not installed";

    /** The add-on keeps no statistics tables of its own: no entry. */
    public static void loadStatsDataTableList() {
        statsDataProperties = new Properties();
    }

    public static boolean isStorageDevice(String moName) {
        return false;
    }

    public static boolean isStorageDevice(OpManagerObject mo) {
        return false;
    }

    public static void checkAndDeleteStorageDeviceInfo(OpManagerObject mo) {
    }

    public static void addIntoUMDStorageData(Map storageMOs) {
    }

    public static Map getDeviceTemplates() {
        return new HashMap();
    }

    /** No minimum interval is known: -1. */
    public static long getMinimumInterval(String deviceName, String polledDataName) {
        return -1L;
    }

    public static PolledData getPD(String deviceName, String graphName) {
        return null;
    }

    public static Map testStorageDeviceConnection(String deviceName, Properties requestProps) {
        Map error = new HashMap();
        error.put("message", NOT_INSTALLED);
        Map result = new HashMap();
        result.put("error", error);
        return result;
    }

    /**
     * An SNMP target of the device: its ipAddress and the SNMP credential's settings given with it
     * (snmpVersion v3 for an SNMPv3 user), as the program builds a credential's target.
     */
    public SnmpTarget buildSNMPTarget(Properties deviceProps) throws Exception {
        return CredentialsUtil.getInstance().getTarget(deviceProps.getProperty("ipAddress"), deviceProps, "v3".equalsIgnoreCase(deviceProps.getProperty("snmpVersion")));
    }

    public Map getAllStorageMonitors(String deviceType, String deviceName) {
        return new HashMap();
    }

    public Properties getOpStorDeviceCountsByCategory(String userName, String customerID) {
        return new Properties();
    }

    public Map getStorageTemplateGraphs(Properties props, String templateName, boolean isMonitorProfile) {
        return new HashMap();
    }

    /** The template is unknown: null. */
    public Map getSupportedModelsAndPrerequisites(String deviceTemplate) {
        return null;
    }
}
