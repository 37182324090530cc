package com.adventnet.me.opmanager.wireless.utils;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.api.WLCAPIUtil;
import com.adventnet.me.opmanager.wireless.discovery.WLCAPClientDiscovery;
import com.adventnet.me.opmanager.wireless.discovery.WLCDiscoveryUtils;
import com.adventnet.nms.util.NmsUtil;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A single TimerTask that, at the WLC discovery interval, starts client discovery of every
 * access point under advanced monitoring and rogue AP discovery of every managed WLC.
 */
public class WLCDiscoveryProcess extends TimerTask {

    private static WLCDiscoveryProcess discoveryProcess = null;

    /**
     * Returns null when the server role is 1 (central server), so callers must check for null.
     */
    public static synchronized WLCDiscoveryProcess getInstance() {
        if (NmsUtil.getServerRole() == 1) {
            return null;
        }
        if (discoveryProcess == null) {
            discoveryProcess = new WLCDiscoveryProcess();
        }
        return discoveryProcess;
    }

    private WLCDiscoveryProcess() {
    }

    @Override
    public void run() {
        // Taken before the discoveries are started, so the recorded time is that of the run's
        // start, and the next start after a restart counts from it.
        long lastDiscoveredTime = System.currentTimeMillis();
        boolean clientDiscovery = WLCAPClientDiscovery.initDiscovery();
        ArrayList<String> wlcList = WLCAPIUtil.getInstance().getAllManagedWLCs();
        for (String deviceName : wlcList) {
            WLCThreadDispatcher.getInstance().initateRogueAPDiscovery(deviceName);
        }
        // A failure to record the time is only logged, because an exception thrown out of run
        // cancels the Timer and stops every later run.
        try {
            WLCDiscoveryUtils.updateWLCDiscoveryDetails(lastDiscoveredTime, "WLCDISCOVERY");
        } catch (Exception e) {
            OpManagerLogger.WIRELESS_ERR.fail("WLCDiscoveryProcess.run :: cannot record the discovery time", e);
        }
        OpManagerLogger.WIRELESS_OUT.log("WLCDiscoveryProcess.run :: Started client discovery (" + clientDiscovery + ") and rogue AP discovery of "
                + wlcList.size() + " WLCs. lastDiscoveredTime :: " + lastDiscoveredTime, 1);
    }

    /**
     * Schedules the discovery at WLC_DISCOVERY_INTERVAL, the first run when the interval has
     * passed since the last one but not sooner than MIN_DISCOVERY_TIME_GAP from now. A TimerTask can
     * be scheduled only once, so a second call throws.
     */
    public synchronized void initWLCDiscoveryProcess() {
        try {
            // A failure here is only logged and scheduling goes on; it runs before the last
            // discovered time is read.
            WLCDiscoveryUtils.insertWLCDiscoveryDetails("WLCDISCOVERY");
        } catch (Exception e) {
            OpManagerLogger.WIRELESS_ERR.fail("WLCDiscoveryProcess.initWLCDiscoveryProcess :: cannot record the discovery entry", e);
        }
        // This is non-zero once the task has been scheduled, so a second call fails here rather
        // than in Timer, which rejects a task scheduled twice.
        if (this.scheduledExecutionTime() != 0) {
            throw new RuntimeException("Attempting to init WLC Module again.");
        }
        long lastDiscoveredTime = WLCDiscoveryUtils.getLastDiscoveredTime("WLCDISCOVERY");
        long currentTime = System.currentTimeMillis();
        long delay = WLCConstants.MIN_DISCOVERY_TIME_GAP;
        // -1 means no run was recorded, so the first run waits only the minimum gap. With interval
        // I, a last run at T and now T+d, the wait is I−d, but never less than the gap; an overdue
        // run (d ≥ I) waits just the gap.
        if (lastDiscoveredTime != -1) {
            long nextSchedule = lastDiscoveredTime + WLCConstants.WLC_DISCOVERY_INTERVAL;
            delay = Math.max(nextSchedule - currentTime, WLCConstants.MIN_DISCOVERY_TIME_GAP);
        }
        // The daemon thread does not keep the JVM alive. At a fixed rate, a late run is followed
        // by quicker ones to catch up the schedule.
        Timer timer = new Timer("WLC_DISCOVERY_TIMER_THREAD", true);
        timer.scheduleAtFixedRate(this, delay, WLCConstants.WLC_DISCOVERY_INTERVAL);
        OpManagerLogger.WIRELESS_OUT.log("WLCDiscoveryProcess.initWLCDiscoveryProcess :: Initialized WLCDiscoveryProcess with a delay..." + delay, 1);
    }

    /** Starts client discovery of the access point now; false when it could not be started. */
    public boolean initateClientDiscovery(String apMoName, String apMoInstance) {
        boolean started = WLCAPClientDiscovery.initDiscovery(apMoName, apMoInstance);
        OpManagerLogger.WIRELESS_OUT.log("WLCDiscoveryProcess.initateClientDiscovery :: " + apMoName + " :: " + started, 4);
        return started;
    }
}
