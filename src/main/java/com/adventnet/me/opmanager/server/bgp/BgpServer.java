package com.adventnet.me.opmanager.server.bgp;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Follows the BGP peers from their alarms (entities ending in _bgp): the alarms are queued by the
 * alert observer and taken one at a time, and the latest state of each peer is kept.
 */
public class BgpServer {

    private static BgpServer server = null;

    /**
     * Bounded to 10,000 alarms, so a burst of alarms cannot grow memory without limit.
     */
    private final LinkedBlockingQueue<Properties> queue = new LinkedBlockingQueue<Properties>(10000);
    private final Map<String, Properties> peerStates = new ConcurrentHashMap<String, Properties>();

    private BgpServer() {
        // One consumer thread handles alarms in queue order, so the last alarm of a peer is the
        // one kept.
        Thread consumer = new Thread("BgpServer") {
            public void run() {
                while (true) {
                    try {
                        processBgpAlarm(queue.take());
                    } catch (InterruptedException ie) {
                        return;
                    } catch (Exception e) {
                        // Other failures are logged and the loop goes on to the next alarm.
                        OpManagerLogger.printLog(2, "BgpServer: exception while processing a BGP alarm " + e.getMessage());
                    }
                }
            }
        };
        consumer.setDaemon(true);
        consumer.start();
    }

    public static synchronized BgpServer getInstance() {
        if (server == null) {
            server = new BgpServer();
        }
        return server;
    }

    /**
     * Queues the alarm; when the queue is full the alarm is dropped and logged.
     */
    public void addBgpTrapToQueue(Properties alertProps) {
        if (alertProps == null) {
            return;
        }
        // The alarm is cloned so that later changes by the caller do not reach the queued alarm.
        // offer never blocks the caller.
        if (!queue.offer((Properties) alertProps.clone())) {
            OpManagerLogger.printLog(2, "BgpServer: queue full, BGP alarm " + alertProps.getProperty("entity") + " dropped");
        }
    }

    private void processBgpAlarm(Properties alertProps) {
        String entity = alertProps.getProperty("entity");
        if (entity == null) {
            return;
        }
        // This takes the last four characters off, so "peer1_bgp" becomes "peer1". An entity
        // shorter than four characters throws here, and the consumer logs it.
        String peer = entity.substring(0, entity.length() - "_bgp".length());
        // A later alarm for the same peer replaces the earlier one.
        peerStates.put(peer, alertProps);
        OpManagerLogger.printLog(4, "BgpServer: peer " + peer + " of " + alertProps.getProperty("source") + " is now " + alertProps.getProperty("stringseverity") + ": " + alertProps.getProperty("message"));
    }

    /**
     * The last alarm properties of the peer, null when none came.
     */
    public Properties getPeerState(String peer) {
        return peerStates.get(peer);
    }
}
