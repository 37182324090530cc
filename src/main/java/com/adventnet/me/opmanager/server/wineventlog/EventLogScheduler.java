/*
 * Runs one named scheduler that hands out one EventLogMonitor per call to getTheWork, for each
 * device that is due for event log polling. getInstance creates the scheduler registered as
 * EVENT_LOG_MONITOR or reuses it, then configures it, starts it and reads the stats setting once.
 * getTheWork refills its device list from the database no more than every two seconds, and
 * setActive turns handing out work on or off.
 */
package com.adventnet.me.opmanager.server.wineventlog;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.server.BadInitializeException;
import com.adventnet.nms.store.relational.CommonPollToRelational;

import java.util.ArrayList;

public class EventLogScheduler extends Scheduler {

    private static final long QUERY_INTERVAL = 2 * 1000;
    private static EventLogScheduler handle = null;
    boolean active = true;
    /**
     * End of the last queried time window; the next query starts here, so consecutive windows meet
     * end to end.
     */
    long lastQuriedTime;
    public static boolean isStatsEnabled=Boolean.FALSE;

    public static synchronized EventLogScheduler getInstance() throws BadInitializeException
    {
        if (handle == null)
        {
            handle = createScheduler();
            handle.initialize();
            handle.start();
            isStatsEnabled=CommonPollToRelational.isCollStatsEnabled("EVENTLOG");
        }
        return handle;
    }

    private static EventLogScheduler createScheduler() throws BadInitializeException
    {
        String nam = "EVENT_LOG_MONITOR";
        // An existing scheduler with this name is reused only if it is an EventLogScheduler; any
        // other type under this name causes an exception.
        Scheduler sch = Scheduler.getScheduler(nam);

        if ( sch != null )
        {
            if (sch instanceof EventLogScheduler)
                return (EventLogScheduler)sch;
            else
            {
                System.err.println ("Cannot instantiate scheduler.  Scheduler with the name  "
                        + nam + " already exists");
                throw new BadInitializeException ("Cannot instantiate scheduler.  Scheduler with the name  "
                        + nam + " already exists");
            }
        }
        int maxThreadNo = Scheduler.getNoOfThreadsSpecified(nam);
        EventLogScheduler weSch;
        // -1 means no thread count is configured for this name, so the one-argument constructor is
        // used.
        if( maxThreadNo != -1)
            weSch = new EventLogScheduler(nam,maxThreadNo);
        else
            weSch = new EventLogScheduler(nam);
        return weSch;
    }

    private void initialize()
    {
        setRunnableControlCount(10);
        setWaitTime(5);
        lastQuriedTime = System.currentTimeMillis();
        System.out.println ("Instantiated " + getName()+ " scheduler with " + getNumThreads() + " threads ");
    }

    private EventLogScheduler(String nam)
    {
        super(nam);
    }

    private EventLogScheduler(String nam,int maxThreads)
    {
        super(nam,maxThreads);
    }

    ArrayList devicesList = new ArrayList();

    protected synchronized Runnable getTheWork()
    {
        // While the scheduler is inactive, no work is handed out.
        if (this.active == false)
        {
            return null;
        }
        
        if (devicesList.isEmpty())
        {
            long waitInterval;
            // If less than two seconds have passed since the last query, this waits out the rest;
            // because the method is synchronized, wait releases the lock in the meantime.
            if((waitInterval = ((lastQuriedTime+QUERY_INTERVAL) - System.currentTimeMillis())) > 0)
            {
                try
                {
                    wait(waitInterval);
                }
                catch(Exception e)
                {
                    System.err.println("Error while trying to wait in EventLogScheduler " + e.getMessage());
                }
            }
            // The first argument is evaluated before the assignment, so the range runs from the
            // previous query time to now, and lastQuriedTime becomes now.
            devicesList = EventLogDBUtil.getInstance().getScheduledDevicesInRange(lastQuriedTime,lastQuriedTime=System.currentTimeMillis());
        }
         
        if (devicesList.isEmpty() )
        {
            return null;
        }
        else
        {
            // Devices are taken from the front of the list, one per call.
            return new EventLogMonitor((String)devicesList.remove(0));
        }
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }
}
