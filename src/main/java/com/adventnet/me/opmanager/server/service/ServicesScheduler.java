package com.adventnet.me.opmanager.server.service;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.server.BadInitializeException;
import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.util.Vector;

/**
 * ServicesScheduler is used for executing work that is required to be done for Services Module.
 * Immediate work is kept in a priority queue and is handed out before the other work.
 */
public class ServicesScheduler extends Scheduler {
	
    private static ServicesScheduler instance = null;
    private Vector<Runnable> runnables = new Vector<Runnable>();
    private Vector<Runnable> priorityRunnables = new Vector<Runnable>();
    static final int MAX_RUNNABLES = 10000;
    
    /**
     * The first call creates, initializes and starts the scheduler. Later calls return that
     * instance until releaseResources clears it.
     */
    public static ServicesScheduler getInstance() throws BadInitializeException {
        if (instance == null) {
            synchronized (ServicesScheduler.class) {
                
                if (instance == null) {
                    instance = createScheduler();
                    instance.initialize();
                    instance.start();
                }
            }
        }
        
        return instance;
    }
    
    /**
     * Create the scheduler with '6' threads or configured value
     */
    private static ServicesScheduler createScheduler() throws BadInitializeException {
        // first check if this scheduler already exists
        String nam = "SERV_EXEC";
        // Schedulers are registered by name. An existing ServicesScheduler is reused; any other
        // type under this name is an error.
        Scheduler sch = getScheduler(nam);
        if (sch != null) {
            if (sch instanceof ServicesScheduler) {
                return (ServicesScheduler) sch;
            }
            OpManagerLogger.printLog(1,"Cannot instantiate scheduler.  Scheduler with the name  " + nam + " already exists");
            throw new BadInitializeException("Cannot instantiate scheduler.  Scheduler with the name  " + nam + " already exists");
        }
        
        // use the configured number of threads for this scheduler, if any
        int maxThreadNo = getNoOfThreadsSpecified(nam);
        ServicesScheduler wsSch;
        // -1 means no thread count is configured, so 6 threads are used.
        if (maxThreadNo != -1) {
            wsSch = new ServicesScheduler(nam, maxThreadNo);
        } else {
            wsSch = new ServicesScheduler(nam, 6);
        }
        
        return wsSch;
    }
    
    private ServicesScheduler(String scheName) {
        super(scheName);
    }
    
    private ServicesScheduler(String scheName, int maxThreads) {
        super(scheName, maxThreads);
    }
    
    /**
     * performs initialization of the parameters
     */
    private void initialize() {
        setWaitTime(5L);
        // The runnable control count is twice the thread count, e.g. 6 threads give 12.
        setRunnableControlCount(getMaxThreads() * 2);
        OpManagerLogger.printLog(1,"##### Instantiated " + getName() + " scheduler with " + getNumThreads() + " threads. RunnableCount is "+ getRunnableControlCount());
    }
    
    /**
     * schedules the Runnable with the alloted scheduler, only when the current size of this work is less than MAX_RUNNABLES
     *@param runnable which you want to schedule with the scheduler. 
     *@param isImmediate if true then work is added into priority queue and it is going to execute first.
     *@return boolean , if the runnable scheduled with the scheduler successfully it will return true otherwise false.
     */
    public boolean schedule(Runnable runnable, boolean isImmediate) {
        // Each queue is capped separately at MAX_RUNNABLES, so up to 20000 tasks can be pending in
        // all. A full queue rejects the task with false, and it is not put in the other queue.
        if(isImmediate){
        	if(priorityRunnables.size() >= MAX_RUNNABLES) {
                OpManagerLogger.printLog(1,"ServicesScheduler Pending priority taks count exceeds "+MAX_RUNNABLES);
                return false;
            }
        	return priorityRunnables.add(runnable);	
        }else{
        	if(runnables.size() >= MAX_RUNNABLES) {
                OpManagerLogger.printLog(1,"ServicesScheduler Pending taks count exceeds "+MAX_RUNNABLES);
                return false;
            }
        	return runnables.add(runnable);	
        }
    }
    
    /**
     * scheduler calls this method, and this method picks the work from the runnables and gives it to the scheduler
     * @return Runnable pick from the runnables .If runnables is empty it returns null.
     */
    protected synchronized Runnable getTheWork() {
        // The priority queue is drained completely before any normal work is handed out. Order
        // within each queue is first in, first out.
        if(!priorityRunnables.isEmpty()){
        	return priorityRunnables.remove(0);   
        }
        else if (runnables.isEmpty()) {
            return null;
        }
        else {
            return runnables.remove(0);
        }
    }
    
    /**
     * Stops the scheduler and discards every pending task in both queues. The next getInstance
     * builds a new scheduler.
     */
    public void releaseResources() {
		try {
			if (instance != null) {
				instance.stopThis();
				instance.cleanUp();
			}
			instance = null;
			runnables.clear();
			priorityRunnables.clear();
		} catch (Exception ex) {
			instance= null;
			ex.printStackTrace();
		}
	}

}
