/*
 * Singleton TimerTask that schedules and runs periodic access-point discovery for wireless LAN
 * controllers. initAPDiscoveryProcess records a discovery entry, reads the last discovery time and
 * schedules this task on its own Timer at the configured interval with a start delay of at least
 * four hours. Each run asks the dispatcher to start AP discovery for every managed controller,
 * then records the run's start time.
 */
package com.adventnet.me.opmanager.wireless.utils;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.me.opmanager.wireless.api.WLCAPIUtil;
import com.adventnet.me.opmanager.wireless.discovery.WLCDiscoveryUtils;
import com.adventnet.nms.util.NmsUtil;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class WLCAPDiscoveryProcess  extends TimerTask{

  private static WLCAPDiscoveryProcess discoveryProcess = null;

  public static synchronized WLCAPDiscoveryProcess getInstance() {
    
    // On a server whose role is 1 no instance is handed out and callers get null.
    if(NmsUtil.getServerRole() == 1){
      return null;
    }
    if (discoveryProcess == null) {
      discoveryProcess = new WLCAPDiscoveryProcess() ;
    }
    return discoveryProcess;
  }

  private WLCAPDiscoveryProcess() {
  
  }

  @Override
  public void run() {
    // The time is taken before the controllers are dispatched, so the stored time marks when this
    // run began.
    long lastDiscoveredTime = System.currentTimeMillis();
    ArrayList<String> wlcList = WLCAPIUtil.getInstance().getAllManagedWLCs() ;

    for(String deviceName : wlcList){
    	WLCThreadDispatcher.getInstance().initateAPDiscovery(deviceName);
    }
    
    try {
      WLCDiscoveryUtils.updateWLCDiscoveryDetails(lastDiscoveredTime, "WLCAPDISCOVERY");
    } catch(Exception e){
      // failures while recording the discovery time are ignored
    }
    OpManagerLogger.WIRELESS_OUT.log("WLCAPDiscoveryProcess.run :: Started AP discovery thread. lastDiscoveredTime :: "
        + lastDiscoveredTime, 1);
  }
  
  public synchronized void initAPDiscoveryProcess() {
    if(WLCConstants.WLC_AP_DISCOVERY == false){
      return ;
    }
    try {
      WLCDiscoveryUtils.insertWLCDiscoveryDetails("WLCAPDISCOVERY");
    } catch (Exception e) {
      // failures while recording the discovery entry are ignored
    }
    
    // A second call after scheduling goes to the else branch and throws instead of scheduling this
    // same task again.
    if (this.scheduledExecutionTime() == 0) {
      Long lastDiscoveredTime = WLCDiscoveryUtils.getLastDiscoveredTime("WLCAPDISCOVERY");
      // A stored time of -1 leaves the task unscheduled.
      if(lastDiscoveredTime == -1 ){
        OpManagerLogger.WIRELESS_OUT.log("WLCAPDiscoveryProcess.initAPDiscoveryProcess :: "+"WLCAPDiscoveryProcess not started...", 1);
        return ;
      }
      long nextSchedule = lastDiscoveredTime + WLCConstants.WLC_AP_DISCOVERY_INTERVAL;
      long fourHours = 4*60*60*1000 ;
      long currentTime = System.currentTimeMillis();
      Timer timer = new Timer("WLC_AP_TIMER_THREAD");
      long delay = -1 ;
      // With the 6-hour default interval, a last run 1 hour ago gives a 5-hour delay, one 3 hours
      // ago gives 3 hours raised to 4, and an overdue schedule gives 4 hours.
      if(nextSchedule < currentTime){
        delay = fourHours;
      }else{
        delay = nextSchedule - currentTime;
        if(delay < fourHours){
          delay = fourHours;
        }
      }
      timer.scheduleAtFixedRate(this, delay, WLCConstants.WLC_AP_DISCOVERY_INTERVAL);
      OpManagerLogger.WIRELESS_OUT.log("WLCAPDiscoveryProcess.initAPDiscoveryProcess :: Initialized WLCAPDiscoveryProcess with a delay..." + delay, 1);
    } else {
      throw new RuntimeException("Attempting to init WLC Module again.");
    }
  }

}
