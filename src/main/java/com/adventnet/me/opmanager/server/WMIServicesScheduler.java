/*
 * Runs queued Runnables on the worker threads of a base Scheduler registered under the name
 * WINSERV_EXEC, as a single shared instance. getInstance creates or reuses the scheduler,
 * initializes it and starts it; scheduleNow appends work up to a fixed limit; getTheWork hands out
 * the oldest task first. releaseResources stops and clears the instance, so the next getInstance
 * call builds a new one.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.Vector;

public class WMIServicesScheduler extends Scheduler {
    private static WMIServicesScheduler instance = null;
    private Vector<Runnable> runnables = new Vector<Runnable>();
    static final int MAX_RUNNABLES=10000;
    /**
     * Returns the <code>WMIServicesScheduler</code> object
     */
    public static WMIServicesScheduler getInstance() throws BadInitializeException{
        if(instance==null){
            // The re-check under the class lock lets only one thread create, initialize and start
            // the scheduler.
            synchronized(WMIServicesScheduler.class){
                if(instance==null){
                    instance=createScheduler();
                    instance.initialize();
                    instance.start();
                }
            }
        }
        return instance;
    }
    private static WMIServicesScheduler createScheduler()
    throws BadInitializeException
    {
        String nam = "WINSERV_EXEC";
        // An existing scheduler of this name is reused if it is this class; one of another type is
        // a name clash and fails with BadInitializeException.
        Scheduler sch = getScheduler(nam);
        if (sch != null)
        {
            if(sch instanceof WMIServicesScheduler)
                return (WMIServicesScheduler)sch;
            else
                {
                OpManagerLogger.WMI_SCRIPT.log("Cannot instantiate scheduler.  Scheduler with the name  "+ nam + " already exists",3);
                throw new BadInitializeException("Cannot instantiate scheduler.  Scheduler with the name  "+ nam + " already exists");
            }
        }
        int maxThreadNo = getNoOfThreadsSpecified(nam);
        WMIServicesScheduler wsSch;
        if (maxThreadNo != -1){
            wsSch = new WMIServicesScheduler(nam, maxThreadNo);
        }
        else{
            // Without a configured thread count the default is 6 threads, so the single-argument
            // constructor is not reached from here.
            wsSch = new WMIServicesScheduler(nam, 6);
        }
        return wsSch;
    }
    /**
    * Constructor for default number of threads.
        */
    private WMIServicesScheduler(String scheName){
        super(scheName);
    }
    /**
    * Constructor with the given number of threads.
        */
    private WMIServicesScheduler(String scheName,int maxThreads){
        super(scheName,maxThreads);
    }
    /**
     * Defines the default properties of this schedular
     */
    private void initialize(){
        setWaitTime(5);
        // The runnable control count is twice the maximum thread count; 6 threads give 12.
        setRunnableControlCount(getMaxThreads()*2) ;
        OpManagerLogger.WMI_SCRIPT.log("##### Instantiated " + getName() + " scheduler with " + getNumThreads() + " threads. RunnableCount is "+getRunnableControlCount(),3);
    }
    /**
      * Used for scheduling the work.
          * @param runnable    an instance of the class <code>Runnable</code>.
          *     @return    true if the task added to the runnable
          *     if not false .
          */
     public boolean scheduleNow(Runnable runnable)
     {   if(runnables.size()>=MAX_RUNNABLES)
       {
        // With 10000 tasks already pending, new work is refused and false is returned instead of
        // queuing it.
        OpManagerLogger.WMI_SCRIPT.log("WMIServicesScheduler Pending taks count exceeds "+MAX_RUNNABLES,3);
        return false;
       }

      // Vector.add is synchronized and returns true, so an accepted task always yields true.
      return runnables.add(runnable);
     }

    /**
     * Returns the Runnable
     */
    protected synchronized Runnable getTheWork(){
        if(runnables.isEmpty()) return null;
        // Removing index 0 gives first-in, first-out order; an empty queue returns null, so the
        // base scheduler gets no task.
        return runnables.remove(0);
    }

    /**
     * To Release the objects
     */
    public void releaseResources(){
        try{
            if(instance!=null){
            instance.stopThis();
            instance.cleanUp();
            }
            // The instance is cleared whether or not stopping succeeds, so a later getInstance
            // call builds a new scheduler.
            instance=null;
        }catch(Exception ex){
            instance=null;
            ex.printStackTrace();
        }
    }
}
