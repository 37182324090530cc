/*
 * Streams discovery progress to browser sessions over push notifications. Producers add HashMap
 * entries to the static logQueue and device IPs to the static discoveredDevIps, and this thread
 * forwards each entry until doComplete stops it. doComplete sends the final counts and clears the
 * IP set for the next run.
 */
package com.adventnet.me.opmanager.server.discovery;

import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.calvodex.server.pns.PNSProvider;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.servlet.http.HttpSession;
import javax.websocket.Session;

class DiscoveryLogRunnable extends Thread {

    /**
     * Shared by all instances and filled from outside this class; run() takes entries one at a
     * time in insertion order.
     */
    static ConcurrentLinkedQueue logQueue = new ConcurrentLinkedQueue();

    public int totalDevices = 0;
    boolean doRun = true;
    static Set discoveredDevIps = new HashSet();

    public void run() {
        // Polls without sleeping, so entries go out as soon as they are queued until doRun is
        // cleared.
        while (doRun) {
            if (!logQueue.isEmpty()) {
                SendLogToUI((HashMap) logQueue.poll());
            }
        }
    }

    /**
     * Messages are sent only while the discovery popup is enabled and no automatic local-network
     * scan is running. Otherwise the entry is dropped.
     */
    private void SendLogToUI(HashMap logDetails) {
        try {
            if (DiscoveryUtil.discoveryProgressPopup && !AutoDiscovery.isAutoScanOfLocalNtwrk) {
                // Progress is discovered IPs over totalDevices; for example 30 of 40 gives 75, and
                // 45 of 40 gives 112, which is capped to 100.
                int percentage = (discoveredDevIps.size() * 100) / totalDevices;
                if (percentage > 100) {
                    percentage = 100;
                }
                logDetails.put("percentage", percentage);
                HashMap notifyObj = new HashMap();
                notifyObj.put("showDiscoveryStatusInUI", logDetails);
                String message = APIUtil.getInstance().mapToJSONObject(notifyObj).toString();
                for (Object session : PNSProvider.getAllSessions().values()) {
                    HttpSession httpSession = (HttpSession) ((Session) session).getUserProperties().get("httpSession");
                    // A session gets the message only if its user lacks the intfGroupRestricted
                    // permission and has discoveryWrite.
                    boolean hasRestrictedInterfaces = ITOMAAAUtil.checkUserPermission(Long.parseLong((String) httpSession.getAttribute("userId")), "intfGroupRestricted");
                    if (hasRestrictedInterfaces) {
                        continue;
                    }
                    boolean hasPermission = ITOMAAAUtil.checkUserPermission(Long.parseLong((String) httpSession.getAttribute("userId")), "discoveryWrite");
                    if (hasPermission == true) {
                        PNSProvider.sendToSession((Session) session, message);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The final status goes out directly rather than through the queue. Entries still queued when
     * doRun is cleared are not sent.
     */
    public void doComplete(int discoverdCnt) {
        HashMap logObj = new HashMap();
        logObj.put("discoveryStatus", "Finished");
        logObj.put("discoveredDevicesCount", discoverdCnt);
        logObj.put("totalDevicesCount", totalDevices);
        SendLogToUI(logObj);
        doRun = false;
        discoveredDevIps=new HashSet();
    }


}
