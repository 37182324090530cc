/*
 * Hands alarm properties from producers to a single daemon thread through an unbounded queue. The
 * thread wraps each alarm in a JSON message of type liveAlarm and broadcasts it to every connected
 * push session. The sender is started only when getInstance first creates the instance, so all use
 * must go through getInstance. An alarm taken while no client is registered is dropped, not kept
 * for later.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.me.itom.framework.concurrent.ITOMThread;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.calvodex.server.pns.PNSProvider;

import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

/**
 * Pushes each new alarm, as it is raised, to the web clients connected through the push
 * notification socket. Alarms are queued by the alert observer and sent by one thread.
 */
public class RealtimeAlertNofitication {

    private static RealtimeAlertNofitication instance = null;
    /**
     * Unbounded, so offer never blocks or fails for capacity, and producers return at once.
     */
    private final LinkedBlockingQueue<Properties> liveAlerts = new LinkedBlockingQueue<Properties>();

    public static synchronized RealtimeAlertNofitication getInstance() {
        if (instance == null) {
            instance = new RealtimeAlertNofitication();
            // Started inside the synchronized creation, so exactly one sender thread exists.
            instance.startSender();
        }
        return instance;
    }

    public void addLiveAlertToQueue(Properties alertProps) {
        if (alertProps != null) {
            liveAlerts.offer(alertProps);
        }
    }

    private void startSender() {
        Thread sender = new ITOMThread("RealtimeAlertNotification") {
            @Override
            public void run() {
                while (true) {
                    try {
                        // take blocks until an alarm arrives. An interrupt during the wait ends
                        // the thread for good.
                        Properties alertProps = liveAlerts.take();
                        if (!com.adventnet.me.opmanager.server.api.QuerySniffer.CLIENTSMAP.isEmpty()) {
                            JSONObject json = new JSONObject();
                            json.put("type", "liveAlarm");
                            json.put("alarm", new JSONObject(alertProps));
                            PNSProvider.sendToAllConnectedSessions(json.toString());
                        }
                    } catch (InterruptedException ie) {
                        return;
                    } catch (Exception e) {
                        OpManagerLogger.printErr(2, "RealtimeAlertNofitication :: Exception while pushing a live alarm", e);
                    }
                }
            }
        };
        // A daemon, so the thread waiting on the queue does not keep the JVM alive.
        sender.setDaemon(true);
        sender.start();
    }
}
