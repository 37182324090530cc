/* Stand-in for the host framework's SNMPSPollSaveDataScheduler: runs the saving of status-poll
   answers on its own threads. */
package com.adventnet.nms.poll;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SNMPSPollSaveDataScheduler
{
    private static SNMPSPollSaveDataScheduler instance;

    private final ExecutorService executor = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "SNMPSPollSaveData");
        t.setDaemon(true);
        return t;
    });

    public static synchronized SNMPSPollSaveDataScheduler getInstance()
    {
        if (instance == null) {
            instance = new SNMPSPollSaveDataScheduler();
        }
        return instance;
    }

    public void scheduleNow(Runnable task)
    {
        if (task != null) {
            executor.execute(task);
        }
    }
}
