package com.adventnet.me.opmanager.server;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.Vector;

/**
 * Single named scheduler "WMI_EXEC" that runs queued work in first-in first-out order.
 */
public class WMIScheduler extends Scheduler {
    private static WMIScheduler handle = null;
    /**
     * Cap on pending tasks; scheduleNow refuses new work beyond it.
     */
    static final int MAX_TASKS=10000;
    Vector runnableList=new Vector();
    /**
     * Returns the Instance of the Scheduler. Creates if already not existing
     * @return WMIScheduler  an instance of the class <code>WMIScheduler</code>.
     * @throws BadInitializeException
     */
    public static synchronized WMIScheduler getInstance() throws BadInitializeException {
        // Order matters: the scheduler is configured before its threads start.
        if (handle == null) {
            handle = createScheduler();
            handle.initialize();
            handle.start();
        }
        return handle;
    }

    /** Returns a WMIScheduler*/
    private static WMIScheduler createScheduler()
        throws BadInitializeException {
        String nam = "WMI_EXEC";
        // Reuses an existing scheduler of this name only if it is a WMIScheduler; any other type
        // under the name is an error.
        Scheduler sch = getScheduler(nam);
        if (sch != null) {
            if(sch instanceof WMIScheduler)
            return (WMIScheduler)sch;
            else {
                OpManagerLogger.WMI_JNI.log("Cannot instantiate scheduler.  Scheduler with the name  "+ nam + " already exists",3);
                throw new BadInitializeException("Cannot instantiate scheduler.  Scheduler with the name  "+ nam + " already exists");
             }
        }
        int maxThreadNo = getNoOfThreadsSpecified(nam);
        WMIScheduler weSch ;
        // -1 means no thread count is configured, so the base class default is used.
        if (maxThreadNo != -1) {
            weSch = new WMIScheduler(nam, maxThreadNo);
        } else {
            weSch = new WMIScheduler(nam);
        }
        return weSch;
    }

    /** Defines the default properties of this schedular*/
    private void initialize() {
        setWaitTime(5);
        OpManagerLogger.WMI_JNI.log("Instantiated "+getName()+" scheduler with "+getNumThreads()+" threads ",3);
   }

   /**
    * Constructor for default number of threads.
    */

    private WMIScheduler(String nam) {
        super(nam);
    }

   /**
    * Constructor with user specified number of threads.
    */

    private WMIScheduler(String nam, int maxThreads) {
        super(nam, maxThreads);
    }

   /**
    * Used internally for scheduling the work.
    */

    protected synchronized Runnable getTheWork() {
        if (runnableList.isEmpty()) return null;
        return (Runnable) runnableList.remove(0);
    }

    /**
      * Used to schedule a work(runnable)
      * @param task <code>Runnable</code>.
      * @return true if the task is scheduled succesfully
      * else false for failure in scheduling.
      */

    public boolean scheduleNow(Runnable task) {
        // The size check and add are separate steps, so concurrent callers can push the list
        // slightly past the cap.
        if(runnableList.size()>=MAX_TASKS){
             OpManagerLogger.WMI_JNI.log("WMIScheduler Pending taks count exceeds "+MAX_TASKS,3);
            return false;
        }
        return runnableList.add(task);
    }
    /**
    * Used to release the references.
    */
    public void releaseResources(){
        try{
            // The shared instance is cleared even if stopping fails, so the next getInstance
            // builds a new one.
            if(handle!=null){
             handle.stopThis();
             handle.cleanUp();
            }
            handle=null;
        }catch(Exception ex){
            handle=null;
            ex.printStackTrace();
        }
    }
}
