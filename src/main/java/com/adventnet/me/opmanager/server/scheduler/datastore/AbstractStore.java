/*
 * Turns a schedule and a task-input record into a timed run and keeps it repeating.
 * scheduleWorkFlow finds the schedule (by ID, name or object), writes the schedule ID and first
 * run time into TaskInput, and hands the record to the concrete store's addTaskInput. When a run
 * ends, notifyListener records the finish time and calls reschedule. reschedule computes the next
 * time from that finish time, takes status values from the stored copy, and saves the record
 * through updateTaskInput. That save also puts the record back on TimeMap, unless stop has been
 * called.
 */
package com.adventnet.me.opmanager.server.scheduler.datastore;

import com.adventnet.me.opmanager.server.scheduler.ScheduleUtil;
import com.adventnet.me.opmanager.server.scheduler.TaskInputWrapper;
import com.adventnet.me.opmanager.server.scheduler.TimeMap;
import com.adventnet.me.opmanager.server.scheduler.persistence.DataObject;
import com.adventnet.me.opmanager.server.scheduler.persistence.PersistenceUtil;
import com.adventnet.me.opmanager.server.scheduler.persistence.Row;

import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractStore implements DataStore {

    private Logger logger = Logger.getLogger( getClass().getName() );

    private Hashtable offsetTable=new Hashtable();

    /**
     * Set only by stop(); once true, reschedule still saves the next run time but passes false, so
     * the task is no longer queued in TimeMap.
     */
    boolean stopped ;

    /**
     * The value is passed into every TaskInputWrapper built in updateTaskInput; this base class
     * reports a non-memory store.
     */
    public boolean isMemoryStore() {
    	return false;
    }

    /**
     * Loads the schedule by ID (second argument true) and delegates to the DataObject overload,
     * which the name-based overload also ends up calling.
     */
    public DataObject scheduleWorkFlow(Long scheduleID, DataObject taskInput) throws Exception {
    	DataObject schedule = PersistenceUtil.getSchedule( scheduleID,true );
	    return scheduleWorkFlow( schedule, taskInput );
    }

    public DataObject scheduleWorkFlow(DataObject schedule, DataObject taskInput) throws Exception {
    
	    	// The first run is computed from a base time of -1 with the last flag false, whereas
	    	// reschedule passes the finish time and true.
	    	Long timeObj = ScheduleUtil.calculateNextScheduleTime( schedule, new Long(-1), false );
	 	long time = timeObj.longValue();
	 
	 
	 	Row scheduleRow = schedule.getFirstRow( "OPMSchedule" );
	 	Long scheduleID=scheduleRow.getLong( "S_SCHEDULEID" );
	 	Row taskInputRow=taskInput.getFirstRow( "TaskInput" );
	 	// Links the task input to its schedule; reschedule later reads TI_SCHEDULEID to reload the
	 	// same schedule.
	 	taskInputRow.set("TI_SCHEDULEID", scheduleID);

        Row calRow = schedule.getFirstRow("CalendarSchedule");

        if ( calRow != null ) {
            String recurrence = calRow.getString("CS_REPEAT_FREQUENCY");

            // A OnceOnly calendar schedule whose calculation returned -1 runs at the current time;
            // any other schedule keeps whatever time was computed.
            if ( "OnceOnly".equalsIgnoreCase( recurrence ) && time  == -1 ) {
                time = System.currentTimeMillis();
            }
        }

	 	taskInputRow.set("TI_SCHEDULETIME", new Timestamp(time));
	 
	 	taskInput.updateRow(taskInputRow);
	 	return addTaskInput( taskInput );
    }

    public DataObject scheduleWorkFlow(String scheduleName, DataObject taskInput) throws Exception {
    	Long scheduleID = new Long(PersistenceUtil.getIDByNameForSchedule( scheduleName ) );
	 	return scheduleWorkFlow( scheduleID, taskInput );
    }

    /**
     * Called when a run ends; any exception, including one from reschedule, is logged at FINE and
     * not rethrown to the caller.
     */
    public void notifyListener(DataObject taskInput) {

      try {

      	 Row taskInputRow=taskInput.getFirstRow( "TaskInput" );
         Long instanceID=(Long) taskInputRow.get( "TI_INSTANCEID" );
         logger.log( Level.INFO, "The Instance ID in Notify Listener {0}", instanceID );
         TimeMap.executingTasks.remove( instanceID );
         Long scheduleFinishTime = new Long( System.currentTimeMillis() );
         taskInputRow.set( "TI_EXECUTION_FINISH_TIME", new Timestamp( scheduleFinishTime.longValue() ) );
         taskInput.updateRow( taskInputRow );


	    if ( isMemoryStore() ) {
         }

             // reschedule uses the finish time written just above as the base for the next run.
             reschedule( taskInput );

      } catch( Exception dae ) {

         logger.log( Level.FINE, "Error in notify Listener {0}", dae );
      }
    }

    public void reschedule(DataObject taskInputDO) throws Exception {

	    Row taskInputRow = taskInputDO.getFirstRow( "TaskInput" );
	    Long instanceID = (Long) taskInputRow.get( "TI_INSTANCEID" );
        logger.fine("reschedule called for TaskInput with INSTANCEID:"+instanceID);
	    Long scheduleID = (Long) taskInputRow.get( "TI_SCHEDULEID" );
        DataObject schedule = PersistenceUtil.getSchedule( scheduleID,true );
        boolean reschedule = true;

        // Mode 2 selects the execution finish time, rather than the start time, as the base passed
        // to calculateNextScheduleTime.
        int scheduleMode = 2;
	
	   Long executionStartTime=new Long(-1);

	   if( taskInputRow.get( "TI_EXECUTION_START_TIME" ) != null )
	 		executionStartTime = new Long( ((Timestamp)taskInputRow.get( "TI_EXECUTION_START_TIME" )).getTime());
	
	   Long executionFinishTime = new Long( -1 );
	
	   if( taskInputRow.get( "TI_EXECUTION_FINISH_TIME" ) != null )
	 		executionFinishTime = new Long( ((Timestamp)taskInputRow.get( "TI_EXECUTION_FINISH_TIME" )).getTime());
	
		Long temp = executionStartTime;

		if( scheduleMode == 2 )
			temp = executionFinishTime;

	    Long nextScheduleTime = ScheduleUtil.calculateNextScheduleTime( schedule, temp, true );

	    taskInputRow.set("TI_SCHEDULETIME", new Timestamp( nextScheduleTime.longValue() ) );

        // Re-reads the stored task input; if it is null or lacks a TaskInput table, the instance
        // is dropped from executingTasks and not rescheduled.
        DataObject tempDo = this.getTaskInput(instanceID);

        if(tempDo==null){
            logger.log(Level.INFO, "Not Updated for reschedule hence task input is removed");
            TimeMap.executingTasks.remove( instanceID );
            return;
        }
        if(tempDo.containsTable("TaskInput")==false) {
            logger.log(Level.INFO, "Not Updated for reschedule hence task input is removed");
            TimeMap.executingTasks.remove( instanceID );
            return;
        }

        Row tempRow = tempDo.getFirstRow("TaskInput");

        // Status columns come from the stored copy, not the in-memory one, so status changes saved
        // while the task ran are not overwritten by this update.
        taskInputRow.set("TI_OPERATIONAL_STATUS", tempRow.get("TI_OPERATIONAL_STATUS") ) ;
        taskInputRow.set("TI_ADMIN_STATUS", tempRow.get("TI_ADMIN_STATUS") );


        taskInputDO.updateRow( taskInputRow );

        reschedule = reschedule && !stopped;

        logger.log(Level.INFO, "Going to call updateTaskInput with reschedule as " + reschedule );
	    updateTaskInput(taskInputDO, reschedule );
        TimeMap.executingTasks.remove( instanceID );
    }

    public void stop() throws Exception {
		stopped = true;
    }


	    /**
	     * Saves through the concrete store's one-argument updateTaskInput, then, if reschedule is
	     * true, wraps the saved result with this store and adds it to TimeMap; the add result is
	     * only logged.
	     */
	    public DataObject updateTaskInput(DataObject ti, boolean reschedule)throws Exception {

	 	DataObject dObj = updateTaskInput(ti);
	 
	 	if( reschedule ) {

                    TaskInputWrapper wrapper=new TaskInputWrapper(dObj, isMemoryStore(), this);
                    boolean bool = TimeMap.addToTimeMap(wrapper);
                    logger.log( Level.INFO, "Added To TimeMap Returned {0}", new Boolean(bool) );
		}
	
	 	return dObj;
    }
}
