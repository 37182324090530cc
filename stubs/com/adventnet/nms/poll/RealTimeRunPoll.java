/* Stand-in for the host framework's RealTimeRunPoll, the one round of polls of a real-time view:
   the polls of the view (the pdList of its parameters) are collected once, on a thread of their
   own, into one CollectedInfo that is handed to the real-time listener of the poll that has one
   (rt_listener), which shows it and starts the next round. SNMP polls are collected as the data
   poller collects them (Collector); polls of other protocols get no value here. Nothing is stored. */
package com.adventnet.nms.poll;

import com.adventnet.nms.topodb.TableStore;

import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

public class RealTimeRunPoll
{
    private static final ExecutorService ROUNDS = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "REALTIME_POLL");
        t.setDaemon(true);
        return t;
    });

    private final Object params;

    public RealTimeRunPoll(Object params)
    {
        this.params = params;
    }

    public void startPoll()
    {
        ROUNDS.execute(() -> {
            try {
                Vector polls = (Vector) params.getClass().getField("pdList").get(params);
                CollectedInfo info = new CollectedInfo();
                info.setTime(System.currentTimeMillis());
                RealTimeListener listener = null;
                for (Object o : polls) {
                    PolledData pd = (PolledData) o;
                    if (pd.rt_listener != null) {
                        listener = pd.rt_listener;
                    }
                    info.setAgent(pd.getAgent());
                    if (pd.getProtocol() == null || pd.getProtocol().length() == 0 || "SNMP".equals(pd.getProtocol()) || "SNMP_BULK".equals(pd.getProtocol())) {
                        Collector.collectSnmp(pd, info);
                    } else {
                        info.addPolledData(pd);
                    }
                }
                if (listener != null) {
                    listener.processData(info);
                }
            } catch (Exception e) {
                TableStore.LOG.log(Level.WARNING, "Real-time poll", e);
            }
        });
    }
}
