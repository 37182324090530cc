package com.calvodex.opmanager.server.re.rules;

import com.adventnet.management.scheduler.Scheduler;

import java.util.LinkedList;
import java.util.List;

/**
* Rule Scheduler to handle the rule handling, with a bounded queue of tasks.
*/
public class RuleScheduler extends Scheduler {

	/**
	 * The name of the scheduler
	 */
	private static final String SCHDULER_NAME = "RULE_SCHEDULER";
	
	/**
	 * Max number of tasks to be queued in case of heavy load 
	 */
	private static final int MAX_TASKS = 200;
	
	/**
	 * The singleton instance of the scheduler object
	 */
	private static final RuleScheduler SINGLETONINSTANCE = createScheduler();
	
	/**
	 * The list of runnable actions to be executed
	 */
	private static LinkedList< Runnable > runnableList = new LinkedList<>();

	/**
	 * Creates the necessary initialization of the scheduler object
	 * @return the scheduler object after its initialization 
	 */
	private static RuleScheduler createScheduler() {
		// Get the number of threads to be used
		int maxThreadNo = getNoOfThreadsSpecified(SCHDULER_NAME);
		// If the thread count lookup returns -1, no count was specified and the scheduler is built
		// with its default thread count.
		RuleScheduler sch = ( maxThreadNo != -1 ) ? new RuleScheduler(SCHDULER_NAME, maxThreadNo) : new RuleScheduler(SCHDULER_NAME);
		
		// Start the scheduler's thread
		sch.start();
		
		// Max number of task is set to avoid load
		sch.setRunnableControlCount( MAX_TASKS );
		return sch;
	}
	
	/**
	 * Returns the singleton instance of the scheduler class
	 * @return the singleton instance of the scheduler class
	 */
	public static RuleScheduler getInstance(){
		return SINGLETONINSTANCE;
	}
	
	/**
	 * Creates the instance of Rule Scheduler
	 * @param name - the name of the scheduler
	 */
	private RuleScheduler( String name ) {
		super( name );
	} // End of Constructor
	
	/**
	 * Creates the instance of Rule Scheduler
	 * @param name - the name of the scheduler
	 * @param maxThreads - the number of threads to be specified
	 */
	private RuleScheduler( String name, int maxThreads ) {
		super( name, maxThreads );
	} // End of Constructor

	/**
	 * Schedules the runnable task but check whether the maximum
	 * number of task is reached or not to avoid load
	 * @param task - the task to be scheduled
	 * @return true if the task is scheduled than return true
	 * 		   else return false
	 */
	public synchronized boolean scheduleNow( Runnable task ) {
		// Once 200 tasks are queued a new task is refused and false is returned.
		if ( runnableList.size() >= MAX_TASKS ) return false;
		return runnableList.add( task );
	}
	
	/**
	 * Schedules the runnable list of task but check whether the maximum
	 * number of task is reached or not to avoid load
	 * @param tasks - the list of task to be scheduled
	 * @return true if the tasks are scheduled than return true
	 * 		   else return false
	 */
	public synchronized boolean scheduleNow( List< Runnable > tasks ) {
		// Only the size before adding is checked, so one large list can push the queue past
		// MAX_TASKS. With 199 queued, adding 50 gives 249.
		if ( runnableList.size() >= MAX_TASKS ) return false;
		return runnableList.addAll( tasks );
	}
	
	/**
	 * Schedules the runnable task at the beginning of the list 
	 * @param task - the task to be scheduled
	 */
	public synchronized void scheduleFirst( Runnable task ) {
		// When the queue is full the task is dropped silently, with no return value to tell the
		// caller.
		if ( runnableList.size() >= MAX_TASKS ) return ;
		runnableList.addFirst( task );
	}
	
	/**
	 * Schedules the runnable list of task at the beginning of the list
	 * @param tasks - the list of task to be scheduled
	 */
	public synchronized void scheduleFirst( List< Runnable > tasks ) {
		if ( runnableList.size() >= MAX_TASKS ) return ;
		runnableList.addAll( 0, tasks );
	}

	protected Runnable getTheWork() {
		// This locks the scheduler instance, the same lock the schedule methods use.
		synchronized ( this ) {
			// Returns null when no work is queued.
			return runnableList.isEmpty() ? null : runnableList.removeFirst();
		} // ending synchronized 
	} // ending getTheWork
	
} // End of RuleScheduler
