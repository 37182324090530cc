/*
 * Pushes shallow-discovery status to one client session, for device discovery or for interface
 * discovery. Queued maps are sent first. When the queue is empty during device discovery, a fresh
 * progress snapshot is built every 300 ms. doComplete queues the 100 percent state and waits three
 * seconds before stopping the loop, and run() then sends the 100 percent state once more.
 */
package com.adventnet.me.opmanager.server.discovery;

import com.calvodex.server.pns.PNSProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

public class DiscoveryNotificationRunnable extends Thread {
    public ConcurrentLinkedQueue logQueue = new ConcurrentLinkedQueue();
    public int discoveryPercentage = 0;
    private boolean doRun = true;
    private String reqSessionId = null;
    public String searchText = null;
    private Long profileId;
	
	private boolean isIntfDiscovery = false;
	ShallowDiscoveryUtil shallowUtil = ShallowDiscoveryUtil.getInstance();
	InterfaceDiscoveryUtil shallowIntfUtil = InterfaceDiscoveryUtil.getInstance();
	
	public DiscoveryNotificationRunnable() {
		
	}
	
	/**
	 * For interface discovery the target session is given here; device discovery takes it from the
	 * profile in doStart.
	 */
	public DiscoveryNotificationRunnable(boolean isIntfDiscovery, String intfSessionID) {
		this.isIntfDiscovery = isIntfDiscovery;
		this.reqSessionId = intfSessionID;
	}
	
	/**
	 * Must run before device discovery progress is pushed, since it sets the profile and session
	 * that the run loop uses. It sends a 0 percent snapshot immediately.
	 */
	public void doStart(Long profileId) {
		Properties prop = new Properties();
		this.profileId = profileId;
		prop.put("discoveryId", profileId);
		prop.put("profileId", profileId);
		reqSessionId = shallowUtil.getProfileSessionId(profileId);
		Map data = shallowUtil.getDataToPush(0, prop);
        SendLogToUI(data);
	}

    public void run() {
        // Keeps going after doRun is cleared until the queue is drained, so the data queued by
        // doComplete is still delivered.
        while (doRun || !logQueue.isEmpty()) {
            try {
				if (!logQueue.isEmpty()) {
					while (logQueue.size() > 0) {
                        SendLogToUI((Map) this.logQueue.poll());
                    }
                } else if (!isIntfDiscovery) {
					Map data = shallowUtil.getDataToPush(discoveryPercentage, profileId);
					SendLogToUI(data);
				}

                Thread.sleep(300L);
            } catch (Exception ex) {
                ex.printStackTrace();
            }


        }
		
		if (isIntfDiscovery) {
			Map data = shallowIntfUtil.getDataToPush(100, null);
			SendLogToUI(data);
		} else {
			Map data = shallowUtil.getDataToPush(100, profileId);
			SendLogToUI(data);
		}
		
	}


    /**
     * Each map is expected to hold its payload under "data". For interface discovery the payload
     * must be a JSONObject, and its "message" entry is sent in place of the whole object when
     * present.
     */
    private void SendLogToUI(Map logDetails) {
        try {
			JSONObject notifObj = new JSONObject();
			Object data = logDetails.get("data");
			if (isIntfDiscovery) {
				if (((JSONObject) data).has("message")) {
					notifObj.put("shallowDiscoveryInterfaces", ((JSONObject) data).get("message"));
				} else {
					notifObj.put("shallowDiscoveryInterfaces", data);
				}
				PNSProvider.sendToSessionByModule(notifObj.toString(), "interfaceDiscovery", this.reqSessionId);
			} else {
				notifObj.put("shallowDiscoveryDevices", data);
				PNSProvider.sendToSessionByModule(notifObj.toString(), "networkDiscovery", this.reqSessionId);
			}
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks the caller for three seconds, giving the loop time to send the queued final state
     * before it is told to stop.
     */
    public void doComplete() {
        try {
			Map data = new HashMap();
			if (isIntfDiscovery) {
				data = shallowIntfUtil.getDataToPush(100, null);
			} else {
				data = shallowUtil.getDataToPush(100, profileId);
			}
			this.logQueue.add(data);
			Thread.sleep((long) 3000);
			doRun = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
