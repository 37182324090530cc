/*
 * Entry point for starting wireless discovery work on non-central servers. Two methods delegate to
 * the WLCDiscoveryProcess and WLCAPDiscoveryProcess singletons and only log when getInstance
 * returns null. The AP and rogue-AP methods check the server role first and then call the static
 * initDiscovery of the matching discovery class. They return false whenever nothing was started.
 */
package com.adventnet.me.opmanager.wireless.utils;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.discovery.WLCAPDiscovery;
import com.adventnet.me.opmanager.wireless.discovery.WLCRogueAPDiscovery;
import com.adventnet.nms.util.NmsUtil;

public class WLCThreadDispatcher {

    /**
     * Created lazily without synchronization, so simultaneous first calls may build separate
     * instances; the class has no instance fields, so they behave the same.
     */
    private static WLCThreadDispatcher threadDispatcher = null;

    public static WLCThreadDispatcher getInstance() {
        if (threadDispatcher == null) {
            threadDispatcher = new WLCThreadDispatcher();
        }
        return threadDispatcher;
    }

    private WLCThreadDispatcher() {

    }

    public void initWLCDiscoveryProcess() {
        WLCDiscoveryProcess wlcDiscoveryProcess = WLCDiscoveryProcess.getInstance();
        if (wlcDiscoveryProcess != null) {
            wlcDiscoveryProcess.initWLCDiscoveryProcess();
        } else {
            OpManagerLogger.WIRELESS_OUT.log("WLCThreadDispatcher.initWLCDiscoveryProcess :: wlcDiscoveryProcess is null, May be CENTRAL_SERVER", 1);
        }
    }

    public void initAPDiscoveryProcess() {
        WLCAPDiscoveryProcess wlcAPDiscoveryProcess = WLCAPDiscoveryProcess.getInstance();
        if (wlcAPDiscoveryProcess != null) {
            wlcAPDiscoveryProcess.initAPDiscoveryProcess();
        } else {
            OpManagerLogger.WIRELESS_OUT.log("WLCThreadDispatcher.initAPDiscoveryProcess :: wlcAPDiscoveryProcess is null, May be CENTRAL_SERVER", 1);
        }
    }

    /**
     * Returns the delegate's own result, or false when no client discovery process exists on this
     * server.
     */
    public boolean initateAPClientDiscovery(String apMoName, String apMoInstance) {
        WLCDiscoveryProcess wlcDiscoveryProcess = WLCDiscoveryProcess.getInstance();
        if (wlcDiscoveryProcess != null) {
            return wlcDiscoveryProcess.initateClientDiscovery(apMoName, apMoInstance);
        } else {
            OpManagerLogger.WIRELESS_OUT.log("WLCThreadDispatcher.initateAPClientDiscovery :: wlcDiscoveryProcess is null, May be CENTRAL_SERVER", 1);
            return false;
        }
    }

    /**
     * Starts AP discovery for the given WLC; not done on the central server.
     *
     * @return true if the discovery was started
     */
    public boolean initateAPDiscovery(String wlcObjectName) {
        // server role 1 is the central server
        if (NmsUtil.getServerRole() == 1) {
            OpManagerLogger.WIRELESS_OUT.log("WLCThreadDispatcher.initateAPDiscovery :: CENTRAL_SERVER", 1);
            return false;
        }
        // initDiscovery reports whether the discovery thread was started; on false only a log line
        // records the controller name.
        boolean success = WLCAPDiscovery.initDiscovery(wlcObjectName);
        if (!success) {
            OpManagerLogger.WIRELESS_OUT.log("WLCThreadDispatcher.initateAPDiscovery :: Cannot be intiated : " + wlcObjectName, 1);
            return false;
        }
        OpManagerLogger.WIRELESS_OUT.log("WLCThreadDispatcher.initateAPDiscovery :: Started AP discovery thread for " + wlcObjectName, 1);
        return true;
    }

    /**
     * Starts rogue AP discovery for the given WLC; not done on the central server.
     *
     * @return true if the discovery was started
     */
    public boolean initateRogueAPDiscovery(String wlcObjectName) {
        // The same central-server check as initateAPDiscovery, so a central server never starts
        // rogue AP discovery.
        if (NmsUtil.getServerRole() == 1) {
            OpManagerLogger.WIRELESS_OUT.log("WLCThreadDispatcher.initWLCModule :: CENTRAL_SERVER", 1);
            return false;
        }
        boolean success = WLCRogueAPDiscovery.initDiscovery(wlcObjectName);
        if (!success) {
            OpManagerLogger.WIRELESS_OUT.log("WLCThreadDispatcher.initateRogueAPDiscovery :: Cannot be intiated : " + wlcObjectName, 1);
            return false;
        }
        OpManagerLogger.WIRELESS_OUT.log("WLCThreadDispatcher.initateRogueAPDiscovery :: Started rogue AP discovery thread for " + wlcObjectName, 1);
        return true;
    }
}
