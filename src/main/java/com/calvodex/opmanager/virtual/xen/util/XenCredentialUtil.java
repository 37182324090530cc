package com.calvodex.opmanager.virtual.xen.util;

import com.calvodex.opmanager.virtual.xen.XenConnection;

import java.util.Properties;

/**
 * Turns the outcome of a XenServer connection into a credential test result.
 */
public class XenCredentialUtil {

    /**
     * "success" is true only for a pool master; "message" says why otherwise, and a slave also
     * gives its master's address ("masterIP").
     */
    public static Properties getConnectedResult(XenConnection xenConnInfo) {
        Properties toRet = new Properties();
        // Starts as "false" and only the pool master branch sets it to true, so a null connection,
        // a slave, a standalone device and a bad credential all report failure.
        toRet.setProperty("success", "false");
        if (xenConnInfo == null) {
            toRet.setProperty("message", "Unable to establish session");
            return toRet;
        }
        // The master check comes first, so a master is never reported as a slave even if a master
        // address is set.
        if (xenConnInfo.isServerPoolMaster()) {
            toRet.setProperty("isPoolMaster", "true");
            toRet.setProperty("success", "true");
            toRet.setProperty("message", "Established connection with Pool" + xenConnInfo.getPoolName());
        } else if (xenConnInfo.getSlaveMasterIP() != null) {
            toRet.setProperty("isSlave", "true");
            toRet.setProperty("masterIP", xenConnInfo.getSlaveMasterIP());
            toRet.setProperty("message", "Is a slave server in a pool");
        } else if (xenConnInfo.getConnectedDevice() != null) {
            // A device that is neither master nor slave is returned by name under "isSelfMaster".
            toRet.setProperty("isSelfMaster", xenConnInfo.getConnectedDevice());
            toRet.setProperty("message", "Only Pool Monitoring Supported");
        } else {
            toRet.setProperty("message", "Invalid Credential");
        }
        return toRet;
    }
}
