/*
 * Runs a daily cleanup on a single background thread: the constructor schedules doCleanup to start
 * 30 minutes after creation and repeat every 24 hours. getInstance creates the shared instance
 * lazily under the class lock, so only its first call starts a scheduler.
 */
package com.adventnet.me.opmanager.server.dataarchiver.historic;

import com.adventnet.me.opmanager.server.dataarchiver.DataMgmtHandler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DumpHistoricDataCleanup {
    
    public static DumpHistoricDataCleanup handle = null;
    
    public DumpHistoricDataCleanup() {
        ScheduledExecutorService schExeService = Executors.newSingleThreadScheduledExecutor();
        Runnable exeTask = new Runnable() {
            public void run() {
                doCleanup();
            }
        };
        // First run 30 minutes after start, then once a day.
        schExeService.scheduleAtFixedRate(exeTask, 1800, 86400L, TimeUnit.SECONDS);
    }
    
    public static synchronized DumpHistoricDataCleanup getInstance() {
        if (handle == null) {
            handle = new DumpHistoricDataCleanup();
        }
        return handle;
    }
    
    /**
     * Calls getCleanupInterval with 2 and then 3. Any exception is printed and swallowed, so the
     * task does not fail and later scheduled runs still happen.
     */
    private void doCleanup() {
        try {
            
            final DataMgmtHandler dataMgmthandlerInstance = DataMgmtHandler.getInstance();
            dataMgmthandlerInstance.getCleanupInterval(2);
            dataMgmthandlerInstance.getCleanupInterval(3);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
